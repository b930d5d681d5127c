package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.net.UrlValid;
import com.valbeza.runtime.CommandMap;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Marquee;
import com.valbeza.util.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.awt.Container;
import java.io.InputStream;

import javax.swing.JPanel;

/** Interface to core installer functionality, used by customization panels.
 */
public class CustomInstaller
implements JExpressConstants, InstallPropertyNames, InstallerConstants
{
    public static boolean multipleDirInstall()
    {
        Installer installer = Installer.getInstaller();
        return installer.isServlet();
    }

    public static boolean multipleFileGroups()
    {
        Installer installer = Installer.getInstaller();
        return installer.multipleFileGroups();
    }

    public static boolean multipleComponents()
    {
        Installer installer = Installer.getInstaller();
        return installer.multipleComponents();
    }

    public static boolean singleInstallType()
    {
        Installer installer = Installer.getInstaller();
        return installer.singleInstallType();
    }

    /** @return The classpath which JExpress will permanently update. */
    public static String getUserClasspath()
    {
        Installer installer = Installer.getInstaller();
        return installer.getUserClasspath();
    }

    /** Get the panel in which to display the logo. */
    public static JPanel getLogoPanel()
    {
        Installer installer = Installer.getInstaller();
        return installer.getLogoPanel();
    }

    /** If parts of the window are invisible, fix it by changing the size of the window. */
    public static void repackWindow()
    {
        Installer installer = Installer.getInstaller();
        installer.repackWindow();
    }

    /** Get the marquee display used to indicate long-running operations */
    public static Marquee getMarquee()
    {
        Installer installer = Installer.getInstaller();
        return installer.getMarquee();
    }

    /** Re-display a marquee */
    public static void updateMarquee( Marquee marquee )
    {
        Installer installer = Installer.getInstaller();
        installer.updateMarquee( marquee );
    }

    /** Prevent the window from being displayed. */
    public static boolean makeInstallerSilent()
    {
        // Returns false when the installer can't switch to silent; the failure is logged here.
        Installer installer = Installer.getInstaller();
        boolean ok = installer.makeInstallerSilent();
        if( !ok )
        {
            logToInstaller( "unable to change installer to silent" );
        }
        return ok;
    }

    /** Override the background color used for all the panels */
    public static void setPanelsBackground( Color color )
    {
        Installer installer = Installer.getInstaller();
        installer.setBackgroundColor( color );
    }

    /** Get a resource from the jar and put it in the temp dir */
    public static boolean getResourceAsFile( String resourceName )
    {
        Installer installer = Installer.getInstaller();
        return installer.getResourceAsFile( resourceName );
    }

    /** Get a resource from the jar and put it where the given filename specifies.
     *  @param resourceName
     *  @param filename The full path of the destination file
     *  @return ok If the resource was installed
     */
    public static boolean getResourceAsFile( String resourceName, String filename )
    {
        Installer installer = Installer.getInstaller();
        return installer.getResourceAsFile( resourceName, filename );
    }

    /** @return The resource as a stream. */
    public static InputStream getResourceAsStream( String resourceName )
    {
        Installer installer = Installer.getInstaller();
        return installer.getResourceAsStream( resourceName );
    }

    /** Extract the Jar file to the temp directory */
    public static boolean extractFile( String fileName )
    {
        Installer installer = Installer.getInstaller();
        return installer.extractFile( fileName );
    }

    /** @return The filename of the image packaged with the installer for display. */
    public static String getImageFilename()
    {
        Installer installer = Installer.getInstaller();
        return installer.getImageFilename();
    }

    /** @return The intial working directory. */
    public static String getStartDirectory()
    {
        Installer installer = Installer.getInstaller();
        return installer.getStartDirectory();
    }

    /** @return The name of the directory to use for temporary files. */
    public static String getTempDirectory()
    {
        Installer installer = Installer.getInstaller();
        return installer.getTempDirectory();
    }

    /** @return The locale in use by the app currently being installed. */
    public static LocaleTranslator getCurrentLocale()
    {
        Installer installer = Installer.getInstaller();
        return installer.getCurrentLocale();
    }

    /** @return The language in use by the app currently being installed. */
    public static String getLanguage()
    {
        Installer installer = Installer.getInstaller();
        return installer.getLanguage();
    }

    /** Get a localized string from the installer's words file.
     */
    public static String getLocalizedString( String key )
    {
        Installer installer = Installer.getInstaller();
        return installer.getLocalizedString( key );
    }

    /** Get a localized string from the installer's words file.
     */
    public static String getLocalizedString( String key, String defaultValue )
    {
        Installer installer = Installer.getInstaller();
        return installer.getLocalizedString( key, defaultValue );
    }

    /** Get a localized string from the installer's words file. */
    public static String getLocalizedString( String key, String args[] )
    {
        Installer installer = Installer.getInstaller();
        return installer.getLocalizedString( key, args );
    }

    /** Set visible a part of the installer's GUI */
    public static void setVisible( boolean visible )
    {
        Installer installer = Installer.getInstaller();
        JPanel panel = installer.getInstallerPanel();
        panel.setVisible( visible );
    }

    /** Set the installer visible/invisible */
    public static void setInstallerVisible( boolean visible )
    {
        // The installer panel is changed first, then the installer itself.
        setVisible( visible );
        Installer installer = Installer.getInstaller();
        installer.setVisible( visible );
    }

    /** @return The name of the app used to create this installer,
     *  as stored in the installer description.
     */
    public static String installerCreatedBy()
    {
        Installer installer = Installer.getInstaller();
        return installer.installerCreatedBy();
    }

    /** Launch the supplied app. */
    public static boolean launchApp( String registryKey, Container theEulaPanel )
    {
        // Becomes false when no command is mapped to the key or when starting it throws.
        boolean launched = true;
        String command = CommandMap.get( registryKey );
        logToInstaller( "command: " + command );

        if( command != null )
        {
            try
            {
                if( command.indexOf( " " ) != 0 )
                {
                    command = "\"" + command + "\"";
                }
                // on Mac and Windows the app is started without waiting for it
                if( OS.isMac() || OS.isWindows() )
                {
                    Exec.startAppWithoutWaiting( command );
                }
                else
                {
                    // hide the window and wait for the app to exit
                    Installer.getInstaller().setInvisible();
                    logToInstaller( "launching app" );
                    // Blocks the calling thread until the launched app exits.
                    Exec.runCommand( command );
                    logToInstaller( "app finished" );
                }
            }
            catch( Exception e )
            {
                launched = false;
                logToInstaller( "unable to launch: " + command );
                String message = e.getMessage();
                // Only the exception message is logged, not the stack trace.
                logToInstaller( message );
            }
        }
        else
        {
            launched = false;
            logToInstaller( "nothing to launch" );
        }

        return launched;
    }

    /**
     * Prefers webSite over downloadUrl. Returns null when neither passes UrlValid.isHostOk.
     */
    public static String getProductUrl()
    {
        String webSite = Installer.getInstaller().getPropertyList().getProperty( "webSite" );
        String downloadUrl = Installer.getInstaller().getPropertyList().getProperty( "downloadUrl" );
        String productUrl = null;

        if( UrlValid.isHostOk( webSite ) )
        {
            productUrl = webSite;
        }
        else if( UrlValid.isHostOk( downloadUrl ) )
        {
            productUrl = downloadUrl;
        }

        return productUrl;
    }

    public static boolean needSeparateDataDir()
    {
        boolean needSeparateDataDir = false;
        // True on Vista and 7 in every case. On macOS it is true only for install dirs under the
        // "/Applications" prefix, and false on every other system.
        if( OS.isWindowsVista() || OS.isWindows7() )
        {
            needSeparateDataDir = true;
        }
        else if( OS.isMacOsX() )
        {
            PropertyList propertyList = Installer.getInstaller().getPropertyList();
            // The empty default makes a missing install directory count as outside /Applications.
            String applicationDir = propertyList.getProperty( "applicationDirectory", "" );
            // This is a plain prefix test, so a path such as "/Applications Extra" also counts.
            if( applicationDir.startsWith( "/Applications" ) )
            {
                needSeparateDataDir = true;
            }
        }
        return needSeparateDataDir;
    }

    /** Keeps JExpressCustomClass referenced from this class. */
    private void neverCalled()
    {
        new JExpressCustomClass( new PropertyList() );
    }

    /** Stop the installer. */
    public static void exit()
    {
        Installer installer = Installer.getInstaller();
        installer.exit();
    }

    /** Stop the installer because of a fatal error. */
    public static void fatalError( String message )
    {
        Installer installer = Installer.getInstaller();
        installer.fatalError( message );
    }

    /** Log a non-fatal message. */
    public static void logToInstaller( String message )
    {
        Installer installer = Installer.getInstaller();
        installer.logToInstaller( message );
    }

    /** Log an error message. */
    public static void logError( String message )
    {
        Installer installer = Installer.getInstaller();
        installer.logError( message );
    }

    /** Log an error message. Include the current stack frame; will appear
     *  immediately above the given message.
     */
    public static void logException( String message, Exception e )
    {
        Installer installer = Installer.getInstaller();
        // The first argument passed to the installer is null.
        installer.logException( null, message, e );
    }

    /**
     * Walks up to the topmost container and hides it; a null container does nothing.
     */
    private static void hideParent( Container container )
    {
        if( container != null )
        {
            while( container.getParent() != null )
            {
                container = container.getParent();
            }
            container.hide();
        }
    }

}
