package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.io.TempDirs;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.ui.DirectorySelectionDialog;
import com.valbeza.util.PropertyList;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Class to validate an application directory, prompting the user
 * if necessary.
 */
public class VerifyDirectory implements InstallPropertyNames, JExpressConstants {

   /**
    * Parent folder name used for Mac OS X defaults: both "/Applications" and the same name under
    * the user's home directory.
    */
   private static final String MacAppDirName = "Applications";
   /**
    * Name used both for the probe subdirectory and for the probe file written inside a candidate
    * directory, so testing a directory leaves nothing behind once both are deleted.
    */
   private static final String TestFilename = "deleteMe.JexTest";

   /**
    * Set when the overwrite question has been shown, so isOk() doesn't stack a second error popup
    * on top of a refusal the user just gave.
    */
   private static boolean warnedUser = false;
   /**
    * Default for dirNameTestOk(dirPath, settings); when true an existing directory is accepted
    * without asking.
    */
   private static boolean forceOverwrite = false;
   /**
    * When non-empty this text replaces the localized overwrite prompts; empty means use the
    * defaults.
    */
   private static String  overwritePrompt = "";

   /**
    * Created on first use by logMessage().
    */
   private static Log log = null;
   /**
    * The Windows directory caches below start as null meaning "not looked up yet"; a failed lookup
    * stores "" so it is never retried.
    */
   private static String windowsDir = null;
   private static String windowsDocsDir = null;
   private static String windowsProgramManagerDir = null;

   // Test whether the specified installation directory is
   // OK to install this program into.
   //
   public static boolean isOk(String dirPath, String component, PropertyList settings) {
      // Validates dirPath, records it as "applicationDirectory" (and per component when several
      // directories or components are installed), and reports failure by popup, or only to the log
      // when the install is silent.
      boolean isOk = false;

      // Reset per call so only a prompt shown during this check suppresses the error popup below.
      warnedUser = false;

      File testDir = dirNameTestOk(dirPath, settings);
      isOk = (testDir != null);
      if (isOk) {
         settings.setProperty("applicationDirectory", testDir.getPath());
         if (CustomInstaller.multipleDirInstall() || CustomInstaller.multipleComponents()) {
            settings.setProperty("applicationDirectory"+component, testDir.getPath());
            logMessage(component + ": " + testDir.getPath());
         } else logMessage("got a good install dir: " + testDir.getPath());
         // If the jvm is being installed, set its installation directory as suggested
         // by the user
         setJvmInstallDir(component, testDir, settings);
      } else {
         // Silent installs must never open a dialog, so the failure only goes to the error log.
         if (settings.getBooleanProperty("silentInstall", false)) {
            String msg = CustomInstaller.getLocalizedString("WriteProtected");
            CustomInstaller.logError(msg);
            logMessage(msg);
         } else if (!warnedUser) {
            InstallerPopups.noteError(CustomInstaller.getLocalizedString("WriteProtected"));
            logMessage("unable to create a file in " + dirPath);
         }
      }
      return isOk;
   }

