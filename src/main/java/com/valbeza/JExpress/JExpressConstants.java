package com.valbeza.JExpress;

/**
 * This Java interface specifies constants and naming schemes
 * used throughout JExpress.<p>
 */
public interface JExpressConstants {
	
    /**
     * Suffix of the copyright notice.
     * @see #Copyright
     */

    public static final String CopyrightSuffix = " \u00A9 1997-2010 vendor.example";

    /**
     * The full copyright notice.
     * @see #CopyrightSuffix
     */

    public static final String Copyright = "Copyright " + CopyrightSuffix;
	
    /**
     * The default directory name of the JExpress Installer directory.
     */
	
    public static final String InstallerDirectory = "JExpressInstaller";
	
    /**
     * The default directory name of the JExpress Updater directory.
     */
	
    public static final String UpdaterDirectory = "JExpressUpdater";

    /**
     * The default directory name of the JExpress Uninstaller directory.
     */
	
    public static final String UninstallerDirectory = "JExpressUninstaller";

    /**
     * The default directory name of the JExpress Builder directory.
     */
	
    public static final String BuilderDirectory = "JExpressBuilder";

    /**
     * A directory "store" for user data.
     */
    
    public static final String UserJExpressDirectory = "JExpress";
	
    /**
     * The directory name for the project web pages.
     */
	
    public static final String WebPagesDirectory = "webpages";
	
    /**
     * The directory name for the project updates.
     */
	
    public static final String UpdatesDirectory = "updates";
	
    /**
     * The directory name for storing built projects by platform.
     */
	
    public static final String PlatformsDirectory = "platforms";	
	
    /**
     * The directory name for the pure Java platforms.
     */
	
    public static final String PureJavaDirectory = "PureJava";
	
    /**
     * The directory name for the Windows platforms.
     */
	
    public static final String WindowsDirectory = "Windows";
	
    /**
     * The directory name for standalone installers.
     */
	
    public static final String StandaloneDirectory = "Standalone";	

    /**
     * The directory name for web installers.
     */
	
    public static final String WebDirectory = "Web";

    /**
     * The temp directory name.
     */
	
    public static final String TempDirectory = "temp";

    /**
     * The name of the directory where the user keeps downloaded
     * JExpress installer files.
     */

    public static final String UserInstallerDirectory = "install";
	
    /**
     * The directory name for the JExpress Update manifest file.
     */

    public static final String UpdateManifestDirectory = "JEX-INF";

    /**
     * Directory name for a custom uninstaller.
     */

    public static final String CustomUninstallDir = "CustomUninstaller";
	
    /**
     * Subdirectory of installer that has uninstaller files.
     */
	
    public static final String UninstallerSubdir = "uninstaller";
	
    /**
     * Subdirectory of installer that has installer files.
     */
	
    public static final String InstallersSubdir = "installers";

    /**
     * Subdirectory of installer that has config files.
     */
	
    public static final String ConfigDirectory = "config";

    /**
     * The package name of the JExpress Builder code.
     */
	
    public static final String BuilderPackage = "com.valbeza.JExpress.Builder";
	
    /**
     * The package name of the JExpress Installer code.
     */
	
    public static final String InstallerPackage = "com.valbeza.JExpress.Installer";
    
    /**
     * The package name of the JExpress Updater code.
     */

    public static final String UpdaterPackage = "com.valbeza.JExpress.Updater";

    /**
     * The package name of the JExpress Uninstaller code.
     */

    public static final String UninstallerPackage = "com.valbeza.JExpress.Uninstaller";

    /**
     * The class file extension, ie., "class".
     */
	
    public final static String ClassFileExtension = "class";
	
    /**
     * The HTML file extension.
     */
	
    public final static String HtmlFileExtension = "html";
	
    /**
     * The Windows icon extension.
     */
	
    public final static String WindowsIconExtension = "ico";
	
    /**
     * The Mac OS icon extension.
     */
	
    public final static String MacOsXIconExtension = "icns";
    
    /**
     * The KDE PNG icon extension.
     */
	
    public final static String KdePngIconExtension = "png";
    
    /**
     * The KDE X pixmap icon extension.
     */
	
    public final static String KdeXpmIconExtension = "xpm";
	
    /**
     * The JAR file extension, ie., "jar".
     */
	
