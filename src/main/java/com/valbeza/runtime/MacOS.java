/*
 * Builds Mac OS X launchers for an installed program: either a plain .command shell script written
 * through UnixMenu, or an .app bundle that holds a copied script or a Java stub plus an Info.plist
 * filled in from a template. Callers fill the instance fields through the setters, then call
 * addLaunchScript or addMacLauncher. addMacLauncher builds the Contents tree, copies the icon,
 * PkgInfo and executable, rewrites the plist placeholders, can link the result onto the Desktop
 * and into /Applications, and records the launcher path in CommandMap. Log and UnixMenu are
 * static, so each constructor call replaces them for every instance, and static helpers such as
 * getDesktopDirectory need one constructed first. Errors go to the log and into the shared
 * LangUtilities error state, and a failed bundle build deletes its half-made .app directory and
 * returns null.
 */
package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
    MacOS:
    This class adds Mac applications (aka "launch scripts") and icons.
*/
public class MacOS {

    /**
     * addDesktopLink also links into this folder unless the source directory path already starts
     * with this exact string.
     */
    public final static String MacAppDir = "/Applications";
    public final static String MacOSLogFilename = "maccmds";
    public final static String LaunchScriptExtension = ".command";
    public final static String MacAppDirExtension = ".app";
    /**
     * Classpath entries that already start with MacAppPackage are kept as they are. Other relative
     * entries get MacAppVariable as a prefix. The Java plist's working dir also becomes
     * MacAppVariable when it equals the install dir.
     */
    public final static String MacAppPackage = "$APP_PACKAGE/";
    public final static String MacAppVariable = "$APP_PACKAGE/..";
    public final static String ContentsDirName = "Contents";
    public final static String MacOsDirName = "MacOS";
    public final static String ResourcesDirName = "Resources";
    public final static String JavaDirName = "Java";
    public final static String InfoPropertyFilename = "Info.plist";
    public final static String PackageIconFilename = "mac-installer.icns";
    public final static String InfoJavaTemplateFilename = "InfoJavaTemplate.plist";
    public final static String InfoAppTemplateFilename = "InfoAppTemplate.plist";
    public final static String PackageInfoFilename = "PkgInfo";
    /**
     * These tag markers let addClasspath find where the ClassPath array in the Java plist template
     * ends. A line containing any closing or key marker stops its copy loop.
     */
    public final static String ClasspathTemplate = "<key>ClassPath</key>";
    public final static String KeyTemplate = "<key>";
    public final static String EndKeyTemplate = "</key>";
    public final static String ArrayTemplate = "<array>";
    public final static String EndArrayTemplate = "</array>";
    public final static String StringTemplate = "<string>";
    public final static String EndStringTemplate = "</string>";
    public final static String DictTemplate = "<dict>";
    public final static String EndDictTemplate = "</dict>";
    public final static String StringIndent = "            ";

    public final static String PlatformName = "MacOsX";
    public final static String JavaVersionsDir = "/System/Library/Frameworks/JavaVM.framework/Versions";

    private final static boolean debugging = false;

    private final static String DesktopSubdirectory = "Desktop";
    private final static String BlankString = "";
    /**
     * Static and set by the constructors, so every instance shares the most recently created log
     * and UnixMenu.
     */
    private static UnixMenu unixMenu;
    private static Log log;

    /**
     * This is the fallback icon. It is extracted as a resource into the temp directory when the
     * configured icon can't be copied into the bundle.
     */
    private final static String DefaultJavaIconFilename = "JavaApp.icns";
    private final static String JavaApplicationStubFilename = "JavaApplicationStub";
    private final static String JavaAppStubFilename = "JavaAppStub";

    /**
     * copyJavaStub saves whichever Java stub it finds under this name inside Contents/MacOS.
     */
    private final static String StartJavaAppExec = "JavaApp.bin";

    /**
     * The chosen script is copied into the bundle under the short name. runAsAdmin switches to
     * JavaAdminAppScript, which also needs JavaAdminBin copied beside it.
     */
    private final static String JavaAppScript = "JavaApp.command";
    private final static String JavaAdminAppScript = "JavaAdminApp.command";

    private final static String JavaAdminBin = "JavaAdmin.bin";

    private static final String LanguageProjectExtension = ".lproj";

    /**
     * copyJavaStub looks here first for the system JavaApplicationStub and falls back to the
     * bundled stub.
     */
    private static final String DefaultFrameworkDir = JavaVersionsDir + "/A/Resources/MacOS";

    /**
     * These are the placeholders in the plist templates. Each template line gets at most one of
     * them replaced: the first match in the order the modify methods test them.
     */
    private final static String JavaAppStubTemplate = "JEX_JavaAppStub";

    private final static String LaunchScriptTemplate = "JEX_LaunchScript";
    private final static String MenuIconNameTemplate = "JEX_MenuIconName";
    private final static String MenuLongNameTemplate = "JEX_MenuLongName";
    private final static String PackageVersionTemplate = "JEX_PackageVersion";
    private final static String PackageCopyrightTemplate = "JEX_PackageCopyright";
    private final static String InstalledByTemplate = "JEX_InstalledBy";

    private final static String JvmVersionTemplate = "JEX_JvmVersion";
    private final static String WorkingDirTemplate = "JEX_WorkingDir";
    private final static String MenuExecutableFileTemplate = "JEX_MenuExecutableFile";
    private final static String MenuCommandLineArgumentsTemplate = "JEX_MenuCommandLineArguments";
    private final static String InstallJvmParametersTemplate = "JEX_InstallJvmParameters";

    private final static String LibrarySubdirectory = "Library";
    private final static String PreferencesSubdirectory = "Preferences";

    private final static String LoginWindowFilename = "loginwindow.plist";

    /**
     * Stays null until createSubfolders records a directory it had to make.
     */
    private List createdDirs = null;

    /**
     * String fields start empty rather than null, so the length checks in the setters and builders
     * work before anything has been set.
     */
    private String installDir = BlankString;
    private String workingDir = BlankString;
    private String launchDirName = BlankString;
    private String submenu = BlankString;
    private String longName = BlankString;
    private String shortName = BlankString;
    private String executableFile = BlankString;
    private String commandLineArguments = BlankString;
    private String iconFilename = BlankString;
    private boolean runAsAdmin = false;
    private boolean allUsers = false;

    /**
        MacOS():
        Construct MacOS
    */
    public MacOS() {
        // Opens a log under the maccmds name. Because log and unixMenu are static, this replaces
        // them for instances that already exist too.
        log = new Log(MacOSLogFilename);
        unixMenu = new UnixMenu(log);
    }

    /**
        MacOS(log):
        Construct MacOS
    */
    public MacOS(Log log) {
        // Shares the caller's log. The field is static, so this also changes the log used by every
        // other MacOS instance, and a fresh UnixMenu is built around it.
        MacOS.log = log;
        unixMenu = new UnixMenu(MacOS.log);
    }

    /**
        getDesktopDirectory():

        @return A filesystem path to the Desktop directory.
    */
    public static String getDesktopDirectory() {
        String desktopDirName = DesktopSubdirectory;
        // A home directory that doesn't exist falls back to the bare relative name "Desktop". For
        // example, home /Users/kim gives /Users/kim/Desktop.
        File userHome = new File(System.getProperty("user.home"));
        if (userHome != null && userHome.exists()) {
            File desktopDir = new File(userHome, DesktopSubdirectory);
            desktopDirName = desktopDir.getPath();
        }
        else {
            // Relies on the static log set by a constructor, so a MacOS must have been created
            // before this static method is called.
            log.write("Unable to get the user's home directory");
            log.write("and therefore unable to get the desktop dir");
        }
        return desktopDirName;
    }

