import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Base class of the installer's platforms (Linux, Solaris, NetWare, Windows): what the panels ask
 * of the machine, and the install steps after the files are copied. configureSystem runs the
 * platform's install and adds its remove commands to the uninstall record the wizard wrote.
 */
abstract class PicardPlatform
{
    /** The installer's properties; applicationDirectory names the install folder. */
    protected PropertyList thePropertyList;

    PicardPlatform(PropertyList pPropertyList)
    {
        thePropertyList = pPropertyList;
    }

    public abstract void RunRegistrationProgram();

    public abstract boolean stopService();

    public abstract boolean startService();

    public abstract void installRS232();

    public abstract void removeRS232();

    public abstract boolean isRoot();

    /** Free space in bytes where pTarget is or would be. */
    public abstract long getDiskSpace(String pTarget);

    /** The browser that opens the registration page; none by default. */
    protected String getBrowser()
    {
        return(null);
    }

    /**
     * Runs the platform's install steps, then appends its remove commands (one line each,
     * "delfile", a tab and a path, or a bare command) to the uninstall record.
     */
    public void configureSystem()
    {
        // The platform's install steps run first and are not undone when the record below is
        // missing.
        install();

        Vector commands = new Vector();
        addRemoveCommands(commands);

        String home = thePropertyList.getProperty("applicationDirectory", "");
        // The record is the one the wizard wrote under JExpress/uninstaller in the install folder.
        File record = new File(home, "JExpress" + File.separator + "uninstaller" + File.separator + "uninstall");
        if(!record.exists())
        {
            PicardInstallLogger.debug("No uninstall record: " + record.getPath());
            return;
        }
        try
        {
            // The file is opened for append, so the wizard's own entries are kept and these lines
            // follow them.
            PrintWriter p = new PrintWriter(new FileWriter(record, true));
            for(int i = 0; i < commands.size(); i++)
            {
                p.println(commands.elementAt(i));
            }
            p.close();
        }catch(Exception e){
            PicardInstallLogger.debug("Unable to add remove commands:" + e.getMessage());
        }
    }

    /**
     * Makes the install folder and its bin folder, where the platforms write their scripts.
     */
    protected void install()
    {
        String home = thePropertyList.getProperty("applicationDirectory", "");
        // mkdirs also makes the install folder itself. An existing folder causes no error, as the
        // result is not checked.
        new File(home, "bin").mkdirs();
    }

    /**
     * The files the installer writes beside the payload: the configuration, its backup and the
     * install log.
     */
    protected void addRemoveCommands(Vector pVector)
    {
        String home = thePropertyList.getProperty("applicationDirectory", "");
        // Each entry is "delfile", a tab and the full path in the install folder.
        pVector.add("delfile" + "\t" + home + File.separator + "m11.cfg");
        pVector.add("delfile" + "\t" + home + File.separator + "m11.bak");
        pVector.add("delfile" + "\t" + home + File.separator + "install.log");
    }
}
