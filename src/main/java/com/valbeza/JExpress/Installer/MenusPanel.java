/*
 * Builds the application's launch menus during installation, on Windows, macOS or other Unix
 * systems, from the "menus" entry of the install property list. Entering the panel starts a
 * background task that runs initMenus and addMenus; addItems then calls addItem for each menu
 * entry, and addItem calls addMenuItem, which hands off to addWindowsMenuItem, addMacOsLauncher or
 * buildUnixLaunchScript. The current item's settings live in shared instance fields such as
 * submenu, longName, executableFile and commandLineArguments. addItem sets them and later steps
 * read and rewrite them, so these calls must run in that order, one item at a time. Unless
 * autoupdateNever is set, it also writes JExpress/update.control, adds an update-on-demand menu
 * and records the names of the Java launchers it created. Directories created for menus are
 * gathered and stored in the createdMenuDirs property.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.io.FileSystem;
import com.valbeza.io.MakeDirs;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.CommandMap;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.runtime.WindowsServices;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;

/**
 * One instance handles every menu entry in turn, so the per-item fields below are overwritten for
 * each entry and must be read only after addItem has set them for the current one.
 */
public class MenusPanel extends StatusPanel implements InstallPropertyNames, JExpressConstants, InstallerConstants {
   
   // constants
   private static final String ClassExtension = ".class";
   /**
    * A double quote, used to wrap paths that contain spaces and to mark grouped arguments in
    * addArguments.
    */
   private static final String Quote = "\"";
   
   // private members
   private PropertyList updateProperties = null;
   /**
    * Created only on Windows, and only when there is at least one menu entry or the updater is
    * needed; addWindowsMenuItem uses it for both the launcher path and the plain menu path.
    */
   private WindowsMenus windowsMenus = null;
   /**
    * Keeps installUpdater to one run until reset clears the flag; installUpdater sets it even if
    * writing update.control threw.
    */
   private boolean updaterInstalled = false;
   /**
    * Holds the install-wide tellUserHowToStart value. addItems clears the property before the menu
    * loop, and addMenuItem writes this value back after each Windows menu item.
    */
   private boolean tellUserHowToStart = false;
   /**
    * File names of Java launchers that are not auto-updating, filled by addJavaMenu and written
    * comma-separated to update.control by addJavaMenusToUpdater.
    */
   private java.util.List javaMenus = null;
   
   /**
    * Set true in swingAfter whether the work succeeded or failed, so entering the panel again
    * moves straight to the next panel; isOk reports it.
    */
   private boolean updated;
   /**
    * The global autoupdateEveryStartup setting, read in initMenus; it caps each item's
    * menuAutoUpdate.
    */
   private boolean autoUpdate;
   /**
    * Becomes true only after the menu task fails, so the user can still move on.
    */
   private boolean nextButtonEnabled = false;
   
   // settings of the menu item being added
   private String submenu = null;
   /**
    * Submenu path with '/' turned into the native separator, and trimmed in addMenuItem.
    */
   private String longName = null;
   private String shortName = null;
   private boolean useJavaCommandPrefix = false;
   private boolean useJavaConsole = false;
   private String executableFile = null;
   private String commandLineArguments = null;
   private String iconFilename = null;
   private boolean allUsers = false;
   /**
    * Per-item auto-update flag. addItem sets it to the item's own menuAutoUpdate setting ANDed
    * with the global one, and createUpdateOnDemandMenu forces it false.
    */
   private boolean menuAutoUpdate = true;
   private boolean addDesktopShortcut = true;
   /**
    * Taken from applicationDirectory, read again before each item because addMenuItem trims it in
    * place.
    */
   private String installDir = null;
   /**
    * The Windows icon of the first Windows menu item; it is also stored as the uninstallerIconPath
    * property and is not replaced by later items.
    */
   private String uninstallerIconPath = null;
   /**
    * Directories made while creating menus, with no duplicates, built lazily by addCreatedDirs and
    * saved by saveCreatedDirs.
    */
   private java.util.List createdDirs = null;
   
   /**
    * Localized "Configuring" and "SettingUpMenus" strings joined with a space; shown when the
    * background work starts.
    */
   private String progressLabel;
   
   /**
    * Sets up the menu log before any logMessage call, since every logMessage goes through
    * MenuUtilities.
    */
   public MenusPanel(PropertyList properties){
      super(properties);
      MenuUtilities.setLog();
      updated = false;
      progressLabel = getLocalizedString("Configuring") + " " + getLocalizedString("SettingUpMenus");
      progressBarLabel.setText(progressLabel);
   }
   
   /**
    * A second entry after a finished run, whether it succeeded or not, skips the work; otherwise
    * the menus are built off the calling thread by MenusSwinger.
    */
   public void enter(){
      if (updated){
         logMessage("menus already configured");
         showNextPanel();
      }
      else {
         logMessage("starting to configure menus");
         new MenusSwinger().execute();
      }
   }
   
   public boolean isOk(){
      return updated;
   }
   
   /**
    * Clearing updated makes the next enter rebuild the menus, and clearing updaterInstalled lets
    * installUpdater write update.control again.
    */
   public void reset(){
      updated = false;
      updaterInstalled = false;
   }
   
   public String getName(){
      return "MenusPanel";
   }
   
   /**
    * Allows 20 seconds per menu entry, plus 25 when auto-update is not turned off. For example,
    * three entries with auto-update on give 3 * 20 + 25 = 85 seconds; if the menus property can't
    * be read, the estimate stays at 20 before that addition.
    */
   public int getEstimatedTime() {
      int estimateSeconds = 20;
      try {
         estimateSeconds = 20 * (getPropertyList().getPropertyListProperty("menus")).propertyNamesList().size();
      } catch (Exception e) { logMessage("unable to estimate time to create menus"); }
      if (!getPropertyList().getBooleanProperty("autoupdateNever", true)) estimateSeconds += 25;
      logMessage("total estimated time: " + estimateSeconds + " seconds");
      return estimateSeconds;
   }

   public boolean isNextButtonEnabled(){
      return nextButtonEnabled;
   }
   
   /**
    * The Swinger base class runs the three stages; ok carries the outcome of workInBackground to
    * swingAfter.
    */
   private class MenusSwinger extends Swinger {
      boolean ok = false;
      public void swingBefore() {
         CustomInstaller.logToInstaller("Creating menus");
         logMessage("creating menus");
         updateProgressBarLabel(progressLabel);
      }
      /**
       * Any exception from the menu work is caught here, so swingAfter still runs with ok false,
       * and trackInstall runs whether or not the menus were added.
       */
      public void workInBackground(){
         try {
            initMenus();
            if (addMenus()){
               ok = true;
               // Created directories are saved only after a successful run.
               saveCreatedDirs();
               logMessage("finished configuring menus");
            }
            else {
               ok = false;
               logMessage("Unable to add menus.");
            }
         }
         catch (Exception e){
            ok = false;
            logMessage("Unexpected error adding menus.");
            CustomInstaller.logException("Unable to set up menus.", e);
         }
         trackInstall();
      }
      /**
       * On failure the panel stays put with an error label and an enabled Next button; on success
       * it moves on by itself.
       */
      public void swingAfter(){
         updated = true;
         if (ok){
            CustomInstaller.logToInstaller("Finished creating menus");
            logMessage("finished creating menus");
            showNextPanel();
         }
         else { // !ok
            updateProgressBarLabel("Unable to add menus. See errors.log.");
            logMessage("unable to add menus");
            nextButtonEnabled = true;
            setNextButtonEnabled(true);
            logMessage("enabled next button");
         }
      }
   }
   
   /**
    * A new javaMenus list on each run means launchers from an earlier run are not sent to the
    * updater again.
    */
   private void initMenus(){
      javaMenus = new java.util.Vector();
      
      installDir = getApplicationDirectory();
      autoUpdate = getPropertyList().getBooleanProperty("autoupdateEveryStartup", false);
   }
   
   // addMenus() calls addItems() which calls addItem() for each menu item
   private boolean addMenus(){
      boolean okToAddMenus = okToAddMenus();
      if (okToAddMenus){
         addItems();
      }
      return okToAddMenus;
   }
   
