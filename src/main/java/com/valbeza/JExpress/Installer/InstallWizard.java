package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the installer's page sequence from the install properties and drives it either as a GUI
 * wizard or, in silent mode, unattended from its own thread.
 */
public class InstallWizard extends Wizard implements JExpressConstants, InstallPropertyNames, Runnable {
    private static Log log = new Log("installwizard");

    private boolean silentInstall = false;

    Installer installer;

    boolean showInstallNowButton = true;
    Color backgroundColor = null;

/*-------------------------------- Methods --------------------------------*/
    // + Constructors

    InstallWizard(Installer installer) {
        super();
        this.installer = installer;
    }

    // + Accessing - Running the wizard
    public void buildWizard() {
        // Create the panel
        createPanel();

        // Labels
        setDefaultPreviousButtonLabel(getLocalizedString("BackButton"));
        setDefaultNextButtonLabel(getLocalizedString("NextButton"));
        setDefaultCancelButtonLabel(getLocalizedString("CancelButton"));
        setDefaultFinishedButtonLabel(getLocalizedString("FinishedButton"));

        // Make sure installer is set up properly,
        // and all necessary dependencies are satisfied.
        // Then add the classes from the properties file.
        if (installerReady() && okToStart()) {
            // Add each of the panels
            if (installer.passwordRequired()) {
                // Added first so the password page comes before every other page, including custom
                // ones.
                addPanel(new PasswordPanel(getPropertyList()));
            }

            // Each addCustomWizardPanel call reads a fixed property name, so its place in this
            // sequence decides where those custom pages appear.
            addCustomWizardPanel("customBeforeInstallWizardPanelClass");

            addPanel(new WelcomePanel(getPropertyList()));

            addCustomWizardPanel("customAfterWelcomeWizardPanelClass");

            if (installer.fileSpecified("installLicenseFilename")) {
                addPanel(new LicensePanel(getPropertyList()));
            }

            addCustomWizardPanel("customAfterLicenseWizardPanelClass");

            if (installer.fileSpecified("installReadmeFilename")) {
                addPanel(new ReadMePanel(getPropertyList()));
            }

            addCustomWizardPanel("customAfterReadMeWizardPanelClass");

            // One file group page when several groups share a single install type, the multi-type
            // page otherwise; skipped entirely when there is only one group and one component.
            if (installer.multipleFileGroups() || installer.multipleComponents()) {
                if (installer.multipleFileGroups() && installer.singleInstallType()) {
                    addPanel(new InstallSingleTypePanel(getPropertyList()));
                } else {
                    addPanel(new InstallMultipleTypesPanel(getPropertyList()));
                }
                addCustomWizardPanel("customAfterMultipleInstallsWizardPanelClass");
            }


            // Directory, or one for each install set
            if (installer.isServlet()) {
                // Servlet installs get one directory page per file group instead of a single
                // shared one.
                addMultipleAppDirectoryPanels();
            } else {
                addPanel(new DirectoryPanel(getPropertyList()));
            }

            addCustomWizardPanel("customAfterDirectoryWizardPanelClass");

            // Install
            addPanel(new InstallJvmPanel(getPropertyList()));

            addPanel(new InstallFilesPanel(getPropertyList()));

            if (installer.multipleFileGroups() && installer.multipleInstallTypes()) {
                addPanel(new InstallNextTypePanel(getPropertyList()));
            }

            addCustomWizardPanel("customAfterFilesInstalledWizardPanelClass");

            // Menus
            addPanel(new MenusPanel(getPropertyList()));

            // needAutoStartMenus may set startAppName as a side effect, so it must run before
            // addFinalPanel, which reads that property.
            if (needAutoStartMenus()) {
                addPanel(new AutoStartMenusPanel(getPropertyList()));
            }

            addCustomWizardPanel("customAfterMenusWizardPanelClass");

            // Uninstaller
            if (!Installer.getInstaller().isServlet()) {
                // Servlet installs never get an uninstaller page.
                addPanel(new UninstallPanel(getPropertyList()));
            }

            if (installer.multipleComponents()) {
                addPanel(new InstallNextComponent(getPropertyList()));
            }

            addCustomWizardPanel("customAfterInstallWizardPanelClass");

            // Done
            addFinalPanel();

            // Set up the look of the installer
            if (backgroundColor != null) {
                setBackgroundColor(backgroundColor);
            }

            // Runs after all pages are added; it only reads the property for custom pages placed
            // after the directory page.
            setInstallButton();
        } else {
            // Reached when the trial check or a JVM check fails; those paths have already reported
            // a fatal error.
            installer.exit();
        }
    }

