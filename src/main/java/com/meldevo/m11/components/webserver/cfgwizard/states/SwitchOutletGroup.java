/*
 * Switched outlet group selection step. On submit, each form parameter named "UpsEntryOGs_combo_"
 * plus a suffix becomes an OutletGroup whose number is the parameter value and whose key is the
 * suffix. The collected list is stored as "mappedOutletGroups". The next page is OutletSet only
 * when the session flag "hasSOG" is the String "true", otherwise "/VMSettingsSelection"; back
 * always goes to "/UPSLayout".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P09SOutletGroupSelectPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// P09SOutletGroupSelectPage
public class SwitchOutletGroup extends CfgWizardStateAPC {
	private static final long serialVersionUID = -7454084924518171522L;
	
	private static final Logger logger = LogManager.getLogger(SwitchOutletGroup.class);
	
	public static final String URL = "/SOG";

	public SwitchOutletGroup() {
		super();
		this.id = SwitchOutletGroup.URL;
	}

	@Override
	public CfgWizardPage doLoadPage(final ServiceManager services) {
		CfgWizardPage page = new P09SOutletGroupSelectPage(services);
		page.setAction(null);
		return page;
	}

	@Override
	public String doGetNextPage(final HttpSession session, final ServiceManager services) {
		if (hasSOG(session)) {
			return OutletSet.URL;
		}
		return "/VMSettingsSelection";
	}
	
	@Override
	public String doGetBackPage(final @NonNull HttpSession session, final @NonNull ServiceManager services) {
		return "/UPSLayout";
	}
	
	@Override
	public void doUpdateSession(
			final @NonNull HttpSession session,
			final @NonNull HTTPServletParameterMap parameterMap) {
		List<OutletGroup> mappedOutletGroups = new ArrayList<OutletGroup>();
		for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
			String itemKey = entry.getKey();
			// Only the first value of each parameter is used.
			String itemValue = entry.getValue()[0];
			mappedOutletGroups = handleEntryData(itemKey, itemValue, mappedOutletGroups);
		}
		// An empty result leaves any earlier "mappedOutletGroups" attribute in place rather than
		// clearing it.
		if (!mappedOutletGroups.isEmpty())
			session.setAttribute("mappedOutletGroups", mappedOutletGroups);
	}
	
	/**
	 * Returns the same list it was given, with at most one group appended. For example, key
	 * "UpsEntryOGs_combo_ups1" with value "3" appends OutletGroup(3, null, null, "ups1", false).
	 * Value "x" throws NumberFormatException, which is logged, and nothing is appended. Keys
	 * without the prefix are ignored.
	 */
	protected List<OutletGroup> handleEntryData(String itemKey, String itemValue, List<OutletGroup> mappedOutletGroups) {
		if (itemKey != null && itemKey.startsWith("UpsEntryOGs_combo_")) {
			itemKey = itemKey.substring("UpsEntryOGs_combo_".length());
			OutletGroup outletGroup = null;
			try {
				outletGroup = defineOutletGroup(itemValue, itemKey);
				mappedOutletGroups.add(outletGroup);
			} catch (NumberFormatException e) {
				logger.error(e);
			}
			
			// This length check runs after parsing and only logs; by then the group has already
			// been added or skipped.
			if (itemValue.length() > 1)
				logger.error("Only one outlet group per IP is allowed");
		}
		return mappedOutletGroups;
	}
	
	protected OutletGroup defineOutletGroup(String itemValue, String itemKey) {
		return new OutletGroup(Integer.valueOf(itemValue), null, null, itemKey, false);
	}
	
	private boolean hasSOG(final HttpSession session) {
		boolean hasSog = false;
		Object obj = session.getAttribute("hasSOG");
		// Any non-String attribute, including a Boolean true, counts as false, and the comparison
		// is case-sensitive.
		if (obj instanceof String && ((String) obj).equals("true"))
			hasSog = true;
		return hasSog;
	}
}