    public final static String JarFileExtension = "jar";

    /**
     * The zip file extension.
     */

    public final static String ZipFileExtension = "zip";
	
    /**
     * The Gzip file extension, ie., "gz".
     */
	
    public final static String GzipFileExtension = "gz";
	
    /**
     * The Tar Gzip file extension, ie., "tar.gz".
     */
	
    public final static String TarGzipFileExtension = "tar." + GzipFileExtension;
	
    /**
     * The batch file extension, ie., "bat".
     */
	
    public final static String BatchFileExtension = "bat";

    /**
     * The installer platform JAR file name suffix, ie., "Jex".
     */
	
    public final static String JarFileSuffix = "Jex";
	
    /**
     * The project file extension, ie., "jex".
     */
	
    public final static String ProjectFileSuffix = "jex";

    /**
     * Variable name to use for Application Name in substituted content.
     */

    public static final String AppNameVariable = "[$AppName]";

    /**
     * Variable name to use for Application Author/Company in substituted content.
     */

    public static final String AuthorVariable = "[$Author]";

    /**
     * Variable name to use for Application Website in substituted content.
     */

    public static final String WebsiteVariable = "[$Website]";

    /**
     * Variable name to use for Application Version in substituted content.
     */

    public static final String VersionVariable = "[$Version]";

    /**
     * Variable name to use for Platform Architecture in substituted content.
     */

    public static final String ArchitectureVariable = "[$Arch]";
	
    /**
     * Variable name to use for Installer Executable in batchfiles or other content.
     */

    public static final String InstallerExecVariable = "[$InstallerExec]";
	
    /**
     * Variable name to use for Download Url in JNLP file or other content.
     */

    public static final String DownloadUrlVariable = "[$DownloadUrl]";
	
    /**
     * Variable name to use for the Web Start installer JAR filename
     * in the JNLP file or other content.
     */

    public static final String WebStartJarVariable = "[$WebStartJar]";
	
    /**
     * Variable name to use for the Cross Platform installer JAR filename
     * in the JNLP file or other content.
     */

    public static final String CrossPlatformJarVariable = "[$CrossPlatformJar]";
	
    /**
     * Variable name to use for the Platform in substituted content.
     */

    public static final String PlatformVariable = "[$Platform]";
	
    /**
     * The cross-platform platform name.
     */

    public static final String CrossPlatformName = "cross-platform";
	
    /**
     * The cross-platform executable Installer JAR file name.
     */

    public static final String CrossPlatformExecName =
        AppNameVariable + "-" + PlatformVariable +
        "-installer-" + VersionVariable + ".jar";

    /**
     * The Java Web Start Platform Name.
     */
	
    public static final String WebStartPlatformName = "Java Web Start";

    /**
     * The name of the Web Start wrapper JAR file, ie., jexpresswebstart.jar.
     */

    public static final String WebStartWrapperJar = "jexpresswebstart.jar";

    /**
     * The installation options filename, ie., jex.control.
     */

    public static final String InstallOptionsFilename = "jex.control";

    /**
     * The standard platform options filename, ie., platform.properties.
     */

    public static final String PlatformOptionsFilename = "platform.properties";

    /**
     * The custom platform options filename, ie., custom.platform.properties.
     */

    public static final String CustomPlatformOptionsFilename = "custom.platform.properties";

    /**
     * The default project options filename, ie., jex.developer.
     */

    public static final String DefaultOptionsFilename = "jex.developer";

    /**
     * The project properties/data filename, ie., jex.data.
     */

    public static final String JexDataFilename = "jex.data";

    /**
     * The default project filename.
     */

    public static final String DefaultProjectFilename = "default";

    /**
     * The updater image filename, ie., jexupd.jpg.
     */

    public static final String DefaultJpegUpdaterImage = "jexupd.jpg";
	
    /**
     * The updater default icon, sans extension.
     */

    public static final String DefaultUpdaterIcon = "jexupd";
	
    /**
     * The uninstaller default icon, sans extension.
     */

    public static final String DefaultUninstallerIcon = "jexuninstall";
	
    /**
     * The installer image filename, ie., jexinst.jpg.
     */

    public static final String DefaultJpegInstallerImage = "jexinst.jpg";

    /**
     * The raw Java loader class filename, ie., load.class.
     */

    public static final String RawLoaderFilename = "load" + "." + ClassFileExtension;

