/*
 * Step reached from IPConfig when the host has several local addresses and the network
 * configuration is not "2". The address the user picks is stored as the RegisterIp setting, and
 * the wizard continues to "/VirtStartNode".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P03MultipleIpPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

public class MultipleIpIPv4 extends CfgWizardStateAPC {

	private static final long serialVersionUID = -326153425055326035L;
	
	public static final String URL = "/MultipleIpIPv4";
	
	public MultipleIpIPv4() {
		super();
		this.id = MultipleIpIPv4.URL;
	}

	@Override
	public CfgWizardPage doLoadPage(ServiceManager services) {
		final CfgWizardPage page = new P03MultipleIpPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public void doUpdateSession(HttpSession session,
			HTTPServletParameterMap parameterMap) {
		String registerIp = parameterMap.getString(Setting.RegisterIp.toString());
		// This takes the place of the automatic choice IPConfig makes for single-address hosts, so
		// both routes to "/VirtStartNode" set RegisterIp first.
		session.setAttribute(Setting.RegisterIp.toString(), registerIp);
	}

	@Override
	public String doGetNextPage(HttpSession session, ServiceManager services) {
		return "/VirtStartNode";
	}
}
