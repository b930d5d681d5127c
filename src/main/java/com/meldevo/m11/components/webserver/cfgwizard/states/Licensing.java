/*
 * First licensing step: it shows the licensing page, reports that it is not a back page, and
 * always continues to the licensing details step.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.LicensingPage;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

public class Licensing extends CfgWizardStateAPC {

	private static final long serialVersionUID = 2690334717416233528L;
	public static final String URL = "/Licensing";
	
	public Licensing() {
		super();
		this.id = Licensing.URL;
	}

	@Override
	public CfgWizardPage doLoadPage(final ServiceManager services) {
		return new LicensingPage(services);
	}

	@Override
	public boolean isABackPage() {
		return false;
	}
	
	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services) {
		// The successor is fixed; the branching by hypervisor type happens in LicensingDetails.
		String page = LicensingDetails.URL;
		return page;
	}
}
