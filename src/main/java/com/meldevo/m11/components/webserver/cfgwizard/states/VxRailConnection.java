/*
 * Wizard step that collects the cluster manager IP address. setSessionValuesForPage puts the
 * stored details into the session under "vxrail_details" if no details object is there yet, and
 * copies the hyperconverged support value from the session to the configuration manager.
 * doLoadPage builds the page with no form action. doUpdateSession trims the submitted
 * "vxrail_cluster_ip", sets it on the details, persists them only when the value is not empty, and
 * writes them back to the session. The next step is always "SwitchOutletGroup".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.VxRailConnectionPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.userinterface.HyperconvergedSupport;
import com.meldevo.pcns.vxrail.VxRailDetails;

import javax.servlet.http.HttpSession;

import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * VxRail connection state
 *
 */
@NoArgsConstructor
public class VxRailConnection extends CfgWizardStateAPC {
	private static final Logger logger = LogManager.getLogger(VxRailConnection.class);
	private static final long serialVersionUID = 1L;
	public static final String URL = "/VxRailConnection";

	{
		// The instance initializer sets the inherited state id, so every instance, however it is
		// built, is identified by its URL path.
		id = URL;
	}

	@Override
	public void setSessionValuesForPage(@NonNull HttpSession session, @NonNull ServiceManager services) {
		VxRailDetails vxRailDetails = null;
		// Details are loaded only when the attribute is missing or holds another type, so details
		// already edited in this session are not replaced by stored ones.
		if (!(session.getAttribute("vxrail_details") instanceof VxRailDetails)) {
			vxRailDetails = services.getVxRailUtils().loadVxRailDetails();
			session.setAttribute("vxrail_details", vxRailDetails);
		}
		// The support value comes from the session and is pushed to the configuration manager on
		// every call, whether or not the details were loaded just now.
		final HyperconvergedSupport hyperconvergedSupport = services.getVirtualConfigurationManager().
				getHyperconvergedSupportValueFromSession(session);
		services.getVirtualConfigurationManager().setHyperconvergedSupport(hyperconvergedSupport);

	}

	@Override
	public CfgWizardPage doLoadPage(@NonNull ServiceManager services) {
		CfgWizardPage page = new VxRailConnectionPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(HttpSession session, ServiceManager services) {
		return "SwitchOutletGroup";
	}

	@Override
	public void doUpdateSession(@NonNull HttpSession session, @NonNull HTTPServletParameterMap parameterMap, @NonNull ServiceManager services) {
		logger.debug("doUpdateSession() - start");
		VxRailDetails details = (VxRailDetails) session.getAttribute("vxrail_details");
		// When the session holds no details, freshly loaded stored details are used instead.
		if (details == null) {
			details = services.getVxRailUtils().loadVxRailDetails();
		}
		// trim gives null for a missing parameter and "" for one made only of spaces; either way
		// the value is still set on the details.
		String vxRailClusterIp = StringUtils.trim(parameterMap.getString("vxrail_cluster_ip"));
		details.setVxRailManagerIp(vxRailClusterIp);
		// Only a non-empty address is persisted; an empty one is kept in the session but not
		// saved.
		if (StringUtils.isNotEmpty(vxRailClusterIp)) {
			services.getVxRailUtils().saveVxRailDetails(details);
		}
		// The session copy is written back on every call, including when nothing was persisted.
		session.setAttribute("vxrail_details",details);

	}
}
