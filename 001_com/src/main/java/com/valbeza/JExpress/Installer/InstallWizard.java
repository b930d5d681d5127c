/*
 * Assembles the installer's ordered list of wizard pages and handles cancel and finish by exiting
 * through the shared JExpressInstaller. buildWizard runs after construction: it sets the button
 * labels and runs the evaluation-copy check. It then adds built-in panels in a fixed order, chosen
 * by installer queries such as multipleFileGroups and isServlet. Custom panels are placed at named
 * points, taken from properties. Custom panel classes are loaded by reflection and get the same
 * property list and error log as the built-in ones. The property list is always fetched from the
 * installer, so all panels share one list.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class InstallWizard extends Wizard implements JExpressConstants, InstallPropertyNames
{

    /**
     * Durations are in milliseconds so they can be added directly to java.util.Date times.
     */
    public static final long OneSecond = 1000;
    public static final long OneMinute = 60 * OneSecond;
    public static final long OneHour = 60 * OneMinute;
    public static final long OneDay = 24 * OneHour;

    final String TrialCopy1 = "This installer is for in-house evaluation";
    final String TrialCopy2 = " only.";
    final String TrialCopy3 = "Distribution ";
    final String TrialCopy4 = "violates the JExpress license.   ";
    final String TrialCopy5 = " ";
    final String TrialCopy6 = "Did you create this installation package?      ";
    /**
     * 6 * OneDay = 6 * 86,400,000 = 518,400,000 milliseconds.
     */
    final long DefaultExpirationPeriod = 6 * OneDay;

    JExpressInstaller installer;
    Log errorLog;
    boolean showInstallNowButton;
    /**
     * Null keeps the wizard's default colour. It is applied only inside buildWizard.
     */
    Color backgroundColor;

    public void buildWizard()
    {
        createPanel();

        installer.installerCreatedBy();
        setDefaultPreviousButtonLabel( getLocalizedString( "BackButton" ));
        setDefaultNextButtonLabel( getLocalizedString( "NextButton" ));
        setDefaultCancelButtonLabel( getLocalizedString( "CancelButton" ));
        setDefaultFinishedButtonLabel( getLocalizedString( "FinishedButton" ));

        // Runs only for an evaluation build, as detected by trialCopy.
        if ( trialCopy() )
        {
            Object[] warnings =
            {
                "This installer is for in-house evaluation only.",
                "Distribution violates the JExpress license.   ",
                " ",
                "Did you create this installation package?      ",
            };
            // silentInstall is saved here and forced off so the question is always shown. It is
            // restored after the check.
            boolean silentParameter = getPropertyList().getBooleanProperty(
                    "silentInstall", false );
            // Silent mode is turned off while the user is asked
            getPropertyList().setBooleanProperty(
                    "silentInstall", false );

            boolean trialOk = UiUtilities.ask( warnings,
                    getLocalizedString( "Warning" ),
                    getLocalizedString( "Yes" ),
                    getLocalizedString( "No" ) );

            if ( trialOk )
            {
                // check expiration date
                Long secsThen = new Long(
                        getPropertyList().getProperty(
                        "Secs" ) );
                long timeThen = secsThen.longValue();
                Date expirationDate = new Date( timeThen + DefaultExpirationPeriod );
                Date dateNow = new Date();
                // For example, a package created at time T and run at T plus 7 days is after T
                // plus 6 days, so trialOk becomes false.
                trialOk = !dateNow.after( expirationDate );
            }

            // Exits when the user answers No or the period has passed.
            if ( !trialOk )
            {
                UiUtilities.note( "This installer may only be used for in-house evaluation for 5 days after it's created." );
                installer.exit();
            }

            getPropertyList().setBooleanProperty(
                    "silentInstall", silentParameter );
            installer.logToInstaller( new StringBuffer().append(
                    "restored silent install to: " ).append( String.valueOf(
                    getPropertyList().getBooleanProperty(
                    "silentInstall", false ) ) ).toString() );
        }
        // If package is password protected then open a panel for authentication
        if ( installer.passwordRequired() )
        {
            addPanel( new PasswordPanel( getPropertyList(), errorLog ) );
        }

        // Custom panels come before the notices page, so they appear first unless a password panel
        // was added.
        addCustomWizardPanel( errorLog, "customBeforeInstallWizardPanelClass" );
        addPanel( new NoticesPanel( getPropertyList(), errorLog ) );
        addCustomWizardPanel( errorLog, "customAfterWelcomeWizardPanelClass" );

        // Add instance of our license text panel.
        if ( installer.fileSpecified( "installLicenseFilename" ) )
        {
            addPanel( new LicensePanel( getPropertyList(), errorLog ) );
        }
        addCustomWizardPanel( errorLog, "customAfterLicenseWizardPanelClass" );

        // Add our readme file viewer
        if ( installer.fileSpecified( "installReadmeFilename" ) )
        {
            addPanel( new ReadMePanel( getPropertyList(), errorLog ) );
        }
        addCustomWizardPanel( errorLog, "customAfterReadMeWizardPanelClass" );

        // Choose installation type
        if ( installer.multipleFileGroups() || installer.multipleComponents() )
        {
            // Multiple file groups with a single install type use the single-type chooser. Every
            // other case in this branch uses the multiple-types chooser.
            if ( installer.multipleFileGroups() && installer.singleInstallType() )
            {
                addPanel( new InstallSingleTypePanel( getPropertyList(), errorLog ) );
            }
            else
            {
                addPanel( new InstallMultipleTypesPanel( getPropertyList(), errorLog ) );
            }
            addCustomWizardPanel( errorLog, "customAfterMultipleInstallsWizardPanelClass" );
        }

        // Servlets get one directory panel per file group type
        if ( installer.isServlet() )
        {
            // Adds one DirectoryPanel per configured file group type instead of the single
            // DirectoryPanel.
            addMultipleAppDirectoryPanels( errorLog );
        }
        else
        {
            addPanel( new DirectoryPanel( getPropertyList(), errorLog ) );
        }
        addCustomWizardPanel( errorLog, "customAfterDirectoryWizardPanelClass" );

        // Added for every install; this method applies no condition to it.
        addPanel( new InstallJvmPanel( getPropertyList(), errorLog ) );

        // Download the files
        addPanel( new DownloadPanel( getPropertyList(), errorLog ) );

        // If the user chose more than one installation, allow them to do it now:
        if ( installer.multipleFileGroups() && installer.multipleInstallTypes() )
        {
            // Lets the user run the next chosen install type after the files are downloaded.
            addPanel( new InstallNextTypePanel( getPropertyList(), errorLog ) );
        }
        addCustomWizardPanel( errorLog, "customAfterFilesInstalledWizardPanelClass" );

        addPanel( new SetupMenusPanel( getPropertyList(), errorLog ) );
        addCustomWizardPanel( errorLog, "customAfterMenusWizardPanelClass" );

        if ( !JExpressInstaller.getInstaller().isServlet() )
        {
            addPanel( new UninstallPanel( getPropertyList(), errorLog ) );
        }

        // Show the next component:
        if ( installer.multipleComponents() )
        {
            addPanel( new InstallNextComponent( getPropertyList(), errorLog ) );
        }
        addCustomWizardPanel( errorLog, "customAfterInstallWizardPanelClass" );

        // Always the last built-in page. Because it is created here, its sections reflect the
        // properties as they stand during buildWizard.
        addPanel( new FinalPanel( getPropertyList(), errorLog ) );

        if ( backgroundColor != null )
        {
            setBackgroundColor( backgroundColor );
        }

        setInstallButton();
    }

    /**
     * Uses the configured buttons position, defaulting to the wizard's own.
     */
    public String getButtonsPosition()
    {
        String defaultPlace;

        defaultPlace = super.getButtonsPosition();

        return ( getPropertyList().getProperty( "installButtonsPosition", defaultPlace ) );
    }

    /**
     * Evaluation builds are marked by customBeforeInstallWizardPanelClass starting with the
     * JExpressCustomClass name. Because this is a prefix match, a value with more text after the
     * name still counts.
     */
    private final boolean trialCopy()
    {
        String command = installer.getProperty( "customBeforeInstallWizardPanelClass", "" );
        return command.startsWith( "com.valbeza.JExpress.Installer.JExpressCustomClass" );
    }

    /**
     * Asks the user to confirm. On No, the wizard stays on the current panel.
     */
    public void cancel()
    {
        Object[] warnings =
        {
            getLocalizedString( "IncompleteInstall" ),
            getLocalizedString( "WantToStopInstall" )
        };
        boolean cancel = UiUtilities.ask( warnings,
                getLocalizedString( "Warning" ),
                getLocalizedString( "Yes" ),
                getLocalizedString( "No" ) );
        if ( cancel )
        {
            JExpressInstaller.getInstaller().logToInstaller( "user canceled" );
            // The Wizard's own cancel handling runs before the process exits.
            super.cancel();
            installer.exit();
        }
    }

    public void finish()
    {
        installer.exit();
    }

    public boolean showInstallButton()
    {
        return ( showInstallNowButton );
    }

    private final void setInstallButton()
    {
        String customAfterDirPanels;

        customAfterDirPanels = installer.getProperty(
                "customAfterDirectoryWizardPanelClass",
                "" ).trim();
        if ( customAfterDirPanels != null && customAfterDirPanels.length() > 0 )
        {
        }
    }

    /**
     * Add the custom panels named in the given property.
     * Panels are loaded by reflection; errors are logged and not fatal.
     */
    void addCustomWizardPanel( Log errorLog, String propertyName )
    {
        String classString;
        StringTokenizer st;

        classString = installer.getProperty( propertyName, "" );
        // StringTokenizer splits on whitespace, so the property may list several classes separated
        // by spaces. They are added in the order listed.
        st = new StringTokenizer( classString );
        while ( st.hasMoreTokens() )
        {
            String className = st.nextToken();
            if ( className.length() > 0 )
            {
                final String ClassExtension = ".class";
                // For example, "my.pkg.Panel.class" becomes "my.pkg.Panel" before it is loaded.
                if ( className.endsWith( ClassExtension ) )
                {
                    int length = className.length() - ClassExtension.length();
                    className = className.substring( 0, length );
                }

                // The evaluation marker class is never added as a panel
                if ( !className.equalsIgnoreCase( "com.valbeza.JExpress.Installer.JExpressCustomClass" ) )
                {
                    addCustomClassPanel( errorLog, className );
                }
            }
        }
    }

    /**
     * Tries each public constructor with the arguments (PropertyList, Log) and adds the first
     * instance that builds. A constructor with another signature, or a result that is not a
     * WizardPanel, throws and is logged before the next one is tried. So errors may be logged even
     * when the panel is finally added.
     */
    void addCustomClassPanel( Log errorLog, String className )
    {
        try
        {
            Class customClass = Class.forName( className );
            try
            {
                Constructor[] constructors = customClass.getConstructors();
                int i = 0;
                boolean ok = false;
                while ( i < constructors.length && !ok )
                {
                    Constructor constructor = constructors[i];
                    Object[] constructorsArgs = new Object[2];
                    constructorsArgs[0] = getPropertyList();
                    constructorsArgs[1] = errorLog;
                    try
                    {
                        WizardPanel wp = (WizardPanel)constructor.newInstance( constructorsArgs );
                        addPanel( wp );
                        ok = true;
                    }
                    catch ( Exception e )
                    {
                        this.logError( new StringBuffer().append( "Error while adding panel for " ).
                                append( className ).toString(), e );
                        i++;
                    }
                }
                // Also reached when the class has no public constructors.
                if ( !ok )
                {
                    this.logError( new StringBuffer().append( "Error while instantiating constructor for custom class \"" ).
                            append( className ).append( '"' ).toString() );
                }
            }
            catch ( Exception e )
            {
                this.logError( new StringBuffer().append( "Could not instantiate custom class \"" ).
                        append( className ).append( '"' ).toString(), e );
            }
        }
        catch ( Exception e )
        {
            // Covers Class.forName failures, such as a class missing from the classpath. The
            // install continues without that panel.
            this.logError( new StringBuffer().append( "Could not load custom class \"" ).
                    append( className ).append( '"' ).toString(), e );
        }
    }

    /**
     * Parses fileGroupsTypes and adds one DirectoryPanel per group, passing each group's name and
     * description, in list order.
     */
    void addMultipleAppDirectoryPanels( Log errorLog )
    {
        FileGroupsListEditor fileGroups = new FileGroupsListEditor( new ListEditor() );
        fileGroups.fromString( getPropertyList().getProperty( "fileGroupsTypes", "" ) );
        Enumeration types = fileGroups.getItems().elements();
        while ( types.hasMoreElements() )
        {
            FileGroup type = (FileGroup)types.nextElement();
            addPanel( new DirectoryPanel( getPropertyList(), errorLog, type.getName(), type.getDescription() ) );
        }
    }

    /**
     * Reads through the installer so this wizard and every panel share one property list.
     */
    PropertyList getPropertyList()
    {
        return installer.getPropertyList();
    }

    /**
     * Takes effect only if called before buildWizard reaches its background-colour step.
     */
    void setCustomBackgroundColor( Color newColor )
    {
        this.backgroundColor = newColor;
    }

    void logError( String msg )
    {
        errorLog.write( msg );
    }

    void logError( Exception e )
    {
        errorLog.write( e );
    }

    /**
     * Writes only the throwable's toString, with no stack trace, unlike logError(Exception).
     */
    void logError( Throwable e )
    {
        errorLog.write( e.toString() );
    }

    void logError( String msg, Exception e )
    {
        errorLog.write( msg );
        errorLog.write( e );
    }

    private final String getLocalizedString( String key )
    {
        return JExpressInstaller.getInstaller().getLocalizedString( key );
    }

    private final void initFields()
    {
        showInstallNowButton = true;
        backgroundColor = null;
    }

    /**
     * Only stores the collaborators. Panels are added later by buildWizard.
     */
    InstallWizard( JExpressInstaller installer, Log errorLog )
    {
        super( installer.getInstallerPanel() );

        initFields();
        this.installer = installer;
        this.errorLog = errorLog;
    }
}
