/*
 * Validates a requested serial baud rate against a fixed list, reads the current rate out of the
 * UTA_NVM_STA_CAL_5 NV block, and rewrites that block only when the two differ. setBaudRate drives
 * everything: it parses the argument, creates nvParams and an NvItemReader over that same object,
 * and calls readCurrentBaudRate to locate and decode the rate field. It then patches four bytes in
 * nvParams.data and writes and commits the whole block. Because the reader fills nvParams.data
 * itself, the patch lands on the most recently read copy of the block.
 */
package unnamed;

import com.galsatia.uta.nvm.uta_nvm_access;
import com.galsatia.uta.nvm.uta_nvm_ids;
import com.galsatia.uta.nvm.uta_nvm_types;

/**
 * Implementation of setting baud rate command.
 */
final public class BaudRateCommand extends AtCommandBase
{
	/**
	 * Both constructor branches set this to true.
	 */
	private boolean valid = false;
	/**
	 * rateArgument is used whenever it is non-null; rateArgumentAlt is filled only when commandArg
	 * was null.
	 */
	private String rateArgument;
	private String rateArgumentAlt;
	/**
	 * Cumulative failure count for this instance: each failed step adds one and setBaudRate
	 * returns the total, so 0 means no step of any call on this object has failed.
	 */
	private int errorCount = 0;
	private NvItemReader nvItemReader;
	/**
	 * Shared with nvItemReader: the reader's reads replace nvParams.data, and setBaudRate patches
	 * and writes that same buffer.
	 */
	private uta_nvm_types.UtaNvmParams nvParams;
	
	/**
	 * Byte offset of the 4-byte little-endian rate inside the block; readCurrentBaudRate replaces
	 * the initial 40 with the pattern index plus 36, or with -1 if the pattern is missing.
	 */
	private int baudOffset = 40;
	
	/**
	 * Constructor, takes argument value together with command.
	 * 
	 * @param commandArgAlt if commandArg null, alternative argument is used. 
	 * @param commandArg
	 */
	public BaudRateCommand(String commandArgAlt, String commandArg)
	{
		if(commandArg == null)
		{
    		rateArgumentAlt = commandArgAlt;
    		valid = true;
    		return;
		}
		
		rateArgument = commandArg;
		valid = true;
	}

	/**
	 * Membership test of the requested value against the fixed list, which also accepts 0; the
	 * whole list is logged on every call.
	 */
	private boolean isValidBaudRate(int baudRateValue)
    {
    	int validBaudRates[] = new int[] {
    			1200,
    			2400,
    			4800,
    			9600,
    			19200,
    			38400,
    			57600,
    			115200,
    			230400,
    			460800, 
    			500000,
    			750000,
    			921600,
    			0
    			};

        Log.log("Valid Baud Rate values: ", getClass());

        for(int i = 0 ; i < validBaudRates.length; i++)
        {
            Log.log("Valid Baud Rate value: " + validBaudRates[i], getClass());
        }

        //isValueInArray?
        int[] baudArray = new int[] { baudRateValue }; //store baud rate value
        // Searching for a one-element subarray turns the subarray search into a plain membership
        // check.
        if(indexOfSubarray(validBaudRates, baudArray) >= 0)
        {
            Log.log("Requested baud rate is valid: " + baudArray[0], getClass());

            return true;
        }
        
        return false;
    }

    /**
     * Returns the first index i at which subArray matches wholeArray element by element, or -1; an
     * empty subArray never matches because the inner loop body never runs.
     */
    private static int indexOfSubarray(int[] wholeArray, int[] subArray)
    {
        for(int i = 0; i < wholeArray.length; i++)
        {
            for(int j = 0; j < subArray.length && wholeArray[i+j] == subArray[j]; j++)
            {
                if(j == subArray.length - 1)
                    return i;
            }            
        }
        
        return -1;
    }

