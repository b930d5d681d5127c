/*
 * Decision node rather than a page, whose id matches the "SwitchOutletGroup" next-page value
 * returned by the HyperFlex and SimpliVity connection steps. Routing uses the three-argument
 * doGetNextPage. In single-UPS setup, it loads mapped outlet groups through the data source and
 * goes to OutletSet if any exist, otherwise to "/VMSettingsStartNode". Without single-UPS setup,
 * the "hasSOG" session flag chooses between the outlet group selection page and
 * "/VMSettingsStartNode".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.M11DataSourceAccessor;
import com.meldevo.pcns.ServiceManager;

import java.util.List;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.NotImplementedException;

public class SwitchOutletGroupStartNode extends CfgWizardStateNode {
	private static final long serialVersionUID = 911615905428613060L;

	public static final String URL = "SwitchOutletGroup";

	public SwitchOutletGroupStartNode() {
		super();
		this.id = SwitchOutletGroupStartNode.URL;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services) {
		// This overload always throws, so this node can only be navigated through the overload
		// that takes a data source accessor.
		throw new NotImplementedException("Dude, where's my code?");
	}
	
	@Override
	public String doGetNextPage(
			final @NonNull HttpSession session, 
			final @NonNull ServiceManager services,
			final @NonNull M11DataSourceAccessor dataSourceAccessor) {
		String page;
		
		// Get the default value for the single ups setup setting.
		boolean defaultSingleUPS = services.getAdvancedSetupHelper().getSingleUPSSetupSetting();
		if (defaultSingleUPS) {
			// Get the mapped outlet groups, in case there is only one ups
			List<OutletGroup> mappedOutletGroups = services.getAdvancedSetupHelper().getMappedOutletGroups(dataSourceAccessor);
			if (mappedOutletGroups == null || mappedOutletGroups.isEmpty()) {
				page = "/VMSettingsStartNode";
			} else {
				// The groups go under the same session key that SwitchOutletGroup.doUpdateSession
				// uses, so both routes into OutletSet leave the same attribute set.
				session.setAttribute("mappedOutletGroups", mappedOutletGroups);
				page = OutletSet.URL;
			}
		} else if (hasSOG(session)) {
			page = SwitchOutletGroup.URL;
		} else {
			page = "/VMSettingsStartNode";
		}
		return page;
	}
	
	private boolean hasSOG(final HttpSession session) {
		boolean hasSog = false;
		Object obj = session.getAttribute("hasSOG");
		if (obj instanceof String && ((String) obj).equals("true"))
			hasSog = true;
		return hasSog;
	}
}
