/*
 * Wizard step that collects HyperFlex cluster login details. On submit it reads the user, password
 * and CVM address from the form, saves them through the service manager's HyperFlex utilities, and
 * puts the same object into the session under "hyperflex_details". After this step the wizard
 * always moves on to the "SwitchOutletGroup" decision node.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.HyperflexConnectionPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.hyperflex.HyperflexDetails;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HyperFlexConnection extends CfgWizardStateAPC {
	
	private static final long serialVersionUID = -365804636001000335L;
	
	private static final Logger logger = LogManager.getLogger(HyperFlexConnection.class);
	
	public HyperFlexConnection() {
		super();
		this.id = HyperFlexConnection.URL;
	}
	
	public static final String URL = "/HyperFlexConnection";

	@Override
	public void setSessionValuesForPage(final @NonNull HttpSession session,
			final @NonNull ServiceManager services) {
		HyperflexDetails details = (HyperflexDetails) session.getAttribute("hyperflex_details");
		session.setAttribute("hyperflex_details", details);
	}
	
	@Override
	public CfgWizardPage doLoadPage(final @NonNull ServiceManager services) {
		final CfgWizardPage page = new HyperflexConnectionPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(final @NonNull HttpSession session, final @NonNull ServiceManager services) {
		// The returned name has no leading slash and equals SwitchOutletGroupStartNode.URL, so it
		// leads to that decision node rather than to a page.
		return "SwitchOutletGroup";
	}
	
	@Override
	public void doUpdateSession(final @NonNull HttpSession session, final @NonNull HTTPServletParameterMap parameterMap, final @NonNull ServiceManager services) {
		// StringUtils.trim returns null for a null parameter, so a form without the user field
		// skips saving. A whitespace-only user trims to "" and is still saved.
		final String user = StringUtils.trim(parameterMap.getString("hyperflex_user"));
		if ( user == null) {
			logger.debug("storeHyperflexClusterDetails() - Hyperflex Details from Page has no user set, not saving");
			return;
		}
		final String pass = parameterMap.getString("hyperflex_password");
		final String hyperflexCvm = parameterMap.getString("hyperflex_cvm");
		// Port, version and cluster name are not collected by this page and reach HyperflexDetails
		// as null.
		final String port = null;
		final String version = null;
		final String hyperflexName = null;
		logger.debug("storeHyperflexClusterDetails() - Hyperflex Details from Page: User: {}, IP: {}", user, hyperflexCvm);
		HyperflexDetails hyperflexDetails = new HyperflexDetails(hyperflexCvm, user,pass,hyperflexName,port,version);
		// Saving happens before the session attribute is set, so if the save throws, the session
		// keeps the earlier details.
		services.getHyperflexUtils().saveHyperflexDetails(hyperflexDetails);
		session.setAttribute("hyperflex_details", hyperflexDetails);
	}
	
}
