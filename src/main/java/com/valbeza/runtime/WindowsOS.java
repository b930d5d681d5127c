/*
 * Creates Windows shortcuts, edits and queries the registry, looks up system folders and free disk
 * space, and installs or removes services, all by running helper programs. Most requests go
 * through WinCmds.exe: the code writes a spec file into the default temp directory, runs the
 * helper with a command word and that file's quoted path, then reads any answer from a results
 * file in the same directory. Service requests use invoker.exe, which takes its values as
 * command-line arguments instead. Both helper handles and the log are static, so all instances
 * share them. Build an instance before using the shortcut methods, because the constructor creates
 * the log that those methods write to.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Failures are not thrown to callers. Methods return false, null or -1, and the details go into
 * the shared error state that the static accessors below read.
 */
public class WindowsOS implements WindowsConstants
{
	/**
	 * Because this is false, debug() prints nothing.
	 */
	final static boolean debugging = false;
	/**
	 * Cached location of WinCmds.exe in the default temp directory. It stays null until the helper
	 * is found or extracted, and it is reset to null when extraction fails, so the next
	 * WinCmdsExe() call tries again.
	 */
	static File winCmdsExe = null;
	/**
	 * Cached location of invoker.exe, which is used only by the service methods. It follows the
	 * same null-means-retry rule as winCmdsExe.
	 */
	static File invokerExe = null;
	/**
	 * Replaced by every constructor call. addShortcutItem and deleteShortcutItem call it without a
	 * null check.
	 */
	static Log log = null;

	/**
	 * Short form with no Java launcher prefix, no console, an empty prefix and the "currentUser"
	 * user.
	 */
	public boolean addMenuItem(String menuName, String itemName, String dir, String executableFile, String commandLineArguments, String windowStyle, String icon) {
		boolean UseJavaCommandPrefix = false;
		return addMenuItem(menuName, itemName, dir, UseJavaCommandPrefix, false, false, "", executableFile, commandLineArguments, windowStyle, icon);
	}

	/**
	 * Same as the full form, with the console forced off so that a "java " or "jre " prefix is
	 * switched to its windowed variant.
	 */
	public boolean addMenuItem(String menuName, String itemName, String dir, boolean useJavaCommandPrefix, 
		boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, String windowStyle, String icon)
	{
		boolean UseJavaConsole = false;
		return addMenuItem(menuName, itemName, dir, useJavaCommandPrefix, UseJavaConsole, useSwing, 
			javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon, "currentUser");
	}

	public boolean addMenuItem(String menuName, String itemName, String dir, boolean useJavaCommandPrefix, 
		boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, String windowStyle, String icon)
	{
		return addMenuItem(menuName, itemName, dir, useJavaCommandPrefix, useJavaConsole, useSwing, javaCommandPrefix, 
			executableFile, commandLineArguments, windowStyle, icon, "currentUser");
	}

	/**
	 * Program-menu entries use helper command "programsMenu", spec file "specmenu" and first spec
	 * line "addProgramsMenu".
	 */
	public boolean addMenuItem(String menuName, String itemName, String dir, boolean useJavaCommandPrefix, 
		boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, 
		String windowStyle, String icon, String user)
	{
		return addShortcutItem("programsMenu", "addProgramsMenu", "specmenu", menuName, itemName, dir, 
            useJavaCommandPrefix, useJavaConsole, useSwing, javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon, user);
	}

	public boolean deleteMenuItem(String menuName, String itemName) {
		return deleteMenuItem(menuName, itemName, "currentUser");
	}

	/**
	 * Deletes by folder and item name only; the helper receives nothing about the target
	 * executable.
	 */
	public boolean deleteMenuItem(String menuName, String itemName, String user) {
		return deleteShortcutItem("programsMenu", "deleteProgramsMenu", "specmenu", menuName, itemName, user);
	}

	// all startup menu items appear under the same folder
	public boolean addStartupMenuItem(String menuName, String itemName, String dir, String executableFile, String commandLineArguments, String windowStyle, String icon) {
		// menuName is dropped here, because startup items are always created with an empty folder
		// name.
		return addStartupMenuItem(itemName, dir, false, false, "", executableFile, commandLineArguments, windowStyle, icon);
	}
		
	public boolean addStartupMenuItem(String itemName, String dir, boolean useJavaCommandPrefix, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, String windowStyle, String icon) {
		boolean UseJavaConsole = false;
		// Passes a literal false for the console flag.
		return addStartupMenuItem(itemName, dir, useJavaCommandPrefix, false, useSwing, javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon);
	}
		
