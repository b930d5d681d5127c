/*
 * Runs a command string through Exec.execCommand, logs the current user name and the result, and
 * returns the command's status.
 */
import com.valbeza.runtime.Exec;

public class CommandExecutor
{
    public static int execute(String command)
    {
        // Stays -1 when the command is null or when the call throws.
        int status = -1;
        String user = System.getProperty("user.name");
        OmahaInstallLogger.debug("Running command (" + command + ") as " + user);
        if (command != null)
        {
            try
            {
                status = Exec.execCommand(command);
            }
            catch (Exception e)
            {
                OmahaInstallLogger.error(e);
            }
        }
        OmahaInstallLogger.debug("Executing command: " + command + " returned " + status);
        return status;
    }
}
