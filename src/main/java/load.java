import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.ui.UiUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

	/**
	 * Parses the command line and starts the installer.
	 *<br><br>
	 * It loads the main class and invokes its main method on a separate thread.
	 *<br><br>
	 */

public class load
    implements JExpressConstants, Runnable
{
    public final static boolean debugging = false;

    // Instance variables
static load loader;
/**
 * Null until the constructor runs, so logError before then writes to no file.
 */
static Log errorLog;
static boolean appletInstall;
String controlUrl;
boolean silentInstall;
String installDirectory;
String extraParameters;


/**
 * Main
 * @param args The command-line arguments.
 */

public static void main(String[] args)
    {
        try
        {
            statusLog( "main started" );
            // Set look and feel so we can display message in adequate style.
            UiUtilities.setLookAndFeel();
            statusLog( "Swing is ok" );
            // Default control URL, replaced by a non-option argument
            String controlUrl = "file:///jex.control                                                                         ";
            boolean appletInstall = false;
            boolean silentInstall = false;
            String installDirectory = "";
            String extraParameters = "";

            // A non-option argument, or a lone "-", becomes the control URL, and the last one
            // wins. Unrecognised options are ignored.
            for ( int i = 0; i < args.length; ++i )
            {
            String arg = args[i];

                if ( arg.startsWith("-") && arg.length() > 1 )
                {
                    String remainder = arg.substring( 1 );

                    if ( remainder.equals("q") )
                    {
                        // Silent install, get installation directory
                        // that is the next args.

                        ++i;

                        if ( i < args.length )
                        {
                            // Every following argument other than -p or -a, a control URL
                            // included, becomes part of the directory. Words are rejoined with
                            // single spaces, so "-q /opt/my app" gives "/opt/my app". If -p or -a
                            // comes straight after -q, silentInstall stays false.
                            while ( i < args.length && !args[i].equalsIgnoreCase("-p") &&
                                                       !args[i].equalsIgnoreCase("-a")
                                  )
                            {
                                silentInstall = true;
                                installDirectory += args[i];
                                installDirectory += ' ';
                                ++i;
                            }
                            installDirectory = installDirectory.trim();
                            // Let the next pass handle the option that stopped the loop
                            --i;
                        }
                        else
                        {
                            errorExit(  "Expected directory after -q" );
                        }
                    }
                    else if ( remainder.equals("p") )
                    {
                        // Extra parameters.  Get extra parameters on
                        // the arg list that is the next arg.
                        ++i;

                        // A -p with nothing after it is ignored.
                        if ( i < args.length )
                        {
                            while ( i < args.length && !args[i].equalsIgnoreCase("-q") &&
                                                       !args[i].equalsIgnoreCase("-a")
                                  )
                            {
                                extraParameters += args[i];
                                extraParameters += ' ';
                                ++i;
                            }
                            extraParameters = extraParameters.trim();
                            // Let the next pass handle the option that stopped the loop
                            --i;
                        }
                    }
                    else if ( remainder.equals("a") )
                        appletInstall = true;
                }
                else controlUrl = arg;
            }


            // The constructor starts the loader thread, and main returns once it has been started.
            loader = new load(controlUrl, appletInstall, silentInstall, installDirectory, extraParameters);

        }
        catch ( NoClassDefFoundError ncdfe )
        {
            System.out.println( "\nError: You need Swing 1.1 or 1.2 in your classpath to run this program." );
            System.exit( 0 );
        }
    }

public static boolean installingFromFiles( String controlUrl )
{
    // Only a lowercase "file:" prefix counts.
    return controlUrl.startsWith( "file:" );
}

public static void log( String message )
{
    debugLog( message );
    System.out.println( message );
}

public static void log( Throwable t )
{
    t.printStackTrace();
}

public static void log( String message, Throwable throwable )
{
    log( message );
    log( throwable );
}

/**
 * Write failures are swallowed so that logging never throws.
 */
public static void logError( String message )
{
    if ( errorLog != null )
    {
        try
        {
            errorLog.write( message );
        }
        catch ( Exception x ) { /*ignore*/ }
    }
}

public static void logError( Throwable t )
{
    t.printStackTrace();

    if ( errorLog != null )
    {
        try
        {
            errorLog.write( t );
        }
        catch ( Exception x ) { /*ignore*/ }
    }
}

public static void logError( String message, Throwable throwable )
{
    logError( message );
    logError( throwable );
}

static String[] getInstallerArgs( String controlUrl,
                                  boolean appletInstall,
                                  boolean silentInstall,
                                  String installDirectory,
                                  String extraParameters
                                )
{
Vector args = new Vector();

    if ( appletInstall ) args.addElement( "-a" );
    args.addElement( controlUrl );

    if ( silentInstall )
    {
        args.addElement( "-q" );
        args.addElement( installDirectory );
    }

    if ( extraParameters.length() > 0 )
    {
        args.addElement( "-p" );
        args.addElement( extraParameters );
    }

String[] argArray = new String[args.size()];
    args.copyInto( argArray );

    return( argArray );
}

/**
 * Error logging is switched off first. In applet mode this returns instead of ending the process.
 */
public static void exit()
{
    statusLog( "Exiting" );

    if ( errorLog != null )
    {
        errorLog.setLogging( false );
    }

    // If we are running as an applet, don't forcibly exit.
    if ( !appletInstall )
    {
        System.exit( 0 );
    }
}


/**
 * In applet mode this returns normally and the caller keeps running. From main the static flag is
 * still false, because only the constructor sets it, so an error there always ends the process.
 */
public static void errorExit( String message )
{
    logError( message );
    System.err.println( message );
    statusLog( "errorExit: " + message );
    UiUtilities.noteError( message );

    exit();
}

public static void statusLog( String message )
{
    message = "load: " + message;
    debugLog( message );
}

/**
 * Discards its message, so statusLog output and the debug half of log are not kept.
 */
public static void debugLog( String message )
{
}

	/*
	 * Invokes the loader's main class on this thread.
	 */

public void run()
{

    try
    {
        statusLog( "run started" );
        loadAndInvokeLoader(
                            controlUrl,
                            appletInstall,
                            silentInstall,
                            installDirectory,
                            extraParameters);

        statusLog( "JExpressLoader invoked" );
    }
    catch ( Exception x )
    {
     	String message = "Could not load main class \"" + getMainClassName() + "\"";
     	log( message, x );
         errorExit( message );
    }
}

/**
 * Takes the first public method named main, matched by name only, and invokes it statically.
 * Exceptions are logged here and not rethrown; a main class that cannot be loaded or invoked
 * ends through errorExit.
 */
void loadAndInvokeLoader(
                           String controlUrl,
                           boolean appletInstall,
                           boolean silentInstall,
                           String installDirectory,
                           String extraParameters)
{
    try
    {
        Class mainClass = Class.forName( getMainClassName() );
        Method[] methods = mainClass.getMethods();
        Method mainMethod;
        int i;

        // Find the main method.
        for ( i = 0; i < methods.length; ++i )
        {
            if ( methods[i].getName().equals( "main" ) )
            {
                break;
            }
        }

        if ( i < methods.length )
        {
            mainMethod = methods[i];
            // Construct args for installer.
            String[] mainArgs = getInstallerArgs(controlUrl,
                                                 appletInstall,
                                                 silentInstall,
                                                 installDirectory,
                                                 extraParameters);
            // The String array is wrapped as the single element so invoke passes it as main's one
            // parameter rather than spreading its strings as separate arguments.
            Object[] methodArgs = new Object[1];
            methodArgs[0] = mainArgs;
            // Invoke mainMethod with args and catch exceptions thrown.
            try
            {
                mainMethod.invoke( null, methodArgs );
            }
            catch ( InvocationTargetException ite )
            {
                log( "Exception in main class \"" + getMainClassName() + "\"" );
                log( ite.getTargetException() );
            }
        }
        else
        {
            log( "No main() method found" );
        }

    }
    catch ( Exception x )
    {
     	String message = "Could not instantiate main class \"" + getMainClassName() + "\"";
     	log( message, x );
        errorExit( message );
    }
}

String getMainClassName()
{
String name;
    name = "JExpressLoader";

    return name;
}


/**
 * Is this code patched?
 *
 * @return boolean  true if the string does not start with "Qz"
 */
boolean isPatched( String s )
{
    return( ! s.startsWith("Qz") );
}

/**
 * Constructor for the class when we used as an
 * application.
 *
 * Starts a thread that runs the loader.
 *
 */
public load( String controlUrl,
              boolean appletInstall,
              boolean silentInstall,
              String installDirectory,
              String extraParameters)
{
    statusLog( "instantiated" );
    this.controlUrl = controlUrl;
    // Kept static so the static exit method can read it.
    load.appletInstall = appletInstall;
    this.silentInstall = silentInstall;
    this.installDirectory = installDirectory;
    this.extraParameters = extraParameters;
    errorLog = new Log ( "errors" );
    errorLog.setLogging( true );
    // Initialize the Look and Feel.
    UiUtilities.setLookAndFeel();
    // Temporary files are cleaned up only when installing from files.
    TempFiles.setCleanupEnabled( installingFromFiles(controlUrl) );
    // Run our thread
    Thread loaderThread = new Thread( this );
    // run reads the fields assigned above, so they must all be set before the thread starts.
    loaderThread.start();

}



} // end of class definition
