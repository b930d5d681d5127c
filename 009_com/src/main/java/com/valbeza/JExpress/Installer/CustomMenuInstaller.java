package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds the menu items, start scripts and launchers for an install from the installer's "menus"
 * property list. When auto-update is enabled it also installs the updater jar, writes its
 * update.control file and adds an "Update" menu item.
 */
public class CustomMenuInstaller implements JExpressConstants, InstallerConstants, InstallPropertyNames, UpdatePropertyNames {

    final String ClassExtension = ".class";
    final String JavaHomeVariable = "[$JavaHomeDir]";
    final String Quote = "\"";

    // for readability
    final char BackSlash = '\\';
    final char ForwardSlash = '/';

    PropertyList updateProperties = null; // loaded from updater's disk copy
    JExpressInstaller installer;

    Log log;
    Log errorLog;

    WindowsOS windowsOS;

    boolean updaterInstalled = false;
    boolean tellUserHowToStart = false;
    Vector javaMenus = null;

    CustomMenuInstaller(JExpressInstaller installer, Log errLog) {
        this.installer = installer;
        this.errorLog = errLog;
        javaMenus = new Vector();
        log = new Log("menus");
    }

    public boolean addMenus() {
        boolean ok = okToAddMenus();
        if (ok) {
            addItems();
        }
        log.stopLogging();
        return ok;
    }

    void addItems() {
        if (needUpdater()) installUpdater();
        tellUserHowToStart = getPropertyList().getBooleanProperty("tellUserHowToStart");
        // The flag is read, then cleared in the shared properties. It is put back only after a
        // Windows menu is created, so later tools do not show the start message again.
        getPropertyList().setBooleanProperty("tellUserHowToStart", false);
        String menuName = installer.getProperty("packageName", "Applications");
        PropertyList menus = getPropertyList().getPropertyListProperty("menus");
        Enumeration enumeration = menus.propertyNames();
        while (enumeration.hasMoreElements()) {
            String name = (String)enumeration.nextElement();
            String propsString = menus.getProperty(name);
            if (propsString != null) {
                logMessage("---- start menu ----");
                PropertyList props = new PropertyList();
                props.fromString(propsString);

                boolean menuOkToInstall = true;
                if (menuOkToInstall(props)) {
                    addItem(menuName, props);
                }
                logMessage("---- end menu ----");
            }
            TimeSharer.yield();
        }

        // for multi-menu installs, create the updater menu just once
        //  and record any java menus to be updated
        if (needUpdater()) {
            createUpdateOnDemandMenu(menuName);
            Enumeration jEnum = javaMenus.elements();
            if (jEnum.hasMoreElements()) {
                addJavaMenusToUpdater();
            }
        }
    }

    // return false to skip the current menu
    boolean menuOkToInstall(PropertyList props) {
        boolean menuOk = true;
        String name = "";
        String longName = props.getProperty("longName", "").trim();
        String shortName = props.getProperty("shortName", "").trim();
        if (OS.isWindows()) {
            if (longName.length() > 0) {
                name = longName;
            }
            else {
                menuOk = false;
                logMessage(shortName + " does not include a long name so it won't be installed on Windows.");
            }
        }
        else {
            if (shortName.length() > 0) {
                name = shortName;
            }
            else {
                menuOk = false;
                logMessage(longName + " does not include a short name so it won't be installed on this OS.");
            }
        }

        // The match is checked when the name test passed and there are several file groups or
        // components, or this is a multi-dir install.
        if (menuOk && (    (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents())
            ||  (CustomInstaller.multipleDirInstall()))) {

            String installType = getPropertyList().getProperty("installType", "").trim();
            String associatedInstallType = props.getProperty("associatedInstallType", "").trim();
            if ((installType.length() > 0) && (associatedInstallType.length() > 0)) {
                // Both values must be non-empty to compare. The match is exact and case-sensitive
                // after trimming.
                menuOk = installType.equals(associatedInstallType);
                if (menuOk) {
                    // so that the found file group can redefine the application directory
                    if (JExpressInstaller.getInstaller().isServlet()) {
                        // For servlets, each named menu may carry its own
                        // "applicationDirectory<name>". It replaces the shared application
                        // directory for the menus that follow.
                        String dirPath = (String)getPropertyList().getProperty("applicationDirectory" + name);
                        getPropertyList().setProperty("applicationDirectory", dirPath);
                    }
                }
                else {
                    logMessage(name + " is not associated with the install type: " + installType + ". It is associated with: " + associatedInstallType);
                }
            }
            else if (JExpressInstaller.getInstaller().isServlet()) {
                // the user must choose what's installed for multi-dir install or multi-file-group
                //  servlets, so don't create a menu for all possibilities.
                menuOk = false;
            }
        }

        return menuOk;
    }

