/*
 * Keeps one program-wide, static registry of files and directories to remove later, and finds or
 * makes a writable temporary location. Callers register paths through the add overloads, makeDirs
 * or getFile. delete() then removes plain files first and directories second, and keeps whatever
 * it could not remove for the next call. getTempDirectory picks a base from
 * getDefaultTempDirectory, the user's home or the working directory, and makes a fresh
 * subdirectory there. It caches the subdirectory's name and makes it the default directory that
 * getFile resolves relative names against. Because all state is static, every caller shares the
 * same list, flags and cached directory.
 */
package com.valbeza.io;

import com.valbeza.runtime.OS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Allows us to keep track of the files and directories created in a program.
 *
 */
public class TempFiles {

    static Log log;
    
    /**
     * Every tracked path as a File; delete() replaces this list with the entries it could not
     * remove.
     */
    static List files = new Vector();

    static boolean cleanupEnabled = true;
    
    /**
     * Base for relative names in getFile, filled lazily by getDefaultDirectory or set by
     * getTempDirectory.
     */
    static File defaultDirectory = null;
    
    /**
     * Cached result of getTempDirectory; null or empty means no directory has been made yet.
     */
    static String tempDirname = null;
    
    public static void makeDirs(String pathname) {
        makeDirs(new File(pathname));
    }
    
    /**
     * Registers each missing level before recursing to its parent, so the list runs deepest first.
     * With /tmp present, "/tmp/a/b" adds /tmp/a/b, then /tmp/a, then makes /tmp/a and /tmp/a/b on
     * the way back out.
     */
    public static void makeDirs(File dir) {
        // Remember the subdirectories we had to create to make our path.
        if (!dir.exists()) {
            
            // List just the path, not the initial directories that already
            // exist, so they do not get deleted.
            add(dir);
            
            // Make parent directories first.
            String parent = dir.getParent();
            
            if (parent != null) {
                makeDirs(parent);
            }
            
            // Runs after the recursion, so the parent exists by the time this level is made.
            dir.mkdir();
        }
    }
    
    public static void add(String filename) {
        add(new File(filename));
    }
    
