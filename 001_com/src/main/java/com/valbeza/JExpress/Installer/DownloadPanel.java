/*
 * A wizard panel that, the first time it is activated, runs the install on its own thread. The
 * thread checks the install properties, gets the application's install jar and unpacks it into the
 * application directory. In the applet version the jar is downloaded from a URL resolved against
 * the control URL; otherwise it is found in the directory or extracted there from install.jar.
 * Unpacking extracts either the whole archive or only the files listed for selected file groups.
 * Progress callbacks from the web download, the downloader and jar unarchiving feed one progress
 * bar and one status label, and gotError clears the shared ok flag and calls abort in silent
 * installs.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.net.Downloader;
import com.valbeza.net.DownloaderStatus;
import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;
import com.valbeza.runtime.OS;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
* Installer's panel that downloads files. 
*/
public class DownloadPanel extends WizardPanel
implements JExpressConstants, InstallPropertyNames,
InstallerConstants,
WebFileProgress, DownloaderStatus, TextDisplayable, Runnable {



    final boolean debugging = false;
    final int Margin = 20;


    /**
     * Panel log named "download", created in the constructor; log() writes each message here and
     * to the installer's debug output, and run stops it when the install thread ends.
     */
    Log log;

    /**
     * Target for unpacking, taken from the applicationDirectory property or "." for servlet
     * installs; setupDownload must set it before anything is unpacked.
     */
    File directory;
    /**
     * Base URL from the controlUrl property; the install jar's URL is resolved relative to it.
     */
    String controlUrl;
    /**
     * Result of the install thread; gotError clears it from any method, but run also reassigns it
     * from each step's return value.
     */
    boolean ok;
    /**
     * Filled by setTotalBytes; zero means the size is unknown, so setBytesReceived shows kilobytes
     * without a percentage.
     */
    long totalBytesToReceive;
    /**
     * Filled by setTotalFileCount; zero makes setFileIndex show "File n" without a total.
     */
    int totalFileCount;
    /**
     * Only set by getIndividualFiles; userCanceled checks it for null before forwarding the
     * cancel.
     */
    Downloader downloader;
    /**
     * Whether the panel is currently shown; run advances to the next panel only if this is still
     * true when the work finishes.
     */
    boolean isActive;
    boolean canceled;
    /**
     * Ensures setActive starts the install thread once; reset clears it so the next activation
     * starts a new run.
     */
    boolean askedForFiles;
    /**
     * Read from the silentInstall property at the start of run; when true, errors show no dialogs
     * and gotError calls abort.
     */
    boolean silentInstall;
    boolean running;

    JLabel downloadLabel;
    JLabel title;
    JProgressBar progressBar;
    /**
     * While true, each displayText call counts as one jar entry and moves the bar by progressCount
     * out of filesInJarCount.
     */
    boolean progressCountUpdates;
    int progressCount;
    int filesInJarCount;
    /**
     * Drives progressBar while no measured progress exists; it is stopped before a measured
     * download or unpack takes over the bar.
     */
    AutoProgressBar autoProgress;
    JLabel status;


    /**
     * Install thread body. It disables both wizard buttons, runs setupDownload, then installApplet
     * or installFromFile, stopping at the first failure. On success it clears the label and moves
     * on if the panel is still shown. On failure it shows and logs a localized error and enables
     * Next. Previous is re-enabled in both cases.
     */
    public void run() {

        ok = true;
        // Keeps the user from leaving the panel while the thread is working.
        getPreviousButton().setEnabled(false);
        getNextButton().setEnabled(false);
        JExpressInstaller installer = JExpressInstaller.getInstaller();

        //If the application is composed of multiple file groups or multiple components, let the user know what type of install.
        if (installer.multipleFileGroups() || installer.multipleComponents()) {
            setDownloadLabel(getLocalizedString("InstallingFiles"));
            // For multi-group or multi-component installs the title shows the chosen install type,
            // falling back to the jar filename.
            String installType = getPropertyList().getProperty(
                                     "installType", getJarFilename());
            setFilename(installType);
        }
        log("Run started");
        // Must be read before setupDownload, whose error paths check it to decide whether to show
        // dialogs.
        silentInstall = getPropertyList().getBooleanProperty(
                            "silentInstall", false);
        JExpressInstaller.getInstaller().logToInstaller(new StringBuffer("silent install ").append(String.valueOf(silentInstall)).toString());


        // Shows indeterminate activity until a measured phase stops it.
        autoProgress = new AutoProgressBar(progressBar);
        autoProgress.start();

        ok = setupDownload(installer);

        if (ok) {
            if (installer.isAppletVersion()) {
                ok = installApplet(installer);
            } else {
                ok = installFromFile(installer);
            }
        }

        // Stops the bar on paths that never reached a measured phase, for example when
        // setupDownload fails.
        autoProgress.stop();

        getPreviousButton().setEnabled(true);

        if (ok) {
            setDownloadLabel("");
            // If the user has left the panel, the wizard is not advanced here; a later
            // setActive(true) advances instead because askedForFiles is already set.
            if (isActive) {
                showNextPanel();
            }
        } else {
            String msg = getLocalizedString("UnableToGetFiles");
            installer.logError(msg);
            setStatus(msg);
            getNextButton().setEnabled(true);
        }

        log.stopLogging();

        running = false;
    }


    /**
     * Checks the property list, controlUrl and applicationDirectory in that order, and runs each
     * check only if the earlier ones passed. Example: a non-servlet install with a controlUrl but
     * no applicationDirectory shows the NoAppDir note (unless silent) and returns false. A
     * directory left from an earlier run is kept when the property is absent.
     */
    private final boolean setupDownload(JExpressInstaller installer) {

        boolean ok = true;

        if (getPropertyList() == null) {
            if (!silentInstall) {
                UiUtilities.note(getLocalizedString("NoProperties"), getLocalizedString("Ok"));
            }
            gotError("No properties");
            ok = false;
        }

        if (ok) {
            controlUrl = getPropertyList().getProperty("controlUrl");

            if (controlUrl == null) {
                if (!silentInstall) {
                    UiUtilities.note(getLocalizedString("NoControlUrl"), getLocalizedString("Ok"));
                }
                gotError("No control url");
                ok = false;
            }
        }

        if (ok) {
            String dirName = getPropertyList().getProperty("applicationDirectory");
            if (dirName != null) {
                directory = new File(dirName);
            }

            if (directory == null) {
                if (installer.isServlet()) {
                    directory = new File(".");
                } else {
                    if (!silentInstall) {
                        UiUtilities.note(getLocalizedString("NoAppDir"), getLocalizedString("Ok"));
                    }
                    gotError("No application directory");
                    ok = false;
                }
            }
        }

        return ok;
    }


    /**
     * Downloads and unpacks the jar. On failure it builds a message with the fully resolved jar
     * URL, or with the bare jar filename if controlUrl cannot be parsed.
     */
    private final boolean installApplet(JExpressInstaller installer) {

        boolean ok = true;

        ok = getJarFileFromWeb();

        if (!ok) {
            String msg;
            try {
                // The URL is rebuilt here only for the error message; a malformed controlUrl lands
                // in the catch below.
                URL baseUrl = new URL(controlUrl);
                URL jarFileUrl = new URL(baseUrl, getJarFilename());
                msg = new StringBuffer().append("Unable to get ").append(jarFileUrl.toString()).toString();
            } catch (Exception e) {
                msg = new StringBuffer().append("Unable to get ").append(getJarFilename()).toString();
                logException(msg, e);
            }
            gotError(msg);
            installer.logError(msg);
        }

        return ok;
    }


    /**
     * Unpacks the jar if it already sits in the directory; otherwise it first extracts the jar
     * from install.jar. A jar that was unpacked is registered with TempFiles. Any exception,
     * including one thrown by unpack, is logged and makes the result false.
     */
    private final boolean installFromFile(JExpressInstaller installer) {

        boolean ok = true;

        try {

            File f = new File(directory, getJarFilename());
            log(new StringBuffer("Looking for ").append(f.getName()).toString());
            if (f.exists()) {
                log(new StringBuffer(String.valueOf(f.getPath())).append(" exists").toString());
                ok = unpack(f);
                TempFiles.add(f);
            } else {
                //extract jar file
                setStatus(new StringBuffer().append(getLocalizedString("Unpacking")).append(' ').append(getJarFilename()).toString());
                if (extractJarFile(f, directory)) {
                    ok = unpack(f);
                    TempFiles.add(f);
                } else {
                    String msg = getLocalizedString("UnableToGetFiles");
                    gotError(msg);
                    ok = false;
                }

            }

        } catch (Exception e) {
            String msg = getLocalizedString("UnableToGetFiles");
            logException(msg, e);
            ok = false;
        }

        return ok;
    }


    /**
     * Download the .jar file from the web site.
     */
    boolean getJarFileFromWeb() {
        boolean ok;

        try {
            // 1000 * 60 * 60 * 3 = 10,800,000 ms, small enough to fit in int before it is widened
            // to long.
            final long ThreeHours = (1000 /*per second*/) * (60 /*seconds per minute*/) * (60 /*minutes per hour*/) * 3;

            URL baseUrl = new URL(controlUrl);
            URL jarFileUrl = new URL(baseUrl, getJarFilename());

            // Resets the total so an earlier download's size is not used for percentages.
            totalBytesToReceive = 0;
            autoProgress.stop();

            WebFile webFile = new WebFile();

            webFile.setWebFileProgress(this);

            webFile.setMaxWait(ThreeHours);

            File f = new File(directory, getJarFilename());
            webFile.getFile(jarFileUrl.toString(), f);

            // Registered with TempFiles before success is checked, so a failed download's file is
            // registered too.
            TempFiles.add(f.getPath());

            if (webFile.isOk()) {

                ok = unpack(f);

            } else {

                ok = false;
            }

        } catch (Exception e) {
            String msg = "Unable to get files from web";
            logException(msg, e);
            ok = false;
        }

        return ok;
    }


    /**
     * Download files individually from the web site.
     */
    void getIndividualFiles() {

        // Downloads into directory, using a URL list read from controlUrl, and reports back
        // through setFilename, setFileIndex, setTotalFileCount and setDone. The downloader is kept
        // in a field so userCanceled can reach it.
        downloader = new Downloader(directory);

        downloader.setErrorLog(getErrorLog());
        downloader.setUrlVectorFromUrl(controlUrl);
        downloader.setDownloaderStatus(this);

        downloader.startDownload();
    }


    /**
     * Filename of the install .jar file for this application.
     */
    String getJarFilename() {
        // For example, safePackageName "MyApp" gives "MyAppJex.jar"; if the property is absent,
        // StringBuffer.append(null) yields "nullJex.jar".
        return new StringBuffer().append(getPropertyList().getProperty("safePackageName")).append("Jex.jar").toString();
    }



    /**
     * Filename of the .jar file for this installer.
     */
    String getInstallerJarFilename() {
        // A relative name, so it is resolved against the process's working directory.
        return "install.jar";
    }


    /**
     * Copies the application jar out of install.jar into the given directory. On any exception it
     * falls back to copying the installer resource of the same name to f's path. It returns false
     * only when both attempts fail. The parameter shadows the directory field.
     */
    boolean extractJarFile(File f, File directory) {
        boolean ok = true;

        JExpressInstaller installer = JExpressInstaller.getInstaller();

        autoProgress.start();

        try {

            JarFile jarFile = new JarFile(getInstallerJarFilename());
            String filename = getJarFilename();
            jarFile.unarchiveFileToDirectory(filename, directory);
            jarFile.close();

            log(new StringBuffer(String.valueOf(getJarFilename())).append(" extracted from ").append(getInstallerJarFilename()).append(" to ").append(directory).toString());

        } catch (Exception e) {

            //If extracting from the jar doesn't work, copy the file
            //that's a jar resource in this installer.

            log(new StringBuffer("Attempting to correct error extracting ").append(getJarFilename()).toString());

            if (installer.getResourceAsFile(getJarFilename(), f.getPath())) {
                log(new StringBuffer(String.valueOf(getJarFilename())).append(" extracted from resources to ").append(f.getPath()).toString());
            } else {
                String msg = new StringBuffer("Unable to extract ").append(getJarFilename()).append(" from ").append(getInstallerJarFilename()).toString();
                logException(msg, e);
                ok = false;
            }

        }

        autoProgress.stop();

        return ok;
    }


    /**
    * Unpack the installer file.
    */
    boolean unpack(final File f)
    throws Exception {

        // Switches the bar to per-entry counting, then picks one extraction mode. Multiple file
        // groups or components extract only the selected install type. A servlet install extracts
        // every group into its own directory. Anything else extracts the whole archive into
        // directory. The manifest is unarchived in every mode. The multi-group test comes first,
        // so a servlet with multiple groups takes that branch. Exceptions go to the caller.
        boolean ok = true;

        String msg = new StringBuffer().append(getLocalizedString("Unpacking")).append(' ').append(f.getName()).toString();
        setStatus(msg);
        log(new StringBuffer().append(msg).append(", exists: ").append(f.exists()).toString());

        String filename = f.getPath();

        JarFile jarFile = new JarFile(filename);
        startProgressBar(jarFile);

        JExpressInstaller installer = JExpressInstaller.getInstaller();

        if (installer.multipleFileGroups() || installer.multipleComponents()) {
            ok = unpackSelectedInstallType(directory, jarFile, installer);
        } else if (installer.isServlet()) {
            ok = unpackServlet(jarFile, installer);
        } else {
            jarFile.unarchive(directory);
        }

        jarFile.unarchiveManifest(directory);

        stopProgressBar();

        jarFile.close();

        log("Unpacked");

        return ok;
    }


    boolean unpackSelectedInstallType(final File directory, final JarFile jarFile, final JExpressInstaller installer)
    throws Exception {

        // The installType property names the group to extract; unpackFileGroup looks it up among
        // fileGroupsTypes.
        String type = getPropertyList().getProperty("installType");

        return unpackFileGroup(type, directory, jarFile, installer);
    }


    /**
     * Extracts each group listed in fileGroupsTypes into the directory named by
     * "applicationDirectory" plus the group name; for example, group "Web" reads
     * "applicationDirectoryWeb". It stops after the first group that fails. A missing directory
     * property makes new File throw NullPointerException, which reaches the caller.
     */
    boolean unpackServlet(final JarFile jarFile, final JExpressInstaller installer)
    throws Exception {

        boolean ok = true;

        FileGroupsListEditor fileGroups = new FileGroupsListEditor(new ListEditor());
        fileGroups.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
        Enumeration types = fileGroups.getItems().elements();
        while (ok && types.hasMoreElements()) {
            FileGroup type = (FileGroup)types.nextElement();
            String name = type.getName();
            type.getDescription();
            String dirPath = getPropertyList().getProperty(new StringBuffer("applicationDirectory").append(name).toString());
            File directory = new File(dirPath);

            String installType = getPropertyList().getProperty("installType");
            ok = unpackFileGroup(name, directory, jarFile, installer);
            Thread.yield();
        }

        return ok;
    }


    /**
     * Walks three levels. The named type group lists folder names, each folder group lists file
     * set names, and relativeFileMap maps each file set to a Vector of archive paths. Each path is
     * extracted into directory and written to JExpress/filelist.txt under it. A file set missing
     * from the map clears ok but the loop goes on. The group must exist in fileGroupsTypes;
     * otherwise type is null and the next dereference throws.
     */
    boolean unpackFileGroup(final String group, final File directory, final JarFile jarFile, final JExpressInstaller installer)
    throws Exception {

        boolean ok = true;

        log("multiple install");

        //Put the file list in the /JExpress directory.
        File o = new File(directory, "JExpress");
        o.mkdirs();
        File d = new File(o, "filelist.txt");

        FileOutputStream stream = null;
        PrintWriter outFile = null;
        try {
            // If the list file cannot be opened, extraction still proceeds, just without recording
            // paths.
            stream = new FileOutputStream(d);
            outFile = new PrintWriter(stream);
        } catch (Exception e) {
            logException("Unable to create file output stream", e);
        }

        //For each file group type & description, get and extract the files.
        String fileMapString = installer.getProperty("relativeFileMap", "");
        Hashtable relativeFileMap = StringConversions.toHashtable(fileMapString);
        log(new StringBuffer("fileMapString ").append(fileMapString).toString());

        FileGroupsListEditor typeGroups = new FileGroupsListEditor(new ListEditor());
        typeGroups.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));

        FileGroupsListEditor folderGroups = new FileGroupsListEditor(new ListEditor());
        folderGroups.fromString(getPropertyList().getProperty("fileGroupsFolders", ""));

        FileGroup type = getNamedFileGroup(typeGroups, group);

        //unpack the files
        log(new StringBuffer("file group ").append(group).toString());
        Runtime.getRuntime().gc();
        Enumeration folderNames = type.getElements().elements();
        while (folderNames != null && folderNames.hasMoreElements()) {

            String folderName = (String)folderNames.nextElement();

            // A folder name not found in fileGroupsFolders leaves folder null, and the following
            // dereference throws.
            FileGroup folder = getNamedFileGroup(folderGroups, folderName);

            log(new StringBuffer("folderName ").append(folderName).toString());
            Runtime.getRuntime().gc();

            Enumeration fileSets = folder.getElements().elements();
            while (fileSets != null && fileSets.hasMoreElements()) {

                String fileSet = (String)fileSets.nextElement();
                log(new StringBuffer("fileSet ").append(fileSet).toString());
                Runtime.getRuntime().gc();

                Vector files = (Vector)relativeFileMap.get(fileSet);

                if (files != null) {

                    Enumeration enumeration = files.elements();
                    String toFilepath;

                    Runtime.getRuntime().gc();
                    while (enumeration != null && enumeration.hasMoreElements()) {

                        toFilepath = (String)enumeration.nextElement();
                        log(new StringBuffer("starting to unarchive ").append(toFilepath).append(" to ").append(directory).toString());
                        jarFile.unarchiveFileToDirectory(toFilepath, directory);
                        if (outFile != null) {
                            outFile.println(toFilepath);
                        }
                        log(new StringBuffer("ending unarchive of ").append(toFilepath).toString());

                        Thread.yield();
                    }

                    if (enumeration == null) {
                        ok = false;
                        log("Unable to get elements from fileset.");
                    }

                } else {
                    ok = false;
                    log(new StringBuffer().append("Unable to extract files from fileset: \"").append(fileSet).append("\".").toString());
                }

                Thread.yield();
            }

            if (fileSets == null) {
                ok = false;
                log(new StringBuffer().append("Unable to get \"").append(folderName).append("\" folder's filesets.").toString());
            }

            Thread.yield();
        }

        if (folderNames == null) {
            ok = false;
            log(new StringBuffer().append("Unable to get ").append(group).append("'s folders.").toString());
        }

        // Closing flushes the recorded paths; it is skipped when the writer was never created.
        if (outFile != null) {
            outFile.close();
        }

        return ok;
    }


    /**
     * Show the user that files are being unpacked.
     */
    void startProgressBar(
        final JarFile jarFile
    ) {
        // Stops the indeterminate bar, resets the counter and takes the jar's entry count as the
        // 100% mark. It then registers this panel as JarFile's text display, so unarchiving
        // messages reach displayText.
        autoProgress.stop();
        progressCount = 0;
        filesInJarCount = jarFile.getCount();
        progressCountUpdates = true;
        jarFile.setUnarchivingText("");
        JarFile.setTextDisplay(this);
    }

    /**
     * Only turns off counting; JarFile's display still points here, so later messages update the
     * status label but not the bar.
     */
    void stopProgressBar() {
        progressCountUpdates = false;
    }


    /**
     * Linear search by exact, case-sensitive name. On duplicates the first match wins. It returns
     * null when no name matches or the list is empty.
     */
    FileGroup getNamedFileGroup(final FileGroupsListEditor groupList, final String name) {
        Enumeration groups = groupList.getItems().elements();
        FileGroup group = null;
        while (groups.hasMoreElements() && group == null) {
            FileGroup g = (FileGroup)groups.nextElement();
            if (g.getName().equals(name)) {
                group = g;
            }
            Thread.yield();
        }
        return group;
    }


    /** The WebFileProgress interface. */

    public void setUrl(URL url) {
        // Shows only the last path component; for example, "/app/MyAppJex.jar" displays
        // "MyAppJex.jar".
        String name = url.getFile().replace('/', File.separatorChar);
        File f = new File(name);
        setFilename(f.getName());
    }


    /**
     * Example: 512,000 of 1,024,000 bytes shows "500K bytes: 50%". Kilobytes are truncated by
     * integer division, and the percentage is computed in float and truncated by the cast.
     */
    public void setBytesReceived(long bytesReceived) {
        String receivedStatus = new StringBuffer().append(String.valueOf(bytesReceived / 1024)).append("K bytes").toString();
        if (totalBytesToReceive > 0) {
            int percent = (int)((((float)bytesReceived) / ((float)totalBytesToReceive)) * 100);
            UiUtilities.update(progressBar, percent);
            setStatus(new StringBuffer().append(receivedStatus).append(": ").append(String.valueOf(percent)).append('%').toString());
        } else {
            setStatus(receivedStatus);
        }
    }


    /**
     * A total of zero or less keeps setBytesReceived showing kilobytes only.
     */
    public void setTotalBytes(long totalBytes) {
        totalBytesToReceive = totalBytes;
    }

    //end WebFileProgress



    /** The DownloaderStatus interface. */

    /** The filename of the file being downloaded. */
    public void setFilename(String n) {
        // Also used by run and the constructor to show the package name or install type.
        UiUtilities.update(title, n);
    }


    /**
     * Indexes of zero or less are ignored; for example, index 3 with a total of 10 shows "File 3
     * of 10".
     */
    public void setFileIndex(int fileIndex) {
        if (fileIndex > 0) {
            if (totalFileCount > 0) {
                setStatus(new StringBuffer("File ").append(fileIndex).append(" of ").append(totalFileCount).toString());
            } else {
                setStatus(new StringBuffer("File ").append(fileIndex).toString());
            }
        }
    }


    public void setTotalFileCount(int count) {
        totalFileCount = count;
    }


    public void setDone(boolean done) {
    }
    //end DownloaderStatus


    /** The WizardPanel interface. */

    /**
     * Starts the install thread the first time the panel is shown.
     */
    public void setActive(boolean active) {

        // The first call, whether active or not, starts the install thread. Later calls with
        // active true advance straight to the next panel. reset clears the flag so the next
        // activation runs again.
        isActive = active;

        if (!askedForFiles) {
            log("Starting thread");
            new Thread(this).start();
            askedForFiles = true;
        } else if (active) {
            showNextPanel();
        }
    }


    /**
     * Logs to the installer only when a download is in progress, but forwards the cancel to any
     * existing downloader.
     */
    public void userCanceled() {

        canceled = true;

        if (downloader != null) {
            if (downloader.isDownloading()) {
                String msg = "User cancelled while downloading files.";
                JExpressInstaller.getInstaller().logToInstaller(msg);
            }

            downloader.userCanceled();
        }

    }


    /** The Next button is not enabled by default. */
    public boolean isNextButtonEnabled() {
        // run enables and disables the buttons itself, so the wizard's defaults keep them off.
        return false;
    }

    /** The Previous button is not enabled by default. */
    public boolean isPreviousButtonEnabled() {
        return false;
    }
    //end WizardPanel


    private final String getLocalizedString(String key) {
        return JExpressInstaller.getInstaller().getLocalizedString(key);
    }


    /**
     * Example: a 50-character message becomes its first 35 characters plus "...", 38 characters in
     * all.
     */
    void setStatus(final String s) {
        String status = s;

        final int MaxWidth = 35;

        if (status.length() > MaxWidth) {
            status = new StringBuffer().append(status.substring(0, MaxWidth)).append("...").toString();
        }

        UiUtilities.update(this.status, status);
    }


    void setDownloadLabel(final String l) {
        UiUtilities.update(downloadLabel, l);
    }


    void log(final String msg) {
        log.write(msg);
        JExpressInstaller.installer.debug(msg);
    }


    /**
     * gotError runs first, so in a silent install abort is called before the exception reaches the
     * installer's log.
     */
    void logException(String msg, Throwable t) {
        gotError(msg);
        JExpressInstaller.installer.logException(this, msg, t);
    }


    /**
     * Clears the shared ok field, but methods that return their own local result decide what run
     * assigns next.
     */
    void gotError(final String msg) {
        log(msg);
        JExpressInstaller.getInstaller().logError(msg);
        ok = false;
        if (silentInstall) {
            abort();
        }
    }

    void monitor(String msg) {
        log(msg);
    }


    /** The TextDisplayable interface. */

    public void displayText(String text) {

        // Example: after 40 calls for a jar of 200 entries the bar reads 20%. Every call also
        // shows the text, truncated by setStatus.
        if (progressCountUpdates) {
            progressCount++;

            int percent = (int)((((float)progressCount) / ((float)filesInJarCount)) * 100);

            UiUtilities.update(progressBar, percent);

        }

        setStatus(text);
    }

    //end TextDisplayable interface


    public String getName() {
        return "InstallFilesPanel";
    }


    /**
     * Lets the next setActive start a new install thread.
     */
    public void reset() {
        askedForFiles = false;
    }


    /**
     * On Windows it accepts jre.exe, jrew.exe, java.exe or javaw.exe, tried in that order;
     * elsewhere it accepts jre or java. It returns true when any of them exists in jvmDir,
     * checking only existence.
     */
    boolean newJvmInstallationOk(
        final File jvmDir
    ) {

        boolean ok = true;

        if (OS.isWindows()) {

            File jvmFullname = new File(jvmDir, "jre.exe");
            //If not jre.exe, try jrew.exe, java.exe and javaw.exe
            if (!jvmFullname.exists()) {
                jvmFullname = new File(jvmDir, "jrew.exe");
                if (!jvmFullname.exists()) {
                    jvmFullname = new File(jvmDir, "java.exe");
                    if (!jvmFullname.exists()) {
                        jvmFullname = new File(jvmDir, "javaw.exe");
                        if (!jvmFullname.exists()) {
                            ok = false;
                        }
                    }
                }
            }

        } else {

            File jvmFullname = new File(jvmDir, "jre");
            if (!jvmFullname.exists()) {
                jvmFullname = new File(jvmDir, "java");
                if (!jvmFullname.exists()) {
                    ok = false;
                }
            }

        }

        return ok;
    }


    /**
     * Builds a vertical layout with an empty border. It holds a bold heading, a title showing the
     * package name, and a status panel with a full-width progress bar over a small status label.
     * When there are multiple file groups, the title shows the install type instead of the package
     * name.
     */
    public DownloadPanel(final PropertyList properties, final Log errorLog) {
        super(properties, errorLog);

        log = new Log("download");

        log("Instantiating. . .");

        JExpressInstaller installer = JExpressInstaller.getInstaller();

        // This local value, not the field of the same name, sizes the border.
        final int Margin = 12;
        Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);

        JPanel p = new JPanel();
        GridBagControl gc = new GridBagControl(p);

        gc.addVerticalSpace();

        downloadLabel = new JLabel(getLocalizedString("InstallingFiles"), JLabel.CENTER);
        LocaleTranslator.setFont(downloadLabel, new Font("Bold", Font.BOLD, 12));
        gc.addCentered(downloadLabel);
        gc.endRow();

        title = new JLabel(" ", JLabel.CENTER);
        LocaleTranslator.setFont(title, new Font("BigFont", Font.BOLD, 12));
        gc.addCentered(title);
        gc.endRow();

        String packageName = getPropertyList().getProperty("packageName", getJarFilename());

        // Only multiple file groups are checked here, while run also switches the title for
        // multiple components.
        if (installer.multipleFileGroups()) {
            packageName = getPropertyList().getProperty("installType", getJarFilename());
        }
        setFilename(packageName);

        gc.addVerticalSpace();

        JPanel statusPanel = new JPanel();
        GridBagControl gcStatus = new GridBagControl(statusPanel);
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        c.weightx = 1.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        progressBar = new JProgressBar();
        // Matches the 0 to 100 percentages computed in setBytesReceived and displayText.
        progressBar.setMaximum(100);
        gcStatus.add(c, progressBar);
        gcStatus.endRow();

        // Forty spaces give the label a non-empty initial preferred width.
        status = new JLabel("                                        ");
        LocaleTranslator.setFont(status, new Font("SmallFont", Font.PLAIN, 10));
        gcStatus.add(c, this.status);
        gcStatus.endRow();
        gc.add(c, statusPanel);

        gc.addVerticalSpace();

        add(p);

        log("Instantiated");
    }

}
