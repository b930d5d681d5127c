/*
 * Supplies the NetWare behaviour of the installer platform: after the shared install steps it
 * writes console scripts under the application directory and hooks the agent into the server's
 * Autoexec.ncf. Every script path is built from the applicationDirectory property plus a relative
 * name held in the fields at the end. Two derived command names drop the .ncf extension so that
 * scripts and the Autoexec entry can refer to one another. Removal support writes an uninstall
 * directive file, copies the uninstaller jar into the Java home directory and adds delete commands
 * for the generated scripts. Service control, the root check and RS232 handling do nothing or
 * return fixed results, and I/O failures are only logged.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.io.FileSystem;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

/*
 * PicardNetwarePlatform is the platform class for NetWare
 */
class PicardNetwarePlatform
    extends PicardPlatform
{
    PicardNetwarePlatform( PropertyList propertyList )
    {
        super( propertyList );
    }

    public void RunRegistrationProgram()
    {
    }

    /**
     * Both service calls do nothing and report success without condition.
     */
    public boolean stopService()
    {
        return true;
    }

    public boolean startService()
    {
        return true;
    }

    public void installRS232()
    {
    }

    public void removeRS232()
    {
    }

    /**
     * Always reports root rights on this platform.
     */
    public boolean isRoot()
    {
        return true;
    }

    /**
     * The dir argument is ignored; the result is always 7000 * 1024 = 7,168,000.
     */
    public long getDiskSpace(String dir)
    {
        return (7000L * 1024L);
    }

    protected void install()
    {
        // The shared install runs first; the Autoexec.ncf update comes last, so the line it adds
        // names a pbeagent script that has just been written.
        super.install();

        /* now create our netware specific control scripts */
        createStartupScript();
        createPBEAgentScript();
        createStopScript();
        createShutdownScript();
        createUninstallScript();
        updateAutoExecFile();

    }

    protected void addRemoveCommands(Vector theRemoveCommands)
    {
        String dir = thePropertyList.getProperty("applicationDirectory", "");
        // Writes the directive file and copies the uninstaller jar before the shared commands are
        // gathered; each entry added below is a tab-separated directive, e.g. delfile, TAB,
        // dir\bin\shutdown.ncf.
        addUninstallFiles();

        super.addRemoveCommands(theRemoveCommands);

        // Remove the NetWare control scripts
        theRemoveCommands.add("delfile" + "\t" + dir + File.separator + theShutdownScriptName);
        theRemoveCommands.add("delfile" + "\t" + dir + File.separator + theStartupScriptName);
        theRemoveCommands.add("delfile" + "\t" + dir + File.separator + theStopScriptName);
        theRemoveCommands.add("delfile" + "\t" + dir + File.separator + thePBEAgentScriptName);
    }

    /*
     *  creates the NetWare script that stops the agent and
     *  runs the JExpress uninstaller on (directory)/JExpress/uninstall
     */
    private void createUninstallScript()
    {
        String dir = thePropertyList.getProperty("applicationDirectory", "");

        String uninstallStartupScript = dir + File.separator +
            theJExpressUninstallScript;

        try {
            FileOutputStream fos = new FileOutputStream(uninstallStartupScript);
            PrintWriter out = new PrintWriter(fos);

            String javaHome = System.getProperty("java.home") + File.separator;
            String oneSlash = dir + File.separator;

            String cmd = "JAVA -cp " + javaHome + "JExpressUninstaller.jar" +
                " com.valbeza.JExpress.Uninstaller.JUninstall " + "\"" +
                oneSlash + "JExpress\\uninstall\"";

            out.println(dir + "\\bin\\stop.ncf");
            out.println(cmd);
            out.close();
            fos.close();

        } catch(Exception e) {
            PicardInstallLogger.debug("Unable to create main uninstall script:" + e.getMessage());
        }
    }

    private void createStartupScript()
    {
        String dir = thePropertyList.getProperty("applicationDirectory", "");
        String startupScript = dir + File.separator + theStartupScriptName;
        String shutdownScript = dir + File.separator + theShutdownScriptName;

        String serialList = PicardInstaller.configuration.getUpsPort();
        try {
            FileOutputStream fos = new FileOutputStream(startupScript);
            PrintWriter out = new PrintWriter(fos);
            out.println("LOAD JAVA");
            out.println("LOAD JSPNW");
            out.println("LOAD NATCOMM");

            // CWD is set first because every classpath entry below is written relative to $CWD.
            out.println("ENVSET CWD=" + dir);

            // print continues the current line and println ends it, so each ENVSET command runs up
            // to its println; every later ENVSET appends to $CLASSPATH instead of replacing it,
            // which splits the long path over several console commands.
            out.print(
                "ENVSET CLASSPATH=$CLASSPATH;$CWD\\lib\\AdvSnmp.jar;$CWD\\lib\\Debug.jar;");
            out.print("$CWD\\lib\\jcert.jar;$CWD\\lib\\jnet.jar;");
            out.print("$CWD\\lib\\jsse.jar;$CWD\\lib\\application.jar;");
            out.print("$CWD\\lib\\local_policy.jar;$CWD\\lib\\US_export_policy.jar;");
            out.print("$CWD\\lib\\jsdk.jar;");
            out.println("$CWD\\lib\\jspComm.jar");
            out.print(
                "ENVSET CLASSPATH=$CLASSPATH;$CWD\\lib\\activation.jar;$CWD\\lib\\mail.jar;");
            out.print("$CWD\\lib\\util.jar;$CWD\\lib\\m11.jar;");
            out.print("$CWD\\lib\\ds.jar;$CWD\\lib\\pcbe_ds.jar;");
            out.print("$CWD\\lib\\jce1_2_1.jar;$CWD\\lib\\sunjce_provider.jar;");
            out.println("$CWD\\lib\\Serialio.jar;$CWD\\Resources\\Japanese.jar");
            out.print("ENVSET CLASSPATH=$CLASSPATH;");

            out.print("$CWD\\comp\\AliCommunication.jar;");
            out.print("$CWD\\comp\\CommandFileRunner.jar;");
            out.print("$CWD\\comp\\DataLogger.jar;");
            out.print("$CWD\\comp\\DiscoveryListener.jar;");
            out.print("$CWD\\comp\\EventLogger.jar;");
            out.print("$CWD\\comp\\EventTracker.jar;");
            out.print("$CWD\\comp\\Host.jar;");
            out.print("$CWD\\comp\\http.jar;");
            out.print("$CWD\\comp\\picard.jar;");
            out.println("$CWD\\comp\\PowerSource.jar");
            out.print("ENVSET CLASSPATH=$CLASSPATH;");
            out.print("$CWD\\comp\\QueryServer.jar;");
            out.print("$CWD\\comp\\Security.jar;");
            out.print("$CWD\\comp\\ShutdownBehavior.jar;");
            out.print("$CWD\\comp\\Shutdowner.jar;");
            out.print("$CWD\\comp\\SimpleBroadcaster.jar;");
            out.print("$CWD\\comp\\SMTPMailer.jar;");
            out.print("$CWD\\comp\\SNMPAgent.jar;");
            out.print("$CWD\\comp\\UPSManagerAutoUpdate.jar;");
            out.println("$CWD\\comp\\shutdownerlets\\OSshutdownerlet.jar");

            // The configured UPS port becomes the SERIAL_PORT_LIST system property; for a port
            // value P the line reads -DSERIAL_PORT_LIST=P; followed on the same line by the
            // options that println appends.
            out.print("JAVA -Dpicard.main.thread=blocking -DSERIAL_PORT_LIST=" +
                      serialList + ";");
            out.println(" -jspcbe -ns com.meldevo.m11.application.PicardApplication @critical.cfg");
            out.close();
            fos.close();
        } catch(Exception e) {
            PicardInstallLogger.debug("Unable to create startup script:" + e.getMessage());
        }
    }

    private void createStopScript()
    {
        // One console command per line; this is the script that the uninstall script runs before
        // the uninstaller.
        String dir = thePropertyList.getProperty("applicationDirectory", "");
        String stopScript = dir + File.separator + theStopScriptName;

        try {
            FileOutputStream fos = new FileOutputStream(stopScript);
            PrintWriter out = new PrintWriter(fos);
            out.println("UNLOAD APCSNMP");
            out.println("java -killpcbe");
            out.println("UNLOAD NATCOMM");
            out.println("CLS");
            out.println("LOAD STARTMSG");

            out.close();
            fos.close();
        } catch(Exception e) {
            PicardInstallLogger.debug("Unable to create stop script:" + e.getMessage());
        }
    }

    private void createShutdownScript()
    {
        String dir = thePropertyList.getProperty("applicationDirectory", "");
        // Two-line script; like every script written here, the FileOutputStream overwrites any
        // earlier copy on each install.
        String shutdownScript = dir + File.separator + theShutdownScriptName;

        try {
            FileOutputStream fos = new FileOutputStream(shutdownScript);
            PrintWriter out = new PrintWriter(fos);
            out.println("UNLOAD APCSNMP");
            out.println("LOAD SHUTDOWN");
            out.close();
            fos.close();
        } catch(Exception e) {
            PicardInstallLogger.debug("Unable to create shutdown script:" + e.getMessage());
        }
    }

    private void createPBEAgentScript()
    {
        String dir = thePropertyList.getProperty("applicationDirectory", "");
        String pbeAgentScript = dir + File.separator + thePBEAgentScriptName;

        String upsPort = PicardInstaller.configuration.getUpsPort();
        try {
            FileOutputStream fos = new FileOutputStream(pbeAgentScript);
            PrintWriter out = new PrintWriter(fos);

            // For COM1 or COM2 the driver is unloaded first and reloaded below with a fixed port
            // address and interrupt; any other port value writes neither the unload nor the load
            // line.
            if (upsPort.equals(PicardResources.COM1) || upsPort.equals(PicardResources.COM2)) {
                out.println("UNLOAD AIOCOMX");
            }

            String netwareLibPath = dir + "\\lib\\netware";
            String appPath = dir + "\\bin";
            // Both directories join the server search path before the start command runs, so
            // modules in lib\netware and bin can be found by name.
            out.println("SEARCH ADD " + netwareLibPath);
            out.println("SEARCH ADD " + appPath);

            if (upsPort.equals(PicardResources.COM1)) {
                /* load the communication driver for COM1 */
                out.println("LOAD AIOCOMX PORT=3F8 INT=4 #COM1");
            } else if (upsPort.equals(PicardResources.COM2)) {
                /* load the communication driver for COM2 */
                out.println("LOAD AIOCOMX PORT=2F8 INT=3 #COM2");
            }

            out.println("# MAKE SURE THE COMMUNICATIONS DRIVER");
            out.println("# IS LOADED BEFORE THE NEXT LINE");
            // The last line is dir, a separator and theStartCommand, e.g. SYS:\app\bin\startup,
            // the startup script named without its .ncf extension.
            out.println(dir + File.separator + theStartCommand);
            out.close();
            fos.close();
        } catch(Exception e) {
            PicardInstallLogger.debug("Unable to create shutdown script:" + e.getMessage());
        }
    }

    /**
     * Rewrites Autoexec.ncf through a temporary file: lines are copied except the block from the
     * label line through the next line ending with the pbeagent command, and then a fresh label
     * and command are appended, so a repeated install replaces the old entry instead of adding a
     * second one.
     */
    private void updateAutoExecFile()
    {
        String dir = thePropertyList.getProperty("applicationDirectory", "");
        String AutoexecFile = "SYS:\\System\\Autoexec.ncf";
        String tempAutoexecFile = "SYS:\\System\\Autoexec.tmp";
        String backupAutoexecFile = "SYS:\\System\\Autoexec.apc";
        String label = "# Start APC's PowerChute Business Edition Agent";

        boolean copyIt = true;
        boolean aioFile = false;

        File readFile  = new File(AutoexecFile);
        File writeFile = new File(tempAutoexecFile);

        try {
            FileInputStream fis = new FileInputStream(readFile);
            FileOutputStream fos = new FileOutputStream(writeFile);
            PrintWriter out = new PrintWriter(fos);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String curLine = null;

            while ((curLine = in.readLine()) != null) {
                // Once the label is seen, lines are skipped up to and including the one ending
                // with thePBEAgentCommand; if no such line follows, every line after the label is
                // dropped.
                if (curLine.trim().equals(label)) {
                    copyIt = false;
                }
                if (copyIt) {
                    out.println(curLine);
                    if (curLine.trim().startsWith("LOAD AIOCOMX"))
                        aioFile = true;
                } else {
                    /* skip this section */
                    if (curLine.trim().endsWith(thePBEAgentCommand)) {
                        copyIt = true;
                    }
                }
            }

            /* add our entry */
            out.println(label);
            // The appended line, e.g. SYS:\app\bin\pbeagent, ends with thePBEAgentCommand, which
            // lets the next run find the end of this block.
            out.println(dir + File.separator + thePBEAgentCommand);
            out.close();
            fos.close();

            /* all done - back up the original and replace it with the updated file */
            FileSystem.copyFile(AutoexecFile, backupAutoexecFile);
            FileSystem.copyFile(tempAutoexecFile, AutoexecFile);
            FileSystem.removeFile(tempAutoexecFile);
        } catch (Exception e) {
            PicardInstallLogger.debug("Unable to update Autoexec.ncf file:" + e.getMessage());
        }
    }

    private void addUninstallFiles()
    {
        /* these files are needed for the uninstaller to work. */

        /* (directory)/JExpress/uninstall */

        String dir = thePropertyList.getProperty("applicationDirectory", "");
        // The directive file holds one tab-separated directive per line: a title built from
        // packageName and packageVersion, the install directory, a Java class run from
        // lib\netware, deletion of the uninstall script, and deletion of the install manifest.
        String productVersion = thePropertyList.getProperty("packageVersion", "");
        String productName = thePropertyList.getProperty("packageName", "");
        String uninstallName = dir + File.separator + "JExpress" + File.separator + "uninstall";

        String inJar = "JExpressUninstaller.jar";
        String outLocation = CustomInstaller.getTempDirectory();
        // inJarPathFile names the extracted jar in the installer's temporary directory and is the
        // source of the copy below.
        String inJarPathFile = outLocation + File.separator + inJar;

        /* now add my file manually */
        try {
            FileOutputStream fos = new FileOutputStream(uninstallName);
            PrintWriter out = new PrintWriter(fos);

            out.println("title\t" + productName + " " + productVersion);
            out.println("installdir\t" + dir);
            out.println("java\t-cp" + "\t" + dir + "\\lib\\netware\tUninstallUpdate");
            out.println("delfile" + "\t" + dir + File.separator + theJExpressUninstallScript);
            out.println("delmanifest" + "\t" + dir);

            out.close();
            fos.close();
        } catch(Exception e) {
            PicardInstallLogger.debug("Unable to create JExpress uninstall file:" + e.getMessage());
        }

        // Kept in its own try block so that a failure while writing the directive file does not
        // stop the jar copy, and the other way round.
        try {
            /* extract the uninstaller jar */
            CustomInstaller.extractFile(inJar);

            /* copy to the Java home directory */
            FileSystem.copyFile(inJarPathFile, System.getProperty("java.home"));
        } catch(Exception e) {
            PicardInstallLogger.debug("Unable to copy JExpressUninstaller.jar:" + e.getMessage());
        }
    }
    /* ------------------------------------------------------------ */
    private String theShutdownScriptName = "bin\\shutdown.ncf";
    /**
     * theStartCommand and thePBEAgentCommand are computed from these static fields during static
     * initialization, so these declarations must stay above them; if moved below, they would still
     * be null when substring runs.
     */
    private static String theStartupScriptName = "bin\\startup.ncf";
    private static String thePBEAgentScriptName = "bin\\pbeagent.ncf";
    private static String theStopScriptName = "bin\\stop.ncf";
    private String theJExpressUninstallScript = "uninstallPBEAgent.ncf";
    private boolean theRS232AlreadyInstalledFlag = false;
    /**
     * Cuts at the first dot, so bin\startup.ncf becomes bin\startup; a dot earlier in the name
     * would cut there instead.
     */
    public static String theStartCommand = theStartupScriptName.substring(0, theStartupScriptName.indexOf('.'));
    /**
     * Likewise bin\pbeagent.ncf becomes bin\pbeagent, the suffix updateAutoExecFile uses to find
     * the end of its Autoexec block.
     */
    public static String thePBEAgentCommand = thePBEAgentScriptName.substring(0, thePBEAgentScriptName.indexOf('.'));
}
