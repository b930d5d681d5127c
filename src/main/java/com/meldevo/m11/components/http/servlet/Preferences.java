package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.util.analytics.AnalyticsService;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet for managing the Preferences page
 * 
 * Optionally displays this page as part of the Configuration Wizard. "wizard"
 * is set in the request provided as a parameter for the JSP page to know about
 * this.
 * 
 */
public class Preferences extends PCBEServlet {
	private static Logger logger = LogManager.getLogger(Preferences.class);
    private static final String PARAM_ENABLE_CEIP = "enableCEIPCheckBox";
    private static final String PARAM_ENABLE_AUTO_UPDATE = "enableAutoUpdateCheckBox";
    private static final String FORM_NAME = "preferencesform";
    private static final String ATTR_IS_CEIP_ENABLED = "isCEIPEnabled";
    private static final String ATTR_IS_CEIP_CONFIGURED = "isCEIPConfigured";
    private static final String ATTR_IS_AUTO_UPDATE_ENABLED = "isAutoUpdateEnabled";
    private static final String ATTR_IS_AUTO_UPDATE_CONFIGURED = "isAutoUpdateConfigured";
    private static final String ATTR_DISPLAY_AUTO_UPDATE = "displayAutoUpdate";
  
	/**
	 * Constructor.
	 */
	public Preferences() {
		setHelpPageURL("/contexthelp?index.html#context/PCSS/Preferences");
	}

