/*
 * Bootstraps the JExpress installer. It parses the command line into a control URL and install
 * options, builds a small progress window, and starts the real installer on a worker thread.
 * launch starts run on loaderThread and waits for it with join. run copies swingall.jar on 1.0 and
 * 1.1 JVMs, gets the installer arguments from load, and then takes one of two paths. In applet
 * mode it downloads JExpressInstaller.jar and runs it in a separate JRE; otherwise it calls the
 * installer's main by reflection in this JVM. Failures are reported through the shared ok flag,
 * which launch reads after the join.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.UiUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Gets files needed by the installer and launches the installer
 */
public class JExpressLoader extends javax.swing.JFrame
    implements Runnable, JExpressConstants
{
    public static final boolean debugging = false;

    /**
     * Window listener that passes closing events to JExpressLoader_WindowClosing only when they
     * come from its own loader frame; events from any other source are ignored.
     */
    static class JExpressLoaderWindow extends java.awt.event.WindowAdapter
    {
        final private JExpressLoader owner;

        @Override
        public void windowClosing( java.awt.event.WindowEvent event)
        {
            Object object = event.getSource();
            if ( object == owner)
            {
                owner.JExpressLoader_WindowClosing(event);
            }
        }

        JExpressLoaderWindow( JExpressLoader loader)
        {
            owner = loader;
        }
    }

    Log log;

    String controlUrl;

    boolean appletInstall;
    boolean silentInstall;
    String installDirectory;
    String extraParameters;

    /**
     * launch sets ok on the calling thread, and run's helpers clear it on loaderThread; launch
     * reads it only after join, so the worker's writes are seen.
     */
    boolean ok;
    Thread loaderThread;

    JLabel status;
    JLabel fileStatus;
    JProgressBar progressBar;

    /**
     * Points to <java home>bin/install, the same folder InstallerInstaller downloads into;
     * runInstaller uses it as the working directory and as the base of the classpath.
     */
    File dir;

    /**
     * Parses the command line, then creates and launches the loader
     */
    public static void main(String[] args)
    {
        JExpressLoader jex;

        load.statusLog( "JExpressLoader: main started" );

        // This default is used only when no argument without a leading '-' is given; each such
        // argument replaces controlUrl, so the last one wins.
        String controlUrl = "QzControlUrl                                                                               .";
        boolean appletInstall = false;
        boolean silentInstall = false;
        String installDirectory = "";
        String extraParameters = "";

        for ( int i = 0; i < args.length; i++ )
        {
            String arg = args[i];
            if ( arg.startsWith( "-" ))
            {
                // Only the exact flags -a, -q and -p are acted on; any other dash argument is
                // skipped without a message.
                String flag = arg.substring( 1 );
                if ( flag.equals( "a" ))
                {
                    appletInstall = true;
                }
                else if ( flag.equals( "q" ))
                {
                    // -q collects every following argument up to the next -p or -a
                    // (case-insensitive), joined by single spaces. For example, -q C:\Program
                    // Files -p x gives "C:\Program Files". If -q is followed directly by -p or -a,
                    // nothing is collected and silentInstall stays false.
                    if ( ++i < args.length )
                    {
                        while ( i < args.length && !(args[i].equalsIgnoreCase( "-p" ) || args[i].equalsIgnoreCase( "-a" )))
                        {
                            silentInstall = true;
                            installDirectory  += args[i];
                            installDirectory += ' ';
                            i++;
                        }
                        // This steps back one place so the for loop's i++ lands on the flag that
                        // stopped collection instead of skipping it.
                        i--;
                        installDirectory = installDirectory.trim();
                    }
                    else
                    {
                        UiUtilities.note( "Expected directory after -q" );
                        System.exit(1);
                    }
                }
                else if ( flag.equals( "p" ))
                {
                    // -p gathers words into extraParameters the same way, stopping at -q or -a;
                    // unlike -q, a trailing -p with nothing after it is ignored.
                    if ( ++i < args.length )
                    {
                        while ( i < args.length && !(args[i].equalsIgnoreCase( "-q" ) || args[i].equalsIgnoreCase( "-a" )))
                        {
                            extraParameters  += args[i];
                            extraParameters += ' ';
                            i++;
                        }
                        i--;
                        extraParameters = extraParameters.trim();
                    }
                }
            }
            else
            {
                controlUrl = arg;
            }
        }

        jex = new JExpressLoader( controlUrl, appletInstall, silentInstall, installDirectory, extraParameters );
        jex.launch();
    }

    /**
     * The body is empty, so every debugLog call does nothing; messages reach the log only through
     * logMessage and logStatus.
     */
    static public void debugLog( String msg )
    {
    }

    void JExpressLoader_WindowClosing(java.awt.event.WindowEvent event)
    {
        this.setVisible(false);
    }

    //////////////////////////////////////
    //
    // Components
    //
    //////////////////////////////////////

    JPanel createMainPanel()
    {
        int PanelWidth = 400;
        int Margin = 20;

        JPanel p = new JPanel();
        // GridLayout has six rows for the six components added below, each given the same height;
        // the rigid area's 400-pixel width sets the panel's preferred width.
        p.setLayout( new GridLayout( 6, 1 ));
        p.setBorder( new EmptyBorder( Margin, Margin, Margin, Margin ));

        // Heading
        JLabel label = new JLabel( "Getting installer..." );
        p.add( label );
        // force width
        p.add( Box.createRigidArea(new Dimension(PanelWidth, Margin )));

        // Progress bar
        progressBar = new JProgressBar();
        progressBar.setMaximum( 100 );
        p.add( progressBar );

        // Space
        p.add( Box.createVerticalStrut( Margin ));

        // Status
        status = new JLabel( "" );
        p.add( status );

        // File information
        fileStatus = new JLabel( "", JLabel.CENTER );
        p.add( fileStatus );

        return p;
    }

    //////////////////////////////////////
    //
    // Starting the Loader
    //
    //////////////////////////////////////

    /**
     * Do all of the initializations and then launch
     * the installer application
     */
    public void launch()
    {
        logStatus( "launched" );
        ok = true;

        if ( ok )
        {
            logMessage( "Ready to install" );
            loaderThread = new Thread( this );
            loaderThread.start();

            try
            {
                // join blocks until run finishes, so the ok test, errorExit and
                // installingFromFiles all act on the worker's final result.
                loaderThread.join ();
            }
            catch ( Exception e )
            {
                log.write( e );
                logMessage( e.getMessage() );

                ok = false;
            }
        }

        if ( !ok )
        {
            errorExit( "Unable to load JExpress Installer" );
        }

        load.installingFromFiles( controlUrl );
    }

    public void run()
    {
        installSwing();

        String[] args = load.getInstallerArgs( controlUrl, appletInstall, silentInstall, installDirectory, extraParameters );

        // In applet mode the installer jar must be downloaded before it can run in a child JRE;
        // otherwise the installer class is expected on this JVM's classpath and is called
        // directly.
        if ( appletInstall )
        {
            if ( installJarFile( "JExpressInstaller.jar" ))
            {
                runInstaller( args );
            }
            else
            {
                logMessage( "Unable to install JExpressInstaller.jar" );
                ok = false;
            }
        }
        else
        {
            invokeInstaller( args );
        }
    }

    boolean installJarFile( String filename )
    {
        logMessage( "installing jar file " + filename );
        InstallerInstaller inst = new InstallerInstaller();

        // Get the installer jar
        inst.getFile( filename, controlUrl );

        // For the firewall message, the host is taken from controlUrl; if controlUrl does not
        // parse as a URL, the whole string is reported instead.
        if ( inst.isFirewallError() )
        {
            logMessage( "got firewall error while installing jar file" );
            String host;
            try
            {
                URL url = new URL( controlUrl );
                host = url.getHost();
            }
            catch (Exception e)
            {
                log.write( e );
                logMessage( e.getMessage() );
                host = controlUrl;
            }
            firewallExit( host );
        }

        logMessage( "installed jar file: " + inst.isOk() );
        // Success comes from inst.isOk, not from getFile's return value.
        return inst.isOk();
    }

    void installSwing()
    {
        try
        {
            String version = System.getProperty( "java.version" );

            // Only version strings starting with 1.0 or 1.1 get swingall.jar copied from the
            // working directory into <java home>lib. An existing target is left as it is, and a
            // missing source with an existing target logs nothing.
            if ( version.startsWith( "1.1" )
            || version.startsWith( "1.0" ))
            {
                File fromSwingFile = new File( "swingall.jar" );
                File libDir = new File( JRE.getJavaHome() + "lib" );
                File toSwingFile = new File( libDir, "swingall.jar" );

                logMessage( "installing swing " + fromSwingFile.getPath() + " to " + toSwingFile.getPath() );

                if ( fromSwingFile.exists())
                {
                    if ( !toSwingFile.exists())
                    {
                        try
                        {
                            FileSystem.copyFile( fromSwingFile, toSwingFile );
                            logMessage( "installed swing in " + libDir.getPath() );
                        }
                        catch (Exception e)
                        {
                            logMessage( "unable to copy swingall.jar to " + libDir.getPath() );
                        }
                    }
                    else
                    {
                        logMessage( "swing already installed in " + libDir.getPath() );
                    }
                }
                else if ( !toSwingFile.exists() )
                {
                    logMessage( "swingall.jar not found" );
                }
            }
        }
        catch (Exception e)
        {
            log.write( e );
            logMessage( e.getMessage() );
        }
    }

    void exit()
    {
        // Remove temporary files
        com.valbeza.io.TempFiles.delete();

        logMessage( "exiting" );
        if ( this.isVisible() )
        {
            this.setVisible( false );
        }

        load.exit();
    }


    //////////////////////////////////////
    //
    // Executing programs
    //
    //////////////////////////////////////

    void runInstaller( String[] args )
    {
        try
        {
            // One command string is built from the main class name and the arguments, with any
            // argument that contains a space wrapped in quotes. For example, the arguments {"-q",
            // "C:\My Dir"} give com.valbeza.JExpress.Installer.JExpressInstaller -q "C:\My Dir".
            String cmd = getMainClassName();
            for ( int i = 0; i < args.length; i++ )
            {
                if ( args[i].indexOf( " " ) != -1 )
                {
                    cmd = ( cmd + " \"" + args[i] + '"' );
                }
                else
                {
                    cmd = ( cmd + ' ' + args[i] );
                }
            }

            // The classpath is the current directory plus the downloaded jar, joined by the
            // platform path separator; on Unix that looks like
            // .:/opt/jre/bin/install/JExpressInstaller.jar.
            String classpath = "." + File.pathSeparator + dir.getPath() + File.separator + getMainJarFilename();
            logMessage( "Running: \"" + cmd + "\" in directory \"" + dir.getPath() + "\" with classpath of \"" + classpath + '"' );
            JRE.execJRE( cmd, classpath, "", dir, false );
        }
        catch( Exception e )
        {
            // Exceptions here are logged and not rethrown, and ok is left unchanged.
            log.write( e );
            logMessage( e.getMessage() );
        }
    }

    void invokeInstaller( String[] args )
    {
        try
        {
            logStatus( "running app" );
            setStatus( "Loading..." );

            Class mainClass;
            // Class.forName loads the class from this JVM's classpath; if the class is missing it
            // throws, and the outer catch clears ok.
            mainClass = Class.forName( this.getMainClassName() );


            if ( mainClass != null )
            {
                try
                {
                    // The first public method named main is used; its parameter types are not
                    // checked, and args is passed as the single argument.
                    Method methods[] = mainClass.getMethods();
                    int i = 0;
                    while ( i < methods.length && !methods[i].getName().equals( "main" ))
                    {
                        logStatus( "methods [" + String.valueOf( ++i ) + "]: " + methods[i].getName() );
                    }

                    if ( i < methods.length )
                    {
                        logStatus( "using main in " + methods[i].getName() );
                        Method mainMethod = methods[i];
                        Object margs[] = new Object[1];
                        margs[0] = args;

                        try
                        {
                            logStatus( "about to launch application" );
                            // The call passes a null target, since main is static. invoke returns
                            // only when main returns, so the window is hidden only after a normal
                            // return, and launch's join waits that long.
                            mainMethod.invoke( null, margs);
                            logStatus( "application launched" );
                            this.setVisible( false );
                        }
                        catch (InvocationTargetException ite)
                        {
                            // An exception thrown inside main arrives wrapped, so the underlying
                            // target exception is what gets written to the log.
                            logMessage( "Exception in main class \"" + this.getMainClassName() + '"' );
                            log.write( ite.getTargetException() );

                            logMessage( ite.getMessage() );
                            ok = false;
                        }
                    }
                    else
                    {
                        logMessage( "No main() method found" );
                        ok = false;
                    }
                }
                catch (Exception e)
                {
                    logMessage( "Could not get methods for main class \"" + this.getMainClassName() + '"' );
                    log.write( e );

                    logMessage( e.getMessage() );
                    ok = false;
                }
            }
            else
            {
                logMessage( "Could not load main class \"" + this.getMainClassName());
            }
        }
        catch (Exception e)
        {
            logMessage( "Could not load main class \"" + this.getMainClassName() + '"' );
            log.write( e );

            logMessage( e.getMessage() );
            ok = false;
        }
    }

    String getMainClassName()
    {
        String mainClassName = "com.valbeza.JExpress.Installer.JExpressInstaller.class";

        if ( mainClassName.endsWith( ".class" ))
        {
            // The ".class" suffix is cut at the last dot, giving
            // com.valbeza.JExpress.Installer.JExpressInstaller, the form Class.forName and the
            // java command line take.
            int i = mainClassName.lastIndexOf( '.' );
            mainClassName = mainClassName.substring( 0, i );
        }

        return mainClassName;
    }

    String getMainJarFilename()
    {
        return "JExpressInstaller.jar";
    }

    //////////////////////////////////////
    //
    // Output and feedback
    //
    //////////////////////////////////////

    void firewallExit( String hostname )
    {
        logMessage( "Unknown host :" + hostname);

        errorExit( "Detected proxy or firewall. Use Firewall installer version." );
    }

    void setStatus( String msg )
    {
        // The labels exist only after createMainPanel, so the null check lets setStatus run
        // earlier; fileStatus is blanked whenever a new status is shown.
        if ( status != null )
        {
            UiUtilities.update( status, msg );
            UiUtilities.update( fileStatus, "" );
        }

        debugLog( msg );
        logMessage( msg );
    }

    void logStatus( String msg )
    {
        debugLog( msg );
        logMessage( msg );
        // Besides the loader log, status messages also go to load.statusLog with a
        // "JExpressLoader: " prefix; logMessage writes to the loader log only.
        load.statusLog( "JExpressLoader: " + msg );
    }

    void logMessage( String msg )
    {
        log.write( msg );
        debugLog( msg );
    }

    void errorExit( String why )
    {
        logMessage( why );
        // The reason is written to the loader log before load.errorExit receives it.
        load.errorExit( why );
    }

    //////////////////////////////////////
    //
    // Construction
    //
    //////////////////////////////////////

    /**
     * Creates the loader window
     */
    public JExpressLoader( String controlUrl, boolean appletInstall, boolean silentInstall, String installDirectory, String extraParameters )
    {
        super();

        // This is the same java-home-based path as InstallerInstaller.getDirectory; the
        // constructor creates the folder only for applet installs, where the jar is downloaded
        // into it.
        String dirPath = new StringBuffer()
            .append( JRE.getJavaHome() )
            .append( "bin" )
            .append( File.separator )
            .append( "install" )
            .toString();
        dir = new File( dirPath );

        if ( appletInstall )
        {
            dir.mkdirs();
            // The static Log settings for applet installs are applied before the Log is
            // constructed. log must exist before the logStatus and logMessage calls below, because
            // both write to it.
            Log.setAlwaysFlush( false );
            Log.setUseTempDirectory( true );
        }
        log = new Log( "loader" );
        debugLog( "started JExpressLoader" );

        // The strings are trimmed here, so surrounding whitespace from the command line never
        // reaches the URL parse or the installer arguments.
        this.controlUrl = controlUrl.trim();
        this.appletInstall = appletInstall;
        this.silentInstall = silentInstall;
        this.installDirectory = installDirectory.trim();
        this.extraParameters = extraParameters.trim();

        logStatus( "instantiated" );
        logMessage("Control url is " + this.controlUrl);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add( createMainPanel(), "Center" );

        setTitle("JExpress Installer");
        JExpressLoaderWindow lWindow = new JExpressLoaderWindow(this);
        addWindowListener(lWindow);

        // pack sizes the frame from the panel's preferred size first, so centring uses the final
        // dimensions.
        pack();
        UiUtilities.centerOnScreen( this );
    }
}