   private void addItems() {
      // set up the auto-update properties
      if (needUpdater()){
         // The updater runs before the item loop so that update.control exists by the time
         // saveUpdaterMenuSettings loads and updates it for each item.
         installUpdater();
      }
      
      // remember the setting; it is restored after each windows menu item is added
      tellUserHowToStart = getPropertyList().getBooleanProperty("tellUserHowToStart");
      
      // Cleared for the loop; addMenuItem restores the saved value after each Windows item, and
      // sets menuToStart only the first time.
      getPropertyList().setBooleanProperty("tellUserHowToStart", false);
      
      // For example, a submenu "Tools/MyApp" becomes "Tools\MyApp" on Windows and is unchanged on
      // Unix.
      submenu = getPropertyList().getProperty("submenu", "").replace('/', File.separatorChar);
      
      // add the menu items
      PropertyList menusPropertyList = getPropertyList().getPropertyListProperty("menus");
      // Each property name in the menus list names one menu item, and its value is that item's
      // property list in string form.
      Iterator menusIterator = menusPropertyList.propertyNamesList().iterator();
      
      // lazy-load the windows library
      if ((menusIterator.hasNext() || needUpdater()) && OS.isWindows() && (windowsMenus == null) ) windowsMenus = new WindowsMenus(MenuUtilities.getLog());
      
      // Items are handled one at a time because addItem and addMenuItem share the per-item fields.
      while (menusIterator.hasNext()){
         String menuName = (String)menusIterator.next();
         String menuValue = menusPropertyList.getProperty(menuName);
         // Names with no value are skipped without logging.
         if (menuValue != null) {
            logMessage("---- start menu ----");
            PropertyList menuPropertyList = new PropertyList();
            menuPropertyList.fromString(menuValue);
            // MenuUtilities.menuOk decides from the item and the install properties whether this
            // item applies; items it rejects are only logged.
            if (MenuUtilities.menuOk(menuPropertyList, getPropertyList())){
               logMessage("menu name: "+menuName);
               // Reloaded for each item because addMenuItem trims the shared installDir field.
               installDir = getApplicationDirectory();
               addItem(menuName, menuPropertyList);
               logMessage("added menu: "+menuName);
            }
            else {
               logMessage("not ok to add menu: "+submenu);
            }
            logMessage("---- end menu ----");
         }
         // Yields between items but not after the last one.
         if (menusIterator.hasNext()) {
            TimeSharer.yield();
         }
      }
      
      // If we're auto-updating, add the update on demand menu and register the java menus with the updater
      if (needUpdater()) {
         // With several components, the component's installType names the updater and its
         // version.txt; otherwise the package name does, defaulting to "Applications".
         String packageName = getPropertyList().getProperty("packageName", "Applications");
         String dirname = packageName;
         if (CustomInstaller.multipleComponents()) {
            dirname = getPropertyList().getProperty("installType", packageName);
            logMessage("creating updater for " + dirname);
            // need to change the package title in version.txt
            configVersionInfo(dirname, installDir);
         }
         // This step overwrites the per-item fields with updater settings, so it has to come after
         // the item loop.
         createUpdateOnDemandMenu(dirname);
         // update.control is rewritten only when at least one Java launcher was recorded.
         if (javaMenus.iterator().hasNext()) {
            addJavaMenusToUpdater();
         }
      }
   }
   
   // called by addItems() for each menu item
   private void addItem(String menuName, PropertyList menuProperties) {
      // An item defaults to the global setting, but it can never turn auto-update on by itself:
      // item true and global false gives false.
      menuAutoUpdate = menuProperties.getBooleanProperty("menuAutoUpdate", autoUpdate) && autoUpdate;
      
      // menuAutoUpdate must already be set because getClasspath reads it; an auto-updating item
      // gets the updater jar as its classpath. The two prefixes differ only in whether the console
      // JVM executable is chosen.
      String executableWithoutDir = getCommandPrefix(getClasspath(), false);
      String executableWithDirAndConsole = getCommandPrefix(getClasspath(), true);
      String executableWithDir = executableWithoutDir;
      
      longName = menuProperties.getProperty("longName");
      shortName = menuProperties.getProperty("shortName");
      addDesktopShortcut = menuProperties.getBooleanProperty("menuDesktopShortcut", true);
      allUsers = menuProperties.getBooleanProperty("menuAllUsers", false);
      // An auto-updating item is switched to a plain java command with no console, because its
      // command must put the updater jar on the classpath.
      useJavaCommandPrefix = getUseJavaCommandPrefix(menuProperties);
      useJavaConsole = getUseJavaConsole(menuProperties);
      // we must use java -cp classes (not java -jar jar) so we can set the classpath
      if (menuAutoUpdate && !useJavaCommandPrefix) {
         useJavaCommandPrefix = true;
         useJavaConsole = false;
      }
      // Depends on menuAutoUpdate: when every startup auto-updates, the updater class is the
      // executable and the real program moves into the arguments.
      executableFile = getExecutableFile(menuProperties);
      commandLineArguments = getCommandLineArguments(menuProperties);
      iconFilename = menuProperties.getProperty("iconFilename");
      // MenuUtilities works out the icon name from the item's iconFilename, which may be null.
      iconFilename = MenuUtilities.getIconFilename(iconFilename);
      
      // save for updater menu (if any)
      if (needUpdater()) saveUpdaterMenuSettings();
      
      String executableWithDirToUse = null;
      // The console prefix is chosen only when the item, after the auto-update override, still
      // asks for a console.
      if (useJavaConsole) {
         executableWithDirToUse = executableWithDirAndConsole;
      } else {
         executableWithDirToUse = executableWithDir;
      }
      // This is the default start directory; the split below may replace it with a subdirectory,
      // or with an empty string for an absolute path.
      String installDirToUse = installDir;
      // Splits a relative executable path into a start directory and a bare file name. For
      // example, installDir /opt/app and executableFile bin/run.sh give start dir /opt/app/bin and
      // executable run.sh. The directory comes from the menu's own executableFile property; an
      // auto-updating item starts in installDir, where the updater classpath points.
      if (executableFile != null) {
         // Both separator kinds become native, so menu files may use either '/' or '\'.
         executableFile = executableFile.replace('/', File.separatorChar);
         executableFile = executableFile.replace('\\', File.separatorChar);
         // The directory part comes from the raw executableFile property, not from the field,
         // which may already hold the updater class name.
         String fullExecutableFile = menuProperties.getProperty("executableFile", "").replace('/', File.separatorChar).replace('\\', File.separatorChar);
         // A path counts as absolute when it has a drive colon at index 1, as in
         // "C:\tools\app.exe", or starts with a separator, as in "/usr/bin/app"; such items get an
         // empty start directory and keep their full path.
         if ( (fullExecutableFile.indexOf(':') == 1) || (fullExecutableFile.indexOf(File.separatorChar) == 0) ) {
            installDirToUse = "";
            logMessage("executableFile contains the full path " + fullExecutableFile);
         } else {
            // lastIndexOf finds the last separator, so "lib/bin/run.sh" gives the directory
            // "lib/bin" and the name "run.sh".
            int index = fullExecutableFile.lastIndexOf(File.separator);
            if ((index != -1) && !menuAutoUpdate) {
               String dir = fullExecutableFile.substring(0, index);
               installDirToUse = installDir + File.separator + dir;
               // The field holds only the base name from here on, because the directory is now in
               // installDirToUse.
               int lastindex = executableFile.lastIndexOf(File.separator);
               if (lastindex != -1) {
                  executableFile = executableFile.substring(lastindex + 1);
               }
            }
         }
      }
      logMessage("add menu to folder: "+submenu);
      // The run-as-admin and install-as-service choices come straight from the item's own
      // properties, both defaulting to false.
      addMenuItem(menuName, executableWithDirToUse, getClasspath(), installDirToUse, menuProperties.getBooleanProperty("menuRunAsAdmin", false), menuProperties.getBooleanProperty("menuInstallAsService", false));
   }
   
   /* On Windows the command program must be available before adding menu items */
   private boolean okToAddMenus(){
      boolean ok = true;
      if (ok && OS.isWindows()){
         String filename = WindowsUtils.getCommandProgramFilename();
         ok = (filename != null) && (filename.length() > 0);
         if (!ok){
            CustomInstaller.logError("unable to extract windows api file");
         }
      }
      return ok;
   }
   