	/**
	 * This method is called by the servlet container to process a GET request.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @param sessionData
	 *            locked out session data
	 * @exception ServletException
	 * @exception IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response,
			Hashtable<String, String[]> sessionData, LocaleData localeData) throws ServletException, IOException {
        
		IPCBESettings pcbeSettings = DataModelRegistry
				.getDataModel(IPCBESettings.class);
		
		assert pcbeSettings != null;
		// The CEIP choice counts as configured once the CEIP page no longer needs to be shown.
		boolean isCEIPConfigured = !pcbeSettings.isShowCEIPPage();
        boolean isAutoUpdateConfigured = true;
		boolean enableCEIPConfig;
		boolean isAutoUpdateEnabled;
		FormPage formPage;
      
        // Update to default value of 'checked' or 'true'
        if(isCEIPConfigured) {
            enableCEIPConfig = pcbeSettings.isCEIPEnabled();
        } else {
            try{
                // When not yet configured, the box defaults to checked except on OEM builds; if
                // the OEM check fails it defaults to checked.
                enableCEIPConfig = !pcbeSettings.isOEM();
            } catch(DataModelException dme) {
                enableCEIPConfig = true;
            }
        }

        //AutoUpdate variables
        boolean displayAutoUpdate = pcbeSettings.isAutoUpdateSupported();
        if (displayAutoUpdate) {
            isAutoUpdateConfigured = pcbeSettings.isAutoUpdateConfigured();
            if (!isAutoUpdateConfigured) {
                // An unconfigured auto update is shown checked by default; these attributes are
                // only set when auto update is supported.
                isAutoUpdateEnabled = true;
            } else {
                isAutoUpdateEnabled = pcbeSettings.isAutoUpdateEnabled();
            }
            request.setAttribute(ATTR_IS_AUTO_UPDATE_ENABLED, isAutoUpdateEnabled);
            request.setAttribute(ATTR_IS_AUTO_UPDATE_CONFIGURED, isAutoUpdateConfigured);
        }

		formPage = new FormPage(localeData, "Preferences.TitleOfPage", FORM_NAME, null,
                "/preferences", "Preferences.Header");
		formPage.setBanner(getBanner(request, localeData));

		// no menus for configuration wizard
        if (isWizardPageRequest(sessionData)) {
            formPage.setHeader(localeData.getProperty("ShutdownWizard.Header")
            		+ " - " + localeData.getProperty("Preferences.Header"));

		} else if (isCEIPConfigured && isAutoUpdateConfigured) {
			// if this is the normal preferences page, then the CEIP configuration
            // has already been completed.
			formPage.setMenus(getMenus(localeData));
		}

		request.setAttribute("page", formPage);
		request.setAttribute("localeData", localeData);
		request.setAttribute("wizard", Boolean.valueOf(isWizardPageRequest(sessionData)));
		request.setAttribute("pageAfterWizard", getPageAfterWizard());

		Button button = new Button(localeData, "apply", "ButtonApply");
		formPage.getButtons().add(button);

		request.setAttribute(ATTR_IS_CEIP_ENABLED, Boolean.valueOf(enableCEIPConfig));
		request.setAttribute(ATTR_IS_CEIP_CONFIGURED, Boolean.valueOf(isCEIPConfigured));
        request.setAttribute(ATTR_DISPLAY_AUTO_UPDATE, Boolean.valueOf(displayAutoUpdate));
		setFormToken(request);
		
		//print to jsp
		request.getRequestDispatcher("/jsp/preferences.jsp").forward(request,
				response);

	}

	/**
	 * This method is called by the servlet container to process a POST request.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @param sessionData
	 *            locked out session data
	 * @exception ServletException
	 * @exception IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response,
			Hashtable<String, String[]> sessionData, LocaleData localeData) throws ServletException, IOException {

		if (!verifyFormToken(request))
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);

		else {
			IPCBESettings pcbeSettings = DataModelRegistry
					.getDataModel(IPCBESettings.class);
			assert pcbeSettings != null;

			boolean isCEIPConfigured = true;
            boolean isAutoUpdateConfigured = true;
            boolean saveSettings;
            
            // In the wizard, settings are saved only when the page was changed; outside it they
            // are always saved.
            saveSettings = !isWizardPageRequest(sessionData) || isWizardPageDirty(sessionData);

			if (pcbeSettings != null && saveSettings) {

                // Read before the consent call, which may mark CEIP as configured, so the redirect
                // below can tell a first-time setup.
                isCEIPConfigured = !pcbeSettings.isShowCEIPPage();
                // Unchecked checkboxes are not submitted, so presence alone means enabled.
                boolean enableCEIPConfig = (request.getParameter(PARAM_ENABLE_CEIP) != null);
                // Send information
                logger.debug("doPost - send CEIPEnabled value {} to AnalyticsService",enableCEIPConfig);

                AnalyticsService.getInstance().doCEIPConsent(enableCEIPConfig);
           
                if (pcbeSettings.isAutoUpdateSupported()) {
                    isAutoUpdateConfigured = pcbeSettings.isAutoUpdateConfigured();
                    // Update autoUpdate config item in ini file
                    boolean enableAutoUpdateConfig = (request.getParameter(PARAM_ENABLE_AUTO_UPDATE) != null);       
                    
                    logger.debug("doPost - write AutoUpdateEnabled value {} to ini file", enableAutoUpdateConfig);
                    pcbeSettings.setAutoUpdateEnabled(enableAutoUpdateConfig);
                }
            }
            // use encodeRedirectURL to support Cookie Disabled browsers
            String redirectURL = response.encodeRedirectURL("/preferences");

            // Wizard flow continues to config page 2 for Back-UPS and page 1 otherwise; the URLs
            // are prefixed but not session-encoded.
            if (isWizardPageRequest(sessionData)) {
                IUPSCapabilities upsCapabilities = DataModelRegistry
                        .getDataModel(IUPSCapabilities.class);

                // Back-UPS continues with config page 2, others with config page 1
                if (upsCapabilities != null && upsCapabilities.isBackUPS())
                    redirectURL = getRedirectContextPath() + "/config?page=2";
                else
                    redirectURL = getRedirectContextPath() + "/config?page=1";

            } else if (!isCEIPConfigured || !isAutoUpdateConfigured) {
                // CEIP or auto update was not configured before, so go to the home page
                redirectURL = response.encodeRedirectURL("/");
            }

            response.sendRedirect(redirectURL);
        }
	}

	
}
