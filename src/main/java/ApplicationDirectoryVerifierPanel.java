import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.MessageFormat;

/**
 * Checks the "applicationDirectory" property on a background thread, then moves forward or reports
 * why the directory was refused. The four flags below hold the result of the last check and are
 * read by getErrorMessage().
 */
public class ApplicationDirectoryVerifierPanel extends WizardPanel implements JExpressConstants
{
    private static final long serialVersionUID = 3388707127518755754L;

    // Invalid installation directory reasons.
    private boolean contents = false;
    private boolean driveLetter = false;
    private boolean exists = false;
    private boolean invalidChars = false;

    /** Creates a new instance of ApplicationDirectoryVerifierPanel */
    public ApplicationDirectoryVerifierPanel(PropertyList props)
    {
        super(props);
        OmahaInstallLogger.debug("ApplicationDirectoryVerifierPanel() - ctor");
    }

    public synchronized void enter ()
    {
        OmahaInstallLogger.debug( "ApplicationDirectoryVerifierPanel enter() - ENTER" );

        // Assumes some earlier panel has already set "lastPanel"; if it is missing, equals() below
        // throws a NullPointerException.
        String lastPanel = getPropertyList().getProperty("lastPanel");
        getPropertyList().setProperty("lastPanel", getName());
        OmahaInstallLogger.debug(getName() + " enter(),  lastPanel="+lastPanel);

        // If coming back from a previous panel, show it.
        if (lastPanel.equals("JREInitPanel") )
        {
            OmahaInstallLogger.debug( "Move back to the directory panel" );
            // Reaching this panel from JREInitPanel means the user went back, so it is skipped
            // instead of checking again.
            showPanel("OmahaReinstallUpdatePanel");
        }
        else
        {
            // The check touches the file system and may create directories, so it runs outside the
            // event thread; swingAfter() acts on the result.
            new ApplicationDirectoryVerifierSwinger().execute();
        }

        OmahaInstallLogger.debug( "ApplicationDirectoryVerifierPanel enter() - EXIT" );
    }

    public String getName()
    {
        return "ApplicationDirectoryVerifierPanel";
    }

    /**
     * Both buttons stay disabled because this panel always moves on by itself once the check is
     * done.
     */
    public boolean isNextButtonEnabled()
    {
        return false;
    }

    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    /**
    * If the application directory does not exist, then create it. Return true if
    * the application directory exists or was created.
    *
    * @param appDir - the complete path to the application directory
    */
    private boolean exists( String appDir )
    {
        OmahaInstallLogger.debug( "exists() - ENTER" );

        boolean returnValue = false;

        try
        {
            // A directory that already exists counts as valid without mkdirs(). Any exception,
            // such as one from getCanonicalPath(), leaves the result as it was when the exception
            // happened.
            File f = new File(appDir);
            returnValue = f.exists();

            // The specified directory does not exist, so create it.
            if ( !(f.exists()) )
            {
                // This creates the directory as a side effect of validation, even if a later check
                // refuses the path.
                returnValue = f.mkdirs();
                if ( returnValue )
                {
                    OmahaInstallLogger.debug( "exists(),  created application directory " + f.getCanonicalPath() );
                }
                else
                {
                    OmahaInstallLogger.debug( "exists() - failed to create application directory " + f.getCanonicalPath() );
                }
            }

        }
        catch( Exception e )
        {
            OmahaInstallLogger.debug( "exists(),  exception:" + e );
        }

        OmahaInstallLogger.debug( "exists() - EXIT " + returnValue );
        return returnValue;
    }

   /**
    * Create the custom error message for invalid installation directories
    */
    private String getErrorMessage()
    {
        // Only one reason is shown, in the priority order below. For example, a path with
        // non-ASCII characters and no drive letter reports only the invalid characters. If no flag
        // is set, an empty string fills the placeholder.
        String err = OmahaResources.InvalidInstallationDirectory;
        StringBuffer sb = new StringBuffer();

        if ( this.invalidChars )
        {
            sb.append(OmahaResources.InvalidInstallationDirectoryInvalidChars);
        }
        else if ( !this.driveLetter )
        {
            sb.append(OmahaResources.InvalidInstallationDirectoryDriveLetter);
        }
        else if ( !this.exists )
        {
            sb.append(OmahaResources.InvalidInstallationDirectoryExists);
        }
        else if ( this.contents )
        {
            sb.append(OmahaResources.InvalidInstallationDirectoryContents);
        }

        return MessageFormat.format(err, sb.toString());
    }

    /**
    * Check to see if the specified application directory has any files in it.
    *
    * @param appDir - the fully qualified application directory (C:\Document And Settings\ .... )
    */
    private boolean hasContents( String appDir )
    {
        OmahaInstallLogger.debug( "Checking if appDir (" + appDir + ") has contents." );

        // Verify that no files exists in the installation directory.
        boolean pass = false;
        if ((appDir != null) && appDir.length() > 0)
        {
            File testDir = new File(appDir);
            // list() returns null if the path is not a directory or cannot be read, and that
            // counts as having no contents.
            String[] contents = testDir.list();
            if ( contents != null && contents.length != 0 )
            {
                pass = true;
            }
        }
        OmahaInstallLogger.debug(appDir + " contains files: " + pass);
        return pass;
    }