    void addItem(String menuName, PropertyList props) {
        final boolean UseJavaConsole = false;
        String dir = getApplicationDirectory();
        String guiCommandPrefix = getCommandPrefix(dir, getClasspath(), UseJavaConsole);
        String consoleCommandPrefix = getCommandPrefix(dir, getClasspath(), true);
        String commandPrefix = guiCommandPrefix;

        String longName = props.getProperty("longName");
        String shortName = props.getProperty("shortName");

        boolean useJavaCommandPrefix = getUseJavaCommandPrefix(props);
        boolean useJavaConsole = getUseJavaConsole(props);
        boolean useSwing = getUseSwing(props);
        String executableFile = getExecutableFile(props);
        String commandLineArguments = getCommandLineArguments(props);
        String iconName = props.getProperty("iconFilename");

        if (needUpdater()) {
            saveUpdaterMenuSettings(useJavaConsole, useSwing);
            // When updating on every startup, Java menus run the updater class, which always uses
            // the GUI. Swing is forced on after the menu's own settings are saved for the updater.
            if (installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup")) {
                if (useJavaCommandPrefix) {
                    useSwing = true;
                }
            }
        }

        if (useJavaConsole) {
            commandPrefix = consoleCommandPrefix;
        }
        else {
            commandPrefix = guiCommandPrefix;
        }

        // Convert the relative icon file name to a full path. Note that
        //  the icon file may not exist yet.
        String iconFilename;
        if ((iconName == null) || (iconName.length() <= 0)) {
            iconFilename = ""; // no icon
            logMessage("No icon file specified for menu");
        }
        else {
            // Browse and Jlauncher use forward slashes in file names, so substitute
            //	the backslashes and forward slashes for the appropriate OS's
            //	file separator character.
            iconName = iconName.replace('/', File.separatorChar);
            iconName = iconName.replace('\\', File.separatorChar);
            File iconFile = new File(iconName);
            iconFilename = dir + File.separator + iconFile.getName();
            logMessage("Path to local icon basename: " + iconFilename);
        }

        String startDir = dir;
        if (executableFile != null) {
            // substitute
            executableFile = executableFile.replace('/', File.separatorChar);
            executableFile = executableFile.replace('\\', File.separatorChar);
            String exec = props.getProperty("executableFile", "");
            exec = exec.replace('/', File.separatorChar);
            exec = exec.replace('\\', File.separatorChar);
            // A path counts as full if it has a drive letter (':' at index 1, e.g. "C:\x.exe") or
            // starts with a separator. In that case no start dir is set.
            if ((exec.indexOf(':') == 1) || (exec.indexOf(File.separatorChar) == 0)) {
                // the full path is given, so start in the current dir
                startDir = "";
                logMessage("executableFile contains the full path " + exec);
            }
            else {
                // For a relative path with a directory part, e.g. "bin/run.sh", the start dir
                // becomes "<appDir>/bin" and only "run.sh" is kept as the executable. The index
                // comes from the raw property, but the cut is applied to executableFile. When
                // updating on every startup the start dir stays the app dir for the updater.
                int index = exec.lastIndexOf(File.separator);
                if ((index != -1) && !autoupdateEveryStartup(props)) {
                    // +File.separator must be added to create the full path
                    // since dir is the application dir and not the install dir
                    String subDir = exec.substring(0, index);
                    startDir = dir + File.separator + subDir;
                    index = executableFile.lastIndexOf(File.separator);
                    if (index != -1) {
                        executableFile = executableFile.substring(index + 1);
                    }
                }
            }
        }

        logMessage("add menu to folder: " + menuName);
        // The window style is always blank here. Icon paths may name files that are not yet
        // present; getIconFilename extracts them later.
        addMenuItem(menuName, commandPrefix, getClasspath(), dir, startDir, longName, shortName, useJavaCommandPrefix, useJavaConsole, useSwing, executableFile, commandLineArguments, "", iconFilename);
    }

    boolean okToAddMenus() {
        boolean ok;
        ok = true;
        if (needUpdater()) {
            ok = installer.extractFile(getUpdaterJarFilename());
            if (!ok) {
                JExpressInstaller.getInstaller().logError("unable to extract " + getUpdaterJarFilename());
            }
        }
        if (ok) {
            if (OS.isWindows()) {
                windowsOS = new WindowsOS();
                File f = TempFiles.getFile("WinCmds.exe");
                ok = false;
                // An existing WinCmds.exe is accepted even if extraction fails.
                if (installer.extractFile(f.getPath()) || f.exists()) { // go ahead and use it
                    ok = true;
                }
                if (!ok) {
                    JExpressInstaller.getInstaller().logError("unable to extract " + f.getPath());
                }
            }
        }
        return ok;
    }