	// all startup menu items appear under the same folder
	public boolean addStartupMenuItem(String itemName, String dir, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, String windowStyle, String icon) {
		return addStartupMenuItem(itemName, dir, useJavaCommandPrefix, useJavaConsole, useSwing, javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon, "currentUser");
	}
		
	// all startup menu items appear under the same folder
	public boolean addStartupMenuItem(String itemName, String dir, 
    boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String javaCommandPrefix,
	String executableFile, String commandLineArguments, String windowStyle, String icon, String user)
	{
		// The empty folder name puts every startup item directly in the startup menu, as the
		// comment above says.
		return addShortcutItem("startupMenu", "addStartupMenu", "specmenu", "", itemName, dir, 
            useJavaCommandPrefix, useJavaConsole, useSwing, javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon, user);
	}

	public boolean deleteStartupMenuItem(String itemName) {
		return deleteStartupMenuItem(itemName, "currentUser");
	}

	public boolean deleteStartupMenuItem(String itemName, String user) {
		// Must send the same empty folder name as addStartupMenuItem, or the item would not be
		// matched.
		return deleteShortcutItem("startupMenu", "deleteStartupMenu", "specmenu", "", itemName, user);
	}

	public boolean addDesktopShortcut(String shortcutName, String folderName, String dir, String executableFile, String commandLineArguments, String windowStyle, String icon) {
		return addDesktopShortcut(shortcutName, folderName, dir, false, false, "", executableFile, commandLineArguments, windowStyle, icon);
	}

	public boolean addDesktopShortcut(String shortcutName, String folderName, String dir, boolean useJavaCommandPrefix, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, String windowStyle, String icon) {
		boolean UseJavaConsole = false;
		// Desktop shortcuts use helper command "desktop" and spec file "specdesktop". Note that
		// folderName goes into the folder slot and shortcutName into the name slot.
		return addShortcutItem("desktop", "addDesktop", "specdesktop", folderName, shortcutName, dir,
			useJavaCommandPrefix, UseJavaConsole, useSwing, javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon, "currentUser");
	}

	public boolean addDesktopShortcut(String shortcutName, String folderName, String dir, 
    boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, String windowStyle, String icon)
	{
		return addShortcutItem("desktop", "addDesktop", "specdesktop", folderName, shortcutName, dir,
			useJavaCommandPrefix, useJavaConsole, useSwing, javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon, "currentUser");
	}

	public boolean addDesktopShortcut(String shortcutName, String folderName, String dir, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments, String windowStyle, String icon, String user) {
		return addShortcutItem("desktop", "addDesktop", "specdesktop", folderName, shortcutName, dir,
			useJavaCommandPrefix, useJavaConsole, useSwing, javaCommandPrefix, executableFile, commandLineArguments, windowStyle, icon, user);
	}

	public boolean deleteDesktopShortcut(String shortcutName, String folderName) {
		return deleteDesktopShortcut(shortcutName, folderName, "currentUser");
	}

	public boolean deleteDesktopShortcut(String shortcutName, String folderName, String user) {
		return deleteShortcutItem("desktop", "deleteDesktop", "specdesktop", folderName, shortcutName, user);
	}