   /**
    * Expects longName, shortName, iconFilename, executableFile and commandLineArguments to be
    * non-null, since each is trimmed below. It rewrites several of these shared fields in place
    * before the platform handler reads them.
    */
   private void addMenuItem(String menuName, String executableWithDirToUse, String classpath, String executableInstallDir, boolean runAsAdmin, boolean installMenuAsService) {
      
      // replace [$AppDir] with the installation dir name (for commandLineArguments)
      if (commandLineArguments != null) {
         // [$AppDir] in the arguments becomes installDir, not the item's start directory. Each
         // loop replaces every occurrence of its token. After the three substitutions, every
         // backslash becomes the native separator, which on non-Windows systems turns all
         // backslashes into '/'.
         while (commandLineArguments.indexOf("[$AppDir]") != -1) {
            int index = commandLineArguments.indexOf("[$AppDir]");
            commandLineArguments = commandLineArguments.substring(0, index) + installDir + commandLineArguments.substring(index + "[$AppDir]".length());
         }
         
         // replace [$JavaHomeDir] with the Java home dir name (for commandLineArguments)
         String javaHomeDir = getJavaHome();
         // Java home has any trailing separator removed by getJavaHome, so "[$JavaHomeDir]/lib"
         // does not end up with a doubled separator.
         while (commandLineArguments.indexOf("[$JavaHomeDir]") != -1) {
            int index = commandLineArguments.indexOf("[$JavaHomeDir]");
            commandLineArguments = commandLineArguments.substring(0, index) + javaHomeDir + commandLineArguments.substring(index + "[$JavaHomeDir]".length());
         }
         
         // replace [$UserHomeDir] with the user home dir name (for commandLineArguments)
         String userHomeDir = getUserHome();
         // The user home comes from the user.home system property, with any trailing separator
         // removed.
         while (commandLineArguments.indexOf("[$UserHomeDir]") != -1) {
            int index = commandLineArguments.indexOf("[$UserHomeDir]");
            commandLineArguments = commandLineArguments.substring(0, index) + userHomeDir + commandLineArguments.substring(index + "[$UserHomeDir]".length());
         }
         
         // change backslash to native ahead of time
         commandLineArguments = commandLineArguments.replace('\\', File.separatorChar); // for windows - especially when the user creates file or folder paths using the \ character
      }
      
      // If the executable file is a .class and the command prefix runs java, get rid of the .class
      if (useJavaCommandPrefix && (executableFile != null) ) {
         // Only a java command (the prefix contains "jre" or "java", checked case-insensitively)
         // gets the .class removed, so "Main.class" becomes the class name "Main"; other launchers
         // keep the file name.
         if (executableFile.indexOf(ClassExtension) != -1) {
            String exec = executableWithDirToUse.toLowerCase();
            int index = exec.indexOf("jre");
            if (index < 0) index = exec.indexOf("java");
            if (index >= 0) {
               // lastIndexOf removes everything from the final ".class" onward.
               int dot = executableFile.lastIndexOf(ClassExtension);
               executableFile = executableFile.substring(0, dot);
            }
         }
      }
      
      // make sure executableWithDirToUse has a space character on the end
      if (!executableWithDirToUse.endsWith(" ")) executableWithDirToUse = executableWithDirToUse+" ";
      
      // Trimming happens after the substitutions, so spaces around an inserted directory are kept
      // only where they sit inside the arguments.
      submenu = submenu.trim();
      installDir = installDir.trim();
      executableInstallDir = executableInstallDir.trim();
      longName = longName.trim();
      shortName = shortName.trim();
      iconFilename = iconFilename.trim();
      // Separators are normalized again because the icon and executable names may have gone
      // through MenuUtilities or the updater override since addItem.
      iconFilename = iconFilename.replace('/', File.separatorChar);
      iconFilename = iconFilename.replace('\\', File.separatorChar);
      executableFile = executableFile.trim();
      executableFile = executableFile.replace('/', File.separatorChar);
      executableFile = executableFile.replace('\\', File.separatorChar);
      commandLineArguments = commandLineArguments.trim();
      
      logMessage("OS name: " + System.getProperty("os.name"));
      logMessage("Submenu: " + submenu);
      logMessage("Menu item long name: " + longName);
      logMessage("Menu item short name: " + shortName);
      logMessage("Auto update menu: " + menuAutoUpdate);
      logMessage("Path to icon basename: " + iconFilename);
      logMessage("Product name: " + longName);
      logMessage("Executable: " + executableFile);
      logMessage("Cmd args: " + commandLineArguments);
      logMessage("Start dir: " + executableInstallDir);
      logMessage("Install dir: " + installDir);
      logMessage("Add desktop icon: " + addDesktopShortcut);
      logMessage("Run menu as admin: " + runAsAdmin);
      
      // Windows adds the item only when it has a long name; shortName plays no part on this path.
      if (OS.isWindows()){
         logMessage("Install as a service: " + installMenuAsService);
         if (longName.length()>0){
            String relativeIconFilename = MenuUtilities.getWindowsIconFilename(iconFilename);
            // Only the first Windows item's icon becomes the uninstaller icon.
            if (uninstallerIconPath == null) {
               uninstallerIconPath = relativeIconFilename;
               getPropertyList().setProperty("uninstallerIconPath", uninstallerIconPath);
            }
            addWindowsMenuItem(executableWithDirToUse, executableInstallDir, relativeIconFilename, runAsAdmin, installMenuAsService);
            getPropertyList().setBooleanProperty("tellUserHowToStart", tellUserHowToStart);
            // menuToStart is set once, from the first Windows item. For example, submenu
            // "Tools\MyApp" and long name "My App" give "Tools\MyApp | My App", and then every
            // separator becomes '|', giving "Tools|MyApp | My App".
            if (tellUserHowToStart && getPropertyList().getProperty("menuToStart") == null) {
               String menuToStart = longName;
               if ( (submenu != null) && (submenu.length() > 0) ) {
                  menuToStart = (submenu + " | " + longName).replace(File.separatorChar, '|');
               }
               getPropertyList().setProperty("menuToStart", menuToStart);
            }
            // save the menu's arguments in the properties file
            saveMenuArguments(menuName, executableWithDirToUse);
         }
      }
      else if (OS.isMac()) {
         // make sure both the long and the short name are set
         if (longName.length()>0) {
            // The Mac path needs both names. A missing short name is made from the long name with
            // spaces turned into dots ("My App" becomes "My.App"), and a missing long name is
            // copied from the short name.
            if (shortName.length()<=0) {
               shortName = longName.replace(' ','.');
            }
         } else {
            longName = shortName;
         }
         // Java items with a console get a .command shell script, and all other Mac items get a
         // launcher from addMacOsLauncher.
         if (useJavaCommandPrefix && useJavaConsole) {
            // java console menus use a .command launch script
            buildUnixLaunchScript(menuName, executableWithDirToUse, executableInstallDir, runAsAdmin);
            // save the menu's arguments in the properties file
            saveMenuArguments(menuName, executableWithDirToUse);
         } else {
            addMacOsLauncher(executableWithDirToUse, classpath, executableInstallDir, runAsAdmin);
            // save the menu's arguments in the properties file
            saveMenuArguments(menuName, executableWithDirToUse);
         }
      }
      else { // Unix
         // Unix needs a short name because it names the launch script and its link; items without
         // one are skipped with no log entry.
         if (shortName.length()>0) {
            buildUnixLaunchScript(menuName, executableWithDirToUse, executableInstallDir, runAsAdmin);
            // save the menu's arguments in the properties file
            saveMenuArguments(menuName, executableWithDirToUse);            
         }
      }
   }
   
   /**
    * Builds a launch script through the runtime helper for the platform. On a Mac the script name
    * is the short name plus ".command", and elsewhere it is the plain short name with a KDE-style
    * icon.
    */
   private void buildUnixLaunchScript(String menuName, String executableWithDirToUse, String executableInstallDir, boolean runAsAdmin) {
      String launchScriptPath = shortName;
      if (OS.isMac()) {
         launchScriptPath = shortName + ".command";
         MacOS macos = new MacOS(MenuUtilities.getLog());
         // launch script menuinfo
         macos.setLaunchDirName(installDir); // default symbolic parent of short link
         macos.setSubmenu(submenu); // virtual subdirectories
         macos.setInstallDir(executableInstallDir); // app working dir
         // options
         macos.setWorkingDir(executableInstallDir); // app
         macos.setLongName(longName); // title
         macos.setShortName(launchScriptPath);
         macos.setExecutableFile(executableFile);
         macos.setCommandLineArguments(commandLineArguments);
         macos.setRunAsAdmin(runAsAdmin);
         macos.setAllUsers(allUsers);
         macos.setIconFilename(iconFilename);
         macos.addLaunchScript(useJavaCommandPrefix, useJavaConsole, executableWithDirToUse, addDesktopShortcut);
         // Directories made by the helper are recorded under the script's file name.
         addCreatedDirs(launchScriptPath, macos.getCreatedDirs());
      }
      else { // Unix
         // This rewrites the shared icon field into the form MenuUtilities gives for KDE before
         // UnixMenu reads it.
         iconFilename = MenuUtilities.getKdeIconFilename(iconFilename);
         UnixMenu unixMenu = new UnixMenu(MenuUtilities.getLog());
         // launch script menuinfo
         unixMenu.setSubmenu(submenu); // virtual subdirectories
         unixMenu.setInstallDir(executableInstallDir); // app working dir
         // gnome/kde links
         unixMenu.setWorkingDir(executableInstallDir); // app
         unixMenu.setLaunchDirName(installDir); // default symbolic link parent
         unixMenu.setLongName(longName); // application title
         unixMenu.setShortName(shortName); // symbolic link file name
         unixMenu.setExecutableFile(executableFile);
         unixMenu.setCommandLineArguments(commandLineArguments);
         unixMenu.setIconFilename(iconFilename);
         unixMenu.setRunAsAdmin(runAsAdmin);
         unixMenu.setAllUsers(allUsers);
         unixMenu.setAddDesktopShortcut(addDesktopShortcut);
         unixMenu.addLaunchScript(useJavaCommandPrefix, useJavaConsole, executableWithDirToUse);
         addCreatedDirs(shortName, unixMenu.getCreatedDirs());
      }
      // The Java launcher list gets the short name without ".command"; addJavaMenu keeps it only
      // if that file exists in the start directory.
      if (useJavaCommandPrefix) addJavaMenu(executableInstallDir, shortName);
      
      // save the menu's arguments in the properties file
      saveMenuArguments(menuName, executableWithDirToUse);
   }
   