    /**
     * Start the wizard either the GUI way, or silently.
     */
    public void startWizard() {
        // If we're doing a silent install no need for GUI screens,
        // let each screen's properties provide all the information they need.
        if (silentInstall) {
            logPanelNames();
            // run() clicks through the pages on this thread, so startWizard returns right away.
            new Thread(this).start();
        }

        // Otherwise do the normal GUI thing
        else {
            super.startWizard();
        }
    }

    /**
     * Cancel with a confirmation dialog before canceling
     */
    public void cancel() {
        cancel(true);
    }

    /**
     * @param confirm 'true' means ask for confirmation before canceling.
     * 'false' means cancel without asking.
     */
    public void cancel(boolean confirm) {
        // Starts true, so with confirm false the install stops without a dialog.
        boolean cancel = true;

        // Save button states in case the user says no
        boolean cancelEnabled = getCancelButton().isEnabled();
        // Remembered so that choosing to continue restores the buttons exactly as they were, not
        // all enabled.
        boolean previousEnabled = getPreviousButton().isEnabled();
        boolean nextEnabled = getNextButton().isEnabled();

        // Ask the user before stopping
        if (confirm) {
            // Make sure the user can't accidentally hit ok or cancel twice
            getCancelButton().setEnabled(false);
            getPreviousButton().setEnabled(false);
            getNextButton().setEnabled(false);

            String title = getLocalizedString("Warning");
            String message = getLocalizedString("WantToStopInstall");
            String defaultButton = getLocalizedString("StopNow");
            String noButton = defaultButton;
            String stopButton = getLocalizedString("Continue");
List notes = new Vector();
notes.add(getLocalizedString("IncompleteInstall"));
            cancel = InstallerPopups.ask(title, message, notes, defaultButton, stopButton, noButton);
        }

        // Actually cancel, or reset the buttons
        if (cancel) {
            // Hidden before exit so the window does not linger while shutdown runs.
            installer.setInvisible();
            installer.logToInstaller("user canceled");

            super.cancel();
            installer.exit();
        } else {
            getCancelButton().setEnabled(cancelEnabled);
            getPreviousButton().setEnabled(previousEnabled);
            getNextButton().setEnabled(nextEnabled);
        }
    }

    public void abort() {
        installer.logToInstaller("aborting installer");
        super.abort();
        installer.exit();
    }

    /**
     * Do some standard wrap up stuff after the wizard exits
     */
    public void finish() {
        installer.exit();
    }

    /**
     * Returns 'true' if the install button should be showing
     */
    public boolean showInstallButton() {
        return showInstallNowButton;
    }

    // + Accessing - Silent running
    public void setSilent(boolean silent) {
        log.write("setSilent(" + silent + ")");
        this.silentInstall = silent;
    }

    public boolean getSilent() {
        return silentInstall;
    }