	//shortcutCommand is the type of shortcut to create
	//addCommand is the action to be performed
    private final boolean addShortcutItem(String shortcutCommand,
								   String addCommand, String shortcutSpecFilename, String folderName, String shortcutName, String dir,
								   boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile, 
								   String commandLineArguments, String windowStyle, String icon, String user)
	{
		// Stays false if WinCmds.exe cannot be located. No error is recorded for that case.
		boolean ok = false;

		if (WinCmdsExe() != null) {
			// getArguments has to split the same unresolved string that getExecutable split.
			// Passing it the already-stripped path would lose any arguments embedded after the
			// program name.
			String originalExecutableFile = executableFile;

			log.write("execFile before getExecutable "+executableFile);
			// Reduces the command to its program path: the text inside a leading quoted part, or
			// else the text before the first space.
			executableFile = getExecutable(dir, useJavaCommandPrefix, useJavaConsole, useSwing, javaCommandPrefix, executableFile);
			log.write("execFile after getExecutable "+executableFile);

			log.write("cmdLineArgs before getArguments "+commandLineArguments);
			// Example, assuming adjustJreClasspath leaves the text unchanged: prefix "java -cp lib
			// ", file "Main", arguments "-v", no console. The command becomes "javaw -cp lib
			// Main", so the executable is "javaw" and the arguments are "-cp lib Main -v".
			commandLineArguments = getArguments(dir, useJavaCommandPrefix, useSwing, javaCommandPrefix, originalExecutableFile, commandLineArguments);
			log.write("cmdLineArgs after getArguments "+commandLineArguments);

			// if not using java command prefix and is just file specs
			if (!useJavaCommandPrefix && !executableFile.startsWith("jre ") && !executableFile.startsWith("jrew ")) {
				log.write("dir before adding to execFile "+dir);
				// Plain file names are resolved against dir so that the existence check below
				// looks in the shortcut's working directory. Launcher names starting with "jre "
				// or "jrew " are not joined.
				File fullPath;
				if (dir != null && dir.length() > 0)
					fullPath = new File(dir, executableFile);
				else
					fullPath = new File(executableFile);
				executableFile = fullPath.getPath();
				log.write("execFile after adding dir "+executableFile);
			}

			File execFile = new File(executableFile);
			// The spec file is written and the helper run only when this path exists on disk.
			// Otherwise "No executable file for menu" is recorded and false is returned.
			if (execFile.exists()) {
				String cmdFilename;
				FileOutputStream fOut;
				PrintWriter pWriter;
				File f;

				try {
					// The spec file has a fixed name per shortcut kind, so each call overwrites
					// the previous one.
					cmdFilename = tempFilename(shortcutSpecFilename);

					f = new File(cmdFilename);

					fOut = new FileOutputStream(f);
					pWriter = new PrintWriter(fOut);
					// Nine lines in this fixed order, one value per line. PrintWriter writes a
					// null value as the text "null".
					pWriter.println(addCommand);
					pWriter.println(folderName);
					pWriter.println(shortcutName);
					pWriter.println(executableFile);
					pWriter.println(commandLineArguments);
					pWriter.println(dir);
					pWriter.println(windowStyle);
					pWriter.println(icon);
					pWriter.println(user);
					// Closed before the helper runs so that the whole spec is on disk when it
					// reads the file.
					pWriter.close();
					fOut.close();

					// This returns an empty string, not null, when the helper cannot be found, so
					// both checks are needed.
					String windowsCmdFilename = winCmdFilename();
					if (windowsCmdFilename != null && windowsCmdFilename.length() > 0) {
						// The spec path is quoted because the temp directory may contain spaces.
						String[] command = {
							windowsCmdFilename,
							shortcutCommand,
							'"'+cmdFilename+'"'
						};

						runCommand(command);
						// true means only that the helper was launched without an exception. Its
						// own result is not read back.
						ok = true;
					} else {
						ok = false;
						rememberError("Unable to create menu because WinCmds.exe not found.");
					}

					// keep the spec file when logging
					if (!log.getLogging())
						f.delete();

				} catch (Exception e) {
					// Covers failures in writing the spec or launching the helper. ok stays false,
					// and the spec file is left in place.
					rememberError("Unable to create menu", e);
				}
			} else {
				ok = false;
				rememberError("No executable file for menu");
			}
		}
		return ok;
	}

    //shortcutCommand is the type of shortcut to delete
	//deleteCommand is the action to be performed
    private final boolean deleteShortcutItem(String shortcutCommand,
									  String deleteCommand, String shortcutSpecFilename, String folderName, String shortcutName,
									  String user)
	{
		// Stays false when the helper cannot be located, just as it does in addShortcutItem.
		boolean ok = false;

		if (WinCmdsExe() != null) {
			try {
				String cmdFilename = tempFilename(shortcutSpecFilename);

				File f = new File(cmdFilename);
				FileOutputStream fOut = new FileOutputStream(f);
				PrintWriter pWriter = new PrintWriter(fOut);
				// Four lines in this order: action, folder, name, user.
				pWriter.println(deleteCommand);
				pWriter.println(folderName);
				pWriter.println(shortcutName);
				pWriter.println(user);
				pWriter.close();
				fOut.close();

				String windowsCmdFilename = winCmdFilename();
				if (windowsCmdFilename != null && windowsCmdFilename.length() > 0) {
					String[] command = {
						windowsCmdFilename,
						shortcutCommand,
						'"'+cmdFilename+'"'
					};

				    runCommand(command);
				    // As with adding, success means only that the launch did not throw.
				    ok = true;
			    } else {
					ok = false;
					rememberError("Unable to delete menu because WinCmds.exe not found.");
			    }

				// keep the spec file when logging
				if (!log.getLogging())
					f.delete();

			} catch (Exception e) {
				rememberError("Unable to delete menu", e);
			}
		}
		return ok;
	}

