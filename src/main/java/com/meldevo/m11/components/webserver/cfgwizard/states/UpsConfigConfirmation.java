/*
 * Shows the confirmation page before the UPS connection step and always continues to UpsConnect.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P07ConfirmPage;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

/**
 * This state represents the P07Confirmation page of the Config Wizard, and "Next" from that page.
 *
 */

public class UpsConfigConfirmation extends CfgWizardStateAPC
{
	private static final long serialVersionUID = 476385707424520779L;
	public static final String URL = "/UpsConfigConfirmation";

	public UpsConfigConfirmation()
	{
		id = URL;
	}

    @Override
    public CfgWizardPage doLoadPage(@NonNull ServiceManager services)
    {
        // Every load discards all certificate chains held by the unverified certificate manager
        // before the page is built, so none carry over into this load.
        services.getUnverifiedCertificateManager().removeAllCertificateChains();
        CfgWizardPage v_Page = new P07ConfirmPage(services);
    	v_Page.setAction(null);
        return v_Page;
    }

	@Override
	public String doGetNextPage(HttpSession p_Session, ServiceManager p_Service)
	{
	    return UpsConnect.URL;
	}

}