    void addMenuItem(String menuName, String commandPrefix, String classpath, String installDir, String execDir, String longName, String shortName, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String executableFile, String commandLineArguments, String windowStyle, String iconFilename) {
        if (commandLineArguments != null) {
            String newArguments;

            // substitute the [$AppDir] token with the path to the application's directory
            while (commandLineArguments.indexOf("[$AppDir]") != -1) {
                int index = commandLineArguments.indexOf("[$AppDir]");
                newArguments = commandLineArguments.substring(0, index) +
                                    installDir +
                               commandLineArguments.substring(index + "[$AppDir]".length());
                commandLineArguments = newArguments;
            }

            // substitute the JavaHome token with the actual Java home directory path
            while (commandLineArguments.indexOf(JavaHomeVariable) != -1) {
                int index = commandLineArguments.indexOf(JavaHomeVariable);
                String javaHome = JRE.getJavaHome();
                if (javaHome.endsWith(File.separator)) {
                    int i = javaHome.lastIndexOf(File.separator);
                    javaHome = javaHome.substring(0, i);
                }
                newArguments = commandLineArguments.substring(0, index) +
                                    javaHome +
                               commandLineArguments.substring(index + JavaHomeVariable.length());
                commandLineArguments = newArguments;
            }

            commandLineArguments = commandLineArguments.replace(BackSlash, File.separatorChar);
        }

        // For java double-clickable menu items, remove the ".class" from executables.
        // This is only necessary with Java jvms, but okay to do with all Java-type jvms.
        if (useJavaCommandPrefix && (executableFile != null) && (executableFile.indexOf(ClassExtension) != -1)) {
            String cmdPrefix = commandPrefix.toLowerCase();
            int i = cmdPrefix.indexOf("jre");
            if (i < 0) {
                i = cmdPrefix.indexOf("java");
            }
            if (i >= 0) {
                i = executableFile.lastIndexOf(ClassExtension);
                executableFile = executableFile.substring(0, i);
            }
        }

        // for macs which don't yet have Swing
        int cpIndex = commandPrefix.indexOf("-cp \".\" ");
        if (cpIndex == -1) {  // also check without quotes
            cpIndex = commandPrefix.indexOf("-cp . ");
        }
        if (cpIndex != -1) {
            if (!useSwing) {
                boolean changeDots = true;  // so that the contents of the jar can be accessed
                String newCommand = JRE.adjustJreClasspath(commandPrefix, execDir, changeDots, useSwing);
                if ((newCommand != null) && (newCommand.length() > 0)) {
                    commandPrefix = newCommand;
                }
            }
        }

        if (!commandPrefix.endsWith(" ")) {
            commandPrefix = commandPrefix + ' ';
        }

        // remove leading and trailing spaces
        menuName = menuName.trim();
        installDir = installDir.trim();
        execDir = execDir.trim();
        longName = longName.trim();
        shortName = shortName.trim();

        iconFilename = iconFilename.trim();
        // Browse and Jlauncher use forward slashes in file names, so substitute
        //	the backslashes and forward slashes for the appropriate OS's
        //	file separator character.
        iconFilename = iconFilename.replace('/', File.separatorChar);
        iconFilename = iconFilename.replace('\\', File.separatorChar);

        // executableFile is dereferenced without a null check. A menu
        // without "executableFile" fails here.
        executableFile = executableFile.trim();
        // executableFile has been stored as a Java-like path, so convert to the
        // installer's OS's path.
        executableFile = executableFile.replace('/', File.separatorChar);
        executableFile = executableFile.replace('\\', File.separatorChar);

        commandLineArguments = (commandLineArguments == null) ? "" : commandLineArguments.trim();

        logMessage("OS name is " + System.getProperty("os.name"));
        logMessage("Menu item long name is " + longName);
        logMessage("Menu item short name is " + shortName);
        logMessage("Path to icon basename is " + iconFilename);

        if (OS.isWindows()) {
            if (longName.length() > 0) {
                String windowsIconFilename = getIconFilename(iconFilename, "ico", execDir);
                addWindowsMenuItem(menuName, commandPrefix, installDir, execDir, longName, useJavaCommandPrefix, useJavaConsole, useSwing, executableFile, commandLineArguments, windowsIconFilename);

                // the installer showed the message box if needed when creating
                //  the menu. now don't do it again for uninstaller, patcher, or Java
                //  launcher that may run later.
                getPropertyList().setBooleanProperty("tellUserHowToStart", tellUserHowToStart);
            }
        }

        else if (shortName.length() > 0) {
            logMessage("OS is " + System.getProperty("os.name"));
            boolean buildUnixLauncher = false;
            if (OS.isMac()) {
                // use mac os-specific launcher if possible
                if (useJavaCommandPrefix && useJavaConsole) {
                    buildUnixLauncher = true;
                }
                else {
                    // Java MRJ apps must be launched with with open command
                    buildUnixLauncher = false;
                }
            }
            else {
                buildUnixLauncher = true;
            }

            if (buildUnixLauncher) {
                if (!OS.isMac()) {
                    // for kde's icon
                    iconFilename = getKdeIconFilename(iconFilename, execDir);
                }

                UnixOS unixOS = new UnixOS(log);
                unixOS.setLaunchDirName(installDir);
                unixOS.addLaunchScript(menuName, execDir, longName, shortName, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile, commandLineArguments, iconFilename);

                if (OS.isMac()) {
                    File execFile = new File(execDir, shortName);
                    // A "<shortName>.command" symlink is added next to the script so Finder can
                    // open it in Terminal.
                    File linkFile = new File(execDir, shortName + ".command");
                    unixOS.symbolicallyLinkFile(execFile.getPath(), linkFile.getPath());
                }
            }
            else {
                addMacOsLauncher(menuName, commandPrefix, classpath, installDir, execDir, longName, shortName, useJavaCommandPrefix, useJavaConsole, useSwing, executableFile, commandLineArguments, iconFilename);
            }

            if (useJavaCommandPrefix) {
                File f = new File(execDir, shortName);
                if (f.exists()) {
                    javaMenus.addElement(f.getName());  // keep track of all java menus
                }
            }
        }
    }

    void addMacOsLauncher(String menuName, String commandPrefix, String classpath, String installDir, String execDir, String longName, String shortName, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String executableFile, String commandLineArguments, String iconFilename) {
        boolean changeAppVariable = false;  // [$AppDir]
        boolean changeHomeVariable = true;  // [$JavaHomeDir]
        String launchName = null;

        String macIconFilename = getIconFilename(iconFilename, "icns", execDir);
        String extraJvmParameters = getExtraMacJvmParameters(execDir, changeAppVariable, changeHomeVariable);
        String appInfo = installer.getProperty("packageName", "") + " by " + installer.getProperty("author", "") + " (" + installer.getProperty("packageCopyright", "") + ')';
        String appVersion = installer.getProperty("packageVersion", "");
        String installedBy = JExpressInstaller.getInstaller().installerCreatedBy();

        // fix the mac executable path/classpath
        classpath = classpath.replace('/', File.separatorChar);
        classpath = classpath.replace('\\', File.separatorChar);

        // fix the JVM version requirements for mac
        String jvmVersion = getValidJvmVersion();

        MacOS macOS = new MacOS(log);
        macOS.setLaunchDirName(installDir);
        // The full Mac launcher bundle is built only by installers whose creator string starts
        // with "JExpress Developer". Other installers get a plain launch script.
        if (installedBy.startsWith("JExpress Developer")) {
            launchName = macOS.addMacLauncher(menuName, execDir, longName, shortName, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile, commandLineArguments, macIconFilename, appVersion, classpath, extraJvmParameters, jvmVersion, appInfo, installedBy);
        }
        else {
            launchName = macOS.addLaunchScript(menuName, execDir, longName, shortName, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile, commandLineArguments, macIconFilename, false);
        }

        if (useJavaCommandPrefix) {
            File f = new File(execDir, launchName);
            if (f.exists()) {
                javaMenus.addElement(f.getName());  // keep track of all java menus
            }
        }
    }

