/*
 * STAND-IN for the module's NV memory access (firmware package com.galsatia.uta.nvm, not to be
 * had here). Each block is a file named by its id in the folder that the system property
 * "nvm.dir" names; a folder without blocks gets the factory images shipped beside this class.
 * Writes change the block in memory; WriteCommit stores the block's file. 0 means success.
 */
package com.galsatia.uta.nvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class uta_nvm_access
{
    private static final String FOLDER_PROPERTY = "nvm.dir";

    private static final int[] FACTORY_BLOCKS = { uta_nvm_ids.UTA_NVM_STA_CAL_5, uta_nvm_ids.UTA_NVM_STA_CAL_9, 805961728 };

    private static final int FAILED = -1;

    private static final Hashtable blocks = new Hashtable();

    private uta_nvm_access() {
    }

    public static synchronized int UtaNvmGetLength(uta_nvm_types.UtaNvmParams params) {
        byte[] block = block(params.id);
        return block == null ? 0 : block.length;
    }

    public static synchronized int UtaNvmRead(uta_nvm_types.UtaNvmParams params) {
        byte[] block = block(params.id);
        if (!inRange(block, params)) {
            return FAILED;
        }
        System.arraycopy(block, params.offset, params.data, 0, params.length);
        return 0;
    }

    public static synchronized int UtaNvmWrite(uta_nvm_types.UtaNvmParams params) {
        byte[] block = block(params.id);
        if (!inRange(block, params)) {
            return FAILED;
        }
        System.arraycopy(params.data, 0, block, params.offset, params.length);
        return 0;
    }

    public static synchronized int UtaNvmWriteCommit(uta_nvm_types.UtaNvmParams params) {
        byte[] block = block(params.id);
        if (block == null) {
            return FAILED;
        }
        try {
            store(new File(folder(), String.valueOf(params.id)), block);
            return 0;
        } catch (IOException e) {
            return FAILED;
        }
    }

    private static boolean inRange(byte[] block, uta_nvm_types.UtaNvmParams params) {
        return block != null && params.data != null && params.offset >= 0 && params.length >= 0
                && params.offset + params.length <= block.length && params.length <= params.data.length;
    }

    /** The block with this id, read from its file on first use; null when there is none. */
    private static byte[] block(int id) {
        Integer key = new Integer(id);
        byte[] block = (byte[]) blocks.get(key);
        if (block == null) {
            File file = new File(folder(), String.valueOf(id));
            if (!file.isFile()) {
                return null;
            }
            try {
                block = readAll(new FileInputStream(file));
            } catch (IOException e) {
                return null;
            }
            blocks.put(key, block);
        }
        return block;
    }

    /** The NV folder; factory images are copied into it while it holds no block. */
    private static File folder() {
        File folder = new File(System.getProperty(FOLDER_PROPERTY, "nvm"));
        String[] names = folder.list();
        if (names == null || names.length == 0) {
            folder.mkdirs();
            for (int i = 0; i < FACTORY_BLOCKS.length; i++) {
                String name = String.valueOf(FACTORY_BLOCKS[i]);
                try {
                    store(new File(folder, name), readAll(uta_nvm_access.class.getResourceAsStream("factory/" + name)));
                } catch (IOException e) {
                    System.out.println("NV stand-in: cannot copy factory block " + name + ": " + e);
                }
            }
        }
        return folder;
    }

    private static void store(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            byte[] all = new byte[0];
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                byte[] grown = new byte[all.length + n];
                System.arraycopy(all, 0, grown, 0, all.length);
                System.arraycopy(chunk, 0, grown, all.length, n);
                all = grown;
            }
            return all;
        } finally {
            in.close();
        }
    }
}
