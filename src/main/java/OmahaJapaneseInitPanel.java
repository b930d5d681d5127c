import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

public class OmahaJapaneseInitPanel extends WizardPanel {
	
	private static final long serialVersionUID = -3193969397122622136L;

	/**
	 * Creates the panel.
	 * @param propList  properties that will float between panels.
	 */
	public OmahaJapaneseInitPanel(PropertyList propList)
	{
		super(propList);
	}

	/**
	 * Checks the platform, silent install settings and blocking
	 * virtualization software, then moves on to the next panel.
	 */
	@Override
	public synchronized void enter()
	{
		String checkRequirId="OmahaCheckRequirementsPanel";
		String lastPanel = getPropertyList().getProperty("lastPanel", "");

		// Records this panel so later panels can tell where the wizard came from.
		getPropertyList().setProperty("lastPanel", "OmahaInitPanel");
		
		//if this is the next application in the state machine chain
		//then don't validate the OS, path etc.
        if(checkRequirId.compareTo(lastPanel) == 0)
        {
            showPanel("LicensePanel");
            return;
        }
        //If this is a platform we don't support then quit
    	if (!isSolaris() && !isLinux() && !isWindows() && !isMacOsX()){
    		UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.PlatformNotSupportedMsg, OmahaResources.OK);
    		abort();
            }
    	else if(isWindows95() || isWindows98()){
    		UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.PlatformNotSupportedMsg, OmahaResources.OK);
    		abort();
    	}
  		
		
		// Silent mode is set before the block checks below so they can suppress their popups.
		if (OmahaInstallUtilities.isSilentInstall(getPropertyList())) {
			OmahaResources.setSilentInstall(true);

			// Read in configuration parameters
			if(!OmahaResources.readSilentInstallConfigFile(getPropertyList())) {
				// TODO: Make an English message for this and translate
				abort();
			}
		}

		// With Hyper-V present the install stops; a popup is shown only when not silent, and the
		// fatal log always runs.
		if (isHyperVInstalled()) {
			if (OmahaResources.isSilentInstall() == false) {
				 UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.HyperVBlockMsg, OmahaResources.OK);
			}
			OmahaResources.logFatalError(OmahaResources.HyperVBlockMsg, 11);
			abort();
		}
		// Any of three VMware service registry keys blocks the install the same way.
		if (isVMwareInstalled()) {
			if (OmahaResources.isSilentInstall() == false) {
				 UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.VMwareBlockMsg, OmahaResources.OK);
			}
			OmahaResources.logFatalError(OmahaResources.VMwareBlockMsg, 11);
			abort();
		}

		showNextPanel();
	}
	


	@Override
	public boolean isNextButtonEnabled()
	{
		// The panel moves on by itself from enter(), so Next is never offered.
		return false;
	}

	@Override
	public boolean isPreviousButtonEnabled()
	{
		return false;
	}
	
	@Override
	public String getName()
	{
		return "OmahaInitPanel";
	}
	
	/**
	 * Detection reads the Windows registry, so other platforms always report false.
	 */
	private boolean isHyperVInstalled() {
		boolean isHyperVInstalled = false;
		if (isWindows()) {
	        String kHyperVService = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\vmms";
	        if (WindowsRegistry.exists(kHyperVService)) {
	        	isHyperVInstalled = true;
	        }
		}
		
		return isHyperVInstalled;
	}

	private boolean isVMwareInstalled() {
		boolean isVMwareInstalled = false;
		if (isWindows()) {
	        String vmAuthdService = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\VMAuthdService";
	        String hostdService = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\VMwareHostd";
	        String webAccessService = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\VMwareServerWebAccess";

	        if (WindowsRegistry.exists(vmAuthdService) || WindowsRegistry.exists(hostdService) || WindowsRegistry.exists(webAccessService)) {
	        	isVMwareInstalled = true;
	        }
		}
		
		return isVMwareInstalled;
	}
	
}
