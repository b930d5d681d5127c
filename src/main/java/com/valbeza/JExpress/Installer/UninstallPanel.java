/*
 * Builds the uninstaller for an installed application as one panel in the installer's sequence.
 * Entering the panel starts a background worker that reads the package properties, creates the
 * JExpress and uninstaller directories under the application directory, unpacks any custom
 * uninstaller files, and then takes a Windows path or a Unix/Mac path. Both paths queue deletion
 * steps (menus, shortcuts, update files, autostart entries, created directories) on a
 * CustomUninstaller, save them, and copy the uninstaller jar to the first location in a fallback
 * chain that accepts it. Windows also gets a launcher exe or batch file registered under the
 * registry's Uninstall key, while other systems get a launch script or a Mac .app. The worker sets
 * fields such as appDir, jExpressDir and uninstallJarFile, and later steps read them, so the order
 * of calls matters.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.io.Zipper;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsConstants;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsJavaApp;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
* UninstallPanel installs the uninstaller.
*/
public class UninstallPanel extends StatusPanel implements JExpressConstants, WindowsConstants, InstallerConstants, InstallPropertyNames {

	/**
	 * Registry path where Windows lists installed programs; each product gets a subkey named by
	 * programID beneath it.
	 */
	private static final String KeyPrefix = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
	/**
	 * Wrapped around Windows paths that still contain a space after short-name conversion.
	 */
	private static final String Quote = "\"";
	/**
	 * Shared base name: the log name, the spec file inside the uninstaller directory, the Unix
	 * launcher in appDir, and the source of the Mac "Uninstall.app" name.
	 */
	private static final String UninstallSpecFilename = "uninstall";

	/**
	 * Written by logMessage and also handed to the UnixMenu and MacOS helpers so their output goes
	 * to the same log.
	 */
	private final Log log;

	/**
	 * Set to true at the end of the background work, even when creating the uninstaller threw, so
	 * isOk and a second enter both treat the panel as finished.
	 */
	private boolean uninstallDone = false;
	private String programName;
	/**
	 * Trimmed package name, or the trimmed install type when there are multiple components; used
	 * as the registry subkey, the DisplayName and the name under which the uninstall info is
	 * saved.
	 */
	private String programID;
	/**
	 * The fields from here through uninstallJarFile are filled in by workInBackground before any
	 * creation step runs. The exception is uninstallJarFile, which only a successful
	 * copyUninstallerJar sets.
	 */
	private String appDir;
	private String javaHomeDir;
	private File jExpressDir;
	private File uninstallerDir;
	private File commandFile;
	private File uninstallJarFile;

	private String progressLabel;
	/**
	 * Cache for getWindowsDataDir; it stays null until a usable data directory is found, so failed
	 * lookups are retried on the next call.
	 */
	private String winAppDataDir = null;
	/**
	 * Name of the exe most recently attempted by copyUninstallerExe; registerWindowsUninstaller
	 * looks for this file in the data directory and falls back to the plain launcher when it is
	 * null or missing.
	 */
	private String winUninstallerExeFilename = null;

	/**
	* Create a new UninstallPanel
	*/
	public UninstallPanel(PropertyList properties) {
		super(properties);
		// The package name is required here, because trim on a missing property throws before the
		// panel exists.
		programName = getPropertyList().getProperty("packageName");
		programID = programName.trim();
		// Label text is two localized strings joined by a space; swingBefore shows it again when
		// the worker starts.
		progressLabel = getLocalizedString("Configuring") + " " + getLocalizedString("SettingUpUninstaller");
		progressBarLabel.setText(progressLabel);
		log = new Log(UninstallSpecFilename);
	}

	/**
	* Called when the panel is entered.
	*/
	public void enter() {
		// A panel that has already finished (uninstallDone true) moves straight on instead of
		// building the uninstaller a second time.
		if (uninstallDone) {
			showNextPanel();
		} else {
			// The worker is the inner UninstallSwinger; its swingAfter is what advances to the
			// next panel once the work ends.
			UninstallSwinger uninstallSwinger = new UninstallSwinger();
			// run the swinger which does all the work in the background
			uninstallSwinger.execute();
		}
	}

	/**
	* Return whether everything was ok.
	*/
	public boolean isOk() {
		// Reports completion, not success: uninstallDone is set even when the uninstaller could
		// not be built.
		logMessage("isOk: " + uninstallDone);
		return uninstallDone;
	}

	/**
	* Reset the panel.
	*/
	public void reset() {
		// Clearing the flag makes the next enter run the whole uninstaller setup again.
		uninstallDone  = false;
	}

	/**
	* Get the name of this panel.
	*/
	public String getName() {
		return "UninstallPanel";
	}

	/**
	* Return the estimated amount of time in seconds that the panel will take, used to update the progress bar.
	*/
	public int getEstimatedTime() {
		// Fixed estimate of 20 seconds, independent of platform or menu count.
		return 20;
	}

	/**
	 * Gets CustomUninstaller.zip out of install.jar into jExpressDir, falling back to reading it
	 * as a resource, then unzips it into uninstallerDir and deletes the zip only when both steps
	 * succeeded.
	 */
	private void copyCustomUninstallFiles() {
		boolean success = true;
		File customZipFile = new File(jExpressDir, "CustomUninstaller.zip");
		try {
			JarFile installerJar = new JarFile(getInstallerJarFilename());
			installerJar.unarchiveFileToDirectory("CustomUninstaller.zip", jExpressDir);
			installerJar.close();
			// Registers the extracted zip with TempFiles so it is tracked as a temporary file
			// alongside the explicit delete below.
			TempFiles.add(customZipFile);
			logMessage("CustomUninstaller.zip" + " extracted from " + getInstallerJarFilename() + " to " + jExpressDir);
		} catch (Exception e) {
			// Any failure opening or reading install.jar lands here, and the resource copy becomes
			// the second source.
			logMessage("Attempting to extract " + " " + "CustomUninstaller.zip" + " as a file to " + jExpressDir.getPath());
			boolean isFileExtracted = CustomInstaller.getResourceAsFile("CustomUninstaller.zip", jExpressDir.getPath());
			if (isFileExtracted) {
				logMessage("CustomUninstaller.zip" + " extracted.");
			} else {
				logMessage("Unable to extract " + "CustomUninstaller.zip");
				success = false;
			}
		}
		if (success) {
			// Unzipping is attempted only when one of the two extraction routes produced the zip.
			success = unpackFiles(customZipFile, uninstallerDir);
		}
		if (success) {
			customZipFile.delete();
		}
	}

	/**
	 * Unzips zipFile into destDir through Zipper; errors are logged through
	 * CustomInstaller.logException instead of being thrown to the caller.
	 */
	private boolean unpackFiles(File zipFile, File destDir) {
		// initialize the return code to true in case there is no custom uninstaller zip file
		boolean success = true;
		try {
			logMessage("starting to unpack custom uninstaller");
			Zipper.unzipFilesToDirectory(zipFile.getPath(), destDir);
			logMessage("finished unpacking custom uninstaller");
		} catch (Exception e) {
			CustomInstaller.logException("Unable to unzip " + zipFile.getParent() + " to " + destDir.getPath(), e);
		}
		return success;
	}

	private String getInstallerJarFilename() {
		// Relative name, so it resolves against the process working directory.
		return "install.jar";
	}

	private String getUninstallerJarFilename() {
		// Same name is used to extract the jar with CustomInstaller.extractFile, to find it with
		// TempFiles.getFile and as the file name in every target directory.
		return "JExpressUninstaller.jar";
	}

	private String getApplicationDirectory() {
		// Returns null when the property is absent, unlike workInBackground, which reads the same
		// property with an empty default.
		return getPropertyList().getProperty("applicationDirectory");
	}

