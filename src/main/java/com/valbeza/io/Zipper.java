/*
 * Zips a directory's top-level contents and unzips archives into a target directory through static
 * methods. Each unzip overload opens or wraps a stream and passes it to the ZipInputStream form,
 * which writes entry by entry. Static state is shared by every caller: a cache of opened ZipFiles,
 * a list of names that failed to open, and a list of created paths that cleanupFiles deletes.
 * Messages go to a lazily created log and, when set, to a text display.
 */
package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zipper zips and unzips files and directories.
 * Use zipFilesFromDirectory() for directories.
 * <p>
 * Use unzipFiles() and unzipFilesToDirectory() like this:
 * <pre>
 * try {
 * unzipFiles(zipFileName);
 * } catch (Exception e) {
 * // handle it...
 * }
 * </pre>
 * <p>
 * Files and directories created while unzipping are deleted
 * when cleanupFiles() is called.
 */
public class Zipper {

    /**
     * Open ZipFile objects keyed by file name, so getZipFile returns the same instance for
     * repeated requests.
     */
    static Hashtable zipFileCache = new Hashtable();

    /**
     * Names that could not be opened, kept so each failure is logged only once.
     */
    static List badZipFileCache = new Vector();

    static Log zipLog;

    /**
     * Files and directories created while unzipping, plus any that callers add, awaiting deletion
     * by cleanupFiles.
     */
    static List files = new Vector();

    /**
     * Optional sink that also shows each text log message.
     */
    static TextDisplayable textDisplay;

    public static void unzipFiles(String zipFilename)
            throws Exception {
        // Extracts into the working directory taken from the user.dir property.
        unzipFilesToDirectory(zipFilename, System.getProperty("user.dir"));
    }

    public static void unzipFilesToDirectory(String zipFilename, File unzipDirectory)
            throws Exception {
        unzipFilesToDirectory(zipFilename, unzipDirectory.getPath());
    }

