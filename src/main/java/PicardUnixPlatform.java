/*
 * Holds the install steps shared by the Unix platforms and leaves the platform details to
 * subclasses: the startup script, its system path, the free-disk lookup and the RS232 hooks.
 * install runs the base steps and writes the uninstall scripts unless this is an RPM build. It
 * then has the subclass write the startup script, copies that script to the system path and sets
 * ownership and modes. Several helpers run a one-line shell command by writing it to a temporary
 * script, marking it executable, running it with sh -c and reading its redirected output back from
 * a second temporary file.
 */
import com.valbeza.io.FileSystem;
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

abstract class PicardUnixPlatform extends PicardPlatform
{
     PicardUnixPlatform(PropertyList pPropertyList)
    {
        super(pPropertyList);
    }

    public abstract void installRS232();

    public abstract void removeRS232();

    public abstract void createStartupScript();

    public abstract long resolveDiskFree(String pFile);

    /**
     * Opens the registration page in the platform browser, doing nothing when getBrowser returns
     * null; launch errors are only logged.
     */
    public void RunRegistrationProgram()
    {
        String browser = getBrowser();

        try
        {
            if(browser != null)
            {
                // the registration page's address is a setting, on this machine by default
                Exec.runCommand(getBrowser()+" "+System.getProperty("registrationUrl", "http://127.0.0.1/support/warranty/"));
            }
         }catch(Exception e){
            PicardInstallLogger.debug("Error can't run registration program:"+e.getMessage());
        }
    }

    /**
     * Runs the system start script with stop through sh -c and returns true as soon as the process
     * is launched; it neither waits for the script nor checks its exit status, so false means only
     * that exec threw.
     */
    public boolean  stopService()
    {
        boolean ret = true;
        Runtime rt = null;

        try
        {
            String[] cmd = {"sh", "-c", getFullStartScriptName()+" stop"};
            rt = Runtime.getRuntime();
            rt.exec(cmd);
        }catch(Exception e){
            ret = false;
        }

        return(ret);
    }

    /**
     * Same launch-only contract as stopService, with the start argument.
     */
    public boolean startService()
    {
        boolean ret = true;
        Runtime rt = null;

        try
        {
            String[] cmd = {"sh", "-c", getFullStartScriptName()+" start"};
            rt = Runtime.getRuntime();
            rt.exec(cmd);
        }catch(Exception e){
            ret = false;
        }

        return(ret);
    }

    public boolean isRoot()
    {
        boolean root = true;

        try
        {
            File fAresp = File.createTempFile("UPS", null);
            File fScript = File.createTempFile("UPS", null);

            FileOutputStream fOut = new FileOutputStream(fScript);
            OutputStreamWriter oWriter = new OutputStreamWriter(fOut);
            BufferedWriter bWriter = new BufferedWriter(oWriter);

            // Any line of id output containing root counts as root; an empty output file means not
            // root, and any failure also yields false.
            String cmdString = "id | grep \"root\" >"+fAresp.getCanonicalPath();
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

            if(bReader.readLine() != null)
                root = true;
            else
                root = false;

            bReader.close();
            isReader.close();
            fIn.close();

            fScript.delete();
            fAresp.delete();

       }catch(Exception e){
            PicardInstallLogger.debug("Unable to determine if root:" +e.getMessage());
            root = false;
        }

        return(root);
    }

    public long getDiskSpace(String pTarget)
    {
        long lDiskSpace = 0;

        File f = new File(pTarget);

        // Existing paths are first resolved through cd and pwd so the df mount matching sees the
        // directory's real location; a path that does not exist yet is passed unchanged.
        if(f.exists() == true)
            lDiskSpace = resolveDiskFree(resolveLinks(pTarget));
        else
            lDiskSpace = resolveDiskFree(pTarget);
        return(lDiskSpace);
    }

    protected void install()
    {
        super.install();

        // Order matters: the startup script must be written before registerScripts copies it to
        // the system path and sets modes; RPM builds get no uninstall script.
        if(PicardInstaller.RPMBuild() != true)
            createUninstallScript();
        createStartupScript();
        registerScripts();
    }

