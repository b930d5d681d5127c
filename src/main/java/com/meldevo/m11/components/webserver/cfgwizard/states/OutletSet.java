/*
 * Outlet group setting step, reached from SwitchOutletGroup and SwitchOutletGroupStartNode when
 * switched outlet groups apply. Forward always goes to "/VMSettingsStartNode".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P10SOutletGroupSetPage;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

public class OutletSet extends CfgWizardStateAPC {
	private static final long serialVersionUID = 2808299018027112079L;

	public static final String URL = "/OutletSet";

	public OutletSet() {
		super();
		this.id = OutletSet.URL;
	}

	@Override
	public CfgWizardPage doLoadPage(final ServiceManager services) {
		CfgWizardPage page = new P10SOutletGroupSetPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services) {
		return "/VMSettingsStartNode";
	}
	
	@Override
	public String doGetBackPage(final @NonNull HttpSession session, final @NonNull ServiceManager services) {
		// The back target is fixed, as in SwitchOutletGroup, so Back leads to "/UPSLayout"
		// whichever route reached this page.
		return "/UPSLayout";
	}
}