	/**
	 * Windows path: copies the jar, builds a launcher (exe first, batch file second), queues every
	 * deletion step on a CustomUninstaller, registers the launcher in the registry, saves the
	 * uninstall info and finally copies the Windows command program.
	 */
	private void createWindowsUninstaller() {
		logMessage("creating Windows uninstaller");
		// copy JExpressUninstaller to a hidden directory
		if (!getUninstallerJar()) {
			logMessage("unable to extract uninstaller jar file " + getUninstallerJarFilename());
		}
		boolean exeCreated = true;
		// A null result means no exe template was found, the launcher properties could not be
		// written, or copying threw; the batch file then becomes the launcher.
		String uninstallCommand = createWinUninstallExe(commandFile);
		if (uninstallCommand == null) {
			// oops, if we couldn't create an exe to launch the uninstaller, do it as a batch file
			uninstallCommand = createUninstallBatchFile(commandFile);
			exeCreated = false;
		}
		// deleting items isn't foolproof, so put together a custom uninstaller
		CustomUninstaller uninstaller = new CustomUninstaller();
		if (uninstaller != null) {
			// An empty default means no custom uninstaller classes when the property is absent.
			uninstaller.setCustomClasses(getPropertyList().getProperty("customUninstallerClass", ""));
			// set info to track this uninstall via a url
			trackUninstall(uninstaller);
			// delete the app specific status info
			deletePropertyStorage(uninstaller);
			// now delete the uninstall control panel key for this product, so that it is no longer shown on the uninstall control panel
			uninstaller.deleteSubkeyEntry(KeyPrefix, programID);
			// Create the commands needed to delete all the windows menu items.
			createWindowsMenusDeleteInfo(uninstaller, appDir);
			// Info to delete autostart commands
			addAutoStartupDeleteInfo(uninstaller);
			// Queues the third-party app runs, launcher and properties deletions, the manifest and
			// the empty-directory check, all before the registry entry is written.
			writeWindowsCommandFile(uninstaller);
			// the uninstall menu entry needs to be added after writing the windows command file
			registerWindowsUninstaller(uninstallCommand, exeCreated);
			// add the commands to delete directories created by JExpress
			deleteCreatedMenuDirs(uninstaller);
			// delete the uninstall file
			uninstaller.deleteFile(uninstallCommand);
			// Check for an empty app dir
			uninstaller.deleteDirIfEmpty(appDir);
			// Save the uninstall info
			uninstaller.save(appDir, programID);
			// now put the windows api app in the JExpress dir
			copyWinApiApp();
		}
		else {
			logMessage("Unable to configure JExpressUninstaller.");
		}
	}

	/**
	 * Copies the Windows command program into jExpressDir under the name WindowsUtils gives for
	 * it; a missing program or a failed copy is only logged.
	 */
	private void copyWinApiApp() {
		String commandProgramFilename = WindowsUtils.getCommandProgramFilename();
		if (commandProgramFilename == null) {
			logMessage("unable to get Windows api program");
		} else {
			try {
				// copy api app to the JExpress dir
				File commandProgram = new File(commandProgramFilename);
				File targetFile = new File(jExpressDir, WindowsUtils.getWindowsCommandsFilename());
				FileSystem.copyFile(commandProgram, targetFile);
				logMessage("copied " + commandProgram.getName() + " to " + targetFile.getPath());
			} catch (Exception e) {
				logMessage(e.getMessage());
			}
		}
	}

	/**
	 * Unix/Mac path: deletion steps are recorded and saved first, then the launch script is
	 * written only if the jar was copied, because the script's classpath uses uninstallJarFile.
	 */
	private void createUnixUninstaller() {
		logMessage("creating unix uninstaller");
		writeUnixCommandFile(commandFile);
		if (getUninstallerJar()) {
			writeUnixUninstallScript(commandFile);
		} else {
			logMessage("unable to get: " + getUninstallerJarFilename());
		}
		logMessage("finished creating unix uninstaller");
	}

	/**
	 * Queues removal of each Windows Start menu item, desktop icon and service for menus that
	 * MenuUtilities.menuOk accepts, plus the on-demand update menu item when that feature is on.
	 */
	private void createWindowsMenusDeleteInfo(CustomUninstaller uninstaller, String installDir) {
		logMessage("creating windows menus delete info");
		String submenu = getPropertyList().getProperty("submenu", "");
		// Submenus are stored with '/' separators; for example "Tools/MyApp" becomes "Tools\MyApp"
		// on Windows.
		submenu = submenu.replace('/', File.separatorChar);
		PropertyList menus = getPropertyList().getPropertyListProperty("menus");
		Enumeration<?> enumeration = menus.propertyNames();
		while (enumeration.hasMoreElements()) {
			Object keyObject = enumeration.nextElement();
			// Each value in the menus list is itself a serialized PropertyList describing one
			// menu.
			String menuString = menus.getProperty((String)keyObject);
			if (menuString != null) {
				PropertyList menu = new PropertyList();
				menu.fromString(menuString);
				if (MenuUtilities.menuOk(menu, getPropertyList())) {
					// An empty or missing long name falls back to the short name.
					String menuName = menu.getProperty("longName");
					if ((menuName == null) || (menuName.length() <= 0)) {
						menuName = menu.getProperty("shortName");
					}
					// menuAllUsers defaults to false, so menu items are looked up under
					// "currentUser" unless the menu says otherwise.
					String windowsUser = getWindowsUser(menu.getBooleanProperty("menuAllUsers", false));
					// prepare to delete the windows menu item
					uninstaller.deleteWindowsMenuItem(submenu, menuName, windowsUser);
					// The desktop shortcut defaults to true, so its deletion is queued unless the
					// menu explicitly turned it off.
					if (menu.getBooleanProperty("menuDesktopShortcut", true)) {
						// prepare to delete the windows desktop icon
						uninstaller.deleteWindowsDesktopIcon(submenu, menuName, windowsUser);
					}
					if (menu.getBooleanProperty("menuInstallAsService")) {
						// prepare to uninstall the window service
						uninstaller.removeWindowsService(menuName, getWindowsExecutable(menuName, menu, installDir));
					}
				}
			}
		}
		if (getPropertyList().getBooleanProperty("autoupdateOnDemand")) {
			// The update item is named "Update " plus the program name, or plus the install type
			// when there are multiple components, and is always a current-user item.
			String updateName = "Update " + programName;
			if (CustomInstaller.multipleComponents()) {
				updateName = "Update " + getPropertyList().getProperty("installType", programName);
			}
			// prepare to delete the windows menu item
			uninstaller.deleteWindowsMenuItem(submenu, updateName, "currentUser");
			if (getPropertyList().getBooleanProperty("onDemandDesktopShortcut")) {
				// prepare to delete the windows desktop icon
				uninstaller.deleteWindowsDesktopIcon(submenu, updateName, "currentUser");
			}
		}
		logMessage("finished creating windows menus delete info");
	}

	/**
	 * Java-prefixed menus run through a generated launcher named after the menu, e.g. "Editor"
	 * resolves to installDir\Editor.exe; other menus use their executableFile property relative to
	 * installDir.
	 */
	private String getWindowsExecutable(String menuName, PropertyList menu, String installDir) {
		String executable = menu.getProperty("executableFile");
		File executableFile;
		if (menu.getBooleanProperty("useJavaCommandPrefix")) {
			executableFile = new File(installDir, menuName + ".exe");
		} else {
			executableFile = new File(installDir, executable);
		}
		return executableFile.getPath();
	}

	/**
	 * Maps the all-users flag to the user scope string that the CustomUninstaller menu methods
	 * take.
	 */
	private String getWindowsUser(boolean menuAllUsers) {
		String windowsUser = "currentUser";
		if (menuAllUsers) {
			windowsUser = "allUsers";
		}
		logMessage("menu for all users: " + menuAllUsers);
		return windowsUser;
	}