    /**
     * Fills nvParams.data with the whole block, locates the '/tyCo/0' pattern, logs the 4 version
     * bytes just before it, and decodes the 4 bytes 36 past the pattern start as the rate. Returns
     * -1 only when the first block read throws IllegalAccessException; a missing pattern throws
     * ArrayIndexOutOfBoundsException, which is not caught here and reaches the caller of
     * setBaudRate.
     */
    private int readCurrentBaudRate(int blockLength)
    {
    	int currentBaudRateValue = 0;

    	InternalLog.log("Read baud rate - trying to read NV item...", getClass());
    	
    	nvParams.data = new byte[blockLength];
    	try
    	{
    		nvParams.data = nvItemReader.readBlock(blockLength);

    		byte[] nvItemVersion = new byte[] {0,0,0,0};
    		int nvVerionOffset = -1;

    		// findBaudRateIndex queries the size again and reads the block again through the
    		// shared nvParams, so nvParams.data is replaced by a fresh array here.
    		int baudRateInfoIndex = nvItemReader.findBaudRateIndex(NvItemReader.getSearchPattern());

    		if(baudRateInfoIndex != -1)//asc nv version index found
    		{
    			// Example: a pattern found at index 100 puts the version bytes at 96 to 99 and,
    			// further down, the rate bytes at 136 to 139.
    			nvVerionOffset = baudRateInfoIndex - 4;//go back 4 bytes to find nv version
    			InternalLog.log("NV version offset: " + nvVerionOffset, nvItemReader.getClass());
    		}

    		InternalLog.log("NV version offset: " + nvVerionOffset, nvItemReader.getClass());

    		if(nvVerionOffset == -1)
    		{
    			throw new ArrayIndexOutOfBoundsException("Cannot find NV version offset.");
    		}
    		
    		//NV item version check
    		nvItemVersion = new byte[] {nvParams.data[nvVerionOffset], nvParams.data[nvVerionOffset + 1], nvParams.data[nvVerionOffset + 2], nvParams.data[nvVerionOffset + 3]};

    		InternalLog.log("Reading ASC NV Version...", nvItemReader.getClass());

    		int i = 0;
    		while(i < nvItemVersion.length)
    		{
    			InternalLog.log("nvItemVersion[" + i + "]: " + nvItemVersion[i], nvItemReader.getClass());
    			i++;
    		}

    		//compare NV version with the default one
    		int defaultNVitemVersionIndex = NvItemReader.indexOfSequence(nvItemReader.getDefaultVersion(), nvItemVersion);	
    		// Only a match at index 0 counts as equal, since both arrays are 4 bytes long; a
    		// mismatch is logged but does not stop the read.
    		if(defaultNVitemVersionIndex == 0)
    		{
    			InternalLog.log("ASC NV Version is 1, as expected", nvItemReader.getClass());
    		}
    		else
    		{
    			InternalLog.log("ASC NV Version differs from expected value.", nvItemReader.getClass());
    		}

    		byte MASK_BAUD_RATE_INFO[] = NvItemReader.getSearchPattern();

    		/*********************************************************************************************/
    		/* Check baud rate info offset inside NV item block */
    		baudRateInfoIndex = nvItemReader.findBaudRateIndex(MASK_BAUD_RATE_INFO);

    		InternalLog.log("Baud rate info index: " + baudRateInfoIndex, nvItemReader.getClass());

    		if(baudRateInfoIndex != -1)//asc baud rate index found
    		{
    			baudOffset = baudRateInfoIndex + 36;// baud rate data lies 36 bytes after the pattern start
    			InternalLog.log("ASC0 baud rate data offset: " + baudOffset, nvItemReader.getClass());
    		}
    		else
    		{
    			baudOffset = -1;
    		}

    		InternalLog.log("CWM_HRS_TYCO_0_BAUDRATE_OFFSET: " + baudOffset, getClass());

    		Log.log("Reading baud rate...\r\n", getClass());

    		InternalLog.log("Reading baud rate - read NV item - details...\r\n", getClass());

    		InternalLog.log("HRS NV item - UTA_NVM_STA_CAL_5"
    		+ ", baud rate offset:" + baudOffset
    		+ ", block length: " + blockLength
    		+ "\r\n" + "id:"	  + nvParams.id
    		+ "\r\n" + "lenght:" + nvParams.length
    		+ "\r\n" + "result:"+0
    		+ "\r\n" + "data:", getClass());

    		//log NV read data
    		for(i = 0; i < blockLength; i++)
    		{
    			InternalLog.log(""+nvParams.data[i] + " ", getClass());
    		}

    		// Little-endian decode: bytes 0x00 0xC2 0x01 0x00 give 0x0001C200 = 115200. Masking
    		// each byte with 0xFF stops sign extension of bytes above 0x7F.
    		currentBaudRateValue = (nvParams.data[baudOffset] & 0xFF) | (nvParams.data[baudOffset + 1] & 0xFF) << 8 | (nvParams.data[baudOffset + 2] & 0xFF) << 16 | (nvParams.data[baudOffset + 3] & 0xFF) << 24;

    		Log.log("Current baud rate for ASC0: " + currentBaudRateValue, getClass());
    	}
    	catch(IllegalAccessException e)
    	{
    		errorCount++;
    		InternalLog.logError(e);
    		currentBaudRateValue = -1;
    	}
    	
    	return currentBaudRateValue;

    }

