package unnamed;

import com.galsatia.uta.nvm.uta_nvm_ids;

/**
 * Custom handling of ATE # command, activating Echo. 
 * 
 * ATE1: Echo for ASC0, will be active after next reset.
 * ATE0: Disable Echo for ASC0, will be active after next reset.
 * 
 *
 */
public final class EchoCommand extends AtCommandBase
{
	/**
	 * Byte 0xCC of this block holds 0 for echo off and 1 for echo on. All work happens in the
	 * constructor.
	 */
	private static final int blockId = uta_nvm_ids.UTA_NVM_STA_CAL_9; 

	private NvHeaderValidator headerValidator = new NvHeaderValidator();
	
	/**
	 * 
	 * @param command
	 * @throws ConfigException when can't perform custom handling.
	 * @throws ActionException ActionException when any problem appears.
	 */
	public EchoCommand(String command) throws ConfigException, ActionException
	{
		Log.log("ATE Command Echo custom handling.", getClass());

		// Runs before any read. On failure it throws ActionException and nothing is written.
		headerValidator.validate();//just to ensure proper header of the NV block
	
		// Match ignores case, so "ate1" is accepted. Anything else, including surrounding spaces,
		// leads to ConfigException.
		if (command.equalsIgnoreCase("ATE1"))
		{
			NvBlockAccess blockAccess = new NvBlockAccess(blockId);
			int currentOffsetValue = blockAccess.readByte(0xCC);
			if (currentOffsetValue == 0)
			{
				Log.log("Set Echo for ASC0, will be active after next reset.", getClass());
				
				if (blockAccess.writeByte(0xCC, 1) != 0)
					throw new ActionException("Problem writing new value.");
				applied = true;
				
			}
			else if (currentOffsetValue == 1)
			{
				Log.log("Echo was already set in NVBlock.", getClass());
				
			}
			else
			{
				// Any other value, including -1 from a failed read, aborts without writing.
				throw new ActionException("Problem reading old value.");
			}
		}
		else if (command.equalsIgnoreCase("ATE0") || command.equalsIgnoreCase("ATE"))
		{
			// Plain "ATE" is handled the same as ATE0.
			NvBlockAccess blockAccess = new NvBlockAccess(blockId);
			int currentOffsetValue = blockAccess.readByte(0xCC);
			if (currentOffsetValue == 1)
			{
				Log.log("Disable Echo for ASC0, will be disabled after next reset.", getClass());
			
				if (blockAccess.writeByte(0xCC, 0) != 0)
					throw new ActionException("Problem writing new value.");
				applied = true;
				
			}
			else if (currentOffsetValue == 0)
			{
				Log.log("Echo was already disabled in NVBlock.", getClass());
				
			}
			else
			{
				throw new ActionException("Problem reading old value.");
			}
		}
		else
		{
			throw new ConfigException("Unsupported ATE syntax for custom handling.");
		}
	}

}