    public static void unzipFilesToDirectory(String zipFilename, String unzipDirectoryName)
            throws Exception {
        FileInputStream fin = new FileInputStream(zipFilename);
        // The stream is closed even when unzipping fails, and any error is passed to the caller.
        try {
            unzipFilesToDirectory(fin, unzipDirectoryName);
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
    }

    public static void unzipFilesToDirectory(InputStream zipFin, String unzipDirectoryName)
            throws Exception {
        ZipInputStream in = new ZipInputStream(zipFin);
        unzipFilesToDirectory(in, unzipDirectoryName);
        zipFin.close();
    }

    public static void unzipFilesToDirectory(ZipInputStream in, String unzipDirectoryName)
            throws Exception {
        ZipEntry zipEntry;
        zipEntry = in.getNextEntry();
        FileOutputStream out;
        while (zipEntry != null) {
            String entryName = zipEntry.getName();
            // Zip names use '/', so these are turned into platform separators before the output
            // path is built.
            entryName = entryName.replace('/', File.separatorChar);
            log("Unzipping " + entryName);
            File outFile = new File(unzipDirectoryName, entryName);
            // A null target makes paths resolve against the working directory, so the containment
            // check uses that directory as well.
            File baseDir = new File(unzipDirectoryName != null ? unzipDirectoryName : "");
            // An entry whose real path escapes the target, such as "../x", is rejected before
            // anything is written.
            if (!isInsideDirectory(outFile, baseDir)) {
                throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
            }
            String parentDir = outFile.getParent();
            // Missing parent directories are made first and recorded for cleanup.
            if (parentDir != null) {
                makeDirs(parentDir);
            }
            // Directory entries are created as directories; entries that already exist as
            // directories are skipped; only files are written and recorded for cleanup.
            if (zipEntry.isDirectory()) {
                makeDirs(outFile.getPath());
            } else if (!outFile.isDirectory()) { // skip paths that already exist as directories
                // The file is recorded before it is opened, so even a partly written file is on
                // the cleanup list.
                addToCleanupFiles(outFile);
                out = new FileOutputStream(outFile);
                byte buf[] = new byte[50000];
                int len = in.read(buf, 0, 50000);
                while (len >= 0) {
                    out.write(buf, 0, len);
                    if (in.available() > 0) {
                        len = in.read(buf, 0, 50000);
                    } else {
                        len = 0;
                    }
                }
                // close the file before moving on:
                out.close();
            }
            // close the zip entry before moving on:
            in.closeEntry();

            zipEntry = in.getNextEntry();

            // don't keep the cpu
            TimeSharer.yield();
        }

        // Closing the ZipInputStream also closes the stream it wraps.
        in.close();
    }

    private static boolean isInsideDirectory(File file, File directory)
            throws IOException {
        // Canonical paths resolve "..", "." and links, so relative tricks compare as their real
        // locations.
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/tmp/outside" from matching the target
        // "/tmp/out"; the directory itself also counts as inside.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    public static void zipFilesFromDirectory(String zipFilename, File sourceDirectory)
            throws Exception {
        zipFilesFromDirectory(zipFilename, sourceDirectory.getPath());
    }

    public static void zipFilesFromDirectory(String zipFilename, String sourceDirectoryName)
            throws Exception {
        // The file stream is closed by the OutputStream overload once zipping ends.
        FileOutputStream fout = new FileOutputStream(zipFilename);
        zipFilesFromDirectory(fout, sourceDirectoryName);
    }

    public static void zipFilesFromDirectory(OutputStream fout, String sourceDirectoryName)
            throws Exception {
        ZipOutputStream out = new ZipOutputStream(fout);
        zipFilesFromDirectory(out, sourceDirectoryName);
        fout.close();
    }

    public static void zipFilesFromDirectory(ZipOutputStream out, String sourceDirectoryName)
            throws Exception {
        zipFilesFromDirectory(out, sourceDirectoryName, true);
    }

    /**
     * Each name listed directly in the source directory is handed to copyFileToZipStream together
     * with the directory. Pass shouldClose false to keep the zip open for more entries.
     */
    public static void zipFilesFromDirectory(ZipOutputStream out, String sourceDirectoryName, boolean shouldClose)
            throws Exception {
        File sourceDirectory = new File(sourceDirectoryName);
        String[] sourceFiles = sourceDirectory.list();
        File nextFile;
        String nextFileName;
        for (int i = 0; i < sourceFiles.length; i++) {
            nextFileName = sourceFiles[i];
            nextFile = new File(sourceDirectory, nextFileName);
            FileSystem.copyFileToZipStream(nextFile, nextFileName, sourceDirectory, out);
        }

        if (shouldClose) {
            out.close();
        }
    }

    public static void setTextDisplay(TextDisplayable textDisplay) {
        Zipper.textDisplay = textDisplay;
    }

    public static TextDisplayable getTextDisplay() {
        return textDisplay;
    }

    /**
     * Each missing level is recorded before the recursion goes upward, so parents are created
     * before the child. For "a/b" with neither present, "a/b" and then "a" are recorded, and "a"
     * is created before "a/b".
     */
    static void makeDirs(String pathName) {
        File path = new File(pathName);
        if (!path.exists()) {
            addToCleanupFiles(path);
            String parent = path.getParent();
            if (parent != null) {
                makeDirs(parent);
            }
            path.mkdir();
        }
    }

    public static ZipFile getZipFile(String filename) {
        ZipFile zipFile = null;
        try {
            // A cached instance is returned without checking the file again.
            zipFile = (ZipFile) zipFileCache.get(filename);
            if (zipFile == null) {
                // A missing file gives null rather than an exception; open failures are caught,
                // logged and also return null.
                if ((new File(filename)).exists()) {
                    zipFile = new ZipFile(filename);
                }
            }
            if (zipFile != null) {
                zipFileCache.put(filename, zipFile);
            } else {
                logBadZipFile(filename);
            }
        } catch (Exception e) {
            logBadZipFile(filename);
            log(e);
        }

        return zipFile;
    }

    public static ZipEntry getZipEntry(ZipFile zipFile, String entryName) {
        ZipEntry zipEntry = null;
        try {
            if (zipFile != null) {
                zipEntry = zipFile.getEntry(entryName);
                if (zipEntry == null) { // don't assume File.separator is here...
                    // The lookup is retried with platform separators turned into '/', e.g.
                    // "img\a.png" on Windows becomes "img/a.png".
                    zipEntry = zipFile.getEntry(entryName.replace(File.separatorChar, '/'));
                }
                if (zipEntry == null) {
                    log("Unable to get entry from archive: " + entryName + " from " + zipFile.getName());
                }
            }
        } catch (Exception e) {
            log("Error getting entry from archive: " + entryName + " from " + zipFile.getName());
            log(e);
        }

        return zipEntry;
    }

    static void logBadZipFile(String filename) {
        if (!badZipFileCache.contains(filename)) {
            badZipFileCache.add(filename);
            log("Unable to open zip file: " + filename);
        }
    }

    public static void addToCleanupFiles(String filename) {
        addToCleanupFiles(new File(filename));
    }

    /**
     * addToCleanupFiles saves files so they can all be
     * deleted later, when cleanupFiles is called.
     */
    public static void addToCleanupFiles(File f) {
        // A null list is recreated, so adding a path always has somewhere to go.
        if (files == null) {
            files = new Vector();
        }
        files.add(f);
    }

    /**
     * cleanupFiles goes through the list and deletes all the files.
     */
    public static void cleanupFiles() {
        File file;
        Iterator iter;
        if (files != null) {
            iter = files.iterator();
            while (iter.hasNext()) {
                file = (File) iter.next();
                // Deletion results are ignored, and yielding between deletions keeps a long list
                // from holding the CPU.
                file.delete();
                TimeSharer.yield();
            }
            // The list is replaced, so each recorded path is tried only once.
            files = new Vector();
        }
    }

    /**
     * Every text message also goes to the text display when one is set; exceptions go only to the
     * log.
     */
    private static void log(String s) {
        startLog();
        zipLog.write(s);
        if (textDisplay != null) {
            textDisplay.displayText(s);
        }
    }

    private static void log(Exception e) {
        startLog();
        zipLog.write(e);
    }

    private static void startLog() {
        // The log is created on first use, in the default temp directory when one exists,
        // otherwise at the log's default location.
        if (zipLog == null) {
            File tempDir = TempFiles.getDefaultDirectory();
            if (tempDir != null) {
                zipLog = new Log(tempDir.toString(), "zipper");
            } else {
                zipLog = new Log("zipper");
            }
        }
    }
}