    // Info.plist parses a slightly different syntax than the JVM,
    // so read what's in the installer and adjust it so it works
    // better on Macs.
    String getValidJvmVersion() {
        String jvmVersion = "";
        String requiredVersion = installer.getProperty("jvmRequiredVersion", "");
        String minVersion = installer.getProperty("jvmMinVersion", "");
        String maxVersion = installer.getProperty("jvmMaxVersion", "");
        if (requiredVersion.length() > 0) {
            // Apple doesn't support the optional underscore subversion
            //  that's often used by Sun and Linux
            jvmVersion = stripSubversion(requiredVersion);

            // now make sure that Apple's launcher will only launch the app
            //  if the actual JVM version matches the required version exactly
            //  (the normal behavior of a JExpress app, too, by the way).
            int index = jvmVersion.indexOf(".");
            // The second test is never true after indexOf finds a dot. A version with no dot just
            // gets "+". For example, "1.4" has only one dot and becomes "1.4+", while "1.4.2"
            // stays exact.
            if ((index == -1) || (jvmVersion.length() <= index)) {
                jvmVersion = jvmVersion + '+';  // can't restrict both major and minor nos. with '+'
            }
            else {
                index = jvmVersion.substring(index + 1).indexOf(".");
                if (index == -1) {
                    // allow bug fixes, stop at major + minor, no more version numbering
                    jvmVersion = jvmVersion + '+';
                }
            }
        }
        else if (minVersion.length() > 0) {
            // Apple doesn't support the optional underscore subversion
            //  that's often used by Sun and Linux
            jvmVersion = stripSubversion(minVersion);

            if (maxVersion.length() > 0) {
                // The major and minor part of maxVersion, e.g. "1.5." from "1.5.0", is compared
                // with minVersion. Min "1.3.1" with max "1.5" gives "1.3.1+" because the minor
                // versions differ. A max with no dot gives "+".
                int index = maxVersion.indexOf(".");
                if ((index != -1) && (index < maxVersion.length())) {
                    // convert 1.3.1 to 1.3.
                    int minorIndex = maxVersion.indexOf(".", index + 1);
                    maxVersion = (minorIndex != -1) ? maxVersion.substring(0, minorIndex + 1) : maxVersion + '.';
                    if ((minVersion + '.').startsWith(maxVersion)) {
                        // same major version so launch correct JVM if it can be found
                        jvmVersion = jvmVersion + '*';
                    }
                    else {
                        // launch latest JVM if one can be found
                        jvmVersion = jvmVersion + '+';
                    }
                }
                else {
                    jvmVersion = jvmVersion + '+';
                }
            }
            else {
                jvmVersion = jvmVersion + '+';
            }
        }
        else {
            // With no required or minimum version, the installer's own running JVM is the floor.
            // "1.4.2_05" becomes "1.4.2+". The "1.3" default is used only when the property is
            // absent.
            jvmVersion = stripSubversion(System.getProperty("java.version", "1.3")) + '+';
        }
        return jvmVersion;
    }

    String stripSubversion(String fullJvmVersion) {
        // Apple doesn't support the optional underscore subversion
        //  that's often used by Sun and Linux
        String strippedJvmVersion = fullJvmVersion;
        // Everything from the first underscore is cut, e.g. "1.4.2_05" becomes "1.4.2". A string
        // with no underscore is returned unchanged.
        int index = fullJvmVersion.indexOf("_");
        if (index != -1) {
            strippedJvmVersion = fullJvmVersion.substring(0, index);
        }
        return strippedJvmVersion;
    }

    void addWindowsMenuItem(String menuName, String commandPrefix, String installDir, String execDir, String longName, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String executableFile, String commandLineArguments, String iconFilename) {
        boolean needToAddMenu = true;
        logMessage("    menu name " + longName);
        logMessage("  install dir " + installDir);
        logMessage("    start dir " + execDir);
        logMessage("     use Java " + String.valueOf(useJavaCommandPrefix));
        logMessage("  use console " + String.valueOf(useJavaConsole));
        logMessage("    use Swing " + String.valueOf(useSwing));
        logMessage("   cmd prefix " + commandPrefix);
        logMessage("   executable " + executableFile);
        logMessage("     cmd args " + commandLineArguments);
        logMessage("    icon file " + iconFilename);

        File startAppFile = null;
        try {
            // use Java Launcher if the util is available
            startAppFile = TempFiles.getFile("startapp.exe");
            // startapp.exe is used if it already sits in the temp dir or can be pulled from
            // resources. Otherwise startAppFile stays null and the plain WindowsOS menu path below
            // is used.
            if ((startAppFile == null) || (!startAppFile.exists() && !LangUtilities.getResourceAsFile(startAppFile.getPath()))) {
                startAppFile = null;  // use old style installed by WinCmds
            }
        }
        catch (Exception e) {
            logMessage("using old style menus because startapp.exe doesn't exist ");
        }

        // Only Java menu items use the copied-launcher path. If it fails anywhere, needToAddMenu
        // stays true and the plain menu is made below.
        if (useJavaCommandPrefix && (startAppFile != null) && startAppFile.exists()) {
            // Copy startapp.exe as a launcher for this menu item; its settings
            // go into a properties file of its own.

            String menuPrefix = longName;

            // remove spaces from the menu prefix so that we don't have
            // to put it in quotes everywhere
            for (int index = menuPrefix.indexOf(" "); index > -1; index = menuPrefix.indexOf(" ")) {
                menuPrefix = menuPrefix.substring(0, index) + menuPrefix.substring(index + 1);
            }

            File menuFile = null;
            String propertiesFilename = null;
            boolean ok;
            try {
                ok = true;
                menuFile = new File(installDir, menuPrefix + ".exe");
                String menuExecFilename = menuFile.getPath();
                // The first check sees whether "<launcher path> <args>" fits within 120
                // characters. If it does, the args stay on the menu item and the properties file
                // gets none. If it does not, every arg goes into the properties file and the menu
                // item runs the launcher bare. Example: a 40-character path with 90 characters of
                // args comes to 131, so the args go to the file.
                final int MaxWinCommand = 120; // longest command line kept on the menu item
                String menuCommandArgs = menuExecFilename + ' ' + commandLineArguments;
                String propCommandArgs;
                if (menuCommandArgs.length() <= MaxWinCommand) {
                    // all args can go on the menu item's command line
                    menuCommandArgs = commandLineArguments;
                    propCommandArgs = "";
                }
                else {
                    // the menuItem will just run the installed executable
                    menuCommandArgs = "";
                    // the rest of the arguments go into the properties file
                    propCommandArgs = commandLineArguments;
                }

                // start with the Java Launcher exe
                if (menuFile.exists()) {
                    // replace the old with the new
                    menuFile.delete();
                }

                FileSystem.copyFile(startAppFile, menuFile);

                // create the properties file that's specific
                // to this menu item (include the .properties extension)
                propertiesFilename = createPropertiesFile(commandPrefix, installDir, execDir, longName, useJavaCommandPrefix, useJavaConsole, useSwing, executableFile, propCommandArgs, menuPrefix);

                if (propertiesFilename != null) {
                    logMessage("    creating the launcher " + propertiesFilename);

                    // Registers the properties file, not the exe, in javaMenus. On Windows the
                    // updater's "javaMenus" list therefore holds relative paths such as
                    // "JExpress\MyApp.properties". On Unix and Mac the list holds launcher file
                    // names.
                    new StartAppPatcher(errorLog, menuExecFilename, propertiesFilename, installDir);
                    javaMenus.addElement(propertiesFilename);  // keep track of launchers for auto-update
                }
                else {
                    logMessage("    unable to create launcher");
                    ok = false;
                }

                if (ok) {
                    logMessage("  menu folder " + menuName);
                    logMessage("    menu item " + longName);
                    logMessage("  install dir " + installDir);
                    logMessage("   executable " + menuFile.getName());
                    logMessage("    icon file " + iconFilename);

                    // add the args directly to the Start With line
                    windowsOS.addMenuItem(menuName, longName, installDir, menuFile.getName(), menuCommandArgs, "", iconFilename);
                    needToAddMenu = false;
                }
            }
            catch (Exception e) {
                // just use old style menus
            }
        }

        if (needToAddMenu) {
            boolean ok = windowsOS.addMenuItem(menuName, longName, execDir, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile, commandLineArguments, "", iconFilename);

            // make sure that there are no unforeseen problems
            if (ok == false) {
                logMessage(windowsOS.getLastError());
            }
        }
    }

