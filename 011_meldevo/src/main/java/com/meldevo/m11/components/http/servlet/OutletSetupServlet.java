package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that creates the HTML for the outlet grouping configuration page.
 */
public class OutletSetupServlet extends PCBEServlet {
    private final static String PCBE_DEFAULT_CHECKBOX = "pcbeDefaultCheckbox";
    private final static String PCBE_DEFAULT_CHECKBOX_CHECKED = "checked";
    private final static String SELECTED_PCBE_OUTLET = "pcbeOutletSelect";
    private final static String NAME = "name";
    private final static String FORM_NAME = "outletsetupform";
    private final static String ATTR_SCHEDULES = "schedules";

    /**
     * Constructor.
     */
    public OutletSetupServlet() {
        setHelpPageURL("/contexthelp?page=DeviceModel.html#wp1047318");
    }

    /**
     * Called in response to a GET request.  Creates the dynamic web page.
     * @param request  The http servlet request.
     * @param response The http servlet response.
     * @param localeData Helper class which provides access to localized resources specific to the locale
     * associated with the current user
     */

    protected void doGet(HttpServletRequest request, HttpServletResponse response,
                         Hashtable stringResources, LocaleData localeData)
            throws javax.servlet.ServletException, java.io.IOException {

        if (request.getServletPath().endsWith("/outletsetup")) {
            IUPSStatus ups = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
            IScheduledShutdownMonitor schedMonitor = (IScheduledShutdownMonitor)DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);

            if (schedMonitor == null || ups == null) {
                throw new ServletException("Failed to retrieve data model from DataModelRegistry");
            }

            if (!ups.isCommunicationEstablished()){
                request.setAttribute("commslost", true);
                RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
                dispatcher.forward(request, response);
            }
            else {
                IOutletSystem outletSystem =(IOutletSystem)getServletContext().getAttribute("outletSystem");
                outletSystem.setLocale(localeData.getResourcesLocale());

                FormPage page = new FormPage(localeData, "OutletSetup.TitleOfPage", FORM_NAME, FORM_NAME, "/setoutletsetup", "OutletSetup.Header");
                page.setBanner(getBanner(request, localeData));
                if(true != isWizardPageRequest(stringResources)) {
                    page.setMenus(getMenus(localeData));
                } else {
                    page.setHeader(localeData.getProperty("ShutdownWizard.Header") +
                                        " - " + localeData.getProperty("OutletSetup.Header"));
                }

                request.setAttribute("page", page);
                request.setAttribute(ATTR_SCHEDULES, schedMonitor.getScheduleShutdown().getEnable());
                request.setAttribute("wizard", isWizardPageRequest(stringResources));
                request.setAttribute("pageAfterWizard", getPageAfterWizard());
                request.setAttribute("localeData", localeData);

                page.getButtons().add(new Button (localeData,"apply", "ButtonApply"));

                // This token is checked by verifyFormToken in doPost. Without it, applying the
                // form answers 401.
                setFormToken(request);

                // The page is told whether there is more than one group, so a single group counts
                // as not multiple.
                request.setAttribute("isMultipleOutletGroups", outletSystem.getAllOutletGroups().size() > 1);

                // get a request dispatcher for this jsp page
                RequestDispatcher dispatcher =  request.getRequestDispatcher("/jsp/outletsetup.jsp");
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
     * @param localeData Helper class which provides access to localized resources specific to the locale
     * associated with the current user
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response,
                          Hashtable stringResources, LocaleData localeData)
            throws javax.servlet.ServletException, java.io.IOException {

        if ( request.getServletPath().endsWith("/setoutletsetup")) {
            IUPSStatus ups = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
            IScheduledShutdownMonitor schedMonitor = (IScheduledShutdownMonitor)DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);

            if (schedMonitor == null || ups == null) {
                throw new ServletException("Failed to retrieve data model from DataModelRegistry");
            }

            // Has communication been established?
            if (!ups.isCommunicationEstablished()) {
                request.setAttribute("commslost", true);
                RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
                dispatcher.forward(request, response);
                return;
            }

            // check cross-site request forgery
            if (!verifyFormToken(request)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            IOutletSystem outletSystem =(IOutletSystem)getServletContext().getAttribute("outletSystem");
            // outletSystem is used here before the null check below, so a missing attribute fails
            // at this line.
            outletSystem.setLocale(localeData.getResourcesLocale());

            boolean wizardPreviouslyVisisted = isWizardPageRequest(stringResources) && !isWizardPageDirty(stringResources);
            if (null != outletSystem && (!wizardPreviouslyVisisted)) {
                // Get the selected pcbe outlet from the request
                int selectedPCBEOutletValue = integerFromRequest(request.getParameter(SELECTED_PCBE_OUTLET));

                // Set the "show contextual help" setting
                outletSystem.setShowOutletCfgTooltips(request.getParameter("showtooltips") != null);

                boolean modifiedOutletsettings = false;

                // The default-PCBE logic runs only on the first configuration, before the
                // configured flag is set.
                if (!outletSystem.getOutletsHaveBeenConfigured()) {
                    // This is first time config is performed,
                    // Determine if default pcbe outlet group is selected
                    int defaultPCBEOutletValue = outletSystem.getDefaultPCBEOutletGroup().getOutletGroup().getValue();

                    boolean defaultPCBEOutletGroupSelected = false;
                    String defaultPCBECheckboxIsChecked = request.getParameter(PCBE_DEFAULT_CHECKBOX);
                    if (defaultPCBECheckboxIsChecked != null && defaultPCBECheckboxIsChecked.equals(PCBE_DEFAULT_CHECKBOX_CHECKED)) {
                        defaultPCBEOutletGroupSelected = true;
                        // A ticked default box overrides whatever outlet was picked in the select
                        // list.
                        selectedPCBEOutletValue = defaultPCBEOutletValue;
                    }
                    // determine if default pcbe setting need to change
                    boolean defaultPCBEChanged = (defaultPCBEOutletGroupSelected || (selectedPCBEOutletValue != defaultPCBEOutletValue));
                    modifiedOutletsettings = defaultPCBEChanged;
                }

                ArrayList groups = outletSystem.getAllOutletGroups();

                // Determine the search start index minding if there
                // is a main master outlet group
                int i = 0;
                // Without a main group, indices start at 1. Both the name fields and the PCBE
                // selection then use 1-based numbers: name1 is the first listed group.
                if(!outletSystem.isMainOutletGroup()) {
                    i = 1;
                }

                String name;
                for (Iterator it = groups.iterator(); it.hasNext(); i++) {
                    ISwitchedOutletGroup currentGroup = (ISwitchedOutletGroup) it.next();

                    // Get the Outlet Group name and set it
                    name =request.getParameter(NAME + i);
                    currentGroup.setOutletName(name);

                    // set or cancel pcbe outlet group
                    if (i == selectedPCBEOutletValue) {
                        currentGroup.setPCBEOutlet(true);
                    }
                    else {
                        currentGroup.setPCBEOutlet(false);
                    }
                }

                // Set the groups have been configured property
                if (!outletSystem.getOutletsHaveBeenConfigured()) {
                    if (modifiedOutletsettings)
                        outletSystem.setOutletsHaveBeenConfigured();
                }

                // Pause before the redirect
                try {
                    Thread.sleep(2500);
                }
                catch (InterruptedException e) {
                    if(M11Debug.IO) {
                        M11Debug.log(M11Debug.kSeverityIO, e);
                    }
                }
            }
            String page = getRedirectContextPath() + "/outletsetup";
            // The wizard returns to its own page 2 instead of this page.
            if(true == isWizardPageRequest(stringResources)) {
                page = getRedirectContextPath() + "/config" + "?page=2";
            }
            response.sendRedirect(response.encodeRedirectURL(page));
        }
        else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }


    /**
     * A null, empty or non-numeric value yields 0, so a missing selection compares as index 0.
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
