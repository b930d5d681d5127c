/*
 * Renders event details for an AJAX POST. When an Action is posted, it first issues a form token
 * bound to the servlet that will handle that action.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.DisplayEventDetailsPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet implementation class DisplayEventDetails
 */
public class DisplayEventDetails extends AJAXServlet {

	private static final long serialVersionUID = -3116653084943848574L;

	public DisplayEventDetails(ServiceManager services) {
		super(services);
	}

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException {
		
		String action = context.getPostQueryValue("Action");
		if (action != null) {
			// the form token is bound to the servlet that handles the chosen action
			String servletPath = context.getRequest().getServletPath();
			
			// Known actions map to their configuration servlet's path; any other action keeps this
			// request's path. The key is the path plus "_formtoken", so "Shutdown" gives
			// "/cfgshutdown_formtoken". Without an Action no token is set.
			if (action.equals("Log")) {
				servletPath = "/cfglogevent";
			} else if (action.equals("NotifyUsers")) {
				servletPath = "/cfgnotifyusers";
			} else if (action.equals("RunCommandFile")) {
				servletPath = "/cfgruncmdfile";
			} else if (action.equals("Shutdown")) {
				servletPath = "/cfgshutdown";
			}
			
			setFormToken(context.getRequest(), servletPath + "_formtoken");
		}
		
		context.writeHTML(new DisplayEventDetailsPage(services));
	}

}