   // Returns the default installation directory specified in the
   // installation properties, else the directory where the previous
   // version of this program was installed.
   // There is no guarantee that the returned directory is a valid
   // installation dir.  To check whether it is, call VerifyDirectory.isOk().
   //
   public static String getDefaultInstallationDirectory(String component, PropertyList installProps) {
      // Walks a fixed fallback chain and stops at the first directory that passes testDir():
      // configured directory, previous install directory, default directory, safe package name,
      // home, start directory, then current directory.
      String  dirPath = null;
      boolean isOk = false;

      logMessage("getting initial install dir");

      logMessage("for component: " + component);

      if (CustomInstaller.multipleDirInstall()) {
         dirPath = installProps.getProperty("applicationDirectory"+component);
         logMessage("trying applicationDirectory with component "+ component +": " + dirPath);
      } else {
         dirPath = installProps.getProperty("applicationDirectory");
         logMessage("trying applicationDirectory: " + dirPath);
      }

      logMessage("dirPath: " + dirPath);
      // testDir() rejects null and blank paths, so missing properties just fall through to the
      // next candidate.
      isOk = testDir(dirPath);

      if (!isOk) {
         dirPath = installProps.getProperty("oldApplicationDirectory");
         logMessage("trying oldApplicationDirectory: " + dirPath);
         isOk = testDir(dirPath);
      }

      if (!isOk) {
         // getDefaultDir() expands [$UserHomeDir] and [$JavaHomeDir]; getDirPath() then adds the
         // component and, for relative names, a parent directory.
         String defaultDir = getDefaultDir(installProps);
         logMessage("defaultDir: " + defaultDir);
         dirPath = getDirPath(defaultDir, component, installProps);
         logMessage("trying defaultDir: " + dirPath);
         isOk = testDir(dirPath);
      }

      if (!isOk) {
         dirPath = getDirPath(installProps.getProperty("safePackageName"), component, installProps);
         logMessage("trying safe package name: " + dirPath);
         isOk = testDir(dirPath);
      }

      if (!isOk) {
         dirPath = getDirPath(System.getProperty("user.home"), component, installProps);
         logMessage("trying home directory: " + dirPath);
         isOk = testDir(dirPath);
      }

      if (!isOk) {
         dirPath = getDirPath(installProps.getProperty("startDirectory"), component, installProps);
         logMessage("trying start directory: " + dirPath);
         isOk = testDir(dirPath);
      }

      if (!isOk) {
         dirPath = getDirPath(System.getProperty("user.dir"), component, installProps);
         logMessage("trying current directory: " + dirPath);
         isOk = testDir(dirPath);
      }

      // If every candidate fails, the last one tried is still returned, which may be null; callers
      // must run isOk() on it.
      if (isOk) {
         logMessage("initial dir: " + dirPath);
      } else logMessage("unknown initial dir");

      // May be null, for instance when the current directory attempt yields no path.
      return dirPath;
   }

   // Prompt the user to browse for an installation directory.
   // We add the default subdirectory name to the end of the
   // path returned by the DirectorySelectionDialog if it isn't
   // there already and the result is usable.
   // Strange though this may seem, we return null if the user
   // cancels the dialog.
   //
   public static File browse(Container parent, File startDir, PropertyList installProps) {
      // The user's choice is extended with the default subdirectory only when that subdirectory is
      // relative and testing shows it could be created there, e.g. "C:\Tools" plus "MyApp" gives
      // "C:\Tools\MyApp".
      File newDir = null;

      logMessage("browsing for directory");

      DirectorySelectionDialog fileChooser = new DirectorySelectionDialog(parent);

      DirectorySelectionDialog.setDefaultDirectory(startDir);
      fileChooser.setPrompt(CustomInstaller.getLocalizedString("SelectDir"));

      // Null here means the dialog was cancelled, and browse() then returns null.
      newDir = fileChooser.getSelection();

      if (newDir != null) {
         String defaultDirName = getDefaultSubdir(installProps);
         // Compared in lower case so that "C:\tools\myapp" counts as already ending with "MyApp".
         String newDirName = newDir.getPath().toLowerCase();

         logMessage("defaultDirName: " + defaultDirName);
         logMessage("newDirName: " + newDirName);

         // If the new dir doesn't end with the default dir name, then we'll see
         // if we should use it as a parent.  If the new dir won't work as a
         // parent dir, we'll just assume that the user didn't want to change
         // that part of the application install path.
         //
         if (defaultDirName != null && !newDirName.endsWith(defaultDirName.toLowerCase())) {
            logMessage("newDirName doesn't end with defaultDirName");
            // May return null if the newDir is not ok.
            String parentDirName = parentDirOk(newDir, defaultDirName);
            // parentDirOk() returns null when the subdirectory can't be created; the user's choice
            // is then kept as chosen.
            if (parentDirName == null || parentDirName.length() <= 0) {
               logMessage("new directory name is not ok");
            } else {
               newDir = new File(newDir, defaultDirName);
               logMessage("added defaultDirName to newDirName: " + newDir.getPath());
            }
         }
      }

      return newDir;
   }

   public static void setSilentOverwrite(boolean doForce) {
      forceOverwrite = doForce;
   }

   public static void setOverwritePrompt(String prompt) {
      overwritePrompt = prompt;
   }

   /**
    * Precedence: a prompt set through setOverwritePrompt(), then the "same directory" text when
    * appDirPath equals the previous install directory, then the generic "directory exists" text.
    */
   public static String getOverwritePrompt(String appDirPath, PropertyList installProps) {
      String overwritePrompt = null;

      if (VerifyDirectory.overwritePrompt.length() > 0) {
         overwritePrompt = VerifyDirectory.overwritePrompt;
      } else if (installProps.getProperty("previousApplicationDir", "").equals(appDirPath)) {
         overwritePrompt = CustomInstaller.getLocalizedString("InstallInSameDir");
      } else {
         overwritePrompt = CustomInstaller.getLocalizedString("DirectoryExists");
      }

      return overwritePrompt;
   }

