/*
 * Wizard state for the group shutdown page. It loads a CfgGroupsShutdownPage, always moves forward
 * to the finish state, and picks its back target from the virtualization type. When the posted
 * form carries upsRequired, the UPS setup list kept in the session under advSettings is first
 * updated from the request and then written to config.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.CfgGroupsShutdownPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import java.util.List;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

/**
* CfgGroupShutdown state class defines what page is loaded, where content is saved, and which next page
* CfgWizard state machine should drive.
*/
public class CfgGroupShutdown extends CfgWizardStateAPC
{
	private static final long serialVersionUID = -3454502763341895445L;

	public static final String URL = "/CfgGroupShutdown";

	public CfgGroupShutdown()
	{
		id = URL;
	}

	@Override
	public CfgWizardPage doLoadPage(ServiceManager services)
	{
		final CfgWizardPage page = new CfgGroupsShutdownPage(services);

		page.setAction(null);

		return page;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services)
	{
		return FinalState.URL;
	}

	@Override
	public String doGetBackPage(@NonNull final HttpSession session, @NonNull final ServiceManager services)
	{
		// Default back target. Managed hosts, Hyper-V and Nutanix AHV return to
		// /VMSettingsSelection instead, so a Hyper-V setup going back skips the UPS layout page.
		String returnState = "/UPSLayout";
		final VirtualConfigurationManager vcm = services.getVirtualConfigurationManager();
		if (vcm.isManagedHost() || vcm.isHyperV() || vcm.isNutanixAHV())
		{
			returnState = "/VMSettingsSelection";
		}
		return returnState;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void doUpdateSession(@NonNull final HttpSession session, @NonNull final HTTPServletParameterMap parameterMap, @NonNull final ServiceManager services)
	{
		// Without upsRequired in the request nothing is stored, and session and config stay as
		// they were.
		if (parameterMap.get("upsRequired") != null)
		{
			final List items = (List) session.getAttribute("advSettings");
			// Posted values go into the session list first so that the following save writes them
			// to config.
			services.getAdvancedSetupHelper().storeUPSSetupRequestValues(items, parameterMap);
			services.getAdvancedSetupHelper().saveUPSSetupsToConfig(items);
		}
	}
}
