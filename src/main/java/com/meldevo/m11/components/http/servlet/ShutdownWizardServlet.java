/*
 * Routes the shutdown wizard's pages. A GET with a page value forwards to one of five settings
 * pages with "?wizard=true". Before that, the shutdown settings page replaces pages that the UPS
 * model or outlet system does not support. A GET with no page, or an unknown value, renders the
 * wizard landing JSP. Lost communication forwards to /error, and a POST redirects to the
 * preferences page of /config.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.FormPage;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for Shutdown wizard.
 */
public class ShutdownWizardServlet extends PCBEServlet {

	/** Parameter for selecting the page to show. */
	private static final String PARAM_PAGE = "page";

	/** Preferences page. */
	private static final String PARAM_VALUE_PREFERENCES = "0";

	/** Outlet setup page. */
    private static final String PARAM_VALUE_OUTLET_SETUP = "1";

	/** Shutdown settings page. */
	private static final String PARAM_VALUE_SHUTDOWN_SETTINGS = "2";

	/** Outlet configuration page. */
	private static final String PARAM_VALUE_OUTLET_CFG = "3";

	/** Scheduled shutdown page. */
	private static final String PARAM_VALUE_SCHEDULED_SHUTDOWN = "4";

	/** Parameter that indicates that the wizard is being run. */
	private static final String PARAM_WIZARD = "?wizard=true";

	/** Name of the wizard's form. */
	private static final String FORM_NAME = "shutdownwizardform";

	/** Indicates if the UPS uses simple signaling. */
	private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

	/** Current page number. */
	private static final String ATTR_PAGE_NUM = "pageNum";

	/**
	 * Default constructor which sets the servlet's contenthelp URL.
	 */
	public ShutdownWizardServlet() {
		super();

		setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_InitialSetup");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response,
		Hashtable<String, String[]> formContent, LocaleData locale) throws ServletException, IOException {
		boolean displayShutdownWizardJSP = false;
		// The outlet system comes from a servlet context attribute rather than from
		// DataModelRegistry.
		IOutletSystem dataModel = (IOutletSystem) getServletContext().getAttribute("outletSystem");
		assert (dataModel != null);

		IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		assert (upsStatus != null);

		IUPSCapabilities upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		assert (upsCaps != null);

		// Set before the communication check, so the request carries it on the error path too.
		request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, Boolean.valueOf(upsCaps.isSimpleSignalling()));

		if (!upsStatus.isCommunicationEstablished()) {
			request.setAttribute("commslost", Boolean.valueOf(true));
			// Forwarding with the commslost flag lets /error render the lost-communication case.
			request.getRequestDispatcher("/error").forward(request, response);
		} else {

			String[] pageNumValues = formContent.get(PARAM_PAGE);

			if (pageNumValues != null) {
				// Only the first value of a repeated page parameter is used.
				String pageNum = pageNumValues[0];

				// Skip the outlet setup page for a Back UPS or when outlet setup isn't supported.
				if ((pageNum.equals(PARAM_VALUE_OUTLET_SETUP)) &&
						(upsCaps.isBackUPS() || !dataModel.isOutletSetupSupported())) {
					// For example, page=1 on a Back UPS becomes page "2", the shutdown settings
					// page.
					pageNum = PARAM_VALUE_SHUTDOWN_SETTINGS;
				} else if (upsCaps.isBackUPS() &&
							(pageNum.equals(PARAM_VALUE_OUTLET_CFG) ||
							pageNum.equals(PARAM_VALUE_SCHEDULED_SHUTDOWN))) {
					// Outlet configuration and scheduled shutdown page are not
					// applicable of these models. Therefore, the first valid page,
					// shutdown settings, should be shown.
					pageNum = PARAM_VALUE_SHUTDOWN_SETTINGS;
				}

				// Stored after substitution, so pageNum and pageId name the page actually shown,
				// such as the servlet path plus "?page=2".
				request.setAttribute(ATTR_PAGE_NUM, pageNum);
				request.setAttribute("pageId", request.getServletPath() + "?page=" + pageNum);

				// Each matching case sets displayShutdownWizardJSP so the landing page is not
				// rendered after the forward.
				switch (pageNum) {
				case PARAM_VALUE_PREFERENCES:
					displayShutdownWizardJSP = true;
					// PARAM_WIZARD appends the "?wizard=true" query that marks the target page as
					// running inside the wizard.
					request.getRequestDispatcher("/preferences" + PARAM_WIZARD).forward(request, response);
					break;
				case PARAM_VALUE_OUTLET_SETUP:
					displayShutdownWizardJSP = true;
					request.getRequestDispatcher("/outletsetup" + PARAM_WIZARD).forward(request, response);
					break;
				case PARAM_VALUE_SHUTDOWN_SETTINGS:
					displayShutdownWizardJSP = true;
					request.getRequestDispatcher("/shutdownsettings" + PARAM_WIZARD).forward(request, response);
					break;
				case PARAM_VALUE_OUTLET_CFG:
					displayShutdownWizardJSP = true;
					request.getRequestDispatcher("/outletcfg" + PARAM_WIZARD).forward(request, response);
					break;
				case PARAM_VALUE_SCHEDULED_SHUTDOWN:
					displayShutdownWizardJSP = true;
					request.getRequestDispatcher("/scheduledshutdown" + PARAM_WIZARD).forward(request, response);
					break;
				// An unrecognised value such as "9" leaves the flag false, so the landing page is
				// shown.
				default:
					break;
				}
			}

			// Reached when page is absent or matched no case.
			if (!displayShutdownWizardJSP) {
				FormPage page =
					new FormPage(locale, "ShutdownWizard.TitleOfPage", FORM_NAME, FORM_NAME, "/config",
						"ShutdownWizard.Header");
				page.setBanner(getBanner(request, locale));
				request.setAttribute("localeData", locale);
				request.setAttribute("page", page);
				request.setAttribute("wizard", Boolean.valueOf(true));
				request.setAttribute("pageAfterWizard", getPageAfterWizard());
				// The landing page's pageId is the bare servlet path, with no page query.
				request.setAttribute("pageId", request.getServletPath());

				request.getRequestDispatcher("/jsp/shutdownwizard.jsp").forward(request, response);
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response,
		Hashtable<String, String[]> formContent, LocaleData locale) throws ServletException, IOException {
		// The posted form is not read, and encodeRedirectURL can add the session ID to the
		// redirect to page "0" (preferences).
		response.sendRedirect(response.encodeRedirectURL(getRedirectContextPath() + "/config" + "?page=" + PARAM_VALUE_PREFERENCES));
	}
}