    /**
     * Main function for silent installation
     */
    public void run()
    {
        log.write("silent install");

        // Start the wizard
        panelIndex = 0;
        mostRecentPanelIndex = 0;
        // Showing page 0 starts the same page logic the GUI uses; only the button presses are
        // automated.
        showPanel(panelIndex);

        // Do the rest of the wizard screens
        while (panelIndex < getPanels().size()) {
            // The loop ends once panelIndex moves past the last page.
            int panel;

            // Give panels time to refresh themselves
            OS.sleep(1000);

            // Remember which panel we're on
            panel = panelIndex;
            WizardPanel wizardPanel = getPanel(panel);

            // Wait for the Next button to be enabled
            // Make sure we're still on the same panel
            while (panel == panelIndex && !wizardPanel.getNextButton().isEnabled()) {
                // Polls every 100 ms until the page enables Next or moves on by itself.
                Thread.yield();
                OS.sleep(100);
            }

            // Show the next screen
            if (panel == panelIndex) {
                // Advances only if the page did not already change while we waited; otherwise a
                // page would be skipped.
                log.write("run (): about to show next panel");
                showNext();
            }

            Thread.yield();

        }
        log.write("thread done");
    }

    /**
     * Returns the position of the wizard buttons
     */
    public String getButtonsPosition() {
        // The installButtonsPosition property overrides the wizard default.
        return getPropertyList().getProperty("installButtonsPosition",
                super.getButtonsPosition());
    }



    // + Painting
    /**
     * Paint the individual panels
     */
    protected void paintPanel(String panelName) {
        // In silent mode pages still run their logic but are never painted.
        if (!silentInstall) {
            super.paintPanel(panelName);
        }
    }

    /**
     * Adds the final panel, or a launch panel if an app
     * should start after installing.
     */
    private void addFinalPanel() {
        // If we want to start the program after successfully installing,
        // launch the final launch dialog; it automatically starts the app.
        if (getPropertyList().getProperty("startAppName", "").length() > 0) {
            // startAppName is set by the build or by needAutoStartMenus for the first menu marked
            // to start after install.
            addPanel(new LaunchAppPanel(getPropertyList()));
        }
        // Otherwise, do the old just-say-ta-ta thing.
        else {
            addPanel(new FinalPanel(getPropertyList()));
        }
    }

    /**
     * Checks whether any menu should start automatically at system bootup,
     * and remembers the first menu to start after installing.
     *
     * @return        true if any of the menus should auto start
     */
    private boolean needAutoStartMenus()
    {
        // Only menus that pass MenuUtilities.menuOk count. Each flag keeps the first true value
        // found, so the earliest listed menu with menuStartAfterInstall becomes startAppName.
        boolean     autoStart = false;

        // Check each of the menus for autostartup
        PropertyList mp = getPropertyList().getPropertyListProperty("menus");
        boolean appToStart = false;
        List menuNames = mp.propertyNamesList();
        for (String key : (Vector<String>) menuNames) {
            String menuPropertiesString = mp.getProperty(key);
            if (menuPropertiesString != null) {
                PropertyList mpr = new PropertyList();
                mpr.fromString(menuPropertiesString);
                if (MenuUtilities.menuOk(mpr, getPropertyList())) {
                    if (!autoStart) {
                        autoStart = mpr.getBooleanProperty("menuAutoStartup", false);
                    }
                    if (!appToStart) {
                        if (mpr.getBooleanProperty("menuStartAfterInstall", false)) {
                            appToStart = true;
                            getPropertyList().setProperty("startAppName", key);
                        }
                    }
                }
            }
        }
        log.write("menuAutoStartup: " + autoStart);
        return autoStart;
    } // needAutoStartMenus()


