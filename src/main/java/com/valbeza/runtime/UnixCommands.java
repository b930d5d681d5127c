/*
 * Runs Unix shell commands through Exec to change permissions, make symbolic links and
 * directories, and read the PATH and the environment. For the queries, command output is
 * redirected into a temp file in TempFiles' default directory, read back line by line, and then
 * deleted. Errors are caught, written to a Log that is created on first use or supplied through
 * setLog, and turned into false, null or empty results.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class UnixCommands
{
    public static final String UnixOsLogFilename = "unixcmds";
    private static final String EnvCommand = "env";
    private static final String Quote = "\"";
    private static final String BlankString = "";
    private static final String Space = " ";
    private static final String CloseParan = ")";

    private static Log log = null;
    private static String logFilename = UnixOsLogFilename;

    public UnixCommands()
    {
    }

    /**
     * Tries "echo $PATH", then "echo $path", and finally scans the output of "set" for a line that
     * starts with "path". Returns null or "" if all three fail.
     */
    public static String getSystemPath()
    {
        String results = null;

        results = getSystemPath("echo $PATH", "");
        if (results == null || results.length() <= 0) {
            results = getSystemPath("echo $path", "");
        }
        if (results == null || results.length() <= 0) {
            results = getSystemPath("set", "path");
        }

        return results;
    }

    public static boolean chmod(String permissions, String filename)
    {
        boolean success = true;

        try {
            String directory = null;
            String command = null;

            log("chmod " + permissions + Space + filename);

            // strip surrounding quotes from the filename
            if (filename.startsWith(Quote) && filename.endsWith(Quote)) {
                filename = filename.substring(1, filename.length() - 1);
                log("stripped quotes from filename: " + filename);
            }

            // A file path is split so the command runs inside its parent directory with a relative
            // name; for example "/opt/app/run.sh" becomes "chmod 755 run.sh" run in "/opt/app".
            // Directories and bare names are passed whole, with no working directory.
            File outFile = new File(filename);
            if (outFile.isDirectory()) {
                command = filename;
            } else {
                directory = outFile.getParent();
                if (directory != null) {
                    command = outFile.getName();
                } else {
                    command = filename;
                }
            }
            command = Exec.quoteArg(command);
            if (directory != null) {
                directory = Exec.quoteArg(directory);
            }

            if (directory != null) {
                Exec.runCommand("chmod " + permissions + Space + command, directory);
                log("command: chmod " + permissions + Space + command + " in directory " + directory);
            } else {
                Exec.runCommand("chmod " + permissions + Space + command);
                log("command: chmod " + permissions + Space + command);
            }
        } catch (Exception ex) {
            success = false;
            log("Unable to change the permissions on " + filename);
            log(ex);
        }

        // Only a thrown exception makes this false; the exit status of chmod is not examined.
        return success;
    }

    public static void ln(String source, String target)
    {
        UnixCommands.symbolicallyLinkFile(source, target);
    }

    public static void symbolicallyLinkFile(String source, String target)
    {
        String linkFrom = source;
        String linkTo = target;
        try {
            File out = new File(linkTo);
            // Any existing target is deleted first, because "ln -s" refuses to overwrite an
            // existing file.
            if (out.exists()) {
                out.delete();
            }

            linkFrom = Exec.quoteArg(linkFrom);
            linkTo = Exec.quoteArg(linkTo);

            Exec.runCommand("ln -s " + linkFrom + Space + linkTo);
        } catch (Exception ex) {
            log("Unable to symbolically link " + linkFrom + " to " + linkTo);
            log(ex);
        }
    }

    /**
     * Replaces the shared log; passing null makes the next write create a default Log again.
     */
    public static void setLog(Log l)
    {
        log = l;
    }

    private static String getSystemPath(String command, String key)
    {
        String systemPath = null;
        File f = null;
        FileReader fr = null;
        BufferedReader br = null;

        try {
            String filename = tempFilename("zos.zos");
            log("searching for path using command: " + command);

            Exec.runCommand(command + " > " + Exec.quoteArg(filename),
                    getTempDir());

            f = new File(filename);
            fr = new FileReader(f);
            br = new BufferedReader(fr);

            // The loop stops at the first line that sets systemPath. With an empty key, that is
            // the first output line.
            for (String s = br.readLine(); s != null && systemPath == null; s = br.readLine()) {
                s = s.trim();
                log("systemPath: " + s);
                if (key != null && key.length() > 0) {
                    if (s.toLowerCase().startsWith(key)) {
                        log("found " + key);
                        // strip off 'path='
                        int i = s.indexOf(File.separator);

                        // Example: "path=(/usr/bin /bin)" is cut from the first separator to
                        // "/usr/bin /bin)", and the trailing parenthesis is then removed.
                        if (i != -1) {
                            // find the first slash '/'
                            systemPath = s.substring(i);
                        } else {
                            //strip off 'path=':
                            systemPath = s.substring(key.length());
                        }

                        if (systemPath.endsWith(CloseParan)) {
                            int x = systemPath.lastIndexOf(CloseParan);
                            if (x != -1) {
                                systemPath = systemPath.substring(0, x);
                            }
                        }
                    }
                } else {
                    // for "echo $PATH" command
                    systemPath = s;
                }
            }

        } catch (FileNotFoundException ex) {
            log("Unable to get the system's path from command: " + command);

        } catch (Exception ex) {
            log("Unable to get the system's path");
            log(ex);
        }

        // This runs even after an error, so the reader is closed and the temp file deleted
        // whenever they were opened.
        try {
            if (fr != null) {
                fr.close();
            }
            if (br != null) {
                br.close();
            }
            if (f != null) {
                f.delete();
            }
        } catch (Exception ex) {
            // ignore
        }

        return systemPath;
    }

    public static String[] getEnvironment()
    {
        // Starts empty, so a missing output file or an early error returns a zero-length array
        // rather than null.
        String[] environment = new String[0];
        File f = null;

        try {
            String fileName = tempFilename("zos.zos");
            Exec.runCommand("env > " + Exec.quoteArg(fileName), getTempDir());

            f = new File(fileName);
            if (f.exists()) {
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);

                for (String s = br.readLine(); s != null; s = br.readLine()) {
                    // Each output line becomes one entry, such as "HOME=/home/user"; an error
                    // while reading keeps the lines read so far.
                    environment = OS.addArg(environment, s);
                }

                fr.close();
                br.close();
                f.delete();
            }
        } catch (Exception ex) {
            log("Unable to get the environment");
            log(ex);
        }

        return environment;
    }

    public static boolean mkdirs(String path, String mode)
    {
        boolean result = true;

        try {
            File directory = new File(path);
            // The result of mkdirs is ignored, and the mode is applied only to the last directory
            // in the path.
            directory.mkdirs();

            chmod(mode, path);

        } catch (Exception ex) {
            result = false;
            log(ex);
        }
        // True unless an exception is thrown here; chmod reports its own failures through the log.
        return result;
    }

    private static String getTempDir()
    {
        File tempDir = TempFiles.getDefaultDirectory();
        String results = null;
        try {
            // Falls back to the absolute path if canonical resolution throws.
            results = tempDir.getCanonicalPath();
        } catch (Exception e) {
            results = tempDir.getAbsolutePath();
        }
        return results;
    }

    private static String tempFilename(String filename)
    {
        String results = BlankString;
        File outFile = new File(TempFiles.getDefaultDirectory(), filename);
        try {
            results = outFile.getCanonicalPath();
        } catch (Exception e) {
            results = outFile.getAbsolutePath();
        }
        return results;
    }

    private static void log(String s)
    {
        // Makes sure a Log exists before writing, whether or not setLog was called.
        startLog();
        log.write(s);
    }

    private static void log(Exception ex)
    {
        startLog();
        log.write(ex);
    }

    private static void startLog()
    {
        if (log == null) {
            log = new Log(logFilename);
        }
    }
}