    /**
     * Returns the cumulative errorCount rather than a status for this call alone; 0 also comes
     * back when the stored rate already equals the request and nothing is written.
     */
    public final int setBaudRate()
    {
    	if(valid == false)
    	{
    		Log.log("Requested baud rate cannot be set, because it does not exist", getClass());
    		errorCount++;
    		return errorCount;
    	}
    	
    	int baudRateArgument = -1;
    	if(rateArgument != null)
    	{
    		// The number is parsed from index 6 of rateArgument, or from index 7 of
    		// rateArgumentAlt below; a non-numeric remainder throws NumberFormatException out of
    		// this method.
    		baudRateArgument = Integer.parseInt(rateArgument.substring(6));
    		Log.log("Requested baud rate: " + baudRateArgument, getClass());
    		Log.log("Validate requested baud rate value..." + baudRateArgument, getClass());
    		
    		if(isValidBaudRate(baudRateArgument) == false)
    		{
    			baudRateArgument = -1;
    		}
    	}
    	else
    	{
    		baudRateArgument = Integer.parseInt(rateArgumentAlt.substring(7));
    		Log.log("Requested baud rate: " + baudRateArgument, getClass());
    		Log.log("Validate requested baud rate value..." + baudRateArgument, getClass());
    		
    		if(isValidBaudRate(baudRateArgument) == false)
    		{
    			baudRateArgument = -1;
    		}
    	}
    	
    	int requestedBaudRateValue = baudRateArgument;
    	
    	// A rejected rate stops here before any NV access, so on this path nvParams and
    	// nvItemReader keep their previous values.
    	if(requestedBaudRateValue == -1)
    	{
    		Log.log("Requested baud rate cannot be set.", getClass());
    		errorCount++;
    		return errorCount;
    	}

		// Each call creates a fresh parameter object and shares it with the new reader.
		nvParams = new uta_nvm_types().new UtaNvmParams();
		nvItemReader = new NvItemReader(nvParams);

		int blockLength = nvItemReader.queryBlockSize();
    	
    	int currentBaudRateValue = readCurrentBaudRate(blockLength);

    	if(currentBaudRateValue == -1)
    	{
    		Log.log("Current baud rate cannot be read.", getClass());
    		errorCount++;
    	
    		return errorCount;
    	}
    	
    	// Equal values skip the write and leave applied unchanged.
    	if(currentBaudRateValue == requestedBaudRateValue)
    	{
    		Log.log("Current baud rate is the same as requested baud rate. Baud rate change is not necessary", getClass());
    		
    		//no new write, because baud rate value is already the same in NV
    		Log.log("SET REQUESTED BAUD RATE: requested baud rate: " + requestedBaudRateValue + ", current baud rate: " + currentBaudRateValue, getClass());
    		Log.log("No baud rate change in module's NV memory", getClass());
    		
    		//not an error, just lack of action needed
    		return errorCount;
    	}
    	else
    	{
    		Log.log("Current baud rate differs from requested baud rate. Baud rate needs to be changed.", getClass());
    	}

    	//align with new baud rate value
    	Log.log("SET REQUESTED BAUD RATE: requested baud rate: "+requestedBaudRateValue+" differs from current baud rate: "+currentBaudRateValue, getClass());

    	//little-endian encoding
    	nvParams.data[baudOffset]   = (byte)(requestedBaudRateValue);
    	// Each shift selects the next byte; for example, 115200 stores 0x00, 0xC2, 0x01, 0x00 at
    	// baudOffset to baudOffset+3.
    	nvParams.data[baudOffset+1] = (byte)(requestedBaudRateValue >> 8);
    	nvParams.data[baudOffset+2] = (byte)(requestedBaudRateValue >> 16);
    	nvParams.data[baudOffset+3] = (byte)(requestedBaudRateValue >> 24);

    	InternalLog.log("Encoding new baud rate has finished", getClass());

    	InternalLog.log("\r\n" + "New baud rate for ASC0: " + requestedBaudRateValue
    	+ "\r\n" + "data: ", getClass());

    	for(int i = 0; i < 4; i++)
    	{
    		InternalLog.log("Baud rate offset: " + baudOffset + " + " + i, getClass());
    		InternalLog.log(""+ nvParams.data[baudOffset+i] + " ", getClass());
    	}

    	// Update NV item block
    	nvParams.id = uta_nvm_ids.UTA_NVM_STA_CAL_5;
    	// The write covers the whole block from offset 0, so every byte read earlier is written
    	// back along with the four changed ones.
    	nvParams.length = blockLength;
    	nvParams.offset = 0;
    	nvParams.mode = uta_nvm_types.UTA_NVM_MODE_SYNC;
    	
    	//following code fragment is about writing/commiting NV item
		int result = uta_nvm_access.UtaNvmWrite(nvParams);
		InternalLog.log("\r\n\r\nWrite NV data... result: " + result, getClass());
		
		if(result != 0)
		{
			errorCount++;
		}
		
		// The commit runs even when the write failed; each nonzero result adds one error.
		result = uta_nvm_access.UtaNvmWriteCommit(nvParams);
		InternalLog.log("\r\n\r\nWriteCommit NV data... result: " + result, getClass());
		
		if(result != 0)
		{
			errorCount++;
		}
		
    	// applied becomes true only when no error has been counted on this instance, including
    	// failures from earlier calls.
    	if(errorCount == 0)
    	{
    		applied = true;
    	}
    	
    	//validate change by read operation
    	InternalLog.log("Reading baud rate to show new values...", getClass());
    	
    	nvParams.id = uta_nvm_ids.UTA_NVM_STA_CAL_5;
    	nvParams.length = blockLength;
    	nvParams.offset = 0;
    	nvParams.mode = uta_nvm_types.UTA_NVM_MODE_SYNC;
    	// This read-back only feeds the dump below; its result is not checked and does not change
    	// errorCount.
    	uta_nvm_access.UtaNvmRead(nvParams);
    		    	
    	//log NV data after the write
    	for(int i = 0; i < blockLength; i++)
    	{
    		InternalLog.log(""+nvParams.data[i] + " ", getClass());
    	}
    	
    	return errorCount;
    }

}
