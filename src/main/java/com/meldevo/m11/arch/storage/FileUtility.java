package com.meldevo.m11.arch.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

 class FileUtility {
    public static final int kEOFSignal = -1;

/**
 * Copy all data from one file to another. If doesn't exist it is created. If it does exist it is overwritten.
 * If source does not exist it is not created.
 * 
 * @param srcFileName java.lang.String
 * @param destFileName java.lang.String
 */
public static void copyIfSourceExists(String srcFileName, String destFileName) throws StorageEntryException {
    File srcFile = new File(srcFileName);
    File destFile = new File(destFileName);

    FileInputStream srcFileStream = null;
    FileOutputStream destFileStream = null;
    try {
        // The source is opened first, so a missing source fails before the destination is opened
        // and the destination is left untouched.
        srcFileStream = new FileInputStream(srcFile);
        destFileStream = new FileOutputStream(destFile);
        if (srcFileStream != null && destFileStream != null) {
            // Copies one byte per read with no buffering; kEOFSignal (-1) ends the loop.
            int data = srcFileStream.read();
            while (data != kEOFSignal ) {
                destFileStream.write(data);
                data = srcFileStream.read();
            }

        }
    } catch (FileNotFoundException e) {
        throw new StorageEntryException(e.toString());
    } catch (IOException e) {
        throw new StorageEntryException(e.toString());
    } finally {
        // Close failures are ignored so the destination close still runs after a failed source
        // close.
        try { if (srcFileStream != null) srcFileStream.close(); } catch (Exception ex) {}
        try { if (destFileStream != null) destFileStream.close(); } catch (Exception ex) {}
    }
}
}
