/*
 * Extracts and unpacks the application's archived files during an install while a progress bar
 * advances. When the panel is entered without files, an InstallSwinger runs three steps.
 * getFilesSetup reads the byte totals and disables navigation, getFiles checks the application
 * directory and extracts the bundles, and swingAfter moves forward or back depending on gotFiles.
 * Bundles are taken from install.jar, or as resources when that fails, then gunzipped into the
 * target directory and, if configured, their packed jars are expanded. The panel registers itself
 * as the text display for JarFile, FileSystem and GZipper, and progress is tracked in static
 * fields shared by every instance.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressPropertyStore;
import com.valbeza.io.FileGroup;
import com.valbeza.io.FileSystem;
import com.valbeza.io.GZipper;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.io.UnpackJarFile;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;

import java.io.CharArrayWriter;
import java.io.File;
import java.util.Iterator;

/*
 * InstallFilesPanel displays a status panel while the
 * application is being installed.
 */
public class InstallFilesPanel extends StatusPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants, TextDisplayable {
   
   /**
    * One megabyte as 2^20 bytes, used to size progress shares.
    */
   public static final long Megabyte = 1048576;
      
   /*
    * Number of bytes to install that count as one progress share.
    */
   public static final long MegabytesPerShare = Megabyte * 30;
   
   /*
    * Setup class level variables for storing state
    * to display install progress.
    */
   protected boolean silentInstall = false;
   private static final boolean debugging = false;
   /**
    * Every message from log() goes to this "installfiles" log.
    */
   private static final Log filesLog = new Log("installfiles");
   /**
    * Set true by getFilesSetup and cleared in getFiles' finally block; volatile so that reset(),
    * which spins on it, sees the change made by the worker.
    */
   private static volatile boolean gettingFiles = false;
   private static int totalFiles = 0;
   /**
    * Denominator for the progress percentage: uncompressed total plus compressed bundle size, the
    * same sum used for progress shares.
    */
   private static long totalBytes = 0;
   /**
    * Running byte count fed by displayProgress; nothing in this class sets it back to zero.
    */
   private static long bytesWritten = 0;
   private boolean canceled;
   /**
    * Becomes true only when installFromFile succeeds, and drives isOk, the Next button, enter's
    * shortcut and swingAfter's choice of panel.
    */
   private boolean gotFiles = false;
   private String displayName = null;
   private String progressMessage = "";
   
   /* Creates new InstallFilesPanel */
   public InstallFilesPanel(PropertyList properties) {
      super(properties);
      
      // The label is fixed at construction; getFilesSetup may replace it with a per-install-type
      // message.
      progressMessage = getLocalizedString("InstallingFiles");
      progressBarLabel.setText(progressMessage);
   }
   
   /**
    * Re-entering after a successful extraction skips the work and moves straight on, so files are
    * not extracted twice.
    */
   public void enter() {
      if (gotFiles) {
         log("got files so showing next panel");
         showNextPanel();
         log("showed next panel");
      } else {
         Swinger swinger = new InstallSwinger();
         swinger.execute();
      }
   }
      
   public String getName() {
      return "InstallFilesPanel";
   }
   
   public boolean isOk() {
      return gotFiles;
   }
   
   public void reset() {
      // Waits for any running extraction to end first; otherwise installFromFile could set
      // gotFiles back to true after this reset.
      while(gettingFiles) {
         ThreadManager.sleep(1);
      }
      gotFiles = false;
      gettingFiles = false;
   }
   
   public void userCanceled() {
      canceled = true;
      CustomInstaller.logToInstaller("User cancelled while installing files.");
   }
   
   /*
    * Set up the class as a TextDisplayer
    * so unpacking scripts can display text.
    */
   public void displayText(String text) {
   }
   
   /*
    * Methods to display install progress.
    */
   public void displayProgress(int bytes) {
      // Bytes reported outside an extraction run are ignored.
      if (gettingFiles) {
         try {
            bytesWritten += bytes;
            // Float division avoids integer truncation: 1 MB written of 200 MB gives 0.5, which
            // becomes 0 and is then raised to 1. With totalBytes of zero the float result is
            // infinite or NaN rather than an exception.
            int completed = (int)(((float)bytesWritten / totalBytes) * 100);
            if (completed < 1) {
               completed = 1;
            }
            log("progress bar %: " + completed);
            updateProgressBar(completed);
         } catch (Exception ex) {
            // Reached when updateProgressBar throws; the bar then just steps forward.
            logException("error trying to update progress bar", ex);
            log("increment progress bar");
            incrementProgressBar();
         }
      }
   }
   
