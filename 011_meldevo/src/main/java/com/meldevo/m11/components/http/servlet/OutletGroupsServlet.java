/*
 * Serves the outlet shutdown timer page and saves its form. GET on a path ending "/outletcfg"
 * checks UPS communication, builds a FormPage, puts it and related values on the request, and
 * forwards to outletcfg.jsp. POST on "/setoutletcfg" checks communication and the form token, then
 * walks the outlet groups in list order, matching indexed request parameters to each group, and
 * writes a countdown setting only when it differs from the stored value. It also recomputes each
 * group's target flag, then redirects to this page or to the wizard, pausing first if a timer
 * changed. The session's selected tab links a POST to the next GET.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A servlet that creates the HTML for the outlet shutdown configuration page
 * (i.e. the page to configure an outlet group to automatically turn off UPS outlets).
 */
public class OutletGroupsServlet extends PCBEServlet {

	private final static String FORM_NAME = "outletform";
    /**
     * These four prefixes get the group's list index appended, so the first group's turn-off field
     * is "turnOffCountdownSetting0", the second's "turnOffCountdownSetting1".
     */
    private final static String TURN_OFF_SETTING = "turnOffCountdownSetting";
    private final static String STAY_OFF_SETTING = "stayOffCountdownSetting";
    private final static String TURN_ON_SETTING = "turnOnCountdownSetting";
    private final static String MIN_RUNTIME_SETTING = "minimumReturnRuntimeSetting";
    /**
     * Only the presence of "target" plus the index matters, not its value.
     */
    private final static String TARGET = "target";
    /**
     * When this parameter is absent, doPost sets manualTurnOn to true and skips the stay-off,
     * turn-on and minimum-runtime fields.
     */
    private static final String MANUAL_TURN_ON = "manualTurnOn";
    /**
     * Used both as a POST parameter and as the session key the GET reads.
     */
    private static final String SELECTED_TAB = "selectedTab";
    private final static String ATTR_SCHEDULES = "schedules";

    /**
     * Constructor.
     */
    public OutletGroupsServlet() {
        setHelpPageURL("/contexthelp?page=Shutdown.html#wp1046903");
    }

