package unnamed;

import com.galsatia.uta.nvm.uta_nvm_ids;

/**
 * Ensure proper header of UTA_NVM_STA_CAL_9.
 * 
 * Compares with the expected values:
 * UTA_NVM_STA_CAL_9 	520093704
 * Block length 		7808
 * 0x01 0x01 Header (version & revision) 
 * 0x01 0x00 0x00 0x00 //0xB0 B1 B2 B3 Version 
 * 
 * 
 */
public final class NvHeaderValidator
{
	/**
	 * Static, so the checks run once per class load and all instances share the result.
	 * initialized is set before the checks, so a first failure makes every later call throw
	 * without retrying.
	 */
	private static boolean initialized = false;
	private static boolean valid = false;

	/**
	 * Performs the validation.
	 * 
	 * When some problem is detected, just throws an exception.
	 * 
	 * @throws ActionException
	 */
	public final void validate() throws ActionException
	{
		if (!initialized)
		{
			initialized = true;
			valid = false;
			
			// Stops before any access if the id constant differs from the expected value.
			if (uta_nvm_ids.UTA_NVM_STA_CAL_9 != 520093704)
			{
				throw new ActionException("Unexpected value of UTA_NVM_STA_CAL_9 id.");
			}
			
			NvBlockAccess blockAccess = new NvBlockAccess(uta_nvm_ids.UTA_NVM_STA_CAL_9);
			
			if (blockAccess.getBlockSize() != 7808)
			{
				throw new ActionException("Unexpected UTA_NVM_STA_CAL_9 block length.");
			}
			
			// readByte returns -1 on failure, which also fails the comparison below.
			int value00 = blockAccess.readByte(0x00);
			int value01 = blockAccess.readByte(0x01);
			
			InternalLog.log("Version[0x00] = "+value00, getClass());
			InternalLog.log("Version[0x01] = "+value01, getClass());
			
			if (value00 != 0x01 || value01 != 0x01)
			{
				throw new ActionException("Header version & revision bytes different from 0x01 0x01.");
			}
			
			int valueB0 = blockAccess.readByte(0xB0);
			int valueB1 = blockAccess.readByte(0xB1);
			int valueB2 = blockAccess.readByte(0xB2);
			int valueB3 = blockAccess.readByte(0xB3);
			
			InternalLog.log("Version[0xB0] = "+valueB0, getClass());
			InternalLog.log("Version[0xB1] = "+valueB1, getClass());
			InternalLog.log("Version[0xB2] = "+valueB2, getClass());
			InternalLog.log("Version[0xB3] = "+valueB3, getClass());
			
			// The four bytes at 0xB0..0xB3 must read 01 00 00 00.
			if (valueB0 != 0x01 || valueB1 != 0x00 || valueB2 != 0x00 || valueB3 != 0x00)
			{
				throw new ActionException("Version bytes different from 0x01 0x00 0x00 0x00.");
			}
			
			valid = true;
		}
		
		if (!valid)
			throw new ActionException("Problems with UTA_NVM_STA_CAL_9.");
	}
	
}