    protected void addRemoveCommands(Vector pVector)
    {
        String home = thePropertyList.getProperty("applicationDirectory", "");

        /* commands and files handled on uninstall */

        pVector.add(home+File.separator+theUninstallScriptName);
        // The uninstall script itself goes in as a bare command ahead of the base entries, while
        // the delfile lines after them remove the pid file, the scripts and the system start
        // script.
        super.addRemoveCommands(pVector);
        pVector.add("delfile"+"\t"+"/etc/pbeagent.pid");
        pVector.add("delfile"+"\t"+home+File.separator+theShutdownScriptName);
        pVector.add("delfile"+"\t"+home+File.separator+theNotifierScriptName);
        pVector.add("delfile"+"\t"+home+File.separator+theStartupScriptName);
        pVector.add("delfile"+"\t"+home+File.separator+theUninstallScriptName);
        pVector.add("delfile"+"\t"+home+File.separator+theJExpressUninstallScript);
        pVector.add("delfile"+"\t"+getFullStartScriptName());
    }

    protected abstract String getFullStartScriptName();

    /**
     * Returns the value of a shell variable as printed by set, or null when it is absent or the
     * command fails.
     */
    private String getEnvironmentVariable(String pVariable)
    {
        String value = null;

        try
        {
            File fAresp = File.createTempFile("UPS", null);
            File fScript = File.createTempFile("UPS", null);

            FileOutputStream fOut = new FileOutputStream(fScript);
            OutputStreamWriter oWriter = new OutputStreamWriter(fOut);
            BufferedWriter bWriter = new BufferedWriter(oWriter);

            String cmdString = "set >"+fAresp.getCanonicalPath();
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
            boolean stop = false;

            /* scan the output of set for the variable */
            while(bReader.ready() && stop == false)
            {
                line = bReader.readLine();
                // The loop reads every line, so a later match overwrites an earlier one; for HOME
                // and the line HOME=/root, the substring from index 5 gives /root.
                if(line.startsWith(pVariable+"="))
                {
                    value = line.substring(pVariable.length()+1);
                }
            }

        bReader.close();
        isReader.close();
        fIn.close();

        fScript.delete();
        fAresp.delete();

       }catch(Exception e){
            PicardInstallLogger.debug("Unable to get environment variable:" +e.getMessage());
        }
        return(value);
    }

    /**
     * Writes two scripts into the install directory: one that stops the agent through the system
     * start script only while the pid file exists, and one that runs the JExpress uninstaller with
     * the JVM running this installer. Each write failure is only logged and the other script is
     * still attempted.
     */
    private void createUninstallScript()
    {
        String home = thePropertyList.getProperty("applicationDirectory", "");
        String scriptPath = home+File.separator+theUninstallScriptName;

        try
        {
            FileOutputStream fstream = new FileOutputStream(scriptPath);

            PrintWriter p = new PrintWriter(fstream);

            /* write out the script */
            p.println("if [ -f /etc/pbeagent.pid ]");
            p.println("then");
            p.println(getFullStartScriptName()+" stop");
            p.println("fi");
            p.close();
            fstream.close();
        }
        catch (Exception e)
        {
            PicardInstallLogger.debug("Unable to create uninstall script:" +e.getMessage());
        }

        String mainUninstallerPath = home+File.separator+theJExpressUninstallScript;
        try
        {
            FileOutputStream fstream = new FileOutputStream(mainUninstallerPath);

            PrintWriter p = new PrintWriter(fstream);

            // javaDir ends with a separator, so javaCmd becomes java.home/bin/java and the
            // uninstaller jar is looked up directly under java.home.
            String javaDir = System.getProperty("java.home")+File.separator;
            String javaCmd = javaDir+"bin"+File.separator+"java";
            String javaLibDir = javaDir+"lib"+File.separator;
            String installDir = home+File.separator;

            // The uninstall data directory is single-quoted so spaces in the install path survive,
            // and all output is discarded.
            p.println(javaCmd+
                      " -cp "+javaLibDir+"swingall.jar"+":"+javaDir+"JExpressUninstaller.jar"+
                      " com.valbeza.JExpress.Uninstaller.JUninstall "+
                      shellQuote(installDir+"JExpress/uninstall") +
                      ">/dev/null 2>/dev/null");

            p.close();
            fstream.close();
        }
        catch (Exception e)
        {
            PicardInstallLogger.debug("Unable to create main uninstall script:" +e.getMessage());
        }
    }