    /**
    * Verify that the installation directory contains a drive letter.
    *
    * @param appDir - the complete path to the application directory
    */
    private boolean hasDriveLetter( String appDir )
    {
        OmahaInstallLogger.debug( "hadDriveLetter() - ENTER" );

        boolean returnValue = false;

        // The given path must be a non-empty string.
        if ((appDir != null) && appDir.length() > 0)
        {
            // If a drive letter is found, then return true.
            // '*nix systems use '/' as the root of their filesystem
            if ((appDir.indexOf(":\\") >= 0) || (appDir.startsWith("/")))
            {
                returnValue = true;
            }
        }

        OmahaInstallLogger.debug( "hasDriveLetter() - EXIT " + returnValue );

        return returnValue;
    }

    /**
    * Test to see if the installation directory contains any invalid characters.
    *
    * @param installationDirectory - the suggested installation directory
    */
    private boolean hasInvalidChars( String installationDirectory )
    {
        OmahaInstallLogger.debug( "hasInvalidChars() - ENTER" );

        boolean test = false;

        // Sanity
        if ((installationDirectory != null ) && (installationDirectory.length() > 0) )
        {
            // getBytes() uses the platform default charset, so any character outside ASCII becomes
            // bytes above 0x7F, and strict ASCII decoding rejects them.
            byte[] byteBuffer = installationDirectory.getBytes();

            // Use a character decoder to test if there are any invalid characters.
            Charset charset = Charset.forName("US-ASCII");
            // A new decoder reports malformed input by throwing an exception rather than replacing
            // it, and that exception is what marks the path invalid.
            CharsetDecoder decoder = charset.newDecoder();

            try
            {
                decoder.decode(ByteBuffer.wrap(byteBuffer));
                test = false;
            }
            catch (Exception e)
            {
                test = true;
            }
        }

        OmahaInstallLogger.debug( "hasInvalidChars() - EXIT " + test );

        return test;
    }

    /**
    * Test to verify that the given directory path meets the following conditions.
    * <ol>
    * <li> The path contains a drive letter. </li>
    * <li> The path contains no invalide characters. </li>
    * <li> The directory either exists or can be created. </li>
    * <li> The directory must be empty if there is no upgrade. </li>
    * </ol>
    * @return true if given directory path meets all of the above conditions
    */
    private boolean isValidApplicationDirectory( String directory )
    {
        boolean pass = false;

        if ((directory != null) && (directory.length() > 0))
        {
            // Verify that the installation path does not contain invalid characters.
            invalidChars = hasInvalidChars(directory);

            // Verify that a drive letter exists.
            driveLetter = hasDriveLetter(directory);

            // The installation directory either exists or it can be created.
            exists = exists(directory);

            // Verify that no files exists in the installation directory if install only
            // (not upgrade).
            contents = hasContents(directory);

            // The installation path does not contain invalid characters, has a drive letter,
            // and the installation directory either exists or can be created.
            pass = (!invalidChars && driveLetter && exists);
            if (!OmahaResources.isUpdate())
            {
               // If it is not an upgrade, verify that no files exists in the installation
               // directory.
               pass = pass && !contents;
            }
        }

        OmahaInstallLogger.debug("isValidApplicationDirectory: " + pass);

        return pass;
    }

    private class ApplicationDirectoryVerifierSwinger extends Swinger
    {
        boolean validDir = false;

        public void swingAfter()
        {
            if ( validDir )
            {
                showNextPanel();
            }
            else
            {
                if (OmahaResources.isUpdate())
                {
                    OmahaInstallLogger.debug(OmahaResources.InvalidInstallationDirectoryUpdate);
                    if ( !OmahaResources.isSilentInstall() )
                    {
                        // In an interactive update, the error dialog shows and then the install
                        // stops.
                        UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.InvalidInstallationDirectoryUpdate, OmahaResources.OK);
                        abort();
                    }
                    else
                    {
                        // Silent installs cannot ask the user, so they log a fatal error with code
                        // 12 and abort.
                        OmahaResources.logFatalError(OmahaResources.InvalidInstallationDirectoryUpdate, 12);
                        abort();
                    }
                }
                else
                {
                    // Why did we fail? Customize the error message to notify the user of the
                    // reason why.
                    String errorMessage = getErrorMessage();
                    OmahaInstallLogger.debug(errorMessage);

                    // Show the error message,
                    if ( !OmahaResources.isSilentInstall() )
                    {
                        UiPopups.noteError(OmahaResources.ErrorTitle, errorMessage, OmahaResources.OK);

                        // Move back to the directory panel for user intervention.
                        showPanel("DirectoryPanel");
                    }
                    else
                    {
                        OmahaResources.logFatalError(errorMessage, 12);
                        abort();
                    }
                }
            }
        }

        public void workInBackground()
        {
            // A missing property becomes "", which fails validation and leaves all flags unchanged
            // from earlier runs.
            String directory = getPropertyList().getProperty("applicationDirectory", "");
            validDir = isValidApplicationDirectory(directory);
        }
    }
}