	public String getExecutable(String dir, boolean useJavaCommandPrefix, boolean useSwing, String javaCommandPrefix, String executableFile) {
		boolean UseJavaConsole = false;
		// Passes a literal false for the console flag, so a "java " or "jre " prefix is switched
		// to its windowed form.
		return getExecutable(dir, useJavaCommandPrefix, false, useSwing, javaCommandPrefix, executableFile);
	}

	//assume that if javaCommandPrefix null, executableFile may have extra args
	// but should be enough to find the executableFile itself
	// returns the actual path.exe file, i.e. without any additional arguments
	public String getExecutable(String dir, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile) {
		// Returns null when WinCmds.exe cannot be located, even though the parsing below does not
		// use the helper.
		String execFilename = null;

		if (WinCmdsExe() != null) {
			// When the flag is set, javaCommandPrefix must not be null. It is joined to the file
			// name with no separator, so it should end with a space.
			if (useJavaCommandPrefix) {
				String StandardJrePrefix = "jre ";
				String WindowsJrePrefix = "jrew ";
				String StandardJava2Prefix = "java ";
				String WindowsJava2Prefix = "javaw ";
				// Without a console, "jre " becomes "jrew " and "java " becomes "javaw ". For
				// example, "java -Xmx64m " becomes "javaw -Xmx64m ". A prefix without the trailing
				// space is left unchanged.
				if (! useJavaConsole) {
					if (javaCommandPrefix.startsWith(StandardJrePrefix)) {
						javaCommandPrefix = WindowsJrePrefix+
							javaCommandPrefix.substring(StandardJrePrefix.length());
					} else if (javaCommandPrefix.startsWith(StandardJava2Prefix)) {
						javaCommandPrefix = WindowsJava2Prefix+
							javaCommandPrefix.substring(StandardJava2Prefix.length());
					}
				}
				executableFile = javaCommandPrefix+executableFile;
			}

			executableFile = JRE.adjustJreClasspath(executableFile, dir, false);

			// A leading quote means the path may contain spaces. For example, "\"C:\\Program
			// Files\\a.exe\" -x" yields C:\Program Files\a.exe.
			if (executableFile.startsWith("\"")) {
				int i = executableFile.indexOf("\"", 1);
				if (i >= 0) {
					execFilename = executableFile.substring(1, i);
				} else {
					// When the closing quote is missing, the code falls back to splitting at the
					// first space, and the leading quote stays in the result.
					i = executableFile.indexOf(" ");
					if (i > 0)
						execFilename = executableFile.substring(0, i);
					else
						execFilename = executableFile.trim();
				}
			} else {
				int i = executableFile.indexOf(" ");
				// The check is i > 0, not i >= 0, so a string that starts with a space is returned
				// whole after trimming instead of as an empty name.
				if (i > 0)
					execFilename = executableFile.substring(0, i);
				else
					execFilename = executableFile.trim();
			}
		}
		return execFilename;
	}

	//assume that if javaCommandPrefix null, executableFile may have extra / replacement args
	// but should be enough to find the executableFile itself
	// returns the extra args
	public String getArguments(String dir, boolean useJavaCommandPrefix, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments) {
		boolean UseJavaConsole = false;
		return getArguments(dir, useJavaCommandPrefix, false, useSwing, javaCommandPrefix, executableFile, commandLineArguments);
	}

	//assume that if javaCommandPrefix null, executableFile may have extra / replacement args
	// but should be enough to find the executableFile itself
	// returns the extra args
	public String getArguments(String dir, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String javaCommandPrefix, String executableFile, String commandLineArguments) {
		// Returns null when the helper cannot be located, which matches getExecutable.
		String arguments = null;

		if (WinCmdsExe() != null) {
			if (useJavaCommandPrefix) {
				String StandardJrePrefix = "jre ";
				String WindowsJrePrefix = "jrew ";
				String StandardJava2Prefix = "java ";
				String WindowsJava2Prefix = "javaw ";

				// Must apply exactly the same prefix rewrite as getExecutable, so that the two
				// methods split the same string.
				if (! useJavaConsole) {
					if (javaCommandPrefix.startsWith(StandardJrePrefix)) {
						javaCommandPrefix = WindowsJrePrefix+
							javaCommandPrefix.substring(StandardJrePrefix.length());
					} else if (javaCommandPrefix.startsWith(StandardJava2Prefix)) {
						javaCommandPrefix = WindowsJava2Prefix+
							javaCommandPrefix.substring(StandardJava2Prefix.length());
					}
				}
				executableFile = javaCommandPrefix+executableFile;
			}

			executableFile = JRE.adjustJreClasspath(executableFile, dir, false);

			int i;
			String extraArgs = "";
			if (executableFile.startsWith("\"")) {
				i = executableFile.indexOf("\"", 1);
				if (i >= 0) {
					// Everything after the closing quote becomes extra arguments. When the closing
					// quote is missing, extraArgs stays empty and no split happens, unlike the
					// fallback in getExecutable.
					extraArgs = executableFile.substring(i+1);
					executableFile = executableFile.substring(1, i);
				}
			} else {
				i = executableFile.indexOf(" ");
				if (i > 0) {
					// The extra arguments keep their leading space. trim() removes it below.
					extraArgs = executableFile.substring(i);
					executableFile = executableFile.substring(0, i);
				}
			}
			// Embedded arguments come before the caller's arguments. For example, " -jar app.jar"
			// plus "-v" becomes "-jar app.jar -v". If both are empty the result is "".
			arguments = extraArgs+' '+commandLineArguments;
			arguments = arguments.trim();
		}
		return arguments;
	}

