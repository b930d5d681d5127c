package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.CEIPPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
* CEIP state class defines what page is loaded, where pages content is saved, and which next page CfgWizard state machine should drive to.
*/
public class CEIP extends CfgWizardStateAPC
{
	private static final long serialVersionUID = 6388525404798457267L;

	public static final String URL = "/CEIP";

	public CEIP()
	{
		id = URL;
	}

	@Override
	public CfgWizardPage doLoadPage(final ServiceManager services)
	{
		final CfgWizardPage page = new CEIPPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services)
	{
		// CEIP always advances to IPConfig, regardless of session state.
		return "/IPConfig";
	}

	@Override
	public void doUpdateSession(final HttpSession session, final HTTPServletParameterMap parameterMap, final ServiceManager services)
	{
		// A missing parameter means the checkbox was left unticked, since browsers omit unchecked
		// boxes; consent is then withdrawn.
		final String value = parameterMap.getString("CEIPEnabled");
		if (value != null)
		{
			// Only the literal CHECKED value, in any case, counts as consent; any other submitted
			// text is treated as a refusal.
			final boolean enableAnalytics = StringUtils.equalsIgnoreCase(CHECKED, value);
			services.getAnalyticsService().doCEIPConsent(enableAnalytics);
		}
		// No, checkbox is not set
		else
		{
			services.getAnalyticsService().doCEIPConsent(false);
		}
	}
}
