/*
 * Provides static helpers shared by the runtime's Windows code: running commands through Exec,
 * reading a one-line result a command leaves in a temp file, forwarding error state to
 * LangUtilities while also logging it, resolving temp paths, and locating a helper command
 * executable. All state is static: a Log opened on first use, a cached helper File searched for at
 * most once, and a cached temp directory name whose form depends on whether the helper was already
 * found. Callers wanting the short temp path must locate the helper first, because getTempDirName
 * keeps whatever it computes on its first call.
 */
package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 *  Windows-specific methods for getting file locations and other operations.
 *  Uses a WindowsCommands executable, found on disk or extracted from resources,
 *  to perform the necessary operations.
 */
public class WindowsUtils implements WindowsConstants {

    private static final String WindowsCommandsFilename = "JExpressWinAPI.exe";

    /**
     * Name handed to Log when startLog first opens the log.
     */
    private static String logFilename = "winapi";
    private static Log winLog = null; // start the log on demand

    private static boolean loggingCmds = false;
    /**
     * Set by getTempDirName on its first call and never recomputed.
     */
    private static String tempDirName = null;

    private static File commandProgram = null;
    private static File defaultDirectory = null;
    /**
     * Counts searches so getCommandProgram looks only once; after a failed search commandProgram
     * stays null for the rest of the run.
     */
    private static int attemptsToGetCommandProgram = 0;

    /**
     * Takes effect only if set before the helper is first searched for; getCommandFile(String)
     * replaces a null or missing directory with the temp directory.
     */
    public static void setDefaultDirectory(File dir) {
        defaultDirectory = dir;
    }

    public static void setDefaultDirectory(String dir) {
        setDefaultDirectory(new File(dir));
    }

    public static String getWindowsCommandsFilename() {
        return WindowsCommandsFilename;
    }

    /**
     * Returns "" when the helper cannot be found; if the canonical path throws, the absolute path
     * is used.
     */
    public static String getCommandProgramFilename() {
        String filename = "";
        if (commandProgram == null) {
            getCommandProgram();
        }
        if (commandProgram != null) {
            try {
                filename = commandProgram.getCanonicalPath();
            }
            catch (Exception e) {
                filename = commandProgram.getAbsolutePath();
            }
        }
        return filename;
    }

    /**
     *  Run a windows command.
     */
    public static void runCommand(String[] cmd) throws Exception {
        String logCmd = "";

        if (cmd.length > 0) {
            String commandName = cmd[0];
        }

        // Any exception from Exec.runCommand propagates to the caller.
        Exec.runCommand(cmd);
    }

    /**
     *  Run a windows command and get the results.
     *
     *  @param cmd the command to run.
     *  @param shortName the result filename
     */
    public static String runCommand(String[] cmd, String shortName) {

        String result = null;

        try {
            runCommand(cmd);
            // The command is expected to write its answer into the temp file named by shortName,
            // resolved through tempFilename after the run.
            String filename = tempFilename(shortName);

            //  Read results.
            try {
                File file = new File(filename);
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);

                // Only the first line, trimmed, is returned; a file whose first line is "  42  "
                // yields "42".
                String line = br.readLine(); //  returns a line w/o new line
                if (line != null) {
                    result = line.trim();
                }
                else {
                    log("results were empty");
                }
                fr.close();
                br.close();

                // The file is deleted only after a successful read, so a later call does not pick
                // up stale output; on read errors it is left in place.
                file.delete(); // clean up
            }
            catch (FileNotFoundException e) {
                // A missing file is recorded without the exception; result stays null.
                rememberError("No results in " + filename);
            }
            catch (Exception e) {
                rememberError("Unable to read " + filename, e);
            }
        }
        catch (Exception e) {
            rememberError("Unable to execute command " + cmd.toString(), e);
        }

        log("result: " + result);