	/**
	 * Asks WinCmds.exe, with its "shortname" command, for another form of an existing path. If the
	 * path does not exist, the OS is not Windows, or the answer cannot be read, the input path is
	 * returned unchanged.
	 */
	public String getAncientShortPath(String path) {
		boolean ok = false;

		File sf;

		String ancientPath = path;

		File f = new File(path);

		if (f.exists() && OS.isWindows()) {
			String[] command = new String[4];
			command[0] = winCmdFilename();
			// An empty helper path leaves ok false, so the original path is returned.
			if (command[0] != null && command[0].length() > 0) {
				command[1] = "shortname";
				command[2] = '"'+path+'"';
				// The helper is given the temp directory, and the answer is then read from
				// winsname.txt in that same directory.
				command[3] = '"'+getTempDir()+'"';

				try {
					runCommand(command);
					ok = true;
				} catch (Exception e) {
					// didn't work, assume WinCmds.exe couldn't run
					rememberError("Unable to execute command " +command, e);
					ok = false;
				}
			}

			// get answer in winsname.txt
			if (ok) {
				FileReader fr;
				BufferedReader in;
				String line;

				try {
					// Only the first line is used, trimmed. The file is deleted afterwards so a
					// later call cannot read a stale answer.
					sf = new File(tempFilename("winsname.txt"));
					fr = new FileReader(sf);
					in = new BufferedReader(fr);

					line = in.readLine();
					if (line != null)
						ancientPath = line.trim();

					fr.close();
					in.close();

					sf.delete();
				} catch (Exception e) {
					rememberError("Unable to read "+winCmdFilename(), e);
				}
			}
		} else {
            ancientPath = path;
		}

		return ancientPath;
	}

	public boolean windowsNT() {
		return OS.isWindowsNT();
	}

	/**
	 * Runs WinCmds.exe with a directory query word and the temp directory, then reads the first
	 * line of windir.txt. Returns null on non-Windows systems or on any failure.
	 */
	private final String getDirName(String dirCommand) {
		String dirName = null;

		if (OS.isWindows()) {
			// use WinCmds.exe to get the directory
			String[] command = new String[3];
			command[0] = winCmdFilename();
			command[1] = dirCommand;
			command[2] = '"'+getTempDir()+'"';
			try {
				// A failure to launch skips the read entirely. A failure during the read is
				// recorded separately, together with the results file name.
				runCommand(command);

				// get answer in windir.txt
				String resultsFilename = tempFilename("windir.txt");
				try {
					File sf = new File(resultsFilename);
					FileReader fr = new FileReader(sf);
					BufferedReader in = new BufferedReader(fr);

					String line = in.readLine();
					if (line != null)
						dirName = line.trim();

					fr.close();
					in.close();

					// The results file is deleted only after a successful read.
					sf.delete();
				} catch (Exception e2) {
					rememberError("Unable to read "+resultsFilename, e2);
				}
			} catch (Exception e2) {
				// didn't work, assume WinCmds.exe couldn't run
				rememberError("Unable to execute command "+command, e2);
			}
		}

		return dirName;
	}

	public String windowsDirectory() {
		return getDirName("windir");
	}

	public String programManagerDirectory() {
		return getDirName("progmandir");
	}

