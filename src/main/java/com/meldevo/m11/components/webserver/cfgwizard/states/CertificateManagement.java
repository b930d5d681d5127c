package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.CertificateManagementPage;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

/**
* CertificateManagement state class defines what page is loaded, where pages content is saved,
* and to which next page CfgWizard state machine should drive.
*/
public class CertificateManagement extends CfgWizardStateAPC
{
	private static final long serialVersionUID = -6885051528296805957L;

	public static final String URL = "/CertificateManagement";

	public CertificateManagement()
	{
		id = URL;
	}

	@Override
	public CfgWizardPage doLoadPage(@NonNull final ServiceManager services)
	{
		return new CertificateManagementPage(services);
	}

	@Override
	public String doGetNextPage(@NonNull final HttpSession session, @NonNull final ServiceManager services)
	{
		// Always advances to UpsGroups; this page is excluded from Back navigation.
		return "/UpsGroups";
	}

	@Override
	public boolean isABackPage()
	{
		return false;
	}
}
