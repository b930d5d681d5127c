/*
 * Configures the uninstaller once, the first time this wizard panel becomes active, and then moves
 * the wizard on by itself. setActive works out the paths from the property list: the application
 * directory, its JExpress subdirectory, the "uninstall" spec file and the uninstaller jar
 * location. It then takes one of two routes. On Windows it extracts WinCmds.exe, has
 * CustomUninstaller record registry keys, menu items and files to delete, copies the uninstaller
 * jar and writes an UninstallString into the registry. Elsewhere it records launch scripts,
 * desktop entries and Mac bundles for deletion and writes an uninstall script or Mac launcher. The
 * helper methods share the fields filled in setActive, so they only work after it has set them,
 * and getUninstallerJar may re-point uninstallFile to wherever the jar was actually copied.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.runtime.WindowsConstants;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class UninstallPanel extends WizardPanel implements JExpressConstants, WindowsConstants, InstallerConstants, InstallPropertyNames {

	/**
	 * Registry path under which each program's uninstall entry lives; getWindowsProgramKey appends
	 * programID to it, and createWindowsRegistryDeleteInfo records this key so it is removed at
	 * uninstall time.
	 */
	final String KeyPrefix = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
	final String Quote = "\"";

	/**
	 * Spec file in the JExpress directory; its path is the last argument on the uninstaller
	 * command line built for Windows and Unix.
	 */
	final String UninstallSpecFilename = "uninstall";

	JLabel settingUpLabel;
	JLabel uninstallNoticeLabel;

	/**
	 * Set after the first configuration attempt, successful or not, so repeated activations skip
	 * the work; reset clears it.
	 */
	boolean uninstallDone = false;

	JExpressInstaller installer;

	/**
	 * programName is the raw packageName and names the menu folder; programID is the trimmed name,
	 * or the installType when there are multiple components, and is the registry key name and
	 * CustomUninstaller save key.
	 */
	String programName;
	String programID;

	String appDir;
	String javaHomeDir;
	File jExpressDir;
	File commandFile;
	File winPgmsExe;
	/**
	 * Starts as JExpressUninstaller.jar under javaHomeDir; getUninstallerJar points it at the user
	 * home or application directory when the jar had to be copied there instead.
	 */
	File uninstallFile;

	WindowsOS windowsOS;

	/**
	 * Log named "uninstall", stopped once configuration finishes in setActive.
	 */
	Log log;
	Log errorLog;

	/**
	 * When activated, runs the OS-specific configuration at most once, shows a localized error if
	 * it threw, and then always calls showNextPanel because every navigation button is disabled.
	 */
	public void setActive(boolean active) {

		if (active) {

			// Only configure the uninstaller once!
			if (!uninstallDone) {

				installer.logToInstaller("Installing uninstaller");

				programName = getPropertyList().getProperty("packageName");
				programID = programName.trim();
				// With multiple components each install type gets its own uninstall entry, so
				// installType replaces the trimmed package name as the ID.
				if (JExpressInstaller.getInstaller().multipleComponents()) {
					programID = getPropertyList().getProperty("installType").trim();
				}
				appDir = getPropertyList().getProperty("applicationDirectory");
				String msg = null;

				// Created before anything else because specreg, specmenu, uninstall.bat,
				// WinCmds.exe and the spec file are all written into this directory.
				jExpressDir = new File(appDir, "JExpress");
				jExpressDir.mkdirs();
				commandFile = new File(jExpressDir, UninstallSpecFilename);
				winPgmsExe = new File(jExpressDir, "WinCmds.exe");

				// An empty Java home would put the jar in the working directory, so the JExpress
				// directory is used in its place.
				javaHomeDir = JRE.getJavaHome();
				// Fall back to the JExpress directory when the Java home directory is unknown
				if (javaHomeDir.length() <= 0) {
					javaHomeDir = jExpressDir.getPath();
				}
				String uninstallFilename = "JExpressUninstaller.jar";
				uninstallFile = new File(javaHomeDir, uninstallFilename);
				log.write("uninstall filename " + uninstallFilename);

				// Any exception from either route is caught here so that the panel still advances;
				// msg becomes non-null only in this case.
				try {
					if (OS.isWindows()) {
						createWindowsUninstall();
					} else {
						createUnixUninstall();
					}
				} catch (Exception e) {
					msg = getLocalizedString("NoUninstaller");
					installer.logException(this, msg, e);
				}
				// Set even after a failure, so a failed configuration is not retried on a later
				// activation.
				uninstallDone = true;

				// If there was a problem
				if (msg != null) {
					// Blanks the "Configuring" heading and puts the localized NoUninstaller text
					// where the progress notice was.
					UiUtilities.update(settingUpLabel, "");
					UiUtilities.update(uninstallNoticeLabel, msg);
				}

				log.stopLogging();
			}

			// Called on every activation, not only the first, because the user cannot press Next.
			showNextPanel();

		}

	}

	/**
	 * Next, Previous and Cancel are all disabled; setActive advances the wizard itself.
	 */
	public boolean isNextButtonEnabled() {
		return false;
	}

	public boolean isPreviousButtonEnabled() {
		return false;
	}

	public boolean isCancelButtonEnabled() {
		return false;
	}

	/**
	 * The next activation redoes the whole configuration and recomputes every path field.
	 */
	public void reset() {
		uninstallDone = false;
	}

	// Windows Methods

	void createWindowsUninstall() {
		File f = TempFiles.getFile("WinCmds.exe");

		if (getWindowsExe("WinCmds.exe") || f.exists()) {

			try {
				FileSystem.copyFile(f.getPath(), jExpressDir.getPath());
			} catch (Exception e) {
				log.write("unable to copy WinCmds.exe to " + jExpressDir.getPath());
			}

			createWindowsRegistryDeleteInfo();
			createWindowsMenusDeleteInfo();

			writeWindowsCommandFile(commandFile);

			f = new File(uninstallFile.getName());
			if (getUninstallerJar(uninstallFile.getName()) || f.exists()) {
				registerWindowsUninstall(commandFile);
			} else {
				log.write("unable to extract uninstaller jar file " + uninstallFile.getName());
			}
		} else {
			log.write("unable to get WinCmds.exe");
		}
	}

	/**
	 * Records the files to delete first; the uninstall launch script is written only if the
	 * uninstaller jar was copied somewhere.
	 */
	void createUnixUninstall() {
		writeUnixCommandFile(commandFile);
		if (getUninstallerJar(uninstallFile.getName())) {
			writeUnixUninstallScript(commandFile);
		} else {
			log.write("unable to get " + uninstallFile.getName());
		}
	}

	/**
	 * Reads the property from the installer's own list rather than this panel's property list.
	 */
	String getApplicationDirectory() {
		return JExpressInstaller.getInstaller().getProperty("applicationDirectory");
	}

	/**
	 * For programID "MyApp" on Windows, where the separator is a backslash, this gives
	 * ...\CurrentVersion\Uninstall\MyApp.
	 */
	String getWindowsProgramKey() {
		return KeyPrefix + File.separator + programID;
	}

	/**
	 * Asks the installer to extract the file into the temp area, accepting a temp copy that
	 * already exists if extraction reports failure, then copies it into the JExpress directory;
	 * returns true only when that copy succeeded, and logs failures instead of throwing.
	 */
	boolean getWindowsExe(String filename) {
		boolean ok;
		ok = false;

		File f = TempFiles.getFile(filename);

		if (installer.extractFile(filename) || f.exists()) {
			try {
				FileSystem.copyFile(f.getPath(), jExpressDir);
				ok = true;
				log.write("copied " + filename + " to " + jExpressDir);
			} catch (Exception e) {
				installer.logException(this, "Unable to copy "  + f.getPath() + " to " + jExpressDir.getPath(), e);
			}
		} else {
			installer.logError("Unable to extract file " + filename);
		}
		return ok;
	}

	/**
	 * Records that the program's key under KeyPrefix is removed at uninstall time and saves that
	 * record under appDir keyed by programID.
	 */
	void createWindowsRegistryDeleteInfo() {
		CustomUninstaller customUninstaller = new CustomUninstaller();
		if (customUninstaller != null) {
			// Record the registry entry to delete
			customUninstaller.deleteWindowsRegistryEntry(
			KeyPrefix,
			programID);
			// Save the uninstall information
			customUninstaller.save(appDir, programID);
		} else {
			log.write("Unable to configure JExpressUninstaller.");
		}
	}

	/**
	 * Each value of the "menus" property is itself a serialized PropertyList describing one menu
	 * item; the item's longName, or its shortName when longName is empty, is recorded for deletion
	 * from the current user's programName menu folder.
	 */
	void createWindowsMenusDeleteInfo() {
		CustomUninstaller customUninstaller = new CustomUninstaller();

		if (customUninstaller != null) {

			PropertyList menus = getPropertyList().getPropertyListProperty("menus");
			Enumeration items = menus.propertyNames();
			while (items.hasMoreElements()) {
				String name = (String) items.nextElement();
				String propsString = menus.getProperty(name);

				if (propsString != null) {
					PropertyList props = new PropertyList();
					props.fromString(propsString);

					String menuName = props.getProperty("longName");
					if (menuName == null || menuName.length() <= 0) {
						menuName = props.getProperty("shortName");
					}

					// Trim off any spaces from the MS-DOS file name
					String launcherName = menuName;
					for (int i=launcherName.indexOf(" "); i > -1; i=launcherName.indexOf(" ")) {
						launcherName = launcherName.substring(0, i) + launcherName.substring(i+1);
					}

					customUninstaller.deleteWindowsMenuItem(programName, menuName, "currentUser");
				}
			}

			// When on-demand updating is enabled, an "Update <programName>" menu item was also
			// created, so it is recorded for deletion too.
			if (installer.getPropertyList().getBooleanProperty("autoupdateOnDemand")) {

				customUninstaller.deleteWindowsMenuItem(
				programName, "Update " + programName, "currentUser");
			}

			customUninstaller.save(appDir, programID);

		} else {
			log.write("Unable to configure JExpressUninstaller.");
		}
	}

	/**
	 * Removes every space by searching again from the start after each removal; for example "My
	 * Cool App" gives "MyCoolApp", and a name without spaces comes back unchanged.
	 */
	String getLauncherName(String menuName) {
		// Trim off any spaces from the MS-DOS file name
		String launcherName = menuName;
		for (int i=launcherName.indexOf(" "); i > -1; i=launcherName.indexOf(" ")) {
			launcherName = launcherName.substring(0, i) + launcherName.substring(i+1);
		}

		return launcherName;
	}

	/**
	 * Runs WinCmds.exe twice, with the "registry" and "programsMenu" modes, writing specreg and
	 * specmenu into the JExpress directory. It then records each menu item's launcher for
	 * deletion, for example "My App" gives appDir\MyApp.exe and JExpress\MyApp.properties.
	 */
	void writeWindowsCommandFile(File commandFile) {
		CustomUninstaller customUninstaller = new CustomUninstaller();

		if (customUninstaller != null) {
			// Write out the registry information to a temporary file
			File specReg = new File(jExpressDir, "specreg");
			String[] regArgs = { "registry", specReg.getPath() };
			customUninstaller.runThirdPartyApp(winPgmsExe.getPath(), regArgs);

			// Write out the menu information to a temporary file
			File specMenu = new File(jExpressDir, "specmenu");
			String[] menuArgs = { "programsMenu", specMenu.getPath() };
			customUninstaller.runThirdPartyApp(winPgmsExe.getPath(), menuArgs);

			// For each menu item, delete the launcher and its
			// properties file in the JExpress directory
			PropertyList menus = getPropertyList().getPropertyListProperty("menus");
			Enumeration items = menus.propertyNames();
			while (items.hasMoreElements()) {
				String name = (String) items.nextElement();
				String propsString = menus.getProperty(name);

				if (propsString != null) {
					PropertyList props = new PropertyList();
					props.fromString(propsString);

					String menuName = props.getProperty("longName");
					if (menuName == null || menuName.length() <= 0) {
						menuName = props.getProperty("shortName");
					}

					// Trim off any spaces from the MS-DOS file name
					String launcherName = getLauncherName(menuName);

					customUninstaller.deleteFile(appDir + File.separator + launcherName + ".exe");
					customUninstaller.deleteFile(jExpressDir + File.separator + launcherName + ".properties");
				}
			}

			// update.control is recorded for deletion unless updating was set to never.
			if (!installer.getPropertyList().getBooleanProperty("autoupdateNever")) {
				File updatePropertiesFile = new File(jExpressDir, "update.control");
				customUninstaller.deleteFile(updatePropertiesFile.getPath());
			}

			customUninstaller.deleteManifest(appDir);

			customUninstaller.save(appDir, programID);

		} else {
			log.write("Unable to configure JExpressUninstaller.");
		}
	}

	/**
	 * Builds the direct java command and a batch-file alternative, picks one by length, and writes
	 * DisplayName and UninstallString under the program's key; the batch file is written whether
	 * or not it is used.
	 */
	void registerWindowsUninstall(File commandFile) {
		int MaxRegistryLength = 255;

		String regularUninstallString = createWinUninstallCommand(commandFile);
		String batchUninstallString = createUninstallBatchFile(regularUninstallString);

		String uninstallString;

		// Use the batch file when the full command is longer than 255 characters
		if (regularUninstallString.length() > MaxRegistryLength) {
			uninstallString = batchUninstallString;
			if (uninstallString == null || uninstallString.length() < 0) {
				uninstallString = regularUninstallString;
			}
		} else {
			uninstallString = regularUninstallString;
		}

		// The program appears under programID, which is also the last part of the registry key.
		windowsOS.replaceWindowsRegistry(
		getWindowsProgramKey(),
		"DisplayName",
		programID);

		windowsOS.replaceWindowsRegistry(
		getWindowsProgramKey(),
		"UninstallString",
		uninstallString);
	}

	private final String createUninstallBatchFile(String uninstallString) {
		String uninstallCommand = uninstallString;

		File batchDir = new File(appDir, "JExpress");
		File batchFile = new File(batchDir, "uninstall.bat");
		try {
			FileOutputStream fOut = new FileOutputStream(batchFile);
			PrintWriter pWriter = new PrintWriter(fOut);
			pWriter.println("echo off");
			pWriter.println("echo Uninstalling " + programName);
			File appDirFile = new File(appDir);
			String shortAppDir = getWindowsShortName(appDirFile);
			pWriter.println("cd " + shortAppDir);
			pWriter.println(uninstallString);
			pWriter.close();
			fOut.close();
			String batchFilename = getWindowsShortName(batchFile);
			String commandLauncher;
			if (OS.isWindows95() || OS.isWindows98()) {
				commandLauncher = "command.com";
			} else {
				commandLauncher = "CMD.exe";
			}
			uninstallCommand = commandLauncher + " /c " + batchFilename;

		} catch (Exception e) {
			installer.logException(this, "Unable to write to " + batchFile.getPath(), e);
		}

		return uninstallCommand;
	}

	/**
	 * Takes the canonical path, or the absolute path if canonicalizing throws, and replaces it
	 * with the 8.3 short path from WindowsOS when that is non-null and non-empty.
	 */
	private final String getWindowsShortName(File longFile) {
		String filename;

		try {
			filename = longFile.getCanonicalPath();
		} catch (Exception e) {
			filename = longFile.getAbsolutePath();
		}

		String shortPath = windowsOS.getAncientShortPath(filename);
		if (shortPath != null && shortPath.length() > 0) {
			filename = shortPath;
		}

		return filename;
	}

	/**
	 * Builds e.g. C:\PROGRA~1\Java\bin\java.exe -cp <swing>;<jar>
	 * com.valbeza.JExpress.Uninstaller.JUninstall <commandFile>. The Swing jar is included only
	 * when it exists.
	 */
	private final String createWinUninstallCommand(File commandFile) {

		// Have the java command point to the Windows 95 short exe name
		// The Windows command prompt complains if the java path contains spaces
		// and people often use applicationDirectories with spaces.
		String jvmCommandName = installer.getProperty("jvmCommandName", "");
		// Resolves the configured JVM command name to a full executable path; the short form is
		// preferred because the command line is not quoted.
		String executable = JRE.getNativeExecutable(jvmCommandName);
		String exe = windowsOS.getAncientShortPath(executable);
		if (exe == null || exe.length() <= 0) {
			exe = executable;
		}
		log.write("jvm command name is " + jvmCommandName);
		log.write("jvm executable is " + executable);
		log.write("jvm exe is " + exe);

		String uninstallFilePath = getWindowsShortName(uninstallFile);
		String commandFilePath = getWindowsShortName(commandFile);
		String swingPath = JRE.getSwingPath();

		// Save the Windows short uninstaller name
		getPropertyList().setProperty("uninstallerPathname", uninstallFilePath);

		// If there are spaces in the uninstaller path name,
		if (uninstallFilePath.indexOf(" ") != -1) {
			// If the uninstaller path name is not already surrounded in quotes
			if (!uninstallFilePath.startsWith("\"")) {
				uninstallFilePath = "\"" + uninstallFilePath + '"';
			}
		}
		File swingFile = new File(swingPath);
		String classpath;
		if (swingFile.exists()) {
			// If there are spaces in the swing file name,
			if (swingPath.indexOf(" ") != -1) {
				// If the swing path is not already surrounded in quotes
				if (!swingPath.startsWith("\"")) {
					swingPath = "\"" + swingPath + '"';
				}
			}
			// File.pathSeparator is ";" on Windows, giving for example <swing>;<uninstaller jar>.
			classpath = swingPath + File.pathSeparator + uninstallFilePath;
		} else {
			classpath = uninstallFilePath;
		}
		String uninstallString = exe + " -cp " + classpath + " com.valbeza.JExpress.Uninstaller.JUninstall " + commandFilePath;

		return uninstallString;
	}

	// Unix Methods

	void writeUnixCommandFile(File commandFile) {
		// Records for deletion everything the Unix and Mac install created: launch scripts,
		// .command files, .app bundles, KDE and GNOME .desktop entries, update items, the
		// uninstall script and the manifest. Everything is saved under appDir and programID.
		String macDesktopDir = "";

		// The menu folder is named after the package, falling back to "JavaApplications" when
		// packageName is unset.
		String folder = installer.getProperty("packageName", "JavaApplications");
		File kdeDir = new File(folder + "kde");
		File gnomeDir = new File(folder + "gnome");
		UnixOS unixOS = new UnixOS();
		if (unixOS != null) {
			// The folders end up as the package folder under the KDE and GNOME menu directories
			// that UnixOS reports.
			kdeDir = new File(unixOS.getKdeMenuDir(), folder);
			gnomeDir = new File(unixOS.getGnomeMenuDir(), folder);
		}
		if (OS.isMac()) {
			MacOS macOS = new MacOS();
			macDesktopDir = macOS.getDesktopDirectory();
		}

		CustomUninstaller customUninstaller = new CustomUninstaller();

		if (customUninstaller != null) {

			PropertyList menus = getPropertyList().getPropertyListProperty("menus");
			Enumeration items = menus.propertyNames();
			File f;
			while (items.hasMoreElements()) {
				String name = (String) items.nextElement();
				String propsString = menus.getProperty(name);

				if (propsString != null) {
					PropertyList props = new PropertyList();
					props.fromString(propsString);

					// Items without a shortName are skipped entirely; longName falls back to
					// shortName when it is empty.
					String scriptName = props.getProperty("shortName");

					String longName = props.getProperty("longName", "");
					if (longName.length() <= 0) {
						longName = scriptName;
					}

					if (scriptName != null && scriptName.length() > 0) {
						f = new File(appDir, scriptName);
						// Delete the launch script
						customUninstaller.deleteFile(f.getPath());

						if (OS.isMac()) {
							// Delete scriptName.command
							File linkFile = new File(appDir, scriptName + ".command");
							customUninstaller.deleteFile(linkFile.getPath());

							// Delete the launch bundle for the desktop
							// version of this application
							if ((props.getBooleanProperty("useJavaCommandPrefix") && !props.getBooleanProperty("useJavaConsole"))
							|| !props.getBooleanProperty("useJavaCommandPrefix")) {

								// Delete longName on desktop
								f = new File(macDesktopDir, longName + ".app");
								customUninstaller.deleteFile(f.getPath());

								// Delete longName in application dir
								f = new File(appDir, longName + ".app");
								customUninstaller.deleteDirTree(f.getPath());
							}
						}

						// A .desktop entry is recorded only if the menu folder and the entry both
						// exist now, at install time.
						if (kdeDir.exists()) {
							f = new File(kdeDir, longName + ".desktop");
							if (f.exists()) {
								customUninstaller.deleteFile(f.getPath());
							}
						}
						if (gnomeDir.exists()) {
							f = new File(gnomeDir, longName + ".desktop");
							if (f.exists()) {
								customUninstaller.deleteFile(f.getPath());
							}
						}
					}
				}
			}

			// Update items are recorded unless updating was set to never; the Mac-only items are
			// the update.command script and the "Update <programName>.app" bundles.
			if (!installer.getPropertyList().getBooleanProperty("autoupdateNever")) {
				// If Mac OS
				if (OS.isMac()) {
					// Delete the updater script and bundles, if any
					String bundleName = "Update " + programName + ".app";
					f = new File(appDir, "update.command");
					if (f.exists()) {
						customUninstaller.deleteFile(f.getPath());
					}
					// Delete Mac OS desktop updater bundle
					f = new File(macDesktopDir, bundleName);
					if (f.exists()) {
						customUninstaller.deleteFile(f.getPath());
					}
					// Delete original install Mac OS updater bundle, if any
					f = new File(appDir, bundleName);
					if (f.exists()) {
						customUninstaller.deleteDirTree(f.getPath());
					}
				}

				// Delete update launch script
				f = new File(appDir, "update");
				customUninstaller.deleteFile(f.getPath());

				// Delete update properties file
				f = new File(jExpressDir, "update.control");
				customUninstaller.deleteFile(f.getPath());

				if (kdeDir.exists()) {
					// Matches the "Update <folder>.desktop" entry name, for example "Update
					// MyApp.desktop".
					f = new File(kdeDir, "Update" + ' ' + folder + ".desktop");
					customUninstaller.deleteFile(f.getPath());
				}
				if (gnomeDir.exists()) {
					f = new File(gnomeDir, "Update" + ' ' + folder + ".desktop");
					customUninstaller.deleteFile(f.getPath());
				}
			}

			// Try to delete the top level KDE and Gnome menu folders, but, if they are not empty then don't bother
			if (kdeDir.exists()) {
				// Recorded last among the menu items so the folders can be removed after their
				// entries, and only when empty.
				customUninstaller.deleteDirIfEmpty(kdeDir.getPath());
			}
			if (gnomeDir.exists()) {
				customUninstaller.deleteDirIfEmpty(gnomeDir.getPath());
			}

			// Delete the uninstall launch script
			f = new File(appDir, "uninstall");
			// Removes the "uninstall" script that writeUnixUninstallScript writes into appDir.
			customUninstaller.deleteFile(f.getPath());

			if (OS.isMac()) {
				// Delete the uninstall.command
				f = new File(appDir, "uninstall.command");
				if (f.exists()) {
					customUninstaller.deleteFile(f.getPath());
				}

				// Delete the uninstall.app
				f = new File(appDir, "uninstall.app");
				customUninstaller.deleteDirTree(f.getPath());

				f = new File(appDir, ".DS_Store"); // Mac Finder metadata file
				customUninstaller.deleteFile(f.getPath());
			}

			customUninstaller.deleteManifest(appDir);

			customUninstaller.save(appDir, programID);

		} else {
			log.write("Unable to configure JExpressUninstaller.");
		}
	}

	/**
	 * Stores the jar's canonical path, or its absolute path if canonicalizing throws, in
	 * uninstallerPathname, replacing the value getUninstallerJar stored. It then builds a JRE
	 * command prefix with that jar as the classpath and writes either a Mac launcher or a Unix
	 * "uninstall" script that passes the spec file path to JUninstall.
	 */
	void writeUnixUninstallScript(File commandFile) {
		// Save the uninstaller path name so it can be used without
		// surrounding quotes
		String uninstallFilePath;
		try {
			uninstallFilePath = uninstallFile.getCanonicalPath();
		} catch (Exception e) {
			uninstallFilePath = uninstallFile.getAbsolutePath();
		}
		File uninstaller = new File(uninstallFilePath);
		getPropertyList().setProperty("uninstallerPathname", uninstallFilePath);

		boolean useJavaCommandPrefix = true;
		boolean useJavaConsole = false;
		boolean useSwing = true;
		String classpath = uninstaller.getPath();
		String commandPrefix = JRE.getCommandPrefix("", classpath, "", useJavaConsole, useSwing);
		String commandFilePath = commandFile.getPath();
		log.write("commandPrefix " + commandPrefix);
		log.write("commandFilePath " + commandFilePath);
		log.write("classpath " + classpath);

		if (OS.isMac()) {
			addMacUninstaller(appDir, "uninstall", useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, "com.valbeza.JExpress.Uninstaller.JUninstall", commandFilePath, classpath);
		} else {
			String uninstallReminder = getLocalizedString("StartingUninstaller");
			UnixOS unixOS = new UnixOS(log);
			unixOS.setLaunchDirName(appDir);
			// The localized StartingUninstaller text is passed as the script's reminder, and " & "
			// follows the spec file path in the argument string.
			unixOS.addLaunchScript("", appDir, "uninstall", "uninstall", useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, "com.valbeza.JExpress.Uninstaller.JUninstall", commandFilePath + " & ", "", false, false, uninstallReminder);
		}
	}

	/**
	 * Derives a capitalized long name from shortName, for example "uninstall" becomes "Uninstall";
	 * shortName must be non-empty or substring throws.
	 */
	void addMacUninstaller(
		String installDir,
		String shortName,
		boolean useJavaCommandPrefix,
		boolean useJavaConsole,
		boolean useSwing,
		String commandPrefix,
		String executableFile,
		String commandLineArguments,
		String classpath) {

		String lowerName = shortName.toLowerCase();
		String upperName = shortName.toUpperCase();
		String longName = upperName.substring(0, 1) + lowerName.substring(1);

		// Joins packageName, packageCopyright and author with spaces; missing properties
		// contribute empty strings.
		String appInfo = installer.getProperty("packageName", "") + ' ' + installer.getProperty("packageCopyright", "") + ' ' + installer.getProperty("author", "");
		String appVersion = installer.getProperty("packageVersion", "");

		String installedBy = JExpressInstaller.getInstaller().installerCreatedBy();

		MacOS macOS = new MacOS(log);
		macOS.setLaunchDirName(installDir);

		// Installers made by JExpress Developer get a launcher bundle;
		// otherwise, just write an executable script for OS X to run.
		if (installedBy.startsWith("JExpress Developer")) {
			// Installers whose creator string starts with "JExpress Developer" get a launcher
			// bundle with a "1.3+" requirement; others get an executable script with " & "
			// appended to the arguments.
			macOS.addMacLauncher("", installDir, longName, shortName, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile, commandLineArguments, "", appVersion, classpath, "", "1.3+", appInfo, installedBy, false);
		} else {
			macOS.addLaunchScript("", installDir, longName, shortName, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile, commandLineArguments + " & ", "", false);
		}
	}

	/**
	 * Returns false without trying any copy when extraction fails. Otherwise it tries the Java
	 * home directory, then user.home if that is set, then appDir, stopping at the first success,
	 * and records the final jar path in uninstallerPathname.
	 */
	boolean getUninstallerJar(String filename) {
		boolean ok = false;

		if (installer.extractFile(filename)) {

			String uninstallerPathname = "";

			// Try the Java home directory
			ok = copyUninstallerJar(filename, javaHomeDir);

			// If we couldn't copy it there,
			if (!ok) {
				// Try the user's home directory
				String userHomeDir = System.getProperty("user.home", "");
				if (userHomeDir.length() > 0) {
					ok = copyUninstallerJar(filename, userHomeDir);
					if (ok) {
						// Only the fallback copies re-point uninstallFile, because it already
						// names the jar under javaHomeDir.
						uninstallFile = new File(userHomeDir, "JExpressUninstaller.jar");
					}
				}
			}

			if (!ok) {
				// Try the application directory
				ok = copyUninstallerJar(filename, appDir);
				if (ok) {
					uninstallFile = new File(appDir, "JExpressUninstaller.jar");
				} else {
					installer.logError("Unable to copy " + filename);
				}
			}

		} else {
			installer.logError("Unable to extract file " + filename);
		}

		if (ok && uninstallFile != null) {
			String uninstallerPath = uninstallFile.getPath();
			getPropertyList().setProperty("uninstallerPathname", uninstallerPath);
		}

		return ok;
	}

	/**
	 * Copies the extracted temp copy of the jar into targetDir; any exception yields false so the
	 * caller can try the next directory.
	 */
	boolean copyUninstallerJar(String filename, String targetDir) {
		boolean ok = false;
		try {
			File f = TempFiles.getFile(filename);
			FileSystem.copyFile(f.getPath(), targetDir);
			ok = true;
		} catch (Exception e) {
			// The caller tries another directory
		}
		return ok;
	}

	private final String getLocalizedString(String key) {
		String s;
		s = JExpressInstaller.getInstaller().getLocalizedString(key);
		return s;
	}

	public String getName() {
		return "UninstallPanel";
	}

	/**
	 * The vertical BoxLayout set after the BorderLayout is the one in effect, so the content panel
	 * sits inside a 12-pixel empty margin.
	 */
	public UninstallPanel(PropertyList properties, Log errorLog) {
		super(properties, errorLog);

		this.errorLog = errorLog;

		setLayout(new BorderLayout());

		int Margin = 12;
		Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(emptyBorder);

		JPanel p = new JPanel();

		GridBagControl gc = new GridBagControl(p);

		gc.addVerticalSpace();

		// Both labels start with progress text; setActive replaces them only when configuration
		// failed.
		settingUpLabel = new JLabel(getLocalizedString("Configuring"), SwingConstants.CENTER);
		LocaleTranslator.setFont(settingUpLabel, new Font("BoldFont", Font.BOLD, 12));
		gc.addCentered(settingUpLabel);
		gc.endRow();

		uninstallNoticeLabel = new JLabel(getLocalizedString("SettingUpUninstaller"), SwingConstants.CENTER);
		LocaleTranslator.setFont(uninstallNoticeLabel, new Font("BoldFont", Font.BOLD, 12));
		gc.addCentered(uninstallNoticeLabel);
		gc.endRow();

		gc.addVerticalSpace();

		add(p);

		installer = JExpressInstaller.getInstaller();

		// programName and programID are set here as well, so they hold values before activation;
		// setActive recomputes them, including the multiple-components case.
		programName = getPropertyList().getProperty("packageName");
		programID = programName.trim();

		// Created on every platform; only the Windows route uses it.
		windowsOS = new WindowsOS();

		log = new Log("uninstall");
	}

}
