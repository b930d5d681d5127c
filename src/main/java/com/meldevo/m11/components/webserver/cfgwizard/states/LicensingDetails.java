/*
 * Licensing details step whose next page depends on the hypervisor type from the virtual
 * configuration manager. The types are checked in the order ESXi, Hyper-V, Nutanix AHV, with
 * "/UPSLayout" as the fallback.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.LicensingDetailsPage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import javax.servlet.http.HttpSession;

public class LicensingDetails extends CfgWizardStateAPC {

	private static final long serialVersionUID = 2690334528416233528L;
	public static final String URL = "/LicensingDetails";
	
	public LicensingDetails() {
		super();
		this.id = LicensingDetails.URL;
	}

	@Override
	public CfgWizardPage doLoadPage(final ServiceManager services) {
		final CfgWizardPage page = new LicensingDetailsPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services) {
		final VirtualConfigurationManager virtConfig = services.getVirtualConfigurationManager();
		
		// This value is set by an earlier step and only read in the ESXi branch.
		final Integer esxiConfig = (Integer)session.getAttribute("ESXIConfiguration");

		String page;
		if (virtConfig.isESXi()) {
			// In the ESXi branch, a stored value of 2 goes to "/VCenter" and any other value goes
			// to "/StandAloneHost". For example, a stored 1 leads to "/StandAloneHost".
			if (2 == esxiConfig.intValue())
				page = "/VCenter";
			else
				page = "/StandAloneHost";
		} else if (virtConfig.isHyperV())
			page = "/HyperVConfig";
		else if (virtConfig.isNutanixAHV())
			page = "/NutanixAHVConfig";
		else
			page = "/UPSLayout";
		
		return page;
	}

}