   /* saveMenuArguments creates a java.util.List of the menu's commandline arguments
    * and saves it in the PropertyList.
    */
   private void saveMenuArguments(String menuName, String executableWithDirToUse) {
      // The command is stored as a list: the java prefix tokens (only for Java items), then the
      // executable, then the arguments, all split by addArguments.
      logMessage("saving menu arguments for " + menuName);
      java.util.List commandNameAndArgs = new java.util.Vector();
      if (useJavaCommandPrefix) {
         commandNameAndArgs = addArguments(executableWithDirToUse, commandNameAndArgs);
      }
      commandNameAndArgs.add(executableFile);
      logMessage("         arg: " + executableFile);
      commandNameAndArgs = addArguments(commandLineArguments, commandNameAndArgs);
      // put the list into a String
      String arrayListName = menuName + "menuArguments";
      // StringConversions turns the list into one string so it fits in a single property.
      String commandNameAndArgsString = StringConversions.fromList(commandNameAndArgs);
      getPropertyList().setProperty(arrayListName, commandNameAndArgsString);
      logMessage("saved " + arrayListName + ": " + commandNameAndArgsString);
   }
   
   /**
    * Splits allArgs at spaces into the given list, which is changed in place and returned. A
    * double-quoted group that ends at a space or at the end of the string becomes one argument
    * with its quotes removed. For example, a "b c" d gives [a, b c, d]: "a" ends at the first
    * space, the quoted group ends at the space after its closing quote, and "d" is left over after
    * the loop. Runs of spaces give empty pieces, which are skipped.
    */
   java.util.List addArguments(String allArgs, java.util.List commandNameAndArgs) {
      java.util.List arrayList = commandNameAndArgs;
      String argsString = allArgs;
      int spaceIndex = argsString.indexOf(" ");
      while (spaceIndex != -1) {
         int indexToInsert = spaceIndex;
         // When the string has no quote at all, index is -1 and endingIndex works out to -1, so
         // the plain space split is used.
         int index = argsString.indexOf(Quote);
         if (index < indexToInsert) {
            // see if there's an ending quotation mark
            int endingIndex = (argsString.substring(index+1)).indexOf(Quote) + index + 1;
            if (endingIndex != -1) {
               if (endingIndex + 1 < argsString.length()) {
                  if (argsString.charAt(endingIndex+1) == ' ') {
                     indexToInsert = endingIndex + 1;
                  } else {
                     indexToInsert = endingIndex; // to remove the last quotation mark
                  }
               } else { // adding a space at the end
                  // A quoted group at the very end gets a space added so that the group can be cut
                  // off like any other argument. For example, "b c" gives endingIndex 4 and a
                  // string 6 long, so the group becomes b c and the rest is empty.
                  argsString = argsString + " ";
                  indexToInsert = endingIndex + 1;
               }
            }
         }
         String commandArg = argsString.substring(0, indexToInsert);
         if (commandArg.length() > 0) {
            // strip the surrounding quotation marks
            int startIndex = 0;
            int endIndex = commandArg.length()-1;
            // Quotes are stripped only when they are both the first and the last character of a
            // piece longer than one character.
            if (endIndex > startIndex && commandArg.charAt(startIndex) == '\"' && commandArg.charAt(endIndex) == '\"') {
               commandArg = commandArg.substring(startIndex+1, endIndex);
            }
            arrayList.add(commandArg);
            logMessage("         arg: " + commandArg);
         }
         // Moves past the separator; when nothing is left after it, the remaining text is emptied
         // so the loop ends.
         if (indexToInsert + 1 < argsString.length()) {
            argsString = argsString.substring(indexToInsert+1);
         } else {
            argsString = "";
         }
         spaceIndex = argsString.indexOf(" ");
      }
      // Whatever follows the last space becomes the final argument.
      if (argsString.length() > 0) {
         arrayList.add(argsString);
         logMessage("         arg: " + argsString);
      }
      return arrayList;
   }
   
   /**
    * Builds a Mac launcher. replaceAppDir is false so that [$AppDir] survives into
    * getExtraMacJvmParameters, which puts "$APP_PACKAGE/.." in its place; Java home and user home
    * are filled in now.
    */
   void addMacOsLauncher(String executableWithDirToUse, String classpath, String executableInstallDir, boolean runAsAdmin) {
      boolean replaceAppDir = false;
      boolean replaceJavaHome = true;
      boolean replaceUserHome = true;
      String menuToStart = null;
      // The icon is looked up in "icns" form.
      String icon = MenuUtilities.getIconFilename(iconFilename, "icns");
      String jvmParameters = getExtraMacJvmParameters(replaceAppDir, replaceJavaHome, replaceUserHome, executableInstallDir);
      String macOSbundleInfo = getPropertyList().getProperty("packageName", "") + " by " + getPropertyList().getProperty("author", "") + " (" + getPropertyList().getProperty("packageCopyright", "") + ")";
      String packageVersion = getPropertyList().getProperty("packageVersion","");
      String jvmVersion = getMacJvmVersion();
      String creator = CustomInstaller.installerCreatedBy();
      // JRE changes only the file separators in the classpath.
      classpath = JRE.convertOnlyFileSeparators(classpath);
      MacOS macos = new MacOS(MenuUtilities.getLog());
      // launch script menuinfo
      macos.setSubmenu(submenu); // virtual subdirectories
      macos.setInstallDir(executableInstallDir); // app working dir
      macos.setWorkingDir(executableInstallDir); // app
      // Unlike the launch script, the launcher's link directory here is the item's start
      // directory.
      macos.setLaunchDirName(executableInstallDir); // access to Java links
      macos.setLongName(longName); // application title
      macos.setShortName(shortName); // symbolic link file name
      macos.setExecutableFile(executableFile);
      macos.setCommandLineArguments(commandLineArguments);
      macos.setRunAsAdmin(runAsAdmin);
      macos.setIconFilename(icon);
      // addMacLauncher returns the launcher name, which is then used for the Java menu list in
      // place of the short name.
      String shortMacOSName = macos.addMacLauncher(useJavaCommandPrefix, useJavaConsole, executableWithDirToUse, packageVersion, classpath, jvmParameters, jvmVersion, macOSbundleInfo, creator, addDesktopShortcut);
      addCreatedDirs(longName, macos.getCreatedDirs());
      if (useJavaCommandPrefix) addJavaMenu(executableInstallDir, shortMacOSName);
   }
   
   /**
    * Adds the file name of an existing Java launcher to javaMenus unless it is an updater entry:
    * named "update", starting with "Update ", or starting with "JExpress" plus a separator plus
    * "Update". Auto-updating items are left out too.
    */
   private void addJavaMenu(String execInstallDir, String launchName) {
      if ( (execInstallDir != null) && (launchName != null) ) {
         String updateExecName = "JExpress" + File.separator + "Update ".trim();
         if ( ( !launchName.equals("update") ) && ( !launchName.startsWith("Update ") ) && (!launchName.startsWith(updateExecName)) ) {
            if (menuAutoUpdate) { // don't add auto update Java menu to java menus
               logMessage("do not add auto update menu (" + launchName + ") to java menus");
            } else {
               // The launcher is looked up relative to execInstallDir; only its last name part is
               // kept, so "JExpress\MyApp.properties" is recorded as "MyApp.properties".
               File execFile = new File(execInstallDir, launchName);
               if (execFile.exists()) {
                  // add the exec name to the vector of java executable files
                  javaMenus.add(execFile.getName());
                  logMessage("added " + execFile.getName() + " (" + launchName + ") to java menus");
               } else {
                  logMessage("unable to add java menu to list: " + execFile.getPath());
               }
            }
         } else {
            logMessage("do not add updater (" + launchName + ") to java menus");
         }
      } else {
         logMessage("unable to add java menu");
         logMessage("exec dir: " + execInstallDir);
         logMessage("launch name: " + launchName);
      }
   }
   
   /**
    * Works out the Mac JVM version from the required, minimum and maximum JVM version properties,
    * each defaulting to an empty string.
    */
   private String getMacJvmVersion() {
      return MacOS.getJvmVersion(getPropertyList().getProperty("jvmRequiredVersion", ""), getPropertyList().getProperty("jvmMinVersion", ""), getPropertyList().getProperty("jvmMaxVersion", ""));
   }
   
