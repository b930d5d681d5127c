package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A class to install a JVM for use by a Java application.
 * It also updates native.properties accordingly.
 */
public class InstallJvmPanel extends StatusPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants
{
   private final static boolean debugging = false;
   private File directory;
   private boolean canceled;
   private boolean panelFinished = false;
   private boolean silentInstall = false;
   private boolean jvmInTempDir = false;
   private String progressMessage = "";

    /**
     * Create an InstallJvmPanel.
     */
   public InstallJvmPanel (PropertyList properties) {
      super(properties);

      // Check to see if the panel is already finished.
      panelFinished = !getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false);

      // Use a special message if we're already installed the JVM.
      if (panelFinished) {
         progressMessage = getLocalizedString("InstallingFiles");
      } else {
         progressMessage = getLocalizedString("Installing", getPropertyList().getProperty("jvmName"));
      }
      progressBarLabel.setText(progressMessage);
   }

    /**
     * Display the panel and do the work for it to get ready.
     */
   public void enter() {

      if (panelFinished) {
         showNextPanel();
      } else {
         Swinger swinger = new JvmSwinger();
         swinger.execute();
      }
   }

   public boolean isOk()
   {
      return panelFinished;
   }

   public void userCanceled() {
      canceled = true;
   }

   /* Methods to let us decide whether to enable buttons */
   public boolean isNextButtonEnabled() {
      return false;
   }

   /**
    * The previous button is disabled while the JVM is copied.
    */
   public boolean isPreviousButtonEnabled()
   {
      return false;
   }

    /**
     * The number of progress shares assigned to copying the JVM.
     */
   public int getPanelProgressShares()
   {
      int shares = 0;
      // One share only when a JVM copy is pending, matching the constructor's test.
      if (getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false)) {
         shares++;
      }
      return shares;
   }

   private boolean setupForInstallFiles() {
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

      /*
       * We should have a folder in which to install files.
       */
      if (ok) {
         String installDir = getPropertyList().getProperty("applicationDirectory");
         if (installDir != null) {
            directory = new File(installDir);
         }
         // directory is kept from an earlier run, so once set, this null check passes on later
         // attempts.
         if (directory == null) {

            // Let multiple directory installers install in a default location.
            if (CustomInstaller.multipleDirInstall()) {

               directory = new File(".");

            } else {
               if (!silentInstall) {
                  InstallerPopups.noteError(getLocalizedString("NoAppDir"));
               }
               ok = false;
               gotError("No application directory");
            }
         }
      }

      return ok;
   }

   /*
    * Copy the JVM from where it is unpacked in Temp to where the
    * application will eventually be installed.
    */
   boolean copyJvmToAppDir()
   {
      boolean ok = true;

      String installDir = getPropertyList().getProperty("applicationDirectory");
      String oldJvmDirName = getPropertyList().getProperty("nativeJvmHomeDir");
      String jvmInstallPath = getPropertyList().getProperty("predefinedJvmInstallDir");

      // Use the developer defined path, relative to the application directory if it starts with the app dir flag.
      File jvmInstallDir;
      // The path is taken from the character after "[$AppDir]". With "[$AppDir]/jre" and app dir
      // /opt/app the result is /opt/app/jre; any text before the marker is dropped. A missing
      // predefinedJvmInstallDir throws here, outside the try.
      int appDirFlagIndex = jvmInstallPath.indexOf("[$AppDir]");
      if (appDirFlagIndex >= 0) {
        String relativePath = jvmInstallPath.substring(appDirFlagIndex + "[$AppDir]".length());
        jvmInstallDir = new File(installDir, relativePath);
      } else {
        jvmInstallDir = new File(jvmInstallPath);
      }
      jvmInstallDir.mkdirs();

      try {

         if (OS.isWindows()) {

            /*
             * The Windows JVM is already a directory, just copy it.
             */
            FileSystem.copyDirectory(oldJvmDirName, jvmInstallDir);

         } else {

            // Copy the JVM unarchiver from the temp directory into the JVM install directory.
            String unpackerName = getPropertyList().getProperty("jvmSelfExtractor");
            File unarchiverFile = new File(CustomInstaller.getTempDirectory(), unpackerName);
            File destFile = new File(jvmInstallDir, unpackerName);
            FileSystem.copyFile(unarchiverFile, destFile);
            // The temp copy is removed before the launch, so a failed run cannot retry from temp.
            unarchiverFile.delete();

            // Unarchive the JVM
            File resultsFile = new File(jvmInstallDir, "results.log");
            // Output goes to results.log inside the install directory, and that file is deleted
            // right after the run.
            String cmd = unpackerName + " >" + resultsFile.getName();
            // The command runs in jvmInstallDir, so the extractor unpacks there. Its exit status
            // is not checked; the launcher test below decides success.
            Exec.launchCommand(cmd, jvmInstallDir.getPath());

            // Remove the script since we don't need it anymore.
            destFile.delete();
            resultsFile.delete();

            /*
             * Make sure the JVM files are executable.
             */
            UnixCommands.chmod("-R 0755", jvmInstallDir.getPath());
            CustomInstaller.logToInstaller("changed permissions to 0755 in " + jvmInstallDir.getPath());
         }

         /*
          * Make sure we'll end up with a vaild JVM after the install.
          */
         if (!newJvmInstallationOk(jvmInstallDir)) {
            ok = newJvmInstallationOk(new File(jvmInstallDir, "bin"));
         }
         if (ok) {

            // Setup the environment variables as if they had been set on the command line.
            JRE.setJavaHome(jvmInstallDir.getPath(), System.getProperty("java.version"));
            // Overwrites the temp path, which is why the old path was saved first and passed to
            // saveNativeSettings.
            getPropertyList().setProperty("nativeJvmHomeDir", jvmInstallDir.getPath());

            // Update information in the native properties file.
            saveNativeSettings(oldJvmDirName);
         }
      } catch (Exception ex) {
         ok = false;
         CustomInstaller.logException("Unable to install JVM in " + jvmInstallDir.getPath(), ex);
      }

      return ok;
   }

   /**
    * Save the native settings in case we need them again.
    */
   private void saveNativeSettings(String jvmTempDir)
   {
      PropertyList properties = new PropertyList();
      // Paths are stored with forward slashes so the file reads the same on every platform.
      properties.setProperty("nativeJvmHomeDir", getPropertyList().getProperty("nativeJvmHomeDir", "").replace(File.separatorChar, '/'));
      properties.setBooleanProperty("nativeJvmInstalled", getPropertyList().getBooleanProperty("nativeJvmInstalled", false));
      properties.setBooleanProperty("nativeJvmInstalledInTemp", getPropertyList().getBooleanProperty("nativeJvmInstalledInTemp", false));
      properties.setBooleanProperty("configureWinRegistry", getPropertyList().getBooleanProperty("configureWinRegistry", true));
      properties.setProperty("nativeTempJvmDir", jvmTempDir.replace(File.separatorChar, '/'));
      // Written to the current working directory; write failures are silently ignored.
      File file = new File("native.properties");
      try {
         FileOutputStream fos = new FileOutputStream(file);
         properties.save(fos, "Native platform settings");
         fos.close();
      } catch (Exception ex) {
      }
   }

   /*
    * Results logging
    */
   void log (String message)
   {
      CustomInstaller.logToInstaller(message);
      Installer.getInstaller().debug(message);

   }
   void logException(String message, Exception ex) {
      gotError(message);
      CustomInstaller.logException(message, ex);
   }

   void gotError(String errorMessage) {
      log(errorMessage);
      CustomInstaller.logError(errorMessage);
   }
   void monitor (String message)
   {
      log(message);
   }

   public String getName()
   {
      return "InstallJvmPanel";
   }

   public void reset() {
      panelFinished = false;
   }

   /*
    * Check whether the directory contains a java launcher.
    */
   boolean newJvmInstallationOk(File dir){

      boolean ok = true;

      if (OS.isWindows()) {

         // Any one of the Windows launcher names is enough.
         boolean jreOk = (new File(dir, "jre.exe").exists() ||
         new File(dir, "jrew.exe").exists() ||
         new File(dir, "java.exe").exists() ||
         new File(dir, "javaw.exe").exists());

         ok = jreOk;

      } else {

         ok = (new File(dir, "jre").exists() || new File(dir, "java").exists());

      }

      return ok;
   }

   /*
    * Swinger
    */
   private class JvmSwinger extends Swinger {

      private boolean ok;

      public void swingBefore() {
         updateProgressBarLabel(progressMessage);
         silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
         setPreviousButtonEnabled(false);
         setNextButtonEnabled(false);
      }

      public void workInBackground() {
         ok = setupForInstallFiles();
         if (ok) {
            ok = copyJvmToAppDir();
         }
      }

      public void swingAfter() {
         if (ok) {
            panelFinished = true;

            showNextPanel();
         } else {
            // On failure Next is enabled and the error is shown in the label instead of moving on.
            setNextButtonEnabled(true);
            String msg = getLocalizedString("UnableToGetFiles");
            Installer.getInstaller().logError(msg);
            updateProgressBarLabel(msg);
         }
      }

   }

}
