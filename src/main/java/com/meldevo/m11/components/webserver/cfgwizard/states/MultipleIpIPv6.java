/*
 * Step reached from IPConfig when the network configuration value is "2". It stores the unicast
 * address and, if the multicast checkbox was ticked, also the multicast flag and address. It then
 * always continues to "/VirtStartNode".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P12MultipleIpPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class MultipleIpIPv6 extends CfgWizardStateAPC {

	private static final long serialVersionUID = 7961341773765231285L;
	
	public static final String URL = "/MultipleIpIPv6";
	
	public MultipleIpIPv6() {
		super();
		this.id = MultipleIpIPv6.URL;
	}

	@Override
	public CfgWizardPage doLoadPage(ServiceManager services) {
		final CfgWizardPage page = new P12MultipleIpPage(services);
		page.setAction(null);
		return page;
	}
	
	@Override
	public void doUpdateSession(HttpSession session,
			HTTPServletParameterMap parameterMap) {
		String unicastAddr = parameterMap.getString(Setting.UnicastAddress.toString());
		session.setAttribute(Setting.UnicastAddress.toString(), unicastAddr);
		// The checkbox counts as ticked only when its value is "on", compared without regard to
		// case. Null or any other value means off.
		boolean multicast = StringUtils.equalsIgnoreCase(parameterMap
				.getString("multicast"), "on");
		// When multicast is off nothing is removed, so a "multicast" flag and multicast address
		// stored by an earlier submit remain in the session.
		if (multicast) {
			session.setAttribute("multicast", multicast);
			String multicastAddr = parameterMap.getString(Setting.MulticastAddress.toString());
			session.setAttribute(Setting.MulticastAddress.toString(), multicastAddr);
		}
	}

	@Override
	public String doGetNextPage(HttpSession session, ServiceManager services) {
		return "/VirtStartNode";
	}
	
}
