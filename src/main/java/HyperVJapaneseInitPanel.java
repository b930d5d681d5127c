/*
 * A wizard step that runs on entry without waiting for the user. It sends the wizard back to the
 * license page when returning from the requirements check, rejects unsupported platforms, switches
 * to silent mode when asked, and then advances. The lastPanel property is shared with the other
 * panels, and it is how this step tells a return visit from a first pass.
 */
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

public class HyperVJapaneseInitPanel extends WizardPanel
{
    private static final long serialVersionUID = 1854074892474508024L;

    /** Creates a new instance of HyperVJapaneseInitPanel */
    public HyperVJapaneseInitPanel(PropertyList props)
    {
        super(props);
    }

    public synchronized void enter ()
    {
        String last_panel   = "OmahaCheckRequirementsPanel";

        // Holds the name of the panel recorded before this one. A missing property reads as an
        // empty string, so the first pass never matches the literal above.
        String current_panel =getPropertyList().getProperty("lastPanel", "");
        // Records this panel under the name getName returns, overwriting the value just read.
        getPropertyList().setProperty("lastPanel", "OmahaInitPanel");

        if (last_panel.compareTo(current_panel) == 0)
        {
            showPanel("LicensePanel");
            return;
        }

        if (!isSolaris() && !isLinux() && !isWindows() && !isMacOsX())
        {
            UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.PlatformNotSupportedMsg, OmahaResources.OK);
            abort();
        }
        else if (isWindows95() || isWindows98())
        {
            UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.PlatformNotSupportedMsg, OmahaResources.OK);
            abort();
        }
        if (OmahaInstallUtilities.isSilentInstall(this.getPropertyList()))
        {
            OmahaResources.setSilentInstall(true);
            // Load the response file used for silent installs.
            if (!OmahaResources.readSilentInstallConfigFile(getPropertyList()))
            {
                // We can not run in the background unless there is a resource file.
                abort();
            }
        }

        showNextPanel();
    }

    public boolean isNextButtonEnabled()
    {
        return false;
    }

    public boolean isPreviousButtonEnabled()
    {
        return false;
    }
    
    public String getName()
    {
        return "OmahaInitPanel";
    }
}