    /**
     * Check that the installer is ok to start
     */
    private boolean installerReady()
    {
        // Defaults to ready; only installers whose first custom page names the trial class go
        // through the checks below.
        boolean ready = true;

        // If this installer is an evaluation we can only use it for
        // in-house evaluation.

        if (installer.getProperty("customBeforeInstallWizardPanelClass", "").startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
            try {

                // Find out if this is the user's installer.

                List components = new Vector();
                components.add("If not, this is an unlicensed copy of this installation software.");
                components.add("The installer is only licensed by Examplesoft for the developer's in-house evaluation, and this notice does not appear with a purchased license.");

                // Clear the silent installation flag because we're putting up a dialog
                boolean savedSilent = getPropertyList().getBooleanProperty("silentInstall", false);

                // Cleared so the question is actually shown even during a silent install; restored
                // further down only if the checks pass.
                getPropertyList().setBooleanProperty("silentInstall", false);

                ready = InstallerPopups.ask(getLocalizedString("Warning"), "Did you create this installer?", components, getLocalizedString("No"));

                // Now do the evaluation stuff
                if (ready) {

                    // Find out whether the installer's creation date is within the trial period
                    long msecs = new Long(getPropertyList().getProperty("secs")).longValue();
                    // Six days in milliseconds: 1000 * 60 * 60 * 24 * 6 = 518,400,000, which still
                    // fits in an int.
                    long interval = 1000 * 60 * 60 * 24 * 6;
                    Date creationDate = new Date(msecs + interval);
                    Date now = new Date();
                    // Ready only while the current time is not after the stored time plus that
                    // window.
                    ready = !now.after(creationDate);
                }

                // See how the user responded to the unlicensed notice
                if (ready) {
                    getPropertyList().setBooleanProperty("silentInstall", savedSilent);

                    installer.logToInstaller("restored silent install to: " + String.valueOf(getPropertyList().getBooleanProperty("silentInstall", false)));
                } else {
                    installer.fatalError("Exiting. This installer may only be used for in-house evaluation, and for 5 days after it was created.");
                }
            } catch (Exception e) {
                // Any exception, such as a missing or non-numeric "secs" property, also ends the
                // install.
                ready = false;
                installer.fatalError("Exiting trial installer. Contact support@examplesoft.example");
            }
        }

        return ready;
    }


    private boolean okToStart()
    {
        // The pack check runs first; the Mac JVM check runs only on Mac OS X and only if the pack
        // check passed.
        boolean ok = packVersionOk();

        if (ok && OS.isMacOsX()) {
            ok = macJvmVersionOk();
        }

        return ok;

    }

    /**
     * Protect users from jar unpacking with
     * a jvm version that doesn't support jar unpacking.
     */
    private boolean packVersionOk() {

        boolean ok = true;

        String jvmVersion = System.getProperty("java.version", "");

        if (getPropertyList().getBooleanProperty("packJarFile", false)) {
            // Compares version strings lexically, so "1.6.0_20" passes and "1.4.2" fails.
            if (!(jvmVersion.compareTo("1.5") >= 0)) {
                ok = false;
                String notice = installer.getLocalizedString("Pack200BadJvmVersion");
                logError(notice);
                logError("Wrong jvm version to unpack jar files; jvm version: " + jvmVersion);
                installer.fatalError(notice);
            }
        }
        return ok;
    }

    /**
     * macJvmVersionOk() - Protect Mac users from installing
     * when they don't have the right JVM installed.
     */
    private boolean macJvmVersionOk() {

        boolean ok = true;

        // First make sure the JVM is correct, then go on with installation.

        String requiredJvmVersion = getPropertyList().getProperty("jvmRequiredVersion", "");

        String minimumJvmVersion = getPropertyList().getProperty("jvmMinVersion", "");
        String maximumJvmVersion = getPropertyList().getProperty("jvmMaxVersion", "");

        boolean good = false; // assume a bad jvm version

        String versionsPath = "/System/Library/Frameworks/JavaVM.framework/Versions";

        // list() gives null when the folder is missing, which leaves good false and ends in a
        // fatal error.
        String[] versions = new File(versionsPath).list();

        if (versions != null) {
            // Stops at the first installed version that satisfies the limits.
            for (int i = 0; i < versions.length && !good; ++i) {
                String version = versions[i];

                good = macVersionOk(version, requiredJvmVersion, minimumJvmVersion, maximumJvmVersion);
            }
        }

        if (!good) {
            ok = false;

            // The required JVM is not installed on this computer.
            // Ask the user to upgrade the JVM.

            String requiredJvmLabel = MacOS.getJvmVersion(requiredJvmVersion, minimumJvmVersion, maximumJvmVersion);
            String notice = installer.getLocalizedString("UpgradeMacJvm", requiredJvmLabel);
            logError(notice);
            if (requiredJvmVersion.length() > 0) {
                logError("Required version: " + requiredJvmVersion);
            } else {
                logError("Min version: " + minimumJvmVersion + " Max version: " + maximumJvmVersion);
            }

            installer.fatalError(notice);
        }
        return ok;
    }

