/*
 * STAND-IN for the module's NV memory ids (firmware package com.galsatia.uta.nvm, not to be had
 * here). Only the calibration blocks that the MIDlet names.
 */
package com.galsatia.uta.nvm;

public final class uta_nvm_ids
{
    public static final int UTA_NVM_STA_CAL_1 = 520093696;
    public static final int UTA_NVM_STA_CAL_2 = 520093697;
    public static final int UTA_NVM_STA_CAL_3 = 520093698;
    public static final int UTA_NVM_STA_CAL_4 = 520093699;
    public static final int UTA_NVM_STA_CAL_5 = 520093700;
    public static final int UTA_NVM_STA_CAL_6 = 520093701;
    public static final int UTA_NVM_STA_CAL_7 = 520093702;
    public static final int UTA_NVM_STA_CAL_8 = 520093703;
    public static final int UTA_NVM_STA_CAL_9 = 520093704;
    public static final int UTA_NVM_STA_CAL_10 = 520093705;
}
