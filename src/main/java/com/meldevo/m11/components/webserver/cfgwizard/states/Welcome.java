/*
 * First wizard step: it shows the welcome page, tells it whether the configuration wizard is
 * already complete, and always moves on to "/CEIP".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P01WelcomePage;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * Welcome state
 *
 */
@NoArgsConstructor
public class Welcome extends CfgWizardStateAPC {
	private static final long serialVersionUID = 1L;
	public static final String URL = "/Welcome";

	{
		id = URL;
	}

	@Override
	public CfgWizardPage doLoadPage(@NonNull ServiceManager services) {
		// The completion flag is read again on each page load, so the page follows the current
		// configuration state.
		CfgWizardPage page = new P01WelcomePage(services.getVirtualConfigurationManager().isConfigWizardComplete(), services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(HttpSession session, ServiceManager services) {
		// Next step is fixed, independent of session or services.
		return "/CEIP";
	}
}