   // Test the installation directory by actually trying to create the directory.
   // If the directory already exists, prompt the user to decide if it should
   // be overwritten.
   // Return null if it's not.
   //
   public static File dirNameTestOk(String dirPath, PropertyList installProps) {
      return dirNameTestOk(dirPath, forceOverwrite, installProps);
   }

   /**
    * Checks in order: length, absolute form for the platform, whether a probe subdirectory and
    * file can be created, then overwrite or create rules. Returns the trimmed directory, or null
    * when any step fails; a null dirPath fails at once.
    */
   public static File dirNameTestOk(String dirPath, boolean forceOverwrite, PropertyList installProps) {
      boolean isOk = false;

      File   newDir = null;

      if (dirPath != null) {
         // The length must stay below the limit, so on Windows a 259-character path passes and a
         // 260-character one fails; elsewhere the limit is 255.
         int     SafeMaxPath = 255;

         if (OS.isWindows()) SafeMaxPath = 260;
         isOk = dirPath.length() < SafeMaxPath;
      }

      if (isOk) {
         if (OS.isWindows()) {
            // On Windows a path counts as absolute if it starts with a separator or contains a
            // colon anywhere, e.g. "D:\Apps".
            if (dirPath.startsWith(File.separator)
             || dirPath.indexOf(":") >= 0) {
               isOk = true;
            } else {
               isOk = false;
               logMessage(dirPath + " doesn't include a drive spec or leading file separator");
            }
         } else if (OS.isUnix()) {
            if (!dirPath.startsWith(File.separator)) {
               isOk = false;
               logMessage(dirPath + " doesn't start with a " + File.separator);
            }
         }
      }

      if (isOk) {
         // Trimmed only here, after the length and prefix checks ran on the untrimmed text.
         newDir = new File(dirPath.trim());
         isOk = testDir(newDir);
      }

      // Check that an existing directory may be overwritten, or that
      // a new one can be created.
      //
      if (isOk) {
         // Existing directories may lead to the overwrite question; new ones are tested and then
         // removed.
         isOk = dirOk(newDir, forceOverwrite, installProps);
      }

      if (isOk) {
         logMessage(newDir.getPath() + " ok: " + isOk);
      } else {
         newDir = null;
      }

      return newDir;
   }

   // If the directory exists, check whether it may be overwritten.
   // Otherwise check that it can be created, then remove it again.
   //
   private static boolean dirOk(File newDir, boolean forceOverwrite, PropertyList installProps) {
      boolean isOk = false;

      // Try creating the target output directory.
      boolean dirExisted = newDir.exists();
      // Built before the existence branch so that anything it leads to being created can be
      // removed through tempDirs.delete() afterwards.
      TempDirs tempDirs = new TempDirs(newDir);

      // If the directory exists, make sure we really want to overwrite,
      // and if we do, that it's really usable.
      if (dirExisted) {
         // Here the user may be asked, unless overwrite is forced or the install is silent.
         isOk = existingDirOk(newDir, forceOverwrite, installProps);
      } else {
         try {
            // Make sure the directory was created.
            if (newDir.exists() && newDir.isDirectory()) {
               isOk = true;
               logMessage("created " + newDir.getPath());
            } else {
               isOk = false;
               logMessage("unable to create " + newDir.getPath());
            }
         } catch ( Exception e) {
            isOk = false;
            logMessage("invalid directory name " + newDir.getPath());
         }

         // Remove anything created while testing.
         tempDirs.delete();
      }

      return isOk;
   }

   private static boolean existingDirOk(File newDir, boolean forceOverwrite, PropertyList installProps) {
      boolean isOk = false;

      // A plain file with this name can never be used as the install directory.
      if (newDir.isDirectory()) {
         logMessage("" + newDir.getPath() + " already exists");
         if (forceOverwrite) {
            isOk = true;
            logMessage("silently overwriting it");
         } else if (installProps.getBooleanProperty("silentInstall", false)) {
            // A silent install accepts an existing directory without asking.
            isOk = true;
         } else {
            String  title     = CustomInstaller.getLocalizedString("Warning");
            String  defButton = CustomInstaller.getLocalizedString("Overwrite");
            String  button1   = CustomInstaller.getLocalizedString("TryAgain");
            // The overwrite button is the default, and isOk is true only when the user picks it.
            isOk = InstallerPopups.ask(title, getOverwritePrompt(newDir.getPath(), installProps), null, defButton, button1, defButton );
            logMessage("overwrite: " + isOk);
            warnedUser = true;
         }
      } else {
         isOk = false;
         logMessage("" + newDir.getPath() + " exists, but it's not a directory");
      }

      return isOk;
   }