   // Java menus get a launcher exe that runs the jvm command from a .properties file; otherwise a plain menu item is added
   void addWindowsMenuItem(String exec, String execIconInstallDir, String iconFile, boolean runAsAdmin, boolean installAsService) {
      // Stays true unless the launcher path succeeds, in which case no plain menu item is made.
      boolean addWindowsMenuItem = true;
      boolean createdPropertiesFile = true;
      // An auto-updating item installed under the Program Files directory on Windows 7 or Vista is
      // always run as admin, whatever the item asked for.
      if (menuAutoUpdate && (OS.isWindows7() || OS.isWindowsVista()) ) {
         if (installedInProgramsFilesDir()) {
            runAsAdmin = true;
            logMessage("auto-update must run as admin on Win7/Vista in Program files dir");
         }
      }
      logMessage("    menu name " + longName);
      logMessage("  install dir " + installDir);
      logMessage("    start dir " + execIconInstallDir);
      logMessage("     use Java " + String.valueOf(useJavaCommandPrefix));
      logMessage("  use console " + String.valueOf(useJavaConsole));
      logMessage("   cmd prefix " + exec);
      logMessage("   executable " + executableFile);
      logMessage("     cmd args " + commandLineArguments);
      logMessage("    icon file " + iconFile);
      logMessage(" run as admin " + runAsAdmin);
      // The launcher template depends on runAsAdmin, so the admin decision above has to come
      // before this lookup.
      File templateLauncher = MenuUtilities.getJavaAppTemplate(runAsAdmin);
      // The launcher .exe path is used only for Java items whose template file exists; otherwise
      // the plain menu item below is made.
      if ( useJavaCommandPrefix && (templateLauncher != null) && (templateLauncher.exists()) ) {
         // remove the spaces from the longName for the  filename
         String launcherNoSpaces = longName;
         // Every space is removed from the file name, so "My App" becomes launcher "MyApp.exe" in
         // installDir and "JExpress\MyApp.properties".
         int spaceIdx = launcherNoSpaces.indexOf(" ");
         while (spaceIdx > -1) {
            launcherNoSpaces = launcherNoSpaces.substring(0, spaceIdx) + launcherNoSpaces.substring(spaceIdx + 1);
            spaceIdx = launcherNoSpaces.indexOf(" ");
         }
         
         try {
            File launcher = new File(installDir, launcherNoSpaces + ".exe");
            String javaAppLauncherExecNoSpaces = launcher.getPath();
            // Maps the menu's long name to the launcher path through CommandMap.
            CommandMap.put(longName, javaAppLauncherExecNoSpaces); // run menu alias command
            // execute jvm as specified in the .properties file
            String commandLine = javaAppLauncherExecNoSpaces + " " + this.commandLineArguments;
            String windowsExecCommand = "";
            String propertiesFileCommand = this.commandLineArguments;
            if (commandLine.length() <= 1) {
               logMessage("cmd args being added to menu's command line, not properties file");
               windowsExecCommand = this.commandLineArguments;
               propertiesFileCommand = "";
            } else {
               logMessage("cmd args being added to properties file, not the menu");
            }
            // make sure we don't have an old launcher
            if (launcher.exists()) launcher.delete();
            // copy the launcher template
            FileSystem.copyFile(templateLauncher, launcher);
            
            // Returns the properties path relative to installDir, or null when the file could not
            // be written.
            String propertiesFilename = createPropertiesFile(exec, execIconInstallDir, propertiesFileCommand, launcherNoSpaces);
            // add the launcher to the menu
            if (propertiesFilename != null) {
               logMessage("    creating the launcher " + propertiesFilename);
               // create the launcher with icon
               JavaAppPatcher japatcher = new JavaAppPatcher(javaAppLauncherExecNoSpaces, propertiesFilename, installDir);
               // Don't add the launcher to the java menus if auto update
               if (menuAutoUpdate) {
                  // Auto-updating launchers stay off the Java menu list, matching the check in
                  // addJavaMenu.
                  logMessage(" don't add " + propertiesFilename + " to the java menus");
               } else {
                  // The name passed is the relative properties path, so the entry recorded is the
                  // properties file's own name.
                  addJavaMenu(installDir, propertiesFilename);
               }
            } else {
               logMessage("    unable to create launcher");
               createdPropertiesFile = false;
            }
            if (createdPropertiesFile) {
               logMessage("         submenu " + submenu);
               logMessage("       menu item " + longName);
               logMessage("     install dir " + installDir);
               logMessage("      executable " + launcher.getName());
               logMessage("        cmd args " + windowsExecCommand);
               logMessage("   property args " + propertiesFileCommand);
               logMessage("       icon file " + iconFile);
               logMessage("       all users " + allUsers);
               logMessage("add desktop icon " + addDesktopShortcut);
               boolean launcherAdded;
               // A service is installed under the long name, running executableFile, and no menu
               // or desktop entry is made.
               if (installAsService) {
                  WindowsServices windowsServices = new WindowsServices();
                  launcherAdded = windowsServices.installService(longName, longName, executableFile, true);
               } else {
                  // The menu entry runs the launcher .exe by its name from the start directory
                  // with no java prefix, so the launcher supplies the JVM command from its
                  // properties file.
                  launcherAdded = windowsMenus.addMenuItem(submenu, longName, execIconInstallDir, false /*useJavaCommandWithoutBin*/, false /*useJavaConsoleWithoutBin*/, "" /*exec*/, launcher.getName(), windowsExecCommand, "" /*installDir*/, iconFile, getWindowsUser());
                  logMessage("added menu: " + launcherAdded);
                  if ( launcherAdded && addDesktopShortcut ) {
                     // A desktop shortcut is added only when the menu item succeeded, and its
                     // result replaces launcherAdded.
                     launcherAdded = windowsMenus.addDesktopShortcut(submenu, longName, execIconInstallDir, false /*useJavaCommandWithoutBin*/, false /*useJavaConsoleWithoutBin*/, "" /*exec*/, launcher.getName(), windowsExecCommand, "" /*installDir*/, iconFile, getWindowsUser());
                     logMessage("added desktop icon: " + launcherAdded);
                  }
                  // Directories made by WindowsMenus are recorded under the long name.
                  addCreatedDirs(longName, windowsMenus.getCreatedDirs());
               }
               // the launcher menu replaces the plain menu item
               if (launcherAdded) addWindowsMenuItem = false;
            }
         } catch (Exception e) {
         }
      }
      // Reached when the item is not Java, when no template exists, or when the launcher step did
      // not add an entry.
      if (addWindowsMenuItem) {
         boolean menuItemAdded;
         if (installAsService) {
            WindowsServices windowsServices = new WindowsServices();
            menuItemAdded = windowsServices.installService(longName, longName, executableFile, true);
         } else {
            // The plain item passes the java flags and command prefix so that WindowsMenus builds
            // the full command itself.
            menuItemAdded = windowsMenus.addMenuItem(submenu, longName, execIconInstallDir, useJavaCommandPrefix, useJavaConsole, exec, executableFile, commandLineArguments, "", iconFile, getWindowsUser());
            logMessage("added menu: " + menuItemAdded);
            if ( menuItemAdded && addDesktopShortcut ) {
               // A desktop shortcut is attempted only when the menu item was added, and a failure
               // here is reported through the same WindowsUtils error log.
               menuItemAdded = windowsMenus.addDesktopShortcut(submenu, longName, execIconInstallDir, executableFile, commandLineArguments, "", iconFile);
               logMessage("added desktop icon: " + menuItemAdded);
            }
            addCreatedDirs(longName, windowsMenus.getCreatedDirs());
         }
         if (!menuItemAdded) {
            logMessage(WindowsUtils.getLastError());
         }
      }
   }
   
   // menus for all users or only for the current user
   private String getWindowsUser() {
      // "currentUser" puts menus in the installing user's profile; allUsers switches to
      // "allUsers".
      String windowsUser = "currentUser"; // private
      if (allUsers) {
         windowsUser = "allUsers"; // common to all users
      }
      return windowsUser;
   }
   
   /**
    * A case-sensitive prefix test of installDir against the directory WindowsDirs reports for
    * programs.
    */
   private boolean installedInProgramsFilesDir() {
      boolean inProgramsFilesDir = false;
      String programFilesDirName = WindowsDirs.getProgramManagerDirectory();
      if (installDir.startsWith(programFilesDirName)) inProgramsFilesDir = true;
      return inProgramsFilesDir;
   }
   
