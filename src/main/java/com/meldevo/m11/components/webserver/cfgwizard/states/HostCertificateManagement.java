/*
 * Wizard state for the host certificate page. It chooses the next page from the hyperconverged
 * support type in the vmware_details session object. HostMapping sends the wizard here only when
 * that object has a non-blank server IP, so the attribute is expected to be present when
 * doGetNextPage runs.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.HostCertificateManagementPage;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.userinterface.HyperconvergedSupport;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

/**
* HostCertificateManagement state class defines what page is loaded, where pages content is saved,
* and to which next page CfgWizard state machine should drive.
*/
public class HostCertificateManagement extends CfgWizardStateAPC
{
	private static final long serialVersionUID = 8440606278874434505L;

	/**
	 * Has no leading slash, matching the string HostMapping returns as its next page.
	 */
	public static final String URL = "HostCertificateManagement";

	public HostCertificateManagement()
	{
		id = URL;
	}

	@Override
	public CfgWizardPage doLoadPage(@NonNull final ServiceManager services)
	{
		return new HostCertificateManagementPage(services);
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services)
	{
		// Used for every other support type. For example, VXRAIL yields /VxRailConnection, while
		// an unlisted type keeps this value.
		String nextPage = "SwitchOutletGroup";

		final VMWareDetails vmwareDetails = (VMWareDetails) session.getAttribute("vmware_details");
		final HyperconvergedSupport hyperconvergedSupport = vmwareDetails.getHyperconvergedSupport();

		switch (hyperconvergedSupport)
		{
			case SIMPLIVITY:
				nextPage = "/SimpliVityConnection";
				break;
			case HYPERFLEX:
				nextPage = "/HyperFlexConnection";
				break;
			case VXRAIL:
				nextPage = "/VxRailConnection";
				break;
			default:
				break;
		}

		return nextPage;
	}

	@Override
	public boolean isABackPage()
	{
		return false;
	}
}