    /**
     * The custom Java loader classname prefix.
     */

    public static final String CustomLoaderPrefix = "load";

    /**
     * The standalone pure Java installer prefix.
     */

    public static final String StandalonePureJavaPrefix = "install";

    /**
     * The compiled JExpress Registration classfile name.
     */

    public static final String RegistrationFilename = "JExpressRegistration.class";

    /**
     * The changes filename, ie., changes.txt.
     */

    public static final String SystemChangesFilename = "changes.txt";

    /**
     * The version filename, ie., version.txt.
     */

    public static final String VersionFilename = "version.txt";

    /**
     * The creation date file, ie., "created.txt".
     */

    public static final String CreatedFilename = "created.txt";

    /**
     * The user update properties filename, ie., update.control.
     */

    public static final String UserUpdatePropertiesFilename = "update.control";

    /**
     * The native start directory filename, ie., startdir.txt.
     */

    public static final String NativeStartDirFilename = "startdir.txt";

    /**
     * The native properties filename.
     */

    public static final String NativePropertiesFilename = "native.properties";

    /**
     * The logo image filename for the installer.
     */

    public static final String JExpressJpegLogoFilename = "jexlogo-West.png";

    /**
     * The Windows CD-ROM auto-run filename, ie., "AUTORUN.INF".
     */
	
    public static final String AutoRunInfFilename = "AUTORUN.INF";

    /**
     * The native installer log filename, ie., jinstall.log.
     */

    public static final String NativeInstallerLog = "jinstall.log";

    /**
     * The update manifest filename, ie., JEX-MANIFEST.MF.
     */

    public static final String UpdateManifestFilename = "JEX-MANIFEST.MF";

    /**
     * The filename of the Mac installation command file, ie., jinstall.command.
     */

    public static final String MacInstallerCommandFilename = "jinstall.command";

    /**
     * The filename of the gzip file list.
     */

    public static final String GzipListFilename = "gzipList.txt";
	
    /**
     * The name of the builder wait semaphore file.
     */

    public static final String BuilderWaitFilename = "jexwait.sem";

    /**
     * The auto-startup uninstaller filename.
     */

    public static final String AutoStartupUninstallerFile = "autostartupuinstall";
	
    /**
     * Base filename of the file that stores user interfaces, ie., interfaces.txt.
     */

    public static final String UserInterfacesFile = "interfaces.txt";

    /*
     * Core properties names.
     */

    /**
     * The class path property name.
     */

    public static final String Classpath = "classpath";

    /**
     * The files list property name.
     */

    public static final String FilesList = "filesList";
	
    /**
     * Whether files are stored in a single file group.
     */

    public static final String SingleFileGroup = "singleFileGroup";
	
    /**
     * Whether to tell the user how to start the app.
     */

    public static final String TellUserHowToStart = "tellUserHowToStart";
	
    /**
     * Selected native platforms with a JVM.
     */

    public static final String SelectedNativePlatformsWithJvm =
        "selectedNativePlatformsWithJvm";
	
    /**
     * Selected native platforms without a JVM.
     */

    public static final String SelectedNativePlatformsNoJvm =
        "selectedNativePlatformsNoJvm";
	
    /**
     * Selected special platforms.
     */

    public static final String SelectedSpecialPlatforms =
        "selectedSpecialPlatforms";
	
    /**
     * The directory of the custom installer classes.
     */
	
    public static final String CustomInstallClassesDir = "customInstallClassesDir";
	
    /**
     * The directory of the custom uninstaller classes.
     */
	
    public static final String CustomUninstallClassesDir = "customUninstallClassesDir";
	
    /**
     * The directory of the custom updater classes.
     */
	
    public static final String CustomUpdateClassesDir = "customUpdateClassesDir";

    /*
     * Options properties names.
     */

    /**
     * The parent directory of the platforms.
     */

    public static final String PlatformsParentDir = "platformsParentDir";

    /**
     * The filename of the current open project.
     */

    public static final String CurrentProjectFilename = "currentProjectFilename";

    /**
     * The list of recent projects.
     */

    public static final String RecentJexProjects = "recentJexProjects";

    /**
     * The current user interface.
     */

    public static final String UserInterface = "userInterface";

    /**
     * The last Builder tab that the user has selected.
     */

