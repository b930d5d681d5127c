/*
 * Resolves Windows special folders by passing a command word, and optionally a user argument, to
 * the helper command program. The helper writes the folder path to windir.txt in the temp
 * directory. getDirName reads the first line of that file, deletes the file, and collapses doubled
 * separators. Most public getters without a user argument pass "currentUser", while
 * getWindowsDirectory and getProgramManagerDirectory pass no user at all. Any failure, or running
 * off Windows, yields null.
 */
package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class WindowsDirs {

    // Command types passed to the helper app WinCmds.exe.
    // They are used to determine the type of command this is,
    // and to determine what to do with the results.
    private static final String WindowsDirCommand = "windir";
    private static final String WindowsProgramManagerDirCommand = "progmandir";
    private static final String WindowsAppDataCommand = "appdatadir";
    private static final String WindowsMenusDirCommand = "menusdir";
    private static final String WindowsStartupMenusDirCommand = "startmenusdir";
    private static final String WindowsDesktopDirCommand = "desktopdir";
    private static final String WindowsDocumentsCommand = "documentsdir";
    private static final String WindowsRoamingAppDataCommand = "roamingdir";

    // Name of the results file the helper app writes in the temp dir.
    private static final String DirectoryResultsFilename = "windir.txt";

	public static String getWindowsDirectory() {
		return getDirName(WindowsDirCommand);
	}

	public static String getProgramManagerDirectory() {
		return getDirName(WindowsProgramManagerDirCommand);
	}

	public static String getAppDataDirectory() {
		return getAppDataDirectory("currentUser");
	}

	public static String getAppDataDirectory(String user) {
		return getDirName(WindowsAppDataCommand, user);
	}

    public static String getRoamingAppDataDirectory() {
        return getRoamingAppDataDirectory("currentUser");
    }

    public static String getRoamingAppDataDirectory(String user) {
        return getDirName(WindowsRoamingAppDataCommand, user);
    }

    public static String getDocumentsDirectory() {
        return getDocumentsDirectory("currentUser");
    }

    public static String getDocumentsDirectory(String user) {
        return getDirName(WindowsDocumentsCommand, user);
    }

    public static String getMenuDir() {
        return getMenuDir("currentUser");
    }

    public static String getMenuDir(String user) {
        return getDirName(WindowsMenusDirCommand, user);
    }

    public static String getStartupMenuDir() {
        return getStartupMenuDir("currentUser");
    }

    public static String getStartupMenuDir(String user) {
        return getDirName(WindowsStartupMenusDirCommand, user);
    }

    public static String getDesktopDir() {
        return getDesktopDir("currentUser");
    }

    public static String getDesktopDir(String user) {
        return getDirName(WindowsDesktopDirCommand, user);
    }

    private static String getDirName(String command) {
        return getDirName(command, null);
    }

    /**
     * A null user gives a three-element argument list (program, command, temp dir); otherwise the
     * user is inserted before the temp dir. Unlike WindowsCommands, the arguments are not quoted.
     */
    private static String getDirName(String command, String user) {

        String dirname = null;

        if (OS.isWindows()) {

            String[] commands = null;
            if (user == null) {
                commands = new String[3];
                // Command program
                commands[0] = WindowsUtils.getCommandProgramFilename();
                // Command
				commands[1] = command;
                // Temp dir where results are put.
                commands[2] = WindowsUtils.getTempDir();
            } else {
                commands = new String[4];
                // Command program
                commands[0] = WindowsUtils.getCommandProgramFilename();
                // Command
                commands[1] = command;
                // Command arg
                commands[2] = user;
                // Temp dir where results are put.
                commands[3] = WindowsUtils.getTempDir();
            }

            boolean success = true;

            try {
				WindowsUtils.runCommand(commands);
            } catch (Exception e) {
 				success = false;
				WindowsUtils.rememberError("Unable to execute command " + commands, e);
            }

            // The results file is read only when the command ran without throwing, so a stale
            // windir.txt is not consulted after a failed run.
            if (success) {

				String filename = WindowsUtils.tempFilename(DirectoryResultsFilename);

                try {
					// Read the results from the temp file.
                    File file = new File(filename);
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
					String path = br.readLine();
					if (path != null) {
					    dirname = path.trim();
					}
                    fr.close();
                    br.close();
                    // The results file is deleted after reading, so the next call does not pick up
                    // an old answer.
                    file.delete();

                    // Remove double slashes, if any.
                    if (dirname != null) {
						// Each pass removes one separator of a doubled pair and rescans from the
						// start. C:\Users\\Public becomes C:\Users\Public, and a run of three
						// separators also ends as one.
						int i = dirname.indexOf(File.separator + File.separator);
						while (i >= 0) {
							dirname = dirname.substring(0, i) + dirname.substring(i + 1);
							i = dirname.indexOf(File.separator + File.separator);
						}
					}

                } catch (Exception e3) {
					WindowsUtils.rememberError("Unable to read " + filename, e3);
                }

            }
        }

        WindowsUtils.log("dirname: " + dirname);

        return dirname;
    }
}