   /**
    * Writes JExpress/<launcher>.properties holding the program name, the executable, the arguments
    * (prefixed with -Dswing.aatext=true) and any JVM version limits that are set, and returns its
    * relative path.
    */
   String createPropertiesFile(String exec, String windowsExecIconInstallDir, String propertiesFileCommand, String launcherNoSpaces) {
      String path = null;
      // WindowsMenus derives the executable and arguments from executableFile before it is quoted
      // below, so only later readers of the field see the added quotes.
      String execFilename = WindowsMenus.getExecutable(windowsExecIconInstallDir, useJavaCommandPrefix, useJavaConsole, exec, executableFile);
      String args = WindowsMenus.getArguments(windowsExecIconInstallDir, useJavaCommandPrefix, useJavaConsole, exec, executableFile, propertiesFileCommand);
      // if executable file path needs to be quoted, add quotes
      if ( (executableFile.indexOf(' ') != -1) && (!executableFile.startsWith("\"")) ) {
         executableFile = "\"" + executableFile + "\"";
      }
      logMessage("saving properties for menu");
      logMessage("programName: " + longName);
      logMessage("execFilename: " + execFilename);
      logMessage("args: " + args);
      PropertyList menuProps = new PropertyList();
      menuProps.setProperty("programName", longName);
      menuProps.setProperty("execFilename", execFilename);
      menuProps.setProperty("args", "-Dswing.aatext=true " + args);
      String propertyName = "jvmRequiredVersion";
      setJvmVersion(menuProps, propertyName);
      propertyName = "jvmMinVersion";
      setJvmVersion(menuProps, propertyName);
      propertyName = "jvmMaxVersion";
      setJvmVersion(menuProps, propertyName);
      // makeJExpressSubdir ensures the JExpress directory exists, hides it on Windows and records
      // any new directories under the launcher name.
      File jexpressDir = new File(installDir, "JExpress");
      makeJExpressSubdir(launcherNoSpaces, jexpressDir);
      String propropertiesFilename = "JExpress" + File.separator + launcherNoSpaces + ".properties";
      File file = new File(installDir, propropertiesFilename);
      try {
         // On any exception only a log entry is written and null is returned, which sends
         // addWindowsMenuItem to the plain menu item.
         FileOutputStream fos = new FileOutputStream(file);
         menuProps.save(fos, "Menu for " + longName);
         fos.close();
         path = propropertiesFilename;
      } catch (Exception e) {
         logMessage("unable to create propropertiesFilename: "+propropertiesFilename);
      }
      return path;
   }
   
   /**
    * Copies a JVM version limit into the launcher properties only when the install value is
    * non-empty.
    */
   private void setJvmVersion(PropertyList props, String propertyName) {
      String propertyValue = getPropertyList().getProperty(propertyName);
      if ( (propertyValue != null) && (propertyValue.length() > 0) ) {
         props.setProperty(propertyName, propertyValue);
         logMessage(propertyName + ": " + propertyValue);
      }
   }
   
   /**
    * The updater is needed unless autoupdateNever is set.
    */
   boolean needUpdater() {
      return ! getPropertyList().getBooleanProperty("autoupdateNever");
   }
   
   /*
    * Adds the update on demand menu with the jexpress update icon
    */
   void createUpdateOnDemandMenu(String dirname) {
      // Adds the menu only when autoupdateOnDemand is set.
      boolean needOnDemandUpdater = getPropertyList().getBooleanProperty("autoupdateOnDemand");
      if (needOnDemandUpdater) {
         String execWithDir = getCommandPrefix(getUpdaterClasspath(), useJavaConsole);
         File jexpressDir = new File(installDir, "JExpress");
         // Directories made for JExpress here are recorded under the updater's dirname.
         makeJExpressSubdir(dirname, jexpressDir);
         String menuToStart = "";
         String exeIconFilename = null;
         // The update icon "jexupd" is looked up in each platform's icon form.
         if (OS.isWindows()) {
            exeIconFilename = MenuUtilities.getWindowsIconFilename("jexupd");
         } else if (OS.isMac()) {
            exeIconFilename = MenuUtilities.getIconFilename("jexupd", "icns");
         } else {
            exeIconFilename = MenuUtilities.getKdeIconFilename("jexupd");
         }
         logMessage("update icon filename: " + exeIconFilename);
         String exeShortName = "update";
         // The per-item fields are replaced with updater values, so addMenuItem sees a Java item
         // that runs the updater class; for a package named Foo the menu reads "Update Foo".
         longName = "Update " + dirname;
         shortName = "update";
         useJavaCommandPrefix = true; // requires us to explicitly specify the classpath
         useJavaConsole = false; // update app has no console view
         executableFile = "com.valbeza.JExpress.Updater.JExpressUpdater";
         commandLineArguments = "";
         iconFilename = exeIconFilename;
         allUsers = false;
         // menuAutoUpdate is forced false so the updater menu is never treated as an auto-updating
         // item.
         menuAutoUpdate = false;
         addDesktopShortcut = getPropertyList().getBooleanProperty("onDemandDesktopShortcut", true);
         logMessage("onDemandDesktopShortcut: " + addDesktopShortcut);
         boolean exeRunAsAdmin = false;
         // Windows 7 always runs it as admin, Vista only when installed under Program Files, and a
         // Mac only when installDir starts with "/Applications".
         if (OS.isWindows7() || (OS.isWindowsVista() && installedInProgramsFilesDir())) {
            exeRunAsAdmin = true;
            logMessage("update on demand must run as admin on Win7/Vista");
         } else if (OS.isMacOsX()) {
            // check for installer dir in /Applications
            if (installDir.startsWith("/Applications")) {
               exeRunAsAdmin = true;
               logMessage("update on demand must run as admin on Mac when installer dir /Applications");
            }
         }
         // The long name doubles as the menu name, so its saved arguments go under "Update
         // FoomenuArguments" for package Foo. The start directory is installDir, where the
         // relative updater classpath resolves.
         addMenuItem(longName, execWithDir, getUpdaterClasspath(), installDir, exeRunAsAdmin, false);
      }
   }
   
   /**
    * Writes the current item's console, delete-obsolete and pack-jar settings and its icon into
    * update.control. This runs for every item, so the last item's values are the ones kept.
    * Nothing happens unless update.control loads.
    */
   void saveUpdaterMenuSettings() {
      File updaterDir = getUpdaterDir();
      if (updateProperties == null) updateProperties = new PropertyList();
      // load update.control
      if (loadUpdatePropertyList(updaterDir)) {
         updateProperties.setBooleanProperty("deleteObsoleteFiles", getPropertyList().getBooleanProperty("deleteObsoleteFiles", false));
         updateProperties.setBooleanProperty("useJavaConsole", useJavaConsole);
         updateProperties.setBooleanProperty("packJarFile", getPropertyList().getBooleanProperty("packJarFile", false));
         if ( (iconFilename != null) && (iconFilename.length() > 0) ) {
            // store the icon's parent dir name and basename as a relative path
            File fIconFilename = new File(iconFilename);
            if (fIconFilename.getParent() == null) {
               logMessage("icon file doesn't have a parent");
            } else {
               File iconDir = new File(fIconFilename.getParent());
               // check for nulls
               if ( (iconDir.getName() != null) && (fIconFilename.getName() != null) ) {
                  String relativeIconFilename = new File(iconDir.getName(), fIconFilename.getName()).getPath();
                  updateProperties.setProperty("programIcon", relativeIconFilename);
                  logMessage("relative program icon name: " + relativeIconFilename);
               } else {
                  logMessage("icon filename not defined properly");
               }
            }
         } else {
            logMessage("no icon filename defined");
         }
         // save the new update.control
         saveUpdatePropertyList(updaterDir);
      }
   }
   
   /**
    * Writes update.control once. Values from an existing file are kept, defaults are added when
    * none exists, and the install totals, JVM parameters, classpath, download URL, program name
    * and tracking flag always overwrite what was there.
    */
   void installUpdater() {
      if (!updaterInstalled) {
         try {
            File updaterDir = getUpdaterDir();
            updateProperties = new PropertyList();
            if (!loadUpdatePropertyList(updaterDir)) {
               // User hasn't specified update.control so set property defaults:
               updateProperties.setProperty("maxMinsToDownloadFile", 15);
               // default empty password, etc:
               updateProperties.setProperty("proxyPassword", "");
               updateProperties.setProperty("proxyUserName", "");
               updateProperties.setProperty("password", "");
               updateProperties.setProperty("userName", "");
            }
            // update the total file size
            updateProperties.setIntProperty("totalFileSize", getPropertyList().getIntProperty("uncompressedTotalSize"));
            updateProperties.setLongProperty("totalFileCount", getPropertyList().getIntProperty("totalCompressedFiles"));
            // save the jvm parameters to use when launching the user app
            String jvmParameters = getExtraJvmParameters(true, true, true, installDir);
            updateProperties.setProperty("jvmParameters", jvmParameters);
            String userClasspath = CustomInstaller.getUserClasspath();
            updateProperties.setProperty("userClasspath", userClasspath);
            String url = getPropertyList().getProperty("downloadUrl");
            updateProperties.setProperty("downloadUrl", url);
            // the name of the application being updated
            String programName = getPropertyList().getProperty("packageName");
            updateProperties.setProperty("programName", programName);
            boolean trackConversions = getPropertyList().getBooleanProperty("trackConversions", false);
            updateProperties.setBooleanProperty("trackConversions", trackConversions);
            // save the updater settings
            saveUpdatePropertyList(updaterDir);
         } catch (Exception e) {
            CustomInstaller.logException("Unable to install auto-update.", e);
         }
         updaterInstalled = true;
      }
   }
   
