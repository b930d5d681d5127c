package com.meldevo.pcns.silentconfig;

import com.meldevo.m11.components.webserver.util.CfgWizardHelper;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HyperVSilentInstall extends SilentConfig
{
	private static final Logger logger = LogManager.getLogger(HyperVSilentInstall.class);
	//Hyper-V Data
	private final String SCVMMSERVER_ADDRESS = "SCVMMSERVER_ADDRESS";
	public static final String CONFIGURATION_MODE = "CONFIGURATION_MODE";

	public void executeHyperVVirtualizationFeatures()
	{
		String tmp = getConfigProperty(CONFIGURATION_MODE);
		// Computed before the mode is validated; it is only used once tmp is known to be Managed
		// or Unmanaged.
		boolean managed = "Managed".equalsIgnoreCase(tmp);

		//check for a valid configuration mode
		if (!("Managed".equalsIgnoreCase(tmp) || "Unmanaged".equalsIgnoreCase(tmp)))
		{
			//Invalid value entered for Configuration Mode!
			System.out.println(messages.getString("invalid.value", new Object[] { CONFIGURATION_MODE }));
			// Code 62 marks a bad configuration mode; code 61 is used for every SCVMM server
			// failure below.
			abort(62);
		}
		else
		{
			// The mode is stored exactly as entered, with its case preserved.
			config.setProperty ("HostDetails", "ConfigurationMode", tmp);
	
			//is there a host?
			if ("Managed".equalsIgnoreCase(tmp))
			{
				//for Hyper V, there is only the SCVMM Server!
				tmp = getConfigProperty(SCVMMSERVER_ADDRESS);
				if ((tmp == null) || (tmp.isEmpty()))
				{
					//invalid scvmm server host name
					System.out.println(messages.getString("connect.scvmm.badhostname", new Object[] { tmp }));
					abort(61);
				}
				else
				{
					// Result 0 means the host could not be reached and -1 means access was denied.
					// Any other value is accepted, and the server is stored.
					Integer iResult = ServiceManager.getInstance().getHyperVUtils().isServerAvailable(tmp);
					if (iResult.intValue() == 0)
					{
						//Cannot Connect to SCVMM Host: host
						System.out.println(messages.getString("connect.scvmm.hostfailure", new Object[] { tmp }));
						abort(61);
					}
					else if (iResult.intValue() == -1)
					{
						//Access not given to SCVMM Host: host
						System.out.println(messages.getString("connect.scvmm.accessdenied", new Object[] { tmp }));
						abort(61);
					}
					else
						config.setProperty ("HostDetails", "Server", tmp);
				}
			}
			
			// Runs in both modes. Unmanaged mode skips the server check and only writes the
			// defaults.
			saveVirtualizationParametersToConfiguration("HostConfigSettings", managed) ;
			
		}
	}

	/**
	 * Method to put the Virtualization Section Data to Configuration
	 * @param theSection
	 * @param managed - Parameter considered is isManaged - If true then Managed Else Unmanaged
	 */
	private void saveVirtualizationParametersToConfiguration(String theSection, boolean managed)
	{
		if (managed)
		{
			// Managed mode gets the host maintenance and shutdown defaults; unmanaged mode gets
			// the guest VM and cluster defaults.
			createProperty(theSection, "enable_host_maintenance", false);

			//host_maintenance_duration = 180
			createProperty(theSection, "host_maintenance_duration", 180);

			createProperty(theSection, "enable_host_shutdown", false);
			CfgWizardHelper.addExecuteCommandFileAfterHostShutdownToConfig(config);
		}
		else
		{
			createProperty(theSection, "enable_guest_vm_migration", false);

			createProperty(theSection, "guest_vm_migration_duration", 120);

			createProperty(theSection, "enable_guest_vm_vapp_shutdown", false);

			//guest_vm_vapp_shutdown_duration = 120
			createProperty(theSection, "guest_vm_vapp_shutdown_duration", 120);

			createProperty(theSection, "enable_guest_vm_vapp_startup", false);

			//guest_vm_vapp_startup_duration = 120
			createProperty(theSection, "guest_vm_vapp_startup_duration", 120);

			createProperty(theSection, "custom_target_hosts", "");

			createProperty(theSection, "enable_custom_target_vm_migration", false);

			createProperty(theSection, "enable_hvstopcluster", false);

			createProperty(theSection, "hvstartcluster_duration", 120);
			
			createProperty(theSection, "hvstopcluster_duration", 120);		
		}
	}
	/**
	 * Method to put value only when the corresponding (section,key) does not exist
	 * @param theSection
	 * @param key
	 * @param Value
	 */
	private void createProperty(String theSection, String key, Object Value)
	{
		// Never overwrites an existing value, so a rerun keeps settings that are already present.
		if (!config.containsKey(theSection, key))
			config.setProperty(theSection, key, Value);
	}
	private Boolean getValue(String theParam)
	{
		// Only "YES", in any case, gives true; null and every other value give false.
		Boolean retVal = false;

		if ("YES".equalsIgnoreCase(theParam))
			retVal = true;

		return retVal;
	}
}