    String createPropertiesFile(String commandPrefix, String installDir, String execDir, String longName, boolean useJavaCommandPrefix, boolean useJavaConsole, boolean useSwing, String executableFile, String commandLineArguments, String menuPrefix) {
        String execFilename = windowsOS.getExecutable(execDir, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile);
        String arguments = windowsOS.getArguments(execDir, useJavaCommandPrefix, useJavaConsole, useSwing, commandPrefix, executableFile, commandLineArguments);

        // force quotes around the filename if there are spaces in the name
        int spaceIndex = executableFile.indexOf(' ');
        // The quoted executableFile is not used after this point. The properties file stores
        // execFilename and arguments from WindowsOS.
        if ((spaceIndex != -1) && !executableFile.startsWith(Quote)) {
            executableFile = Quote + executableFile + Quote;
        }

        logMessage(" product name " + longName);
        logMessage("   executable " + execFilename);
        logMessage("     cmd args " + arguments);

        PropertyList list = new PropertyList();
        list.setProperty("programName", longName);
        list.setProperty("execFilename", execFilename);
        list.setProperty("args", arguments);
        list.setProperty("startDir", execDir);

        File f = new File(installDir, "JExpress");
        f.mkdirs();
        // The returned name is relative to installDir, e.g. "JExpress/MyApp.properties". Callers
        // record it in this form. On a write failure the method returns null.
        String propertiesFilename = "JExpress" + File.separator + menuPrefix + ".properties";
        f = new File(installDir, propertiesFilename);

        try {
            FileOutputStream output = new FileOutputStream(f);
            list.save(output, "Menu for " + longName);
            output.close();
        }
        catch (Exception e) {
            propertiesFilename = null;  // let caller know that it failed
        }

        return propertiesFilename;
    }

    boolean extractIconFile(File f, File directory) {
        JarFile jarFile = null;
        boolean ok = true;
        String jarFilename = installer.getProperty("safePackageName") + "Jex.jar";
        try {
            jarFile = new JarFile(directory, jarFilename);
            jarFile.unarchiveFileToDirectory(f.getName(), directory);
            jarFile.close();
            // Setting jarFile to null marks the jar as closed, so the check below closes it only
            // when an exception stopped the try block early.
            jarFile = null;  // used below to test for exception
            logMessage(f.getName() + " extracted from " + jarFilename + " to " + directory);
        }
        catch (Exception e) {
			// This fallback copies the icon from the installer's resources when the Jex jar is
			// missing or does not hold it. A false return only means neither source had the file.
			if (installer.getResourceAsFile(f.getName(), directory.getPath())) {
	            logMessage(f.getName() + " extracted from resources to " + directory);
			}
			else {
                String message = "Unable to extract " + f.getName() + " from " + jarFilename;
				ok = false;
			}
        }
		if (jarFile != null) {
			try {
				jarFile.close();
			}
			catch (Exception e) {
			}
		}
        return ok;
    }

    boolean needUpdater() {
        boolean update = !installer.getPropertyList().getBooleanProperty("autoupdateNever");
        return update;
    }

    void createUpdateOnDemandMenu(String menuName) {
        // for multi-menu installs, create the updater menu just once
        if (installer.getPropertyList().getBooleanProperty("autoupdateOnDemand")) {
            String dir = getApplicationDirectory();
            String commandPrefix = getCommandPrefix(dir, getUpdaterClasspath());

            File d = new File(dir, "JExpress");
            d.mkdirs();

            String updateIconFilename = "";
            if (OS.isWindows()) {
                updateIconFilename = getIconFilename("jexupd", "ico", dir);
            }
            else if (OS.isMac()) {
                updateIconFilename = getIconFilename("jexupd", "icns", dir);
            }
            else {
                updateIconFilename = getKdeIconFilename("jexupd", dir);
            }
            // if there was not actually an updater icon file, the file name will be empty
            logMessage("update icon filename " + updateIconFilename);

            String updateFilename = "update";
            // On demand will always use the GUI. Autoupdate menus use the GUI also, but
            //	it was a choice by the user
            addMenuItem(menuName, commandPrefix, getUpdaterClasspath(), dir, dir, "Update " + menuName, updateFilename, true, false, true, "com.valbeza.JExpress.Updater.JUpdate", getUpdateOnDemandCommandLineArguments(), "", updateIconFilename);
        }
    }

