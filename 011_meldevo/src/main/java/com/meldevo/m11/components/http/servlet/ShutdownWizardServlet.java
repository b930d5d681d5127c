package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.m11.components.http.servlet.helper.FormPage;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/************************************************************************
 * This class implements the servlet for the shutdown wizard control page.	                                            	
 ***********************************************************************/
public class ShutdownWizardServlet extends PCBEServlet
{
	
	/**
	 * The name of the parameter giving which page to use
	 */
	private static final String PARAM_PAGE = "page";
	
	/**
	 * The value for the parameter which indicates the outlet setup servlet
	 * should be used
	 */
	private static final String PARAM_VALUE_OUTLET_SETUP = "1";	
	
	/**
	 * The value for the parameter which indicates the shutdown settings servlet
	 * should be used
	 */
	private static final String PARAM_VALUE_SHUTDOWN_SETTINGS = "2";
	
	/**
	 * The value for the parameter which indicates the outlet configuration servlet
	 * should be used
	 */
	private static final String PARAM_VALUE_OUTLET_CFG = "3";
	
	/**
	 * The value for the parameter which indicates the scheduled shutdown servlet
	 * should be used
	 */	
	private static final String PARAM_VALUE_SCHEDULED_SHUTDOWN = "4";	
	
	/**
	 * The parameters to be appended to the page names to indicate that we are
	 * using the wizard
	 */
	private static final String PARAM_WIZARD = "?wizard=true";
	
	/** The form name */
	private static final String FORM_NAME = "shutdownwizardform";		
	
	/**
	 * Initialises the servlet.
	 */	
	public ShutdownWizardServlet()
	{    
		setHelpPageURL("/contexthelp?page=Shutdown.html#wp1046173");
	}
	
	/**
	 * Dispatched by the server to allow the servlet to respond to a GET
	 * request.
	 * 
	 * @param request
	 *            an HttpServletRequest object that contains the request the
	 *            client has made of the servlet
	 * 
	 * @param response
	 *            an HttpServletResponse object that contains the response the
	 *            servlet sends to the client
	 *            
	 * @param params
	 *            the parameters from the request            
	 * 
	 * @param localeData
	 *            the data for the same
	 *  
	 * @throws IOException
	 *             if a input or output error is detected when the servlet
	 *             handles the GET request
	 * 
	 * @throws ServletException
	 *             if the request for the GET cannot be handled
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */	
	protected void doGet(HttpServletRequest request, HttpServletResponse response, 
				Hashtable<String, String[]> params, LocaleData localeData)
	                  throws ServletException, IOException
	{
		// Only the first value of the page parameter is used.
		String[] pageParams                    = params.get(PARAM_PAGE);		
		FormPage page                          = null;
		boolean pageRedirection                = false;
		
		// check if page is specified on the URL to be redirected to that specific page
		if(pageParams != null)
		{
			// pageId records the wizard URL with its page value so the forwarded page can identify
			// the wizard step.
			String fullUrl = new StringBuilder().append(request.getServletPath()).append("?").append(PARAM_PAGE).append("=").append(pageParams[0]).toString();
			request.setAttribute("pageId", fullUrl);
			
			// Values other than 1..4 forward nowhere and fall through to the wizard start page.
			if(pageParams[0].equals(PARAM_VALUE_OUTLET_SETUP))
			{
				pageRedirection                = true;
				//outlet setup page
				request.getRequestDispatcher("/outletsetup" + PARAM_WIZARD)
				       .forward(request, response);
			}
			else if(pageParams[0].equals(PARAM_VALUE_SHUTDOWN_SETTINGS))
			{
				pageRedirection                = true;
				//shutdown settings page
				request.getRequestDispatcher("/shutdownsettings" + PARAM_WIZARD)
				       .forward(request, response);
				
			}
			else if(pageParams[0].equals(PARAM_VALUE_OUTLET_CFG))
			{
				pageRedirection                = true;
				//edit outlet settings page
				request.getRequestDispatcher("/outletcfg" + PARAM_WIZARD)
				       .forward(request, response);
			}
			else if(pageParams[0].equals(PARAM_VALUE_SCHEDULED_SHUTDOWN))
			{
				pageRedirection                = true;
				//scheduled shutdown page
				request.getRequestDispatcher("/scheduledshutdown" + PARAM_WIZARD)
				       .forward(request, response);
			}			
		}
		
		// This guard keeps a second forward from running after one of the target pages has already
		// handled the response.
		if(!pageRedirection)
		{
		  // create the form page object
		  page = new FormPage(localeData, "ShutdownWizard.TitleOfPage",
		                      FORM_NAME, FORM_NAME, 
		                      "/config", 
		                      "ShutdownWizard.Header");
			
			page.setBanner(getBanner(request, localeData));
		  
			// add page object into request scope
		  request.setAttribute("localeData", localeData);
		  request.setAttribute("page", page);
		  request.setAttribute("wizard", true);
		  // Where the wizard sends the user when it finishes comes from getPageAfterWizard.
		  request.setAttribute("pageAfterWizard", getPageAfterWizard());
		  request.setAttribute("pageId", request.getServletPath());
		  // dispatch request
		  request.getRequestDispatcher("/jsp/shutdownwizard.jsp")
			     .forward(request, response);
		}
	}
	
	/**
	 * Dispatched by the server to allow the servlet to respond to a POST
	 * request.
	 * 
	 * @param request
	 *            an HttpServletRequest object that contains the request the
	 *            client has made of the servlet
	 * 
	 * @param response
	 *            an HttpServletResponse object that contains the response the
	 *            servlet sends to the client
	 *            
	 * @param params
	 *            the parameters from the request            
	 * 
	 * @param localeData
	 *            the data for the same
	 *  
	 * @throws IOException
	 *             if a input or output error is detected when the servlet
	 *             handles the POST request
	 * 
	 * @throws ServletException
	 *             if the POST request cannot be handled
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */		
	protected void doPost(HttpServletRequest request, HttpServletResponse response,
				Hashtable<String, String[]> params, LocaleData localeData)
	                  throws ServletException, IOException
	{
		String pageToRedirect = PARAM_VALUE_OUTLET_SETUP;
		// The outlet system comes from a servlet context attribute rather than DataModelRegistry;
		// a missing attribute would fail on the next call.
		IOutletSystem outletSystem     = (IOutletSystem)getServletContext().getAttribute("outletSystem");
		
		//go to the shutdown settings page when outlet setup is not supported
		if(!outletSystem.isOutletSetupSupported())
		{
			// Step 2 skips outlet setup when the UPS does not support it.
			pageToRedirect = PARAM_VALUE_SHUTDOWN_SETTINGS;
		}

		// The redirect carries the same page values that doGet uses to pick which page to forward
		// to.
		response.sendRedirect(response.encodeRedirectURL(getRedirectContextPath()
				                                             + "/config"
				                                             + "?" + PARAM_PAGE + "=" 
				                                             + pageToRedirect));
	}
}