   private boolean loadUpdatePropertyList() {
      return loadUpdatePropertyList(getUpdaterDir());
   }
   
   /**
    * Loads into the updateProperties field, which must already exist, and returns false on any
    * exception, such as a missing file.
    */
   private boolean loadUpdatePropertyList(File dir) {
      boolean loaded = false;
      try {
         FileInputStream fis = new FileInputStream(updatePropertiesFilename(dir));
         if (fis != null) {
            updateProperties.load(fis);
            fis.close();
            loaded = true;
         }
      } catch (Exception e) {}
      return loaded;
   }
   
   public boolean saveUpdatePropertyList() {
      return saveUpdatePropertyList(getUpdaterDir());
   }
   
   /**
    * Writes updateProperties to the dir's update.control and returns whether the write completed;
    * a failure is only logged.
    */
   public boolean saveUpdatePropertyList(File dir) {
      boolean saved = false;
      int failCount = 0;
      String updatePropsFilename = updatePropertiesFilename(dir);
      try {
         FileOutputStream fos = new FileOutputStream(updatePropsFilename);
         updateProperties.save(fos, "JExpress Update Properties");
         fos.close();
         saved = true;
      } catch (Exception e) {
         saved = false;
         logMessage("unable to save update properties "+updatePropsFilename);
      }
      return saved;
   }
   
   /**
    * Returns applicationDirectory/JExpress; any exception is logged and null is returned.
    */
   private File getUpdaterDir() {
      File updaterDir = null;
      try {
         updaterDir = new File(getApplicationDirectory(), "JExpress");
      } catch (Exception e) {
         CustomInstaller.logException("Unable to install auto-update.", e);
      }
      return updaterDir;
   }
   
   /**
    * The updater settings file is always update.control inside the given JExpress directory.
    */
   private String updatePropertiesFilename(File jexpressDir) {
      return new File(jexpressDir, "update.control").getPath();
   }
   
   /**
    * Joins the recorded launcher names with commas, so ["A.properties", "B"] becomes
    * "A.properties,B", then loads update.control again so its other keys are kept when it is
    * saved.
    */
   private void addJavaMenusToUpdater() {
      String javaExecs = "";
      Iterator it = javaMenus.iterator();
      while(it.hasNext()) {
         if (javaExecs.length() > 0) javaExecs = javaExecs + ",";
         String javaExec = (String)it.next();
         javaExecs = javaExecs + javaExec;
      }
      if (loadUpdatePropertyList()) {
         updateProperties.setProperty("javaMenus", javaExecs);
         saveUpdatePropertyList();
      }
   }
   
   /**
    * Same as the two-argument form with the console executable turned off.
    */
   private String getCommandPrefix(String cp) {
      return getCommandPrefix(cp, false);
   }
   
   /**
    * Builds the JVM command as executable, space, JVM parameters, "-cp ", classpath, space. For
    * example, with a javaw path in Program Files that has no short form, parameters "-Xmx256m "
    * and the updater jar, it gives "C:\Program Files\...\javaw.exe" -Xmx256m -cp
    * .\JExpress\JExpressUpdater.jar with the executable in quotes and a trailing space.
    */
   private String getCommandPrefix(String cp, boolean useJavaConsole) {
      String jvmCommandName = getPropertyList().getProperty("jvmCommandName", "");
      logMessage("jvm command name: " + jvmCommandName);
      String exec = JRE.getNativeExecutable(jvmCommandName, useJavaConsole);
      if (OS.isWindows()) {
         // On Windows the short 8.3 path is used when one is returned, which usually removes the
         // need for quotes.
         String shortPath = WindowsCommands.getAncientShortPath(exec);
         if ( (shortPath != null) && (shortPath.length() > 0) ) {
            exec = shortPath;
         }
      }
      logMessage("executable: " + exec);
      // installDir is read from the field at the time of the call, so placeholders resolve against
      // the directory set for the current run.
      String jvmParameters = getExtraJvmParameters(true, true, true, installDir);
      String classPathOptions = "-cp ";
      // A classpath with spaces is quoted only when it has no quote already.
      if ( (cp.indexOf(" ") != -1) && (cp.indexOf("\"") == -1) ) cp = '\"' + cp + '\"'; // for classpaths containing spaces
      logMessage("classpath: " + cp);
      if ( (exec.indexOf(" ") != -1) && (!exec.startsWith("\"")) ) {
         exec = '\"' + exec + '\"'; // for c:\program files\java\jre1.6.0\bin\java
      }
      return exec+" "+jvmParameters+classPathOptions+cp+" ";
   }
   
   /** Get extra parameters for the jvm command prefix, and perform simple variable substitution *
    * @param replaceAppDir is true to replace [$AppDir] with installDir; the Mac launcher replaces it with $APP_PACKAGE/.. instead
    */
   String getExtraJvmParameters(boolean replaceAppDir, boolean replaceJavaHome, boolean replaceUserHome, String installDir) {
      // get extra parameters always from the target installation
      String jvmParameters = getPropertyList().getProperty("installJvmParameters", "");
      // An empty value is returned unchanged, without a trailing space, so the prefix then reads
      // executable, space, "-cp".
      if (jvmParameters.length() > 0) {
         // The trailing space keeps the parameters apart from the "-cp " that getCommandPrefix
         // appends.
         if (!jvmParameters.endsWith(" ")) jvmParameters = jvmParameters+" ";
         // look for [$AppDir] and replace with the app installation dir name
         if (replaceAppDir) {
            while (jvmParameters.indexOf("[$AppDir]") != -1) {
               int index = jvmParameters.indexOf("[$AppDir]");
               jvmParameters = jvmParameters.substring(0, index) + installDir + jvmParameters.substring(index + "[$AppDir]".length());
            }
         }
         // replace [$JavaHomeDir] with the Java home dir name
         if (replaceJavaHome) {
            String javaHomeDir = getJavaHome();
            logMessage("javaHome: " + javaHomeDir);
            while (jvmParameters.indexOf("[$JavaHomeDir]") != -1) {
               int index = jvmParameters.indexOf("[$JavaHomeDir]");
               jvmParameters = jvmParameters.substring(0, index) + javaHomeDir + jvmParameters.substring(index + "[$JavaHomeDir]".length());
            }
         }
         // replace [$UserHomeDir] with the user home dir name
         if (replaceUserHome) {
            String userHomeDir = getUserHome();
            logMessage("userHome: " + userHomeDir);
            while (jvmParameters.indexOf("[$UserHomeDir]") != -1) {
               int index = jvmParameters.indexOf("[$UserHomeDir]");
               jvmParameters = jvmParameters.substring(0, index) + userHomeDir + jvmParameters.substring(index + "[$UserHomeDir]".length());
            }
         }
         // change the / to the native separator
         jvmParameters = JRE.convertOnlyFileSeparators(jvmParameters);
      }
      // The log shows the parameters after substitution and separator conversion.
      logMessage("jvmParameters: " + jvmParameters);
      return jvmParameters;
   }
   
   /**
    * The base method's separator conversion runs first, and any [$AppDir] left over becomes
    * "$APP_PACKAGE/..", so "-Dhome=[$AppDir]/data" turns into "-Dhome=$APP_PACKAGE/../data".
    */
   String getExtraMacJvmParameters(boolean replaceAppDir, boolean replaceJavaHome, boolean replaceUserHome, String installDir) {
      // get jvm parameters for the launch script
      String jvmParameters = getExtraJvmParameters(replaceAppDir, replaceJavaHome, replaceUserHome, installDir);
      if (jvmParameters.length() > 0) {
         if (!jvmParameters.endsWith(" ")) jvmParameters = jvmParameters+" ";
         // substitute Mac $APP_PACKAGE/.. for [$AppDir]
         while (jvmParameters.indexOf("[$AppDir]") != -1) {
            int index = jvmParameters.indexOf("[$AppDir]");
            jvmParameters = jvmParameters.substring(0, index) + "$APP_PACKAGE/.." + jvmParameters.substring(index + "[$AppDir]".length());
         }
      }
      logMessage("mac jvmParameters: " + jvmParameters);
      return jvmParameters;
   }
   