    void saveUpdaterMenuSettings(boolean useJavaConsole, boolean useSwing) {
        // load the update properties that are already installed (perhaps by another group)
        File toDir = getUpdaterDir();

        // The loaded values merge into the fields already held, so only useJavaConsole and
        // useSwing are changed. The file is saved only if it could be read.
        if (updateProperties == null) {
            updateProperties = new PropertyList();
        }

        if (loadUpdatePropertyList(toDir)) {
            updateProperties.setBooleanProperty("useJavaConsole", useJavaConsole);
            updateProperties.setBooleanProperty("useSwing", useSwing);
            // save
            saveUpdatePropertyList(toDir);
        }
    }

    String getIconFilename(String iconFilename, String iconExtension, String execDir) {
        String fullIconFilename = iconFilename;

        // no icon specified
        if ((fullIconFilename == null) || (fullIconFilename.length() <= 0)) {
            fullIconFilename = "";
        }
        else {
            // The extension is added only if it is missing. "app" becomes "app.ico", while
            // "app.ico" is left unchanged.
            if (!fullIconFilename.endsWith(iconExtension)) {
                fullIconFilename = fullIconFilename + '.' + iconExtension;
            }
            File f = new File(fullIconFilename);
            if (!f.exists()) {
                logMessage("Unable to find icon file: " + fullIconFilename);
                // try the application directory
                File d = new File(execDir);
                extractIconFile(f, d);
                // give it one more try
                f = new File(d, f.getName());
                if (f.exists()) {
                    fullIconFilename = f.getPath();
                }
                else {
                    logMessage("Unable to extract icon file: " + fullIconFilename);
                    fullIconFilename = "";
                }
            }
        }
        logMessage("full icon filename:" + fullIconFilename);
        return fullIconFilename;
    }

    String getKdeIconFilename(String iconFilename, String execDir) {
        // PNG is tried first and XPM is the fallback. An empty result means neither could be found
        // or extracted.
        String kdeIconFilename = getIconFilename(iconFilename, "png", execDir);
        if ((kdeIconFilename == null) || (kdeIconFilename.length() <= 0)) {
            kdeIconFilename = getIconFilename(iconFilename, "xpm", execDir);
        }
        return kdeIconFilename;
    }

    void installUpdater() {
        // The updater is installed at most once per run, even when several menus ask for it. The
        // flag is set even if installation threw.
        if (updaterInstalled == false) {
            try {
                // get the updater's jar file
                File fromFile = TempFiles.getFile(getUpdaterJarFilename());

                // place the updater in its own JExpress directory under the app dir
                File toDir = getUpdaterDir();

                // install the JUpdate jar file
                toDir.mkdirs();
                FileSystem.copyFile(fromFile.getPath(), toDir.getPath());

                // start with fresh properties, then load any that are already installed
                updateProperties = new PropertyList();

                // Existing settings from another group are kept. Empty account fields are written
                // only when there was no control file.
                if (!loadUpdatePropertyList(toDir)) {
                    // account info can be added later
                    updateProperties.setProperty("userName", "");
                    updateProperties.setProperty("password", "");
                }

                // get the jvm parameters and put them into the update properties
                String jvmExtraParameters = installer.getPropertyList().getProperty("installJvmParameters", "");
                jvmExtraParameters = JRE.convertFileSeparator(jvmExtraParameters);
                updateProperties.setProperty("jvmParameters", jvmExtraParameters);

                // get the user classpath if there is one and put it into the update properties
                String userClasspath = installer.getPropertyList().getProperty("installUserClasspath", "");
                userClasspath = JRE.convertFileSeparator(userClasspath);
                userClasspath = userClasspath.replace(';', File.pathSeparatorChar);
                // Both ';' and ':' become the local path separator. On Windows this also changes
                // the drive colon in "C:\lib", so "C:\lib" becomes "C;\lib".
                userClasspath = userClasspath.replace(':', File.pathSeparatorChar);
                updateProperties.setProperty("userClasspath", userClasspath);

                // get the package name and put it into the update properties
                updateProperties.setProperty("packageName", installer.getPropertyList().getProperty("packageName"));

                // get the image name if there is one and put it into the update properties
                File imageFile = new File(installer.getPropertyList().getProperty("installImageFilename", "jexupd.jpg"));
                updateProperties.setProperty("updateImageFilename", imageFile.getName());

                // get the image position and put it into the update properties
                updateProperties.setProperty("updateImagePosition", installer.getPropertyList().getProperty("installImagePosition", "North"));

                // get the buttons position and put it into the update properties
                updateProperties.setProperty("updateButtonsPosition", installer.getPropertyList().getProperty("installButtonsPosition", "South"));

                updateProperties.setBooleanProperty("nativeLookAndFeel", installer.getPropertyList().getBooleanProperty("nativeLookAndFeel", true));
                updateProperties.setBooleanProperty("metalLookAndFeel", installer.getPropertyList().getBooleanProperty("metalLookAndFeel", false));
                updateProperties.setBooleanProperty("customLookAndFeel", installer.getPropertyList().getBooleanProperty("customLookAndFeel", false));

                String themePackFilename = installer.getPropertyList().getProperty("themePackFilename", "");
                if ((themePackFilename != null) && (themePackFilename.length() > 0)) {
                    // copy the theme pack into the updater's directory
                    File fromThemePackFile = new File(installer.getTempDirectory(), themePackFilename);
                    if (fromThemePackFile.exists()) {
                        try {
                            String appDir = (String)installer.getPropertyList().getProperty("applicationDirectory");
                            File f = new File(appDir, "JExpress");
                            File toThemePackFile = new File(f, themePackFilename);
                            FileSystem.copyFile(fromThemePackFile, toThemePackFile);
                            // install the pack file name as installed
                            String themePackPathname = new StringBuffer("JExpress").append(File.separator).append(themePackFilename).toString();
                            updateProperties.setProperty("themePackFilename", themePackPathname);
                        }
                        catch (Exception te) {
                            logMessage("unable to install updater's theme pack " + themePackFilename);
                        }
                    }
                }

                // auto-update custom methods
                updateProperties.setProperty("customBeforeUpdate", installer.getPropertyList().getProperty("customBeforeUpdate", ""));
                updateProperties.setProperty("customAfterGetFileList", installer.getPropertyList().getProperty("customAfterGetFileList", ""));
                updateProperties.setProperty("customAfterFilesCompared", installer.getPropertyList().getProperty("customAfterFilesCompared", ""));
                updateProperties.setProperty("customAfterFilesDownloaded", installer.getPropertyList().getProperty("customAfterFilesDownloaded", ""));
                updateProperties.setProperty("customAfterUpdate", installer.getPropertyList().getProperty("customAfterUpdate", ""));

                // which files are text?
                updateProperties.setProperty("textFileExtensions", installer.getPropertyList().getProperty("textFileExtensions", ""));

                // save the info to the updater's directory
                saveUpdatePropertyList(toDir);
            }
            catch (Exception e) {
                installer.logException(this, "Unable to install auto-update.", e);
            }
            updaterInstalled = true;
        }
    }