	public Long getFreeDiskSpace(String rootPath) {
		// -1 is the sentinel for a non-Windows system, a failed launch, an empty results file or
		// text that is not a number.
		Long freeDiskSpace = new Long(-1);

		if (OS.isWindows()) {
			// use WinCmds.exe to get free disk space
			String[] command = new String[4];
			command[0] = winCmdFilename();
			command[1] = "freespace";
			command[2] = '"'+rootPath+'"';
			command[3] = '"'+getTempDir()+'"';
			try {
				runCommand(command);

				// get answer in winspace.txt
				String resultsFilename = tempFilename("winspace.txt");
				try {
					File sf = new File(resultsFilename);
					FileReader fr = new FileReader(sf);
					BufferedReader in = new BufferedReader(fr);

					String line = in.readLine();
					if (line != null)
						freeDiskSpace = new Long(Long.parseLong(line.trim()));

					fr.close();
					in.close();

					sf.delete();
				} catch (Exception e2) {
					rememberError("Unable to read "+resultsFilename, e2);
				}
			} catch (Exception e2) {
				// didn't work, assume WinCmds.exe couldn't run
				rememberError("Unable to execute command "+command, e2);
			}
		}

		return freeDiskSpace;
	}

	/**
	 * On a system without service support this returns false without recording an error.
	 */
	public boolean installService(String serviceName, String serviceLabel, String executable, boolean automatic) {
		boolean ok = false;

		if (supportsWindowServices()) {
			String startupType;
			if (automatic)
				startupType = "automatic";
			else
				startupType = "manual";

			String[] command = new String[6];
			command[0] = invokerFilename();
			command[1] = "install";
			command[2] = serviceName;
			command[3] = serviceLabel;
			command[4] = executable;
			// The invoker takes its values as six arguments: the command word, name, label,
			// executable and startup type, with no spec file.
			command[5] = startupType;

			try {
				runCommand(command);

				// make sure we were registered
				String appName = queryWindowsRegistry("HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Services\\"+serviceName+"\\Parameters", "Application");
				if (appName != null && appName.length() > 0)
					ok = true;
			} catch (Exception e) {
				rememberError("Unable to register service"+command, e);
			}
		}

		return ok;
	}

	public boolean removeService(String serviceName) {
		boolean ok = false;

		if (supportsWindowServices()) {
			String[] command = new String[3];
			command[0] = invokerFilename();
			command[1] = "remove";
			command[2] = serviceName;
			try {
				runCommand(command);
				// Unlike installService, nothing is read back to confirm the removal.
				ok = true;
			} catch (Exception e) {
				rememberError("Unable to remove service"+command, e);
			}
		}

		return ok;
	}

