package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the outlet configuration pages. /setoutletcfg applies the submitted per-group settings
 * and then redirects to /outletcfg. /getoutletselection, /outletcfg and any other path forward to
 * a JSP.
 */
public class OutletGroupsServlet extends M11Servlet {

	private static final String TURN_OFF_SETTING = "turnOffCountdownSetting";
	private static final String STAY_OFF_SETTING = "stayOffCountdownSetting";
	private static final String TURN_ON_SETTING  = "turnOnCountdownSetting";  
	private static final String MIN_RUNTIME_SETTING = "minimumReturnRuntimeSetting";
	private static final String TARGET = "target";
	private static final String MANUAL_TURN_ON = "manualTurnOn";
	private static final String SELECTED_TAB = "selectedTab";

    // base name of the properties files holding the localized strings
    private final static String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.OutletGroups";

    protected final static String[] theResourceKeys = {
        "TitleOfPage",
        "header",
        "header.ShowTooltips",
        "SeondsLabelShort",
        "OutletLabel",
        "ManualTurnOn",
        "TotalOSShutdown",
        "ShutdownTarget",
        "ShutdownTargetInput",
        "OSShutdownDelay",
        "RemainOnDelay",
        "RemainOnDelay1",
		"RemainOnDelay2",
		"WaitingForMOGDelay1",
		"WaitingForMOGDelay2",
		"TurnOffDelay",
		"TurnOffDelayShutdown",
		"StayOffDelay",
		"RemainOffDelay",
		"TurnOnDelay",
		"MinReturnRuntime",
		"OutletOffLegend",
		"OutletOnLegend",
		"ConfigureHint",
		"TurnOffDelayHint",
		"StayOffDelayHint",
		"TurnOnDelayHint",
		"OSShutdownDelayHint",
		"TurnOffDelayShutdownHint",
		"OutletRemainsOnHint",
		"OutletRemainsOffHint",
		"OutletOnHint",
		"OutletOffHint",
		"ColonHint",
		"SecondsShortHint",
		"SecondsLongHint",
		"MinutesLongHint",
		"OffDelaysAccordion",
		"OnDelaysAccordion",
		"PCBEServerHint",
		"ApplyButton",
		"TimeLegend1",
		"TimeLegend2",
		"RequiredError",
		"MinSecondsError",
		"MaxSecondsError",
        "NotANumberError",
        "ErrorBoxMsg",
        "NavigateAwayMsg",
        "SubmitDialogTitle",
        "SubmitDialogContent"
    };

