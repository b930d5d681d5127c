/*
 * Shows and saves load-shedding settings for each switched outlet group. A GET to a path ending in
 * /loadshed goes to the error page while the UPS has no communication. Otherwise it builds a form
 * that posts to /setloadshed and forwards to loadshed.jsp. A POST to /setloadshed checks the form
 * token. It then reads each group's checkbox and value fields, whose names carry the group's index
 * as a suffix, packs the checked options into a bit field and stores it on the group. The selected
 * tab is kept in the session across GET and POST, and any other path gets 501.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadShedServlet extends PCBEServlet {

	/**
	 * These are field-name prefixes. The group index is appended to each, so the first group's
	 * runtime value is read from "runtimeRemaining0".
	 */
	private static final String RUNTIME_REMAINING_CHECK = "runtimeRemainingCheck";
	private static final String RUNTIME_REMAINING = "runtimeRemaining";
	private static final String TIME_ON_BATTERY_CHECK = "timeOnBatteryCheck";
	private static final String TIME_ON_BATTERY = "timeOnBattery";
	private static final String LOAD_THRESHOLD_CHECK = "loadTresholdCheck";
	private static final String LOAD_THRESHOLD = "loadTreshold";
	private static final String USE_STAYOFF_CHECK = "useStayOff";
	private static final String MANUAL_TURNON_CHECK = "loadShedManualTurnOn";
	private static final String SELECTED_TAB = "selectedTabLS";
	private static final String FORM_NAME = "loadshedform";
	private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";
	
	public LoadShedServlet() {
		 setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_LoadShedding");
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable hshPathTokens, LocaleData localeData) throws ServletException, IOException {
		String requestURI = req.getServletPath();
		if (requestURI.endsWith("/loadshed")) {
			IUPSStatus theUPSStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
			assert(theUPSStatus != null);
			IUPSCapabilities theUPSCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
			assert(theUPSCapabilities != null);
			// This is set before the communication check, so both the error page and the JSP
			// receive it.
			req.setAttribute(ATTR_IS_SIMPLE_SIGNALING, theUPSCapabilities.isSimpleSignalling());
			if (!theUPSStatus.isCommunicationEstablished()) {
				req.setAttribute("commslost", true);
				req.getRequestDispatcher("/error").forward(req, resp);
			} else {
				FormPage form = new FormPage(localeData, "LoadShedding.TitleOfPage", FORM_NAME, 
						FORM_NAME, "/setloadshed", "LoadShedding.Header");
				form.setBanner(getBanner(req, localeData));
				form.setMenus(getMenus(localeData));
				req.setAttribute("page", form);
				req.setAttribute("localeData", localeData);
				
				form.getButtons().add(new Button(localeData, "apply", "ButtonApply") );
				
				// Tab 0 is the default only when the session has no tab yet, so a tab stored by an
				// earlier POST is kept.
				if (req.getSession().getAttribute(SELECTED_TAB) == null) {
					req.getSession().setAttribute(SELECTED_TAB, 0);
				}
				// The token is issued before the form is shown. doPost checks it with
				// verifyFormToken and answers 401 when it does not match.
				setFormToken(req);
				req.getRequestDispatcher("/jsp/loadshed.jsp").forward(req, resp);
			}
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);			
		}
	}

	/**
	 * @param groupIndex - start index at 0 
	 * @see IOutletSystem#getAllOutletGroups()
	 */
	private int calcLoadShedConfSetting_BF(HttpServletRequest req, ISwitchedOutletGroup theOutletGroup, int groupIndex) {
		// Bits: 0 is set when stay-off delay is checked, 1 when manual turn-on is not checked, 3
		// for time on battery, 4 for runtime remaining and 5 for load threshold. Bit 2 is never
		// set here. Example: stay-off checked, manual turn-on unchecked and time on battery
		// checked give 1|2|8 = 11. An unsupported option leaves its bit at 0.
		int loadshedConfSetting_BF = 0;
		int value;
		
// checkbox "Apply Outlet Stay Off Delay"
		if (theOutletGroup.isUseOffDelay_supported()) {
			String parameter = req.getParameter(USE_STAYOFF_CHECK + groupIndex);
			boolean useOffDelay = isCheckBoxPresentInRequest(parameter);
			if (useOffDelay) {
				loadshedConfSetting_BF |= 1;
			}
		}
				
// checkbox "Turn on outlet group automatically when power is restored"		
		if (theOutletGroup.isManRestartRequired_supported()) {
			String chkBox = req.getParameter(MANUAL_TURNON_CHECK + groupIndex);
			boolean isManualTurnOnOfLoadShedder = isCheckBoxPresentInRequest(chkBox);
			// The sense is inverted: an unchecked manual turn-on box sets bit 1.
			if (!isManualTurnOnOfLoadShedder) {
				loadshedConfSetting_BF |= 1<<1;
			}
		}

				
// checkbox "Turn off after number of minutes on battery"				
		if (theOutletGroup.isTimeOnBattery_supported()) {
			String chkBox = req.getParameter(TIME_ON_BATTERY_CHECK + groupIndex);
			boolean isLoadshedOnTimeOnBattery = isCheckBoxPresentInRequest(chkBox);
			if (isLoadshedOnTimeOnBattery) {
				loadshedConfSetting_BF |= (1<<3);
				// The minute value is read only when its checkbox is checked. A missing or
				// non-numeric value becomes 0, and the setter runs only when the value differs
				// from the stored one.
				value = integerFromRequest(req.getParameter(TIME_ON_BATTERY + groupIndex));
				if (value != theOutletGroup.getLoadShedTimeOnBatterySetting()) {
					theOutletGroup.setLoadShedTimeOnBatterySetting(value);
				}
			}
		}
		
// checkbox "Turn off when runtime remaining is less than " 		
		if (theOutletGroup.isRunTimeRemaining_supported()) {
			String chkBox = req.getParameter(RUNTIME_REMAINING_CHECK + groupIndex);
			boolean isLoadshedOnRunTimeRemaining = isCheckBoxPresentInRequest(chkBox);
			if (isLoadshedOnRunTimeRemaining) {
				loadshedConfSetting_BF |= (1<<4);
				value = integerFromRequest(req.getParameter(RUNTIME_REMAINING + groupIndex));
				if (value != theOutletGroup.getLoadShedRunTimeRemainingSetting()) {
					theOutletGroup.setLoadShedRunTimeRemainingSetting(value);
				}
			}
		}
		
// checkbox loadshed on load threshold: "Turn off at % load"		
		if (theOutletGroup.isLoadThreshold_supported()) {
			String chkBox = req.getParameter(LOAD_THRESHOLD_CHECK + groupIndex);
			boolean isLoadshedOnLoadThreshold = isCheckBoxPresentInRequest(chkBox);
			if (isLoadshedOnLoadThreshold) {
				loadshedConfSetting_BF |= (1<<5);

				// The percentage is written only when the group supports it and the threshold box
				// is checked. The threshold bit is set either way.
				if (theOutletGroup.isLoadShedThreshold_Pct_supported()) {
					value = integerFromRequest(req.getParameter(LOAD_THRESHOLD + groupIndex));
					if (value != theOutletGroup.getLoadShedThreshold_Pct()) {
						theOutletGroup.setLoadShedThreshold_Pct(value);
					}
				}
			}
		}
		
		if (theOutletGroup.isLoadRestartThreshold_supported()) {
		}
		
		return loadshedConfSetting_BF;
	}
	
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable hshPathTokens, LocaleData localeData) throws ServletException, IOException {
		String requestURI = req.getServletPath();
		if (requestURI.endsWith("/setloadshed")) {
			IUPSStatus theUPSStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
			assert(theUPSStatus != null);
			if (!theUPSStatus.isCommunicationEstablished()) {
				req.setAttribute("commslost", true);
				req.getRequestDispatcher("/error").forward(req, resp);
			} else {

				// The token is checked only after communication is confirmed. On failure the
				// response is 401 and no group is changed.
				if(!verifyFormToken(req)) {
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				
				// When the context holds no outlet system, no group is updated, but the tab is
				// still stored and the redirect still happens.
				IOutletSystem theOutletSystem = (IOutletSystem)getServletContext().getAttribute("outletSystem");
				if(null != theOutletSystem) {
					// Any submitted showtooltips value, even an empty one, turns tooltips on.
					theOutletSystem.setShowOutletCfgTooltips(null != req.getParameter("showtooltips"));
					// The index counts groups in getAllOutletGroups order and must match the
					// suffixes of the submitted field names. Per-value setters run inside
					// calcLoadShedConfSetting_BF before the bit field is stored.
					int groupIndex=0;
					for ( ISwitchedOutletGroup theOutletGroup : theOutletSystem.getAllOutletGroups()) {					
						int lsConf_BF = calcLoadShedConfSetting_BF(req, theOutletGroup, groupIndex);
						theOutletGroup.setLoadShedConfigSetting_BF(lsConf_BF);
						groupIndex++;
					}
				}
				String selectedPanelParm = req.getParameter(SELECTED_TAB);
				if (selectedPanelParm != null) {
					// The tab is stored so that the page reached by the redirect reopens it.
					req.getSession().setAttribute(SELECTED_TAB, Integer.valueOf(selectedPanelParm));
				}
				String encodedRedirectURL = getRedirectContextPath() + "/loadshed";
				try {
					// The redirect waits 2500 ms. An interruption is logged only when M11Debug.IO
					// is on, and the redirect still follows.
					Thread.sleep(2500L);
				} catch (InterruptedException e) {
					if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e);
				}
				resp.sendRedirect(resp.encodeRedirectURL(encodedRedirectURL));
			}			
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);			
		}
	}

	/**
	 * A missing or empty parameter counts as unchecked, and any other value counts as checked.
	 */
	private boolean isCheckBoxPresentInRequest(String chkBox) {
		return (chkBox != null) && (chkBox.length() > 0);
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text, so
	 * both return 0. "15" gives 15 and "abc" gives 0.
	 */
	private int integerFromRequest(String par) {
		int ret_val = 0;
		try {
			ret_val =  Integer.valueOf(par);
		} catch (NumberFormatException e) {
			ret_val = 0;
		}
		return ret_val;
	}

}//class LoadShedServlet