    private boolean macVersionOk(String version, String requiredVersion, String minVersion, String maxVersion) {
        boolean good;

        // An exact required version wins, compared ignoring case. Otherwise an inclusive min/max
        // range applies, or only the minimum if no maximum is set. All comparisons are lexical:
        // with min "1.5" and max "1.6.9", "1.6.0" passes.
        if (requiredVersion.length() > 0) {
            good = version.equalsIgnoreCase(requiredVersion);
        } else if (maxVersion.length() > 0) {
            good = (version.compareTo(minVersion) >= 0 && version.compareTo(maxVersion) <= 0);
        } else {
            // An empty minimum compares at or below any string, so every version passes.
            good = (version.compareTo(minVersion) >= 0);
        }

        installer.logToInstaller("version " + version + ": " + good);

        return good;
    }

    private void setInstallButton() {
        // If a custom panel follows the directory panel,
        // don't show the install button.

        String customWizard = installer.getProperty("customAfterDirectoryWizardPanelClass", "").trim();

        // A custom page after the directory page means the next step is not the file install, so
        // the Install Now label is not offered there.
        if (customWizard != null && customWizard.length() > 0) {
            showInstallNowButton = false;
        }
    }


    /**
     * Add each custom class named in the given property.
     * More than one class can be specified with a space between
     * each classname.
     *
     * @param classLabel - name of the property that lists the classes.
     */
    void addCustomWizardPanel(String classLabel) {
        // Setup to get each of the classnames on the line.
        // Any number of classes may be specified.
        String classNameList = installer.getProperty(classLabel, "");
        // Class names are separated by whitespace; an unset property yields no tokens and adds
        // nothing.
        StringTokenizer tk = new StringTokenizer(classNameList);
        String name;

        // Check all of the classes
        while (tk.hasMoreTokens()) {
            name = tk.nextToken();
            if (name.length() > 0) { // check for a blank field
                if (name.endsWith(".class")) {
                    // "com.acme.MyPanel.class" becomes "com.acme.MyPanel".
                    name = name.substring(0, name.length() - ".class".length());
                }

                // Skip the trial notice class
                if (name.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass") == false) {
                    // The trial class is never added as a page; installerReady shows the same
                    // notice as a dialog instead.
                    addCustomClassPanel(name);
                }
            }
        }

    } // addCustomWizardPanel()


    /**
     * Add a single custom class waiting to show on the installer.
     *
     * @param className - class that is waiting to be added to the installer.
     */
    void addCustomClassPanel(String className) {

        try {
            // Load the class. Find the constructor.
            Class panelClass = Class.forName(className);

            // Get a constructor for the properties
            Object[] args = null;
            // A (PropertyList) constructor is preferred; (PropertyList, Log) is tried only when
            // that is missing.
            Constructor constructor = getConstructorWithProps(panelClass, className);
            if (constructor == null) {
                constructor = getConstructorWithPropsAndLog(panelClass, className);
                if (constructor != null) {
                    args = new Object[2];
                    args[0] = getPropertyList();
                    args[1] = ErrorLog.getLog();
                }
            } else {
                args = new Object[1];
                args[0] = getPropertyList();
            }

            if (constructor == null) {
                logError("Invalid constructors for " + className);
            } else {
                // Add the panel
                try {
                    // Load and construction failures are only logged, so the wizard goes on
                    // without this page.
                    addPanel((WizardPanel)constructor.newInstance(args));
                } catch (Exception je3) {
                    logError("Error while adding panel for " + className, je3);
                }
            }

        } catch (ClassNotFoundException cnf) {
            // Unable to find this class
            logError("Unable to find class: " + className, cnf);
        } catch (Exception ex) {
            logError("Unexpected error loading: " + className, ex);
        }

    } // addCustomClassPanel()