	/**
	 * Sends one tab-separated request line through WinCmds.exe's "registry" command. The request
	 * counts as successful only if the second tab-separated field of the first line in
	 * regstats.txt is "ok", compared case-insensitively.
	 */
	private final boolean manageWindowsRegistry(String action, String keyName, String subKeyName,
                                          String subKeyType, Object subKeyData)
	{
		boolean ok = false;

		if (OS.isWindows()) {
			File f;
			PrintWriter pWriter;
			FileOutputStream fOut;
			String line;

			String resultsFilename = tempFilename("regstats.txt");

			f = new File(resultsFilename);
			// Any earlier results file is removed first so that it cannot be taken as this call's
			// answer.
			f.delete();
			String cmdFilename = tempFilename("specreg");
			File specreg = new File(cmdFilename);

			try {
				fOut = new FileOutputStream(specreg);
				pWriter = new PrintWriter(fOut);
				// subKeyData is joined as text, so an Integer 5 is sent as "5". A tab inside any
				// field would shift the fields that follow it.
				line = action+'\t'+keyName+'\t'+subKeyName+'\t'+subKeyType+'\t'+subKeyData;
				pWriter.println(line);
				pWriter.close();
				fOut.close();

				// Call WinCmds.exe to manage registry
				String[] command = new String[3];
				command[0] = winCmdFilename();
				command[1] = "registry";
				command[2] = '"'+cmdFilename+'"';

				runCommand(command);
				// The spec file is deleted only when the helper ran without throwing.
				specreg.delete();


				// get response stats
				FileReader fr;
				BufferedReader envVarReader;
				StringTokenizer tokens;
				int index;
				String token = "";
				try {
					fr = new FileReader(f);
					envVarReader = new BufferedReader(fr);
					// get first line with our status results
					line = envVarReader.readLine();
					index = 0;
					token = "";
					// A missing results file, or an empty one where readLine returns null, ends in
					// an exception that is silently caught, leaving ok false.
					tokens = new StringTokenizer(line, "\t");
					// Stops after two fields. For example, "add\tok\tmore" leaves token as "ok". A
					// line with only one field leaves token as that field.
					while (tokens.hasMoreTokens() && (index < 2)) {
						token = tokens.nextToken();
						++index;
					}
					// did it work?
					if (token.equalsIgnoreCase("ok")) {
						ok = true;
					}

					envVarReader.close();
					fr.close();
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			// The results file is removed whether or not reading it succeeded.
			f.delete();
		}
		return ok;
	}

	public boolean addWindowsRegistry(String keyName, String subKeyName, String subKeyData) {
		return manageWindowsRegistry("add", keyName, subKeyName, "String", subKeyData);
	}

	public boolean addWindowsRegistry(String keyName, String subKeyName, Integer subKeyData) {
		// Integer data is sent with type "DWord". String data is sent with type "String".
		return manageWindowsRegistry("add", keyName, subKeyName, "DWord", subKeyData);
	}

	public boolean replaceWindowsRegistry(String keyName, String subKeyName, String subKeyData) {
		return manageWindowsRegistry("replace", keyName, subKeyName, "String", subKeyData);
	}

	public boolean replaceWindowsRegistry(String keyName, String subKeyName, Integer subKeyData) {
		return manageWindowsRegistry("replace", keyName, subKeyName, "DWord", subKeyData);
	}

	public boolean appendWindowsRegistry(String keyName, String subKeyName, String subKeyData) {
		return manageWindowsRegistry("append", keyName, subKeyName, "String", subKeyData);
	}

	public boolean prependWindowsRegistry(String keyName, String subKeyName, String subKeyData) {
		return manageWindowsRegistry("prepend", keyName, subKeyName, "String", subKeyData);
	}

	public boolean deleteWindowsRegistry(String keyName, String subKeyName) {
		// Delete still sends a type and an empty data field, so the request line keeps its five
		// fields.
		return manageWindowsRegistry("delete", keyName, subKeyName, "String", "");
	}

	/**
	 * Uses the same file exchange as manageWindowsRegistry, but with a three-field "query" line.
	 * It returns the value only when the status field is "ok", and returns null otherwise.
	 */
	public String queryWindowsRegistry(String keyName, String subKeyName) {
		String results = null;

		if (OS.isWindows()) {
			File f;
			PrintWriter pWriter;
			FileOutputStream fOut;
			String line;

			String resultsFilename = tempFilename("regstats.txt");

			f = new File(resultsFilename);
			f.delete();
			String cmdFilename = tempFilename("specreg");
			File specreg = new File(cmdFilename);

			try {
				fOut = new FileOutputStream(specreg);
				pWriter = new PrintWriter(fOut);
				line = "query"+'\t'+keyName+'\t'+subKeyName;
				pWriter.println(line);
				pWriter.close();
				fOut.close();

				// Call WinCmds.exe to query registry
				String[] command = new String[3];
				command[0] = winCmdFilename();
				command[1] = "registry";
				command[2] = '"'+cmdFilename+'"';

				runCommand(command);
				specreg.delete();


				// get response stats
				FileReader fr;
				BufferedReader envVarReader;
                StringTokenizer tokens;
				int index;
				String token;
				String status;
				try {
					fr = new FileReader(f);
					envVarReader = new BufferedReader(fr);
					// get first line with our status results
					line = envVarReader.readLine();
					index = 0;
					token = "";
					status = "";
					tokens = new StringTokenizer(line, "\t");
					// second token is the status, last token is the value
					while (tokens.hasMoreTokens()) {
						token = tokens.nextToken();
						if ((index == 1))
							status = token;
						++index;
					}
					// did it work?
					if (status.equalsIgnoreCase("ok")) {
						results = token;
					}

					envVarReader.close();
					fr.close();
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			f.delete();
		}
		return results;
	}

	/**
	 * Runs the registry editor found in the Windows directory with the given file as its only
	 * argument. It returns true once the editor has launched without an exception, and false if
	 * the file or the editor is missing.
	 */
	public boolean importWindowsRegistryEntries(String regFilename) {
		File f;
		String[] command;
        String winDir;
		boolean ok = false;

		if (OS.isWindows()) {
			f = new File(regFilename);
			if (f.exists()) {
				winDir = windowsDirectory();
				// look for Regedit or Regedit32.exe
				f = new File(winDir, "Regedit.exe");
				if (!f.exists())
					f = new File(winDir, "Regedit32.exe");

				if (f.exists()) {
					try {
						// now use registry editor to add our registry entries
						command = new String[2];
						command[0] = f.getPath();
						command[1] = regFilename;
						runCommand(command);
						ok = true;
					} catch (Exception e2) {
						// didn't work, assume Regedit couldn't run
						rememberError("Unable to import registry entries", e2);
					}
				}
			}
		}

		return ok;
	}

	//return full path to file in the default temp dir (if you can)
	String tempFilename(String specFilename) {
		// Prefers the canonical path and falls back to the absolute path if canonicalization
		// throws.
		String filename = "";
        File f = new File(TempFiles.getDefaultDirectory(), specFilename);
		try {
			filename = f.getCanonicalPath();
		} catch (Exception e) {
			filename = f.getAbsolutePath();
		}
		return filename;
	}

	//return path to WinCmds.exe file
	String winCmdFilename() {
		// Returns an empty string, not null, on non-Windows systems or when the helper cannot be
		// located.
		String filename = "";
		if (OS.isWindows()) {
			if (winCmdsExe == null)
				WinCmdsExe();

			if (winCmdsExe != null) {
				try {
					filename = winCmdsExe.getCanonicalPath();
				} catch (Exception e) {
					filename = winCmdsExe.getAbsolutePath();
				}
			}
		}
		return filename;
	}

	// install WinCmds.exe program into TempFiles if it's not already there.
	// return handle to WinCmds.exe if it installed, else NULL if it was
	// not installed.
	File WinCmdsExe() {
		// Looks for the helper once per JVM. A missing file is first registered with TempFiles and
		// then extracted from resources at that path. If it is neither present nor extracted, the
		// cache is reset to null so a later call can retry.
		if (OS.isWindows() && winCmdsExe == null) {
			winCmdsExe = new File(TempFiles.getDefaultDirectory(), "WinCmds.exe");
			if (winCmdsExe != null && !winCmdsExe.exists())
				TempFiles.add(winCmdsExe);
			if (winCmdsExe != null && !winCmdsExe.exists() && !LangUtilities.getResourceAsFile(winCmdsExe.getPath()))
				winCmdsExe = null;
		}
		return winCmdsExe;
	}

	//return path to invoker.exe file
	String invokerFilename() {
		// Returns an empty string on systems without service support or when invoker.exe is
		// unavailable.
		String filename = "";

		if (supportsWindowServices()) {
			if (invokerExe == null)
				InvokerExe();

			if (invokerExe != null) {
				try {
					filename = invokerExe.getCanonicalPath();
				} catch (Exception e) {
					filename = invokerExe.getAbsolutePath();
				}
			}
		}
		return filename;
	}

	// get invoker.exe from TempFiles, extracting it if it's not already there.
	// return handle to invoker.exe if it's available, else NULL.
	File InvokerExe() {
		if (OS.isWindows() && invokerExe == null) {
			// Unlike WinCmds.exe, this path comes from TempFiles.getFile. It is reset to null when
			// the file is neither present nor extracted from resources.
			invokerExe = TempFiles.getFile("invoker.exe");
			if (invokerExe != null && !invokerExe.exists() && !LangUtilities.getResourceAsFile(invokerExe.getPath())) {
				invokerExe = null;
			}
		}
		return invokerExe;
	}

	//run command and rethrow any exceptions. Don't print debug messages.
	private final void runCommand(String[] commandArray)
		throws Exception
	{
		// Exceptions from Exec propagate, so each caller decides whether a launch failure is
		// recorded or ignored.
		Exec.runCommand(commandArray);
	}

	//return full path to temp dir
	private final String getTempDir() {
		String tempDir;
		// Same canonical-then-absolute fallback as tempFilename. This is the directory where the
		// helpers write their results files.
		File f = TempFiles.getDefaultDirectory();
		try {
			tempDir = f.getCanonicalPath();
		} catch (Exception e) {
			tempDir = f.getAbsolutePath();
		}
		return tempDir;
	}

	public static boolean isError() {
		// The four static accessors read the error state that the rememberError methods fill
		// through LangUtilities.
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

	/** only NT, 2000 and XP support window services */
	boolean supportsWindowServices() {
		// Windows service calls are made only when one of these three checks is true.
		return (OS.isWindowsNT() ||
			OS.isWindows2000() ||
			OS.isWindowsXP());
	}

	void rememberError(Exception e) {
		LangUtilities.rememberError(e);
	}

	void rememberError(String s) {
		LangUtilities.rememberError(s);
	}

	void rememberError(String s, Exception e) {
		LangUtilities.rememberError(s, e);
	}

	void debug(String s) {
		// Output goes to standard output only when the debugging constant is true.
		if (debugging)
			System.out.println(s);
	}

    public WindowsOS() {
		// Locates or extracts WinCmds.exe eagerly, then replaces the shared log that the shortcut
		// methods write to.
		WinCmdsExe();

		log = new Log("wincmds");
	}
}
