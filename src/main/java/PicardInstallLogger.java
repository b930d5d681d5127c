import com.valbeza.JExpress.Installer.CustomInstaller;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * The installer's debug log: install.log in the installer's temporary folder, which the
 * configuring and registration panels copy into the install folder at the end.
 */
class PicardInstallLogger
{
    /**
     * Synchronized so messages from several threads do not interleave. The file is opened for
     * append and closed again on every message.
     */
    static synchronized void debug(String aMessage)
    {
        String dir = null;
        try
        {
            dir = CustomInstaller.getTempDirectory();
        }
        catch (Exception e)
        {
            // no installer running
        }
        if (dir == null || dir.length() == 0)
        {
            // Outside the installer, the log goes to the system temporary folder.
            dir = System.getProperty("java.io.tmpdir");
        }
        try
        {
            PrintWriter p = new PrintWriter(new FileWriter(new File(dir, "install.log"), true));
            p.println(aMessage);
            p.close();
        }
        catch (Exception e)
        {
            // If the log cannot be written, the message goes to standard error instead.
            System.err.println(aMessage);
        }
    }
}
