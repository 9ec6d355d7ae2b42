/*
 * Reads, writes and dumps bytes of one NV block, chosen by the id given to the constructor,
 * through a single synchronous parameter object that every call reuses. Each method resets length,
 * offset and data before calling the NV API, so no call depends on what the previous one left
 * behind.
 */
package unnamed;

import com.galsatia.uta.nvm.uta_nvm_access;
import com.galsatia.uta.nvm.uta_nvm_types;

final public class NvBlockAccess 
{
	/**
	 * Hidden so that params is always created together with a block id.
	 */
	private NvBlockAccess() {}

	public NvBlockAccess(int dataBlockId)
	{
		params = new uta_nvm_types().new UtaNvmParams();
		params.mode = uta_nvm_types.UTA_NVM_MODE_SYNC;
		params.id = dataBlockId;
	}
	
	public final int getBlockSize()
    {
    	InternalLog.log("Checking the NV block size.", getClass());
    	
    	params.data = new byte[1];
    	int length = uta_nvm_access.UtaNvmGetLength(params);
    	
    	InternalLog.log("NV block size: "+length, getClass());
    	
    	//result of the query
    	return length;
    }

	/**
	 * Reads a single byte of the NV block.
	 * 
	 * @param address
	 * @return value read, -1 if reading was not successful
	 */
	public final int readByte(int address)
	{
		params.length = 1;
		params.offset = address;
		params.data = new byte[1];
		int result = uta_nvm_access.UtaNvmRead(params);
		if(result != 0)
			return -1;

		// Masking keeps results in 0 to 255, so -1 can only mean a failed read.
		return params.data[0] & 0xFF; 
	}

	public final int writeByte(int address, int value)
	{
		params.length = 1;
		params.offset = address;
		params.data = new byte[1];
		params.data[0] = (byte)value;
		// The value is written and then committed; a failure in either step returns -1, and a
		// failed write skips the commit.
		int result = uta_nvm_access.UtaNvmWrite(params);
		if(result != 0)
			return -1;
		result = uta_nvm_access.UtaNvmWriteCommit(params);
		if(result != 0)
			return -1;
		
		return 0;
	}

	private uta_nvm_types.UtaNvmParams params;
	
    final void dumpBlock()
    {
    	try
    	{
	    	int blockLength = getBlockSize();
	    	
	    	byte tempBuffer[] = null;
	
	    	params.length = blockLength;
	    	params.offset = 0;
	    	// The buffer is sized to the full block so that one read fetches all of it.
	    	params.data = new byte[(int)params.length];
	    	
	    	int result = uta_nvm_access.UtaNvmRead(params);
	    	if(result != 0)
	    	{
	    		throw new IllegalAccessException("Cannot access NV item properly");
	    	}
	    	tempBuffer = params.data;
	
	    	int bytesInLine = 20;
	    	int i = 0;
	    	
	        while(i < tempBuffer.length)
	        {
	        	String line = "";
	        	
	        	// Each line starts with the offset as five hex digits (0x14 becomes 00014),
	        	// followed by up to 20 bytes, each as two hex digits and a space.
	        	String addresses = Integer.toHexString(i);
	        	while(addresses.length() < 5)
	        		addresses = "0" + addresses;
	        	
	        	line += addresses + ' ';
	        	
	        	for(int b = 0; b < bytesInLine; b++, i++)
	        	{
	        		if(i >= tempBuffer.length)
	        			break;
	        		
	        		String hex = Integer.toHexString(0xFF & tempBuffer[i]);
	        		while(hex.length() < 2)
	        			hex = "0" + hex;
	        		
	        		if(b < bytesInLine)
	        			hex += ' ';
	        		
	        		line += hex;
	        	}
	        	InternalLog.log(line, getClass());
	            try {
					// Pauses 10 ms between lines; an interrupt ends the dump early without logging
					// anything.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
	        }
    	}
    	catch(IllegalAccessException e)
    	{
    		// Only a failed block read reaches this handler.
    		Log.log("Cannot read NV block.", getClass());
    		InternalLog.logError(e);
    	}
    	
    }
}