    /**
     * Handles the HTTP GET method on the outlet configuration pages.
     * @param req
     * @param resp
     * @param e2eURL
     * @param lcl
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
    		Hashtable e2eURL, LocaleData lcl)
    throws ServletException, IOException
    {
        // test for loss of communications
    	if (!isCommunicationEstablished()) {
    		// The error page reads this attribute to show the loss-of-communication message
    		// instead of this page.
    		req.setAttribute("commslost", true);
    		req.getRequestDispatcher("/error").forward(req, resp);
		} else {
  	        // No help
    		req.getSession().setAttribute("nohelp", Boolean.TRUE);

    		// get access to the outlet system
    		IOutletSystem outletSystem = (IOutletSystem)getServletContext().getAttribute("outletSystem");
    		// set the resource bundle locale for the i18n strings
    		if (outletSystem != null) {
    			outletSystem.setLocale(lcl.getResourcesLocale());
    		}

    		req.setAttribute("helppage","/contexthelp?page=OutletGroups.htm#outletcfg");

            // apply the submitted outlet configuration
        	if (req.getServletPath().endsWith("/setoutletcfg")) {
        		DEBUG.Trace ("setoutletcfg: reguest received by server");
        		
        		IOSShutdown osShutdown = (IOSShutdown)getServletContext().getAttribute("osShutdown");
        		boolean requestHadChanges = false;
        		if (outletSystem != null) {
        			try {
        				// set show tooltips flag
        				outletSystem.setShowOutletCfgTooltips(req.getParameter("showtooltips") != null);

        				boolean isValidPCBESelection = false;
        				boolean isValidTargetSelection = false;
        				boolean isValidManualTurnOn = false;
        				// get all outlet groups
        				ArrayList<ISwitchedOutletGroup> outletGroups = outletSystem.getAllOutletGroups();

        				// get current data and compare to submitted data;
        				// if different set new values
        				// iterate through the outlet groups
        				int index = 0;
        				// Form fields carry the group's position in getAllOutletGroups as a
        				// suffix, so "turnOffCountdownSetting2" belongs to the third group. The
        				// page must emit fields in the same order. A setter runs only when the
        				// value differs, and only these four countdown and runtime settings mark
        				// requestHadChanges.
        				for (ISwitchedOutletGroup sog : outletGroups) {
        					int value;
        					// Turn Off Countdown Setting
        					value = integerFromRequest(req.getParameter(TURN_OFF_SETTING + index));
        					if (value != sog.getTurnOffCountdownSetting()) {
        						requestHadChanges = true;
        						sog.setTurnOffCountdownSetting(value);
        					}

        					// Stay Off Countdown Setting
        					value = integerFromRequest(req.getParameter(STAY_OFF_SETTING + index));
        					if (value != sog.getStayOffCountdownSetting()) {
        						requestHadChanges = true;
        						sog.setStayOffCountdownSetting(value);
        					}

        					// Turn On Countdown Setting
        					value = integerFromRequest(req.getParameter(TURN_ON_SETTING + index));
        					if (value != sog.getTurnOnCountdownSetting()) {
        						requestHadChanges = true;
        						sog.setTurnOnCountdownSetting(value);
        					}

        					// Minimum Return Runtime Setting
        					value = integerFromRequest(req.getParameter(MIN_RUNTIME_SETTING + index));
        					if (value != sog.getMinimumReturnRuntimeSetting()) {
        						requestHadChanges = true;
        						sog.setMinimumReturnRuntimeSetting(value);
        					}

        					// OS Shutdown Delay and Remaining Runtime Threshold
        					// (if pcbeOutlet)
        					if (sog.ispcbeOutlet()) {
        						if (sog.isMainOutlet()) {
        							isValidPCBESelection = true;
        						}
        						
        						try {
									// This value is parsed without integerFromRequest, so a
									// missing or non-numeric field throws NumberFormatException to
									// the outer catch. The remaining groups and selectedTab are
									// then skipped, while groups already handled keep their
									// changes.
									int osSdDelay = new Integer(req.getParameter("osShutdownDelay" + index)).intValue();
									int turnOffDelay = integerFromRequest(req.getParameter(TURN_OFF_SETTING + index));
									osShutdown.setOSShutdownDelay(osSdDelay);
									// The threshold is the OS shutdown delay plus this group's
									// turn-off delay, e.g. 120 + 60 = 180. A DataModelException
									// from either setter is ignored and the loop carries on.
									osShutdown.setRuntimeRemainingShutdownThreshold(osSdDelay+turnOffDelay);
								} catch (DataModelException e) {
									// do nothing
								}
        					}

        					// Target Shutdowns (forced turnoff), unless MOG-PCBE
        					if (isValidPCBESelection || isValidTargetSelection || sog.ispcbeOutlet() || 
        								req.getParameter(TARGET+index)!=null) {
        						// isValidPCBESelection and isValidTargetSelection latch for the
        						// rest of the loop. Once a main group has been seen that is PCBE
        						// or targeted, every later group becomes a target whatever its
        						// checkbox says. PCBE groups are always targets.
        						if (sog.isMainOutlet()) {
        							isValidTargetSelection = true;
        						}
        						sog.setTargetOutlet(true);
        					} else {
        						sog.setTargetOutlet(false);
        					}
        					
        					// Manual Turn-On setting
        					if (!isValidManualTurnOn && req.getParameter(MANUAL_TURN_ON)!=null) {
        						// One checkbox, without an index suffix, covers all groups.
        						// isValidManualTurnOn can only be set on the else path, and that
        						// path is reached only when the box is absent or the flag is
        						// already set. So a checked box sets false on every group and an
        						// absent one sets true on every group.
        						sog.setManualTurnOn(false);
        					} else {
        						sog.setManualTurnOn(true);
        						if (sog.isMainOutlet() && isValidTargetSelection) {
        							isValidManualTurnOn = true;
        						}
        					}

        					// next outlet group
        					index++;
        				}
        				
        				String selectedTab = req.getParameter(SELECTED_TAB);
        				if (selectedTab != null) {
        					// Stored in the session so that /outletcfg reopens the same tab. A
        					// non-numeric value throws to the catch below and the previous tab
        					// stays.
        					req.getSession().setAttribute(SELECTED_TAB,Integer.valueOf(selectedTab));
        				}
        				
        			} catch (NumberFormatException e) {
        				//do nothing.
        			}
        		}
        		// The redirect is sent even when outletSystem is null or parsing stopped part way.
        		String redirectURL = getRedirectContextPath() + "/outletcfg";
        		String e2eStr = getUrlCredentials(e2eURL);
        		if (e2eStr != null) {
        			redirectURL += e2eStr;
        		}
        		// if there were any changes, sleep to let them take effect.
        		if (requestHadChanges) {
        			// The pause runs only when a countdown or runtime setting changed. An
        			// interrupt only cuts it short and the redirect still follows.
        			try {
        				DEBUG.Trace ("setoutletcfg reguest sleeping for 2 seconds");
        				Thread.sleep(2000);
        			} catch (InterruptedException e) {
        				if (M11Debug.IO) {
        					M11Debug.log(M11Debug.kSeverityIO, e);
        				}
        			}
        		}
        		// encodeRedirectURL may append the session id when cookies are not in use.
        		resp.sendRedirect(resp.encodeRedirectURL(redirectURL));
        		DEBUG.Trace ("setoutletcfg: send redirect");
        	} else {
        		req.setAttribute("localeData", lcl);
        		req.setAttribute("silentAuth", Boolean.valueOf(isConsoleRequest(req)));
        		
        		// forward to jsp page                
        		if (req.getServletPath().endsWith("/getoutletselection")) {
        			req.getRequestDispatcher("/jsp/outletselection.jsp").forward(req, resp);            
        		} else if (req.getServletPath().endsWith("/outletcfg")) {
        			// default to the first tab if no prior tab was selected
        			if (req.getSession().getAttribute(SELECTED_TAB) == null) {
        				// The first visit shows tab 0.
        				req.getSession().setAttribute(SELECTED_TAB,Integer.valueOf(0));
        			}
        			
        			req.getRequestDispatcher("/jsp/outletcfg.jsp").forward(req, resp);
        		} else {
        			// "/outletconfig"
        			req.getRequestDispatcher("/jsp/outletconfig.jsp").forward(req, resp);
        		}

        	}
		}
    }
    
    /**
     * Handles the HTTP POST requests on the pages, simply calls doGet().
     * @param req
     * @param resp
     * @param e2eURL
     * @param lcl
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable e2eURL,
                           LocaleData lcl)
    throws ServletException, IOException
    {
        doGet(req, resp, e2eURL, lcl);
    }
    
    /**
     * Returns the name of the resource file in this servlet.
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceFilename()
     */
    protected String getResourceFilename()
    {
        return theResourceFile;
    }

    /**
     * Returns resource keys
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceKeys()
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }
    
    /**
     * Null, empty, non-numeric and out-of-int-range input all yield 0, e.g. "2147483648" gives 0.
     * The caller cannot tell these apart from a real 0.
     */
    private int integerFromRequest(String input) {
    	int value;
    	try {
    		value = (new Integer(input)).intValue();
    	} catch (NumberFormatException e) {
    		value = 0;
    	}
    	return value;
    }
}
