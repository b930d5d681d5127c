/*
 * Wizard step where the user chooses the UPS network configuration. Submitting stores the choice
 * in the session. The next page depends on that choice and on how many local addresses the host
 * has.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P11IpConfigurationPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.IPUtils;

import java.net.InetAddress;

import javax.servlet.http.HttpSession;

public class IPConfig extends CfgWizardStateAPC {
	public static final String URL = "/IPConfig";

	public IPConfig() {
		super();
		this.id = IPConfig.URL;
	}
	
	@Override
	public CfgWizardPage doLoadPage(ServiceManager services) {
		final CfgWizardPage page = new P11IpConfigurationPage(services);
		page.setAction(null);
		return page;
	}
	
	@Override
	public String doGetNextPage(HttpSession session, ServiceManager services) {
		// The checks run in order. A stored value of "2" always goes to the IPv6 page. Otherwise
		// more than one local address goes to the IPv4 address choice. Only a host with a single
		// address gets its register IP set here.
		final String upsNetworkConfig = (String) session.getAttribute(Setting.UpsNetworkConfig.toString());
		if (Integer.toString(2).equals(upsNetworkConfig))
			return MultipleIpIPv6.URL;
		if (hasMultipleIPs())
			return MultipleIpIPv4.URL;
		InetAddress inetAddress = IPUtils.getLocalhostAddress();
		// If no local address is found, the register IP is stored as an empty string rather than
		// left unset.
		final String registerIp = (inetAddress != null ? inetAddress.getHostAddress() : "");
		session.setAttribute(Setting.RegisterIp.toString(), registerIp);
		return "/VirtStartNode";
	}
	
	protected boolean hasMultipleIPs() {
		return IPUtils.getLocalhostAddressCount() > 1;
	}
	
	@Override
	public void doUpdateSession(HttpSession session,
			HTTPServletParameterMap parameterMap) {
		String upsNetworkConfig = parameterMap.getString(Setting.UpsNetworkConfig.toString());
		Object currentUpsNetworkConfig = session.getAttribute(Setting.UpsNetworkConfig.toString());
		// A changed configuration drops any cached "ipAddresses" attribute so later pages do not
		// reuse it. Resubmitting the same value keeps it.
		if (!upsNetworkConfig.equals(currentUpsNetworkConfig)) {
			session.removeAttribute("ipAddresses");
		}
		session.setAttribute(Setting.UpsNetworkConfig.toString(), upsNetworkConfig);
	}
}