   /**
    * Turns a start directory into a full candidate with the component appended. Windows drive
    * specs are normalised ("D:" becomes "D:\", "D:x" becomes "D:\x"); off Windows the drive is
    * removed. A relative name is placed under a parent directory. Returns null for empty input or
    * when nothing fits.
    */
   private static String getDirPath(String startDir, String component, PropertyList installProps) {
      String  path = null;

      if (startDir != null && startDir.length() > 0) {
         // Replace / with \ on Windows, replace \ with / on Unix
         String  dirName = startDir.replace('/', File.separatorChar).replace('\\', File.separatorChar);
         File   newDir = null;
         boolean    dirOk = false;

         // If this path starts with a drive spec, test it on Windows;
         // elsewhere drop the drive spec.
         if (dirName.length() >= 2 && ":".equals(dirName.substring(1, 2))) {
            if (OS.isWindows()) {
               if (dirName.length() >= 3 && !File.separator.equals(dirName.substring(2,3))) {
                  dirName = dirName.substring(0,2) + File.separator + dirName.substring(2);
               } else if (dirName.length() == 2) {
                  dirName += File.separator;
               }
               File candidate = getNewTestDir(dirName, component);
               if (testDir(candidate)) {
                  dirOk = true;
                  newDir = candidate;
               }
            } else {
               // Removes "X:" so the remainder is handled as a Unix path, e.g. "C:/opt/app"
               // becomes "/opt/app"; three characters or fewer, such as "C:/", leave nothing.
               if (dirName.length() > 3) {
                  dirName = dirName.substring(2);
               } else dirName = "";
            }
         }

         // If this path starts with a file separator, on Windows add the drive
         // of the current directory. Otherwise add a parent directory.
         if (!dirOk) {
            // An empty name left by the drive removal doesn't start with a separator and goes to
            // addParentDir().
            if (dirName.startsWith(File.separator)) {
               if (OS.isWindows()) {
                  String  startPath = null;
                  File   startFile = new File(System.getProperty("user.dir"));
                  try {
                     startPath = startFile.getPath();
                  } catch ( Exception e) {
                     startPath = startFile.getAbsolutePath();
                  }
                  // Prefixes the current directory's drive, e.g. "\Apps" with current directory
                  // "D:\work" becomes "D:\Apps".
                  if (startPath.length() >= 2 && ":".equals(startPath.substring(1,2))) {
                     dirName = startPath.substring(0,2) + dirName;
                  }
                  File candidate = getNewTestDir(dirName, component);
                  if (testDir(candidate)) {
                     dirOk = true;
                     newDir = candidate;
                  }
               } else {
                  File candidate = getNewTestDir(dirName, component);
                  if (testDir(candidate)) {
                     dirOk = true;
                     newDir = candidate;
                  }
               }
            } else {
               // The arguments go in as path then component, and addParentDir() appends the
               // component before choosing a parent.
               newDir = addParentDir(dirName, component, installProps);
            }
         }

         if (newDir != null) {
            path = newDir.getPath();
            logMessage("possible new directory: " + path);
         } else logMessage("unable to get a possible directory name for defaultDir: " + dirName);
      } else logMessage("bad defaultDir name");

      return path;
   }

   private static File getNewTestDir(String dirName, String component) {
      File newDir = null;

      if (dirName != null) {
         // With no component the directory itself is the candidate; otherwise the component
         // becomes its subdirectory.
         if (component == null || component.length() <= 0) {
            newDir = new File(dirName);
         } else newDir = new File(dirName, component);
      }

      return newDir;
   }

   // Adds the component subdirectory to the specified install path,
   // then puts the default parent directory, or another usable one,
   // in front of it.
   //
   private static File addParentDir(String installPath, String dirName, PropertyList installProps) {
      File     parentPlusDirName = null;

      if (dirName != null && dirName.length() > 0) {
         logMessage("adding " + dirName + " to " + installPath);
         installPath += File.separator + dirName;
      }

      logMessage("adding a parent directory to " + installPath);

      // See if the specified new dir has a parent in the Windows install
      // info or *nix properties.
      String defaultParent = getDefaultParentDir(installProps);


      if (defaultParent != null) {
         // See if their parent directory checks out
         defaultParent = parentDirOk(defaultParent, installPath);
      }

      if (defaultParent == null) {
         // The platform fallback always returns a File, though its parent may be unusable.
         parentPlusDirName = addParentDir(installPath, installProps); // returns non-null
      } else {
         parentPlusDirName = new File(defaultParent, installPath);
      }

      return parentPlusDirName;
   }