   public int getPanelProgressShares() {
      // The long sum is divided by 30 MB as a whole number, so 70 MB yields 2 shares plus the base
      // 1, giving 3. Anything under 30 MB gives exactly 1.
      return 1 + Math.round((getPropertyList().getLongProperty("uncompressedTotalSize") + getPropertyList().getLongProperty("compressedFileSize"))/ MegabytesPerShare);
   }
   
   public boolean isNextButtonEnabled() {
      log("next button enabled: " + gotFiles);
      return gotFiles;
   }
   
   private String getDisplayName() {
      // The default is the bundle file name when no packageName is set; multi-group or
      // multi-component installs label by installType instead.
      String packageName = getPropertyList().getProperty("packageName", getDistributionBundle());
      if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
         packageName =getPropertyList().getProperty("installType", getDistributionBundle());
      }
      return packageName;
   }
   
   /*
    * Setup to download files.
    */
   private boolean setupDownload() {
      boolean ok = true;
      
      /*
       * We should have a PropertyList.
       */
      if (getPropertyList() == null) {
         if (!silentInstall) {
            InstallerPopups.noteError(getLocalizedString("NoProperties"));
         }
         ok = false;
         gotError("No properties");
      }
      
      // Multi-directory installs skip this check because each file group later reads its own
      // applicationDirectory<group> property.
      if (ok && !CustomInstaller.multipleDirInstall()){
         File applicationFolder = null;
         String appFolder = getPropertyList().getProperty("applicationDirectory");
         if (appFolder != null) {
            applicationFolder = new File(appFolder);
         }
         if (applicationFolder == null) {
            if (!silentInstall) {
               InstallerPopups.noteError(getLocalizedString("NoAppDir"));
            }
            ok = false;
            gotError("No application directory");
         } else {
            // The return value of mkdirs is not checked here; extractFiles tries again before
            // extracting.
            applicationFolder.mkdirs();
         }
      }
      
      return ok;
   }
   
   /*
    * Setup for getting files from the install file.
    */
   private boolean installFromFile() {
      // The only place gotFiles is set true, and only when every required archive was extracted
      // and unpacked.
      boolean ok = true;
      
      String installDir = getPropertyList().getProperty("applicationDirectory");
      File directory = (installDir == null) ? null : new File(installDir);
      if (extractDistributionFiles(directory)) {
         gotFiles = true;
      } else {
         ok = false;
         gotError(getLocalizedString("UnableToGetFiles"));
      }
      return ok;
   }
   
   private String getDistributionBundle() {
      // For safePackageName "MyApp" this gives "MyAppJex.tar.gz", the main bundle's entry name in
      // install.jar.
      return getPropertyList().getProperty("safePackageName") +"Jex" + "." + "tar.gz";
   }
   
   private String getInstallerJarFilename() {
      // A relative name, so install.jar is resolved against the process's working directory.
      return "install.jar";
   }
   
   /*
    * If we have multiple file groups then download them into separate
    * directories.  Otherwise download the default distribution file into
    * the specified application directory.
    */
   private boolean extractDistributionFiles(File appDirectory) {
      boolean ok = true;
      int totalFiles = 1;
      
      // Group or component mode is checked before multi-directory mode, so it wins when both are
      // configured.
      if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
         ok = extractMultiInstallerFiles(appDirectory);
      } else if (CustomInstaller.multipleDirInstall()) {
         ok = extractServlet();
      } else {
         ok = extractSingleInstallerFiles(appDirectory);
      }
      return ok;
   }
   
   private boolean extractSingleInstallerFiles(File appDirectory) {
      boolean ok = true;
      int totalFiles = 1;
      
      ok = extractFiles(getDistributionBundle(), appDirectory);
      return ok;
   }
   
   private boolean extractMultiInstallerFiles(File appDirectory) {
      boolean ok = true;
      
      // The selected install type's group archives are extracted first, then the main bundle into
      // the same directory.
      ok = extractFileGroup(getPropertyList().getProperty("installType"), appDirectory);
      if (ok) {
         ok = extractFiles(getDistributionBundle(), appDirectory);
      }
      return ok;
   }
   
   private boolean extractServlet() {
      boolean ok = true;
      
      try {
         FileGroupsListEditor fileGroups = new FileGroupsListEditor(new ListEditor());
         fileGroups.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
         Iterator elements = fileGroups.getItems().iterator();
         // Stops at the first group that fails, leaving the remaining groups unextracted.
         while (ok && elements != null && elements.hasNext()) {
            FileGroup fileGroup = (FileGroup)elements.next();
            String typeName = fileGroup.getName();
            // Get the proper folder for this file group.
            String folder = getPropertyList().getProperty("applicationDirectory" + typeName);
            File appDirectory = new File(folder);
            ok = extractFileGroup(typeName, appDirectory);
            if (ok) {
               ok = extractFiles(getDistributionBundle(), appDirectory);
            }
            // Let others operate.
            TimeSharer.yield();
         }
      } catch (Exception ex) {
         logException("Unable to extract files", ex);
         ok = false;
      }
      return ok;
   }
   
   /*
    * Download the specified file group into the specified folder.
    */
   private boolean extractFileGroup(String typeName, File dir) {
      boolean ok = true;
      
      log("extracting files for " + typeName + " into " + dir.getPath());
      try {
         FileGroupsListEditor fileGroups = new FileGroupsListEditor(new ListEditor());
         fileGroups.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
         FileGroupsListEditor fileFolders = new FileGroupsListEditor(new ListEditor());
         fileFolders.fromString(getPropertyList().getProperty("fileGroupsFolders", ""));
         
         // An unmatched name returns null, so the getElements call throws and the catch returns
         // false.
         FileGroup fileGroup = getNamedFileGroup(fileGroups, typeName);
         
         // Clean-up memory before we continue.
         Runtime.getRuntime().gc();
         
         Iterator elements = fileGroup.getElements().iterator();
         while (elements != null && elements.hasNext() && ok) {
            String file = (String)elements.next();
            // Each group element is turned into an archive entry name; "Docs & Help" becomes
            // "DocsHelpJex.tar.gz".
            String archiveName = getSafeFolderName(file);
            ok = extractFiles(archiveName, dir);
         }
         if (elements == null) {
            ok = false;
            log("Unable to get " + typeName + "'s folders.");
         }
         
      } catch (Exception ex) {
         logException("Unable to extract " + typeName, ex);
         ok = false;
      }
      return ok;
   }
   
   private boolean extractFiles(String archiveName, File appDirectory) {
      boolean ok = true;
      
      // The archive is written under the target directory and is named after its jar entry.
      File downloadedFile = new File(appDirectory, archiveName);
      try {
         if (appDirectory != null && appDirectory.exists() == false) {
            appDirectory.mkdirs();
         }
         
         // install.jar is opened anew and closed for every archive extracted.
         JarFile jarFile = new JarFile(getInstallerJarFilename());
         jarFile.setTextDisplay(this);
         jarFile.unarchiveFileToDirectory(archiveName, appDirectory);
         jarFile.close();
         // The archive is registered as a temporary file, so it is tracked even when unpacking
         // later fails and the delete below is skipped.
         TempFiles.add(downloadedFile);
         log(archiveName + " extracted from " + getInstallerJarFilename() + " to " + appDirectory);
      } catch (Exception jarEx) {
         // Check to see if the file is a resource instead of part of the jar file.
         log("Attempting to extract  " + archiveName + " as a resource to " + appDirectory.getPath());
         try {
            FileSystem.setTextDisplay(this);
            FileSystem.getResourceAsFile(archiveName, appDirectory.getPath());
            log(archiveName + " extracted.");
         } catch (Exception resEx) {
            // The jar exception is logged here, not the resource one, so the log shows the first
            // attempt's cause.
            CustomInstaller.logException("Unable to extract " + archiveName, jarEx);
            ok = false;
         }
      }
      
      if (ok) {
         // Unpacking runs only after one of the two extraction routes has succeeded.
         ok = unpackFiles(downloadedFile, appDirectory);
      }
      
      // Clean up the temporary file if we're all done.
      if (ok) {
         // The archive is removed only after a complete unpack; failures leave it on disk.
         downloadedFile.delete();
      }
      
      return ok;
   }
   
   /*
    * Recursively unpack the compressed jar files found in the directory.
    */
   private boolean unpackCompressedJars(File appDirectory) {
      // Walks the tree depth-first, expanding every ".jex.gz" file in place and stopping at the
      // first failure.
      boolean ok = true;
      
      String [] files = appDirectory.list();
      if (files.length > 0) {
         for (int i=0; i<files.length && ok; i++) {
            String name = files[i];
            File currentFile = new File(appDirectory, name);
            if (currentFile.isDirectory()) {
               // Subdirectories are searched with the same rule, so nested packed jars are found
               // at any depth.
               ok = unpackCompressedJars(currentFile);
            } else {
               if (name.endsWith(".jex.gz")) {
                  log("unpacking " + currentFile.getPath());
                  ok = new UnpackJarFile().unpack(currentFile.getPath());
                  log("unpacked ok: " + ok);
               }
            }
            // Let others operate.
            TimeSharer.yield();
         }
      }
      return ok;
   }
   
   /**
    * Returns the first group whose name matches exactly and case-sensitively, or null when none
    * does.
    */
   private FileGroup getNamedFileGroup(FileGroupsListEditor fileGroups, String name) {
      FileGroup fileGroup = null;
      Iterator elements = fileGroups.getItems().iterator();
      while (elements.hasNext() && fileGroup == null) {
         FileGroup group = (FileGroup)elements.next();
         if (group.getName().equals(name)) {
            fileGroup = group;
         }
         // Let other process run.
         TimeSharer.yield();
      }
      return fileGroup;
   }
   
   private String getSafeFolderName(String file) {
      String dirName = getSafeName(file);
      String extension = "tar.gz";
      // A name left empty once filtered falls back to "folder", giving "folderJex.tar.gz".
      if (dirName.length() <= 0) {
         dirName = "folder";
      }
      return dirName + "Jex" + "." + extension;
   }
   
   private String getSafeName(String s) {
      String safeName = "";
      CharArrayWriter out = new CharArrayWriter();
      for (int i=0; i<s.length(); i++) {
         // Keeps only uppercase and lowercase letters and decimal digits: "v1.2-b" becomes "v12b",
         // while spaces, punctuation and other letter categories are dropped.
         switch (Character.getType(s.charAt(i))) {
            case Character.LOWERCASE_LETTER:
            case Character.UPPERCASE_LETTER:
               out.write(s.charAt(i));
               break;
            case Character.DECIMAL_DIGIT_NUMBER:
               out.write(s.charAt(i));
               break;
            // Eliminate everything else.
            default:
         }
      }
      out.close();
      if (out.size() > 0) {
         safeName = out.toString();
      }
      return safeName;
   }
   
   protected void getFilesSetup() {
      log("entering set up to get files");
      // Repeated calls while an extraction is running change nothing.
      if (!gettingFiles) {
         log("setting up to get files");
         updateProgressBarLabel(progressMessage);
         gettingFiles = true;
         // Both buttons follow gotFiles, which is false on a first run, so navigation is locked
         // during the work.
         setPreviousButtonEnabled(gotFiles);
         setNextButtonEnabled(gotFiles);
         if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
            displayName = getDisplayName();
            updateProgressBarLabel(getLocalizedString("Installing", "") + " " + displayName);
         } else {
            displayName = getPropertyList().getProperty("packageName", "");
         }
         log("started installing files for " + displayName);
         
         /*
          * Get the total number of files we'll be downloading so the progress bar
          * can be updated while this is happening.
          */
         totalFiles = getPropertyList().getIntProperty("totalCompressedFiles");
         log("installing total files: " + totalFiles);
         
         /*
          * Get the total number of bytes we'll be downloading so the progress bar
          * can be updated while this is happening.
          */
         totalBytes = getPropertyList().getLongProperty("uncompressedTotalSize") + getPropertyList().getLongProperty("compressedFileSize");
         log("installing total bytes: " + new Long(totalBytes).toString());
         
         // Read here, before getFiles runs, so the setup checks know whether to show popups or
         // abort.
         silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
         CustomInstaller.logToInstaller("silent install " + String.valueOf(silentInstall));
      }
      log("exiting set up to get files");
   }
   
   protected boolean getFiles() {
      
      boolean ok = false;
      try {
         ok = setupDownload();
         if (ok) {
            ok = installFromFile();
            // Detaches this panel from the JarFile and FileSystem text displays set during
            // extraction.
            JarFile.setTextDisplay(null);
            FileSystem.setTextDisplay(null);
         }
         if (ok) {
            // The environment is saved only after a successful extraction.
            storeInstallEnvironment();
         }
         
         // Record the install result.
         getPropertyList().setBooleanProperty("installSuccessful", ok);
      } finally {
         // Cleared even when an exception escapes, so reset() can never spin forever on a failed
         // run.
         gettingFiles = false;
      }
      log("got files: " + ok);
      return ok;
   }
   
   /*
    * Unpack the archived files into the application directory.
    */
   protected boolean unpackFiles(File downloadedFile, File appDirectory) {
      boolean ok = true;
      try {
         String fileName = downloadedFile.getPath();
         log ("" + fileName + ", exists: " + downloadedFile.exists());
         GZipper unpacker = new GZipper();
         unpacker.setTextExtensions(getPropertyList().getProperty("textFileExtensions"));
         unpacker.openGzipFile(fileName);
         unpacker.setTextDisplay(this);
         unpacker.unarchiveAllFiles(appDirectory);
         unpacker.closeGzipFile();
         log("Unpacked " + fileName + " into " + appDirectory.getPath());
         
         /*
          * Unpack the jar files that were compressed when packing.
          */
         if (getPropertyList().getBooleanProperty("packJarFile", false)) {
            ok = unpackCompressedJars(appDirectory);
         }
      } catch (Exception ex) {
         ok = false;
         logException(getLocalizedString("UnableToGetFiles"), ex);
      }
      return ok;
   }
   
   /*
    * Logging methods.
    */
   protected void log(String message) {
      filesLog.write(message);
   }
   
   protected void logException(String message, Exception ex) {
      // Going through gotError means an exception during a silent install also aborts it.
      gotError(message);
      CustomInstaller.logException(message, ex);
   }
   
   /*
    * Report errors
    */
   protected void gotError(String errorMessage) {
      log(errorMessage);
      CustomInstaller.logError(errorMessage);
      CustomInstaller.logToInstaller(errorMessage);
      // A silent install has no user to answer a popup, so any reported error aborts the whole
      // install.
      if (silentInstall) {
         CustomInstaller.logToInstaller("aborting silent install");
         abort();
      }
   }
   
   /*
    * If configured to, save the install environment
    * (application directory and package version).
    */
   private void storeInstallEnvironment() {
      // When enabled, the application directory and version are stored under a property store
      // keyed by the trimmed package name.
      boolean saveEnv = getPropertyList().getBooleanProperty("saveInstallEnvironment", false);
      if (saveEnv) {
         String appFolder = getPropertyList().getProperty("applicationDirectory", "");
         String version = getPropertyList().getProperty("packageVersion", "").trim();
         String name = getPropertyList().getProperty("packageName", "").trim();

         JExpressPropertyStore userProperties = new JExpressPropertyStore(name);
         userProperties.setProperty("applicationDirectory", appFolder);
         userProperties.setProperty("packageVersion", version);
         userProperties.store();
         CustomInstaller.logToInstaller("saved install environment");
      }
   }
   
   /*
    * InstallSwinger
    */
   private class InstallSwinger extends Swinger {
      /**
       * Setup runs first, so the totals and button state are in place before getFiles begins.
       */
      public void swingBefore() {
         getFilesSetup();
      }
      public void workInBackground() {
         getFiles();
      }
      /**
       * The outcome is judged from gotFiles, not from the return value of getFiles; on failure the
       * error is logged, shown unless silent, and the last active panel is redisplayed.
       */
      public void swingAfter() {
         if (gotFiles) {
            log("wrote " + new Long(bytesWritten).toString() + " bytes");
            log("got files; showing next panel");
            showNextPanel();
         } else {
            String msg = getLocalizedString("UnableToGetFiles");
            CustomInstaller.logError(msg);
            if (!silentInstall) {
               InstallerPopups.noteError(msg);
            }
            log("got error; showing the last active panel");
            showLastActivePanel();
         }
      }
   }
   
}
