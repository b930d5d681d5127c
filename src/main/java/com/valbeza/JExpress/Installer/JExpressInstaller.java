/*
 * Entry point for the installer. launch turns on Swing text antialiasing, logs the command line
 * and parses it into static fields, then runs this object through SwingRunner.invokeAndWait. run
 * builds an Installer, hands it the parsed values through saveCommandLineArgs and starts it on its
 * own thread, so parsing must finish before run reads the fields. A RuntimeException on either
 * path shows an error notice and exits with status -1.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsServices;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.StringConversions;

public class JExpressInstaller implements Runnable, JExpressConstants
{
    private static final String Quote = "\"";
    private static final String Dot = ".";
    private static final String WizardStartedFilename = "__jexwizard.sem";

    /**
     * Set by parseArgs and read once by run. They are static because parseArgs is static and runs
     * before any instance exists. Each string stays empty unless its option appears on the command
     * line.
     */
    private static boolean silentInstall = false;
    private static String installDirectory = "";
    private static String propertiesPathname = "";
    private static String extraParameters = "";
    private static String downloadedUrl = "";
    private static String testProperties = "";

    private static Log log = null;

    public static void main(String[] args)
    {
        launch(args);
    }

    public static void launch(String[] args)
    {
        try {
            // Set first, before SwingRunner is called or any panel is built, so the property is
            // already in place when Swing reads it.
            System.getProperties().setProperty( "swing.aatext", "true" );
            // A null array is only logged, so every option keeps its default and the installer
            // starts non-silent.
            if (args == null) {
                logMessage("no args passed on command line");
            } else {
                String argsStr = StringConversions.fromStrings(args);
                logMessage("parsing args: " + argsStr);
                parseArgs(args);
            }
            SwingRunner.invokeAndWait(new JExpressInstaller());
        } catch (RuntimeException re) {
            UserNotices n = new UserNotices();
            n.awtNoteError("Unable to start installer.\n\n(" + re.getMessage() + ")");
            System.exit(-1);
        }
    }

    public void run()
    {
        try {
            logMessage("about to instantiate installer");
            Installer installer = new Installer();
            if (installer == null) {
                logMessage("unable to instantiate installer");
                UserNotices n = new UserNotices();
                n.awtNoteError("Unable to start installer");
                System.exit(-1);
            } else {
                logMessage("about to save command line args");
                // This must happen before the thread starts, so the installer already holds the
                // options when its own run begins.
                installer.saveCommandLineArgs(silentInstall, installDirectory,
                                              propertiesPathname, extraParameters,
                                              downloadedUrl,
                                              testProperties);
                logMessage("about to start installer thread");
                // The installer works on a new thread, so this method returns right after starting
                // it instead of blocking the caller.
                Thread thread = new Thread(installer);
                thread.start();
                logMessage("installer thread launched");
            }
        } catch (RuntimeException re) {
            UserNotices n = new UserNotices();
            n.awtNoteError("Unable to start installer.\n\n(" + re.getMessage() + ")");
            System.exit(-1);
        }
    }

    /**
     * Walks args once, and an entry starting with "-" selects an option. -q, -d, -s and -t each
     * gather the following words up to the next word starting with "-", joined by single spaces,
     * so a path split by the shell is rebuilt. -q and -s also set silentInstall. Unknown options
     * and stray words are skipped.
     */
    private static void parseArgs(String[] args)
    {
        for(int i = 0; i < args.length; ++i) {
            String arg = args[i];
        	if (arg.startsWith("-") && arg.length() > 0) {
                arg = arg.substring(1);
                if (arg.equals("q")) {
                    // For example, -q C:\Program Files\App -s x.props gives installDirectory
                    // "C:\Program Files\App". The inner loop stops on "-s", and the --i below lets
                    // the outer ++i land back on it.
                    ++i;
                    silentInstall = true;
                    for(; i < args.length; ++i) {
                        if(args[i].startsWith("-")) {
                            break;
                        }
                        installDirectory += args[i];
                        installDirectory += " ";
                    }
                    installDirectory = installDirectory.trim();
                    --i; // the option that ended the list is read next
                    logMessage("silent install to " + installDirectory);
                } else if (arg.equals("d")) {
                    ++i;
                    for(; i < args.length; ++i) {
                        if(args[i].startsWith("-")) {
                            break;
                        }
                        downloadedUrl += args[i];
                        downloadedUrl += " ";
                    }
                    downloadedUrl = downloadedUrl.trim();
                    --i;
                    logMessage("downloadedUrl " + downloadedUrl);
                } else if (arg.equals("s")) {
                    ++i;
                    silentInstall = true;
                    for(; i < args.length; ++i) {
                        if(args[i].startsWith("-")) {
                            break;
                        }
                        propertiesPathname += args[i];
                        propertiesPathname += " ";
                    }
                    propertiesPathname = propertiesPathname.trim();
                    --i;
                    logMessage("silent install using properties: " + propertiesPathname);
                } else if (arg.equals("p")) {
                    // Unlike the other options, -p stops only at -q, -s or -d in any case, so
                    // other dashed words such as -x end up in extraParameters. If nothing follows
                    // -p, it sets nothing.
                    ++i;
                    if (i < args.length) {
                        for(; i < args.length; ++i) {
                            if(args[i].equalsIgnoreCase("-q") ||
                               args[i].equalsIgnoreCase("-s") ||
                               args[i].equalsIgnoreCase("-d")) {
                               break;
                            }
                            extraParameters += args[i];
                            extraParameters += " ";
                        }
                        extraParameters = extraParameters.trim();
                        --i;
                        logMessage("extra parameters: " + extraParameters);
                    }
                } else if (arg.equals("t")) {
                    ++i;
                    for(; i < args.length; ++i) {
                        if(args[i].startsWith("-")) {
                            break;
                        }
                        testProperties += args[i];
                        testProperties += " ";
                    }
                    testProperties = testProperties.trim();
                    --i;
                    logMessage("test properties: " + testProperties);
                }
            }
        }
    }

    private static void logMessage(String msg)
    {
        // The log is created on first use, so messages written while parsing need no setup
        // beforehand.
        if(log == null) {
            log = new Log("jinstaller");
        }
        if(log != null) {
            log.write(msg);
        }
    }

    private void stub()
    {
        new WindowsServices();
    }

}