   // Add a suggested parent directory onto the specified directory name.
   // Make sure it's usable, too.
   //
   private static File addParentDir(String newDirName, PropertyList installProps) {
      // Works through platform-specific parent candidates, each one checked by whether newDirName
      // can be created beneath it.
      File    parentPlusDirName = null;
      File    parentDirFile = null;

      {
      String  parentDirPath = null;

      logMessage("trying to find a parent directory for " + newDirName);

      if (OS.isWindows()) {
         try {
            parentDirPath = getWindowsProgramManagerDir();
            logMessage("windows dir: " + parentDirPath);
         } catch ( Exception e) { // don't bother with trivial errors
            // parentDirPath remains null
            logMessage("unable to get program manager dir from registry");
         }

         // The lookup helpers return "" rather than null when a lookup fails, so empty counts as
         // missing here.
         if (parentDirPath == null || parentDirPath.length() <= 0) {
            parentDirPath = getWindowsDocsDir();
         }

         if (parentDirPath == null || parentDirPath.length() <= 0) {
            parentDirPath = "C:\\Program Files";
            logMessage("trying standard program files directory " + parentDirPath);
         }

         if (parentDirPath != null) {
            // may return null if the parentDirPath is not ok.
            parentDirPath = parentDirOk(parentDirPath, newDirName);
         }

         if (parentDirPath == null) {
            parentDirPath = parentDirOk(new File(System.getProperty("user.home", File.separator)), newDirName);
         }

         if (parentDirPath == null) {
            parentDirPath = parentDirOk(new File(System.getProperty("user.dir", File.separator)), newDirName);
         }

         // On Windows the search ends with the current directory.
         parentDirFile = new File(parentDirPath);
      } else if (OS.isUnix()) {
         String  unixParentDirPath = null;
         String  defaultParentDirPath = System.getProperty("user.home", File.separator);

         if (OS.isMacOsX()) {
            // The system-wide Applications folder is tried first only for admin installs or for
            // 10.0–10.2; otherwise the user's own Applications folder is tried first.
            if (installProps.getBooleanProperty("installAsAdmin", false)
            || OS.getVersion().startsWith("10.2")
            || OS.getVersion().startsWith("10.1")
            || OS.getVersion().startsWith("10.0")) {
               unixParentDirPath = parentDirOk(new File("/" + MacAppDirName), newDirName);
            }
            if (unixParentDirPath == null) {
               unixParentDirPath = parentDirOk(new File(defaultParentDirPath, MacAppDirName), newDirName);
            }
         }

         if (unixParentDirPath == null) {
            unixParentDirPath = getUnixInstallRootDir(newDirName);
         }

         if (unixParentDirPath == null) {
            unixParentDirPath = parentDirOk(System.getProperty("user.home", File.separator), newDirName);
         }

         if (unixParentDirPath == null) {
            unixParentDirPath = parentDirOk(System.getProperty("user.dir", File.separator), newDirName);
         }

         // On Unix the search ends with the current directory.
         parentDirFile = new File(unixParentDirPath);
      } else { // we have no idea where to add stuff ourselves, but we can at least try with the current directory.
         String currentDir = System.getProperty("user.dir", File.separator);
         parentDirFile = new File(currentDir);
      }
      }

      // The parent file may carry a null path if every candidate failed.
      parentPlusDirName = new File(parentDirFile, newDirName);

      return parentPlusDirName;
   }

   /**
    * Tries /usr/local, /opt, /usr/local/bin (only if it exists), then the home directory, and
    * returns the first parent under which dirName can be created, or null.
    */
   private static String getUnixInstallRootDir(String dirName) {
      String parent = null;

      // Always true here; each later step runs only while no parent has been found.
      if (parent == null) {
         // If this is not an installation that the user runs, it makes sense
         // to install it under /usr/local.
         parent = parentDirOk("/usr/local", dirName);
      }

      if (parent == null) {
         // If we have no better clue, we can at least try installing it under /opt.
         parent = parentDirOk("/opt", dirName);
      }

      if (parent == null) {
         // /usr/local/bin is in most paths, and there are usually other subdirs under /usr/local.
         File   usrLocalBin = new File("/usr/local/bin");
         if (usrLocalBin.exists()) {
            parent = parentDirOk(usrLocalBin, dirName);
         }
      }

      if (parent == null) {
         // It's ok to put things in the user's home dir on Unix.
         String  userHome = System.getProperty("user.home");
         if (userHome != null && userHome.length() > 0) {
            parent = parentDirOk(userHome, dirName);
         }
      }

      return parent;
   }

