package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.HostNMCMappingPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.TargetHostSelectionPage;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
* HostMapping state class defines what page is loaded, where pages content is saved,
* and to which next page CfgWizard state machine should drive.
*/
public class HostMapping extends CfgWizardStateAPC
{
	private static final long serialVersionUID = 7523321018405867520L;

	public static final String URL = "/HostMapping";

	public HostMapping()
	{
		id = URL;
	}

	@Override
	public void setSessionValuesForPage(@NonNull final HttpSession session, @NonNull final ServiceManager services)
	{
		// Clears details from other hyperconverged flows so stale values are not shown on this
		// page.
		session.setAttribute("nutanix_details", null);
		session.setAttribute("simplivity_details", null);
		session.setAttribute("hyperflex_details", null);

		// Load mapped hosts page if we are in an advanced mode
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode())
		{
			session.setAttribute("HostNMCMappingPage", true);
		}
		else
		{
			session.setAttribute("TargetHostSelectionPage", true);
		}
	}

	@Override
	public CfgWizardPage doLoadPage(@NonNull final ServiceManager services)
	{
		CfgWizardPage page = null;
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode())
		{
			page = new HostNMCMappingPage(services);
		}
		else
		{
			page = new TargetHostSelectionPage(services);
		}
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(@NonNull final HttpSession session, @NonNull final ServiceManager services)
	{
		// Without an undo request or a known vCenter server address, the wizard skips host
		// certificates.
		String result = "SwitchOutletGroup";
		final VMWareDetails vmwareDetails = (VMWareDetails) session.getAttribute("vmware_details");
		// A reset request from doUpdateSession is consumed once here and reloads this page instead
		// of advancing.
		if (session.getAttribute("undo") != null)
		{
			session.removeAttribute("undo");
			result = "/HostMapping";
		}
		else if (vmwareDetails != null && !StringUtils.isBlank(vmwareDetails.getServerIp()))
		{
			result = "HostCertificateManagement";
		}

		return result;
	}

	@Override
	public void doUpdateSession(@NonNull final HttpSession session, @NonNull final HTTPServletParameterMap parameterMap, @NonNull final ServiceManager services)
	{
		// A reset only marks the session for reload; nothing is stored to config in that case.
		if (parameterMap.getString("reset") != null)
		{
			session.setAttribute("undo", "reset");
		}
		else
		{
			storeMappings(session, parameterMap, services);
		}
	}

	@Override
	public String doGetBackPage(@NonNull final HttpSession session, @NonNull final ServiceManager services)
	{
		return "/UPSLayout";
	}

	private void storeMappings(HttpSession session, HTTPServletParameterMap parameterMap, ServiceManager services)
	{
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode())
		{
			LinkedHashMap<String, MappedHost> mappedHosts = services.getWebServerUtils().readMappedHostsFromRequest(parameterMap);

			// Clearing the page flag before storing means a later step reloads the page only if
			// set again.
			session.setAttribute("HostNMCMappingPage", false);

			// Check vSAN configuration of each host
			if (services.getVirtualConfigurationManager().isESXi())
			{
				// On ESXi the vSAN check may return an altered map, which replaces the read one
				// before it is stored.
				mappedHosts = services.getVsanUtils().checkVsanConfigurationOfMappedHosts(mappedHosts);
			}
			session.setAttribute("mappedHosts", mappedHosts);
			services.getAdvancedSetupHelper().saveMappedHostsToConfig(mappedHosts);

			// Save HyperFlex CVM information
			if (services.getVirtualConfigurationManager().isHyperflex())
			{
				services.getHyperflexUtils().saveCvmDetailsToConfig(mappedHosts);
			}
		}
		else
		{
			List targetHosts = services.getWebServerUtils().readTargetHostSelectionFromRequest(parameterMap);

			session.setAttribute("TargetHostSelectionPage", false);

			// Check vSAN configuration of each host
			if (services.getVirtualConfigurationManager().isESXi())
			{
				// As above, the vSAN-checked list replaces the submitted one before saving.
				targetHosts = services.getVsanUtils().checkVsanConfigurationOfTargetHosts(targetHosts);
			}
			session.setAttribute("targetHosts", targetHosts);

			// Save target host information to config
			services.getWebServerUtils().saveTargetHostSelectionToConfig(targetHosts);

			// Save HyperFlex CVM information
			if (services.getVirtualConfigurationManager().isHyperflex())
			{
				services.getHyperflexUtils().saveCvmDetailsToConfig(targetHosts);
			}
		}

		// Set default VM settings
		setVMSettingsDefaultValues(session, services);
	}

	/**
	 * For managed hosts, sets the default VM settings depending on whether the selected hosts are part
	 * of a cluster, have vApps detected in their cluster, or are part of a vSAN cluster.
	 *
	 * @param session
	 * @param services
	 */
	private void setVMSettingsDefaultValues(HttpSession session, ServiceManager services)
	{
		if (services.getVirtualConfigurationManager().isManagedHost())
		{
			final Object vmSettings = session.getAttribute("VMSettings");
			// Without a VMSettings object in the session there is nothing to default, so the
			// method returns unchanged.
			if (!(vmSettings instanceof VMSettings))
			{
				return;
			}
			final VMSettings settings = (VMSettings) vmSettings;
			boolean clusterDetected = false;
			boolean vAppDetected = false;
			boolean vsanDetected = false;
			if (services.getHostSystemUtils().isVCenterManagedAdvancedMode())
			{
				// for VCenter Advanced mode check the HostSystems of mapped hosts
				if (session.getAttribute("mappedHosts") != null)
				{
					@SuppressWarnings("unchecked")
					Map<String, MappedHost> mappedHostMap = (Map<String, MappedHost>) session.getAttribute("mappedHosts");
					clusterDetected = services.getHostSystemUtils().isAnyHostPartOfCluster(mappedHostMap.keySet());
					vAppDetected = services.getHostSystemUtils().isAnyVAppDetectedInCluster(mappedHostMap.keySet());
					vsanDetected = services.getVsanUtils().isAnyMappedHostPartOfVsanCluster(mappedHostMap);
				}
			}
			else if (services.getVirtualConfigurationManager().isManagedESXi() && session.getAttribute("targetHosts") != null)
			{
				// for VCenter BasicMode or ESXiMode check the HostSystems of target hosts
				List targetHostList = (List) session.getAttribute("targetHosts");
				clusterDetected = services.getHostSystemUtils().isAnyHostPartOfCluster(targetHostList);
				vAppDetected = services.getHostSystemUtils().isAnyVAppDetectedInCluster(targetHostList);
				vsanDetected = services.getVsanUtils().isAnyTargetHostPartOfVsanCluster(targetHostList);
			}
			// Detection flags stay false when no hosts were found, so neither sorting step turns
			// any setting on.
			clusterHACSorting(settings, clusterDetected, vAppDetected);
			clusterVirtualizationSorting(services, settings, vsanDetected);
		}
	}

	/**
	 * Checking if cluster was detected. If so, guest VM/vApp shutdown is enabled,
	 * and forced vApp shutdown too if a vApp was detected.
	 *
	 * @param clusterDetected
	 * @param vAppDetected
	 * @param settings
	 */
	private void clusterHACSorting(VMSettings settings, boolean clusterDetected, boolean vAppDetected)
	{
		// Settings are only switched on here, never off; vApp forced shutdown needs a cluster as
		// well.
		if (clusterDetected)
		{
			settings.setGuestVMVAppShutdownEnabled(true);
			if (vAppDetected)
			{
				settings.setForcevAppShutdownEnabled(true);
			}
		}
	}

	/**
	 * Checks if this is an HCI or SimpliVity system, or if one or more of the selected hosts are in a vSAN cluster.
	 * If so, the host maintenance mode delay settings are applied.
	 *
	 * @param services
	 * @param vSANDetected
	 * @param settings
	 */
	private void clusterVirtualizationSorting(ServiceManager services, VMSettings settings, boolean vSANDetected)
	{
		if (services.getVirtualConfigurationManager().isHCISystem() || vSANDetected || services.getVirtualConfigurationManager().isSimplivity())
		{
			// Defaults apply when the config keys are absent: delay enabled, with a 240 timeout.
			final boolean enableMaintenanceMode = services.getConfigurationManager().getBoolean("HostConfigSettings", "delay_maintenance_mode", true);
			final int delayTimeout = services.getConfigurationManager().getInt("HostConfigSettings", "delay_maintenance_mode_timeout", 240);
			// Maintenance mode is always delayed until the config wizard has been completed
			if (!services.getVirtualConfigurationManager().isConfigWizardComplete())
			{
				settings.setHostMaintenanceModeDelayed(true);
			}
			else
			{
				settings.setHostMaintenanceModeDelayed(enableMaintenanceMode);
			}
			settings.setHostMaintenanceModeTimeout(delayTimeout);
		}
	}
}