   /**
    * The updater jar is the classpath only when every startup auto-updates and the current item is
    * auto-updating; otherwise it is the user classpath from CustomInstaller.
    */
   String getClasspath() {
      String cp = null;
      if (getPropertyList().getBooleanProperty("autoupdateEveryStartup") && menuAutoUpdate) {
         cp = getUpdaterClasspath();
         logMessage("classpath with auto-update: " + cp);
      } else {
         cp = CustomInstaller.getUserClasspath();
         logMessage("classpath: " + cp);
      }
      return cp;
   }
   
   // relative classpath to the updater jar in the JExpress dir
   String getUpdaterClasspath() {
      String cp = "";
      // A path relative to the start directory, for example "./JExpress/JExpressUpdater.jar" on
      // Unix.
      cp = "."+File.separator+"JExpress"+File.separator+getUpdaterJarFilename();
      return cp;
   }
   
   /**
    * Returns the application directory, shortened to an 8.3 path on Windows and quoted if it still
    * contains a space.
    */
   String getCurrentDir() {
      String appWorkingDir = getApplicationDirectory();
      if (OS.isWindows()) {
         // convert to a short 8.3 path (so a space in "Program Files" doesn't mess up updater cmd prefix)
         appWorkingDir = WindowsCommands.getAncientShortPath(appWorkingDir);
      }
      // check the path for any spaces
      if (appWorkingDir.indexOf(" ") != -1) {
         appWorkingDir = Quote + appWorkingDir + Quote;
      }
      return appWorkingDir;
   }
   
   /**
    * The "useJavaCommandPrefix" value from the item's properties; addItem may then force it on for
    * auto-updating items.
    */
   boolean getUseJavaCommandPrefix(PropertyList menuProperties) {
      return menuProperties.getBooleanProperty("useJavaCommandPrefix");
   }
   
   boolean getUseJavaConsole(PropertyList menuProperties) {
      return menuProperties.getBooleanProperty("useJavaConsole", false);
   }
   
   /**
    * Reads the global autoupdateEveryStartup setting.
    */
   boolean autoupdateEveryStartup(PropertyList menuProperties) {
      return getPropertyList().getBooleanProperty("autoupdateEveryStartup");
   }
   
   /**
    * When the item auto-updates at every startup, the updater class is the executable; otherwise
    * it is the item's executableFile property, which may be null.
    */
   String getExecutableFile(PropertyList menuProperties) {
      String exec = null;
      if (autoupdateEveryStartup(menuProperties) && menuAutoUpdate) {
         exec = "com.valbeza.JExpress.Updater.JExpressUpdater";
      } else {
         exec = menuProperties.getProperty("executableFile");
      }
      return exec;
   }
   
   /**
    * Auto-updating items pass the real program and its arguments to the updater; others use the
    * item's own arguments, defaulting to an empty string.
    */
   String getCommandLineArguments(PropertyList menuProperties) {
      String commandLineArguments = "";
      if (autoupdateEveryStartup(menuProperties) && menuAutoUpdate) {
         commandLineArguments = getUpdateEveryStartupCommandLineArguments(menuProperties);
      } else {
         commandLineArguments = menuProperties.getProperty("commandLineArguments", "");
      }
      return commandLineArguments;
   }
   
   // menuProps are the properties of the app to update
   String getUpdateEveryStartupCommandLineArguments(PropertyList menuProps) {
      // Puts the program first, quoted if it contains a space, ahead of its own arguments. For
      // example, executable "My App.jar" with arguments "-x" gives "My App.jar" -x with the name
      // in quotes. The item must define executableFile.
      String updateMenuCommandLineArguments = menuProps.getProperty("commandLineArguments", "");
      // if auto-update every time, the updater needs the command line arguments and executable name for the user application
      String exec = menuProps.getProperty("executableFile");
      if (exec.indexOf(" ") != -1) {
         exec = Quote + exec + Quote;
      }
      updateMenuCommandLineArguments = exec + " " + updateMenuCommandLineArguments;
      return updateMenuCommandLineArguments;
   }
   
   String getUpdaterJarFilename() {
      // The jar name that getUpdaterClasspath places inside the JExpress directory.
      return "JExpressUpdater.jar";
   }
   
   
   String getApplicationDirectory() {
      // An empty string when the install properties have no applicationDirectory.
      return getPropertyList().getProperty("applicationDirectory", "");
   }
   
   // Gets JRE home; removes trailing slash before returning
   private String getJavaHome(){
      // Removes one trailing separator, so "/usr/lib/jvm/jre/" becomes "/usr/lib/jvm/jre".
      String javaHome = JRE.getJavaHome();
      if (javaHome.endsWith(File.separator)) {
         javaHome = javaHome.substring(0, javaHome.lastIndexOf(File.separator));
      }
      return javaHome;
   }
   
   // Gets user home; removes trailing slash before returning
   private String getUserHome(){
      // An empty string when user.home is not set; one trailing separator is removed, as with Java
      // home.
      String userHomeDir = System.getProperty("user.home", "");
      if (userHomeDir.endsWith(File.separator)) {
         userHomeDir = userHomeDir.substring(0, userHomeDir.lastIndexOf(File.separator));
      }
      return userHomeDir;
   }
   
   // sets the package name in JExpress/version.txt
   private void configVersionInfo(String platformStr, String installDir) {
      logMessage("updating version info for " + platformStr);
      try {
         File jeDir = new File(installDir, "JExpress");
         File versionTxt = new File(jeDir, "version.txt");
         PropertyList verProps = new PropertyList();
         // get the properties
         FileInputStream fis = new FileInputStream(versionTxt);
         verProps.load(fis);
         fis.close();
         // change the package name
         verProps.setProperty("packageName", platformStr);
         // remove blank copyright and web site entries
         removeBlankValues(verProps);
         // save the changes
         verProps.save(versionTxt.getPath());
         logMessage("new package name: " + verProps.getProperty("packageName", ""));
         logMessage("saved version info in " + versionTxt.getPath());
      } catch (Exception e) {
         logMessage("unable to update version info for " + platformStr);
      }
   }
   
   /**
    * Each key is removed when its value is null or empty, so version.txt keeps only entries that
    * have content.
    */
   private void removeBlankValues(PropertyList props) {
      String property = "packageCopyright";
      String propertyValue = props.getProperty(property);
      if ( (propertyValue == null) || (propertyValue.length() <= 0) ) props.removeProperty(property);
      property = "webSite";
      propertyValue = props.getProperty(property);
      if ( (propertyValue == null) || (propertyValue.length() <= 0) ) props.removeProperty(property);
   }
   
   /**
    * Merges dirs into createdDirs from last to first and skips ones already there; for example,
    * [a, a/b] is added as a/b then a.
    */
   private void addCreatedDirs(String commandName, java.util.List dirs) {
      if ( (dirs != null) && (!dirs.isEmpty()) ) {
         if (createdDirs == null) {
            createdDirs = new java.util.Vector();
         }
         logMessage("created dirs for "+commandName+": "+dirs.size());
         for(int i=dirs.size()-1; i>=0; i--) {
               String dirStr = (String)dirs.get(i);
               if (!createdDirs.contains(dirStr)) {
                  createdDirs.add(dirStr);
                  logMessage("created dir: "+dirStr);
               }
            }
      }
      else {
         logMessage("no created subdirectories for "+commandName);
      }
   }
   
   /**
    * Stores the list as one string in createdMenuDirs only when at least one directory was made.
    */
   private void saveCreatedDirs() {
      if ( (createdDirs != null) && (createdDirs.size() > 0) ) {
         String dirStr = StringConversions.fromList(createdDirs);
         getPropertyList().setProperty("createdMenuDirs", dirStr);
         logMessage("created dirs for menus: "+dirStr);
      }
      else {
         logMessage("didn't create any dirs for menus");
      }
   }
   
   /**
    * Reports the install with the package name and product URL only when trackConversions is set.
    */
   private void trackInstall(){
      if (getPropertyList().getBooleanProperty("trackConversions", false)) {
         String programName = getPropertyList().getProperty("packageName", "");
         String productUrl = CustomInstaller.getProductUrl();
         new JExpressConvertAPI(programName, productUrl, "install");
      }
   }
   
   /**
    * MakeDirs creates the directory if it is missing, and the directories it reports are recorded
    * under the given title.
    */
   private void makeJExpressSubdir(String title, File dir){
      MakeDirs md = new MakeDirs();
      md.mkdirs(dir);
      if (OS.isWindows()) {
         // The JExpress directory is marked hidden on Windows.
         WindowsCommands.hideFile(dir.getPath());
      }
      addCreatedDirs(title, md.getCreatedDirs());
   }
   
   /**
    * Every message goes to the shared MenuUtilities log set up in the constructor.
    */
   private void logMessage(String str){
      MenuUtilities.logMessage(str);
   }
   
}