   /**
    * Returns the parent path only when newSubdir can be created under it; otherwise null.
    */
   private static String parentDirOk(File parentDir, String newSubdir) {
      String parentDirPath = null;
      try {
         parentDirPath = parentDir.getPath();
      } catch ( Exception e) {
         parentDirPath = parentDir.getAbsolutePath();
      }

      return parentDirOk(parentDirPath, newSubdir);
   }

   private static String parentDirOk(String parentDirPath, String newSubdir) {
      boolean  isOk = false;
      String   parentDir = null;

      logMessage("testing parent dir: " + parentDirPath);

      // The test is made on parent plus subdirectory, so a parent that still needs creating is
      // acceptable as long as the chain can be made.
      isOk = testDir(new File(parentDirPath, newSubdir));

      if (isOk) {
         parentDir = parentDirPath;
      }

      logMessage("parentDir " + parentDirPath + " ok: " + isOk);

      return parentDir;
   }

   /**
    * Null and whitespace-only paths fail without touching the file system.
    */
   private static boolean testDir(String dirPath) {
      boolean dirOk = false;

      dirOk = dirPath != null && dirPath.trim().length() > 0;
      if (dirOk) {
         File testDir = new File(dirPath);
         dirOk = testDir(testDir);
      }

      logMessage("testDir " + dirPath + ": " + dirOk);

      return dirOk;
   }

   // This confirms that we can create a subdirectory and a file
   // in this directory.
   private static boolean testDir(File dir) {
      boolean dirOk = false;

      boolean dirExists = dir.exists();
      logMessage("testing dir: " + dir.getPath());
      logMessage("dir exists: " + dirExists);
      // Test creating a directory.
      File testDir = new File(dir, TestFilename);
      // TempDirs is built on the probe path, and the probe then has to exist as a directory; a
      // failure here means the directory can't be written.
      TempDirs tempDirs = new TempDirs(testDir);
      if (testDir.exists() && testDir.isDirectory())  {
         // The probe subdirectory is removed before the file test, because the probe file uses the
         // same name.
         testDir.delete();
         dirOk = true;
         logMessage("created/deleted subdirectory");

         dirOk = testFile(dir);
      } else {
         dirOk = false;
         logMessage("tested creating new directory ok: " + dirOk);
      }

      // If we created the directory, make sure it's gone.
      if (!dirExists && dir.exists()) {
         tempDirs.delete();
         logMessage("deleted " + dir.getPath());
      }

      logMessage("" + dir.getPath() + " ok: " + dirOk);

      return dirOk;
   }

   private static boolean testFile(File testDir) {
      boolean isOk = false;

      logMessage("test creating a file in: " + testDir.getPath());
      File testFile = new File(testDir, TestFilename);
      try {
         // Clears any stale probe; if it can't be removed the directory counts as unusable.
         testFile.delete();
         isOk = testFile.exists();
         if (isOk) {
            isOk = false;
            logMessage("unable to delete test file");
         } else {
            FileOutputStream fos = new FileOutputStream(testFile);
            // write(int) keeps only the low 8 bits, giving a one-byte file, so a length above 0
            // shows the write actually happened.
            fos.write(999);
            fos.close();
            // If we can write a file to this directory, then
            // it's probably worth giving this a try.
            isOk = testFile.exists() && testFile.length() > 0;
            logMessage("wrote file: " + isOk);
            if (isOk) {
               testFile.delete();
               // The directory passes only if the probe file can also be deleted, leaving nothing
               // behind.
               isOk = !testFile.exists();
               logMessage("deleted file: " + isOk);
            }
         }
      } catch ( Exception e) {
         isOk = false;
         logMessage("unexpected error testing file");
      }

      return isOk;
   }