    /**
        isError():

        @return true if this class as an error.
    */
    public static boolean isError() {

        // Error state lives in LangUtilities, so it is shared with every class that records errors
        // there rather than kept per MacOS instance.
        return LangUtilities.isError();
    }

    /**
        getLastException()

        @return The last exception this class had.
    */
    public static Exception getLastException() {

        return LangUtilities.getLastException();
    }

    /**
        getLastError():
        Get the last error message.

        @return the last error message
    */
    public static String getLastError() {

        return LangUtilities.getLastError();
    }

    /**
        clearError():
        Clear any error message we hold.
    */
    public static void clearError() {
        // Clears the shared LangUtilities state, which also drops errors recorded there by other
        // classes.
        LangUtilities.clearError();
    }

    /**
        Set the path to the submenu.
        @param submenu Submenu path.
    */
    public void setSubmenu(String submenu) {

        // Slashes become the platform separator. A null submenu throws NullPointerException here,
        // because replace is called on it.
        this.submenu = submenu.replace('/', File.separatorChar);
    }

    /**
        setInstallDir():
        Set the install directory. This can be different from the working dir, but default is the same.
        @param installDir The path to where this package will be installed.
    */
    public void setInstallDir(String installDir) {
        this.installDir = installDir;
        // Whichever of install dir and working dir is set first also fills the other while that
        // one is still empty. For example, setInstallDir("/opt/app") alone makes both /opt/app,
        // and a later setWorkingDir("/tmp") changes only the working dir.
        if (workingDir == null  ||  workingDir.length() <= 0) {
            workingDir = this.installDir; //make them consistent
        }
    }