    /**
     * Look for a constructor that only takes properties.
     */
    Constructor getConstructorWithProps(Class panelClass, String className) {
        Constructor constructor = null;

        // Check for a constructor that takes only properties
        try {
            Class propertyListClass = Class.forName("com.valbeza.util.PropertyList");
            Class[] classArgs;
            classArgs = new Class[1];
            classArgs[0] = propertyListClass;
            // getConstructor finds only public constructors, so a non-public one is reported as
            // missing.
            constructor = panelClass.getConstructor(classArgs);
            installer.logToInstaller("Added "+ className +" with properties parameter");
        } catch (NoSuchMethodException nsm1) {
            // No constructor for just properties
            installer.logToInstaller("No matching constructor with only properites for " + className);
        } catch (Exception ex3) {
            installer.logToInstaller("Unexpected error getting constructor with properties for  \"" + className + "\"" + " " + ex3.getMessage() );
        }

        return constructor;

    } // getConstructorWithProps()


    /**
     * Look for a constructor that takes only properties and a log.
     */
    Constructor getConstructorWithPropsAndLog(Class panelClass, String className) {
        Constructor constructor = null;

        // Check for a constructor that takes only properties and a log
        try {
            Class propertyListClass = Class.forName("com.valbeza.util.PropertyList");
            Class logClass = Class.forName("com.valbeza.io.Log");

            Class[] classArgs = new Class[2];
            classArgs[0] = propertyListClass;
            classArgs[1] = logClass;

            constructor = panelClass.getConstructor(classArgs);
            installer.logToInstaller("Added " + className + " with properties and error log parameters");
        } catch (NoSuchMethodException nsm1) {
            // No constructor for just properties and a log
            installer.logToInstaller("No matching constructor with only properites and error log for " + className);
        } catch (Exception ex3) {
            installer.logToInstaller("Unexpected error getting constructor with properties for  \"" + className + "\"" + " " + ex3.getMessage() );
        }

        return constructor;

    } // getConstructorWithPropsAndLog()


    /**
     * Adds a DirectoryPanel for each file group,
     * passing the FileGroup's Name as the unique
     * property indicator.
     */
    void addMultipleAppDirectoryPanels() {
        // Create a FileGroupsListEditor from the fileGroupsTypes property list.
        FileGroupsListEditor fileGroupsList = new FileGroupsListEditor(new ListEditor());
        // Each file group's name becomes the property key that keeps its directory page's settings
        // apart from the others.
        String listString = getPropertyList().getProperty("fileGroupsTypes", "");
        fileGroupsList.fromString(listString);
        java.util.List fileGroups = fileGroupsList.getItems();

        // Make a panel for each fileGroups type that we're going to install
        for (FileGroup fileGroup : (Vector<FileGroup>)fileGroups) {

            // Get the name of this fileGroup type
            String fileGroupName = fileGroup.getName();

            // Create a new directory panel for this fileGroup type,
            // passing the FileGroup's Name as the unique
            // property indicator.
            addPanel(new DirectoryPanel(getPropertyList(), fileGroupName, fileGroup.getDescription()));

        } // each fileGroup
    } // addMultipleAppDirectoryPanels()


    // + Accessing - Properties
    PropertyList getPropertyList() {
        // The installer's property list, shared by every page.
        return installer.getPropertyList();
    }

    // + Setting up the look of the installer
    void setCustomBackgroundColor(Color color) {
        backgroundColor = color;
    }

    // - Debuging
    void logError(String text) {
        ErrorLog.getLog().write(text);
    }
    void logError(Exception ex) {
        ErrorLog.getLog().write(ex.toString());
    }
    void logError(String note, Exception ex) {
        ErrorLog.getLog().write(note);
        ErrorLog.getLog().write(ex);
    }

    // - Localization
    private String getLocalizedString(String s) {
        // Goes through the global Installer instance rather than the installer field.
        return Installer.getInstaller().getLocalizedString(s);
    }

}
