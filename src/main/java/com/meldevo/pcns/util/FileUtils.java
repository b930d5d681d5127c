/*
 * Thin wrappers over java.io.File and java.nio.file.Files that copy files and check or set read
 * and execute permissions by path.
 */
package com.meldevo.pcns.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lombok.NonNull;

public class FileUtils {
    public void copyFile(@NonNull File in, @NonNull File out)
            throws IOException {
        // REPLACE_EXISTING overwrites an existing target instead of failing because the file
        // already exists.
        Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void copyFile(@NonNull String inPath, @NonNull String outPath) throws IOException {
        copyFile(new File(inPath), new File(outPath));
    }

    /**
     * Returns false when the permission change could not be made.
     */
    public boolean setReadable(@NonNull String filePath, boolean readable, boolean ownerOnly) {
        return new File(filePath).setReadable(readable, ownerOnly);
    }
    
    public boolean isReadable(@NonNull String path) {
        boolean readable = false;
        
        if (path != null) {
            File file = new File(path);
            // Directories count as not readable, even when the process can list them.
            readable = file.exists() && file.canRead() && !file.isDirectory();
        }
        
        return readable;
    }
    
    public boolean isExecutable(@NonNull String path) {
        boolean isExecutable = false;
        
        if (path != null) {
            File file = new File(path);
            isExecutable = !file.isDirectory() && file.canExecute();
        }
        
        return isExecutable;
    }
}
