package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class WindowsMenus
   implements WindowsConstants
{
   protected static final String WindowsStartupMenuCommand      = "startupMenu"; //NOTRANS
   protected static final String WindowsDesktopCommand           = "desktop"; //NOTRANS
   protected static final String WindowsAddProgramsMenu         = "addProgramsMenu"; //NOTRANS
   protected static final String WindowsAddStartupMenu          = "addStartupMenu"; //NOTRANS
   protected static final String WindowsAddDesktop               = "addDesktop"; //NOTRANS

   private static final String EmptyString = ""; //NOTRANS
   private static final String Space = " "; //NOTRANS
   private static final String Quote = "\""; //NOTRANS

   /**
    * Static, so every constructor call overwrites it for all instances and the static helpers; the
    * last instance created decides where all logging goes.
    */
   private static Log menuLog = null;
   /**
    * Stays null until a shortcut actually creates a directory, so callers of getCreatedDirs must
    * handle null as well as a list.
    */
   private List createdDirs = null;

   public WindowsMenus()
   {
      menuLog = null;
   }

   public WindowsMenus(Log log)
   {
      menuLog = log;
   }

   public static String getExecutable(String workingDir, boolean useJavaKeyword, String jreType, String execFile)
   {
      return getExecutable(workingDir, useJavaKeyword, false, jreType, execFile);
   }

   public static String getExecutable(String workingDir, boolean useJavaKeyword, boolean useConsole, String jreType, String execFile)
   {
      String execFileOnly = null;

      log("starting to get executable"); //NOTRANS
      log("dir: " + workingDir); //NOTRANS
      log("useJavaCommandPrefix: " + useJavaKeyword); //NOTRANS
      log("useJavaConsole: " + useConsole); //NOTRANS
      log("javaCommandPrefix: " + jreType); //NOTRANS
      log("executableFile: " + execFile); //NOTRANS

      // If we're not using a console, replace "java " with "javaw "
      if (useJavaKeyword) {
         // Only a prefix starting exactly with "java " (with the trailing space) is switched to
         // "javaw "; "jre " is not converted here, unlike in getArguments.
         if (!useConsole && jreType.startsWith("java ")) {
            jreType = "javaw " + jreType.substring("java ".length());
         }

         execFile = jreType + execFile;
         log("updated executableFile: " + execFile); //NOTRANS
      }

      // Update execFile to make the command line classpath relative
      // to the root dir.
      execFile = JRE.adjustJreClasspath(execFile, workingDir, false);
      log("executableFile after adjusting jre: " + execFile); //NOTRANS

      // A leading quote means the executable path may contain spaces, so the closing quote, not
      // the first space, ends it.
      if (execFile.startsWith(Quote)) {
         log("executable file starts with a quote"); //NOTRANS
         // Searching from index 1 skips the opening quote. For "\"C:\\Program Files\\a.exe\" -x",
         // end is the quote after a.exe and the result is C:\Program Files\a.exe.
         int end = execFile.indexOf(Quote, 1);
         if (end >= 0) {
            execFileOnly = execFile.substring(1,end).trim();
            log("executableFile after quotes removed: " + execFile); //NOTRANS
         } else {
            // No closing quote
            log("executable file does not end with a quote"); //NOTRANS
            // If there is a space, cut there...
            end = execFile.indexOf(Space);
            // end > 0 rather than >= 0: a space at index 0 would give an empty name, so the whole
            // string is used instead.
            if (end > 0) {
               execFileOnly = execFile.substring(0, end).trim();
               log("executableFile after space removed: " + execFile); //NOTRANS
            } else {
               // ...otherwise just use everything.
               execFileOnly = execFile.trim();
            }
         }
      } else {
         // If there is a space, cut there...
         int end = execFile.indexOf(Space);
         if (end > 0) {
            execFileOnly = execFile.substring(0, end).trim();
            log("executableFile after space removed: " + execFile); //NOTRANS
         } else {
            // ...otherwise just use everything.
            execFileOnly = execFile.trim();
         }
      }

      // Logs the adjusted command line, not the extracted executable that is returned.
      log("final executableFile: " + execFile); //NOTRANS

      return execFileOnly;
   }

   public static String getArguments(String workingDir, boolean useJavaKeyword, String jreType, String execFile, String cmdLineArgs)
   {
      return getArguments(workingDir, useJavaKeyword, false, jreType, execFile, cmdLineArgs);
   }

   /**
    * Returns everything after the executable (arguments embedded in execFile) followed by
    * cmdLineArgs, joined by one space and trimmed; with both empty the result is "".
    */
   public static String getArguments(String workingDir, boolean useJavaCommandPrefix, boolean useJavaConsole, String jreType, String execFile, String cmdLineArgs)
   {
      String extraArgs = EmptyString;
      String args = null;

      log("starting to get arguments"); //NOTRANS
      log("dir: " + workingDir); //NOTRANS
      log("useJavaCommandPrefix: " + useJavaCommandPrefix); //NOTRANS
      log("useJavaConsole: " + useJavaConsole); //NOTRANS
      log("javaCommandPrefix: " + jreType); //NOTRANS
      log("executableFile: " + execFile); //NOTRANS
      log("commandLineArguments: " + cmdLineArgs); //NOTRANS

      // If we're not using a console, replace "java " with "javaw ",
      // and "jre " with "jrew ". We may be passing in a path, like
      // jre/bin/jre, so we want to keep any path together with java
      // or javaw.
      if (useJavaCommandPrefix) {
         if (!useJavaConsole) {
            // "jre " is checked before "java " so each launcher gets its own windowless form (jrew
            // or javaw).
            if (jreType.startsWith("jre ")) { //NOI18N
               jreType = "jrew " + jreType.substring("jre ".length()); //NOI18N
            } else if (jreType.startsWith("java ")) { //NOI18N
               jreType = "javaw " + jreType.substring("java ".length()); //NOI18N
            }
            log("new javaCommandPrefix: " + jreType); //NOTRANS
         }

         execFile = jreType + execFile;
         log("new executableFile: " + execFile); //NOTRANS
      }

      // If the path includes JRE, adjust it to be relative to the
      // root dir.
      execFile = JRE.adjustJreClasspath(execFile, workingDir, false);
      log("executableFile after JRE adjusted: " + execFile); //NOTRANS

      // See if there are any args after the executable name.
      // (For example: "jre/bin/jre -Xmx263M")
      // Extract just the executable, and move the rest of the args.
      if (execFile.startsWith(Quote)) {
         int end = execFile.indexOf(Quote, 1);
         if (end >= 0) {
            // The text after the closing quote keeps its leading space; the trim below removes it.
            // With no closing quote nothing is split and the whole string stays as the executable.
            extraArgs = execFile.substring(end+1);
            execFile = execFile.substring(1,end);
         }
      } else {
         int end = execFile.indexOf(Space);
         if (end > 0) {
            // Substring starts at the space itself. For "jre/bin/jre -Xmx263M", extraArgs is "
            // -Xmx263M" and execFile is "jre/bin/jre".
            extraArgs = execFile.substring(end);
            execFile = execFile.substring(0, end);
         }
      }
      log("extraArgs: " + extraArgs); //NOTRANS
      log("executableFile after extra args removed: " + execFile); //NOTRANS

      // For extraArgs " -Xmx263M" and cmdLineArgs "-v", the result is "-Xmx263M -v".
      args = (extraArgs + Space + cmdLineArgs).trim();
      log("arguments: " + args); //NOTRANS
      return args;
   }

   public boolean addMenuItem(String menudir, String shortcutNameArg, String workingDirArg, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addMenuItem(menudir, shortcutNameArg, workingDirArg, false, false, EmptyString, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg);
   }

   public boolean addMenuItem(String menudir, String shortcutNameArg, String workingDirArg, boolean useJavaCommandPrefix, String javaCommandPrefixArg, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addMenuItem(menudir, shortcutNameArg, workingDirArg, useJavaCommandPrefix, false, javaCommandPrefixArg, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg, "currentUser"); //NOTRANS
   }

   public boolean addMenuItem(String menudir, String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, boolean useConsole, String jreType, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addMenuItem(menudir, shortcutNameArg, workingDirArg, useJavaKeyword, useConsole, jreType, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg, "currentUser"); //NOTRANS
   }


   public boolean addMenuItem(String menudir, String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, boolean useConsole, String jreType, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg, String user)
   {
      String shortcutCommand = "programsMenu"; //NOTRANS
      String addCommand = WindowsAddProgramsMenu;
      String specialFolder = "specmenu"; //NOTRANS

      return addShortcutItem(shortcutCommand, addCommand, specialFolder, menudir, shortcutNameArg, workingDirArg, useJavaKeyword, useConsole, jreType, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg, user);
   }


   public boolean deleteMenuItem(String menudir, String shortcutName)
   {
      return deleteMenuItem(menudir, shortcutName, "currentUser"); //NOTRANS
   }

   public boolean deleteMenuItem(String menudir, String shortcutName, String user)
   {
      boolean deleted = deleteShortcutItem("programsMenu", "deleteProgramsMenu", "specmenu", menudir, shortcutName, user); //NOTRANS

      // An all-users delete also attempts the current user's copy, whose result does not affect
      // the returned value.
      if (user.equals("allUsers")) { //NOTRANS
         // When deleting for all users, also try to delete the current user's link.
         // The result of this extra attempt is not reported.
         deleteShortcutItem("programsMenu", "deleteProgramsMenu", "specmenu", menudir, shortcutName, "currentUser"); //NOTRANS
      }

      return deleted;
   }

   public boolean addStartupMenuItem(String shortcutNameArg, String workingDirArg, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addStartupMenuItem(shortcutNameArg, workingDirArg, false, EmptyString, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg);
   }


   public boolean addStartupMenuItem(String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, String jreType, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addStartupMenuItem(shortcutNameArg, workingDirArg, useJavaKeyword, false, jreType, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg);
   }


   public boolean addStartupMenuItem(String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, boolean useConsole, String jreType, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addStartupMenuItem(shortcutNameArg, workingDirArg, useJavaKeyword, useConsole, jreType, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg, "currentUser"); //NOTRANS
   }


   public boolean addStartupMenuItem(String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, boolean useConsole, String jreType, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg, String user)
   {
      String shortcutCommand = WindowsStartupMenuCommand;
      String addCommand = WindowsAddStartupMenu;
      String specialFolder = "specmenu"; //NOTRANS
      String menuDir = EmptyString; // Use the default menu

      return addShortcutItem(shortcutCommand, addCommand, specialFolder, menuDir, shortcutNameArg, workingDirArg, useJavaKeyword, useConsole, jreType, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg, user);
   }


   public boolean deleteStartupMenuItem(String shortcutName)
   {
      return deleteStartupMenuItem(shortcutName, "currentUser"); //NOTRANS
   }

   public boolean deleteStartupMenuItem(String shortcutName, String user)
   {
      return deleteShortcutItem(WindowsStartupMenuCommand, "deleteStartupMenu", "specmenu", EmptyString, shortcutName, user); //NOTRANS
   }


   /**
    * Adds a link to the desktop for the current user only
    *
    * @param shortcutNameArg   the file name for the new shortcut. This name will be used as the prompt.
    * @param workingDirArg     the working directory
    * @param execFileArg       the executable file for the shortcut
    * @param cmdLineArgsArg    the command line arguments
    * @param descriptionArg    the description of the shortcut, which appears in the ToolTip.
    * @param iconGroupArg      the icon for the shortcut.
    */
   public boolean addDesktopShortcut(String ignore, String shortcutNameArg, String workingDirArg, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addDesktopShortcut(EmptyString, shortcutNameArg, workingDirArg, false, EmptyString, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg);
   }

   /**
    * Adds a link to the desktop for the current user only
    *
    * @param shortcutNameArg   the file name for the new shortcut. This name will be used as the prompt.
    * @param workingDirArg     the working directory
    * @param useJavaKeyword    whether to prefix the execFile with javaCommandPrefix
    * @param javaCommandPrefixArg the Java command, if useJavaKeyword is true
    * @param execFileArg       the executable file for the shortcut
    * @param cmdLineArgsArg    the command line arguments
    * @param descriptionArg    the description of the shortcut, which appears in the ToolTip.
    * @param iconGroupArg      the icon for the shortcut.
    */
   public boolean addDesktopShortcut(String ignore, String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, String javaCommandPrefixArg, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addDesktopShortcut(EmptyString, shortcutNameArg, workingDirArg, useJavaKeyword, false, javaCommandPrefixArg, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg);
   }

   /**
    * Adds a link to the desktop for the current user only
    *
    * @param shortcutNameArg   the file name for the new shortcut. This name will be used as the prompt.
    * @param workingDirArg     the working directory
    * @param useJavaKeyword    whether to prefix the execFile with java or jre (or javaw/jrew if useConsole is false)
    * @param useConsole        whether to run with a console visible or not (ie "java " vs "javaw ")
    * @param jreType           the Java command, if useJavaKeyword is true
    * @param execFileArg       the executable file for the shortcut
    * @param cmdLineArgsArg    the command line arguments
    * @param descriptionArg    the description of the shortcut, which appears in the ToolTip.
    * @param iconGroupArg      the icon for the shortcut.
    */
   public boolean addDesktopShortcut(String ignore, String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, boolean useConsole, String jreType, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg)
   {
      return addDesktopShortcut(EmptyString, shortcutNameArg, workingDirArg, useJavaKeyword, useConsole, jreType, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg, "currentUser"); //NOTRANS
   }

   /**
    * Adds a link to the desktop for the specified user.
    *
    * @param shortcutNameArg   the file name for the new shortcut. This name will be used as the prompt.
    * @param workingDirArg     the working directory
    * @param useJavaKeyword    whether to prefix the execFile with java or jre (or javaw/jrew if useConsole is false)
    * @param useConsole        whether to run with a console visible or not (ie "java " vs "javaw ")
    * @param jreType           the Java command, if useJavaKeyword is true
    * @param execFileArg       the executable file for the shortcut
    * @param cmdLineArgsArg    the command line arguments
    * @param descriptionArg    the description of the shortcut, which appears in the ToolTip.
    * @param iconGroupArg      the icon for the shortcut.
    * @param user              the user whose desktop will contain this link.
    */
   public boolean addDesktopShortcut(String ignore, String shortcutNameArg, String workingDirArg, boolean useJavaKeyword, boolean useConsole, String jreType, String execFileArg, String cmdLineArgsArg, String descriptionArg, String iconGroupArg, String user)
   {
      String shortcutCommand = WindowsDesktopCommand;
      String addCommand = WindowsAddDesktop;
      String specialFolder = "specdesktop"; //NOTRANS

      return addShortcutItem(shortcutCommand, addCommand, specialFolder, EmptyString, shortcutNameArg, workingDirArg, useJavaKeyword, useConsole, jreType, execFileArg, cmdLineArgsArg, descriptionArg, iconGroupArg, user);
   }


   public boolean deleteDesktopShortcut(String shortcutNameArg, String workingDirArg)
   {
      // Note: shortcutNameArg is ignored
      return deleteDesktopShortcut(shortcutNameArg, workingDirArg, "currentUser"); //NOTRANS
   }

   public boolean deleteDesktopShortcut(String shortcutNameArg, String workingDirArg, String user)
   {
      // Note: shortcutNameArg is ignored
      return deleteShortcutItem(WindowsDesktopCommand, "deleteDesktop", "specdesktop", EmptyString, workingDirArg, user); //NOTRANS
   }


   /**
    * Provides access to a list of directories that this WindowsMenus instance created because
    * they didn't previously exist.
    *
    * @return a <code>List</code> of the names of subdirectories created for shortcuts
    */
   public List getCreatedDirs()
   {
      // Returns the live internal list, not a copy, and null if no directory has been created yet.
      return createdDirs;
   }


   private boolean addShortcutItem(String shortcutCommand, String addCommand, String specialFolder, String menudir, String shortcutName, String workingDir, boolean useJavaKeyword, boolean useJavaConsole, String jreType, String execFile, String cmdLineArgs, String description, String icon, String user)
   {
      boolean added = false;
      String subfolders = menudir;
      String menudirname = null;
      // The raw execFile is kept because getExecutable returns only the program part; getArguments
      // needs the original string to recover any arguments embedded after the program.
      String linkFile = execFile; // Save linkFile for getArguments()

      log("execFile before getExecutable " + execFile); //NOTRANS

      // Get the executable from execFile
      execFile = getExecutable(workingDir, useJavaKeyword, useJavaConsole, jreType, execFile);
      log("execFile after getExecutable " + execFile); //NOTRANS
      log("cmdLineArgs before getArguments " + cmdLineArgs); //NOTRANS

      // Get any command line args specified in execFile
      cmdLineArgs = getArguments(workingDir, useJavaKeyword, jreType, linkFile, cmdLineArgs);
      log("cmdLineArgs after getArguments " + cmdLineArgs); //NOTRANS


      // Paths starting with "jre " or "jrew ", or built from a Java prefix, are left as given, so
      // the existence check below tests that string as a relative file.
      if (useJavaKeyword || execFile.startsWith("jre ") || execFile.startsWith("jrew ")) { //NOTRANS
         // Keep the prefix as typed
      } else {
         // If the execFile is a full path, this works
         // fine. If it's not a full path -- ie just
         // the filename -- then we need to put the
         // full path in ourselves.
         log("working dir before adding to execFile " + workingDir); //NOTRANS
         File file = null;
         // An empty or null working directory leaves a bare file name relative to the process's
         // current directory rather than the shortcut's directory.
         if ((workingDir != null) && (workingDir.length() > 0)) {
            file = new File(workingDir, execFile);
         } else {
            file = new File(execFile);
         }
         execFile = file.getPath();

         log("execFile after adding working dir " + execFile); //NOTRANS
      }

      // Check that the exec file exists:
      File file = new File(execFile);
      // No link is written unless the resolved executable exists on disk; the failure is reported
      // through WindowsUtils.rememberError and false is returned.
      if (file.exists()) {
         try {
            log("shortcutCommand: " + shortcutCommand); //NOTRANS
            log("addCommand: " + addCommand); //NOTRANS
            log("submenu: " + subfolders); //NOTRANS
            log("shortcutName: " + shortcutName); //NOTRANS
            log("executableFile: " + execFile); //NOTRANS
            log("commandLineArguments: " + cmdLineArgs); //NOTRANS
            log("working dir: " + workingDir); //NOTRANS
            log("icon: " + icon); //NOTRANS
            log("user: " + user); //NOTRANS

            // The add command string selects which folder is used; an unrecognized command yields
            // an empty base directory, so subfolders and links resolve relative to the current
            // directory.
            menudirname = getMenuDirname(addCommand, user);

            // If menudir is null, use the empty string;
            // otherwise turn slashes into file separators.
            if (subfolders == null) {
               subfolders = EmptyString;
            } else {
               subfolders = subfolders.replace('/', File.separatorChar);
            }

            // If a shortcut with the name shortcutName already exists, we'll replace it.
            removeLink(menudirname, subfolders, shortcutName);

            // Folders must exist before WindowsLinks writes the link into them; any directories
            // made here are recorded in createdDirs.
            createSubfolders(menudirname, subfolders);

            WindowsLinks links = new WindowsLinks(menuLog);
            added = links.add(shortcutCommand, addCommand, specialFolder, menudirname, subfolders, shortcutName, workingDir, execFile, cmdLineArgs, description, icon, user);
         } catch (Exception e) {
            added = false;
            WindowsUtils.rememberError("Unable to create menu", e); //NOTRANS
         }
      } else {
         // File doesn't exist.
         added = false;
         WindowsUtils.rememberError("No executable file for menu"); //NOTRANS
      }

      return added;
   }

   private boolean deleteShortcutItem(String uninstallShortcutCommand, String shortcutCommand, String specialFolder, String subfolders, String shortcutName, String user)
   {
      boolean deleted = false;
      String menuDirname = EmptyString;

      menuDirname = getMenuDirname(shortcutCommand, user);

      WindowsLinks links = new WindowsLinks(menuLog);
      // WindowsLinks receives the uninstall command and the matching delete command;
      // getMenuDirname maps only the delete command to a folder.
      deleted = links.remove(uninstallShortcutCommand, shortcutCommand, specialFolder, menuDirname, subfolders, shortcutName, user);

      return deleted;
   }


   ///////////////////
   // Local methods //
   ///////////////////


   private static void removeLink(String menuDirname, String subfolders, String shortcutName)
   {
      List command = null;

      String shortcutDirname = menuDirname;
      String shortcutFilename = EmptyString;

      // The base directory is joined by plain concatenation, so menuDirname must already end with
      // a separator for the path to be correct.
      if ((subfolders != null) && (subfolders.length() > 0)) {
         // If there are slashes, change them to backslashes.
         subfolders = subfolders.replace('/', File.separatorChar);
         shortcutDirname = shortcutDirname.concat(subfolders);
      }

      if ((shortcutName != null) && (shortcutName.length() > 0)) {
         // No separator is inserted before the name, so subfolders (or the base directory when
         // there are none) must end with one. For base "C:\\Menu\\", subfolders "App\\" and name
         // "Run", the file is C:\Menu\App\Run.lnk.
         shortcutFilename = shortcutDirname + shortcutName;
         shortcutFilename = shortcutFilename.concat(".lnk"); //NOTRANS
         File startMenuFile = new File(shortcutFilename);

         // Change permissions before trying to delete the link.
         command = new Vector();
         command.add("-r"); //NOTRANS
         // The read-only flag is cleared first, because the delete below fails silently on
         // read-only files.
         WindowsCommands.changePermissions(startMenuFile.getPath(), command);

         // If the file exists, delete it.
         if (startMenuFile.exists()) {
            startMenuFile.delete();
         }

         // Confirm that we deleted the link.
         boolean isDeleted = !startMenuFile.exists();
         log("deleted " + startMenuFile.getPath() + ": " + isDeleted); //NOTRANS
      }

      // If we're in a submenu and it's now empty,
      // then we should also delete the empty folder.
      if ((subfolders != null) && (subfolders.length() > 0)) {
         File file = new File(menuDirname, subfolders);
         // Only an empty subfolder is removed, and only the deepest one; empty parent folders are
         // left in place.
         if ((file!=null) && file.exists() && file.isDirectory() && (file.list().length <= 0)) {
            // Attributes are reset before the delete so the directory can be removed even if it
            // was marked read-only.
            WindowsCommands.normalFile(file.getPath());
            file.delete();
            log("deleted empty dir: " + file.getPath()); //NOTRANS
         }
      }
   }


   private String getMenuDirname(String addCommand, String user)
   {
      String menudirname = EmptyString;

      if (addCommand.equals(WindowsAddProgramsMenu) || addCommand.equals("deleteProgramsMenu")) { //NOTRANS
         menudirname = WindowsDirs.getMenuDir(user);
      } else if (addCommand.equals(WindowsAddDesktop) || addCommand.equals("deleteDesktop")) { //NOTRANS
         menudirname = WindowsDirs.getDesktopDir(user);
      } else if (addCommand.equals(WindowsAddStartupMenu) || addCommand.equals("deleteStartupMenu")) { //NOTRANS
         menudirname = WindowsDirs.getStartupMenuDir(user);
      }
      log(addCommand + " menu dir: " + menudirname); //NOTRANS

      return menudirname;
   }


   private void createSubfolders(String menudirname, String subfolders)
   {
      File file = null;
      if ((subfolders != null) && (subfolders.length() > 0)) {
         log("creating subfolders for " + subfolders); //NOTRANS
         if ((menudirname != null) && (menudirname.length() > 0)) {
            file = new File(menudirname, subfolders);
            log(" in " + file.getPath()); //NOTRANS
         } else {
            file = new File(subfolders);
            log("no main menu dir defined"); //NOTRANS
         }

         // Use our makdirs to keep track of what subdirectories are created
         createSubfolders(file);
      } else {
         log("no subfolders for this menu item."); //NOTRANS
      }
   }

   private void createSubfolders(File file)
   {
      // Use our makdirs to keep track of what subdirectories are created
      List createdDirs = null;
      MakeDirs mkdirs = new MakeDirs();
      mkdirs.mkdirs(file);
      createdDirs = mkdirs.getCreatedDirs();

      // If we created anything, record it.
      if ((createdDirs != null) && (!createdDirs.isEmpty())) {
         log("created subfolders for " + file.getPath()); //NOTRANS
         // Names are kept unique across calls, so creating several shortcuts in the same new
         // folder records that folder once.
         if (this.createdDirs == null) this.createdDirs = new Vector();
         int i = 0;
         while (i < createdDirs.size()) {
            String name = (String) createdDirs.get(i++);
            if (!this.createdDirs.contains(name)) {
               this.createdDirs.add(name);
               log("created dir: " + name); //NOTRANS
            }
         }
      } else {
         log("no newly created subdirectories"); //NOTRANS
      }
   }


   ///////////////
   // Debugging //
   ///////////////

   private static void log(String message)
   {
      // Falls back to WindowsUtils.log whenever no Log has been supplied, including after the
      // no-argument constructor reset it to null.
      if (menuLog == null) {
         WindowsUtils.log(message);
      } else {
         menuLog.write(message);
      }
   }

}
