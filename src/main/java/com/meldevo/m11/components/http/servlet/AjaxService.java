package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;
import com.meldevo.m11.components.http.servlet.helper.Banner;
import com.meldevo.util.configservice.ConfigurationService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.LocaleUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Provides AJAX handling for the user interface system
 */

public class AjaxService extends PCBEServlet {
	
	/*
	 * Log4j Logger instance
	 */	
	protected static Logger logger = LogManager.getLogger(AjaxService.class);
	
	/**
	 * GET not allowed (POST used exclusively)
	 */
	protected void doGet(HttpServletRequest request,
											HttpServletResponse response,
											Hashtable<String,String[]> parameters,
											LocaleData localeData) 
	throws ServletException, IOException 
	{
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}	
	
	/**
	 * Performs POST handling if this is authorized
	 * 
	 * @param request The current request instance
	 * @param response The current response instance
	 * @param parameters Processed request parameters
	 * @param localeData Initialized locale Data
	 */	
	protected void doPost(HttpServletRequest request,
											HttpServletResponse response,
											Hashtable<String,String[]> parameters,
											LocaleData localeData) 
	throws ServletException, IOException 
	{		
		// Requests without an authenticated remote user get a 401 before any dispatch.
		if( request.getRemoteUser( )== null )
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		else if( request.getServletPath().endsWith("/ajaxeventlog") )
		{
			// Dispatch goes by the suffix of the servlet path. A path ending "/ajaxeventlogexport"
			// does not end with "/ajaxeventlog", so those two branches do not compete. The forward
			// target writes the response.
			request.getRequestDispatcher("/eventlogupdate").forward(request, response);					
		} 
		else if( request.getServletPath().endsWith("/ajaxeventlogexport") )
		{
			request.getRequestDispatcher("/eventlogexport").forward(request, response);					
		} 		
		else if( request.getServletPath().endsWith("/ajaxdatalog") )
		{
			request.getRequestDispatcher("/datalogupdate").forward(request, response);
		} 
		/*
		 * Next we handle diagnostics updates, just pass this ajax request on
		 * to the page dealing with the diagnostics data results fetching
		 */
		else if( request.getServletPath().endsWith("/ajaxdiagnostics") )
		{
			request.getRequestDispatcher("/diagnosticsupdate").forward(request, response);					
		} 
		/*
		 * Shutdown SDCMD GUI Test Command File Execute.
		 */
		else if( request.getServletPath().endsWith("/ajaxsdcmdfiletest") )
		{
			request.getRequestDispatcher("/shutdownsettingscmdfiletest").forward(request, response);
		}
		else if( request.getServletPath().endsWith("/ajaxtestemail") )
		{
			request.getRequestDispatcher("/emailsettingstest").forward(request, response);
		}
		/*
		 * Next we handle audible alarm updates
		 */
		else if( request.getServletPath().endsWith("/toggleAudibleAlarm") )
		{
			IUserInterfaceSystem uiSystem = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
			assert(uiSystem != null);
			try
			{
				uiSystem.toggleAudibleAlarmSetting();
			}
			catch( DataModelException ex )
			{
				logger.error("Exception toggling audible alarm, diverting to error page: " + ex.toString());
				// A toggle failure is rethrown as a ServletException so the container's error
				// handling takes over.
				throw new ServletException(ex);
			}			
		}		
		/*
		 * Locale changes due to user input
		 */
		else if( request.getServletPath().endsWith("/setLocale") )
		{
			String[] newLocale = parameters.get("newLocale");
			// Only exactly one value is acted on; any other count leaves the locale unchanged and
			// writes no response.
			if( newLocale.length == 1 )
			{
				logger.debug("Changing Locale to:" + newLocale[0]);
				final IPCBESettings pcbeSettings;
				pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
				if( null != pcbeSettings )
				{
					// The locale is set only if the settings model is registered, but the redirect
					// below happens either way.
					pcbeSettings.setLocale(LocaleUtils.toLocale(newLocale[0]));
				}				
				/*
				 * Check if we have a valid target URL within our URL lists
				 */
				String[] destinationURLVal = parameters.get("targetURL");
				// Only the first targetURL value is used, and only a URL listed in TargetUrls is
				// redirected to; anything else gets 501.
				if( TargetUrls.isTargetUrl(destinationURLVal[0]) )
				{
			    	response.sendRedirect(response.encodeRedirectURL(destinationURLVal[0]));
				}
				else
				{
					logger.error("doPost() - invalid target URL for redirect");
					response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
				}
			}
			
		}
		/*
		 * PCBE Desc changes due to user input
		 */
		else if( request.getServletPath().endsWith("/setPCBEDesc") )
		{
			String[] pcbeDesc = parameters.get("desc");
			// Exactly one value is stored as General/PCBE_Description; any other count is ignored
			// with no response written.
			if( pcbeDesc.length == 1 )
			{
				logger.debug("Changing PCBE Description to:" + pcbeDesc[0]);

				ConfigurationService configService = ConfigurationService.getInstance();
				configService.getConfigurationManager().setProperty("General", "PCBE_Description", pcbeDesc[0]);
			}
		}		
		/*
		 * Invalidates the session on browser request and resets the
		 * logged-in state of the user information
		 */
		else if( request.getServletPath().endsWith("/ajaxinvalidate") )
		{
			// getSession(false) avoids creating a session just to discard it. The shared login
			// state is reset only when a session existed.
			HttpSession session = request.getSession(false);
			if( null != session )
			{
				session.invalidate();
				logger.info("session invalidated upon browser request");
				M11UserInformation.setLoggedIn(false);
				M11UserInformation.setClientLocked(false);
				// Clearing the stored id means hasActiveLoginSession no longer blocks the next
				// login.
				M11UserInformation.setActiveSessionId(null);
			}
		}
		/*
		 * This just sets up the json object that the client will parse to 
		 * get the status and update the indicators on the page 
		 */ 
		else if( request.getServletPath().endsWith("/ajaxbanner") )
		{			
			// The client parses this JSON to update the status and alarm indicators.
			String jsonText = getBannerAsJSON(request, localeData);
	        response.setContentType("application/json");
	        PrintWriter out = response.getWriter();
	        out.print(jsonText);
	        out.flush();
		}
		else 
		{
			// Any unrecognised suffix gets 501.
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
	}

	 /*
	 * Returns the JSON representation of the current banner status
	 * 
	 * @param request The current request instance
	 * @param localeData The Locale Instance for Internationalization 
	 */	
	@SuppressWarnings("unchecked")
	protected synchronized String getBannerAsJSON(HttpServletRequest request, LocaleData localeData)
	{
		// Synchronized on the servlet instance, so concurrent banner requests are built one at a
		// time. The five keys are the fields the page reads.
		Banner banner;
		JSONObject obj = new JSONObject();
		banner = getBanner(request, localeData);
		obj.put("currentStatus", banner.getCurrentStatus());
		obj.put("currentStatusImageURL", banner.getCurrentStatusImageURL());
		obj.put("currentAudibleAlarmTitle", banner.getCurrentAudibleAlarmTitle());
		obj.put("currentAudibleAlarmText", banner.getCurrentAudibleAlarmText());
		obj.put("currentAudibleAlarmImageURL", banner.getCurrentAudibleAlarmImageURL());
        return obj.toString();
	}		
}