	/**
	 * Removes every space character, searching again from the start after each cut: "Update My
	 * App" becomes "UpdateMyApp". Other whitespace such as tabs is kept.
	 */
	String getLauncherName(String menuName) {
		// get rid of spaces
		String launcherName = menuName;
		int whiteSpaceIndex = launcherName.indexOf(" ");
		while (whiteSpaceIndex > -1) {
			launcherName = launcherName.substring(0, whiteSpaceIndex) + launcherName.substring(whiteSpaceIndex + 1);
			whiteSpaceIndex = launcherName.indexOf(" ");
		}
		return launcherName;
	}

	/**
	 * Queues runs of the third-party registry and programs-menu apps with their spec files from
	 * uninstallerDir, then the deletion of each generated launcher exe and its properties file,
	 * update files, the manifest and an empty appDir.
	 */
	void writeWindowsCommandFile(CustomUninstaller uninstaller) {
		logMessage("writing windows command file");

		// run the third party registry app with the registry spec file
		File specRegFile = new File(uninstallerDir, "specreg");
		// The path is only recorded here; specreg and specmenu need to exist when the uninstaller
		// runs, not now.
		uninstaller.runThirdPartyApp("registry", new String[] { specRegFile.getPath() });
		// run the third party programs menu app with the menu spec file
		File specMenuFile = new File(uninstallerDir, "specmenu");
		uninstaller.runThirdPartyApp("programsMenu", new String[] { specMenuFile.getPath() });

		boolean uninstalledOfficialPlugin = false;
		String uninstalledPluginID = "";
		if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents() || CustomInstaller.multipleDirInstall()) {
			String installType = getPropertyList().getProperty("installType", "");
			installType = installType.trim();
		}
		// first check the menu(s)
		PropertyList menus = getPropertyList().getPropertyListProperty("menus");
		Enumeration<?> enumeration = menus.propertyNames();
		while (enumeration.hasMoreElements()) {
			Object keyObject = enumeration.nextElement();
			String menuString = menus.getProperty((String)keyObject);
			if (menuString != null) {
				PropertyList menu = new PropertyList();
				menu.fromString(menuString);
				String menuName = menu.getProperty("longName");
				String menuType = menu.getProperty("associatedInstallType", "");
				menuType = menuType.trim();
				if ((menuName == null) || (menuName.length() <= 0)) {
					menuName = menu.getProperty("shortName");
				}
				// should the menu been removed from this uninstall?
				if (MenuUtilities.menuOk(menu, getPropertyList())) {
					String launcherName = getLauncherName(menuName);
					// Launchers live as appDir\<name without spaces>.exe with a matching
					// .properties in jExpressDir, e.g. "My Tool" gives MyTool.exe and
					// MyTool.properties.
					uninstaller.deleteFile(appDir + File.separator + launcherName + ".exe");
					uninstaller.deleteFile(jExpressDir + File.separator + launcherName + ".properties");
				}
			}
		}

		// next, check the special update ondemand menu
		if (getPropertyList().getBooleanProperty("autoupdateOnDemand")) {
			String updateName = "Update " + programName;
			if (CustomInstaller.multipleComponents()) {
				updateName = "Update " + getPropertyList().getProperty("installType", programName);
			}
			// The update launcher follows the same naming, e.g. "Update My App" gives
			// UpdateMyApp.exe.
			String launcherName = getLauncherName(updateName);
			uninstaller.deleteFile(appDir + File.separator + launcherName + ".exe");
			uninstaller.deleteFile(jExpressDir + File.separator + launcherName + ".properties");
		}

		// update.control is removed for any setup except one with updates turned off entirely.
		if (!getPropertyList().getBooleanProperty("autoupdateNever")) {
			uninstaller.deleteFile(new File(jExpressDir, "update.control").getPath());
		}