    // Read the update control file from this installer's app dir and store
    // the data locally. (Installing an additional JEx group
    // shouldn't wipe out the existance of the other groups
    // so load the pre-existing control file.)
    private final boolean loadUpdatePropertyList() {
        boolean ok = loadUpdatePropertyList(getUpdaterDir());
        return ok;
    }

    private final boolean loadUpdatePropertyList(File toDir) {
        boolean ok = false;

        try {
            FileInputStream in = new FileInputStream(updatePropertiesFilename(toDir));
            // A FileInputStream constructor never returns null, so a missing file goes to the
            // catch block and returns false.
            if (in != null) {
                updateProperties.load(in);
                in.close();
                ok = true;
            }
        }
        catch (Exception pe) {
            ok = false;
        }
        return ok;
    }

    // Store the local control file data for the current group.
    public boolean saveUpdatePropertyList() {
        boolean ok = saveUpdatePropertyList(getUpdaterDir());
        return ok;
    }

    public boolean saveUpdatePropertyList(File toDir) {
        boolean ok = false;

        String updateFilename = updatePropertiesFilename(toDir);
        try {
            FileOutputStream out = new FileOutputStream(updateFilename);
            updateProperties.save(out, "JExpress Update Properties");
            out.close();
            ok = true;
        }
        catch (Exception e) {
            ok = false;
            logMessage("unable to save update properties " + updateFilename);
        }

        return ok;
    }

    private final File getUpdaterDir() {
        File toDir = null;
        try {
            toDir = new File(getApplicationDirectory(), "JExpress");
        }
        catch (Exception e) {
            installer.logException(this, "Unable to install auto-update.", e);
        }
        return toDir;
    }

    private final String updatePropertiesFilename(File toDir) {
        File f = new File(toDir, "update.control");
        return f.getPath();
    }

    private final void addJavaMenusToUpdater() {
        String listOfFilenames = "";
        Enumeration enumeration = javaMenus.elements();
        while (enumeration.hasMoreElements()) {
            if (listOfFilenames.length() > 0) {
                listOfFilenames = listOfFilenames + ',';
            }
            String filename = (String)enumeration.nextElement();
            listOfFilenames = listOfFilenames + filename;
        }

        // save the current updater menu info
        // so it's preserved after this install
        if (loadUpdatePropertyList()) {
            updateProperties.setProperty("javaMenus", listOfFilenames);
            saveUpdatePropertyList();
        }
    }

    private final String getCommandPrefix(String appDir, String classpath) {
        final boolean UseJavaConsole = false;
        return getCommandPrefix(appDir, classpath, UseJavaConsole);
    }

    private final String getCommandPrefix(String appDir, String classpath, boolean useJavaConsole) {
        String jvmCommandName = installer.getProperty("jvmCommandName", "");
        logMessage("jvm command name is " + jvmCommandName);
        String executable = JRE.getNativeExecutable(jvmCommandName, useJavaConsole);
        logMessage("executable is " + executable);
        if (OS.isWindows()) {
            // The Windows short (8.3) path is used when available so that the JVM path needs no
            // quotes. The original is kept if the lookup fails.
            String execCommand = windowsOS.getAncientShortPath(executable);
            if ((execCommand != null) && (execCommand.length() > 0)) {
                executable = execCommand;
            }
        }

        boolean changeAppVariable = true;
        boolean changeHomeVariable = true;
        String extraJvmParameters = getExtraJvmParameters(appDir, changeAppVariable, changeHomeVariable);

        // The classpath is quoted only when it contains a space and no quote. A classpath that is
        // partly quoted is left as it is.
        if (classpath.indexOf(" ") != -1) {
            if (classpath.indexOf(Quote) == -1) {
                classpath = Quote + classpath + Quote;  // only add quotes if there are none
            }
        }
        if (executable.indexOf(" ") != -1) {
            if (!executable.startsWith(Quote)) {
                executable = Quote + executable + Quote;
            }
        }

        // The prefix always ends in a space, and extraJvmParameters is either empty or ends in
        // one. Example: java -Xmx64m -cp "C:\My App\a.jar" .
        String commandPrefix = executable + ' ' + extraJvmParameters + "-cp " + classpath + ' ';
        return commandPrefix;
    }

    String getExtraJvmParameters(String appDir, boolean changeAppVariable, boolean changeHomeVariable) {
        String extraJvmParameters = installer.getProperty("installJvmParameters", "");
        if (extraJvmParameters.length() > 0) {
            if (!extraJvmParameters.endsWith(" ")) {
                extraJvmParameters = extraJvmParameters + ' ';
            }

            // substitute the [$AppDir] token with the path to the application's directory
            if (changeAppVariable) {
                while (extraJvmParameters.indexOf("[$AppDir]") != -1) {
                    int index = extraJvmParameters.indexOf("[$AppDir]");
                    String newArguments = extraJvmParameters.substring(0, index) +
                                       appDir +
                                       extraJvmParameters.substring(index + "[$AppDir]".length());
                    extraJvmParameters = newArguments;
                }
            }

            if (changeHomeVariable) {
                String javaHome = JRE.getJavaHome();
                // javaHome is forced to end with a separator here, and the loop below removes it
                // again before the first substitution. A token followed by a path then gets
                // exactly one separator, e.g. "/usr/java/" becomes "/usr/java", and
                // "[$JavaHomeDir]/lib" becomes "/usr/java/lib".
                if (!javaHome.endsWith(File.separator)) {
                    javaHome = javaHome + File.separator;
                }
                logMessage("javaHome is " + javaHome);

                // substitute the JavaHome token with the actual Java home directory path
                while (extraJvmParameters.indexOf(JavaHomeVariable) != -1) {
                    int index = extraJvmParameters.indexOf(JavaHomeVariable);
                    if (javaHome.endsWith(File.separator)) {
                        int i = javaHome.lastIndexOf(File.separator);
                        javaHome = javaHome.substring(0, i);
                    }
                    String newArguments = extraJvmParameters.substring(0, index) +
                                       javaHome +
                                       extraJvmParameters.substring(index + JavaHomeVariable.length());
                    extraJvmParameters = newArguments;
                }
            }

            extraJvmParameters = JRE.convertFileSeparator(extraJvmParameters);
        }
        return extraJvmParameters;
    }

