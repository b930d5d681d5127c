import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Linux: the start script goes in /etc/rc.d/init.d (where the requirements and directory panels
 * look for an earlier install) and free disk space comes from df.
 */
class PicardLinuxPlatform extends PicardUnixPlatform
{
    PicardLinuxPlatform(PropertyList pPropertyList)
    {
        super(pPropertyList);
    }

    protected String getFullStartScriptName()
    {
        return("/etc/rc.d/init.d/PBEAgent");
    }

    /**
     * Writes the start script (start and stop, the pid in /etc/pbeagent.pid) into the install
     * folder; registerScripts copies it to its system place.
     */
    public void createStartupScript()
    {
        String home = thePropertyList.getProperty("applicationDirectory", "");
        String javaCmd = System.getProperty("java.home") + File.separator + "bin/java";
        String upsPort = PicardInstaller.configuration.getUpsPort();

        try
        {
            // A failed write is only logged, and the install goes on without a start script.
            PrintWriter p = new PrintWriter(new FileOutputStream(home + File.separator + theStartupScriptName));
            p.println("#!/bin/sh");
            p.println("case \"$1\" in");
            p.println("start)");
            // kill -0 only tests that the recorded process is still alive, so a pid file left by a
            // crashed run does not block a new start.
            p.println("\tif [ -f /etc/pbeagent.pid ] && kill -0 `cat /etc/pbeagent.pid` 2>/dev/null");
            p.println("\tthen");
            p.println("\t\techo " + PicardResources.UnixPlatformProcessAlreadyStartedError);
            p.println("\telse");
            // Single quotes keep spaces in the folder name. Each quote inside it becomes '\'' to
            // close the quoting, escape the quote and reopen.
            p.println("\t\tcd '" + home.replace("'", "'\\''") + "'");
            p.println("\t\t" + javaCmd + " -Dpicard.main.thread=blocking -DSERIAL_PORT_LIST=" + upsPort
                      + " -classpath './lib/*' com.meldevo.m11.application.PicardApplication xml 2>/dev/null 1>/dev/null &");
            // $! is the pid of the java process just put in the background, which stop reads back.
            p.println("\t\techo $! >/etc/pbeagent.pid");
            p.println("\tfi");
            p.println("\t;;");
            p.println("stop)");
            p.println("\tkill `cat /etc/pbeagent.pid 2>/dev/null` 1>/dev/null 2>/dev/null");
            p.println("\trm -f /etc/pbeagent.pid");
            p.println("\t;;");
            p.println("*)");
            p.println("\techo \"Usage $0 {start|stop}\"");
            p.println("\texit 1");
            p.println("\t;;");
            p.println("esac");
            p.close();
        }
        catch (Exception e)
        {
            PicardInstallLogger.debug("Unable to create startup script:" + e.getMessage());
        }
    }

    /**
     * The available bytes df gives for the longest mount point that the folder's path starts
     * with (field 6 the mount point, field 4 the available kilobytes), so a folder still to be
     * made counts on the mount it will be made on.
     */
    public long resolveDiskFree(String pDirectory)
    {
        long space = 0;
        int biggestMatch = 0;
        try
        {
            // -P keeps each file system on one line with fixed columns, and -k gives sizes in
            // 1024-byte blocks.
            Process df = Runtime.getRuntime().exec(new String[] {"df", "-kP"});
            BufferedReader in = new BufferedReader(new InputStreamReader(df.getInputStream()));
            // Skips the header line.
            in.readLine();
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                String mount = extractField(line, 6);
                // The longest matching mount point wins: for /opt/pcns, with / and /opt mounted,
                // /opt counts.
                if (pDirectory.startsWith(mount) && mount.length() > biggestMatch)
                {
                    biggestMatch = mount.length();
                    // Kilobytes become bytes: 2048 available gives 2097152.
                    space = Long.parseLong(extractField(line, 4)) * 1024;
                }
            }
            in.close();
            // The output is read to the end before waiting, so df cannot block on a full pipe.
            df.waitFor();
        }
        catch (Exception e)
        {
            PicardInstallLogger.debug("df data extraction failed:" + e.getMessage());
        }
        // The result is 0 when df fails or no mount point matches.
        return(space);
    }

    public void installRS232()
    {
    }

    public void removeRS232()
    {
    }
}