   /**
    * Expands [$UserHomeDir] or [$JavaHomeDir] at the start of "defaultApplicationDirectory", e.g.
    * "[$UserHomeDir]/MyApp" with home "/home/u" becomes "/home/u/MyApp". Other values are returned
    * with separators normalised, and null when the property is empty.
    */
   private static String getDefaultDir(PropertyList installProps) {
      String dirName = installProps.getProperty("defaultApplicationDirectory");

      if (dirName != null && dirName.length() > 0) {
         // Replace / with \ on Windows, replace \ with / on Unix
         String  defaultDir = dirName.replace('/', File.separatorChar).replace('\\', File.separatorChar);
         if (defaultDir.startsWith("[$UserHomeDir]")) {
            // A missing system property expands to "", leaving the rest as an absolute-looking
            // path such as "/MyApp".
            dirName = System.getProperty("user.home", "");
            dirName = dirName + defaultDir.substring("[$UserHomeDir]".length());
         } else if (defaultDir.startsWith("[$JavaHomeDir]")) {
            dirName = System.getProperty("java.home", "");
            dirName = dirName + defaultDir.substring("[$JavaHomeDir]".length());
         } else if (defaultDir.startsWith(File.separator)) {
            dirName = defaultDir;
            logMessage("default directory name starts with file separator");
         } else if (OS.isWindows() && defaultDir.length() >= 2 && ":".equals(defaultDir.substring(1,2))) {
            dirName = defaultDir;
            logMessage("default directory name starts with drive spec");
         } else {
            logMessage("default directory name: " + defaultDir);
            dirName = defaultDir;
         }
      } else {
         dirName = null;

         logMessage("no default directory name defined");
      }

      return dirName;
   }

   /**
    * Picks the platform's parent-directory property and expands [$ProgFilesDir], [$WinDir],
    * [$UserHomeDir] and [$JavaHomeDir]; an empty property falls back to the platform default. One
    * trailing separator is removed, so "/usr/local/" becomes "/usr/local".
    */
   private static String getDefaultParentDir(PropertyList installProps) {
      String defaultParent = null;

      if (OS.isWindows()) {
         // A failed registry lookup returns "", which leaves defaultParent empty and leads to the
         // same lookup in the else branch below.
         defaultParent = installProps.getProperty("defaultWindowsParentAppDir", getWindowsProgramManagerDir());
         if (defaultParent != null && defaultParent.length() > 0) {
            if (defaultParent.startsWith("[$ProgFilesDir]")) {
               String progFiles = getWindowsProgramManagerDir();
               defaultParent = progFiles + defaultParent.substring("[$ProgFilesDir]".length());
            } else if (defaultParent.startsWith("[$WinDir]")) {
               String windir = getWindowsDir();
               defaultParent = windir + defaultParent.substring("[$WinDir]".length());
            }
         } else {
            defaultParent = getWindowsProgramManagerDir();
         }
      } else if (OS.isMacOsX()) {
         String macDefault = "[$UserHomeDir]/" + MacAppDirName;
         if (installProps.getBooleanProperty("installAsAdmin", false)) {
            macDefault = "/" + MacAppDirName;
         }
         defaultParent = installProps.getProperty("defaultMacParentAppDir", macDefault);
         if (defaultParent == null || defaultParent.length() <= 0) {
            defaultParent = macDefault;
         }
      } else if (OS.isLinux()) {
         defaultParent = installProps.getProperty("defaultLinuxParentAppDir", "/usr/local");
         if (defaultParent == null || defaultParent.length() <= 0) {
            defaultParent = "/usr/local";
         }
      } else if (OS.isSolaris()) {
         defaultParent = installProps.getProperty("defaultSolarisParentAppDir", "/usr/local");
         if (defaultParent == null || defaultParent.length() <= 0) {
            defaultParent = "/usr/local";
         }
      } else { // add it to /usr/local
         defaultParent = installProps.getProperty("defaultOtherParentAppDir", "/usr/local");
         if (defaultParent == null || defaultParent.length() <= 0) {
            defaultParent = "/usr/local";
         }
      }

      logMessage("initial parent default dir: " + defaultParent);

      // Replace / with \ on Windows, replace \ with / on Unix
      defaultParent = defaultParent.replace('/', File.separatorChar).replace('\\', File.separatorChar);

      // A default parent directory starting with a variable is always assumed to be
      // a variable, not a drive spec or relative path.
      if (defaultParent.startsWith("[$UserHomeDir]")) {
         String userHome = System.getProperty("user.home", "");
         defaultParent = userHome + defaultParent.substring("[$UserHomeDir]".length());

      } else if (defaultParent.startsWith("[$JavaHomeDir]")) {
         String javaHome = System.getProperty("java.home", "");
         defaultParent = javaHome + defaultParent.substring("[$JavaHomeDir]".length());
      }

      // No trailing file separator
      if (defaultParent.endsWith(File.separator)) {
         defaultParent = defaultParent.substring(0, defaultParent.length()-1);
      }

      logMessage("default parent directory: " + defaultParent);

      return defaultParent;
   }

