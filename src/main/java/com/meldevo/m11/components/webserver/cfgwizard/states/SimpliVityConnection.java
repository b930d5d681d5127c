/*
 * SimpliVity connection step. Before the page renders, it makes sure the session holds a list of
 * SimpliVity details. On submit it parses the form into a new list, saves that list when the first
 * entry has a host, and replaces the session list. It always continues to the "SwitchOutletGroup"
 * decision node.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.SimplivityConnectionPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.simplivity.SimplivityDetails;

import java.util.List;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpliVityConnection extends CfgWizardStateAPC {
	
	private static final long serialVersionUID = 2690334717416233528L;
	
	private static final Logger logger = LogManager.getLogger(SimpliVityConnection.class);
	
	public SimpliVityConnection() {
		super();
		this.id =  SimpliVityConnection.URL;
	}
	
	public static final String URL = "/SimpliVityConnection";

	@Override
	public void setSessionValuesForPage(final @NonNull HttpSession session,
			final @NonNull ServiceManager services) {
		
		@SuppressWarnings("unchecked")
		List<SimplivityDetails> list = (List<SimplivityDetails>)session.getAttribute("simplivity_details");
		// A list already in the session wins over stored data, so values from an earlier submit in
		// this session are shown again instead of being reloaded.
		if (list == null) {
			list = services.getSimplivityUtils().loadSimplivityDetails();
			// An empty stored list gets one default-constructed entry, so the session list is
			// never empty after this method.
			if (list.isEmpty()) {
				list.add(new SimplivityDetails());
			}
		}
		session.setAttribute("simplivity_details", list);
	}
	
	@Override
	public CfgWizardPage doLoadPage(final @NonNull ServiceManager services) {
		
		final CfgWizardPage page = new SimplivityConnectionPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(final @NonNull HttpSession session, final @NonNull ServiceManager services) {
		return "SwitchOutletGroup";
	}
	
	@Override
	public void doUpdateSession(final @NonNull HttpSession session, final @NonNull HTTPServletParameterMap parameterMap, final @NonNull ServiceManager services) {
		logger.debug("storeSimplivityClusterDetails() - start");
		final List<SimplivityDetails> list = services.getSimplivityUtils().parseSimplivityDetails(parameterMap);
		// Only the first entry's host is checked. An empty list or a blank first host skips
		// saving, but the parsed list still replaces the session copy, so the session reflects the
		// form even when nothing is saved.
		if ( ! list.isEmpty() && StringUtils.isNotBlank(list.get(0).getHost())) {
			services.getSimplivityUtils().saveSimplivityDetails(list);
		}
		session.setAttribute("simplivity_details", list);
	}
	
}
