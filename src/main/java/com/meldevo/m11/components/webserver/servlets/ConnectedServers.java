/*
 * Renders the connected servers page, optionally scoped to a numeric setup id from the request
 * that is also remembered in the session. doGet sets a form token and drops any earlier session
 * setup id. In advanced shutdown mode without a setup id it writes a problem report using
 * theErrorText, which stays null until setupLanguage has run.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaConnectedServers;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;

/**
 * Servlet implementation class ConnectedServers
 */
public class ConnectedServers extends M11Servlet {
	private static final long serialVersionUID = -1750220704004397501L;
	
	private static final String kErrorId = "ConnectedServer.Error";
	
	/**
	 * One field per servlet instance shared by all requests, so the most recent setupLanguage
	 * locale wins.
	 */
	private String theErrorText;
	public static final String SETUP_ID = "setup";

	/**
	 * @see M11Servlet#M11Servlet(ServiceManager)
	 */
	public ConnectedServers(ServiceManager services) {
		super(services);
		
	}

	/**
	 * @see M11Servlet#doGet(PageContext)
	 */
	protected void doGet(PageContext context) throws ServletException, IOException {
		setFormToken(context.getRequest());
		context.getSession().removeAttribute(SETUP_ID);
		String setupId = context.getPostQueryValue(SETUP_ID);
		Integer setupID = null;
		if (this.services.getAdvancedSetupHelper().isAdvancedShutdownMode() && setupId == null) {
			context.writeHTML(OmahaStdPages.getProblemReport(context, theErrorText,services));
		} else {
			if(setupId != null) {
				try {
					setupID = Integer.valueOf(setupId);
				} catch (NumberFormatException e) {
					// A non-numeric setup id is stored in the session as null, and the page is
					// built with null.
					setupID = null;
				}
				context.getSession().setAttribute(SETUP_ID, setupID);
			} 
			context.writeHTML(new OmahaConnectedServers(setupID, services));
		}
	}
	
	public void setupLanguage(Locale loc){
		theErrorText = Utils.getResourceString(Utils.getWebServerResourceBundle(loc), kErrorId);
	}
}
