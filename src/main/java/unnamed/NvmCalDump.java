/*
 * Takes the number written after the first eight characters of a command line, maps 1 to 10 onto
 * the uta_nvm_ids constant of the same number, and dumps that block through NvBlockAccess, logging
 * each step; all the work is done in the constructor.
 */
package unnamed;

import com.galsatia.uta.nvm.uta_nvm_ids;

public final class NvmCalDump
{
    public NvmCalDump(String line)
    {
        // Everything from index 8 on is taken as the number, so for a line whose ninth character
        // onward is "3" idString is "3"; a line shorter than eight characters makes substring
        // throw.
        String idString = line.substring(8, line.length());
        Log.log("idString = " + idString, getClass());

        // A non-numeric tail, including one with spaces, makes parseInt throw
        // NumberFormatException out of the constructor.
        int uta_nvm_num = Integer.parseInt(idString);
        int UTA_ID = -1;
        switch (uta_nvm_num)
        {
            case(1):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_1;            
            break;    
            
            case(2):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_2;            
            break;
            
            case(3):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_3;            
            break;
            
            case(4):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_4;            
            break;
            
            case(5):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_5;            
            break;
            
            case(6):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_6;            
            break;
            
            case(7):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_7;            
            break;
            
            case(8):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_8;            
            break;
            
            case(9):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_9;            
            break;
            
            case(10):
               UTA_ID = uta_nvm_ids.UTA_NVM_STA_CAL_10;            
            break;
            
            // An out-of-range number is only logged, and nothing is dumped.
            default:
                UTA_ID = -1;
                Log.log("UTA_NVM_STA_CAL_ should be 1...10.", getClass());
                return;
        }

        Log.log("Dumping UTA_NVM_STA_CAL_" + uta_nvm_num
                + " content, UTA_ID is " + UTA_ID + ".", getClass());
        // Reached only for 1 to 10, so UTA_ID is never -1 here.
        new NvBlockAccess(UTA_ID).dumpBlock();
        Log.log("Done.", getClass());
    }
}
