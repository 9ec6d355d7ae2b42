package unnamed;

import com.galsatia.uta.nvm.uta_nvm_ids;

/**
 * Custom handling of AT+CMGF # command. 
 * 
 * Following are set:
 * AT+CMGF=1: Set SMS Format to Text Mode, effective after next reset.
 * AT+CMGF=0: Set SMS Format to PDU Mode, effective after next reset.
 * Other combinations cannot be set by custom handling.
 * 
 *
 */
public final class SmsFormatCommand extends AtCommandBase
{
	/**
	 * Byte 0xB6 of this block holds 0 for PDU mode and 1 for text mode.
	 */
	private static final int blockId = uta_nvm_ids.UTA_NVM_STA_CAL_9; 

	private NvHeaderValidator headerValidator = new NvHeaderValidator();
	
	/**
	 * 
	 * @param command
	 * @throws ConfigException when can't perform custom handling.
	 * @throws ActionException ActionException when any problem appears.
	 */
	public SmsFormatCommand(String command) throws ConfigException, ActionException
	{
		Log.log("AT+CMGF Select SMS Message Format custom handling.", getClass());

		// Throws before byte 0xB6 is read if the header is invalid or an earlier validation
		// already failed.
		headerValidator.validate();//just to ensure proper header of the NV block
	
		// Exact match ignoring case only; a trailing space or "AT+CMGF?" leads to ConfigException.
		if (command.equalsIgnoreCase("AT+CMGF=1"))
		{
			NvBlockAccess blockAccess = new NvBlockAccess(blockId);
			// -1 from a failed read, or any value other than 0 or 1, ends in ActionException with
			// nothing written.
			int currentOffsetValue = blockAccess.readByte(0xB6);
			if (currentOffsetValue == 0)
			{
				Log.log("Set SMS Format to Text Mode, effective after next reset.", getClass());
				
				if (blockAccess.writeByte(0xB6, 1) != 0)
					throw new ActionException("Problem writing new value.");
				applied = true;
				
			}
			else if (currentOffsetValue == 1)
			{
				Log.log("SMS Format was already in Text Mode.", getClass());
				
			}
			else
			{
				throw new ActionException("Problem reading old value.");
			}
		}
		else if (command.equalsIgnoreCase("AT+CMGF=0"))
		{
			NvBlockAccess blockAccess = new NvBlockAccess(blockId);
			int currentOffsetValue = blockAccess.readByte(0xB6);
			// The write happens only when the stored value differs from the requested one.
			if (currentOffsetValue == 1)
			{
				Log.log("Set SMS Format to PDU Mode, effective after next reset.", getClass());
			
				if (blockAccess.writeByte(0xB6, 0) != 0)
					throw new ActionException("Problem writing new value.");
				applied = true;
				
			}
			else if (currentOffsetValue == 0)
			{
				Log.log("SMS Format was already in PDU Mode.", getClass());
				
			}
			else
			{
				throw new ActionException("Problem reading old value.");
			}
		}
		else
		{
			throw new ConfigException("Unsupported AT+CMGF syntax for custom handling.");
		}
	}

}