    public static final String LastTab = "lastTab";

    /**
     * The directory where data files are saved.
     */

     public static final String JexDataDir = "jexDataDir";
	
     /**
      * The default browser.
      */

    public static final String DefaultBrowser = "browser";

     /**
      * The default look and feel.
      */
 
     public static final String DefaultLookAndFeel = "lookAndFeel";

     /**
      * Whether to use tooltips.
      */
 
     public static final String DefaultUseTooltips = "useTooltips";

     /**
      * The temp directory.
      */

     public static final String DefaultTempDirectory = "tempDirectory";	

    /*
     * Update properties names.
     */
	
    /**
     * Update scripts have this as the filename.
     */

    public static final String UpdateScriptName = "update";
	
     /**
     * Prefix for update menu items.
     */

    public static final String UpdateMenuPrefix = "Update ";

    /*
     * Java Web Start application properties names.
     */

    public static final String JavaAppProgramName = "programName";
    /**
     * Property names and values used for Java Web Start applications; the standard arguments keep
     * a trailing space so more arguments can be appended.
     */
    public static final String JavaAppExecutable = "execFilename";
    public static final String JavaAppArguments = "args";
    public static final String JavaAppStandardArguments = "-Dswing.aatext=true ";
    public static final String JavaAppStartDir = "startDir";

	/**
	 * Patchable name of the file with the application properties.
	 */

    public static final String JavaAppPropertiesFilename =
        "QzjQzjJavaAppPropertiesFilename                                                                                                                                                                                                                                                                             ";

	/**
	 * Patchable directory to copy the application properties into.
	 */

    public static final String JavaAppPropertiesAltDir =
        "QzyQzyJavaAppPropertiesAltDir                                                                                                                                                                                                                                                                               ";

    /**
     * The standard user classpath.
     */

    public static final String StandardUserClasspath = ". ";

    /**
     * A single space rather than an empty string, so the value can be joined into a command line
     * without extra checks.
     */
    public static final String StandardJvmExtraParameters = " ";
	
    /**
     * Placeholder token stored in place of the base directory path.
     */
    public static final String BasedirPlaceHolder = "[...]";
	
    /**
     * Property name of the local build directory.
     */

    public static final String LocalBuildProperty = "localBuildDirectory";
	
    /**
     * Look for a JVM everywhere.
     */

    public static final String SearchEverywhereForJvm = "all";
	
    /**
     * Look for a JVM in the path.
     */

    public static final String SearchPathForJvm = "path";
	
    /**
     * Don't look for a JVM.
     */

    public static final String SearchNowhereForJvm = "no";
	
    /*
     * Parameter flags and arguments.
     */

    /**
     * Install main class filename, ie., JExpressInstaller.class.
     */

    public static final String InstallerMainClass = "JExpressInstaller.class";

    /**
     * Fully qualified class name of the JExpress Installer.
     */

    public static final String JExpressInstallerClassName =
        "com.valbeza.JExpress.Installer.JExpressInstaller";
	
    /**
     * Fully qualified class name of the JExpress Updater.
     */

    public static final String JExpressUpdaterClassName =
        "com.valbeza.JExpress.Updater.JExpressUpdater";

    /**
     * Fully qualified class name of the JExpress Uninstaller.
     */

    public static final String JExpressUninstallerClassName =
        "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";

    /**
     * Fully qualified class name of the JExpress custom class.
     */

    public static final String JExpressCustomClassName =
        "com.valbeza.JExpress.Installer.JExpressCustomClass";
	
    /**
     * Prefix for loader control.
     */

    public static final String LoaderPrefixControl = "control";
	
    /**
     * The silent installation flag, ie., -q (for "quiet").
     */

    public static final String SilentInstallFlag = "q";

    /**
     * The flag for incoming properties filenames for the installation,
     * ie., -s (for "settings").
     */

    public static final String PropertiesFlag = "s";

    /**
     * The flag for extra parameters, ie., -p (for "parameters").
     */

    public static final String ExtraParametersFlag = "p";

    /**
     * The download URL flag, ie., -d.
     */

    public static final String DownloadUrlFlag = "d";

	/**
	 * The test flag, ie., -t.
     */

    public static final String TestFlag = "t";

    /**
     * The look and feel argument, ie., "-lf".
     */

    public static final String LookAndFeelArgument = "-lf";
	