    /**
     * Each element must be a File; entries go straight into the list without the cleanupEnabled
     * check that add(File) applies.
     */
    public static void add(List fileList) {
        Iterator it = fileList.iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            files.add(file);
            debug("Added " + file.getPath());
        }
    }
    
    public static void add(String[] filenames) {
        if (filenames != null) {
            int numFiles = filenames.length;
            debug("Adding " + String.valueOf(numFiles) + " files");
            for (int ix = 0; ix < numFiles; ++ix) {
                add(filenames[ix]);
            }
        }
    }
    
    public static void add(String dir, String[] filenames) {
        if (filenames != null) {
            int numFiles = filenames.length;
            debug("Adding " + String.valueOf(numFiles) + " files");
            for (int ix = 0; ix < numFiles; ++ix) {
                add (new File(dir, filenames[ix]));
            }
        }
    }
    
    public static void add(File file) {
        if (cleanupEnabled) {
            debug("Added " + file.getPath());
            files.add(file);
        } else {
            // With cleanup disabled the file is not tracked for deletion.
            debug("Unable to add " + file.getPath());
        }
    }
    
    /**
     * Plain files go in the first pass so that directories are as empty as possible before the
     * second pass tries them.
     */
    public static void delete() {
        List skippedFiles = new Vector();
        Iterator it = files.iterator();
        File file = null;
        while (it.hasNext()) {
            file = (File) it.next();
            // Entries that no longer exist are skipped here and then dropped from the list,
            // because only failures are copied into skippedFiles.
            if (file.exists() && ! file.isDirectory()) {
                if (file.delete()) {
                    debug("Deleted " + file.getPath());
                } else {
                    debug("Unable to delete " + file.getPath());
                    skippedFiles.add(file);
                }
            }
        }
        
        it = files.iterator();
        while (it.hasNext()) {
            file = (File) it.next();
            if (file.exists() && file.isDirectory()) {
                // deleteEmptySubdirs removes only directories, so any plain file left anywhere
                // below makes this delete fail, and the directory is kept for a later call.
                deleteEmptySubdirs(file, skippedFiles);
                if (file.delete()) {
                    debug("Deleted directory " + file.getPath());
                } else {
                    debug("Unable to delete directory " + file.getPath());
                    skippedFiles.add(file);
                }
            }
        }
        
        // A later delete() call retries only what failed this time.
        files = skippedFiles;
    }
    
    public static File getFile(File file) {
        return getFile(file.getPath());
    }
    
    public static File getFile(String filename) {
        File tempFile;
        
        // && binds tighter than ||, so a name is absolute if it starts with the separator or, on
        // Windows only, has a drive colon at index 1, as in "C:\work". A name like "data.txt"
        // resolves under getDefaultDirectory().
        if (filename.startsWith(File.separator) ||
                OS.isWindows() && filename.indexOf(":") == 1) {
            tempFile = new File(filename);
        } else {
            tempFile = new File( getDefaultDirectory(), filename);
        }
        // Every file handed out is registered for deletion, subject to cleanupEnabled.
        add(tempFile);
        return tempFile;
    }
    
    public static void setDefaultDirectory(String dirname) {
        setDefaultDirectory(new File (dirname));
    }
    
    public static void setDefaultDirectory(File dir) {
        defaultDirectory = dir;
    }
    
    public static File getDefaultDirectory() {
        if (defaultDirectory == null) {
            defaultDirectory = new File(getDefaultTempDirectory());
        }
        return defaultDirectory;
    }
    
    public static String getTempDirectory(String prefix) {
        // An empty name is not treated as cached, so a call after a failed search searches again.
        if (tempDirname == null || tempDirname.length() <= 0) {
            
            // (1) try tmp dir
            String tmpDir = getDefaultTempDirectory();
            
            if (tmpDir != null)
                tempDirname = createTempSubdirectory(tmpDir, prefix);
            
            // (2) try home
            if (tempDirname == null)
                tempDirname = createTempSubdirectory(
                        System.getProperty("user.home", ""), prefix);
            
            // (3) create in current dir
            if (tempDirname == null)
                tempDirname = createTempSubdirectory(
                        System.getProperty("user.dir", ""), prefix);
            
            // On success the directory is registered for deletion and becomes the base for later
            // getFile calls.
            if (tempDirname != null && tempDirname.length() > 0) {
                // Keep track of directory, for later deletion
                add(tempDirname);
                setDefaultDirectory(tempDirname);
            } else {
                tempDirname = "";
            }
        }
        return tempDirname;
    }
    
    // In the given directory, try to create a new empty writable subdirectory
    // named prefix, then prefix1, prefix2, etc, until one can be created.
    private static String createTempSubdirectory(String startDirname, String prefix) {
        
        File tempDir = null;
        String tempDirname = null;
        if (startDirname != null) {
            tempDir = new File(startDirname, prefix);
            boolean tmpDirOk = tempDirOk(tempDir);
            // Tries prefix, then prefix1 through prefix49, fifty names in all. With prefix "work",
            // if work and work1 are unusable, work2 is chosen.
            for (int ix = 1; ! tmpDirOk && ix < 50; ++ix) {
                tempDir = new File(startDirname, prefix + String.valueOf(ix));
                tmpDirOk = tempDirOk(tempDir);
                Thread.yield();
            }
            if (tmpDirOk) {
                try {
                    // Canonical form resolves links and relative parts; if it throws, the plain
                    // path is kept.
                    tempDirname = tempDir.getCanonicalPath();
                } catch (Exception e) {
                    tempDirname = tempDir.getPath();
                }
            } else {
                tempDirname = null;
            }
        }
        
        debug("tempDir: " + tempDirname);
        
        return tempDirname;
    }
    
    private static boolean dirOk(String dirname) {
        boolean dirOk = false;
        if (dirname != null) {
            File dir = new File(dirname);
            // Unlike tempDirOk, this accepts a directory that already exists, making it and any
            // missing parents first when needed.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            dirOk = dir.exists() && dirWritable(dir);
        }
        return dirOk;
    }

    // If the given candidate dir can be created, ok=true, otherwise false.
    private static boolean tempDirOk(String dirname) {
        boolean ok = false;
        if (dirname != null) {
            ok = tempDirOk(new File(dirname));
        }
        return ok;
    }

     // If the given candidate dir can be created, ok=true, otherwise false.
    private static boolean tempDirOk(File dir) {
        boolean ok = false;

        // Clearing the candidate first removes a leftover empty directory or file of that name. A
        // non-empty directory survives the delete, so exists() is true and the next name is tried.
        dir.delete();
        if (!dir.exists() ) {
            ok = dir.mkdir() && dirWritable(dir);
        }
        return ok;
    }
    
    // Determine if the output dir is writable.
    private static boolean dirWritable(File dir) {
        boolean dirOk = false;
        if (dir != null && dir.exists()) {
            // Writability is proved by creating a test file, writing one byte to it and deleting
            // it; any exception counts as not writable.
            File testFile = new File(dir, "test.txt");
            try {
                FileOutputStream out = new FileOutputStream(testFile);
                out.write(0);
                out.close();
                testFile.delete();
                dirOk = true;
            } catch (Exception e) {
                dirOk = false;
            }
        }
        return dirOk;
    }
    
    public static String getDefaultTempDirectory() {
        
        String defaultTmpDir = null;
        
        // Check java.io.tmpdir:
        
        String tmpDir = null;
        // Under a security manager System.getProperty may throw; the exception leaves tmpDir null,
        // which dirOk rejects.
        try {
            tmpDir = System.getProperty("java.io.tmpdir");
        } catch (Exception e) {
        }
        if (dirOk(tmpDir)) {
            defaultTmpDir = tmpDir;
        } else {
            
            // java.io.tmpdir isn't ok, try our own defaults
            if (OS.isUnix()) {
                tmpDir = "/tmp";
                // Each fallback is tried only if the one before failed; a passing check may leave its
                // directory newly made.
                if (! dirOk(tmpDir)) {
                    tmpDir = "/temp";
                }
                if (! dirOk(tmpDir)) {
                    tmpDir = "/usr/tmp";
                }
                if (! dirOk(tmpDir)) {
                    tmpDir = "/usr/temp";
                }
                // /private/tmp is where OS X stores tmp files.
                if (! dirOk(tmpDir) && OS.isMacOsX()) {
                    tmpDir = "/private/tmp";
                }
                if ( dirOk(tmpDir) ) {
                    defaultTmpDir = tmpDir;
                }
            } else if (OS.isWindows()) {
                // Tried in order: home\temp, home\tmp, then /Temp and /Tmp on the current drive,
                // each only while nothing has been found.
                File winTmpDir =
                        new File(System.getProperty("user.home"), "temp");
                if ( dirOk(winTmpDir.getPath()) ) {
                    defaultTmpDir = winTmpDir.getPath();
                }
                if (defaultTmpDir == null) {
                    winTmpDir = new File(System.getProperty("user.home"), "tmp");
                    if ( dirOk(winTmpDir.getPath()) ) {
                        defaultTmpDir = winTmpDir.getPath();
                    }
                }
                if (defaultTmpDir == null) {
                    winTmpDir = new File("/Temp");
                    if ( dirOk(winTmpDir.getPath()) ) {
                        defaultTmpDir = winTmpDir.getPath();
                    }
                }
                if (defaultTmpDir == null) {
                    winTmpDir = new File("/Tmp");
                    if ( dirOk(winTmpDir.getPath()) ) {
                        defaultTmpDir = winTmpDir.getPath();
                    }
                }
            }
            // if we're still unsuccessful, then set it to the current
            // directory
            if (defaultTmpDir == null) {
                // Last resort for every platform, including one that is neither Unix nor Windows;
                // the result stays null if even this directory fails dirOk.
                tmpDir = System.getProperty("user.dir", "tmp");
                if ( dirOk(tmpDir) ) {
                    defaultTmpDir = tmpDir;
                }
            }
        }
        
        return defaultTmpDir;
    }
    
    /**
     * Walks depth first and removes each subdirectory after its own subdirectories. Plain files
     * are never deleted here, and any directory that still holds one is added to skippedFiles.
     */
    static void deleteEmptySubdirs(File dir, List skippedFiles) {
        String[] filenames = dir.list();
        File file = null;
        for (int ix = 0; ix < filenames.length; ++ix) {
            file = new File(dir, filenames[ix]);
            if (file.exists() && file.isDirectory()) {
                deleteEmptySubdirs(file, skippedFiles);
                if (file.delete()) {
                    debug("Deleted directory " + file.getPath());
                } else {
                    debug("Unable to delete directory " + file.getPath());
                    skippedFiles.add(file);
                }
            }
        }
    }
    
    // When disabled, files are no longer tracked for deletion.
    public static void setCleanupEnabled(boolean enabled) {
        // Affects only later adds; paths already in the list stay tracked.
        cleanupEnabled = enabled;
    }
    
    public static boolean getCleanupEnabled() {
        return cleanupEnabled;
    }
    
    // "TempFiles: " is printed in front of log messages, so they can
    // be easily grepped in the log output.
    static void debug(String msg) {
        if (log == null) {
            log = new Log("tempFiles");
        }
        if (log != null) {
            log.write("TempFiles: " + msg);
        }
    }
}