        return result;
    }

    public static boolean isError() {
        // Error state lives in LangUtilities, so errors recorded here and by any other
        // LangUtilities caller are one shared state.
        return LangUtilities.isError();
    }

    public static Exception getLastException() {
        return LangUtilities.getLastException();
    }

    public static String getLastError() {
        return LangUtilities.getLastError();
    }

    public static void clearError() {
        LangUtilities.clearError();
    }

    public static void rememberError(Exception e) {
        // Each rememberError variant records the error in LangUtilities and also writes it to the
        // log.
        LangUtilities.rememberError(e);
        log(e);
    }

    public static void rememberError(String errMsg) {
        LangUtilities.rememberError(errMsg);
        log(errMsg);
    }

    public static void rememberError(String errMsg, Exception e) {
        LangUtilities.rememberError(errMsg, e);
        log(errMsg);
        log(e);
    }

    public static String tempFilename(String shortFilename) {
        String filename = "";

        // TempFiles.getFile supplies the location; the canonical path is preferred and the
        // absolute path used if canonicalization throws.
        File file = TempFiles.getFile(shortFilename);

        try {
            filename = file.getCanonicalPath();
        }
        catch (Exception e) {
            filename = file.getAbsolutePath();
        }
        return filename;
    }

    /**
     *  Returns the canonical path of the temp dir, or its absolute path if that fails.
     */
    public static String getTempDir() {
        String dir = "";

        File tempDir = TempFiles.getDefaultDirectory();
        try {
            dir = tempDir.getCanonicalPath();
        }
        catch (Exception e) {
            dir = tempDir.getAbsolutePath();
        }

        return dir;
    }

    /**
     *  Add a message to the log.
     */
    public static void log(String output) {
        // Opens the log on the first message, so logging needs no setup call.
        startLog();
        winLog.write(output);
    }

    public static void log(Exception e) {
        startLog();
        winLog.write(e);
    }

    public static boolean getLogging() {
        startLog();
        return winLog.getLogging();
    }

    public static void startLog() {
        // The Log is created once; later calls reuse it.
        if (winLog == null) {
            winLog = new Log(logFilename);
        }
    }

    public static String getTempDirName() {
        if (tempDirName == null) {
            //  Without the command program, use the full temp dir path
            if (commandProgram == null) {
                // If the helper has not been found yet, the long temp path is cached permanently,
                // even if the helper is found later.
                tempDirName = getTempDir();
            }
            else {
                // WindowsCommands.getAncientShortPath is applied to the temp path only when the
                // helper exists.
                tempDirName = WindowsCommands.getAncientShortPath(getTempDir());
            }
        }
        return tempDirName;
    }

    //
    //  Private methods
    //

    /**
     *  Get the Windows command line program. Only one attempt is made to find it;
     *  after that, returns null if it wasn't found.
     */
    private static File getCommandProgram() {

        // The attempts counter limits this to one search, even when that search found nothing.
        if ((commandProgram == null) && (attemptsToGetCommandProgram < 1)) {
            commandProgram = getCommandFile();
            attemptsToGetCommandProgram++;
        }

        return commandProgram;
    }

    private static File getCommandFile() {

        File file = null;

        // ndx is the offset of ".exe" in the default name, so substring(0, ndx) is the base name
        // used to build the variant names.
        int ndx = WindowsCommandsFilename.indexOf(".exe");
        String os = System.getProperty("os.arch", "unknown");
        os = os.toLowerCase();
        // Example: os.arch "amd64" gives true and "x86" gives false; an unset property becomes
        // "unknown" and gives false.
        boolean is64bit = (os.indexOf("64") >= 0) ? true : false;
        log("64 bit: " + is64bit);

        //  Don't assume that a WindowsCommands program is already available. Try the default
        //  name first, then the architecture-specific programs.
        File cmd = getCommandFile(WindowsCommandsFilename);
        // Order is the default name, then on 64-bit "<base>-x64.exe", then "<base>-x32.exe"; the
        // 32-bit variant is also tried on 64-bit systems when the x64 one is missing.
        if ((cmd == null) && is64bit) {
            String newJar64 = WindowsCommandsFilename.substring(0, ndx) + "-x64" + ".exe";
            cmd = getCommandFile(newJar64);
            if (cmd == null) {
                log("unable to find " + newJar64);
            }
        }
        if (cmd == null) {
            String newJar = WindowsCommandsFilename.substring(0, ndx) + "-x32" + ".exe";
            cmd = getCommandFile(newJar);
            if (cmd == null) {
                log("unable to find " + newJar);
            }
        }

        if ((cmd != null) && (cmd.exists())) {
            file = cmd;
            log("getCommandFile() is " + file.getPath());
        }
        else {
            log("unable to getCommandFile()");
        }

        return file;
    }

    private static File getCommandFile(String filename) {

        File file = null;

        try {
            //  Look in the default directory, then the current directory,
            //  then extract the file from the resources to a temp file.

            if ((defaultDirectory == null) || (!defaultDirectory.exists())) {
                // The replacement is kept in the static field, so later lookups search the temp
                // directory too.
                defaultDirectory = TempFiles.getDefaultDirectory();
            }
            File tempFile = new File(defaultDirectory, filename);
            if (!tempFile.exists()) {
                log(tempFile.getPath() + " doesn't exist");
                // A bare filename resolves against the process's working directory.
                tempFile = new File(filename);
            }
            if (!tempFile.exists()) {
                log(tempFile.getPath() + " doesn't exist");
                tempFile = TempFiles.getFile(filename);
                // The extracted copy is registered with TempFiles and marked delete-on-exit, so it
                // is removed when the JVM exits normally.
                TempFiles.add(tempFile);
                tempFile.deleteOnExit(); // make sure the temp file gets cleaned up
                // The return value is ignored; success is judged only by whether the file exists
                // afterwards.
                LangUtilities.getResourceAsFile(tempFile.getPath());
                if (!tempFile.exists()) {
                    log("unable to use lang utilities to get " + filename);
                    // The FileSystem route is tried with a null second argument; the result still
                    // depends only on tempFile existing at the check below.
                    if (!FileSystem.getResourceAsFile(filename, null)) {
                        log("unable to use file system to get " + filename);
                    }
                }
                if (tempFile.exists()) {
                    log("temporarily extracted " + tempFile.getPath());
                }
            }
            if ((tempFile != null) && (tempFile.exists())) {
                file = tempFile;
            }
        }
        catch (Exception e) {
            // Only the message is logged; the exception is not recorded in LangUtilities, so
            // isError does not report it, and null is returned.
            log(e.getMessage());
        }

        return file;
    }
}
