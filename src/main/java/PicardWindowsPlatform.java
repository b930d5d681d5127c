import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * Windows NT and 2000: the agent runs as the PowerChuteUpsManager service (the service whose
 * registry key the panels read), and the UPS's serial port is kept out of the boot's serial
 * mouse search (/NoSerialMice in C:\boot.ini).
 */
class PicardWindowsPlatform extends PicardPlatform
{
    private static final String kServiceName = "PowerChuteUpsManager";

    PicardWindowsPlatform(PropertyList pPropertyList)
    {
        super(pPropertyList);
    }

    /** No browser is named for Windows, so there is no page to open. */
    public void RunRegistrationProgram()
    {
    }

    public boolean stopService()
    {
        // True only when the command runs and exits with 0; a command that cannot start gives
        // false.
        return run("net stop " + kServiceName);
    }

    public boolean startService()
    {
        return run("net start " + kServiceName);
    }

    public void installRS232()
    {
    }

    public void removeRS232()
    {
    }

    /** An administrator may list the sessions ("net session" succeeds). */
    public boolean isRoot()
    {
        return run("net session");
    }

    public long getDiskSpace(String pTarget)
    {
        File f = new File(pTarget).getAbsoluteFile();
        // The target directory may not exist yet, so the nearest existing ancestor is measured.
        // For example, C:\Apps\New with no New gives the space of C:\Apps.
        while (f != null && !f.exists())
            f = f.getParentFile();
        // No existing ancestor means 0 bytes.
        return (f == null) ? 0 : f.getUsableSpace();
    }

    /** A UNC path (\\server\share) lies on a network drive. */
    boolean isNetworkDrive(String aPath)
    {
        // The Java literal "\\\\" is two backslashes.
        return aPath.startsWith("\\\\");
    }

    protected void install()
    {
        super.install();
        File boot = new File("C:\\boot.ini");
        String port = PicardInstaller.configuration.getUpsPort();
        // boot.ini is changed only when it exists and a UPS port is configured; a failure is
        // logged and the install goes on.
        if (boot.exists() && port != null)
        {
            try
            {
                new PicardBootIni(boot).addComPort(port);
            }
            catch (Exception e)
            {
                PicardInstallLogger.debug("Unable to update boot.ini:" + e.getMessage());
            }
        }
    }

    private static boolean run(String aCommand)
    {
        try
        {
            return Runtime.getRuntime().exec(aCommand).waitFor() == 0;
        }
        catch (Exception e)
        {
            PicardInstallLogger.debug("Unable to run " + aCommand + ": " + e.getMessage());
            return false;
        }
    }
}