   /**
    * Returns "defaultApplicationDirectory" only when it is relative, i.e. something that could be
    * added under a chosen parent; home-based, drive-based and separator-based values give null.
    */
   private static String getDefaultSubdir(PropertyList installProps) {
      String dirName = installProps.getProperty("defaultApplicationDirectory");
      String defaultDir = null;

      if (dirName != null && dirName.length() > 0) {
         // Replace / with \ on Windows, replace \ with / on Unix
         String  defaultDirName = dirName.replace('/', File.separatorChar).replace('\\', File.separatorChar);
         // If the default Windows install dir begins with
         // [$UserHomeDir], then it's definitely not a
         // subdir of the start dir.
         if (defaultDirName.startsWith("[$UserHomeDir]")) {
            defaultDir = null;
            logMessage("default directory starts with the user's home dir");
         } else if (OS.isWindows() && defaultDirName.length() >= 2 && ":".equals(defaultDirName.substring(1,2))) {
            defaultDir = null;
            logMessage("default directory name starts with drive spec");
         } else if (defaultDirName.startsWith(File.separator)) {
            defaultDir = null;
            logMessage("default directory name starts with file separator");
         } else {
            defaultDir = defaultDirName;
            logMessage("default directory name: " + defaultDir);
         }
      } else {
         defaultDir = null;

         logMessage("no default directory name defined");
      }

      return defaultDir;
   }

   /**
    * Only when the JVM sits in temp and components are several: the text after [$AppDir] in
    * "predefinedJvmInstallDir" is placed under the main app directory. For example "/opt/App/core"
    * with component "core" and "[$AppDir]/jre" gives "/opt/App/jre".
    */
   private static void setJvmInstallDir(String component, File installDir, PropertyList installProps) {
      if (installProps.getBooleanProperty("nativeJvmInstalledInTemp", false)
      && CustomInstaller.multipleComponents()) {
         // If the jvm is being installed, set its install dir to match,
         // to the best of our ability.
         String installPath = installDir.getPath();
         // The last occurrence is used, so everything from the component name onward is cut off to
         // get the main app directory.
         int iLastPathElement = installPath.lastIndexOf(File.separator + component);
         if (iLastPathElement != -1) {
            String mainAppDirPath = installPath.substring(0, iLastPathElement);
            String jvmDir = installProps.getProperty("predefinedJvmInstallDir", "");
            // If no [$AppDir] is present, or expansion already happened on an earlier call, the
            // property is left as it is.
            int iAppDir = jvmDir.indexOf("[$AppDir]");
            if (iAppDir >= 0) {
               String jvmSuffix = jvmDir.substring(iAppDir + "[$AppDir]".length());
               File jvmInstallDir = new File(mainAppDirPath, jvmSuffix);
               installProps.setProperty("predefinedJvmInstallDir", jvmInstallDir.getPath());
            }
         }
      }
   }

   private static String getWindowsDir() {
      if (windowsDir == null) {
         windowsDir = WindowsDirs.getWindowsDirectory();
         if (windowsDir == null) {
            logMessage("Unable to get windows dir");
            windowsDir = "";
         }
      }

      return windowsDir;
   }

   private static String getWindowsProgramManagerDir() {
      if (windowsProgramManagerDir == null) {
         windowsProgramManagerDir = WindowsDirs.getProgramManagerDirectory();
         if (windowsProgramManagerDir == null) {
            logMessage("Unable to get windows program manager dir");
            windowsProgramManagerDir = "";
         }
      }

      return windowsProgramManagerDir;
   }

   private static String getWindowsDocsDir() {
      if (windowsDocsDir == null) {
         windowsDocsDir = WindowsDirs.getDocumentsDirectory();
         if (windowsDocsDir == null) {
            logMessage("Unable to get windows documents dir for current user");
            windowsDocsDir = "";
         }
      }

      return windowsDocsDir;
   }

   /**
    * Flushes after every message so the log is complete even if the installer stops abruptly.
    */
   private static void logMessage(String message) {
      if (log == null) log = new Log("verifydirectory");

      log.write(message);
      log.flush();
   }

}
