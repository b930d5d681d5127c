/*
 * Supplies the Solaris-specific pieces of the Unix installer. It writes an sh startup script with
 * start and stop cases that track the agent's process id in /etc/pbeagent.pid. It names
 * /etc/rc2.d/S99PBEAgent as the system path the base class copies that script to, and starts the
 * service once the base install has written and registered the scripts. Free disk space comes from
 * running df -k through a temporary script and picking the mount point that is the longest prefix
 * of the target directory; the RS232 hooks do nothing here.
 */
import com.valbeza.runtime.Exec;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

class PicardSolarisPlatform extends PicardUnixPlatform
{
    private boolean theRS232AlreadyInstalledFlag = false;

    PicardSolarisPlatform(PropertyList pPropertyList)
    {
        super(pPropertyList);
    }

    protected void install()
    {
        // The base install writes and registers the startup script, so the service can only be
        // started after it returns.
        super.install();

        /* start service */
        boolean start = startService();
        // startService reports false only when launching the shell throws; a script that fails
        // still counts as started, and either way the install continues.
        if(start == false)
        {
            PicardInstallLogger.debug("Unable to start application");
         }
    }

    protected String getBrowser()
    {
        return("/usr/dt/bin/netscape");
    }

    protected void addRemoveCommands(Vector pVector)
    {
        // Adds a stop run of the system start script ahead of the base class entries, in the same
        // tab-separated form the delfile entries use.
        pVector.add(getFullStartScriptName()+"\tstop");
        super.addRemoveCommands(pVector);
    }

    protected String getFullStartScriptName()
    {
            return("/etc/rc2.d/S99PBEAgent");
    }