		// delete the manifest, incase it didn't get deleted before
		uninstaller.deleteManifest(appDir);
		// check for any empty dirs, starting in the app dir
		uninstaller.deleteDirIfEmpty(appDir);
		logMessage("finished writing windows command file");
	}

	/**
	 * Builds the UninstallString and writes the product's key. For an exe that exists, the command
	 * is the copied JExpressUninstaller exe followed by the launcher's folder, both as short
	 * paths, or just the launcher's short path when that exe is absent. A batch command is used as
	 * given.
	 */
	void registerWindowsUninstaller(String uninstallCommand, boolean isExe) {
		String containingDir;
		String uninstallerCommand = uninstallCommand;
		if (isExe) {
			File uninstallerFile = new File(uninstallCommand);
			if (uninstallerFile.exists()) {
				containingDir = getWindowsDataDir();
				File commandProgram = (winUninstallerExeFilename == null) ? null : new File(containingDir, winUninstallerExeFilename);
				if ((commandProgram != null) && commandProgram.exists()) {
					uninstallerCommand = getWindowsShortName(commandProgram) + " " + getWindowsShortName(uninstallerFile.getParent());
				} else {
					uninstallerCommand = getWindowsShortName(uninstallCommand);
				}
			} else {
				// A missing exe leaves an empty command, which the next check turns into an early
				// return without touching the registry.
				uninstallerCommand = "";
			}
		}
		if (uninstallerCommand.length() <= 0) {
			logMessage("uninstaller doesn't exist: " + uninstallCommand);
			return;
		}
		// Windows Vista and 7 are always considered; other versions follow configureWinRegistry,
		// and any command with non-ASCII bytes is rejected.
		if (!okToRegister(uninstallerCommand)) {
			return;
		}
		if (isExe) {
			// Hiding happens only once registration is going ahead, and only for the exe, not for
			// the batch command.
			WindowsCommands.hideFile(uninstallCommand);
			logMessage("hid " + uninstallCommand);
		}
		logMessage("registering windows uninstaller");
		// make sure an old key has been deleted before adding again
		String keyname = KeyPrefix + File.separator + programID;
		if (WindowsRegistry.exists(keyname)) {
			boolean deletedOldKey = WindowsRegistry.deleteKey(KeyPrefix, programID);
			logMessage("deleted old key: " + deletedOldKey + " (" + keyname + ")");
		}
		// now add the uninstall information to the registry
		boolean addedKey = WindowsRegistry.addKey(KeyPrefix, programID);
		logMessage("added key to registry: " + addedKey + " (" + keyname + ")");
		// add the display name string
		boolean addedDisplayName = WindowsRegistry.replaceData(keyname, "DisplayName", programID);
		logMessage("added DisplayName attribute: " + addedDisplayName + " (" + programID + " to " + keyname + ")");
		// add an icon for the uninstaller?
		String iconFilename = getPropertyList().getProperty("uninstallerIconPath");
		if (iconFilename == null) {
			File defaultUninstallerFile = new File(jExpressDir, "jexuninstall.ico");
			if (defaultUninstallerFile.exists()) {
				iconFilename = defaultUninstallerFile.getPath();
				logMessage("using default uninstaller icon");
			}
		}
		if ((iconFilename != null) && (iconFilename.length() > 0)) {
			boolean addedIcon = WindowsRegistry.replaceData(keyname, "DisplayIcon", iconFilename);
			logMessage("added DisplayIcon attribute: " + addedIcon + " (" + iconFilename + ")");
		} else {
			logMessage("no uninstaller icon predefined");
		}
		// DisplayVersion and Publisher are written only when their properties are non-empty.
		String version = getPropertyList().getProperty("packageVersion", "");
		if ((version != null) && (version.length() > 0)) {
			boolean addedVersion = WindowsRegistry.replaceData(keyname, "DisplayVersion", version);
			logMessage("added DisplayVersion attribute: " + addedVersion + " (" + version + ")");
		}
		String publisher = getPropertyList().getProperty("author", "");
		if ((publisher != null) && (publisher.length() > 0)) {
			boolean addedPublisher = WindowsRegistry.replaceData(keyname, "Publisher", publisher);
			logMessage("added Publisher attribute: " + addedPublisher + " (" + publisher + ")");
		}
		// Written last, after the key and display values exist.
		boolean addedUninstallString = WindowsRegistry.replaceData(keyname, "UninstallString", uninstallerCommand);
		logMessage("added UninstallString attribute: " + addedUninstallString + " (" + uninstallerCommand + ")");
		logMessage("finished registering windows uninstaller");
	}

	/**
	 * Decides whether the registry may be written. Vista and 7 always pass the first test; other
	 * versions need configureWinRegistry, which defaults to true. The command must also decode as
	 * US-ASCII.
	 */
	private boolean okToRegister(String uninstallerCommand) {
		boolean okToRegister = true;
		if (OS.isWindows7() || OS.isWindowsVista() ||
			getPropertyList().getBooleanProperty("configureWinRegistry", true)) {
			// If there are any non-US ASCII in the command line, we can't add to Windows
			byte[] bytes = uninstallerCommand.getBytes();
			CharsetDecoder decoder = Charset.forName("US-ASCII").newDecoder();
			try
			{
				// Convert a byte array into a char array
				String asciiString = decoder.decode(ByteBuffer.wrap(bytes)).toString();
				okToRegister = true;
				logMessage("user wants registry configured");
			}
			catch (CharacterCodingException e)
			{
				okToRegister = false;
				logMessage("didn't add uninstaller to registery; non-US ASCII characters in uninstall command");
			}
		} else {
			okToRegister = false;
			logMessage("user doesn't want registry configured");
		}
		return okToRegister;
	}

	/**
	 * Copies the exe template to appDir\Uninstall.exe, replacing any existing one, writes the
	 * launcher properties and hands both to JavaAppPatcher. Returns the exe path, or null when
	 * there is no template, the properties could not be written or any step threw.
	 */
	private String createWinUninstallExe(File uninstallFile) {
		logMessage("creating windows uninstaller exe");
		String uninstallerFilename = null;
		File templateFile = getWinUninstallExeFile();
		if ((templateFile != null) && (templateFile.exists())) {
			try {
				boolean success = true;
				File target = new File(appDir, "Uninstall.exe");
				String targetFilename = target.getPath();
				if (target.exists()) {
					target.delete();
				}
				FileSystem.copyFile(templateFile, target);
				// Create an "app" to launch the java application
				String propertiesFilename = createPropertiesFile(uninstallFile);
				if (propertiesFilename != null) {
					logMessage("    creating the launcher " + propertiesFilename);
					// Only the constructor is called; what it does to the exe is up to
					// JavaAppPatcher.
					JavaAppPatcher javaAppPatcher = new JavaAppPatcher(targetFilename, propertiesFilename, appDir);
				} else {
					logMessage("    unable to create launcher");
					success = false;
				}
				if (success) {
					uninstallerFilename = target.getPath();
					logMessage("uninstaller filename: " + uninstallerFilename);
				}
			} catch (Exception e) {
			}
		}
		logMessage("finished creating windows uninstaller exe");
		return uninstallerFilename;
	}

	/**
	 * Windows Vista and 7 get the admin launcher template from WindowsJavaApp and other versions
	 * the regular one; null is passed on when none is available.
	 */
	private File getWinUninstallExeFile() {
		String fileToExtractName = null;
		File uninstallFile = null;
		if (OS.isWindows7() || OS.isWindowsVista()) {
			uninstallFile = WindowsJavaApp.getAdminFile();
		} else {
			uninstallFile = WindowsJavaApp.getRegularFile();
		}
		if (uninstallFile == null) {
			logMessage("unable to extract uninstaller exe template");
		} else {
			logMessage("uninstaller exe template: " + uninstallFile.getPath());
		}
		return uninstallFile;
	}

	/**
	 * Writes JExpress\Uninstall.properties under appDir, describing how the exe launcher starts
	 * the JVM with the uninstaller main class. Returns that path relative to appDir, or null when
	 * writing fails.
	 */
	String createPropertiesFile(File uninstallFile) {
		logMessage("creating windows properties file");
		String executableFilename = getPropertyList().getProperty("jvmCommandName", "");
		// The JVM command name is turned into a native executable path and then into an 8.3 short
		// path, falling back to the full path when no short form is returned.
		executableFilename = JRE.getNativeExecutable(executableFilename);
		String nativeExecutableFile = WindowsCommands.getAncientShortPath(executableFilename);
		if ((nativeExecutableFile == null) || (nativeExecutableFile.length() <= 0)) {
			// the short filename could not be found, so try the full path
			nativeExecutableFile = executableFilename;
		}
		logMessage("jvm command name: " + getPropertyList().getProperty("jvmCommandName", ""));
		logMessage("jvm executable: " + executableFilename);
		logMessage("jvm exe: " + nativeExecutableFile);

		// make sure it is enclosed in quotes
		int spaceIndex = nativeExecutableFile.indexOf(" ");
		// A path that still has a space is quoted unless it already starts with a quote, e.g.
		// C:\Program Files\Java\bin\javaw.exe becomes "C:\Program Files\Java\bin\javaw.exe".
		if (spaceIndex != -1) {
			if (!nativeExecutableFile.startsWith(Quote)) {
				nativeExecutableFile = Quote + nativeExecutableFile + Quote;
			}
		}
		File uninstallerJarFile = new File("JExpress", getUninstallerJarFilename());
		// Relies on uninstallJarFile, which the earlier jar copy set to whichever directory
		// finally accepted the jar.
		String uninstallerJarFilename = getWinFilenameCommand(uninstallJarFile);
		String uninstallAbsoluteFilePath = getWinFilenameCommand(uninstallFile);
		String windowsAppDir = getWinFilenameCommand(appDir);
		String execCommand = JRE.getClasspathSwitch() + " " + uninstallerJarFilename
			+ File.pathSeparator + "JExpress" + File.separator + "uninstaller" + " " + "com.valbeza.JExpress.Uninstaller.JExpressUninstaller" + getUninstallerSwitches();
		logMessage("uninstaller args: " + execCommand);
		PropertyList properties = new PropertyList();
		properties.setProperty("programName", "Uninstall");
		properties.setProperty("execFilename", nativeExecutableFile);
		properties.setProperty("args", execCommand);
		properties.setProperty("startDir", windowsAppDir);
		properties.setProperty("jvmRequiredVersion", getPropertyList().getProperty("jvmRequiredVersion", ""));
		properties.setProperty("jvmMinVersion", getPropertyList().getProperty("jvmMinVersion", ""));
		properties.setProperty("jvmMaxVersion", getPropertyList().getProperty("jvmMaxVersion", ""));

		File jexpressFile = new File(appDir, "JExpress");
		// Ensures appDir\JExpress exists before the properties file is opened inside it.
		jexpressFile.mkdirs();
		String propertiesFilename = "JExpress" + File.separator + "Uninstall.properties";
		File propertiesFile = new File(appDir, propertiesFilename);
		try {
			FileOutputStream out = new FileOutputStream(propertiesFile);
			properties.save(out, "Menu for Uninstaller");
			out.close();
		} catch (Exception e) {
			logMessage("unable to create propropertiesFilename: " + propertiesFilename);
			propertiesFilename = null;
		}
		logMessage("finished creating windows properties file");
		return propertiesFilename;
	}

	/**
	 * Writes appDir\Uninstall.bat, which changes to appDir and runs the JVM command, and returns a
	 * shell command that runs it. Returns an empty string when writing throws.
	 */
	private String createUninstallBatchFile(File commandFile) {
		logMessage("creating uninstall batch file");
		String uninstallCommand = "";
		File uninstallerFile = new File(appDir, "Uninstall.bat");
		try {
			FileOutputStream out = new FileOutputStream(uninstallerFile);
			PrintWriter writer = new PrintWriter(out);
			writer.println("echo off");
			writer.println("echo Uninstalling " + programName);
			String winUninstallCommand = getWinUninstallCommand(commandFile);
			String windowsPathname = getWinFilenameCommand(new File(appDir));
			writer.println("cd " + windowsPathname);
			writer.println(winUninstallCommand);
			writer.close();
			out.close();
			String uninstallerBatchPathname = getWinFilenameCommand(uninstallerFile);
			String executable;
			if (OS.isWindows95() || OS.isWindows98()) {
				// Windows 95 and 98 run batch files through command.com; later versions use
				// CMD.exe, giving for example CMD.exe /c C:\PROGRA~1\MyApp\UNINST~1.BAT.
				executable = "command.com";
			} else {
				executable = "CMD.exe";
			}
			uninstallCommand = executable + " /c " + uninstallerBatchPathname;
		} catch (Exception e) {
			CustomInstaller.logException("Unable to write to " + uninstallerFile.getPath(), e);
		}
		logMessage("finished creating uninstall batch file");
		return uninstallCommand;
	}

	private String getWindowsShortName(String filename) {
		return getWindowsShortName(new File(filename));
	}

	/**
	 * Resolves the canonical path, falling back to the absolute path, and asks WindowsCommands for
	 * its 8.3 short form, returning the long form when none comes back.
	 */
	private String getWindowsShortName(File file) {
		String longFilename;
		try {
			longFilename = file.getCanonicalPath();
		}
		catch (Exception e) {
			longFilename = file.getAbsolutePath();
		}
		String shortFilename = WindowsCommands.getAncientShortPath(longFilename);
		if ((shortFilename == null) || (shortFilename.length() <= 0)) {
			// The short filename could not be found, so try the full path.
			shortFilename = longFilename;
		}
		return shortFilename;
	}

	private String getWinFilenameCommand(String filename) {
		return getWinFilenameCommand(new File(filename));
	}

	/**
	 * Short form of the path, quoted when a space survives conversion, e.g. an unresolvable C:\My
	 * Apps\x becomes "C:\My Apps\x".
	 */
	private String getWinFilenameCommand(File file) {
		String winFilenameCmd = getWindowsShortName(file);
		// check for spaces
		int spaceIndex = winFilenameCmd.indexOf(" ");
		if (spaceIndex != -1) {
			if (!winFilenameCmd.startsWith(Quote)) {
				winFilenameCmd = Quote + winFilenameCmd + Quote;
			}
		}
		return winFilenameCmd;
	}

	private String getWinUninstallCommand(File commandFile) {
		String executableFilename = getPropertyList().getProperty("jvmCommandName", "");
		executableFilename = JRE.getNativeExecutable(executableFilename);
		String nativeExecutableFile = WindowsCommands.getAncientShortPath(executableFilename);
		if ((nativeExecutableFile == null) || (nativeExecutableFile.length() <= 0)) {
			// the short filename could not be found, so try the full path
			nativeExecutableFile = executableFilename;
		}
		logMessage("jvm command name: " + getPropertyList().getProperty("jvmCommandName", ""));
		logMessage("jvm executable: " + executableFilename);
		logMessage("jvm exe: " + nativeExecutableFile);

		File uninstallerJarFile = new File("JExpress", getUninstallerJarFilename());
		String uninstallerJarFilename = getWinFilenameCommand(uninstallJarFile);
		String uninstallAbsoluteFilePath = getWinFilenameCommand(commandFile);
		String classpathvalue = uninstallerJarFilename + File.pathSeparator + "JExpress" + File.separator + "uninstaller";
		String uninstallCommand = nativeExecutableFile + " " + JRE.getClasspathSwitch() + " " + classpathvalue + " " + "com.valbeza.JExpress.Uninstaller.JExpressUninstaller" + getUninstallerSwitches();
		logMessage("uninstaller command: " + uninstallCommand);
		return uninstallCommand;
	}

	/**
	 * Records the Unix and Mac deletion steps on a CustomUninstaller and saves them in appDir
	 * under programID. desktopDir is only set on a Mac and stays null elsewhere.
	 */
	void writeUnixCommandFile(File commandFile) {
		logMessage("creating unix command file");
		// get the gnome and kde menu dirs
		File desktopDir = null;
		String submenu = getPropertyList().getProperty("submenu", "");
		submenu = submenu.replace('/', File.separatorChar);
		File kdeSubmenu = new File(submenu + "kde");
		File gnomeSubmenu = new File(submenu + "gnome");
		String kdeMenuDir = UnixMenu.getKdeMenuDir();
		// KDE menu items live in a submenu directory computed by UnixMenu, while GNOME items are
		// looked up directly in the GNOME menu directory.
		File kdeSubmenuDir = new File(UnixMenu.getSubmenuDir(kdeMenuDir, submenu));
		File gnomeMenuDir = new File(UnixMenu.getGnomeMenuDir());
		if (OS.isMac()) {
			desktopDir = new File(MacOS.getDesktopDirectory());
		}
		// deleting items isn't foolproof, so put together a custom uninstaller
		CustomUninstaller uninstaller = new CustomUninstaller();
		if (uninstaller != null) {
			uninstaller.setCustomClasses(getPropertyList().getProperty("customUninstallerClass", ""));
			// set info to track this uninstall via the web
			trackUninstall(uninstaller);
			// delete the app specific status info
			deletePropertyStorage(uninstaller);
			// prepare to delete the menus
			deleteUnixMenu(uninstaller, desktopDir, kdeSubmenuDir, gnomeMenuDir);
			// Info to delete autostart commands
			addAutoStartupDeleteInfo(uninstaller);
			// prepare to delete the update command
			deleteUnixUpdateCommand(uninstaller, desktopDir, kdeSubmenuDir, gnomeMenuDir, programName);
			// add the commands to delete directories created by JExpress
			deleteCreatedMenuDirs(uninstaller);
			// finally, delete the uninstall file
			File file = new File(appDir, UninstallSpecFilename);
			// Removes the "uninstall" launcher script that writeUnixUninstallScript creates in
			// appDir.
			uninstaller.deleteFile(file.getPath());
			if (OS.isMac()) {
				file = new File(appDir, UninstallSpecFilename + ".command");
				if (file.exists()) {
					uninstaller.deleteFile(file.getPath());
				}
				// Mac icon files
				String commandName = (UninstallSpecFilename).toLowerCase();
				String upperCommandName = UninstallSpecFilename.toUpperCase();
				// "uninstall" becomes "U" + "ninstall", so the Mac bundle removed is
				// appDir/Uninstall.app.
				String appName = upperCommandName.substring(0, 1) + commandName.substring(1) + ".app";
				uninstaller.deleteDirTree(new File(appDir, appName).getPath());
				// Icon Resource files
				uninstaller.deleteFile(new File(appDir, ".DS_Store").getPath());
			}
			// Delete the manifest, if there is one.
			uninstaller.deleteManifest(appDir);
			// Check for an empty app dir
			uninstaller.deleteDirIfEmpty(appDir);
			// Save the uninstall info
			uninstaller.save(appDir, programID);
		} else {
			logMessage("Unable to configure JExpressUninstaller.");
		}
		logMessage("finished creating unix command file");
	}

	/**
	 * Queues uninstall tracking only when trackConversions is true, passing the package name and
	 * the product URL from CustomInstaller.
	 */
	void trackUninstall(CustomUninstaller uninstaller) {
		boolean trackConversions = getPropertyList().getBooleanProperty("trackConversions", false);
		if (trackConversions) {
			uninstaller.trackUninstall(getPropertyList().getProperty("packageName",""),CustomInstaller.getProductUrl());
		}
	}

	/**
	 * Stored application state is keyed by the package name, with an empty name when the property
	 * is absent.
	 */
	void deletePropertyStorage(CustomUninstaller uninstaller) {
		uninstaller.deletePropertyStorage(getPropertyList().getProperty("packageName",""));
	}

	/**
	 * Passes each menu that MenuUtilities.menuOk accepts to deleteUnixScript; entries with no
	 * value are skipped.
	 */
	void deleteUnixMenu(CustomUninstaller uninstaller, File desktopDir, File kdeSubmenuDir, File gnomeSubmenuDir) {
		logMessage("creating unix delete menus file");
		PropertyList menus = getPropertyList().getPropertyListProperty("menus");
		Enumeration<?> enumeration = menus.propertyNames();
		while (enumeration.hasMoreElements()) {
			Object keyObject = enumeration.nextElement();
			String menuString = menus.getProperty((String)keyObject);
			if (menuString != null) {
				PropertyList menu = new PropertyList();
				menu.fromString(menuString);
				if (MenuUtilities.menuOk(menu, getPropertyList())) {
					deleteUnixScript(uninstaller, desktopDir, kdeSubmenuDir, gnomeSubmenuDir, menu);
				}
			}
		}
		logMessage("finished creating unix delete menus file");
	}

	/**
	 * Queues removal of one menu's launcher, Mac .command and .app copies, and Linux .desktop
	 * entries. Nothing is queued when the short name is missing or empty, because every file name
	 * is derived from it.
	 */
	void deleteUnixScript(CustomUninstaller uninstaller, File desktopDir, File kdeSubmenuDir, File gnomeSubmenuDir, PropertyList menu) {
		logMessage("creating unix delete script file");
		String execName = menu.getProperty("shortName");
		String menuName = menu.getProperty("longName", "");
		if (menuName.length() <= 0) {
			menuName = execName;
		}
		if ((execName != null) && (execName.length() > 0)) {
			// prepare to delete the executable
			uninstaller.deleteFile(new File(appDir, execName).getPath());
			if (OS.isMac()) {
				String cmdName = execName + ".command";
				uninstaller.deleteFile(new File(appDir, cmdName).getPath());
				// Mac .app copies exist either for Java-prefixed launchers that don't use a
				// console or for other launchers when a desktop directory is known.
				if ((menu.getBooleanProperty("useJavaCommandPrefix") && !menu.getBooleanProperty("useJavaConsole")) || (!menu.getBooleanProperty("useJavaCommandPrefix") && (desktopDir != null))) {
					File desktopApp = new File(desktopDir, menuName + ".app");
					if (desktopApp.exists()) {
						uninstaller.deleteFile(desktopApp.getPath());
					}
					// the matching dir in /Applications
					File applDir = new File("/Applications", desktopDir.getName());
					File applApp = new File(applDir, menuName + ".app");
					if (applApp.exists()) {
						// prepare to delete the mac application
						uninstaller.deleteFile(applApp.getPath());
					}
					// appDir/menuName.app
					File appDirApp = new File(appDir, menuName + ".app");
					if (appDirApp.exists()) {
						// prepare to delete the mac application
						uninstaller.deleteDirTree(appDirApp.getPath());
					}
				}
			}//OS is Mac
			// Linux icons
			if (gnomeSubmenuDir.exists() || kdeSubmenuDir.exists()) {
				// prepare to delete gnome menu item
				String menuNameDesktop = UnixMenu.getKdeMenuName(menuName, execName) + ".desktop";
				// delete gnome and kde menu items
				File launcherFile;
				// check kde submenu dir
				if (kdeSubmenuDir.exists()) {
					launcherFile = new File(kdeSubmenuDir, menuNameDesktop);
					if (launcherFile.exists()) {
						uninstaller.deleteFile(launcherFile.getPath());
					}
				}
				// check gnome submenu dir
				if (gnomeSubmenuDir.exists()) {
					launcherFile = new File(gnomeSubmenuDir, menuNameDesktop);
					if (launcherFile.exists()) {
						uninstaller.deleteFile(launcherFile.getPath());
					}
				}
				// desktop launcher for java apps
				if (menu.getBooleanProperty("useJavaCommandPrefix")) {
					launcherFile = new File(UnixMenu.getDesktopDir(), menuNameDesktop);
					if (launcherFile.exists()) {
						uninstaller.deleteFile(launcherFile.getPath());
					}
				}
			}
		}
		logMessage("finished creating unix delete script file");
	}// deleteUnixScript

	/**
	 * Queues removal of the auto-update command and its launchers unless autoupdateNever is set.
	 * On a Mac this covers update.command and the update .app copies; on every system it covers
	 * appDir/update, update.control and the KDE/GNOME entries.
	 */
	void deleteUnixUpdateCommand(CustomUninstaller uninstaller, File desktopDir, File kdeSubmenuDir, File gnomeSubmenuDir, String programName) {
		logMessage("creating unix delete update command");
		if (!getPropertyList().getBooleanProperty("autoupdateNever")) {
			if (OS.isMac()) {
				// The update bundle is "Update <program>.app", or uses the install type instead
				// when there are multiple components.
				String appName = "Update " + programName + ".app";
				if (CustomInstaller.multipleComponents()) {
					appName = "Update " + getPropertyList().getProperty("installType", programName) + ".app";
				}
				File file = new File(appDir,"update.command");
				if (file.exists()) {
					uninstaller.deleteFile(file.getPath());
				}
				// desktop folder
				if (desktopDir != null) {
					File desktopApp = new File(desktopDir, appName);
					if (desktopApp.exists()) {
						uninstaller.deleteFile(desktopApp.getPath());
					}
				}
				// the matching dir in /Applications
				File applDir = new File("/Applications", desktopDir.getName());
				File applApp = new File(applDir, appName);
				if (applApp.exists()) {
					// prepare to delete the mac application
					uninstaller.deleteFile(applApp.getPath());
				}
				// appDir/update.app
				File appDirApp = new File(appDir, appName);
				if (appDirApp.exists()) {
					// prepare to delete the mac application
					uninstaller.deleteDirTree(appDirApp.getPath());
				}
			}
			// Delete the Update job.
			uninstaller.deleteFile(new File(appDir,"update").getPath());
			// Delete update control file
			uninstaller.deleteFile(new File(jExpressDir, "update.control").getPath());
			String scriptName = "Update " + programName;
			if (CustomInstaller.multipleComponents()) {
				scriptName = "Update " + getPropertyList().getProperty("installType", programName);
			}
			// Delete any Linux icons for the update job.
			File menuFile;
			// Menu entries are queued whenever their directory exists, without checking that the
			// .desktop file itself is present.
			if (kdeSubmenuDir.exists()) {
				menuFile = new File(kdeSubmenuDir, UnixMenu.getKdeMenuName("Update " + programName, "Update") + ".desktop");
				uninstaller.deleteFile(menuFile.getPath());
			}
			if (gnomeSubmenuDir.exists()) {
				menuFile = new File(gnomeSubmenuDir, UnixMenu.getKdeMenuName("Update " + programName, "Update") + ".desktop");
				uninstaller.deleteFile(menuFile.getPath());
			}
		}
		logMessage("finished creating unix delete update command");
	}// deleteUnixUpdateCommand

	/**
	 * Writes the Unix launch script, or the Mac .app, that runs the uninstaller from the copied
	 * jar.
	 */
	void writeUnixUninstallScript(File commandFile) {
		logMessage("writing unix uninstall script");
		// Get rid of any ../ set in the path.
		File file;
		String fullPathName;
		try {
			// Canonical form removes "..", e.g. /opt/app/../jexpress/JExpressUninstaller.jar
			// becomes /opt/jexpress/JExpressUninstaller.jar, and it replaces the path
			// copyUninstallerJar stored.
			fullPathName = uninstallJarFile.getCanonicalPath();
		} catch (Exception e) {
			fullPathName = uninstallJarFile.getAbsolutePath();
		}
		file = new File(fullPathName);
		getPropertyList().setProperty("uninstallerPathname", fullPathName);
		// Create a launcher shell script.
		boolean launchIsJExpressLauncher = true;
		boolean requiresRoot = false;
		// Jar path plus the relative JExpress/uninstaller directory, joined with the platform path
		// separator (':' on Unix).
		String classpathvalue = file.getPath() + File.pathSeparator + "JExpress" + File.separator + "uninstaller";
		String jvmCommandLaunch = JRE.getCommandPrefix("", classpathvalue, "", requiresRoot);
		String launchAbsoluteFilePath = commandFile.getPath();
		logMessage("commandPrefix: " + jvmCommandLaunch);
		logMessage("commandFilePath: " + launchAbsoluteFilePath);
		logMessage("classpath: " + classpathvalue);
		logMessage("commandArgs: " + getUninstallerSwitches());
		if (OS.isMac()) {
			// create a .app that launches the script
			addMacUninstaller(appDir, UninstallSpecFilename, launchIsJExpressLauncher, requiresRoot, jvmCommandLaunch, "com.valbeza.JExpress.Uninstaller.JExpressUninstaller", getUninstallerSwitches(), classpathvalue);
		} else {
			// create the launcher
			String iconFile = MenuUtilities.getKdeIconFilename("jexuninstall");
			// This local variable hides the field and carries the localized startup message passed
			// to addLaunchScript.
			String programName = getLocalizedString("StartingUninstaller");
			UnixMenu unixMenu = new UnixMenu(log);
			unixMenu.setInstallDir(appDir);
			unixMenu.setWorkingDir(appDir);
			unixMenu.setLaunchDirName(appDir);
			unixMenu.setLongName(UninstallSpecFilename);
			unixMenu.setShortName(UninstallSpecFilename);
			unixMenu.setExecutableFile("com.valbeza.JExpress.Uninstaller.JExpressUninstaller");
			// A trailing " &" makes the shell script start the uninstaller in the background.
			unixMenu.setCommandLineArguments(getUninstallerSwitches() + " &");
			unixMenu.setIconFilename(iconFile);
			unixMenu.addLaunchScript(launchIsJExpressLauncher, requiresRoot, jvmCommandLaunch, false, false, false, programName);
		}
		logMessage("finished writing unix uninstall script");
	}

	/**
	 * Builds a Mac .app launcher in installDir for the given command; the app name is filename
	 * with an upper-case first letter, e.g. "uninstall" gives "Uninstall".
	 */
	void addMacUninstaller(
		String installDir,
		String filename,
		boolean launchIsJExpressLauncher,
		boolean requiresRoot,
		String jvmCommandLaunch,
		String commandFileName,
		String commandArgs,
		String classpathvalue) {

		logMessage("adding mac uninstaller");
		// Create the mac commands to run an app.
		String commandName = filename.toLowerCase();
		String upperCommandName = filename.toUpperCase();
		String actualAppName = upperCommandName.substring(0, 1) + commandName.substring(1);
		String iconFilename = MenuUtilities.getIconFilename("jexuninstall", "icns");
		String versionInfo = getPropertyList().getProperty("packageName", "") + " " + getPropertyList().getProperty("packageCopyright", "") + " " + getPropertyList().getProperty("author", "");
		String version = getPropertyList().getProperty("packageVersion", "");
		String createdBy = Installer.getInstaller().installerCreatedBy();
		// run as admin only when installing as admin into the Applications dir
		boolean installAsAdmin = (getPropertyList().getBooleanProperty("installAsAdmin", false) && installDir.startsWith("/Applications"));
		MacOS macos = new MacOS(log);
		macos.setSubmenu("");
		macos.setInstallDir(installDir);
		macos.setWorkingDir(installDir);
		macos.setLaunchDirName(installDir);
		macos.setLongName(actualAppName);
		macos.setShortName(filename);
		macos.setExecutableFile(commandFileName);
		macos.setCommandLineArguments(commandArgs);
		macos.setRunAsAdmin(installAsAdmin);
		macos.setIconFilename(iconFilename);
		macos.addMacLauncher(launchIsJExpressLauncher, requiresRoot, jvmCommandLaunch, version, classpathvalue, "", "1.4+", versionInfo, createdBy, false);
		logMessage("finished adding mac uninstaller");
	}

	/**
	 * Queues a delete-if-empty for each directory listed in createdMenuDirs, so directories that
	 * still hold other content survive; a missing or empty list queues nothing.
	 */
	private void deleteCreatedMenuDirs(CustomUninstaller uninstaller) {
		logMessage("deleting created menu dirs");
		String createdDirsString = getPropertyList().getProperty("createdMenuDirs");
		if (createdDirsString == null) {
			logMessage("No directories created for menus");
		} else {
			List<?> createdDirs = StringConversions.toList(createdDirsString);
			if (createdDirs == null || createdDirs.isEmpty()) {
				logMessage("No new directories created for menus");
			} else {
				// create delete dir commands
				String dirname;
				for (String item : (List<String>)createdDirs) {
					dirname = item;
					uninstaller.deleteDirIfEmpty(dirname);
					logMessage("Setup to delete new dir: " + dirname);
				}
			}
		}
		logMessage("finished deleting created menu dirs");
	}

	/**
	* Get the Uninstaller Jar and copy it to the Install Dir.
	*/
	boolean getUninstallerJar() {
		logMessage("getting uninstall jar");
		boolean success = false;
		String uninstallerFilename = getUninstallerJarFilename();
		if (CustomInstaller.extractFile(uninstallerFilename)) {
			if (OS.isWindows()) {
				// copy uninstaller to the JExpress dir
				success = copyUninstallerToWindows(uninstallerFilename);
			} else {
				// On a Mac the /var/local route below is still tried if the Library folders fail.
				if (OS.isMacOsX()) {
					success = copyUninstallerJarToMac(uninstallerFilename);
				}
				if (!success) {
					success = copyUninstallerJarToUnix(uninstallerFilename);
				}
			}
			if (!success) {
				// put it in the jvm dir
				success = copyUninstallerJar(uninstallerFilename, javaHomeDir);
			}
			if (!success) {
				// put it in the user dir
				String userDir = System.getProperty("user.home", "");
				if (userDir.length() > 0) {
					success = copyUninstallerJar(uninstallerFilename, userDir);
				}
			}
			if (!success) {
				// put it with the other jexpress installed files.
				// at least that should still exist when the uninstall is run
				success = copyUninstallerJar(uninstallerFilename, appDir);
			}
			if (!success) {
				CustomInstaller.logError("Unable to copy " + uninstallerFilename);
			}
		} else {
			CustomInstaller.logError("Unable to extract file " + uninstallerFilename);
		}
		logMessage("finished getting uninstall jar: " + success);
		return success;
	}

	/**
	 * Needs a writable app data directory: the jar goes into jExpressDir and the native
	 * uninstaller exe into the data directory. The data directory is then hidden.
	 */
	boolean copyUninstallerToWindows(String uninstallerFilename) {
		boolean success = false;

		String dataDirname = getWindowsDataDir();
		if (dataDirname == null) {
			success = false;
			logMessage("unable to create jexpress data dir");
		} else {
			success = copyUninstallerJar(uninstallerFilename, jExpressDir.getPath());
			if (success) {
				copyUninstallerExe(dataDirname);
			}

			// now hide the windows data directory
			List<String> attributes = new Vector<String>();
			// hide the dir
			attributes.add("+h");
			attributes.add("/s");
			attributes.add("/d");
			boolean changed = WindowsCommands.changePermissions(dataDirname, attributes);
		}
		return success;
	}

	void copyUninstallerExe(String containingDirname) {
		// Counts as 64-bit only when the processor is 64-bit and this process is not running under
		// WOW64, so a 32-bit JVM on a 64-bit system gets the x32 exe.
		boolean is64BitProcessor = WindowsCommands.is64BitProcessorArchitecture() && !WindowsCommands.isWow64Process();
		WindowsUtils.log("64 bit: " + is64BitProcessor);
		boolean installed = false;
		if (is64BitProcessor) {
			winUninstallerExeFilename = "JExpressUninstaller-x64.exe";
			installed = getUninstallerExe(containingDirname, winUninstallerExeFilename);
		}
		// The x32 exe is the fallback for both 32-bit systems and a failed x64 copy.
		if (!installed) {
			winUninstallerExeFilename = "JExpressUninstaller-x32.exe";
			installed = getUninstallerExe(containingDirname, winUninstallerExeFilename);
		}
	}

	/**
	 * Extracts the named exe to a temporary file and copies it into the given directory, returning
	 * false on either failure.
	 */
	boolean getUninstallerExe(String jexpressDir, String exeFilename) {
		boolean success;
		boolean extracted = CustomInstaller.extractFile(exeFilename);
		if (extracted) {
			try {
				File file = TempFiles.getFile(exeFilename);
				FileSystem.copyFile(file.getPath(), jexpressDir);
				logMessage("copied " + exeFilename + " to " + jexpressDir);
				success = true;
			} catch (Exception e1) {
				success = false;
				logMessage("unable to copy " + exeFilename + " to " + jexpressDir);
			}
		} else {
			success = false;
			logMessage("unable to extract " + exeFilename);
		}
		return success;
	}

	/**
	 * Uses the cached directory when there is one; otherwise tries JExpress under the all-users
	 * app data directory and then under the current user's, caching only a success.
	 */
	String getWindowsDataDir() {
		if (winAppDataDir == null) {
			// try all users dir
			String windowsDataDir = getWindowsDataDir(WindowsDirs.getAppDataDirectory("allUsers"));
			if (windowsDataDir == null) {
				// try current user
				windowsDataDir = getWindowsDataDir(WindowsDirs.getAppDataDirectory());
			}
			if (windowsDataDir == null) {
				logMessage("unable to get windows app data dir");
			} else {
				winAppDataDir = windowsDataDir;
				logMessage("windows app data dir: " + winAppDataDir);
			}
		}
		return winAppDataDir;
	}

	/**
	 * Creates containingDir/JExpress if needed and returns its path only when it is a directory
	 * that FileSystem reports as not write-protected. Any exception returns null.
	 */
	String getWindowsDataDir(String containingDir) {
		String dataDirname = null;
		try {
			File dir = new File(containingDir, "JExpress");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (dir.exists() && dir.isDirectory()) {
				if (!FileSystem.isDirWriteProtected(dir.getPath())) {
					dataDirname = dir.getPath();
				}
			}
		} catch (Exception e) {
			logMessage(e.getMessage());
		}
		return dataDirname;
	}

	boolean copyUninstallerJarToUnix(String uninstallerFilename) {
		boolean success = false;
		// The target is /var/local/jexpress; mkdir creates only that last level, so it fails when
		// /var/local is missing or not writable.
		File dir = new File("/var/local", "JExpress".toLowerCase());
		dir.mkdir();
		if (dir.exists()) {
			success = copyUninstallerJar(uninstallerFilename, dir.getPath());
		} else {
			// They may not be an administrator.
			logMessage("unable to create " + dir.getPath());
		}
		return success;
	}

	boolean copyUninstallerJarToMac(String uninstallerFilename) {
		boolean success = false;
		// Tries the system-wide /Library/Application Support/JExpress first, then the same folder
		// under /Users/<user.name>/Library.
		File dir = new File("/Library/Application Support", "JExpress");
		dir.mkdir();
		if (!dir.exists()) {
			// They may not be root, so default to the library in their home dir.
			String loginName = System.getProperty("user.name", "");
			dir = new File("/Users/" + loginName + "/Library/Application Support", "JExpress");
			dir.mkdir();
		}

		if (dir.exists()) {
			success = copyUninstallerJar(uninstallerFilename, dir.getPath());
		} else {
			// They may not be an administrator.
			logMessage("unable to create " + dir.getPath());
		}
		return success;
	}

	/**
	 * Copies the extracted jar from TempFiles into targetDirname. On success it sets
	 * uninstallJarFile and the uninstallerPathname property, so both reflect the last copy that
	 * worked.
	 */
	boolean copyUninstallerJar(String uninstallerFilename, String targetDirname) {
		logMessage("copying uninstall jar to " + targetDirname);
		boolean success = false;
		try {
			File file = TempFiles.getFile(uninstallerFilename);
			FileSystem.copyFile(file.getPath(), targetDirname);
			success = true;
			// the uninstaller worked - set the uninstaller file
			uninstallJarFile = new File(targetDirname, uninstallerFilename);
			getPropertyList().setProperty("uninstallerPathname", uninstallJarFile.getPath());
			logMessage("extracted uninstaller: " + uninstallJarFile.getPath());
		} catch (Exception e) {
			logMessage("unable to copy " + uninstallerFilename + " to " + targetDirname);
		}
		logMessage("finished copying uninstall jar: " + success);
		return success;
	}

	/**
	 * Returns either "" or a leading space plus the trimmed uninstallerArgs, e.g. "  -silent "
	 * gives " -silent", so callers can append it right after the main class name.
	 */
	private String getUninstallerSwitches() {
		String uninstallerSwitches = "";
		String suppliedSwitches = getPropertyList().getProperty("uninstallerArgs", "");
		if ((suppliedSwitches != null) && (suppliedSwitches.length() > 0)) {
			uninstallerSwitches = " " + suppliedSwitches.trim();
		}
		return uninstallerSwitches;
	}

	/**
	 * Reads autostartupuinstall from uninstallerDir, where each line is a command, a tab, then
	 * arguments. Only "delfile" is understood, e.g. a line holding delfile, a tab and a file path
	 * queues that file. Lines without a tab, or starting with one, are ignored.
	 */
	private void addAutoStartupDeleteInfo(CustomUninstaller uninstaller) {
		// Are there any autostart uninstall commands?
		File autostartFile = new File(uninstallerDir, "autostartupuinstall");
		if (autostartFile.exists()) {
			try {
				FileReader fileReader = new FileReader(autostartFile);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line = bufferedReader.readLine();
				while (line != null) {
					// parse the command and args
					int index = line.indexOf("\t");
					if (index > 0) {
						String command = line.substring(0, index);
						String args = line.substring(index + 1);
						if (command.equals("delfile")) {
							uninstaller.deleteFile(args);
						} else {
							logMessage("unknown uninstall command: " + line);
						}
					}
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
				fileReader.close();
			} catch (IOException e) {
				logMessage("unable to add auto startup uninstall commands");
			}
			// delete the startup uninstall file
			autostartFile.delete();
		} else {
			logMessage("no autostart for this menu: " + autostartFile.getPath());
		}
	}

	private void logMessage(String message) {
		log.write(message);
	}

	/**
	 * Background worker for the panel: swingBefore updates the label, workInBackground builds
	 * everything, swingAfter moves on.
	 */
	private class UninstallSwinger extends Swinger {
		/*
		 * Log the start and update the progress label.
		 */
		public void swingBefore() {
			CustomInstaller.logToInstaller("Installing uninstaller");
			updateProgressBarLabel(progressLabel);
		}

		/*
		 * Creates the uninstaller.
		 */
		public void workInBackground() {
			// get the application name
			programName = getPropertyList().getProperty("packageName");
			programID = programName.trim();
			if (CustomInstaller.multipleComponents()) {
				String installType = getPropertyList().getProperty("installType");
				// With multiple components the install type must be set, since it is trimmed
				// without a null check.
				installType = installType.trim();
				programID = installType;
			}
			// create the main directory for this install
			appDir = getPropertyList().getProperty("applicationDirectory", "");
			jExpressDir = new File(appDir, "JExpress");
			// get the uninstaller dir
			uninstallerDir = new File(jExpressDir, "uninstaller");
			// Creates appDir/JExpress/uninstaller before the custom files are unpacked into it and
			// before any spec file path is built on it.
			uninstallerDir.mkdirs();
			commandFile = new File (uninstallerDir, UninstallSpecFilename);

			javaHomeDir = JRE.getJavaHome();
			// An empty Java home falls back to jExpressDir as the jar copy target.
			if (javaHomeDir.length() <= 0) {
				javaHomeDir = jExpressDir.getPath();
			}
			try {
				copyCustomUninstallFiles();
				if (OS.isWindows()) {
					createWindowsUninstaller();
				} else {
					createUnixUninstaller();
				}
			} catch (Exception e) {
				CustomInstaller.logException(getLocalizedString("NoUninstaller"), e);
			}// catch
			uninstallDone = true;
			logMessage("uninstall done: " + uninstallDone);
		}

		/*
		 * Show the next panel.
		 */
		public void swingAfter() {
			showNextPanel();
		}
	}
}
