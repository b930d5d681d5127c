/*
 * Runs a Swing installation frame in a fixed sequence: run() calls setup(), which picks a start
 * directory, creates a temp working directory and log files, registers a resource directory with
 * DataFinder, builds the LocaleTranslator and loads the control properties. If setup fails, the
 * JVM is ended through exit(). On success an InstallerSwingWorker calls configureInstaller to
 * apply silent-install and command-line settings, then in done() lays out the logo and wizard
 * panels and starts the InstallWizard. The shared PropertyList is the central state: it is filled
 * from the control file, the native installer's properties and any silent config file, and it is
 * exposed through getPropertyList() and the static getInstaller() reference that setup() sets.
 * saveCommandLineArgs must be called before run() for its values to be logged and applied, and
 * exit() hides the window, stops both logs, deletes temporary files, copies log files back to the
 * start directory and calls System.exit(0).
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.Marquee;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.RepackWindow;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DataFinder;
import com.valbeza.util.LocaleTranslator;
import com.valbeza.util.PropertyList;
import com.valbeza.util.Sort;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Installs Java programs.<p>
 */
public class Installer
    extends JFrame
    implements Runnable, JExpressConstants, InstallPropertyNames, InstallerConstants
{

    private static final String Quote = "\"";
    private static final String Dot = ".";
    // signals the native installer that the wizard started
    private static final String WizardStartedFilename = "__jexwizard.sem";
    /**
     * File name, relative to the working directory, that createTempSubdirectory deletes when a
     * leftover tmpjexN directory could not be removed; it then retries deleting that directory.
     */
    private static final String TempThemePackFilename = "__tempThemePack.dat";
    /**
     * Name given to Log for the installer's own log; both the constructor and setup() create the
     * Log with it.
     */
    private static final String InstallerLog = "installer";

    private final static boolean debugging = false;

    /**
     * Static reference to the running installer, set at the start of setup(); it is null before
     * run() is called, and installerCreatedBy reads properties through it.
     */
    private static Installer installer;

    /**
     * Shared installer log; logToInstaller skips writing while it is null, and setup() creates it
     * only if the constructor did not.
     */
    private static Log log = null;
	/**
	 * Created in setup() only after DataFinder has a directory; getLocalizedString, getLanguage
	 * and getTitle dereference it, so they can run only after that point.
	 */
	private LocaleTranslator locale;
    /**
     * This field and those through controlFilename hold the command-line values stored by
     * saveCommandLineArgs; setup() logs them, and configureInstaller and configureSilentInstall
     * act on them.
     */
    private boolean silentInstall = false;
    private String installDirectory = "";
    private String propertiesPathname = "";
    private String extraParameters = "";
    private String downloadedUrl = "";
    /**
     * Name of the control properties file that loadPropertyList opens through getFileStream; only
     * a non-empty command-line name replaces it.
     */
    private String controlFilename = "jex.control";
    /**
     * Cache for installerCreatedBy; null means the label has not been computed yet.
     */
    private String installedBy = null;
    private boolean statusEnabled = false;
    /**
     * Set by getNativeJvmSettings when native.properties exists in the working directory;
     * setupProperties then writes the property list to WizardStartedFilename.
     */
    private boolean startedByNativeInstaller = false;
    private File swingDirectory;
    /**
     * Working directory for temporary and log files, set by createTempDirectory during setup().
     * getTempDirectory reports an empty string while it is still null, and exit() copies logs back
     * only when both it and startDirectory are set.
     */
    private String tempDirectory = null;
    private String startDirectory = null;
	/**
	 * Created by createWizardBox during layoutFrame; showInstallButton checks it for null, but
	 * setBackgroundColor, layoutFrame and the window listener use it directly.
	 */
	private InstallWizard installWizard;
    /**
     * Central state of the installation; getPropertyList hands out this same object, so changes
     * made by callers are seen here and written out by savePropertyList.
     */
    private PropertyList properties = new PropertyList();
    /**
     * Last answer from the wizard about showing the install button; it stays true until a wizard
     * exists.
     */
    private boolean showInstallNowButton = true;
    /**
     * True only when createTempSubdirectory made a new directory in this run; deleteTemporaryFiles
     * uses it to decide whether to clean up and remove tempDirectory.
     */
    private boolean createdTempDir = false;

    /**
     * These panels and the marquee are built by createPanel, createLogoPanel and createWizardBox
     * inside layoutFrame, and their getters return null before that; logoPanel and logoMarquee are
     * built even when no logo image is configured.
     */
    private JPanel installerPanel;
    private JPanel mainPanel;
    private JPanel logoPanel;
    private JPanel wizardPanel;
    private Box wizardBox;
    private Marquee logoMarquee;

    /**
     * The packageName property; configureProperties fails when it is empty, and getTitle uses it
     * for the localized window title.
     */
    private String productName = "";


    /**
     * Creates a new instance of Installer
     */
    public Installer()
    {
        // Keeps the frame hidden; only startWizard shows it, and only for a non-silent install.
        setVisible(false);
        // Creating the log here lets calls made before setup() be logged; setup() reuses this Log
        // instead of creating another.
        log = new Log(InstallerLog);
        logToInstaller("instantiated Installer");
    }


    /**
     * Returns null until setup() has started on an instance.
     */
    public static Installer getInstaller()
    {
        return installer;
    }

    public void run()
    {
        // setup() returns false when the look and feel cannot be set, when the control properties
        // fail to load, or when setup itself throws.
        boolean success = setup();
        if (success) {
            // The worker runs configureInstaller in doInBackground, then lays out the frame and
            // starts the wizard in done.
            final InstallerSwingWorker worker = new InstallerSwingWorker();
            worker.execute();
        }
        else {
            // exit() ends the JVM, so nothing further runs after a failed setup.
            exit();
        }
    }


    /**
     * Saves the command line arguments.
     */
    public void saveCommandLineArgs(boolean silentInstall,
                                    String installDirectory,
                                    String propertiesPathname,
                                    String extraParameters,
                                    String downloadedUrl,
                                    String controlFilename)
    {
        // Must be called before run(): setup() logs these fields and configureInstaller reads
        // them, and nothing later copies them again.
        this.silentInstall = silentInstall;
        this.installDirectory = installDirectory;
        this.propertiesPathname = propertiesPathname;
        this.extraParameters = extraParameters;
        this.downloadedUrl = downloadedUrl;

        // A null or empty name keeps the default "jex.control".
        if (controlFilename != null && controlFilename.length()>0) {
            this.controlFilename = controlFilename;
            // The custom name is also recorded as testPropertiesFilename in the current property
            // list.
            properties.setProperty("testPropertiesFilename", controlFilename);
        }
    }

    /**
     * Return the properties of this installation
     */
    public PropertyList getPropertyList()
    {
        // Returns the live list, not a copy, so any change made through it becomes part of the
        // installation's properties.
        return properties;
    }

    /**
     * Return a property of this installation
     */
    public String getProperty(String key)
    {
        // Passes an empty default so callers such as passwordRequired can test the length without
        // a null check.
        return getProperty(key, "");
    }

    public String getProperty(String key, String defaultString)
    {
        return (properties.getProperty(key, defaultString));
    }

    public void repackWindow()
    {
        RepackWindow repacker = new RepackWindow(this);
        repacker.repack();
        logToInstaller("repacking installer's window");
    }

    public JPanel getInstallerPanel()
    {
        return (installerPanel);
    }

    public JPanel getMainPanel()
    {
        return (mainPanel);
    }

    public JPanel getLogoPanel()
    {
        return (logoPanel);
    }

    public Marquee getMarquee()
    {
        return (logoMarquee);
    }

    public void updateMarquee(Marquee logoMarquee)
    {
        logToInstaller("updating marquee");
        this.logoMarquee = logoMarquee;

        // On the first call, child 0 is the marquee panel that createLogoPanel added before its
        // struts, which requires an image to have been configured. Removing it and adding the new
        // marquee's panel at CENTER swaps the image, and redraw refreshes the panel.
        logoPanel.remove(0);
        logoPanel.add(this.logoMarquee.updatePanel(), BorderLayout.CENTER);
        UiLayoutUtilities.redraw(logoPanel);
    }

    public JPanel getWizardPanel()
    {
        return (wizardPanel);
    }

    public Box getWizardBox()
    {
        return (wizardBox);
    }

    /**
     * Make the installer silent when an application directory is set.
     * Returns true if the installer was made silent.
     */
    public boolean makeInstallerSilent()
    {
        boolean silent = false;
        // Silent mode is turned on only when applicationDirectory is non-empty; otherwise the
        // existing silentInstall flag is left as it is and false is returned.
        String directory = properties.getProperty("applicationDirectory");
        if (directory != null && directory.length()>0) {
            silent = true;
            properties.setBooleanProperty("silentInstall", silent);
            logToInstaller("silent installation to " + directory);
        }
        // Read back only for the log; it can be true even when this call returns false, if the
        // flag was set earlier.
        boolean setSilent = properties.getBooleanProperty("silentInstall", false);
        logToInstaller("made installer silent: "+setSilent);
        return (silent);
    }


    /**
     * Save the updated properties.
     * Returns true if successful.
     */
    public boolean savePropertyList()
    {
        // Always writes to jex.control in the working directory, whatever controlFilename was
        // given on the command line; any failure is logged and reported as false.
        boolean success;
        try {
            FileOutputStream fos = new FileOutputStream("jex.control");
            String header = "JExpress Installation Properties";
            properties.save(fos, header);
            fos.close();
            success = true;
        }
        catch (Exception e) {
            logException(this, "Unable to save options to jex.control", e);
            success = false;
        }

        return (success);
    }

    /**
     * Return true if a password required
     */
    public boolean passwordRequired()
    {
        // A password is required exactly when a non-empty installPasswordDigest is present.
        return (getProperty("installPasswordDigest", "").length()>0);
    }

    /**
     * Return true if a file has been specified for the give property
     */
    public boolean fileSpecified(String property)
    {
        return (getProperty(property, "").length()>0);
    }

    /**
     * Return true if there are multiple file groups
     */
    public boolean multipleFileGroups()
    {
        // new Boolean(String) is true only for "true" in any case, so a missing property, read as
        // an empty string, or any other text gives false.
        return (new Boolean(getProperty("multipleFileGroups")).booleanValue());
    }

    /**
     * Return true if there is a single install type
     */
    public boolean singleInstallType()
    {
        Boolean value;
        // default is on
        String property = getProperty("singleInstallType", "");
        // Unlike multipleFileGroups, an absent or empty value means true; a present value is true
        // only for "true" in any case, so "yes" gives false.
        if (property!= null && property.length()>0) {
            value = Boolean.valueOf(property);
        }
        else {
            value = Boolean.valueOf("true");
        }

        return ((value.booleanValue()));
    }

    /**
     * Return true if we should let the user choose among several install types
     */
    public boolean multipleInstallTypes()
    {
        Boolean value;
        // default is off
        String property = getProperty("multipleInstallTypes", "");
        // An absent or empty value means false; otherwise Boolean.valueOf accepts only "true" in
        // any case.
        if (property!= null && property.length()>0) {
            value = Boolean.valueOf(property);
        }
        else {
            value = Boolean.valueOf("false");
        }

        return ((value.booleanValue()));
    }

    /**
     * Return true if we should let the user pick among several components
     */
    public boolean multipleComponents()
    {
        Boolean value;
        // default is off
        String property = getProperty("multipleComponents", "");
        // Parsed the same way as multipleInstallTypes: an empty or absent value means false.
        if (property!= null && property.length()>0) {
            value = Boolean.valueOf(property);
        }
        else {
            value = Boolean.valueOf("false");
        }

        return ((value.booleanValue()));
    }

    /**
     * Return true if this is a servlet install
     */
    public boolean isServlet()
    {
        // A missing isServlet property gives an empty string, which parses to false.
        return (new Boolean(getProperty("isServlet")).booleanValue());
    }

    /**
     * Returns information describing by which product the installer was created.
     */
    public String installerCreatedBy()
    {
        // Computed once and cached in installedBy; it reads packageCreated through the static
        // installer reference, so setup() must have run first.
        if (installedBy == null) {
            installedBy = "JExpress Wizard";

            // Determine which version of JExpress is installing this package.
            String packageCreated = installer.getProperty("packageCreated", "");
            // Both the "(**" and "**)" markers must appear before the default label is refined at
            // all.
            if (packageCreated != null && packageCreated.lastIndexOf("(**")!=-1 && packageCreated.lastIndexOf("**)")!=-1) {
                int start = packageCreated.lastIndexOf("(**");
                int end = packageCreated.lastIndexOf("**)");
                // The advanced label is chosen when at least one character follows the last "(**";
                // end is always below the length once that marker was found, so that half of the
                // test always holds.
                if (packageCreated.length() > start + "(**".length() && packageCreated.length() > end) {
                    installedBy = "JExpress Advanced";
                }
                // Get the specific version of the JExpress package maker
                try {
                    // The version text lies between the last "(* " and the last " *)"; for example
                    // "(* X *) (**A**)" makes the label the advanced label plus " X". When these
                    // markers are missing or out of order, substring can throw, and the catch logs
                    // an unknown version.
                    start = packageCreated.lastIndexOf("(* ");
                    end = packageCreated.lastIndexOf(" *)");
                    if (packageCreated.length() > start + "(* ".length() && packageCreated.length()> end) {
                        // Get the version
                        installedBy += " ";
                        installedBy += packageCreated.substring(start + "(* ".length(), end);
                    }
                }
                catch (Exception e) {
                    logToInstaller("unknown version");
                }
            }
            // The unlicensed suffix is appended whenever trialCopy matches, independently of the
            // marker parsing above.
            boolean trialCopy = trialCopy();
            if (trialCopy) {
                installedBy += " (Unlicensed Copy)";
            }
            logToInstaller("installer created with: " + installedBy);
        }
        return (installedBy);
    }

    public boolean getResourceAsFile(String resourceName)
    {
        // Passes a null local name on to FileSystem.getResourceAsFile.
        return getResourceAsFile(resourceName, null);
    }

    public boolean getResourceAsFile(String resourceName, String localName)
    {
        boolean success = false;
        // Any exception is logged and reported as false, so callers only ever see the boolean.
        try {
            success = FileSystem.getResourceAsFile(resourceName, localName);
            if (success) {
                logToInstaller("gotResourceAsFile " + resourceName + " in " + localName);
            }
            else {
                logToInstaller("unable to getResourceAsFile " + resourceName + " in " + localName);
            }
        }
        catch (Exception e) {
            logToInstaller(e);
        }
        return (success);
    }

    public boolean getFile(String destinationFile)
    {
        boolean success = false;
        logToInstaller("Loading " + destinationFile);
        // Failures, whether thrown or returned, come back as false; thrown ones also go to the
        // error log.
        try {
            success = FileSystem.getFile(destinationFile);
        }
        catch (Exception e) {
            logException(this, "Unable to get file", e);
        }
        return (success);
    }

    public boolean getFile(String destinationFile, InputStream source)
    {
        boolean success = false;
        // A null stream is rejected with NullPointerException rather than a false result.
        if (source != null) {
            logToInstaller("Loading " + destinationFile);
            try {
                success = FileSystem.getFile(destinationFile, source);
            }
            catch (Exception e) {
                logException(this, "Unable to get "+destinationFile+" from inputStream", e);
            }
            if (!success) {
                String message = "Unable to load " + destinationFile;
                logToInstaller(message);
                logError(message);

                // Removes whatever was partly written, so a failed load leaves no truncated
                // destination file behind; a failing delete is only logged.
                File partialFile = new File(destinationFile);
                try {
                    partialFile.delete();
                }
                catch (Exception e) {
                    logToInstaller(e.getMessage());
                }
            }
        }
        else {
            throw (new NullPointerException());
        }

        return (success);
    }

    public InputStream getFileStream(String filename)
        throws Exception
    {
        InputStream data = null;
        logToInstaller("Getting file stream: " + filename);
        // Exceptions from FileSystem propagate to the caller; a null result is possible, and
        // loadPropertyList treats it as a load failure.
        data = FileSystem.getFileStream(filename);
        logToInstaller("getFileStream: success: "+(data!=null));
        return (data);
    }

    public URL getResource(String name)
    {
        return (FileSystem.getResource(name));
    }

    public InputStream getResourceAsStream(String name)
    {
        return (FileSystem.getResourceAsStream(name));
    }

    /**
     * Return the user classpath specified by the expresser's installation
     * options.
     */
    public String getUserClasspath()
    {
        String classpath = getProperty("installUserClasspath", "");

        // Order matters: both path separators are mapped to the platform's first, then both slash
        // styles, and only last does '|' become ':', so a '|' survives as a literal colon. For
        // example, on Windows "C|\lib/a.jar:b.jar" becomes "C:\lib\a.jar;b.jar", while a plain
        // "C:" would have become "C;".
        classpath = classpath.replace(':', File.pathSeparatorChar);
        classpath = classpath.replace(';', File.pathSeparatorChar);
        classpath = classpath.replace('\\', File.separatorChar);
        classpath = classpath.replace('/', File.separatorChar);
        classpath = classpath.replace('|', ':');

        return (classpath);
    }

    public boolean extractFile(String resourceName)
    {
        boolean success;

        // The target lives in the TempFiles directory under the resource's name; an existing file
        // is reused as it is, so only a missing one is extracted from the resources.
        File file = TempFiles.getFile(resourceName);

        success = file.exists();
        if (!success) {
            // Get resource into new file
            logToInstaller(resourceName + " does not already exist. Trying to get resource");
            success = getResourceAsFile(resourceName, file.getPath());
        }
        return (success);
    }

    public boolean showInstallButton()
    {
        // Before the wizard is built, the cached default of true is returned; afterwards the
        // wizard is asked on each call and its answer cached.
        if (installWizard != null) {
            showInstallNowButton = installWizard.showInstallButton();
        }
        return (showInstallNowButton);
    }

	/**
	 * Log all messages if logging is enabled
	 */
	public void logToInstaller(String message)
	{
		// Flushing after every message keeps the log file current even when the JVM ends right
		// afterwards, as it does in exit().
		if (log != null) {
			log.write(message);
            log.flush();
        }
        debug(message);
	}

    /**
     * Log all exception messages if logging is enabled
     */
    public void logToInstaller(Exception e)
    {
        // A null exception is ignored; otherwise it goes to both the installer log and the shared
        // error log, each flushed.
        if (e != null) {
            if (log != null) {
                log.write(e);
                log.flush();
            }
        	if (ErrorLog.getLog() != null) {
        		ErrorLog.getLog().write(e);
        		ErrorLog.getLog().flush();
        	}
            debug(e);
        }
    }

    /**
     * Log all exception messages if logging is enabled
     */
    public void logToInstaller(Throwable e)
    {
        // Same handling as the Exception overload, for any Throwable.
        if (e != null) {
            if (log != null) {
                log.write(e);
                log.flush();
            }
        	if (ErrorLog.getLog() != null) {
        		ErrorLog.getLog().write(e);
        		ErrorLog.getLog().flush();
        	}
            debug(e);
        }
    }

    /**
     * Log errors
     */
	public void logError(String exception)
	{
		// Adds an "Error: " prefix and writes only to the error log, not the installer log, and
		// unlike the other writers it does not flush.
		if (ErrorLog.getLog() != null) {
			ErrorLog.getLog().write("Error: " + exception);
		}
        debug(exception);
	}

    public void logException(Object source, String description, Exception e)
    {
    	// The exception goes to the error log first, then a non-null description follows as an
    	// Error line; nothing reaches the installer log.
    	if (ErrorLog.getLog() != null) {
    		ErrorLog.getLog().write(e);
    		ErrorLog.getLog().flush();
    	}
	    if (description != null) {
	        logError(description);
	    }
    }

    public void logException(Object source, String description, Throwable e)
    {
    	// Same as the Exception overload; setup() and setupProperties use it for errors caught as
    	// Throwable.
    	if (ErrorLog.getLog() != null) {
    		ErrorLog.getLog().write(e);
    		ErrorLog.getLog().flush();
    	}
	    if (description != null) {
	        logError(description);
	    }
    }

    /**
     * Temp directory used to install package
     */
    public String getTempDirectory()
    {
        // Never returns null: if setup() has not set the field yet, it is filled with an empty
        // string.
        if (tempDirectory == null) {
            tempDirectory = "";
        }
        return (tempDirectory);
    }

    /**
     * Set the background color of various parts of the installer.
     */
    public void setBackgroundColor(Color backgroundColor)
    {
        // Needs layoutFrame to have run, since the wizard and the marquee are dereferenced without
        // null checks.
        UiLayoutUtilities.setBackgroundColor(installerPanel, backgroundColor);
        UiLayoutUtilities.setBackgroundColor(mainPanel, backgroundColor);
        UiLayoutUtilities.setBackgroundColor(wizardPanel, backgroundColor);
        UiLayoutUtilities.setBackgroundColor(wizardBox, backgroundColor);
        installWizard.setCustomBackgroundColor(backgroundColor);
        logoMarquee.setBackground(backgroundColor);
    }


	public LocaleTranslator getCurrentLocale()
	{
		return (locale);
	}


    public String getLocalizedString(String stringId)
    {
        return (locale.getString(stringId));
    }


    public String getLocalizedString(String stringId, String parameter)
    {
        return (locale.getString(stringId, parameter));
    }


    public String getLocalizedString(String stringId, String[] parameters)
    {
        return (locale.getString(stringId, parameters));
    }

    /**
     * Finds the startDirectory for saving some logs and finding some resources.
     */
    public String getStartDirectory()
    {
        // The first line of startdir.txt in the working directory overrides user.dir, and an empty
        // first line falls back to user.dir. The file is read again on each call, and the
        // startDirectory field is not touched. If the file names a directory other than user.dir,
        // createTempDirectory makes no tmpjexN subdirectory.
        String startDirectory = System.getProperty("user.dir", ".");
        // If there is a file containing the jar's start directory, use it
        File startDirFile = new File("startdir.txt");
        if (startDirFile.exists()) {
            // Read the file's contents
            try {
                FileReader fr = new FileReader(startDirFile);
                BufferedReader br = new BufferedReader(fr);
                startDirectory = br.readLine(); // Should be only one line in the file
                br.close();
                fr.close();
                // Something is wrong if it doesn't work
                if (startDirectory == null || startDirectory.length()<=0) {
                    startDirectory = System.getProperty("user.dir", ".");
                }
            }
            catch (Exception e) {
                // log here doesn't exist yet
            }
        }
        return (startDirectory);
    }

    private void setInitialUserName()
    {
        // Use the user name recorded in a file if there is one,
        // otherwise the system's user name.
        String userName = null;
        // Like startdir.txt, this file is read from the working directory, and only its first line
        // is used.
        File userNameFile = new File("__jex_user_name.txt");
        if (userNameFile.exists()) {
            try {
                FileReader fr = new FileReader(userNameFile);
                BufferedReader br = new BufferedReader(fr);
                userName = br.readLine(); // Should be only one line in the file
                br.close();
                fr.close();
                logToInstaller("initial user name: " + userName);
            }
            catch (Exception e) {
                logToInstaller("unable to read user name from __jex_user_name.txt");
            }
        }
        // A missing, unreadable or empty file falls back to the user.name system property, or an
        // empty string if that is absent.
        if (userName == null || userName.length() <=0) {
            userName = System.getProperty("user.name", "");
        }
        properties.setProperty("initialUserName", userName);
    }

    /**
     * Installer's language.
     */
    public String getLanguage()
    {
        return (locale.getLanguage());
    }


    public void setInvisible()
    {
        // Hides the installer panel, its top-level window and this frame; the null checks let this
        // run before layoutFrame has built the panel, as after a failed setup.
        if (installerPanel != null) {
            installerPanel.setVisible(false);
        }
        if (installerPanel != null && installerPanel.getTopLevelAncestor() != null) {
            installerPanel.getTopLevelAncestor().setVisible(false);
        }
        setVisible(false);
    }

	public void exit()
	{
		// Order: hide the window, stop the error log, write a last line to the installer log and
		// stop it, delete temporary files, then copy the remaining logs back and end the JVM with
		// status 0, whatever the reason for exiting.
		logToInstaller("Exiting");
        setInvisible();

		ErrorLog.getLog().stopLogging();
        logToInstaller("done");
		log.stopLogging();

        deleteTemporaryFiles();

        // Copy the logs in the temp dir back to the startDir
        if (tempDirectory != null && startDirectory != null) {
            copyLogsToStartDir(tempDirectory, startDirectory);
        }
        dispose();
        System.exit(0);
	}

    public void fatalError(String message)
    {
        {
            // The message is shown in a single-line error note with an OK button, and then exit()
            // ends the program, so fatalError never returns.
            List noteLines = new Vector();
            noteLines.add(message);
            NoteDialog note = new NoteDialog();
            note.setNote(noteLines);
            note.setIconName("error-valbeza.png");
            note.setOkLabel("OK");
            note.createPanel();
            note.setVisible(true);
        }
        exit();
    }

	/**
	 * Starts the wizard
	 */
	private void startWizard()
	{
		logToInstaller("Starting wizard");
		// The wizard is started before the frame is shown, and a silent install never shows the
		// frame.
		installWizard.startWizard();
		if (!getPropertyList().getBooleanProperty("silentInstall", false)) {
            show();
        }
	}

	/**
	 * Lays out the main frame
	 */
	private void layoutFrame()
	{
        // createPanel must run before the later steps: it creates installWizard, which
        // restoreWizardDefaults and the window listener use.
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        createPanel();
        container.add(getInstallerPanel(), BorderLayout.CENTER);
        String language = getLanguage();
        // No title for non-latin languages
        if (language.equals(Locale.JAPANESE.getLanguage()) || language.equals(Locale.KOREAN.getLanguage())
             || language.equals(Locale.CHINESE.getLanguage())
             || language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
             || language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            logToInstaller("no title; non-latin language: "+language);
        }
        else {
            // getTitle is overridden below, so this sets the computed, localized title rather than
            // the frame's stored one.
            setTitle(getTitle());
        }
        // The frame is packed to fit its content, then fixed in size and centered on screen.
        UiLayoutUtilities.pack(this);
        setResizable(false);
        UiLayoutUtilities.centerOnScreen(this);
        installWizard.restoreWizardDefaults();
        addWindowListener(new InstallerWindow());
	}

    /**
     * Performs the first part of setting up the class so that logging and resources
     * work. Since these depend on such things as temp directories and the
     * installer's properties, which are unavailable at this point, some startup
     * work is delayed until later.
     */
    private boolean setup()
    {
        boolean go = false;

        try {
            // Set before anything else, so code reached during setup can already find this
            // instance through getInstaller.
            installer = this;

            // If the look and feel cannot be set, setup does no further work and returns false,
            // and run() exits.
            boolean success = LookAndFeel.set();

            if (success) {
                // delete any leftover semaphore file
                new File("__jexshow.sem").delete();

                // getStartDirectory may redirect to the directory named in startdir.txt;
                // createTempDirectory compares that directory with user.dir to decide whether to
                // make a tmpjexN subdirectory.
                startDirectory = getStartDirectory();
                tempDirectory = createTempDirectory(startDirectory);

                // Logs are told to use the temp directory before any log file is prepared there.
                Log.setAlwaysFlush(false);
                Log.setUseTempDirectory(true);

                // Creates empty counterparts in the temp directory for the .log files found in the
                // start directory, except jinstall.log; exit() later appends them back.
                createLogsInTempDir(tempDirectory, startDirectory);

                if (log == null) {
                    log = new Log(InstallerLog);
                }
                // Error logging is switched on only now, after the log files have been prepared in
                // the temp directory.
                ErrorLog.getLog().setLogging(true);

                logInitialSettings();

                // Resources are looked up in the temp directory when it is set and non-empty,
                // otherwise in the start directory.
                if (tempDirectory != null && tempDirectory.length()>0) {
                    // Save to temp dir for regular resources
                    DataFinder.addDirectory(tempDirectory);
                    logToInstaller("added temp dir: "+ tempDirectory + " to DataFinder");
                }
                else {
                    // Save to startDir for regular resources
                    DataFinder.addDirectory(startDirectory);
                    logToInstaller("added start dir: "+startDirectory+" to DataFinder");
                }

                String classpath = System.getProperty("java.class.path", "");
                logToInstaller("classpath "+classpath);

                // LocaleTranslator uses DataFinder, so this must be created after DataFinder is configured
                locale = new LocaleTranslator("jexpress.installer.resources");
                logToInstaller("inited LocaleTranslator");

                // The following finishes the setUp process
                go = setupProperties();
            }
        }
        catch (Throwable ex) {
            // A NoClassDefFoundError gets an on-screen notice before being logged, while every
            // other Throwable is only logged; either way go stays false.
            if (ex instanceof NoClassDefFoundError) {
                UserNotices notice = new UserNotices();
                notice.awtNoteError("Missing class. See errors.log for more details");
                logException(this, "Missing class", ex);
            }
            else {
                logException(this, "Unable to instantiate", ex);
            }
        }

        return (go);
    }

	private void logInitialSettings()
	{
		// Written right after the log is ready, so the command-line values appear at the top of
		// the installer log; on Windows the processor architecture and WOW64 state are added.
		logToInstaller("silentInstall: "+silentInstall);
		logToInstaller("installDirectory: "+installDirectory);
		logToInstaller("propertiesPathname: "+propertiesPathname);
		logToInstaller("extraParameters: "+extraParameters);
		logToInstaller("downloadedUrl: "+downloadedUrl);
		logToInstaller("controlFilename: "+controlFilename);
		if (OS.isWindows()) {
			logToInstaller("architecture: "+WindowsCommands.getProcessorArchitecture());
			logToInstaller("wow: "+WindowsCommands.isWow64Process());
		}
	}

    private boolean setupProperties()
    {
        // go starts true, so a Throwable caught below is logged and setup still continues; only a
        // failed configureProperties returns false.
        boolean go = true;
        try {
            boolean success = configureProperties();

			if (success) {
                // Notify the native installer that this program has started.
                if (startedByNativeInstaller) {
                    try {
			            // Save the updated properties back to a file
                        // so the native installer can read it.
                        FileOutputStream fos = new FileOutputStream(WizardStartedFilename);
                        String header = "JExpress Wizard started";
                        properties.save(fos, header);
                        fos.close();
                    }
                    catch (Exception e) {
                        logException(this, "Unable to notify native installer that wizard started", e);
                    }
                }
            }
            else {
                // Logs are copied back before fatalError, which shows its note and then exits.
                go = false;
                logError("Unable to load properties for installer");
                copyLogsToStartDir(tempDirectory, startDirectory);
                fatalError("Unable to load properties for installer. Try restarting installer.");
            }
        }
        catch (Throwable ex) {
            if (ex instanceof NoClassDefFoundError) {
                UserNotices notice = new UserNotices();
                String msg = "Something unexpected happened, but it probably is not serious so the installer will continue. After the installation finishes, look at the errors.log for more details.";
                notice.awtNoteError(msg);
                logException(this, "Missing class", ex);
            }
            else {
                logException(this, "Unable to instantiate", ex);
            }
        }

        return (go);
    }

    private boolean configureProperties()
    {
        boolean success = false;

        logToInstaller("about to load properties");

        // Start by loading or creating properties
        properties = new PropertyList();

        // Read the packaging properties
        success = loadPropertyList();
        // A control file without packageName counts as a failed load, which setupProperties turns
        // into a fatal error.
        if (success) {
            productName = properties.getProperty("packageName", "");
            if (productName == null || productName.length()<=0) {
                success = false;
            }
        }

        if (success) {
            logToInstaller("properties loaded");

            // Tell the wizard where it was started
            properties.setProperty("startDirectory", startDirectory);
            // The temp directory is recorded as well; configureSilentInstall later resolves
            // relative config paths against the startDirectory property.
            properties.setProperty("tempDirectory", tempDirectory);
            // Assume things are okay unless later tests say otherwise
            properties.setBooleanProperty("installSuccessful", success);

            // Set the look and feel before any gui components are created
            setLookAndFeel(properties);

            // An absent defaultLanguage falls back to "english"; only a present but empty value
            // skips setting the locale's default.
            String defaultLanguage = properties.getProperty("defaultLanguage", "english");
            if (defaultLanguage!= null && defaultLanguage.length()>0) {
                locale.setDefaultLanguage(defaultLanguage);
            }

            // Native installer values are copied in after the control file, so they override keys
            // of the same name.
            getNativeJvmSettings();

            setInitialUserName();
        }

        logToInstaller("exiting configureProperties");

        return (success);
    }

    private void setLookAndFeel(PropertyList props)
    {
        String lookAndFeelInterface = props.getProperty("lookAndFeelInterface");
        LookAndFeel.set(lookAndFeelInterface, "Native");
        logToInstaller("look and feel: "+lookAndFeelInterface);
    }

	private void configureInstaller()
	{
		// Save some props
		setTextFileExtensions();

        // Make installer silent if set in the properties or on the command line
        boolean silent = properties.getBooleanProperty("silentInstall", false);
        // A silentInstall property from the control file turns on silent mode even without the
        // command-line flag.
        logToInstaller("installer set to silent via custom class: "+silent);
        if (silentInstall || silent) {
            // Override other properties with the command args
            properties.setBooleanProperty("silentInstall", true);
            logToInstaller("installer set to silent via command line: "+silentInstall);
            // configureSilentInstall ends the program through exit() when its parameters are
            // unusable.
            configureSilentInstall(installDirectory, propertiesPathname);
        }

        // Save any parameters specified on the command line
        if (extraParameters != null && extraParameters.length()>0) {
            properties.setProperty("extraParameters", extraParameters);
        }

        // A command-line download URL is stored as downloadUrl, replacing any value from the
        // control file.
        if (downloadedUrl != null && downloadedUrl.length()>0) {
            properties.setProperty("downloadUrl", downloadedUrl);
            logToInstaller("updater's download url set via command line: "+downloadedUrl);
        }

        // Find out who created this installer package
        installerCreatedBy();
	}

	/**
	 * Configure installation to be silent
	 */
	private void configureSilentInstall(String installDir, String configFilePathname)
	{
		// Starts from the command-line directory; a readable config file replaces it with the
		// file's applicationDirectory, even when that is empty.
		String installDirectory = installDir;
		boolean go = true;

		// Look for file with parameters
		int index = 0;
		PropertyList silentProperties = null;
		// The path is tried as given first, then relative to the startDirectory property.
		if (propertiesPathname != null && propertiesPathname.length()>0) {
			// This may be an absolute pathname or a relative path to the properties file
			File file = new File(propertiesPathname);
			if (!file.exists()) {
                // This may be a relative path to the properties file
                String startDir = properties.getProperty("startDirectory", "");
                file = new File(startDir, propertiesPathname);
			}

			// A missing file or a directory sets go to false, which ends in exit() below; a file
			// that cannot be read leaves silentProperties null, and the command-line directory
			// stays in use.
			if (!file.isDirectory() && file.exists()) {
                properties.setProperty("silentConfigFilename", file.getPath());
				silentProperties = getSilentProperties(file);
				if (silentProperties == null) {
                    logToInstaller("config file empty: "+propertiesPathname);
				}
			}
			else {
				go = false;
				logToInstaller("config file invalid: "+file.getPath());
			}
		}

        if (go && silentProperties != null) {
			// For example, with "/opt/app" on the command line and a config file without
			// applicationDirectory, installDirectory becomes an empty string and the installer
			// exits.
			installDirectory = silentProperties.getProperty("applicationDirectory", "");
            logToInstaller("silent install directory paramenter: "+installDirectory);
			// Every key in the config file is copied into the installer properties, overriding any
			// value loaded from the control file.
			Enumeration props = silentProperties.propertyNames();
			while (props.hasMoreElements()) {
				String name = (String)props.nextElement();
				String value = silentProperties.getProperty(name);
				properties.setProperty(name, value);
                logToInstaller("  "+name+"="+value);
			}
            logToInstaller("added silent properties to installer");
		}

		if (installDirectory != null && installDirectory.length()>0) {
			File installDirFile = new File(installDirectory);
			// A path that exists but is a file is rejected; a directory that does not exist yet is
			// accepted.
			if (installDirFile.exists() && !installDirFile.isDirectory()) {
				logToInstaller(installDirectory+" is not a directory");
				installDirectory = "";
			}
		}

        // Success records applicationDirectory and calls makeInstallerSilent, which sets
        // silentInstall because the directory is non-empty; otherwise the installer exits.
        if (installDirectory != null && installDirectory.length()>0 && go) {
            properties.setProperty("applicationDirectory", installDirectory);
            makeInstallerSilent();
        }
        else {
            index = 0;
            logToInstaller("silent install didn't contain correct parameters");
            logError("silent install didn't contain correct parameters");
            exit();
        }
    }

    /**
     * Returns null if there isn't anything in the file.
     */
	private PropertyList getSilentProperties(File file)
	{
		int index;
		PropertyList silentProperties = null;

        index = 0;
		// Any failure while opening or loading the file is swallowed and yields null, which
		// configureSilentInstall treats as no parameters.
		try {
            FileInputStream fis = new FileInputStream(file);
            if (fis != null) {
    			silentProperties = new PropertyList();
                silentProperties.load(fis);
                fis.close();
            }
            else {
                index = 0;
            }
		}
		catch (Exception e) {
            index = 0;
		}

		return (silentProperties);
	}

	/**
	 * Save some properties for later use
	 */
	private void setTextFileExtensions()
	{
		// Save text file extensions
		String textFileExtensions = properties.getProperty("textFileExtensions");
		// Without a textFileExtensions property, LineEndingInputFilter keeps its own setting.
		if (textFileExtensions != null) {
			LineEndingInputFilter.setTextExtensions(textFileExtensions);
		}
	}

    private void createPanel()
    {
        int margin = UiLayoutUtilities.getDefaultMargin();
        EmptyBorder padding = new EmptyBorder(margin, margin, margin, margin);

        logToInstaller("Creating panels");
        installerPanel = new JPanel();
        installerPanel.setLayout(new BorderLayout());

        // Panel which contains the image and wizard panels
        mainPanel = new JPanel();
        GridBagControl gridBag = new GridBagControl(mainPanel);
        GridBagConstraints constraints = gridBag.getConstraints();
        // Only the wizard box is added with these constraints, so with fill BOTH and both weights
        // at 1.0 it takes any spare space; the logo panel goes in through the control's plain add.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        // Defaults to West, and the comparisons below ignore case.
        String where = properties.getProperty("installImagePosition", "West");

        // The logo panel is null when no image is configured, so each branch then adds only the
        // wizard box.
        JPanel paddedLogoPanel = createLogoPanel();
        // This local is the same object that createWizardBox stores in the wizardBox field.
        Box wizardBox = createWizardBox();

        // The compass names match in any case. Any other value places the logo to the west.
        if (!where.equalsIgnoreCase("North") && !where.equalsIgnoreCase("East") &&
            !where.equalsIgnoreCase("South")) {
        	// Logo first, then a blank cell, then the wizard box.
        	if (paddedLogoPanel != null) {
		        gridBag.add(paddedLogoPanel);
		        gridBag.addBlankCell();
            }
	        gridBag.add(constraints, wizardBox);
        }
        else if (where.equalsIgnoreCase("North")) {
        	// Logo first, then a blank row, then the wizard box.
        	if (paddedLogoPanel != null) {
		        gridBag.add(paddedLogoPanel);
		        gridBag.addBlankRow();
		    }
	        gridBag.add(constraints, wizardBox);
        }
        else if (where.equalsIgnoreCase("East")) {
	        // Wizard box first, then a blank cell and the logo.
	        gridBag.add(constraints, wizardBox);
	        if (paddedLogoPanel != null) {
		        gridBag.addBlankCell();
		        gridBag.add(paddedLogoPanel);
		    }
        }
        else if (where.equalsIgnoreCase("South")) {
	        // Wizard box first, then a blank row and the logo.
	        gridBag.add(constraints, wizardBox);
	        if (paddedLogoPanel != null) {
		        gridBag.addBlankRow();
		        gridBag.add(paddedLogoPanel);
		    }
        }

        // Wraps mainPanel in a border of the default margin on all four sides before adding it to
        // installerPanel.
        JPanel paddingPanel = new JPanel();
        paddingPanel.setLayout(new BorderLayout());
        paddingPanel.setBorder(padding);
        paddingPanel.add(mainPanel);
        installerPanel.add(paddingPanel);
    }

    private Box createWizardBox()
    {
        // Sets both the wizardBox and wizardPanel fields; the wizard receives this installer and
        // is fully built before it is added to the panel.
        wizardBox = Box.createVerticalBox();

        wizardPanel = new JPanel();
        wizardPanel.setLayout(new BorderLayout());

        logToInstaller("Instantiating wizard panels");
        installWizard = new InstallWizard(this);
        // Only the command-line silent flag is passed to the wizard here.
        if (silentInstall) {
            installWizard.setSilent(silentInstall);
        }
        installWizard.buildWizard();
        logToInstaller("Done instantiating and building wizard panels");

        wizardPanel.add(installWizard, BorderLayout.CENTER);
        wizardBox.add(wizardPanel);

        return (wizardBox);
    }

    private JPanel createLogoPanel() {
        // logoPanel and logoMarquee are created even without an image, but null is then returned,
        // so createPanel leaves the logo out.
        JPanel paddedLogoPanel = null;
        logoPanel = new JPanel();
        logoPanel.setLayout(new BorderLayout());
        logToInstaller("Creating marquee");
        logoMarquee = new Marquee();
        logToInstaller("Finished creating marquee");

        String imageFilename = getImageFilename();
        if (imageFilename == null) {
            logToInstaller("logo panel and marquee unavailable because no image");
        }
        else {
            logToInstaller("imageIconFilename: "+imageFilename);
            logoMarquee.setBackgroundFilename(imageFilename);
            logoPanel.add(logoMarquee.getPanel(), BorderLayout.CENTER);
            logToInstaller("Added marquee to logo panel");

            // If the icon cannot be loaded, the dimension stays 0 by 0 and no struts are added.
            Dimension logoDimension = new Dimension();
            ImageIcon image = (new ButtonsIcons()).getIcon(imageFilename);
	        // Make a place in NORTH and WEST the size of the image
	        if (image != null) {
                // The horizontal strut at NORTH and the vertical strut at WEST force the panel to
                // the image's size; a 120 by 300 icon, for example, yields a strut 120 wide and a
                // strut 300 high.
                logoPanel.add(Box.createHorizontalStrut(image.getIconWidth()), BorderLayout.NORTH);
                logoPanel.add(Box.createVerticalStrut(image.getIconHeight()), BorderLayout.WEST);
                logoDimension.height = image.getIconHeight();
                logoDimension.width = image.getIconWidth();

                logToInstaller("Image width is "+image.getIconWidth());
                logToInstaller("Image height is "+image.getIconHeight());
            }
            // Keep the logoPanel at the image's size
            logoPanel.setPreferredSize(logoDimension);
            logoPanel.setMinimumSize(logoDimension);
            logoPanel.setMaximumSize(logoDimension);
            logToInstaller("Added struts to logo panel");

            // Add a bevel around the image panel
            JPanel bezelLogoPanel = UiLayoutUtilities.addDoubleBevel(logoPanel, BevelBorder.LOWERED);

            // The beveled panel is wrapped once more, and this outer panel is the one returned and
            // placed in the grid.
            paddedLogoPanel = new JPanel();
            paddedLogoPanel.setLayout(new BorderLayout());
            paddedLogoPanel.add(bezelLogoPanel, BorderLayout.CENTER);
            logToInstaller("Added double bevel to logo panel");
        }
        return (paddedLogoPanel);
    }

	public String getImageFilename()
	{
		String imageIconFilename = null;
		// Only the last path component of installImageFilename is kept, after trimming and
		// normalizing both slash styles; "images\logo.png" becomes "logo.png", which the marquee
		// and ButtonsIcons then look up by name.
		String fileName = properties.getProperty("installImageFilename");
		if (fileName != null && fileName.length()>0) {
			fileName = fileName.trim();
	        fileName = fileName.replace('\\', File.separatorChar);
    	    fileName = fileName.replace('/', File.separatorChar);
			File imageIconFile = new File(fileName);
			imageIconFilename = imageIconFile.getName();
			logToInstaller("imageIconFilename: "+imageIconFilename);
		}
		else {
			logToInstaller("imageIconFilename undefined");
		}

        return (imageIconFilename);
	}

	/**
	 * Loads the property list properties
	 */
	private boolean loadPropertyList()
	{
		// loaded starts true and becomes false when the stream is null, when loading it throws, or
		// when getFileStream throws.
		boolean loaded = true;
		String controlFilePathname = null;

		logToInstaller("Loading properties");

		try {
            // Load the control properties
			InputStream installIS = getFileStream(controlFilename);
			if (installIS != null) {
				try {
                    logToInstaller("got properties stream");
					// Values are added into the current list, which configureProperties has just
					// replaced with an empty one.
					properties.load(installIS);
                    logToInstaller("loaded properties stream");
					installIS.close();
				}
			    catch (Exception e) {
                    logError("Error loading control url");
                    logToInstaller(e);
					loaded = false;
				}
			}
			else {
                logError("Unable to load control url");
				loaded = false;
			}

			if (controlFilePathname != null) {
				properties.setProperty("oldApplicationDirectory", controlFilePathname);
			}
		}
		catch (Exception e) {
			logException(this, "Unable to load property list", e);
			loaded = false;
		}

		return (loaded);
	}

	/**
	 * Return the opposite side from what was passed in
	 */
	private String oppositeBorder(String alignment)
	{
		// Matching ignores case; West and any unrecognized value give "East".
		String opposite;

		if (alignment.equalsIgnoreCase("North")) {
			opposite = "South";
		}
		else if (alignment.equalsIgnoreCase("South")) {
			opposite = "North";
		}
		else if (alignment.equalsIgnoreCase("East")) {
			opposite = "West";
		}
		else {
			opposite = "East";
		}

		return (opposite);
	}

	private void getNativeJvmSettings()
	{
		// Did the native installer start this program?
		File nativePropFile = new File("native.properties");
		// The presence of native.properties in the working directory alone marks a start by the
		// native installer, even if reading the file then fails.
		if (nativePropFile.exists()) {
            startedByNativeInstaller = true;
            try {
                PropertyList nativeProperties = new PropertyList();
                FileInputStream fis = new FileInputStream("native.properties");
                if (fis != null) {
                    // Copy native installer's properties to installer properties
                    nativeProperties.load(fis);
                    fis.close();

                    // Slashes in the JVM home path become the platform separator; the three flags
                    // default to false, false and true when absent.
                    String jvmHomeDir = nativeProperties.getProperty("nativeJvmHomeDir", "");
                    jvmHomeDir = jvmHomeDir.replace('/', File.separatorChar);
                    properties.setProperty("nativeJvmHomeDir", jvmHomeDir);
                    properties.setBooleanProperty("nativeJvmInstalled", nativeProperties.getBooleanProperty("nativeJvmInstalled", false));
                    properties.setBooleanProperty("nativeJvmInstalledInTemp", nativeProperties.getBooleanProperty("nativeJvmInstalledInTemp", false));
                    properties.setBooleanProperty("configureWinRegistry", nativeProperties.getBooleanProperty("configureWinRegistry", true));

                    String jvmInstallDir = properties.getProperty("predefinedJvmInstallDir", "");
                    jvmInstallDir = jvmInstallDir.replace('/', File.separatorChar);
                }
            }
            catch (Exception e) {}
        }
	}

    /**
     * Copy the log files back to the start directory, if possible.
     * Useful for debugging.
     *
     */
    private void copyLogsToStartDir(String sourceDirectory, String destinationDirectory)
    {
        // Nothing is copied when there is no temp directory or when it is the start directory
        // itself, since the logs are already there.
        if (sourceDirectory != null && sourceDirectory.length() > 0 && !destinationDirectory.equals(sourceDirectory)) {
            // A write-protected start directory is replaced by getAltLogDir's choice: a writable
            // application directory, or else a writable user home.
            if (FileSystem.isDirWriteProtected(destinationDirectory)) {
                destinationDirectory = getAltLogDir();
            }
            File destDir = new File(destinationDirectory);
            File sourceDir = new File(sourceDirectory);
    
            // list() gives null when the source is not a readable directory; both null and empty
            // lists copy nothing.
            String[] files = sourceDir.list();
    
            if (files != null && files.length > 0) {
                copyLogsToStartDir(sourceDir, destDir, files);
            }
        }
    }

    private void copyLogsToStartDir(File sourceDir, File destDir, String[] list)
    {
        File file, copyFile;
        String file_name;

        for (int i=0; i<list.length; i++) {
            file_name = list[i];
            file = new File(sourceDir, file_name);
            if (!file.isDirectory()) {
                // Only regular .log files other than jinstall.log are moved: each is appended to
                // any file of the same name at the destination and then deleted from the temp
                // directory.
                if (!file_name.equals("jinstall.log") && file_name.endsWith(".log")) {
                    copyFile = new File(destDir, file_name);
                    try {
                        // Append Log file if it exists
                        FileSystem.appendFile(file, copyFile);
                        file.delete();
                    }
                    catch (Exception e) {
                        // Only report a failure to save the errors log
                        if (file_name.equalsIgnoreCase("errors.log")) {
                            // The notice asks for a writable drive; failures for other log files
                            // are dropped without a message.
                            List message = new Vector();
                            message.add(getLocalizedString("UseWritableDrive"));
                            message.add(getLocalizedString("UnableToSaveLogs"));
                            InstallerPopups.noteError(message);
                        }
                    }
                    // TimeSharer.yield is called after each log file, whether or not its copy
                    // succeeded.
                    TimeSharer.yield();
                }
            }
        }
    }

    /**
     * Create the log files in the temp directory, if possible.
     * Useful for debugging.
     */
    private void createLogsInTempDir(String destinationDirectory, String sourceDirectory)
    {
        // Here destinationDirectory is the temp directory and sourceDirectory the start directory:
        // the start directory is listed, and for each .log file other than jinstall.log an empty
        // file of the same name is made in the temp directory. For example, errors.log and
        // jinstall.log in the start directory give only an empty errors.log in the temp directory.
        if (destinationDirectory != null && destinationDirectory.length() > 0 && !sourceDirectory.equals(destinationDirectory)) {
            File destDir = new File(sourceDirectory);
            File sourceDir = new File(destinationDirectory);

            String[] files = destDir.list();

            if (files != null && files.length > 0) {
                createLogsInTempDir(sourceDir, destDir, files);
            }
        }
    }

    private void createLogsInTempDir(File sourceDir, File destDir, String[] list)
    {
        File file, copyFile;
        String file_name;

        for (int i=0; i<list.length; i++) {
            file_name = list[i];
            // In this overload destDir is the start directory being listed, and sourceDir is the
            // temp directory that receives the empty files.
            file = new File(destDir, file_name);
            if (!file.isDirectory()) {
                if (!file_name.equals("jinstall.log") && file_name.endsWith(".log")) {
                    copyFile = new File(sourceDir, file_name);
                    try {
                        FileSystem.createEmptyFile(copyFile);
                    }
                    catch (Exception e) {
                        logException(this, "Unable to copy log files", e);
                    }
                    TimeSharer.yield();
                }
            }
        }
    }

    private String getAltLogDir()
    {
        // Returns null when neither candidate directory is writable.
        String logDir = null;

        // If application dir is writeable, use this if it exists
        try {
            PropertyList props = getPropertyList();
            // An unset applicationDirectory is checked as an empty string, and any exception
            // leaves logDir null so user.home is tried next.
            String applicationDir = props.getProperty("applicationDirectory", "");
            if (!FileSystem.isDirWriteProtected(applicationDir)) {
                logDir = applicationDir;
            }
        }
        catch (Exception e) {
            // Ignore
        }

        if (logDir == null) {
            // user properties, if writable
            String userHomeDir = System.getProperty("user.home", "");
            if (userHomeDir.length() > 0 && !FileSystem.isDirWriteProtected(userHomeDir)) {
                logDir = userHomeDir;
            }
        }

        return (logDir);
    }

	private String createTempDirectory(String expresserStartDir)
	{
		String expresserHomeDir = System.getProperty("user.home",".");
		String startDir = System.getProperty("user.dir",".");

		String tempDir;
		// Only create a temp subdirectory when running from the start directory
		if (startDir.equals(expresserStartDir)) {
			// When user.dir matches, each candidate base is tried in turn (the TempFiles default,
			// user.home, then java.home), and the first tmpjexN directory created is used.
			tempDir = null;
			String baseTempDir;

            // Use the default temp dir property first
			baseTempDir = TempFiles.getDefaultTempDirectory();
			if (baseTempDir!=null) {
				tempDir = createTempSubdirectory(baseTempDir);
			}

			// Try the expresser's home dir
			if (tempDir == null) {
				baseTempDir = System.getProperty("user.home");
				tempDir = createTempSubdirectory(baseTempDir);
			}

			// Try the jdk home dir
			if (tempDir == null) {
				String jdkHomeDir = System.getProperty("java.home");
				tempDir = createTempSubdirectory(jdkHomeDir);
			}

			// Try the start dir as an absolutely last resort
			if (tempDir == null) {
				// Last resort: if a one-byte test file can be written to the start directory, that
				// directory becomes the temp directory, and the test file is removed again.
				File tempFile = new File(startDir, "___testjex.txt");
				try {
					FileOutputStream fos = new FileOutputStream(tempFile);
					fos.write(0);
					fos.close();
					tempDir = startDir;
					// Delete the test file
					tempFile.delete();
				}
				catch (Exception e) {
				}
			}

            // A tmpjexN subdirectory is registered with TempFiles so it is deleted after its
            // files; the start directory itself never is.
            if (tempDir == null || tempDir.equals(startDir)) {
                tempDir = startDir;
            }
			else {
				// Delete the temp dir after the temp files have been removed
				TempFiles.add(tempDir);
			}
		}
		else {
			tempDir = startDir;
		}

		// Every path reaches this call, so TempFiles always gets a default directory, which is
		// user.dir when no subdirectory was made.
		TempFiles.setDefaultDirectory(tempDir);

		return (tempDir);
	}

	private String createTempSubdirectory(String name)
	{
		String tempDir = null;

		boolean exists = true;
		boolean success = false;
		int count;

		// A null base, such as an absent system property, yields null at once.
		if (name != null) {
			// Tries tmpjex1 up to tmpjex49 and stops after the first directory it creates; if
			// tmpjex1 is a leftover that cannot be removed, for example, tmpjex2 is made and its
			// canonical path returned.
			for (count=1; !success && count<50; count++) {
				File tempDirFile = new File(name, "tmpjex" + String.valueOf(count));
				// Delete the dir if it still exists
				tempDirFile.delete();
				// Tidy up any previous temp files if the directory still exists
				if (tempDirFile.exists()) {
					// A leftover that the first delete could not remove, for instance a non-empty
					// directory, gets one more try after TempThemePackFilename is removed from the
					// working directory.
					File file = new File(TempThemePackFilename);
					if (file.exists()) {
						file.delete();
						tempDirFile.delete();
					}
				}

				// Does this dir already exist?
				exists = tempDirFile.exists();

				// Create the temp dir.
				if (!exists) {
					// Only a newly made directory counts, since an existing one is never reused,
					// and createdTempDir records that cleanup is owed.
					success = tempDirFile.mkdir();
					if (success) {
						createdTempDir = true;
					}
				}

				if (success) {
					try {
						// The canonical path is preferred; if it cannot be resolved, the plain
						// path is used.
						tempDir = tempDirFile.getCanonicalPath();
					}
					catch (Exception e) {
						tempDir = tempDirFile.getPath();
					}
				}

				Thread.yield();
			}
		}

		return (tempDir);
	}

    private void deleteTemporaryFiles()
    {
        // JarFile.addUnarchiveToTempFiles is called for the temp directory before TempFiles.delete
        // runs, and only when this run created that directory.
        if (createdTempDir) {
            JarFile.addUnarchiveToTempFiles(tempDirectory);
        }

        // Delete temporary files now that the app exited
        TempFiles.delete();

        if (createdTempDir) {
            // File.delete removes a directory only when it is empty, so any leftover files keep
            // the directory in place.
            File tempDirFile = new File(tempDirectory);
            if (tempDirFile != null) {
                // Delete the temp dir if nothing else deleted it
                tempDirFile.delete();
            }
        }
    }

    private boolean trialCopy()
    {
        // True when customBeforeInstallWizardPanelClass begins with the JExpressCustomClass name
        // in this package; installerCreatedBy uses it to add the unlicensed suffix.
        boolean binged = false;
        String property = getProperty("customBeforeInstallWizardPanelClass", "");
        if (property.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
            binged = true;
        }
        return (binged);
    }

    private boolean theSameFile(File file1, File file2)
    {
        boolean same = false;
        try {
            // Both files must exist; equal canonical paths then count as the same file even when
            // relative names or ".." steps differ, and an IO error is logged and gives false.
            same = file1.exists() && file2.exists() && file1.getCanonicalPath().equals(file2.getCanonicalPath());
        }
        catch (Exception e) {
            logToInstaller(e);
        }
        return (same);
    }

    private void adjustBounds()
    {
        try {
            // Failures go only to debug, which does nothing, so a bounds error is ignored.
            UiLayoutUtilities.adjustBounds(this);
        }
        catch (Exception e) {
            debug(e);
        }
    }



    // ========================= Window ========================

    private class InstallerWindow extends WindowAdapter
    {
        public void windowClosing(WindowEvent evt)
        {
            // Only closing this frame is handled: on the wizard's last panel the installer exits,
            // and on any earlier panel the wizard is asked to cancel with false.
            if (evt.getSource() == Installer.this) {
                logToInstaller("window closing");
                if (installWizard.isLastPanel()) {
                    logToInstaller("exiting installer");
                    exit();
                }
                else {
                    logToInstaller("canceling installer");
                    installWizard.cancel(false);
                }
            }
        }
    }

    private class InstallerSwingWorker extends SwingWorker
    {
        public Object doInBackground()
        {
            // configureInstaller runs first and may call exit() for an unusable silent install, in
            // which case the frame is never laid out.
            configureInstaller();
            logToInstaller("Configured the installer");

            // The result is not used
            return (new Object());
        }

        /**
         * Lays out the frame only after configureInstaller, so silent mode and the command-line
         * values are already in the properties when the wizard is created.
         */
        public void done()
        {
            // This class runs doInBackground, then done

            layoutFrame();
            logToInstaller("Frame prepared");

            startWizard();
            logToInstaller("Wizard started");
        }
    }


    // ============ Utilities

    protected void debug(String message)
    {
    }

    /**
     * All debug overloads have empty bodies, so the debug calls in the logging methods have no
     * effect.
     */
    private void debug(Exception e)
    {
    }

    private void debug(Throwable e)
    {
    }

    private void debugShowStream(InputStream stream)
    {
    }

    public String getTitle()
    {
        // Overrides the frame's title getter: it returns "Installer" until productName is known,
        // then the localized InstallerTitle string with the product name as its parameter.
        String title = "Installer";

        if (productName != null && productName.length()>0) {
            title = locale.getString("InstallerTitle", productName);
        }
        else {
            Vector test = new Vector();
            Sort.list(test);
        }

        return (title);
    }
}
