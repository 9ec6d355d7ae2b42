/*
 * STAND-IN for the module's NV memory types (firmware package com.galsatia.uta.nvm, not to be had
 * here): the access mode and the parameter record of uta_nvm_access.
 */
package com.galsatia.uta.nvm;

public class uta_nvm_types
{
    public static final int UTA_NVM_MODE_SYNC = 0;

    /** One access: the block id, the byte range (offset, length) and the bytes. */
    public class UtaNvmParams
    {
        public int id;
        public int length;
        public int offset;
        public int mode;
        public byte[] data;
    }
}