    /**
     * Called in response to a GET request.  Creates the dynamic web page.
     *
     * @param request  The http servlet request.
     * @param response The http servlet response.
     * @param stringResources Resources for state strings.
     * @param localeData Helper class which provides access to localized resources.
     */
	protected void doGet(HttpServletRequest request, HttpServletResponse response,
	                     Hashtable stringResources, LocaleData localeData)
		   throws javax.servlet.ServletException, java.io.IOException {

		// Any other path mapped here gets 501 Not Implemented.
		if (request.getServletPath().endsWith("/outletcfg")) {

            IUPSStatus mUPSStatus = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);

            // Without communication, the request is delegated to "/error"
            if (!mUPSStatus.isCommunicationEstablished()) {
                // Sets commslost so the /error page is rendered with it, and the outlet page is
                // not built.
                request.setAttribute("commslost", true);
                RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
                dispatcher.forward(request, response);
            }
            else {

		        // The outlet system is read from the servlet context, not the registry. It is one
		        // object for the whole application.
		        IOutletSystem mOutletSystem =(IOutletSystem)getServletContext().getAttribute("outletSystem");
                IScheduledShutdownMonitor schedMonitor = (IScheduledShutdownMonitor)DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);

                if (schedMonitor == null || mOutletSystem == null) {
                    throw new ServletException("Failed to retrieve data model from DataModelRegistry");
                }

                // Sets the locale on that context-wide object from this request's locale data.
                mOutletSystem.setLocale(localeData.getResourcesLocale());

                FormPage page = new FormPage(localeData,  "OutletSequence.TitleOfPage", FORM_NAME, FORM_NAME, "/setoutletcfg", "OutletSequence.Header");
                page.setBanner(getBanner(request, localeData));
                // Wizard requests get a combined wizard and page header instead of the normal
                // menus.
                if(true != isWizardPageRequest(stringResources)) {
                    page.setMenus(getMenus(localeData));
                } else {
                    page.setHeader(localeData.getProperty("ShutdownWizard.Header") +
                                    " - " + localeData.getProperty("OutletSequence.Header"));
                }

                // Exposes whether the scheduled shutdown is enabled so the page can use it.
                request.setAttribute(ATTR_SCHEDULES, schedMonitor.getScheduleShutdown().getEnable());
                request.setAttribute("page", page);
                request.setAttribute("wizard", isWizardPageRequest(stringResources));
                request.setAttribute("pageAfterWizard", getPageAfterWizard());
                request.setAttribute("localeData", localeData);

                HttpSession session = request.getSession();
                // Defaults to the first tab only when the session has none. A POST can later store
                // a different index.
                if (session.getAttribute(SELECTED_TAB) == null) {
                    session.setAttribute(SELECTED_TAB, 0);
                }

                // Pairs with the verifyFormToken check in doPost.
                setFormToken(request);

                // get a request dispatcher for this jsp page
                RequestDispatcher dispatcher =  request.getRequestDispatcher("/jsp/outletcfg.jsp");
                dispatcher.forward(request,response);
            }
		}
		else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
	}


    /**
     * Called in response to a POST request.  The POST request is handled and a dynamic
     * web page is generated.
     * @param request  The http servlet request.
     * @param response The http servlet response.
     * @param stringResources Resources for state strings.
     * @param localeData Helper class which provides access to localized resources.
     */

	protected void doPost(HttpServletRequest request, HttpServletResponse response,
		                  Hashtable stringResources, LocaleData localeData)
		   throws javax.servlet.ServletException, java.io.IOException {

		if (request.getServletPath().endsWith("/setoutletcfg")) {

            // Has communication been established?
            IUPSStatus ups = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
            // Communication is checked before the token, so with the link down, a POST is
            // forwarded to /error even with a bad token.
            if (!ups.isCommunicationEstablished()) {
                request.setAttribute("commslost", true);
                RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
                dispatcher.forward(request, response);
                return;
            }

            // check cross-site request forgery
            if (!verifyFormToken(request)) {
                // A token mismatch returns 401 before any setting is read or changed.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

	        // Set to 1 when any of the four countdown values changes. It decides whether to pause
	        // before the redirect.
	        int timerChanged = 0;

		    IOutletSystem mOutletSystem =(IOutletSystem)getServletContext().getAttribute("outletSystem");
            if (mOutletSystem != null) {
                mOutletSystem.setLocale(localeData.getResourcesLocale());
            }
		    DEBUG.Trace("setoutletcfg: reguest received by server");
            IOSShutdown mOSShutdown = (IOSShutdown)getServletContext().getAttribute("osShutdown");
		    IPCBESettings pcbe = (IPCBESettings)getServletContext().getAttribute("pcbeSettings");
            // A wizard request whose page is not dirty skips the whole save block but is still
            // redirected.
            boolean wizardPreviouslyVisisted = isWizardPageRequest(stringResources) && !isWizardPageDirty(stringResources);
		    if((null != mOutletSystem) && (!wizardPreviouslyVisisted)){
			    try {
                    // Whether or not to show the tootips.
                    mOutletSystem.setShowOutletCfgTooltips(request.getParameter("showtooltips") != null);

			        ArrayList groups = mOutletSystem.getAllOutletGroups();

                    int i = 0;
			        boolean pcbeOutletSeen = false;
			        boolean mainOutletSeen = false;
                    String strValue;
                    int shutdownSettingOutletValue;
				    int value;

                    // True when the parameter is missing, for example when its checkbox is
                    // unchecked.
                    boolean manualTurnOn = request.getParameter(MANUAL_TURN_ON) == null;

			        // The index i moves with the iterator, so parameter names only match if the
			        // form listed the groups in the same order as getAllOutletGroups.
			        for (Iterator it = groups.iterator(); it.hasNext(); i++) {

						//  Retrieve the Shutdown Delay for this outlet.
						value = integerFromRequest(request.getParameter(TURN_OFF_SETTING + i));

			            // Save Shutdown Delay setting only if it was changed
						ISwitchedOutletGroup anOutletGroup = (ISwitchedOutletGroup) it.next();
                        // A missing or non-numeric field parses as 0. If the stored value is 120
                        // and the field is absent, 0 != 120, so the setting becomes 0 and
                        // timerChanged becomes 1.
                        shutdownSettingOutletValue = anOutletGroup.getTurnOffCountdownSetting();
                        if (value != shutdownSettingOutletValue) {
                            timerChanged = 1;
                            anOutletGroup.setTurnOffCountdownSetting(value);
			            }

                        // These three settings are saved only when the manual turn-on parameter is
                        // present.
                        if (manualTurnOn == false) {

                            // Retrieve values for stayOff, turnOnDelay and minReturnRuntime
                            strValue = request.getParameter(STAY_OFF_SETTING + i);
                            value = integerFromRequest(strValue);
                            if (value != anOutletGroup.getStayOffCountdownSetting())  {
                                timerChanged = 1;
                                anOutletGroup.setStayOffCountdownSetting(value);
                            }

                            strValue = request.getParameter(TURN_ON_SETTING + i);
							value = integerFromRequest(strValue);
                            if (value != anOutletGroup.getTurnOnCountdownSetting()) {
                                timerChanged = 1;
                                anOutletGroup.setTurnOnCountdownSetting(value);
                            }

                            strValue = request.getParameter(MIN_RUNTIME_SETTING + i);
                            value = integerFromRequest(strValue);
                            if (value != anOutletGroup.getMinimumReturnRuntimeSetting()) {
                                timerChanged = 1;
                                anOutletGroup.setMinimumReturnRuntimeSetting(value);
                            }
                        }

                        // Retrieve the Target Outlet setting
                        // A main outlet group that is the PCBE outlet marks all following groups as targets.
                        if (anOutletGroup.ispcbeOutlet() && anOutletGroup.isMainOutlet()) {
                            // Once set, this stays true for the rest of the loop, so every later
                            // group becomes a target.
                            pcbeOutletSeen = true;
                        }

                        // A group is a target if it is the PCBE outlet, if an earlier group set
                        // one of the seen flags, or if its target parameter is present. With
                        // groups [main, other, other] and only "target0" sent, group 0 is a target
                        // and sets mainOutletSeen, so groups 1 and 2 become targets too.
                        if ((pcbeOutletSeen || mainOutletSeen || anOutletGroup.ispcbeOutlet())
                        || (null != request.getParameter(TARGET + i))){

                            // Only a main group that has become a target sets this flag. A
                            // non-target main group does not force later ones.
                            if (anOutletGroup.isMainOutlet()) {
                                mainOutletSeen = true;
                            }

                            anOutletGroup.setTargetOutlet(true);
                        }
                        else {
                            anOutletGroup.setTargetOutlet(false);
                        }

                        // The same manual turn-on choice is applied to every group.
                        anOutletGroup.setManualTurnOn(manualTurnOn);
                    }

                    // Set the current selected tab for the next GET request
                    String selectedTab = request.getParameter(SELECTED_TAB);
                    if (selectedTab != null) {
                        // A non-numeric tab value throws NumberFormatException, which the empty
                        // catch swallows. Group changes made in the loop stay in place, and the
                        // redirect still happens.
                        request.getSession().setAttribute(SELECTED_TAB, Integer.valueOf(selectedTab));
                    }
			    }
			    catch (java.lang.NumberFormatException e) { }
		    }
            // Non-wizard saves return to the GET page of this servlet.
            String page = getRedirectContextPath() + "/outletcfg";
            if(true == isWizardPageRequest(stringResources)) {
                // Wizard saves go to page 4 of the config flow.
                page = getRedirectContextPath() + "/config" + "?page=4";
            }
            if (timerChanged != 0){
                //  Pause before redirecting when a timer setting was changed.
                try {
                    DEBUG.Trace("setoutletcfg reguest sleeping for 2 seconds");
                    // Blocks the request thread 2500 ms, and only when a countdown setting was
                    // written.
                    Thread.sleep(2500);
                }
                catch (InterruptedException e) {
                    if(M11Debug.IO) {
                        // The interruption is logged only when IO debugging is on. The redirect
                        // then proceeds.
                        M11Debug.log(M11Debug.kSeverityIO, e);
                    }
                }
            }
            // Encode the redirect URL
            response.sendRedirect(response.encodeRedirectURL(page));
            DEBUG.Trace("setoutletcfg: send redirect");
		}
		else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
	}


    /**
     * Turns a parameter into an int, or 0 when it cannot. A null parameter, "12a" or "99999999999"
     * (beyond int range) all make new Integer throw NumberFormatException, so each returns 0.
     */
    private int integerFromRequest(String strValue) {
        int value = 0;
        try {
            value = new Integer(strValue).intValue();
        }
        catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }
}