    public void createStartupScript()
    {
        // With no applicationDirectory set, home is empty and the script is written to
        // /bin/startup, since the path is built as home, separator, bin/startup.
        String home = thePropertyList.getProperty("applicationDirectory", "");
        String scriptPath = home+File.separator+theStartupScriptName;
        String javaCmd = System.getProperties().getProperty("java.home")+File.separator+"bin/java";
        String javaOpt = "-Dpicard.main.thread=blocking";
        String alreadyStartedError = PicardResources.UnixPlatformProcessAlreadyStartedError;
        String upsPort = PicardInstaller.configuration.getUpsPort();

        try
        {
            FileOutputStream fstream = new FileOutputStream(scriptPath);

            PrintWriter p = new PrintWriter(fstream);
            Character tab = new Character('\t');
            String twoTabs = new String("\t\t");

            /* write out the script */
            p.println("#!/bin/sh");
            p.println("case \""+"$1"+"\" in");
            p.println("start)");
            // ps -p exits 0 only if the stored pid is alive; the next test also requires the pid
            // file, so a stale file for a dead process falls through to a fresh start.
            p.println(tab+"ps -p `cat /etc/pbeagent.pid 2>/dev/null | awk \"{ print \"'$1'\" }\"` 2>/dev/null 1>/dev/null"); // checks whether the old pid is still running
            p.println(tab+"if [ $? = 0 -a -f /etc/pbeagent.pid ]");
            p.println(tab+"then");
            p.println(twoTabs+"echo "+alreadyStartedError);
            p.println(tab+"else");
            p.println(twoTabs+"cd "+shellQuote(home));
            p.println(twoTabs+"LD_LIBRARY_PATH=$LD_LIBRARY_PATH:"+shellQuote(home+"/lib/solaris"));
            p.println(twoTabs+"export LD_LIBRARY_PATH");
            // The classpath entries are relative, which works because the script has already
            // changed into the install directory; the UPS port is passed unquoted as the
            // SERIAL_PORT_LIST property.
            p.print(twoTabs+javaCmd+ " "+javaOpt+" "+"-DSERIAL_PORT_LIST="+upsPort+" -classpath ");
            p.print("./lib/AdvSnmp.jar:./lib/Debug.jar:./lib/jcert.jar:./lib/jnet.jar:./lib/jsse.jar:");
            p.print("./lib/application.jar:./lib/local_policy.jar:./US_export_policy.jar:./lib/jsdk.jar:");
            p.print("./lib/jspComm.jar:./lib/activation.jar:./lib/mail.jar:./lib/Serialio.jar:");
            p.print("./lib/util.jar:./lib/m11.jar:./lib/ds.jar:./lib/jce1_2_1.jar:");
            p.print("./lib/sunjce_provider.jar com.meldevo.m11.application.PicardApplication ");
            p.println("2>/dev/null 1>/dev/null &");
            // $! is the pid of the background java process just started, which the stop case later
            // reads to kill it.
            p.println(twoTabs+"echo $! >/etc/pbeagent.pid"); // stores new pid
            p.println(twoTabs+"exit $?");
            p.println(tab+"fi");
            p.println(tab+";;");
            p.println("stop)");
            p.println(tab+"PID=`cat /etc/pbeagent.pid 2>/dev/null | awk \"{ print \"'$1'\" }\"`");
            p.println(tab+"kill $PID 1>/dev/null 2>/dev/null");
            p.println(tab+"rm -f /etc/pbeagent.pid 1>/dev/null 2>/dev/null");
            p.println(tab+"exit $?");
            p.println(tab+";;");
            p.println("*)");
            p.println(tab+"echo \"Usage $0 {start|stop}\"");
            p.println(tab+"exit 1");
            p.println(tab+";;");
            p.println("esac");
            p.println("");
            p.close();
            fstream.close();
        }

        catch (Exception e)
        {
            PicardInstallLogger.debug("Unable to create startup script:" +e.getMessage());
        }

    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally; for example it's becomes 'it'\''s'.
     */
    private static String shellQuote(String pValue)
    {
        return("'"+pValue.replace("'", "'\\''")+"'");
    }

    // Returns value as long and converting it to bytes
    public long resolveDiskFree(String pDirectory)
    {
        /********************************************
         * Parses the output of df -k: field 6 is the
         * mount point, field 4 the available kbytes.
         * The longest mount point that prefixes the
         * directory wins.
         ********************************************/

        long space = 0;
        int biggestMatch = 0;

        try
        {

        File fAresp = File.createTempFile("UPS", null);
        File fScript = File.createTempFile("UPS", null);

        FileOutputStream fOut = new FileOutputStream(fScript);
        OutputStreamWriter oWriter = new OutputStreamWriter(fOut);
        BufferedWriter bWriter = new BufferedWriter(oWriter);

        String cmdString = "df -k >"+fAresp.getCanonicalPath();
        bWriter.write(cmdString);
        bWriter.close();
        oWriter.close();
        fOut.close();

        makeExecutable(fScript.getCanonicalPath());

        cmdString = "sh -c "+fScript.getCanonicalPath();

         Exec.runCommand(cmdString);

        FileInputStream fIn = new FileInputStream(fAresp);
        InputStreamReader isReader = new InputStreamReader(fIn);
        BufferedReader bReader = new BufferedReader(isReader);

        String line;

        /******************
         * Eat first line
         ******************/
        line = bReader.readLine();

        while(bReader.ready())
        {
            line = bReader.readLine();

            /* extracting data */

            String extractedPath = extractField(line, 6);

            // Keeps the longest mount point that prefixes the directory: for /opt/app with mounts
            // / and /opt, / matches first with length 1, then /opt replaces it with length 4, so
            // the available kilobytes of /opt are used.
            if(pDirectory.startsWith(extractedPath) && (extractedPath.length() > biggestMatch))
            {
                biggestMatch = extractedPath.length();
                String cur = extractField(line, 4);
                // A non-numeric field throws, which ends the scan; space keeps the last value
                // parsed, or 0.
                space = Long.valueOf(cur);
            }
        }

        bReader.close();
        isReader.close();
        fIn.close();

        fScript.delete();
        fAresp.delete();

        }catch(Exception e){
            PicardInstallLogger.debug("df data extraction failed:" +e.getMessage());
        }
        /* convert disk free to bytes */
        space *= 1024;

        // Kilobytes from df -k become bytes here, so 2048 available kilobytes return 2097152; a
        // run that matched no mount point returns 0.
        return(space);
    }
    /**
     * Nothing is installed or removed for RS232 on this platform.
     */
    public void installRS232()
    {
    }
    public void removeRS232()
 {
  }

}