    /**
     * The version argument, ie., "-version".
     */

    public static final String VersionArgument = "-version";

    /**
     * The base path argument, ie., "-basedir".
     */

    public static final String BasePathArgument = "-basedir";

     /**
      * Old, misspelled build directory argument.
      */

    public static final String BuildDirArgumentOld = "-buildir";

     /**
      * Build directory argument.
      */

    public static final String BuildDirArgumentNew = "-builddir";

     /**
      * Old, misspelled upload directory argument.
      */

    public static final String UploadDirArgumentOld = "-uploadir";

     /**
      * Upload directory argument.
      */

    public static final String UploadDirArgumentNew = "-uploaddir";

     /**
      * Argument to set the URL to check for updates.
      */

    public static final String UpdateUrlArgument = "-updateurl";
	
    /**
     * The keystore database filename.
     */

    public static final String KeystoreDbFilename = "identitydb.obj";

    /**
     * The installer file list URL patchable string.
     */

    public static final String InstallerUrlPatchableString =
        "QzInstallerFileListUrl                                                                     .";

    /**
     * The control URL patchable string.
     */

    public static final String ControlUrlPatchableString =
        "QzControlUrl                                                                               .";

    /**
     * The zip skip list patchable string.
     */

    public static final String ZipSkipPatchableString =
        "QzZipSkip                                                                                  .";

    /*
     * Uninstaller commands.
     */

    public static final String UninstallInstructions = "uninstall";
    /**
     * Command words used in uninstaller instructions; changing a word affects whatever reads
     * existing instructions containing it.
     */
    public static final String DelManifestCommand = "delmanifest";
    public static final String DelPropertyStorageCommand = "delpropstorage";
    public static final String DelTreeCommand = "deltree";
    public static final String DelDirIfEmptyCommand = "deldirifempty";
    public static final String DelFileCommand = "delfile";
    public static final String RenFileCommand = "renfile";
    public static final String CopyFileCommand = "copyfile";
    public static final String OverwriteFileCommand = "overwritefile";
    public static final String UninstallWinServiceCommand = "delwinservice";
    public static final String TrackUninstallCommand = "trackUninstall";
    public static final String TitleCommand = "title";
    public static final String InstallDirCommand = "installdir";
    public static final String CustomClassesCommand = "customclasses";

    /**
     * The name of the JExpress Wizard edition.
     */

    public static final String JExpressWizardApp = "JExpress Wizard";

    /**
     * The name of the JExpress Advanced edition.
     */

    public static final String JExpressAdvancedApp = "JExpress Advanced";

    /**
     * The name of the JExpress product.
     */

    public static final String JExpressApp = "JExpress";

    /**
     * The code for the JExpress Wizard edition.
     */

    public static final int WizardEdition = 2;

    /**
     * The code for the JExpress Advanced edition.
     */

    public static final int AdvancedEdition = 3;

    /**
     * Markers placed around the edition and version.
     */

    public static final String EditionStarts = "(**";
    /**
     * Edition markers use two asterisks, and version markers use one asterisk plus a space, so the
     * two kinds can be told apart.
     */
    public static final String EditionEnds = "**)";
    public static final String VersionStarts = "(*" + " ";
    public static final String VersionEnds = " " + "*)";

    /**
     * Whether the loader is in the JAR's package.
     */
	
    public static final boolean LoaderIsInPackage = false;

    /**
     * Label and icon file names for the exit and search controls.
     */
    public static final String ExitLabel = "Exit";
    public static final String ExitIconName = "exit-jexpress.png";
    public static final String SearchIconName = "search-jexpress.png";
	
    /**
     * Substitution variables for directories, written in the same [$Name] form as the other
     * variables in this interface.
     */
    public static final String AppDirVariable = "[$AppDir]";
    public static final String JavaHomeVariable = "[$JavaHomeDir]";
    public static final String UserHomeVariable = "[$UserHomeDir]";
    public static final String ProgFilesDirVariable = "[$ProgFilesDir]";
    public static final String WindowsDirVariable = "[$WinDir]";
	
    /**
     * Equals "Hello World.jex", built from the project file suffix so the two stay in step.
     */
    public static final String ExampleProject = "Hello World." + ProjectFileSuffix;
	
    public static final String ProjectsSubdir = "projects";

}
