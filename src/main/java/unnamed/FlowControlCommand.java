package unnamed;

import com.galsatia.uta.nvm.uta_nvm_ids;

/**
 * Custom handling of AT\Q # command. 
 * 
 * Following are set:
 * AT\Q0: Disable Flow Control for ASC0/1, will be active after next reset.
 * AT\Q1: Set XON/XOFF flow control for ASC0/1, will be active after next reset.
 * AT\Q3: Set RTS/CTS flow control for ASC0/1, will be active after next reset.
 * Other combinations are not supported by custom handling.
 * 
 *
 */
public final class FlowControlCommand extends AtCommandBase
{
	/**
	 * Byte 0xEE of this block: 0 means none, 1 means XON/XOFF, 3 means RTS/CTS. A stored 2 is
	 * accepted as an old value and overwritten, but this class never writes 2.
	 */
	private static final int blockId = uta_nvm_ids.UTA_NVM_STA_CAL_9; 

	private NvHeaderValidator headerValidator = new NvHeaderValidator();
	
	/**
	 * All work happens in the constructor. Commands are compared ignoring case, and the Java
	 * literal "AT\\Q0" is the text AT\Q0.
	 */
	public FlowControlCommand(String command) throws ConfigException, ActionException
	{
		Log.log("AT\\Q FlowControl custom handling.", getClass());

		// The header check comes first, so an invalid block throws before byte 0xEE is read.
		headerValidator.validate();//just to ensure proper header of the NV block
	
		if (command.equalsIgnoreCase("AT\\Q0"))
		{
			NvBlockAccess blockAccess = new NvBlockAccess(blockId);
			int currentOffsetValue = blockAccess.readByte(0xEE);
			// Only a value that differs from the target is rewritten.
			if (currentOffsetValue == 1 || currentOffsetValue == 2 || currentOffsetValue == 3)
			{
				Log.log("Disable Flow Control for ASC0/1, will be active after next reset.", getClass());
				
				if (blockAccess.writeByte(0xEE, 0) != 0)
					throw new ActionException("Problem writing new value.");
				applied = true;
				
			}
			else if (currentOffsetValue == 0)
			{
				Log.log("Flow control for ASC0/1 was already disabled in NVBlock.", getClass());
				
			}
			else
			{
				// Values outside 0..3, including -1 from a failed read, end here without a write.
				throw new ActionException("Problem reading old value.");
			}
		}
		else if (command.equalsIgnoreCase("AT\\Q1"))
		{
			NvBlockAccess blockAccess = new NvBlockAccess(blockId);
			int currentOffsetValue = blockAccess.readByte(0xEE);
			if (currentOffsetValue == 0 || currentOffsetValue == 2 || currentOffsetValue == 3)
			{
				Log.log("Set XON/XOFF flow control for ASC0/1, will be active after next reset.", getClass());
			
				if (blockAccess.writeByte(0xEE, 1) != 0)
					throw new ActionException("Problem writing new value.");
				applied = true;
				
			}
			else if (currentOffsetValue == 1)
			{
				Log.log("Flow control for ASC0/1 was already XON/XOFF in NVBlock.", getClass());
				
			}
			else
			{
				throw new ActionException("Problem reading old value.");
			}
		}
		else if (command.equalsIgnoreCase("AT\\Q3"))
		{
			NvBlockAccess blockAccess = new NvBlockAccess(blockId);
			int currentOffsetValue = blockAccess.readByte(0xEE);
			if (currentOffsetValue == 0 || currentOffsetValue == 1 || currentOffsetValue == 2)
			{
				Log.log("Set RTS/CTS flow control for ASC0/1, will be active after next reset.", getClass());
				
				if (blockAccess.writeByte(0xEE, 3) != 0)
					throw new ActionException("Problem writing new value.");
				applied = true;
				
			}
			else if (currentOffsetValue == 3)
			{
				Log.log("Flow control for ASC0/1 was already RTS/CTS in NVBlock.", getClass());
				
			}
			else
			{
				throw new ActionException("Problem reading old value.");
			}
		}
		else
		{
			// Any other \Q value, such as AT\Q2, is rejected and nothing is touched.
			throw new ConfigException("Unsupported AT\\Q syntax for custom handling.");
		}
	}

}
