/*
 * Writes shell launch scripts for an application on Unix-like systems and registers them as
 * desktop menu entries. A caller fills the instance fields through the setters and then calls
 * addLaunchScript. That method builds the command line, writes and chmods the script, and records
 * the script path in CommandMap. Only if the script was written does it add KDE, GNOME and Xfce
 * entries and a ~/Desktop shortcut. Directory lookups are static, depend on the static allUsers
 * flag and the user.home property, and return an empty string when nothing suitable exists.
 * Failures are stored through LangUtilities instead of being thrown.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.lang.LangUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

public class UnixMenu {

	/**
	 * Name handed to the Log created for the shared log field.
	 */
	public final static String UnixMenuLogFilename = "unixmenus";

	/**
	 * Suffix added to every menu and shortcut file name, so "MyTool" becomes "MyTool.desktop".
	 */
	public final static String MenuExtension = ".desktop";
	
	
    private final static String Quote = "\"";
    private final static String BlankString = "";
    private final static String Space = " ";
    private final static String CloseParan = ")";

    private final static boolean debugging = false;
    
    
	/*
	** KDE subfolder names
	*/
    private final static String LocalKdeSubmenuDir = ".kde";
	/**
	 * System-wide KDE roots. getKdeMenuDir appends "share/applnk" to the /opt and /usr roots but
	 * uses /usr/local/kde as it stands. getKdeAutostartDir appends "Autostart" to all three.
	 */
	private final static String UsrLocalKdeDir = "/usr/local/kde";
	private final static String OptKdeDir = "/opt";
	private final static String UsrShareKdeDir = "/usr";
	
	
	// Gnome
	private final static String GnomeSubmenuDir = "share/applications";
	/**
	 * Tried first for GNOME entries when allUsers is set, and accepted only if gnomeMenuDirOk can
	 * write and remove a test file in it.
	 */
	private final static String PublicGnomeSubmenuDir = "/usr/share/applications";
	/**
	 * Resolved against user.home; the per-user fallback for GNOME entries.
	 */
	private final static String LocalGnomeSubmenuDir = ".local/share/applications";
	
	// xfce
	private final static String XfceMenuXml = "menu.xml";
	private final static String XfceMenuName = "menu name";
	private final static String XfceAppName = "app name";
	private final static String XfceCmd = "cmd";
	private final static String XfceIcon = "icon";

	
	/**
	 * Subdirectory of user.home that receives desktop shortcuts.
	 */
	private final static String DesktopSubdir = "Desktop";

	/**
	 * Static, so the instance methods and static lookups all write to the same log; the Log
	 * constructor replaces it for every caller.
	 */
	private static Log log = new Log( UnixMenuLogFilename );

	
	/**
	 * Paths reported as new by createSubfolders, in creation order; stays null until the first
	 * directory is created.
	 */
	private List createdDirs = null;
	
	/*
	** Members needed to create the Launch Script
	*/
	private String installDir = "";
	/**
	 * Directory the script changes into; filled from installDir while blank.
	 */
	private String workingDir = "";
	/**
	 * Optional directory for the script itself; getLaunchScriptDir ignores it unless it is an
	 * existing directory.
	 */
	private String launchDirName = "";
	/**
	 * Submenu path with platform separators, used for KDE placement and for deleting old entries.
	 */
	private String submenu = "";

	/**
	 * Preferred menu label and the CommandMap key; when blank, shortName is used as the label.
	 */
	private String longName = "";
	/**
	 * Becomes the script's file name and the fallback menu label.
	 */
	private String shortName = "";
	
	/**
	 * A relative name is resolved against installDir by makeFileExecutable.
	 */
	private String executableFile = "";
	/**
	 * addLaunchScript may rewrite this field when it ends in " &".
	 */
	private String commandLineArguments = "";
	
	/**
	 * Written unchanged into the Icon= line of every entry.
	 */
	private String iconFilename = "";
	
	private boolean runAsAdmin = false;
	
	/**
	 * When true, a successful addLaunchScript also writes an entry in ~/Desktop.
	 */
	private boolean addDesktopShortcut = false;

	/**
	 * Static, so setting it on any instance switches the KDE and GNOME lookups for every instance
	 * and static caller to try system-wide locations first.
	 */
	private static boolean allUsers = false;

	
	public UnixMenu() {
	}

	/**
	 * Replaces the static log, so the new log also receives the output of other instances and of
	 * the static methods.
	 */
	public UnixMenu(Log theLog) {
		this();
		
		log = theLog;
	}
	
	
	/*
	 * Errors are kept statically in LangUtilities, so they can be checked
	 * before or after calling other methods in this class.
	 */
	
	public static boolean isError() {
		// The error state lives in LangUtilities, so these static checks see failures recorded by
		// any instance's rememberError.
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
	

	/**
	 * Must not be null. Each '/' becomes the platform separator, so "Games/Arcade" names a nested
	 * folder.
	 */
	public void setSubmenu(String theSubmenu) {
		submenu = theSubmenu.replace( '/', File.separatorChar );
	}

	/**
	 * Fills workingDir only while it is blank. For example, setInstallDir("/opt/app") sets both
	 * fields, and a later setWorkingDir("/tmp") then changes only workingDir.
	 */
	public void setInstallDir(String directory) {
		installDir = directory;
		if (workingDir == null || workingDir.length() <= 0) {
			workingDir = installDir;
		}
	}
	
	
	/**
	 * Mirror of setInstallDir: installDir copies this value only while it is blank.
	 */
	public void setWorkingDir(String directory) {
		workingDir = directory;
		if (installDir == null || installDir.length() <= 0) {
			installDir = workingDir;
		}
	}
	
	
	public void setLaunchDirName(String dirName) {
		launchDirName = dirName;
	}


	public void setLongName(String menuName) {
		longName = menuName;
	}
	
	
	public void setShortName(String menuName) {
		shortName = menuName;
	}
	
	
	public void setExecutableFile(String fileName) {
		executableFile = fileName;
	}
	
	
	public void setCommandLineArguments(String args) {
		commandLineArguments = args;
	}
	
	
	public void setIconFilename(String iconFile) {
		iconFilename = iconFile;
	}
	
	
	public void setRunAsAdmin(boolean runAsAdministrator) {
		runAsAdmin = runAsAdministrator;
	}
	
	
	public void setAddDesktopShortcut(boolean add) {
		addDesktopShortcut = add;
	}
	
	
	/**
	 * Writes the static flag, so the change affects all instances.
	 */
	public void setAllUsers(boolean all) {
		allUsers = all;
	}
	
	
	/**
	 * True only when getKdeMenuDir returns a non-empty path to a directory. Each call searches the
	 * file system and logs again.
	 */
	public static boolean kdeMenusInstalled() {
		boolean installed = false;
		String menuDirName = getKdeMenuDir();
		if (menuDirName != null && menuDirName.length() > 0) {
			File menuDir = new File( menuDirName );
			installed = menuDir.exists() && menuDir.isDirectory();
		}
		
		return installed;
	}
	

	public static boolean gnomeMenusInstalled() {
		boolean installed = false;
		String menuDirName = getGnomeMenuDir();
		if (menuDirName != null && menuDirName.length() > 0) {
			File menuDir = new File( menuDirName );
			installed = menuDir.exists() && menuDir.isDirectory();
		}
		
		return installed;
	}
	

	public static boolean xfceMenusInstalled() {
		boolean installed = false;
		String menuDirName = getXfceMenuDir();
		if (menuDirName != null && menuDirName.length() > 0) {
			File menuDir = new File( menuDirName );
			installed = menuDir.exists() && menuDir.isDirectory();
		}
		
		return installed;
	}
	

	/**
	 * With allUsers set, tries /opt/share/applnk, then /usr/share/applnk, then /usr/local/kde,
	 * stopping at the first existing directory. Otherwise, or if none of them exist, it falls back
	 * to ~/.kde. Returns "" when even that is missing.
	 */
	public static String getKdeMenuDir() {
		String kdeMenuDir = BlankString;

		File kdeMenu = null;
		if (allUsers) {
			// Check for System-wide		
			kdeMenu = new File( OptKdeDir, "share/applnk" );
			if ( !kdeMenu.exists() || !kdeMenu.isDirectory() ) {
				kdeMenu = new File( UsrShareKdeDir, "share/applnk" );
			}
			
			if ( !kdeMenu.exists() || !kdeMenu.isDirectory() ) {
				kdeMenu = new File( UsrLocalKdeDir );
			}			
		}
		
		if (kdeMenu == null || !kdeMenu.exists() || !kdeMenu.isDirectory() ) {
			// Check for user's private
String userHomeDir = System.getProperty( "user.home", "." );
			kdeMenu = new File( userHomeDir, LocalKdeSubmenuDir );
		}
		
		if (kdeMenu.exists() && kdeMenu.isDirectory()) {
			kdeMenuDir = kdeMenu.getPath();
            log.write( "kde menu dir: " + kdeMenuDir );

		} else {
			log.write( "no private or public kde menu directory" );
		}

		return kdeMenuDir;
	}


	/**
	 * kdeMenuDir may be any base directory. The KDE category rules apply only while KDE menus are
	 * detected; otherwise the submenu is joined directly to the base.
	 */
	public static String getSubmenuDir(String kdeMenuDir, String submenuName) {
		String dirAdjusted = BlankString;
		
		if (kdeMenusInstalled()) {
			/*
			 * Place the submenu under a standard KDE category, or under "Utilities"
			 * if it isn't one.
			 */
			File kdeSubmenu = null;
			String kdeSubmenuName = submenuName;
			if (kdeSubmenuName == null || kdeSubmenuName.length() <= 0) {
				kdeSubmenuName = "Utilities";
			}
			// Prefix match. "Games/Arcade" gives kdeMenuDir/Games/Arcade, "MyApp" gives
			// kdeMenuDir/Utilities/MyApp, and a null or blank name gives kdeMenuDir/Utilities.
			if (kdeSubmenuName.startsWith("Development") || 
					kdeSubmenuName.startsWith("Internet") ||
					kdeSubmenuName.startsWith("Utilities") ||
					kdeSubmenuName.startsWith("Graphics") ||
					kdeSubmenuName.startsWith("Edutainment") ||
					kdeSubmenuName.startsWith("Games") ||
					kdeSubmenuName.startsWith("Office") || 
					kdeSubmenuName.startsWith("Settings") ||
					kdeSubmenuName.startsWith("System")) {
                // standard, predefined KDE menu subdir
				kdeSubmenu = new File( kdeMenuDir, kdeSubmenuName );
			} else {
                // custom menu just goes in the "Utilities" submenu
				File utilitiesSubmenu = new File( kdeMenuDir, "Utilities" );
				kdeSubmenu = new File( utilitiesSubmenu, submenuName );
			}
			
			dirAdjusted = kdeSubmenu.getPath();
            log.write( "kde subdir: " + dirAdjusted );

		} else {
			/*
			 * Without KDE, the submenu goes directly under the menu directory.
			 */
			File gnomeSubmenu = new File( kdeMenuDir, submenuName );
			dirAdjusted = gnomeSubmenu.getPath();
            log.write( "subdir: " + dirAdjusted );
		}
		
		return dirAdjusted;
	}
	
	
	/**
	 * The public directory is taken only when allUsers is set and it passes the write test. The
	 * per-user directory must pass the same test, otherwise "" is returned.
	 */
	public static String getGnomeMenuDir() {
		String gnomeMenuDir = BlankString;
		
		File gnomeMenu = null;
		boolean isOk = false;
		if (allUsers) {
			// Check for System-wide	
			isOk = gnomeMenuDirOk( PublicGnomeSubmenuDir );
			if (isOk) {
				gnomeMenu = new File( PublicGnomeSubmenuDir );
			}
		}
		
		if (!isOk) {
			// Private
			String userHomeDir = System.getProperty( "user.home", "." );
			gnomeMenu = new File( userHomeDir, LocalGnomeSubmenuDir );
			if (gnomeMenuDirOk( gnomeMenu )) {
				isOk = true;
			}
		}
		
		if (isOk) {
			gnomeMenuDir = gnomeMenu.getPath();
		} else {
			log.write( "no gnome menu directory" );
			gnomeMenuDir = BlankString;
		}

		return gnomeMenuDir;
	}
	
	
	// Note: at this point, no subfolders are supported.
	// Plus, no user vs. system wide preference is supported for xfce
	// menu entries.
	public static String getXfceMenuDir() {
		String xfceMenuDir = BlankString;
		
		// No default here, so user.home must be set for the lookup to find
		// ~/.config/xfce4/desktop.
		String userHomeDir = System.getProperty( "user.home" );
		File xfceMenu = new File( userHomeDir, ".config/xfce4/desktop" );
		xfceMenuDir = xfceMenu.getPath();
		if (!xfceMenu.exists() || !xfceMenu.isDirectory()) {
			log.write( "no xfce menu directory (" + xfceMenuDir + ")" );
			xfceMenuDir = BlankString;
		}

		return xfceMenuDir;
	}
	

    /* Desktop entries go directly in the ~/Desktop directory.
     */
	public static String getDesktopDir() {
		String desktopDir = BlankString;
		
		// The "~" default is a literal name; java.io.File does not expand it to a home directory.
		String userHomeDir = System.getProperty( "user.home", "~" );
		File appDir = null;
		
		appDir = new File( userHomeDir, DesktopSubdir );
		boolean isOk = appDir.exists() || appDir.isDirectory();
		if (isOk) {
			desktopDir = appDir.getPath();

		}
		
		return desktopDir;
	}
	
	
	// We use the short name only when the long name is unspecified.
    public static String getMenuName(String name, String shortName) {
		String menuName = name;
		if (menuName == null || menuName.length() <= 0) {
			menuName = shortName;
		}

		log.write( "menu name: " + menuName );
		
		return menuName;
	}

	
	/**
	 * Native executable, no console and no prefix. The desktops are detected at call time.
	 */
	public void addLaunchScript() {
		addLaunchScript( false, false, "" );
	}
	
	
	/**
	 * Adds the entry to each desktop whose menu directory currently exists.
	 */
	public void addLaunchScript(boolean isJavaCommand, boolean runInConsole, String commandPrefix) {
		addLaunchScript(
				isJavaCommand, 
				runInConsole, 
				commandPrefix, 
				kdeMenusInstalled(),
				gnomeMenusInstalled(),
				xfceMenusInstalled() );
	}


	public void addLaunchScript(boolean isJavaCommand, 
						  		boolean runInConsole, 
						  		String commandPrefix, 
						  		boolean addToKdeMenu, 
						  		boolean addToGnomeMenu,
						  		boolean addToXfceMenu) {
		addLaunchScript( isJavaCommand, runInConsole, commandPrefix, addToKdeMenu, addToGnomeMenu, addToXfceMenu, "" );
	}
	

	public void addLaunchScript(boolean isJavaCommand, 
		  					 	boolean runInConsole, 
		  					 	String commandPrefix, 
		  					 	boolean addToKdeMenu, 
		  					 	boolean addToGnomeMenu,
	  					 	 	boolean addToXfceMenu,
	  					 	 	String echoMessage) {

		// Works on a copy so that executableFile stays as the caller set it.
		String executable = executableFile;
		
        String scriptDir = getLaunchScriptDir( installDir );
		// Runs before quoting so the "./" ends up inside the quotes. For example, an existing "my
		// app" becomes "./my app" and then "\"./my app\"".
		if (!isJavaCommand) {
			// Add "./" to the start of the execute string
			executable = makeFileExecutable( installDir, executable );
		}
		
		if (executable.indexOf(Space) != -1 && !executable.startsWith(Quote)) {
			// Add quotes around any executable that contains a space character.
			executable = Quote + executable + Quote;
		}
		
		// Applied after quoting so the quotes wrap only the executable, not the prefix returned by
		// JRE.adjustJreClasspath.
		if (isJavaCommand) {
			executable = JRE.adjustJreClasspath( commandPrefix, installDir, false ) + executable;
		}
		
		String cmd = executable;
		if (commandLineArguments != null && commandLineArguments.length() > 0) {
			String cmdArgsAdjusted = BlankString;
			// A trailing " &" is moved after the "$@" so the command still runs in the background.
			if (commandLineArguments.lastIndexOf(" &") != -1) {
				// Note: commandLineArguments cannot be null
				int lastAmp = commandLineArguments.lastIndexOf(" &");
	
				cmdArgsAdjusted = commandLineArguments.substring( lastAmp );
				if (cmdArgsAdjusted.equals(" &")) {
					commandLineArguments = commandLineArguments.substring( 0, lastAmp );
				} else {
					// no need to adjust anything
					cmdArgsAdjusted = BlankString;
				}
			} 
			// "$@" forwards the script's own arguments after the fixed ones.
			cmd = executable + " " + commandLineArguments + " \"$@\"" + cmdArgsAdjusted;
		} else {
			cmd = executable + " \"$@\"";
		}

		log.write("adding launch script" );
		log.write("    menu name " + shortName );
		log.write("   install dir " + installDir );
		log.write("   working dir " + workingDir );
		log.write("   launch dir " + scriptDir );
		log.write("     use Java " + isJavaCommand );
		log.write("  use console " + runInConsole );
		log.write("   cmd prefix " + commandPrefix );
		log.write("   executable " + executable );
		log.write("     cmd args " + commandLineArguments );
		log.write("      command " + cmd );
		log.write("    icon file " + iconFilename );
		log.write(" add KDE menu " + addToKdeMenu );
		log.write("    add gnome " + addToGnomeMenu );
		log.write("     add xfce " + addToXfceMenu );
		log.write("         echo " + echoMessage );

		int i = 0;
		// Only a directory with the same name forces a new name. "tool" becomes "tool0", "tool1"
		// and so on, up to 100 tries. An existing plain file is overwritten.
		File scriptFile = new File( scriptDir, shortName );
		while (scriptFile.exists() && scriptFile.isDirectory() && i < 100) {
			// try a different name
			scriptFile = new File( scriptDir, shortName + String.valueOf(i) );
			i++;
		}

		log.write( "script name: " + scriptFile.getPath() );
		
		// Menus, the CommandMap entry and the shortcut are added only if the script was written.
		// The CommandMap key is longName even when it is blank.
		boolean done = writeLaunchScript( scriptFile, cmd, echoMessage );
		if (done) {
			// Add command-map item for later lookup
			String key = longName;
			String value = scriptFile.getPath();
			CommandMap.put( key, value );

			if (addToKdeMenu) {
				createKdeMenu( scriptFile.getPath(), runInConsole );
			}
		
			if (addToGnomeMenu) {
				createGnomeMenu( scriptFile.getPath(), runInConsole );
			}
			
			if (addToXfceMenu) {
				createXfceMenu( scriptFile.getPath(), runInConsole );
			}
			
			if (addDesktopShortcut) {
				createDesktopShortcut( scriptFile.getPath(), runInConsole );
			}
		}
	}
	
	
	public void deleteLaunchScript(String filename) {
		deleteLaunchScript( filename, null, null );
	}


	/**
	 * The short name comes from the file name, so "/opt/app/tool" gives "tool" when theLongName is
	 * blank. Only the KDE and GNOME entries are looked up for removal. A null submenu maps to the
	 * "Utilities" folder for KDE and to the menu directory itself for GNOME.
	 */
	public void deleteLaunchScript(String launchScriptFilename,
							 	   String submenu,
							 	   String theLongName ) {
		
		File launchScriptFile = new File( launchScriptFilename );
		if (launchScriptFile.exists()) {	
			launchScriptFile.delete();
		}
		
		String shortName = launchScriptFile.getName();
		String menuName = getKdeMenuName( theLongName, shortName );
		if (menuName != null && menuName.length() > 0) {
			deleteKdeMenu( submenu, menuName );
			deleteGnomeMenu( submenu, menuName );
		}
	}


	// Create KDE Menu for this component
	public boolean createKdeMenu(String scriptName, boolean useConsole) {
		boolean done = false;
		
		if (kdeMenusInstalled()) {
			String menuName = getKdeMenuName( longName, shortName );
			if (menuName != null && menuName.length() > 0) {
				deleteKdeMenu( submenu, menuName );
			}
			
			String menuDirName = getKdeMenuDir();
			File menuDir = new File( menuDirName );
			done = createDesktopMenu( menuDir.getPath(),
                                      submenu,
                                      scriptName, 
                                      useConsole );
			if (done) {
				// Let KDE know about the menu by rebuilding its database;
				// the menu counts as created only if this succeeds.
				try {
					Exec.execCommand( "kbuildsycoca --noincremental" );
				} catch (Exception e) {
					done = false;
					log.write(e);
				}
			}
		}
		
		return done;
	}


	/**
	 * Looks for menuName plus ".desktop" in the folder that getSubmenuDir picks for theSubmenu.
	 */
	public void deleteKdeMenu(String theSubmenu, String menuName) {
		if (kdeMenusInstalled()) {
			String topKdeMenuDirName = getKdeMenuDir();
			File topKdeMenuDir = new File( topKdeMenuDirName );
			String menuDirName = getSubmenuDir( topKdeMenuDir.getPath(), theSubmenu );
			File menuDir = new File( menuDirName );
			
			File menusFile = new File( menuDir, menuName + MenuExtension );
			if (menusFile.exists()) {
				menusFile.delete();
                log.write( "deleted " + menusFile.getPath() );
			}
		} else {
			log.write( "no kde menu directory" );
		}
	}
	

    // Remove any spaces from the menu name.
	public static String getKdeMenuName(String name, String shortName) {
		String menuName = getMenuName( name, shortName );
		menuName = menuName.trim();
		
		int i = menuName.indexOf( Space );
		while (i != -1) {
			menuName = menuName.substring( 0, i ) + menuName.substring( i + 1 );
			i = menuName.indexOf( Space );
		}
		
		log.write( "kde menu name: " + menuName );
		
		return menuName;
	}
	
	
	/**
	 * Creates the submenu folders as a side effect and records them in createdDirs. Returns the
	 * full .desktop path, or "" when KDE or the folder is missing.
	 */
	public String getKdeMenuName(String theSubmenu, String name, String shortName) {
		String kdeMenuName = "";
		
		if (kdeMenusInstalled()) {
			String publicKdeMenuDirName = getKdeMenuDir();

			File menuDir = new File( getSubmenuDir( publicKdeMenuDirName, theSubmenu ) 
										);
			createSubfolders( menuDir );
			if (menuDir.exists()) {
				String menuName = getKdeMenuName( name, shortName );
				kdeMenuName = new File( menuDir, menuName + MenuExtension ).getPath();
				
				log.write( "kde menu's name: " + kdeMenuName );
				
			} else {
				log.write( "No kde app directory: " + menuDir.getPath() );
			}
			
		} else {
			log.write( "no kde menu directory" );
		}
		
		return kdeMenuName;
	}
	
	
	// ~/.kde/Autostart
	public String getKdeAutostartDir() {
		String autostartDirName = BlankString;

		File kdeMenu = null;
		String userHomeDir = System.getProperty( "user.home", "." );

		// The private .kde version takes precedence
		kdeMenu = new File( userHomeDir, LocalKdeSubmenuDir );
		File autostartDir = new File( kdeMenu, "Autostart" );
		if ( !autostartDir.exists() || !autostartDir.isDirectory() ) {
			autostartDir = new File( UsrLocalKdeDir, "Autostart" );
		}
		
		// Check for System-wide		
		if ( !autostartDir.exists() || !autostartDir.isDirectory() ) {
			autostartDir = new File( OptKdeDir, "Autostart" );
		}
		if ( !autostartDir.exists() || !autostartDir.isDirectory() ) {
			autostartDir = new File( UsrShareKdeDir, "Autostart" );
		}
	
		if (autostartDir.exists() && autostartDir.isDirectory()) {
			autostartDirName = autostartDir.getPath();

            log.write( "autostart dir: " + autostartDirName );
			
		} else {
			log.write( "no private or public autostart directory" );
		}

		return autostartDirName;
	}
	
	
	/**
	 * GNOME entries go directly into the chosen applications directory. createDesktopAppDir adds
	 * submenu folders only for the KDE directory.
	 */
	public boolean createGnomeMenu(String scriptName, boolean useConsole) {
		boolean done = false;
		
		if (gnomeMenusInstalled()) {
			String menuName = getMenuName( longName, shortName );
			if (menuName != null && menuName.length() > 0) {
				deleteGnomeMenu( submenu, menuName );
			}
			
			String menuDirName = getGnomeMenuDir();
			done = createDesktopMenu( menuDirName, 
										  submenu, 
										  scriptName, 
										  useConsole );
		}
		
		return done;
	}

	
	/**
	 * A null submenu is treated as the menu directory itself.
	 */
	public void deleteGnomeMenu(String theSubmenu, String menuName) {
		if (gnomeMenusInstalled()) {
			String menuDirName = getGnomeMenuDir();
			File menuDir = new File( menuDirName, theSubmenu == null ? BlankString : theSubmenu );
			File menusFile = new File( menuDir, menuName + MenuExtension );
			if (menusFile.exists()) {
				menusFile.delete();
                log.write( "deleted " + menusFile.getPath() );
			}
		}
	}


	// No xfce menu entry is written; this only reports whether xfce menus are present.
	public boolean createXfceMenu(String scriptName, boolean useConsole) {
		boolean done = false;
		
		if (xfceMenusInstalled()) {
			String menuName = getMenuName( longName, shortName );
			if (menuName != null && menuName.length() > 0) {
				deleteXfceMenu( submenu, menuName );
			}
			
			getXfceMenuDir();
			
			done = true;
		}
		
		return done;
	}

	
	public void deleteXfceMenu(String submenu, String menuName) {
		if (xfceMenusInstalled()) {
		}
	}


	/**
	 * Requires a GNOME or KDE menu directory, and ~/Desktop must exist. The entry lands directly
	 * in ~/Desktop because it is not the KDE menu directory.
	 */
	public boolean createDesktopShortcut(String scriptName, boolean useConsole) {
		boolean done = false;
		
		if (gnomeMenusInstalled() || kdeMenusInstalled()) {
			String menuName = getMenuName( longName, shortName );
			if (menuName != null && menuName.length() > 0) {
				deleteDesktopShortcut( submenu, menuName );
			}
			
			String menuDirName = getDesktopDir();
			if (menuDirName != null && menuDirName.length() > 0) {
				done = createDesktopMenu( menuDirName, 
										  submenu, 
										  scriptName, 
										  useConsole );
			}
		}
		
		return done;
	}

	/**
	 * The submenu is not used. The shortcut is looked for directly in ~/Desktop.
	 */
	public void deleteDesktopShortcut(String submenu, String menuName) {
		if (gnomeMenusInstalled() || kdeMenusInstalled()) {
			String userHomeDir = System.getProperty( "user.home", "~" );
			File desktopDir = new File( userHomeDir, DesktopSubdir );
			if (desktopDir.exists()) {
				getGnomeMenuDir();
				File menusFile = new File( desktopDir, menuName + MenuExtension );
				if (menusFile.exists()) {
					menusFile.delete();
					log.write( "deleted " + menusFile.getPath() );
				}
			}
		}
	}
	
	
	/**
	 * Lets a caller find the folders this instance created; null if none were created.
	 */
	public List getCreatedDirs() {
		return createdDirs;
	}


	/**
	 * The file name has its spaces removed by getKdeMenuName, while Name= keeps them. "My Tool"
	 * gives MyTool.desktop with Name=My Tool. Categories is passed blank, so no Categories line is
	 * written.
	 */
	private boolean createDesktopMenu(String menuDirName,
									 String theSubmenuName, 
									 String filename, 
									 boolean useConsole) {

		boolean done = false;
		
		File menuDir = createDesktopAppDir( menuDirName, theSubmenuName );
		if (menuDir != null) {
			String menuName = getMenuName( longName, shortName );
			String menuFilename = getKdeMenuName( longName, shortName ) + MenuExtension;
			File menusFile = new File( menuDir, menuFilename );
			
            log.write( "creating desktop menu in " + menusFile.getPath() );

			done = createMenuFile( menusFile, BlankString, menuName, filename, useConsole );
		}

		return done;
	}
	
	
	/**
	 * Returns null when the base is blank or not a directory, or when the KDE submenu folder could
	 * not be created.
	 */
	private File createDesktopAppDir(String menuDirName, String theSubmenuName) {
		File appDir = null;
		
		if (menuDirName != null && menuDirName.length() > 0) {
			File menuDir = new File( menuDirName );
			if (menuDir.exists() && menuDir.isDirectory()) {
				// KDE menus need a submenu subdirectory.
				if (kdeMenusInstalled() && menuDir.getPath().equals( getKdeMenuDir() )) {
					appDir = new File( getSubmenuDir( menuDir.getPath(), theSubmenuName ) );
					createSubfolders( appDir );
					if (!appDir.exists()) {
                        log.write( "Unable to create subdirectory" + appDir.getPath() );
						appDir = null;
					}
				} else {
					// otherwise the menu directory itself is used
					appDir = menuDir;
				}
			}
		}
		
		return appDir;
	}

	
	/**
	 * Overwrites any existing file. On an exception it logs, records the error in LangUtilities
	 * and returns false.
	 */
	private boolean createMenuFile(File menusFile, 
								   String categories, 
								   String name, 
								   String exec,
								   boolean useConsole) {
		
		boolean done = false;
		
		try {
			FileOutputStream oStream = new FileOutputStream( menusFile );
			PrintWriter menus = new PrintWriter( oStream );
			
			// Quote an exec path that contains spaces
			String execName = exec;
			// For example, "/opt/my app/tool" becomes "\"/opt/my app/tool\"". A path already
			// starting or ending with a quote is left alone.
			if (exec.indexOf(Space) != -1 && !exec.startsWith(Quote) && !exec.endsWith(Quote)) {
				execName = Quote + exec + Quote;
			}
			
			menus.println("# Menu Config File");
			menus.println("[Desktop Entry]");
			menus.println("Name=" + name);		// both Name and Name[] are written (even if they're the same)
			menus.println("Exec=" + execName);
			menus.println("Icon=" + iconFilename);
			menus.println("Type=Application");
			
			// Terminal=1 asks the desktop to run the script in a terminal window.
			if (useConsole) {
				menus.println("Terminal=1");
				menus.println("TerminalOptions=");
			} else {
				menus.println("Terminal=0");
			}
			
			menus.println("Name[]=" + name);

			if (categories.length() > 0) {
				menus.println("Categories=" + categories);
			}
				
			menus.close();
			oStream.close();
			
			done = true;
			
		} catch (Exception menusError) {
            log.write( "Unable to create desktop menu" );
			rememberError( "Unable to create desktop menu", menusError );
		}
		
		return done;
	}
	
	
	private static boolean gnomeMenuDirOk(String gnomeDirName) {
		File gnomeDir = new File( gnomeDirName );
		return gnomeMenuDirOk( gnomeDir );
	}


	/**
	 * A directory counts as usable only if a test file can be created with content, deleted, and
	 * is then gone. A null, missing or non-directory argument, or any exception, gives false.
	 */
	private static boolean gnomeMenuDirOk(File gnomeDir) {
		boolean result = false;
		
		/*
		** The directory is usable only if a test file can be written to it and removed.
		*/
		if (gnomeDir != null && gnomeDir.exists() && gnomeDir.isDirectory()) {
			// check directory permissions
			
			File testFile = new File( gnomeDir, "__test__jex" );
			try {
				// write a test file to the directory and delete it
				FileOutputStream oStream = new FileOutputStream( testFile );
				oStream.write( 999 );
				oStream.close();
				
				// check for file's existence
				result = testFile.exists() && testFile.length() > 0;
				
				// delete the newly created file
				testFile.delete();
				if (result) {
					result = !testFile.exists();
				}
			} catch (Exception e) {
				result = false;
			}
		}

		return result;
	}
	
 
	/**
	 * The lines go out in this order: interpreter line, optional echo, optional ulimit, cd, exec.
	 * The chmod runs only after the streams are closed. Any exception yields false and is
	 * recorded.
	 */
	private boolean writeLaunchScript(File scriptFile, String cmd, String echoMessage) {
		boolean done = true;
		
		try {
			FileOutputStream oStream = new FileOutputStream( scriptFile );
			PrintWriter script = new PrintWriter( oStream );
			
		    // Add the shell's required comment line
			String cmdLine = getShellCommand();
			// When no shell is found, the script gets no interpreter line.
			if (cmdLine != null) {
				script.println( cmdLine );
                log.write( "added shell command " + cmdLine );
			}
			
			if (echoMessage != null && echoMessage.length() > 0) {
				script.println( "echo " + echoMessage );
			}
			
			/* Raise the soft open-file limit everywhere but on Linux.
			 */
			if (OS.isMacOsX() || !OS.isLinux()) {
			    script.println( "ulimit -S -n 2000" );
			}
			
			/*
			** Change to the script's own directory when it is the install dir and the working
			** dir, otherwise to the working dir.
			*/
			if (installDir.equals( workingDir ) && getLaunchScriptDir( installDir ).equals( installDir )) {
				script.println( "dir=\"${0%/*}\"" );
				script.println( "cd \"$dir\"" );
			} else {
				script.println( "dir=\"" + workingDir + "\"" );
				script.println( "cd \"$dir\"" );
			}
			
			// exec replaces the shell with the command, so the command's exit status becomes the
			// script's.
			script.println( "exec " + cmd );
			
			script.close();
			oStream.close();
			
            log.write( "script created" );
			
			// owner rwx, group r-x, others r--
			UnixCommands.chmod( "0754", scriptFile.getPath() );

            log.write( "script made executable" );

		} catch (Exception fileError) {
			done = false;
            log.write( "Unable to create script" );
			rememberError( "Unable to create script", fileError );
		}
		
		return done;
	}


	/**
	 * Tries ksh first on Solaris, then /bin/sh, /bin/bash, /usr/bin/bash and /usr/bin/sh. Returns
	 * null if none exists.
	 */
	private String getShellCommand() {
		String result = null;

		if (OS.isSolaris()) {
			// Prefer ksh on Solaris
			File ksh = new File( "/bin", "ksh" );
			if (ksh.exists()) {
				result = "#!" + ksh.getPath();
			}
		}

		if (result == null) {
			File sh = new File( "/bin", "sh" );
			if (sh.exists()) {
				result = "#!" + sh.getPath();
			}
		}
		
		if (result == null) {
			File bash = new File( "/bin", "bash" );
			if (bash.exists()) {
				result = "#!" + bash.getPath();
			}
		}
		
		if (result == null) {
			File usrBash = new File( "/usr/bin", "bash" );
			if (usrBash.exists()) {
				result = "#!" + usrBash.getPath();
			}
		}
		
		if (result == null) {
			// Finally, see if there's a generic default /usr/bin/sh
			File usrSh = new File( "/usr/bin", "sh" );
			if (usrSh.exists()) {
				result = "#!" + usrSh.getPath();
			}
			
		}
		
		return result;
	}
	

	/**
	 * Returns the argument unless launchDirName names an existing directory.
	 */
	private String getLaunchScriptDir(String defaultLaunchDirName) {
		String scriptDirName = defaultLaunchDirName;
		
		if (launchDirName != null && launchDirName.length() > 0) {
			// Use the launch dir only if it is an existing directory;
			// otherwise fall back to the default.
			File launchDir = new File( launchDirName );
			if ( launchDir.exists() && launchDir.isDirectory() ) {
				scriptDirName = launchDirName;
			}
		}
		
		return scriptDirName;
	}
	

	/*
	** Adds ./ before the filename and set the permissions to executable.
	*/
	private String makeFileExecutable(String theInstallDir, String theFilename) {
		String filename = theFilename;
		
		File file = new File( theInstallDir, filename );
		if (file.exists()) {

			if (!filename.startsWith("." + File.separator) && 
						!filename.startsWith(".." + File.separator) && 
						!filename.startsWith(File.separator)) {
				filename = "." + File.separator + filename;
			}
			
			// Set the file to executable (mask 754)
			UnixCommands.chmod( "0754", file.getPath() );
		}
		
		return filename;
	}
	
	
	/**
	 * Adds every path MakeDirs reports as newly created to createdDirs, creating the list lazily.
	 */
	private void createSubfolders(File dir) {
		// Ensure the new directories exist (will even create multiple subdirs if necessary)
		MakeDirs mkdirs = new MakeDirs();

		mkdirs.mkdirs( dir );
		List newDirs = mkdirs.getCreatedDirs();
		if (newDirs != null && !newDirs.isEmpty()) {
			if (createdDirs == null) {
				createdDirs = new Vector();
			}
			
			int i = 0;
			while (i < newDirs.size()) {
				// Assumes MakeDirs reports each created directory as a String.
				String newDir = (String) newDirs.get( i++ );
				
				// Add this new directory to the list
				createdDirs.add( newDir );
				
                log.write( "created dir: " + newDir );
			}
			
		} else {
			// No new dir created
            log.write( "no newly created subdirectories" );
		}
		
	}
	
	
	private void runCommand(String[] cmd) throws Exception {
		Exec.runCommand( cmd );
	}


	/**
	 * Package-visible. Stores the error in LangUtilities, where the static isError and getLast
	 * methods read it.
	 */
	void rememberError(Exception error) {
		LangUtilities.rememberError( error );
	}


	void rememberError(String errorInfo) {
		LangUtilities.rememberError( errorInfo );
	}
	

	void rememberError(String errorInfo, Exception error) {
		LangUtilities.rememberError( errorInfo, error );
	}
	

	private void debug(String info) {
	}
	
}