    /**
     * The blanket recursive root ownership and 0440 mode must come first because it clears execute
     * bits; the scripts are then set to 0540, owner read and execute, group read only.
     */
    private void setFilePermissions()
    {
        String home = thePropertyList.getProperty("applicationDirectory", "");

        try
        {
            String file = home+File.separator+"*";

            Exec.runCommand("chown -R root "+file);
            Exec.runCommand("chgrp -R root " +file);
            Exec.runCommand("chmod -R 0440 "+file);

            /* assign special permission to executable scripts */
            file = home+File.separator+theShutdownScriptName;
            Exec.runCommand(new String[] {"chmod", "0540", file});

            file = home+File.separator+theNotifierScriptName;
            Exec.runCommand(new String[] {"chmod", "0540", file});

            file = home+File.separator+theStartupScriptName;
            Exec.runCommand(new String[] {"chmod", "0540", file});

            file = getFullStartScriptName();
            Exec.runCommand("chmod 0540 "+file);

            // The uninstall script exists only when install created it, so its mode is set under
            // the same RPM test.
            if(PicardInstaller.RPMBuild() != true)
            {
                file = home+File.separator+theUninstallScriptName;
                Exec.runCommand(new String[] {"chmod", "0540", file});
            }
       }catch(Exception e){
            PicardInstallLogger.debug("Error setting file permission:" +e.getMessage());
        }
    }

    /**
     * A failed copy is only logged; permissions are set either way.
     */
    private void registerScripts()
    {
        String home = thePropertyList.getProperty("applicationDirectory", "");
        String src, dst;

        /* copy the startup script to its system location */
        src = home+File.separator+theStartupScriptName;
        dst = getFullStartScriptName();

        try
        {
            FileSystem.copyFile(src, dst);
        }catch(Exception e){
            PicardInstallLogger.debug("Error registering scripts:" +e.getMessage());
        }

        setFilePermissions();
    }

    /**
     * Changes into the target and returns the first line pwd prints there; on any exception the
     * target is returned unchanged, and an empty output file gives null.
     */
    private String resolveLinks(String pTarget)
    {
        String absolutePath = null;
        try
        {
            File fAresp = File.createTempFile("UPS", null);
            File fScript = File.createTempFile("UPS", null);

            FileOutputStream fOut = new FileOutputStream(fScript);
            OutputStreamWriter oWriter = new OutputStreamWriter(fOut);
            BufferedWriter bWriter = new BufferedWriter(oWriter);

            String cmdString = "cd "+shellQuote(pTarget)+"; pwd >"+fAresp.getCanonicalPath();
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

            absolutePath = bReader.readLine();

            bReader.close();
            isReader.close();
            fIn.close();

            fScript.delete();
            fAresp.delete();

        }catch(Exception e){
            PicardInstallLogger.debug("cd/pwd soft link resolution failed:" +e.getMessage());
            absolutePath = pTarget;
        }
        return(absolutePath);
    }
    /**
     * Same quoting as the Solaris class: single quotes around the value, each embedded quote
     * written as '\''.
     */
    private static String shellQuote(String pValue)
    {
        return("'"+pValue.replace("'", "'\\''")+"'");
    }

    /**
     * Returns field number pFieldCount, counted from 1, of a line split on runs of spaces and
     * tabs, or an empty string when there are fewer fields. foundSpace starts true so leading
     * blanks are skipped and the first word is field 1; for '/dev/dsk/c0t0d0s0 1000 400 500 45%
     * /opt', field 4 is 500 and field 6 is /opt.
     */
    protected String extractField(String pLine, int pFieldCount)
    {
        int currentField = 0;
        boolean foundSpace = true;
        char currentChar;
        String field = "";

        int length = pLine.length();

        for(int i = 0; i < length; i++)
        {
            currentChar = pLine.charAt(i);
            if((currentChar == ' ') || (currentChar == '\t'))
            {
                foundSpace = true;
            }
            else
            {
                if(foundSpace)
                {
                    foundSpace = false;
                    currentField++;
                }
                if(currentField == pFieldCount)
                {
                    /* append character to the field */
                    field += currentChar;
                }
            }
        }
        return(field);
    }

    /**
     * The temporary scripts are made executable here before they are run with sh -c; a chmod
     * failure is only logged, so the run that follows may then fail.
     */
    protected void makeExecutable(String pFilePath)
    {
        try
        {
            Exec.runCommand("/bin/chmod +x "+pFilePath+" >/dev/null");
       }catch(Exception e){
            PicardInstallLogger.debug("Unable to chmod:" +e.getMessage());
        }
    }

    /**
     * Script names are relative to applicationDirectory; the startup name is protected because the
     * Solaris subclass builds its path.
     */
    protected String theStartupScriptName="bin/startup";
    private String theShutdownScriptName="bin/shutdown";
    private String theNotifierScriptName="bin/notifier";
    private String theUninstallScriptName="bin/uninstall";
    /**
     * File name of the main uninstaller script, written directly in the install directory.
     */
    private String theJExpressUninstallScript="uninstallPowerChuteBusinessEditionAgent";
}