    /**
     * The shared [$AppDir] pass runs first, and this caller passes changeAppVariable=false. That
     * leaves "[$AppDir]" in place so the loop below can turn it into "$APP_PACKAGE/..", the
     * launcher's own variable. Passing true here would bake in the install path.
     */
    String getExtraMacJvmParameters(String appDir, boolean changeAppVariable, boolean changeHomeVariable) {
        String extraJvmParameters = getExtraJvmParameters(appDir, changeAppVariable, changeHomeVariable);

        if (extraJvmParameters.length() > 0) {

            if (!extraJvmParameters.endsWith(" ")) {
                extraJvmParameters = extraJvmParameters + ' ';
            }

            // substitute the [$AppDir] token with the path to the application's directory
            while (extraJvmParameters.indexOf("[$AppDir]") != -1) {
                // for mac launcher, use the launcher's variable for the app package's dir
                int index = extraJvmParameters.indexOf("[$AppDir]");
                String newArguments = extraJvmParameters.substring(0, index) +
				                   "$APP_PACKAGE/.." +
                                   extraJvmParameters.substring(index + "[$AppDir]".length());
                extraJvmParameters = newArguments;
            }
        }

        return extraJvmParameters;
    }

    String getClasspath() {
        String classpath;
        if (installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup")) {
            classpath = getUpdaterClasspath();
            logMessage("classpath with auto-update is " + classpath);
        }
        else {
            classpath = installer.getUserClasspath();
            logMessage("classpath is " + classpath);
        }
        return classpath;
    }

    // relative to the application directory
    String getUpdaterClasspath() {
        // This path is relative, "./JExpress/JExpressUpdater.jar", so it works only when the
        // command starts in the application directory.
        return "." + File.separator + "JExpress" + File.separator + getUpdaterJarFilename();
    }

    String getCurrentDir() {
        String currentDir = getApplicationDirectory();
        if (OS.isWindows()) {
            currentDir = windowsOS.getAncientShortPath(currentDir);
        }
        // The path is quoted if it still contains spaces, e.g. when no Windows short path exists
        // or on other platforms.
        if (currentDir.indexOf(" ") != -1) {
            currentDir = Quote + currentDir + Quote;
        }
        return currentDir;
    }

    boolean getUseJavaCommandPrefix(PropertyList props) {
        boolean useJavaPrefix = props.getBooleanProperty("useJavaCommandPrefix");
        return useJavaPrefix;
    }

    boolean getUseJavaConsole(PropertyList props) {
        final boolean DefaultUseJavaConsole = false;
        boolean useJavaConsole = props.getBooleanProperty("useJavaConsole", DefaultUseJavaConsole);
        return useJavaConsole;
    }

    boolean getUseSwing(PropertyList props) {
        final boolean DefaultUseSwing = true;
        boolean useSwing = props.getBooleanProperty("useSwing", DefaultUseSwing);
        return useSwing;
    }

    // true if a Java menu item should start through the updater
    boolean autoupdateEveryStartup(PropertyList props) {
        boolean z = false;
        if (installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup") == true) {
            if (getUseJavaCommandPrefix(props) == true) {
                z = true;
            }
        }
        return z;
    }

    String getExecutableFile(PropertyList props) {
        String exec;
        if (autoupdateEveryStartup(props)) {
            exec = "com.valbeza.JExpress.Updater.JUpdate";
        }
        else {
            exec = props.getProperty("executableFile");
        }
        return exec;
    }

    String getCommandLineArguments(PropertyList props) {
        String args;
        if (autoupdateEveryStartup(props)) {
            args = getUpdateEveryStartupCommandLineArguments(props);
        }
        else {
            args = props.getProperty("commandLineArguments");
        }
        return args;
    }

    String getUpdateOnDemandCommandLineArguments() {
        String updateUrl = installer.getProperty("downloadUrl");
        if (!updateUrl.endsWith("/")) {
            updateUrl = updateUrl + '/';
        }
        updateUrl = updateUrl + "updates";
        // spaces may be embedded
        if (updateUrl.indexOf(" ") != -1) {
            updateUrl = Quote + updateUrl + Quote;
        }

        return getCurrentDir() + ' ' + updateUrl;
    }

    String getUpdateEveryStartupCommandLineArguments(PropertyList props) {
        String arguments = props.getProperty("commandLineArguments", "");
        String executableFile = props.getProperty("executableFile");
        if (executableFile.indexOf(" ") != -1) {
            executableFile = Quote + executableFile + Quote;
        }

        // The updater gets the app dir, the update URL, the real executable (quoted if it has
        // spaces) and then the menu's own arguments. A missing commandLineArguments adds
        // nothing.
        return getUpdateOnDemandCommandLineArguments() + ' ' + executableFile + ' ' + arguments;
    }

    String getUpdaterJarFilename() {
        return "JExpressUpdater.jar";
    }

    String getApplicationDirectory() {
        return (String)installer.getProperty("applicationDirectory");
    }

    PropertyList getPropertyList() {
        return installer.getPropertyList();
    }

    void logMessage(String message) {
        log.write(message);
    }
}
