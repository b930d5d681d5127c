/*
 * Last wizard state. It turns the posted check-for-updates checkbox into a Boolean session value.
 * When the session is applied, it marks the wizard complete, writes that value as the auto-update
 * setting and may enable SNMP update notices. doUpdateSession must run before
 * doApplySessionToApplication for the user's choice to count; otherwise auto-update is written as
 * false.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P99FinalPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.M11DataSourceAccessor;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

/**
* FinalState state class defines what page is loaded, where content is saved, and which next page
* CfgWizard state machine should drive.
*/
public class FinalState extends CfgWizardStateAPC
{
	private static final long serialVersionUID = 6533698674142098069L;

	/**
	 * Session key shared by doUpdateSession, which writes it, and doApplySessionToApplication,
	 * which reads it.
	 */
	private static final String UPDATE_VALUE = "updateValue";

	public static final String URL = "/Finish";

	public FinalState()
	{
		id = URL;
	}

	@Override
	public CfgWizardPage doLoadPage(ServiceManager services)
	{
		final CfgWizardPage page = new P99FinalPage(services);

		page.setAction(null);

		return page;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services)
	{
		return "exitWizard";
	}

	@Override
	public void doUpdateSession(@NonNull final HttpSession session, @NonNull final HTTPServletParameterMap parameterMap)
	{
		final String checkBox = parameterMap.getString(Setting.CheckUpdates.toString());
		// Only a value equal to CHECKED, ignoring case, turns updates on: "ON" gives TRUE, while a
		// missing box or "off" gives FALSE.
		if ((checkBox == null) || !CHECKED.equalsIgnoreCase(checkBox))
		{
			session.setAttribute(UPDATE_VALUE, Boolean.FALSE);
		}
		else
		{
			session.setAttribute(UPDATE_VALUE, Boolean.TRUE);
		}
	}

	@Override
	public void doApplySessionToApplication(@NonNull final HttpSession session, @NonNull final ServiceManager services, final M11DataSourceAccessor dataSourceAccessor)
	{
		Boolean updateValue = (Boolean) session.getAttribute(UPDATE_VALUE);

		if (updateValue == null)
		{
			updateValue = Boolean.FALSE;
		}

		var vcm = services.getVirtualConfigurationManager();
		// Once this is set, HostMapping's maintenance-mode defaults stop forcing a delay and
		// follow the configured value.
		vcm.setConfigWizardComplete();

		dataSourceAccessor.set(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId(), updateValue);

		// If auto updates are enabled, and the disc port is known, set the
		// UpdateAvailable_Enabled value to true.
		if (updateValue && services.getConfigurationManager().containsKey("SNMP", "SNMP_DiscoveryPort"))
		{
			// Set only when auto-update is on and SNMP_DiscoveryPort exists; an existing true
			// value is never cleared here.
			services.getConfigurationManager().setProperty("SNMP", "UpdateAvailable_Enabled", true);
		}
		services.getAnalyticsService().doAsyncUpdateUser();
	}
}
