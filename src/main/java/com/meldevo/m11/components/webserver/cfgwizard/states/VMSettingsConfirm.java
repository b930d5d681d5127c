/*
 * Shows the virtual-machine settings confirmation page and decides which shutdown step the wizard
 * goes to next.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.VMSettingsConfirmPage;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

/**
 * This state represents the VMSettingsConfirm page of the Config Wizard, and
 * "Next" from that page.
 *
 */

public class VMSettingsConfirm extends CfgWizardStateAPC {
	private static final long serialVersionUID = -758293339759376381L;
	public static final String URL = "/VMSettingsConfirm";

	public VMSettingsConfirm() {
		id = URL;
	}

	@Override
	public CfgWizardPage doLoadPage(ServiceManager p_Services) {
		CfgWizardPage v_Page = new VMSettingsConfirmPage(p_Services);
		v_Page.setAction(null);

		return v_Page;
	}

	@Override
	public String doGetNextPage(HttpSession p_Session, ServiceManager p_Service) {
		// In advanced shutdown mode each call reloads "advSettings" from the stored configuration,
		// replacing any setups already in the session, and moves to "/CfgGroupShutdown"; otherwise
		// the wizard continues with the shutdown options step at "/Misc".
		if (p_Service.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
			p_Session.setAttribute("advSettings",
					p_Service.getAdvancedSetupHelper().readUPSSetupsFromConfig());
			return "/CfgGroupShutdown";
		}
		return UPSShutdownConfiguration.URL;
	}
}