    /**
        setWorkingDir():
        Set the working directory. This can be different from the install dir, but default is the same.
        @param workingDir The path to where this package will work.
    */
    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
        // Mirror of setInstallDir: it fills installDir only when installDir is still empty.
        if (installDir == null  ||  installDir.length() <= 0) {
            installDir = this.workingDir; //make them consistent
        }
    }

    /**
        setLaunchDirName():
        Set the launch directory name.

        @param launchDirName
    */
    public void setLaunchDirName(String launchDirName) {
        this.launchDirName = launchDirName;
        // Forwarded at once to the shared UnixMenu. addLaunchScript later overwrites that UnixMenu
        // value with installDir.
        unixMenu.setLaunchDirName(launchDirName);
    }

    /**
        Set the long name the user will see, such as "My Program for My Company".
        @param longName Long name.
    */
    public void setLongName(String longName) {
        this.longName = longName;
    }

    /**
        Set the short name.
        @param shortName Short name.
    */
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
        Set the name/path of the executable file.
        @param executableFile  executable file.
    */
    public void setExecutableFile (String executableFile) {

        this.executableFile = executableFile;
    }

    /**
        Set the arguments (if any) to pass to the main executable.
        @param commandLineArguments Arguments to pass to the main executable.
    */
    public void setCommandLineArguments(String commandLineArguments) {

        this.commandLineArguments = commandLineArguments;
    }

    /**
        setRunAsAdmin():
        Set run as an admin to true or false.

        @param runAsAdmin boolean indicating whether or not to run as an admin
    */
    public void setRunAsAdmin(boolean runAsAdmin) {
        this.runAsAdmin = runAsAdmin;
    }

    /**
        setAllUsers():
        Set allUsers as true (so we install in /Applications and /usr/bin) or false (so we install under user's "Applications" folder.)

        @param allUsers boolean indicating whether or not to install for all users
    */
    public void setAllUsers(boolean allUsers) {
        this.allUsers = allUsers;
    }

    /**
        setIconFilename():
        Set the icon filename.

        @param iconFilename
    */
    public void setIconFilename(String iconFilename) {
        this.iconFilename = iconFilename;
    }

    /**
        addLaunchScript():
        Add the member variables as a launch script.

        @return the name of the installed launch script
    */
    public String addLaunchScript() {
        // Plain script with no Java launcher, no login item, an empty display name and no desktop
        // link.
        return addLaunchScript(false, false, BlankString, false);
    }

    /**
        addLaunchScript():
        Add the member variables as a launch script, and optionally a desktop icon.

        @return the name of the installed launch script
    */
    public String addLaunchScript(boolean javaLauncher, boolean installAsLoginItem, String displayName, boolean addDesktopLink) {

        // The result is discarded. Where the script goes is left to UnixMenu, which is given
        // installDir as its launch dir below.
        getLaunchScriptDir();

        String unixShortName = shortName;
        // For example, shortName "tool" becomes "tool.command", while a name already ending in
        // .command is kept as it is. The field itself is not changed here.
        if (!shortName.endsWith(LaunchScriptExtension)) {
            unixShortName = this.shortName + LaunchScriptExtension;
        }
        log.write("unix launch script name: " + unixShortName);

        // Every setting is copied into the shared UnixMenu just before it writes the script,
        // because that object may still hold values from an earlier call or another instance.
        // Working dir and launch dir both receive installDir.
        unixMenu.setSubmenu(submenu);
        unixMenu.setInstallDir(installDir);
        unixMenu.setWorkingDir(installDir);
        unixMenu.setLaunchDirName(installDir);
        unixMenu.setLongName(longName);
        unixMenu.setShortName(unixShortName);
        unixMenu.setExecutableFile(executableFile);
        unixMenu.setCommandLineArguments (commandLineArguments);
        unixMenu.setIconFilename(iconFilename);
        unixMenu.setRunAsAdmin(runAsAdmin);
        unixMenu.setAllUsers(allUsers);
        // The three trailing flags are passed as false. Any desktop link is made by this class
        // below instead.
        unixMenu.addLaunchScript(javaLauncher, installAsLoginItem, displayName, false, false, false);

        if (addDesktopLink) {
            // Links installDir/tool.command into ~/Desktop under longName. Unless installDir
            // begins with /Applications, it is also linked there under the same name.
            addDesktopLink(installDir, unixShortName, longName);
        }
        else {
            log.write("No desktop icon created for " + unixShortName);
        }

        return unixShortName;
    }

    /**
        addMacLauncher():

        @return the name of the new Mac launcher (not the file system path)
     */
    public String addMacLauncher(boolean javaApp, boolean installAsLoginItem, String displayName, String idealVersion, String idealClasspath, String idealJvmParameters, String idealJvm, String idealCopyright, String fancyDescription) {

        // Defaults addDesktopLink to true.
        return addMacLauncher(javaApp, installAsLoginItem, displayName, idealVersion, idealClasspath, idealJvmParameters, idealJvm, idealCopyright, fancyDescription, true);
    }

    /**
        addMacLauncher():

        @return the name of the new Mac launcher (not the file system path)
     */
    public String addMacLauncher(boolean javaApp, boolean installAsLoginItem, String displayName, String idealVersion, String idealClasspath, String idealJvmParameters, String idealJvm, String idealCopyright, String fancyDescription, boolean addDesktopLink) {

        // Defaults useRelativePaths to false.
        return addMacLauncher(javaApp, installAsLoginItem, displayName, idealVersion, idealClasspath, idealJvmParameters, idealJvm, idealCopyright, fancyDescription, addDesktopLink, false);
    }

    /**
        addMacLauncher():

        @return the name of the new Mac launcher (not the file system path)
     */
    public String addMacLauncher(boolean javaApp, boolean installAsLoginItem, String displayName, String idealVersion, String idealClasspath, String idealJvmParameters, String idealJvm, String idealCopyright, String fancyDescription, boolean addDesktopLink, boolean useRelativePaths) {

        boolean ok = false;
        // Used for the bare script. It is linked from here when the app bundle can't be built, and
        // its standalone copy here is deleted once the bundle exists.
        String launchScriptDir = getLaunchScriptDir();

        //strip off .command extension
        if (shortName.endsWith(LaunchScriptExtension)) {
            // Strips the extension from the field itself, so the change lasts for later calls:
            // "tool.command" becomes "tool". The idx > 0 test leaves a name that is only
            // ".command" untouched.
            int idx = shortName.lastIndexOf('.');
            if (idx > 0) {
                shortName = shortName.substring(0, idx);
            }
        }

        //Create a (separate) directory?
        String launcherName = BlankString;
        if (javaApp) {
            // Returns the bundle directory name, such as "My Tool.app", or null when building
            // failed and the partial bundle was removed.
            launcherName = createJavaAppLauncher(idealVersion, idealClasspath, idealJvmParameters, idealJvm, idealCopyright, fancyDescription, addDesktopLink);
            ok = true;
        }
        //Or use a script?
        else {
            // A plain script is written first, without a desktop link, so it can be copied into
            // the bundle. The returned name carries the .command extension.
            launcherName = addLaunchScript(javaApp, installAsLoginItem, displayName, false);
            if (launcherName != null  &&  launcherName.length() > 0) {
                // Set before createAppLauncher because modifyInfoProperties fills the
                // JEX_LaunchScript placeholder from this field. That way the plist names the
                // script that was just written.
                executableFile = launcherName;
                String appName = createAppLauncher(launcherName, idealVersion, idealCopyright, addDesktopLink);
                // Bundle creation failed, so the standalone script stays where UnixMenu put it and
                // is linked instead.
                if (appName == null  ||  appName.length() <= 0) {
                    if (addDesktopLink) {
                        addDesktopLink(launchScriptDir, launcherName, longName);
                    }
                    else {
                        log.write("No desktop icon created for " + longName);
                    }
                }
                else {
                    ok = true;
                    //Delete shell launcher and use the app version instead
                    (new File(launchScriptDir, launcherName)).delete();
                    // The bundled copy sits three levels below installDir, so its dir= line must
                    // be rewritten to find the install dir relative to its own location.
                    adjustLaunchScript(launcherName, appName);
                }
            }
        }

        if (ok) {
            // Records the launcher for lookup by long name. With a bundle the path is
            // installDir/My Tool.app/Contents/MacOS/tool; otherwise it is installDir/tool.
            File appsDir = new File(installDir, longName + MacAppDirExtension);
            File contentsDir = new File(appsDir, "Contents");
            File macOsDir = new File(contentsDir, "MacOS");
            File launcherFile = new File(macOsDir, shortName);
            CommandMap.put(longName, launcherFile.getPath());
        }
        else {
            File launcherFile = new File(installDir, shortName);
            CommandMap.put(longName, launcherFile.getPath());
        }

        return launcherName;
    }

    /**
        createJavaAppLauncher()

        @return Name of the java app package, or null if didn't work
    */
    public String createJavaAppLauncher(String idealVersion, String idealClasspath, String idealJvmParameters, String idealJvm, String idealCopyright, String fancyDescription, boolean addDesktopLink) {

        boolean ok = false;
        String appName = BlankString;
        String bundleName;
        // The bundle is named from longName when set, otherwise from shortName; for example, "My
        // Tool" gives "My Tool.app".
        if (longName.length() > 0) {
            bundleName = longName;
        }
        else {
            bundleName = shortName;
        }
        appName = bundleName + MacAppDirExtension;

        log.write("creating Java app launcher: " + appName);

        //Create a (separate) directory
        File appsDir = buildJavaAppDirTree(appName);
        // buildJavaAppDirTree returns the bundle's Contents directory, not the .app itself, so
        // every helper below writes beneath Contents.
        if (appsDir != null) {
            // Returns the file name of the icon to put in the plist: the configured icon, or
            // JavaApp.icns when it couldn't be copied. Returns null when neither could be
            // installed.
            String iconFilename = copyIconToResources(appsDir);

            // This local executableFile hides the field. It holds the script name inside
            // Contents/MacOS and fills JEX_JavaAppStub, while the field still fills
            // JEX_MenuExecutableFile.
            String executableFile = setupJavaApp(appsDir, shortName);
            ok = (executableFile != null);
            // Each step runs only if every earlier one succeeded, so the first failure leaves ok
            // false and skips the rest, including the desktop link.
            if (ok) {
                ok = copyPackageInfo(appsDir);
            }
            if (ok) {
                ok = buildJavaInfoProperty(appsDir, executableFile, bundleName, iconFilename, idealVersion, idealClasspath, idealJvmParameters, idealJvm, idealCopyright, fancyDescription);
            }
            if (ok) {
                //Add desktop link
                if (addDesktopLink) {
                    addDesktopLink(installDir, appName);
                }
                else {
                    log.write("No desktop icon created for " + appName);
                }
            }
            else {
                log.write("not ok after buildInfoProperty");
            }
        }

        if (!ok) {
            // Removes the whole partial bundle so no half-built .app stays in installDir, then
            // signals the failure to the caller with null.
            File badAppDir = new File(installDir, appName);
            if (badAppDir.exists()) {
                FileSystem.removeDirectory(badAppDir);
            }
            appName = null;
        }

        return appName;
    }

    /**
        createAppLauncher():

        @return Name of the Unix launch script inside the new package, or null if didn't work
    */
    public String createAppLauncher(String executableFile, String idealVersion, String idealCopyright, boolean addDesktopLink) {

        boolean ok = false;
        String appName = BlankString;
        String bundleName;
        if (longName.length() > 0) {
            bundleName = longName;
        }
        else {
            bundleName = shortName;
        }
        appName = bundleName + MacAppDirExtension;

        log.write("creating app launcher: " + appName);

        //Create a (separate) directory
        File appsDir = buildAppDirTree(appName);
        // As in the Java case, appsDir here is the Contents directory of the new bundle.
        if (appsDir != null) {
            String iconFilename = copyIconToResources(appsDir);
            // The script UnixMenu wrote is expected in installDir. It is copied, not moved, into
            // Contents/MacOS under the same name.
            File launcherFile = new File(installDir, executableFile);
            ok = copyFileToMacOS(appsDir, launcherFile, executableFile);
            if (ok) {
                ok = copyPackageInfo(appsDir);
            }
            if (ok) {
                // Arguments go to parameters named differently: idealVersion fills
                // fancyDescription, which replaces JEX_PackageVersion, and idealCopyright fills
                // fancyInfo, which replaces JEX_PackageCopyright.
                ok = buildInfoProperty(appsDir, bundleName, iconFilename, idealVersion, idealCopyright);
            }
            if (ok) {
                //Add desktop link
                if (addDesktopLink) {
                    addDesktopLink(installDir, appName);
                }
                else {
                    log.write("No desktop icon created for " + appName);
                }
            }
            else {
                log.write("not ok after buildInfoProperty");
            }
        }

        if (!ok) {
            File badAppDir = new File(installDir, appName);
            if (badAppDir.exists()) {
                FileSystem.removeDirectory(badAppDir);
            }
            appName = null;
        }

        return appName;
    }

    /**
     * Creates installDir/Name.app/Contents with MacOS, Resources and a set of language .lproj
     * folders. Returns the Contents directory, or null when the app, Contents or Resources
     * directory can't be made.
     */
    public File buildAppDirTree(String appName) {

        boolean ok = false;
        File macOsDir = null;

        // Accepts names with or without .app, so "My Tool" and "My Tool.app" build the same path.
        if (!appName.endsWith(MacAppDirExtension)) {
            appName = appName + MacAppDirExtension;
        }

        File appDir = new File(installDir, appName);
        // Any bundle already there under that name is removed first, so a reinstall starts from an
        // empty tree instead of mixing old and new files.
        if (appDir.exists()) {
            FileSystem.removeDirectory(appDir);
        }
        if (makeDir(installDir, appName)) {
            if (makeDir(appDir, ContentsDirName)) {
                File contentsDir = new File(appDir, ContentsDirName);
                ok = makeDir(contentsDir, MacOsDirName);
                if (!ok) {
                    log.write("unable to create Mac OS directory");
                }
                // The MacOS result is overwritten here by the Resources result, so a missing MacOS
                // dir is only logged. copyFileToMacOS creates it later if needed.
                ok = makeDir(contentsDir, ResourcesDirName);
                if (ok) {
                    //Make subdirectories
                    File resourcesDir = new File(contentsDir, ResourcesDirName);
                    // These results are ignored. makeDir accepts dirs that already exist, which
                    // matters because SIMPLIFIED_CHINESE and TRADITIONAL_CHINESE both report the
                    // language "zh" and so name the same folder.
                    makeDir(resourcesDir, Locale.ENGLISH.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "es" + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.GERMAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.FRENCH.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "pl" + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.JAPANESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.SIMPLIFIED_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.TRADITIONAL_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.ITALIAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "pt" + LanguageProjectExtension);
                    makeDir(resourcesDir, "nl" + LanguageProjectExtension);

                }
                else {
                    log.write("unable to create Mac resources directory");
                }
                if (ok) {
                    // The returned File is Contents, which callers use as the base for MacOS,
                    // Resources and PkgInfo.
                    macOsDir = contentsDir;
                }
            }
            else {
                log.write("unable to create Mac contents directory");
            }
        }
        else {
            log.write("unable to create Mac app directory");
        }

        return macOsDir; //if not null, creation succeed
    }

    /**
        deleteLaunchScript():
        Delete the launch script with the full path given.
        @param fullPath Filesystem path to the launch script to delete.
    */
    public void deleteLaunchScript(String fullPath) {
        // A path that doesn't exist is ignored without logging, and the result of delete is not
        // checked.
        File launchScript = new File(fullPath);
        if (launchScript.exists()) {
            launchScript.delete();
        }
    }

    /**
        Return a vector of the names of directories created when the last link
        was created.  These are names like /Applications/Abrand with no trailing
        slash.  If no dirs had to be created, it returns a null.
        @return vector of created directories
    */
    public List getCreatedDirs() {
        // Null until createSubfolders records a newly made directory. Entries build up over every
        // link this instance makes, because nothing here resets the list.
        return createdDirs;
    }

    /**
        Get the jvm version string for the Info.plist.
    */
    public static String getJvmVersion(String idealVersion, String minVersion, String maxVersion) {
        String realJvm = BlankString;
        // The first argument's stripped value goes into minJvm and is tested first, and the second
        // argument's goes into idealJvm. A blank first argument falls back to the second, and both
        // blank fall back to the running JVM.
        String minJvm = stripSubversion(idealVersion);
        String idealJvm = stripSubversion(minVersion);
        String maxJvm = stripSubversion(maxVersion);

        if (minJvm.length() > 0) {
            realJvm = minJvm;

            //add wildcard if there's no dot
            int idx = realJvm.indexOf(".");
            // Since substring(idx) begins with the dot itself, its indexOf returns 0. So '*' is
            // appended only when the version has no dot: "5" gives "5*", while "1.5.0_06" gives
            // "1.5.0".
            if (idx == -1  ||  (realJvm.length() > idx  &&  realJvm.substring(idx).indexOf(".") == -1)) {
                realJvm += '*'; //wildcard
            }
        }
        else if (idealJvm.length() > 0) {
            realJvm = idealJvm;

            //find minor version
            if (maxJvm.length() > 0) {

                // For example, a second argument of "1.4.2" with max "1.4.2_09" trims max to
                // "1.4". "1.4.2" starts with that, giving "1.4.2*". With max "1.5" the prefix test
                // fails and the result is "1.4.2+".
                int idxMin = maxJvm.indexOf(".");
                int idxMax = maxJvm.lastIndexOf(".");
                if (idxMin != -1) {
                    if (idxMin != idxMax)  {
                        // Drops the last component so the prefix test compares only the leading
                        // parts: "1.4.2" becomes "1.4", while a single-dot max like "1.5" is used
                        // whole.
                        maxJvm = maxJvm.substring(0, idxMax); //must append * to something
                    }

                    if (idealJvm.startsWith(maxJvm)) {
                        realJvm += '*'; //wildcard
                    }
                    else {
                        realJvm += '+';
                    }
                }
                else {
                    // A max without any dot, such as "5", always yields '+'.
                    realJvm += '+'; //no seperators, so can't use *
                }
            }
            else {
                // No max given, so the version is open-ended upward: "1.4.2" becomes "1.4.2+".
                realJvm += '+';
            }
        }
        else {
            //no major version
            String defaultJavaVersion = "1.4";
            // For example, a running JVM reporting "1.8.0_292" yields "1.8.0+". "1.4" is used only
            // when the java.version property is absent.
            realJvm = stripSubversion(System.getProperty("java.version", defaultJavaVersion)) + '+';
        }

        return realJvm;
    }

    /**
        Write each component of the classpath as a plist string entry.
    */
    public static void insertClasspath(String classpath, BufferedReader lineReader, PrintWriter writer) {
        // Splits on File.pathSeparator and prints each part through getClasspathComponent. On Mac,
        // "lib/a.jar:./b.jar" prints $APP_PACKAGE/../lib/a.jar and then $APP_PACKAGE/../b.jar,
        // each as an indented string element.
        int idx = classpath.indexOf(File.pathSeparator);
        while (idx != -1) {
            String path = getClasspathComponent(classpath, idx);
            writer.println("            <string>" + path + "</string>");
            classpath = classpath.substring(idx + 1);
            idx = classpath.indexOf(File.pathSeparator);
        }

        //Do last line or the only line, if only one path is given
        String path = getClasspathComponent(classpath, classpath.length());
        // The part after the last separator is always printed. A trailing separator therefore
        // yields one entry made of just the app prefix and a separator.
        writer.println("            <string>" + path + "</string>");
    }

    //private methods
    /**
        Get the version without an underscore extension.
    */
    private static String stripSubversion(String javaVersion) {
        // For example, "1.4.2_09" becomes "1.4.2". A version with no underscore, or null, comes
        // back unchanged.
        String javaVersionMinor = javaVersion;
        if (javaVersion != null) {
            int idx = javaVersion.indexOf("_");
            if (idx != -1) {
                javaVersionMinor = javaVersion.substring(0, idx); //strip off patches
            }
        }
        return javaVersionMinor;
    }

    /**
        Adjust the app launch script so it will find the install dir no
        matter where the app is installed.
        After:  dir="${0%/*}/../../.."
    */
    private void adjustLaunchScript (String launcherName, String bundleName) {

        boolean ok = true;
        // bundleName is the full directory name, such as "My Tool.app". The script edited is the
        // copy inside its Contents/MacOS.
        File appDir = new File(installDir, bundleName);
        File contentsDir = new File(appDir, ContentsDirName);
        File macosDir = new File(contentsDir, MacOsDirName);
        File oldLaunchScript = new File(macosDir, launcherName);
        // Changes go to a .new sibling, so the original stays untouched until the whole file has
        // been written.
        File newLaunchScript = new File(macosDir, launcherName + ".new");

        log.write("adjusting launch script: " + oldLaunchScript.getPath());
        try {
            FileReader fileReader = new FileReader(oldLaunchScript);
            BufferedReader lineReader = new BufferedReader(fileReader);

            FileOutputStream fileOutputStream = new FileOutputStream(newLaunchScript);
            try {
                PrintWriter writer = new PrintWriter(fileOutputStream);

                //Do it line by line
                String line = lineReader.readLine();
                while (line != null) {

                    String indirFlag = "dir=";
                    if (line.startsWith(indirFlag)) {
                        line = "dir=\"${0%/*}/../../..\"";
                    }

                    //Write file on the fly
                    if (line != null) {
                        writer.println(line);
                        line = lineReader.readLine();
                    }
                }
                writer.close();
                fileOutputStream.close();
            }
            catch (Exception e) {
                // A write failure leaves the original script in place, because ok false skips the
                // swap below.
                ok = false;
                logException("Unable to save the command " + newLaunchScript.getPath(), e);
            }
            lineReader.close();
            fileReader.close();
        }
        catch (IOException ioe) {
            ok = false;
            log.write("Unexpected error: " + ioe.getMessage());
        }

        if (ok) {
            //Cleanup and configure
            oldLaunchScript.delete();
            newLaunchScript.renameTo(oldLaunchScript);
            // The swap happens only after a complete write. Mode 0754 gives the owner full rights,
            // the group read and execute, and others read only.
            UnixCommands.chmod("0754", oldLaunchScript.getPath());
            log.write("finished adjusting script");
        }
    }

    /**
        addLoginItem()
    */
    private boolean addLoginItem(String executableFile, boolean installAsLoginItem) {
        // Returns true only when ~/Library/Preferences/loginwindow.plist exists. Each missing
        // level is logged by name, and the parameters don't affect the result.
        boolean ok = false;
        File userHome = new File(System.getProperty("user.home"));
        if (userHome != null  &&  userHome.exists()) {
            File userLibraryDir = new File(userHome, LibrarySubdirectory);
            if (userLibraryDir != null  &&  userLibraryDir.exists()) {
                File prefsDir = new File(userLibraryDir, PreferencesSubdirectory);
                if (prefsDir != null  &&  prefsDir.exists()) {
                    File loginWindowFile = new File(prefsDir, LoginWindowFilename);
                    if (loginWindowFile != null  &&  loginWindowFile.exists()) {
                        ok = true;
                    }
                    else {
                        log.write("Unable to add login item; no " + LoginWindowFilename);
                    }
                }
                else {
                    log.write("Unable to get the user's " + PreferencesSubdirectory + " directory");
                }
            }
            else {
                log.write("Unable to get the user's " + LibrarySubdirectory + " directory");
            }
        }
        else {
            log.write("Unable to get the user's home directory");
        }

        return ok;
    }

    /**
     * Thin wrappers over LangUtilities, so errors recorded here show up through the static isError
     * and getLastError.
     */
    void rememberError(Exception e) {

        LangUtilities.rememberError(e);
    }

    void rememberError(String errorMessage) {

        LangUtilities.rememberError(errorMessage);
    }

    void rememberError(String errorMessage, Exception e) {

        LangUtilities.rememberError(errorMessage, e);
    }

    /**
     * Logs the message and the exception text, then records both in LangUtilities, so failures in
     * the private helpers are reported by getLastError.
     */
    void logException(String message, Exception e) {

        log.write(message);
        log.write("Exception: " + e.getMessage());
        rememberError(message, e);
    }

    void debug(String message) {
    }

    /**
     * Adds Resources/Java under the Contents dir. That makeDir result is ignored, so the Contents
     * dir is returned even if the Java folder couldn't be made.
     */
    private File buildJavaAppDirTree(String longName) {
        boolean ok = true;

        File appDir = buildAppDirTree(longName);
        if (appDir != null  &&  appDir.exists()  &&  appDir.isDirectory()) {
            File resourcesDir = new File(appDir, ResourcesDirName);
            makeDir(resourcesDir, JavaDirName);
        }

        return appDir;
    }

    /**
     * Tries the configured icon first, then JavaApp.icns from the temp directory, extracting it
     * from resources if absent. Returns the copied file's name, or null when neither could be
     * copied.
     */
    private String copyIconToResources(File appsDir) {
        boolean ok = false;
        String iconName = null;
        File iconFile = null;

        String mainIcon = this.iconFilename;

        if (this.iconFilename != null  &&  this.iconFilename.length() > 0) {
            iconFile = new File(this.iconFilename);
            ok = copyIconFile(iconFile, appsDir);
        }
        else {
            ok = false;
            // A null setting becomes empty here, and the field keeps that value after this call.
            this.iconFilename = BlankString;
        }

        if (ok) {
            iconName = iconFile.getName();
            log.write("installed " + iconName + " to " + appsDir.getPath());
        }
        else {
            log.write("unable to copy " + this.iconFilename + " to " + appsDir.getPath());
            // A file already in the temp directory is reused as it is. Only a freshly extracted
            // one is scheduled for deletion when the JVM exits.
            iconFile = new File(TempFiles.getDefaultDirectory(), DefaultJavaIconFilename);
            if (iconFile != null  &&  !iconFile.exists()) {
                if (LangUtilities.getResourceAsFile(iconFile.getPath())) {
                    iconFile.deleteOnExit();
                    log.write("got " + iconFile.getPath() + " as resource");
                }
                else {
                    log.write("Unable to extract " + iconFile.getPath());
                    iconFile = null;
                }
            }
            if (iconFile != null  &&  copyIconFile(iconFile, appsDir)) {
                ok = true;
                iconName = iconFile.getName();
                log.write("installed default icon file to resources " + iconName);
            }
            else {
                ok = false;
                iconName = null;
                log.write("unable to install any icon to resources");
            }
        }

        return iconName;
    }

    /**
     * Copies into Resources beneath the given Contents dir. A null or missing source returns false
     * without logging an error.
     */
    private boolean copyIconFile(File iconFile, File appsDir) {
        boolean ok = false;

        if (iconFile != null  &&  iconFile.exists()) {
            File destinationDir = new File(appsDir, ResourcesDirName);
            try {
                FileSystem.copyFile(iconFile, destinationDir);
                ok = true;
            }
            catch (Exception e) {
                ok = false;
                logException("Unable to copy icon file (" + iconFile.getPath() + ") to " + destinationDir.getPath(), e);
            }
        }

        return ok;
    }

    private boolean copyPackageInfo(File appsDir) {
        boolean ok = false;

        // PkgInfo comes from the temp directory, extracted from resources on first use, and is
        // copied into the Contents dir passed in.
        File sourceFile = new File(TempFiles.getDefaultDirectory(), PackageInfoFilename);
        if (sourceFile != null  &&  !sourceFile.exists()) {
            if (LangUtilities.getResourceAsFile(sourceFile.getPath())) {
                sourceFile.deleteOnExit();
            }
            else {
                log.write("Unable to extract " + sourceFile.getPath());
                sourceFile = null;
            }
        }

        if (sourceFile != null) {
            try {
                FileSystem.copyFile(sourceFile, appsDir);
                ok = true;
            }
            catch (Exception e) {
                ok = false;
                logException("Unable to copy " + sourceFile.getPath() + " to " + appsDir.getPath(), e);
            }
        }
        else {
            ok = false;
            log.write("Unable to extract " + PackageInfoFilename);
        }

        return ok;
    }

    /**
     * Returns unixName once a copy into Contents/MacOS succeeds. Returns null when the stub copy
     * fails or no later copy succeeds. The copied script is renamed to unixName, so the plist can
     * name it.
     */
    private String setupJavaApp(File appsDir, String unixName) {
        String executableName = null;

        //Copy in the JavaApp.bin stub
        if (copyJavaStub(appsDir)) {
            //Copy in the JavaApp.command script
            String javaAppName = JavaAppScript;
            if (runAsAdmin) {
                //Copy in the JavaAdmin.bin executable used by the JavaAdminApp.command
                File javaAdmin = getFile(JavaAdminBin);
                if (javaAdmin != null  &&  copyFileToMacOS(appsDir, javaAdmin, JavaAdminBin)) {
                    executableName = unixName;
                }
                else {
                    log.write("Unable to copy " + JavaAdminBin);
                }
                javaAppName = JavaAdminAppScript;
            }
            File javaApp = getFile(javaAppName);
            if (javaApp != null  &&  copyFileToMacOS(appsDir, javaApp, unixName)) {
                executableName = unixName;
            }
            else {
                log.write("Unable to copy " + javaAppName);
            }
        }

        return executableName;
    }

    private boolean copyJavaStub(File appsDir) {
        boolean ok = false;

        //Use system's java launcher if possible
        File sourceFile = new File(DefaultFrameworkDir, JavaApplicationStubFilename);
        // The system's JavaApplicationStub is preferred. The bundled JavaAppStub is used only when
        // the system one is absent, and either one is saved as JavaApp.bin.
        if (sourceFile == null  ||  !sourceFile.exists()) {
            log.write("getting distributed java stub");
            sourceFile = getFile(JavaAppStubFilename);
        }

        if (sourceFile != null) {
            ok = copyFileToMacOS(appsDir, sourceFile, StartJavaAppExec);
        }
        else {
            log.write("Unable to get " + JavaAppStubFilename);
        }

        return ok;
    }

    /**
     * Looks in the temp directory first, then extracts the resource there, then falls back to a
     * macapp folder under the current working directory. Returns null when all three fail.
     */
    private File getFile(String filename) {
        File file = new File(TempFiles.getDefaultDirectory(), filename);
        if (file != null  &&  !file.exists()) {
            boolean gotIt = LangUtilities.getResourceAsFile(file.getPath()); //Get fileName as a resource
            if (gotIt) {
                file.deleteOnExit();
            }
            else {
                File macappDir = new File(System.getProperty("user.dir", ""), "macapp");
                file = new File(macappDir, filename);
                if (!file.exists()) {
                    file = null;
                }
            }
        }

        return file;
    }

    /**
     * Writes sourceFile to Contents/MacOS/targetName, creating MacOS if buildAppDirTree left it
     * missing, and marks the result 0755. A null or missing source returns false without logging.
     */
    private boolean copyFileToMacOS(File appsDir, File sourceFile, String targetName) {
        boolean ok = false;

        if (sourceFile != null  &&  sourceFile.exists()) {
            File macosDir = new File(appsDir, MacOsDirName);
            File targetFile = new File(macosDir, targetName);
            try {
                if (!macosDir.exists()) {
                    log.write("Creating " + macosDir.getPath());
                    makeDir(appsDir, MacOsDirName);
                }
                log.write("Copying " + sourceFile.getPath());
                log.write("     to " + targetFile.getPath());
                FileSystem.copyFile(sourceFile, targetFile);
                if (targetFile != null  &&  targetFile.exists()) {
                    UnixCommands.chmod("0755", targetFile.getPath()); //make executable
                    log.write("configured: " + targetFile.getPath());
                }
                else {
                    log.write("File doesn't exist: " + targetFile.getPath());
                }
                // ok becomes true once copyFile returns without throwing; a target that isn't
                // found afterwards is only logged above.
                ok = true;
            }
            catch (Exception e) {
                ok = false;
                logException("Unable to copy file", e);
            }
        }

        return ok;
    }

    /**
     * Copies InfoAppTemplate.plist into the Contents dir, rewrites it into Info.plist, then
     * deletes the copied template. The temp-directory original is kept for later bundles.
     */
    private boolean buildInfoProperty(File appsDir, String longName, String iconFilename, String fancyDescription, String fancyInfo) {
        boolean ok = false;

        File sourceFile = new File(TempFiles.getDefaultDirectory(), InfoAppTemplateFilename);
        if (sourceFile != null  &&  !sourceFile.exists()) {
            boolean gotIt = LangUtilities.getResourceAsFile(sourceFile.getPath()); //Get fileName as a resource
            if (gotIt) {
                sourceFile.deleteOnExit();
            }
            else {
                log.write("Unable to extract " + sourceFile.getPath());
                sourceFile = null;
            }
        }

        if (sourceFile != null) {
            try {
                FileSystem.copyFile(sourceFile, appsDir);
                ok = modifyInfoProperties(appsDir, longName, iconFilename, fancyDescription, fancyInfo);
                File templateFile = new File(appsDir, InfoAppTemplateFilename);
                templateFile.delete(); //clean up
            }
            catch (Exception e) {
                ok = false;
                logException("Unable to copy " + sourceFile.getPath() + " to " + appsDir.getPath(), e);
            }
        }
        else {
            ok = false;
            log.write("Unable to extract " + InfoAppTemplateFilename);
        }

        return ok;
    }

    /**
     * Streams the template line by line into Info.plist. Each line gets at most one replacement:
     * the first placeholder tested that it contains, and only that placeholder's first occurrence.
     */
    private boolean modifyInfoProperties(File appsDir, String longName, String iconFilename, String fancyDescription, String fancyInfo) {
        boolean ok = true;

        try {
            //Open InfoAppTemplate.plist as input
            File templateFile = new File(appsDir, InfoAppTemplateFilename);
            FileReader fileReader = new FileReader(templateFile);
            BufferedReader lineReader = new BufferedReader(fileReader);

            //Create real file here and write in the changes on the fly
            File appInfoFile = new File(appsDir, InfoPropertyFilename);
            FileOutputStream fileOutputStream = new FileOutputStream(appInfoFile);
            try {
                PrintWriter writer = new PrintWriter(fileOutputStream);

                //Do it line by line
                String line = lineReader.readLine();
                while (line != null) {
                    int idx;

                    //LaunchScript
                    if ((idx = line.indexOf(LaunchScriptTemplate)) != -1) {
                        // For example, "<string>JEX_LaunchScript</string>" with the executableFile
                        // field set to "tool.command" becomes "<string>tool.command</string>". The
                        // value comes from the field, not from a parameter.
                        line = line.substring(0, idx) + executableFile + line.substring(idx + LaunchScriptTemplate.length());
                        log.write("Executable file: " + executableFile);
                    }
                    //MenuIconName
                    else if ((idx = line.indexOf(MenuIconNameTemplate)) != -1) {
                        line = line.substring(0, idx) + iconFilename + line.substring(idx + MenuIconNameTemplate.length());
                        log.write("icon filename: " + iconFilename);
                    }
                    //MenuLongName
                    else if ((idx = line.indexOf(MenuLongNameTemplate)) != -1) {
                        line = line.substring(0, idx) + longName + line.substring(idx + MenuLongNameTemplate.length());
                        log.write("bundle name: " + longName);
                    }

                    //PackageVersion
                    else if ((idx = line.indexOf(PackageVersionTemplate)) != -1) {
                        line = line.substring(0, idx) + fancyDescription + line.substring(idx + PackageVersionTemplate.length());
                        log.write("app version: " + fancyDescription);
                    }

                    //PackageCopyright
                    else if ((idx = line.indexOf(PackageCopyrightTemplate)) != -1) {
                        line = line.substring(0, idx) + fancyInfo + line.substring(idx + PackageCopyrightTemplate.length());
                        log.write("info about app: " + fancyInfo);
                    }

                    //Write file on the fly
                    if (line != null) {
                        writer.println(line);
                        line = lineReader.readLine();
                    }
                }
                // Closing the writer flushes the buffered text into Info.plist. If writing throws,
                // ok becomes false and the partly written file is left in place.
                writer.close();
                fileOutputStream.close();
            }
            catch (Exception e) {
                ok = false;
                logException("Unable to save the updated properties " + appInfoFile.getPath(), e);
            }
            lineReader.close();
            fileReader.close();
        }
        catch (IOException ioe) {
            ok = false;
            logException("Unable to create " + InfoPropertyFilename + " in " + appsDir.getPath(), ioe);
        }

        return ok;
    }

    /**
     * Same template-copy-and-rewrite pattern as buildInfoProperty, but using
     * InfoJavaTemplate.plist and the larger set of Java placeholders.
     */
    private boolean buildJavaInfoProperty(File appsDir, String javaAppName, String longName, String iconFilename, String idealVersion, String fullClasspath, String idealJvmParameters, String idealJvm, String independentCopyright, String installedBy) {
        boolean ok = false;

        File sourceFile = new File(TempFiles.getDefaultDirectory(), InfoJavaTemplateFilename);
        if (sourceFile != null  &&  !sourceFile.exists()) {
            boolean gotIt = LangUtilities.getResourceAsFile(sourceFile.getPath()); //Get fileName as a resource
            if (gotIt) {
                sourceFile.deleteOnExit();
            }
            else {
                log.write("Unable to extract " + sourceFile.getPath());
                sourceFile = null;
            }
        }

        if (sourceFile != null) {
            try {
                FileSystem.copyFile(sourceFile, appsDir);
                ok = modifyJavaInfoProperties(appsDir, javaAppName, longName, iconFilename, idealVersion, fullClasspath, idealJvmParameters, idealJvm, independentCopyright, installedBy);
                File templateFile = new File(appsDir, InfoJavaTemplateFilename);
                templateFile.delete(); //clean up
            }
            catch (Exception e) {
                ok = false;
                logException("Unable to copy " + sourceFile.getPath() + " to " + appsDir.getPath(), e);
            }
        }
        else {
            ok = false;
            log.write("Unable to extract " + InfoJavaTemplateFilename);
        }

        return ok;
    }

    private boolean modifyJavaInfoProperties(File appsDir, String javaAppName, String longName, String iconFilename, String idealVersion, String fullClasspath, String idealJvmParameters, String idealJvm, String independentCopyright, String installedBy) {
        boolean ok = true;

        try {
            //Use the app package variable when the working dir is the install dir
            String workingDir = this.workingDir;
            // When the working dir equals the install dir, the plist gets "$APP_PACKAGE/.."
            // instead of a fixed path. A different working dir is written literally. The log line
            // for this placeholder prints the field, not the substituted value.
            if (this.workingDir.equals(this.installDir)) {
                workingDir = MacAppVariable;
            }
            log.write("mac working dir: " + workingDir);

            //Open InfoJavaTemplate.plist as input
            File templateFile = new File(appsDir, InfoJavaTemplateFilename);
            FileReader fileReader = new FileReader(templateFile);
            BufferedReader lineReader = new BufferedReader(fileReader);

            //Create real file here and write in the changes on the fly
            File appInfoFile = new File(appsDir, InfoPropertyFilename);
            FileOutputStream fileOutputStream = new FileOutputStream(appInfoFile);
            try {
                PrintWriter writer = new PrintWriter(fileOutputStream);

                //Do it line by line
                String line = lineReader.readLine();
                while (line != null) {
                    int idx;

                    //JavaAppStub
                    if ((idx = line.indexOf(JavaAppStubTemplate)) != -1) {
                        // Receives the script name that setupJavaApp placed in Contents/MacOS, for
                        // example "tool".
                        line = line.substring(0, idx) + javaAppName + line.substring(idx + JavaAppStubTemplate.length());
                        log.write("Java stub app: " + javaAppName);
                    }
                    //MenuIconName
                    else   if ((idx = line.indexOf(MenuIconNameTemplate)) != -1) {
                        line = line.substring(0, idx) + iconFilename + line.substring(idx + MenuIconNameTemplate.length());
                        log.write("icon filename: " + iconFilename);
                    }
                    //MenuLongName
                    else   if ((idx = line.indexOf(MenuLongNameTemplate)) != -1) {
                        line = line.substring(0, idx) + longName + line.substring(idx + MenuLongNameTemplate.length());
                        log.write("bundle name: " + longName);
                    }
                    //MenuVersion
                    else   if ((idx = line.indexOf(PackageVersionTemplate)) != -1) {
                        line = line.substring(0, idx) + idealVersion + line.substring(idx + PackageVersionTemplate.length());
                        log.write("app version: " + idealVersion);
                    }

                    //JvmVersion
                    else   if ((idx = line.indexOf(JvmVersionTemplate)) != -1) {
                        line = line.substring(0, idx) + idealJvm + line.substring(idx + JvmVersionTemplate.length());
                        log.write("jvm version: " + idealJvm);
                    }

                    //WorkingDir
                    else   if ((idx = line.indexOf(WorkingDirTemplate)) != -1) {
                        line = line.substring(0, idx) + workingDir + line.substring(idx + WorkingDirTemplate.length());
                        log.write("working dir: " + this.workingDir);
                    }

                    //MenuExecutableFile
                    else   if ((idx = line.indexOf(MenuExecutableFileTemplate)) != -1) {
                        // Uses the executableFile field, which the log labels the main class.
                        line = line.substring(0, idx) + executableFile + line.substring(idx + MenuExecutableFileTemplate.length());
                        log.write("main class filename: " + executableFile);
                    }

                    //MenuCmdLineArguments
                    else   if ((idx = line.indexOf(MenuCommandLineArgumentsTemplate)) != -1) {
                        line = line.substring(0, idx) + commandLineArguments + line.substring(idx + MenuCommandLineArgumentsTemplate.length());
                        log.write("command line arguments: " + commandLineArguments);
                    }

                    //InstallJvmParameters
                    else   if ((idx = line.indexOf(InstallJvmParametersTemplate)) != -1) {
                        line = line.substring(0, idx) + idealJvmParameters + line.substring(idx + InstallJvmParametersTemplate.length());
                        log.write("jvm parameters: " + idealJvmParameters);
                    }
                    //PackageCopyright
                    else   if ((idx = line.indexOf(PackageCopyrightTemplate)) != -1) {
                        line = line.substring(0, idx) + independentCopyright + line.substring(idx + PackageCopyrightTemplate.length());
                        log.write("info about app: " + independentCopyright);
                    }

                    //InstalledBy
                    else   if ((idx = line.indexOf(InstalledByTemplate)) != -1) {
                        line = line.substring(0, idx) + installedBy + line.substring(idx + InstalledByTemplate.length());
                        log.write("installed by: " + installedBy);
                    }

                    //ClassPath
                    else if ((idx = line.indexOf(ClasspathTemplate)) != -1) {
                        // The ClassPath key line is written first. addClasspath then copies the
                        // following lines up to the array end and returns that closing line, which
                        // the shared write below emits after the new entries. With no classpath,
                        // the key and its template array pass through unchanged.
                        if (fullClasspath != null  &&  fullClasspath.length() > 0) {
                            writer.println(line);
                            line = addClasspath(fullClasspath, lineReader, writer);
                        }
                        else {
                            log.write("no classpath defined");
                        }
                    }

                    //Write file on the fly
                    if (line != null) {
                        // Lines that weren't replaced are copied as they are. line is null here
                        // only after addClasspath reached end of file, which ends the loop.
                        writer.println(line);
                        line = lineReader.readLine();
                    }
                }
                writer.close();
                fileOutputStream.close();
            }
            catch (Exception e) {
                ok = false;
                logException("Unable to save the updated properties " + appInfoFile.getPath(), e);
            }
            lineReader.close();
            fileReader.close();
        }
        catch (IOException ioe) {
            ok = false;
            logException("Unable to create " + InfoPropertyFilename + " in " + appsDir.getPath(), ioe);
        }

        return ok;
    }

    /**
     * Copies the template lines after the ClassPath key until one contains </array>, <key>, </key>
     * or </dict>, or input ends. String entries already inside the array are kept. The stopping
     * line is returned unwritten, for the caller to write.
     */
    private String addClasspath(String classpath, BufferedReader lineReader, PrintWriter writer) {
        String line = null;

        boolean foundArray = false;
        boolean finished = false;
        while (!finished) {
            try {
                line = lineReader.readLine();
                // For example, the lines "<array>" then "</array>" write "<array>", stop at
                // "</array>", insert the classpath strings and return "</array>".
                if (line == null  ||  line.indexOf(EndArrayTemplate) >= 0  ||  line.indexOf(KeyTemplate) >= 0  ||  line.indexOf(EndKeyTemplate) >=0 || line.indexOf(EndDictTemplate) >= 0 ) {
                    finished = true;
                }
                else {
                    writer.println(line);
                    if (line.indexOf(ArrayTemplate) >= 0) {
                        foundArray = true;
                    }
                }
            }
            catch (Exception e) {
                finished = true;
                line = null;
                logException("Unable to readLine of Info.plist", e);
            }
        }

        // New strings are inserted, just before the closing tag, only when <array> was seen and
        // the stopping line holds </array>. Otherwise the classpath is skipped and logged.
        if (foundArray  &&  line.indexOf(EndArrayTemplate) >= 0) {
            insertClasspath(classpath, lineReader, writer);
        }
        else {
            if (foundArray) {
                log.write("start of classpath's array found");
            }
            log.write("unable to set the classpath: " + line);
        }

        return line;
    }

    /**
        getClasspathComponent():
        Tweak the incoming path as needed to make it so it will work on Mac
        OS X, relative to the app package.
    */
    private static String getClasspathComponent(String classpath, int idx) {
        // Uses only classpath[0, idx). On Mac, "." gives "$APP_PACKAGE/.." and "./lib/a.jar" gives
        // "$APP_PACKAGE/../lib/a.jar". ".cfg" and "lib/a.jar" get "$APP_PACKAGE/../" as a prefix,
        // while "/usr/x.jar" and "$APP_PACKAGE/x.jar" are unchanged.
        String path = classpath.substring(0, idx);
        if (path.startsWith(".")) {
            if (path.length() > 1) {
                if (path.startsWith("." + File.separator)) {
                    path = MacAppVariable + classpath.substring(1, idx);
                }
                else {
                    path = MacAppVariable + File.separator + path;
                }
            }
            else {
                path = MacAppVariable;
            }
        }
        else if (!path.startsWith(MacAppPackage)  &&  !path.startsWith(File.separator)) {
            path = MacAppVariable + File.separator + path;
        }
        return path;
    }

    /**
        addDesktopLink():
        Add two desktop links: one in "/Applications" and one in "~/Desktop".
        @param linkDir
        @param longName
    */
    private void addDesktopLink(String linkDir, String longName) {
        // The source name is reused as the link name, for example "My Tool.app" linked as "My
        // Tool.app".
        addDesktopLink(linkDir, longName, longName);
    }

    /**
        Add two desktop links: one in "/Applications" and one in "~/Desktop".
        @param linkDir
        @param fromName
        @param toName
    */
    private void addDesktopLink(String linkDir, String fromName, String toName) {

        //Add link to the desktop.
        String userDesktopDir = getDesktopDirectory();
        // The Desktop link is always tried, because getDesktopDirectory never returns null or
        // empty and falls back to the relative name "Desktop".
        if (userDesktopDir != null  &&  userDesktopDir.length() > 0) {
            addDesktopLink(linkDir, fromName, userDesktopDir, toName);
        }
        else {
            log.write("Unable to get the user's desktop directory ");
        }

        // This is a plain string prefix test. linkDir "/Applications/Tools" skips the extra link,
        // while "/opt/tool" also gets /Applications/<toName>.
        if (linkDir.startsWith(MacAppDir)) {
           log.write("app dir is in " + MacAppDir + " so no need for special icon");
        }
        else {
            //Add link to Applications dir.
            addDesktopLink(linkDir, fromName, MacAppDir, toName);
        }
    }

    /**
        addDesktopLink():
        Add a desktop link with the full path given.
        @param linkDir Directory where the original file is located.
        @param fromName Filename to make a link to.
        @param toDirName Directory to link to, such as "~/Desktop"
        @param toLinkName Name of the link.
    */
    private void addDesktopLink(String linkDir, String fromName, String toDirName, String toLinkName) {

        File toDir = new File(toDirName);
        // Missing target dirs are created through createSubfolders, so each newly made directory
        // is recorded in createdDirs. If they still don't exist afterwards, no link is made.
        if (!toDir.exists()) {
            createSubfolders(toDir);
        }
        if (toDir.exists()) {
            File linkFrom = new File(linkDir, fromName);
            File linkTo = new File(toDir, toLinkName);
            // The link points from linkDir/fromName to toDir/toLinkName, for example from
            // /opt/app/My Tool.app to ~/Desktop/My Tool.app.
            UnixCommands.ln(linkFrom.getPath(), linkTo.getPath());
            log.write("Linked " + linkFrom.getPath() + " to " + linkTo.getPath());
        }
    }

    /**
        makeDir(String parentPath, String dirName):
        Make a directory.

        @return indication of whether or not the dir was created or already exists
    */
    private boolean makeDir(String parentPath, String dirName) {

        // Converts the path to a File so both overloads share one implementation.
        return makeDir(new File(parentPath), dirName);
    }

    /**
        makeDir(File parent, String dirName):
        Make a directory.

        @return indication of whether or not the dir was created or already exists
    */
    private boolean makeDir(File parent, String dirName) {
        boolean ok = true;
        File dir = new File(parent, dirName);
        try {
            // mkdirs returns false when the dir already exists, so success is judged by the
            // existence check that follows. That makes an existing dir count as a success.
            boolean created = dir.mkdirs();
            log.write("created " + dir.getPath() + " ok: " + created);
            dir = new File(parent, dirName);
            if (dir.exists()  &&  dir.isDirectory()) {
                ok = true;
                log.write(dirName + " exists");
                // Every dir made or found here is set to 0755, including ones that already
                // existed.
                UnixCommands.chmod("0755", dir.getPath());
            }
            else {
                ok = false;
                log.write(dir.getPath() + " doesn't exist or isn't a directory");
            }
        }
        catch (Exception e) {
            ok = false;
            logException("unable to make dir: " + dir.getPath(), e);
        }

        return ok;
    }

    /**
        createSubfolders():
        Auto-grows a vector listing any dirs created by this link. The dirs
        are the path of the dir created. Like "/Applications" or "/usr".
        @param lastDir Directory to create.
    */
    private void createSubfolders(File lastDir) {

        // MakeDirs reports only the directories it actually had to create, for example
        // /Applications when it was missing. Those paths are appended in order to createdDirs,
        // which is created on first use.
        MakeDirs alterego = new MakeDirs();
        alterego.mkdirs(lastDir);
        List newDirs = alterego.getCreatedDirs();
        if (newDirs != null  &&  !newDirs.isEmpty()) {
            if (createdDirs == null) {
                createdDirs = new Vector();
            }
            int index = 0;
            while (index < newDirs.size()) {
                String path = (String) newDirs.get(index++);
                createdDirs.add(path);
                log.write("created dir: " + path);
            }
        }
        else {
            log.write("no newly created subdirectories");
        }
    }

    /**
        Return the directory in which to place launch scripts.

        @return Directory for storing the launcher.
    */
    private String getLaunchScriptDir() {
        // launchDirName is used only when it names an existing directory. Otherwise installDir is
        // used, so a launch dir that hasn't been created yet quietly falls back to installDir.
        String dir = installDir;
        if (launchDirName != null  &&  launchDirName.length() > 0) {
            File launchDir = new File(launchDirName);
            if (launchDir.exists()  &&  launchDir.isDirectory()) {
                dir = launchDirName;
            }
        }
        return dir;
    }


}
