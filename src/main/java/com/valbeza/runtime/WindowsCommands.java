/*
 * Wraps Windows queries and actions by building argument arrays for the helper command program
 * named by WindowsUtils.getCommandProgramFilename and running them through
 * WindowsUtils.runCommand. Several commands write their answer to a named file in the temp
 * directory, and the method reads that file's first line and then deletes it. getEnvironment lists
 * the variable names under the machine's registry Environment key and looks up each value through
 * getEnvVariable. It then appends a fixed set of standard variables that the registry list lacked.
 * Failures are logged or remembered, and the method returns a default value instead of throwing.
 */
package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class WindowsCommands implements WindowsConstants {

	private static final String PathCommand = "path";
	private static final String EnvVariableCommand = "envvar";
	private static final String SetCommand = "set";

	public static boolean createLink(String path, String name) {

		boolean success = false;

		if (path != null && name != null) {

			String[] commands =
				{
					WindowsUtils.getCommandProgramFilename(), "link",
					Exec.quoteArg(path),
					Exec.quoteArg(name)
				};

			try {
				// Any existing file at the link name is deleted first, so the exists() check after
				// the command reflects the new link rather than a leftover file.
				File file = new File(name);
				file.delete();
				WindowsUtils.runCommand(commands);
				success = file.exists();
			} catch (Exception e) {
				WindowsUtils.log("Unable to create link from " + path + " to " + name);
				WindowsUtils.log(e);
			}
		}

		WindowsUtils.log("created link: " + success);

		return success;
	}

	/**
	 * Tries PATH, then Path, then path, moving on only when the previous result is null or empty.
	 * The last lookup's result is returned as is, so the value may still be null or empty.
	 */
	public static String getSystemPath() {
		String path = getEnvVariable("PATH");
		if (path == null || path.length() <= 0) {
		    path = getEnvVariable("Path");
		}
		if (path == null || path.length() <= 0) {
		    path = getEnvVariable("path");
		}
		return path;
	}

	/**
	 * Returns null when name is null or the helper call throws; otherwise returns what runCommand
	 * produces for the winenv.txt result file.
	 */
	public static String getEnvVariable(String name) {

		String path = null;

		if (name != null) {
			try {
				String[] commands =
					{
						WindowsUtils.getCommandProgramFilename(), EnvVariableCommand,
						Exec.quoteArg(name),
						Exec.quoteArg(WindowsUtils.getTempDir())
					};
				path = WindowsUtils.runCommand(commands, "winenv.txt");
			} catch (Exception e) {
				WindowsUtils.log("Unable to get environment variable: " + name);
				WindowsUtils.log(e);
			}
		}

		return path;
	}

	public static String[] getEnvironment() {
        String[] env = new String[0];
        try {
            String envKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager";
            // Only the value names under the Environment subkey are used; each name's value is
            // fetched separately through the helper.
            List keys = WindowsRegistry.enumerateData(envKey, "Environment");
            if (keys == null || keys.isEmpty()) {
                WindowsUtils.log("no environment variables defined in registry");
            } else {
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    String name = (String)iter.next();
                    env = addEnvItem(name, env);
                }
            }
            // if any of the following are not defined, then add them
            env = addStandardVariables(keys, env);
            if (env.length > 0) {
                WindowsUtils.log("got environment");
            } else {
                WindowsUtils.log("Unable to get environment");
            }
        } catch (Exception e) {
            WindowsUtils.log("Unable to get the environment");
            WindowsUtils.log(e);
        }

		return env;
	}

	public static String getProcessorArchitecture() {
		String arch = System.getProperty("os.arch", "unknown").toLowerCase();
		WindowsUtils.log("processor architecture: " + arch);
		return arch;
	}

    /**
     * The PROCESSOR_ARCHITECTURE variable is preferred, and os.arch is used only when that lookup
     * returns null. An empty string is kept and yields false. For example, "AMD64" contains "64"
     * and gives true, while "x86" gives false.
     */
    public static boolean is64BitProcessorArchitecture() {
        boolean is64 = false;
        String arch = getEnvVariable("PROCESSOR_ARCHITECTURE");
        if (arch == null) {
            arch = getProcessorArchitecture();
        }
        if (arch != null) {
            WindowsUtils.log("processor architecture: " + arch);
            is64 = (arch.toLowerCase().indexOf("64") >= 0);
        }
        WindowsUtils.log("64 bit process: " + is64);
        return is64;
    }

    public static boolean isWow64Process() {
        // True only when the architecture looks 64-bit and the Wow6432Node registry key is absent.
        boolean wow64 = is64BitProcessorArchitecture() &&
                        !WindowsRegistry.exists("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node");
        WindowsUtils.log("Wow 64 bit process: " + wow64);
        return wow64;
    }

	/**
	 * Builds an attrib command line: attrib.exe, then the permissions without a leading slash in
	 * list order, then the filename, then every slash switch. For example, [+h, /s, /d] on C:\a
	 * gives attrib.exe +h C:\a /s /d. Success reflects only whether an exception was thrown.
	 */
	public static boolean changePermissions(String filename, List permissions) {

		boolean success = true;

		try {
			WindowsUtils.log("changing permissions for: " + filename);
			WindowsUtils.log("         new permissions: " + permissions);

			// attrib puts a list of arguments to its command line:
			// attrib +h +r filename

			int i = 0;
			int s = 0;
			// Sized for attrib.exe plus the filename plus each permission, so every permission
			// fits whether it lands before or after the filename.
			String[] args = new String[permissions.size() + 2];
			String[] switches = new String[permissions.size()];
			args[i++] = "attrib.exe";
			Iterator iter = permissions.iterator();
			while (iter.hasNext()) {
				String arg = (String)iter.next();
				if (arg.startsWith("/")) {
					// put the switches at the end
					switches[s++] = arg;
				} else {
					args[i++] = arg;
				}
			}
			args[i++] = filename;
			if (s > 0) {
				// put the switches at the end
				int c = 0;
				while (c < s) {
					args[i++] = switches[c++];
				}
			}

			WindowsUtils.runCommand(args);

		} catch (Exception e) {
			success = false;
			WindowsUtils.rememberError("Unable to change permissioons", e);
		}

		return success;
	}

    public static boolean hideFile(String filename) {

        File file = new File(filename);

        List permissions = new Vector();
        permissions.add("+h");
        // Directories also get /s and /d, which are placed after the filename by
        // changePermissions.
        if (file.isDirectory()) {
            permissions.add("/s");
            permissions.add("/d");
        }

        return changePermissions(filename, permissions);
    }

    public static boolean normalFile(String filename) {

        File file = new File(filename);

        List permissions = new Vector();
        permissions.add("-h");
        permissions.add("-r");
        if (file.isDirectory()) {
            permissions.add("/s");
            permissions.add("/d");
        }

        return changePermissions(filename, permissions);
    }

	/**
	 * Returns -1 when not running on Windows, when the helper or the file read fails, or when
	 * winspace.txt has no first line. Otherwise the first line is parsed as a decimal long after
	 * trimming.
	 */
	public static Long getFreeDiskSpace(String dir) {

		Long freeDiskSpace = new Long(-1);

		if (OS.isWindows()) {

			try {
				String[] commands =
						{
							WindowsUtils.getCommandProgramFilename(), "freespace",
							Exec.quoteArg(dir),
							Exec.quoteArg(WindowsUtils.getTempDir())
						};

				WindowsUtils.runCommand(commands);

				String filename = WindowsUtils.tempFilename("winspace.txt");
				try {
					File file = new File(filename);
					FileReader fr = new FileReader(file);
					BufferedReader br = new BufferedReader(fr);
					String space = br.readLine();
					if (space != null) {
					    freeDiskSpace = new Long(Long.parseLong(space.trim()));
					}
					fr.close();
					br.close();
					file.delete();
				} catch (Exception e2) {
					WindowsUtils.rememberError("Unable to read " + filename, e2);
				}

			} catch (Exception e) {
				WindowsUtils.rememberError("Unable to get free disk space", e);
			}
		}

		WindowsUtils.log("free disk space: " + freeDiskSpace.toString());
		// The same value is logged again in hexadecimal; -1 appears as ffffffffffffffff.
		WindowsUtils.log("free disk space: " + Long.toHexString(freeDiskSpace.longValue()));

		return freeDiskSpace;
	}

	/**
	 * Only for an existing file on Windows is the helper's shortname command run, with its answer
	 * read from winsname.txt in the temp directory. In every other case the input name is returned
	 * unchanged.
	 */
	public static String getAncientShortPath(String filename) {

		String shortPath = filename;
		File file = new File(filename);
		if (file.exists() && OS.isWindows()) {

			boolean success = false;

			String command = WindowsUtils.getCommandProgramFilename();
			if (command != null && command.length() > 0) {

				String[] commands =
						{
							command, "shortname",
							Exec.quoteArg(filename),
							Exec.quoteArg(WindowsUtils.getTempDir())
						};

				try {
					WindowsUtils.runCommand(commands);
					success = true;
				} catch (Exception e) {
					WindowsUtils.rememberError("Unable to execute command " + commands, e);
				}

			}

			if (success) {
				try {
					File file2 = new File(WindowsUtils.tempFilename("winsname.txt"));
					FileReader fr = new FileReader(file2);
					BufferedReader br = new BufferedReader(fr);
					String path = br.readLine();
					if (path != null) {
					    shortPath = path.trim();
					}
					br.close();
					fr.close();
					file2.delete();
				} catch (Exception e2) {
					WindowsUtils.rememberError("Unable to read " + WindowsUtils.getCommandProgramFilename(), e2);
				}
			}

			// if we can't create the short path, so just use what we have
			if (shortPath != null && !(new File(shortPath).exists())) {
			    shortPath = filename;
			}

		} else {
        	// if this is any other OS, then we don't know what the short path is, so just use what we have
        	shortPath = filename;
		}

		WindowsUtils.log("short name: " + shortPath);

		return shortPath;
	}

	/**
	 * Appends name=value to a copy of the array via OS.addArg. A null lookup result becomes an
	 * empty value, so PATH with no value is stored as "PATH=". A null or empty name adds nothing.
	 */
	private static String[] addEnvItem(String name, String[] env) {
        String[] newEnv = env;
        if (name != null && name.length() > 0) {
            String value = getEnvVariable(name);
            if (value == null) {
                WindowsUtils.log("no value defined for " + name);
                value = ""; // just put it in with no value
            }
            String item = name + "=" + value;
            newEnv = OS.addArg(newEnv, item);
            WindowsUtils.log("env item: " + name + "=" + value);
        } else {
            WindowsUtils.log("no variable defined");
        }
        return newEnv;
	}

    private static String[] addStandardVariables(List keys, String[] env) {
        String[] newEnv = env;
        if (keys != null) {

            newEnv = addStandardVariable("PATH", keys, newEnv);

            newEnv = addStandardVariable("ALLUSERSPROFILE", keys, newEnv);
            newEnv = addStandardVariable("USERPROFILE", keys, newEnv);
            newEnv = addStandardVariable("USERNAME", keys, newEnv);
            newEnv = addStandardVariable("SYSTEMROOT", keys, newEnv);
            newEnv = addStandardVariable("APPDATA", keys, newEnv);
            newEnv = addStandardVariable("HOMEDRIVE", keys, newEnv);
            newEnv = addStandardVariable("HOMEPATH", keys, newEnv);

            // Vista and Windows 7 add PUBLIC and PROGRAMDATA, while any other version adds WINDIR
            // instead.
            if (OS.isWindowsVista() || OS.isWindows7()) {
                newEnv = addStandardVariable("PUBLIC", keys, newEnv);
                newEnv = addStandardVariable("PROGRAMDATA", keys, newEnv);
            } else {
                newEnv = addStandardVariable("WINDIR", keys, newEnv);
            }
        }
        return newEnv;
    }

    private static String[] addStandardVariable(String name,
                                                List registryValues,
                                                String[] env) {
        String[] newEnv = env;
        // List.contains uses String.equals, so the match is case-sensitive. A registry entry named
        // Path does not stop PATH from being looked up and added a second time.
        if (!registryValues.contains(name)) {
            newEnv = addEnvItem(name, newEnv);
        }
        return newEnv;
    }
}
