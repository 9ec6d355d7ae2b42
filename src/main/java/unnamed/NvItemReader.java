package unnamed;

import com.galsatia.uta.nvm.uta_nvm_access;
import com.galsatia.uta.nvm.uta_nvm_ids;
import com.galsatia.uta.nvm.uta_nvm_types;

/**
 * Reads UTA_NVM_STA_CAL_5 through a params object owned by the caller. Every call overwrites id,
 * length, offset and data on that shared object, so the caller sees each result in its own params.
 */
final public class NvItemReader
{
	private NvItemReader() {}
	
    public NvItemReader(uta_nvm_types.UtaNvmParams params)
	{
		this.params = params;
	}

    public final int queryBlockSize()
    {
    	InternalLog.log("Checking the NV block size.", getClass());
    	
    	// The id is forced to CAL_5 whatever the caller set before.
    	params.id = uta_nvm_ids.UTA_NVM_STA_CAL_5;
    	params.data = new byte[1];
    	int length = uta_nvm_access.UtaNvmGetLength(params);
    	
    	InternalLog.log("NV block size: "+length, getClass());
    	
    	//result of the query
    	return length;
    }

    private int lastResult = 0;
    
    private uta_nvm_types.UtaNvmParams params;
    
    /**
     * 
     * @param length
     * @return byte array with read data or exception
     * @throws IllegalAccessException
     */
    public final byte[] readBlock(int length) throws IllegalAccessException
    {
    	params.id     = uta_nvm_ids.UTA_NVM_STA_CAL_5;
    	params.length = length;
    	params.offset = 0;
    	params.mode   = uta_nvm_types.UTA_NVM_MODE_SYNC;
    	params.data = new byte[length];
    	
    	lastResult = uta_nvm_access.UtaNvmRead(params);
    	
    	if(lastResult != 0)
    	{
    		throw new IllegalAccessException("Cannot access NV item properly");
    	}
    	
    	// This is the same array now held by params.data, so it is replaced by the next call that
    	// reads through these params.
    	return params.data;
    }
    
    /* Returns the index of a specified byte sequence within a byte buffer 
     * Pass a byte array as the haystack, and a sequence to search for
     * 
     * @param - haystack
     * @param - needle
     * @return  - first occurrence of needle in haystack, -1 in the case it doesn't exist
     */
    static int indexOfSequence(byte[] haystack, byte[] needle)
    {
        // Matches byte by byte from each start position. An empty needle gives -1 because the
        // inner loop never runs, and a match running past the end is abandoned. Example: haystack
        // {5,1,2} with needle {1,2} returns 1.
        for(int i = 0; i < haystack.length; i++)
        {
            for(int j = 0; j < needle.length && i + j < haystack.length && haystack[i+j] == needle[j]; j++)
            {
                if(j == needle.length - 1)
                    return i;
            }            
        }
        return -1;
    }
    
    /*
     * get /tyCo/0 sequence
    */
    public static byte[] getSearchPattern()
    {
    	// Seven ASCII bytes "/tyCo/0". A new array is built on each call, so callers may change it
    	// freely.
    	byte MASK_BAUD_RATE_INFO[] = new byte[] {'/', 't', 'y', 'C', 'o', '/', '0'};//2F, 74, 79, 43, 6F, 2F, 30
        
    	return MASK_BAUD_RATE_INFO;
    }
    
    /*
     * Get default NV item version bytes
    */
    final byte[] getDefaultVersion()
    {
        // Expected version 1,0,0,0. It is compared against the four bytes stored just before the
        // search pattern.
        byte[] defaultNVitemVersion = new byte[] {1,0,0,0};
    
        int i = 0;
        while(i < defaultNVitemVersion.length)
        {
            InternalLog.log("defaultNVitemVersion[" + i + "]: " + defaultNVitemVersion[i], getClass());
            i++;
        }
        
        return defaultNVitemVersion;
    }    

    /*
     * Try to find 'MASK_BAUD_RATE_INFO' mask in given NV item block
     * 
     * @param patternToFind - pattern to find in array
     * 
     * @return - first found index, -1 otherwise
    */
    final int findBaudRateIndex(byte[] patternToFind)
    {
        // Queries the length and reads the whole block again on every call, replacing params.data.
        // A read failure is logged and gives -1.
        int baudRateInfoIndex = -1;
        
        try
        {
            int blockLength = queryBlockSize();
            byte[] nvBlock  = readBlock(blockLength);
            
            /* Check baud rate info inside NV item block */
            baudRateInfoIndex = indexOfSequence(nvBlock, patternToFind);
            InternalLog.log("Looking for baud rate info index inside NV item block..", getClass());
            InternalLog.log("Baud rate info index: " + baudRateInfoIndex, getClass());
        }
        catch (IllegalAccessException e)
        {
        	InternalLog.logError(e);
        }
        
        return baudRateInfoIndex;
    }
    
}
