package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.cfgwizard.pages.AJAXSUpsConnectStatus;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet which checks the status of Connection the UPS and awaits for the connection result.
 */
public class AJAXCfgWizApplyStatus extends AJAXServlet
{
	// ************************************************************************
	// Static Fields.
	// ************************************************************************
	private static final long serialVersionUID = -6419785298601049905L;

	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXCfgWizApplyStatus(ServiceManager mgr)
	{
		super(mgr);
	}
	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		// Renders the connection status with its default settings, without the outlet-group flag
		// used by the outlet-group status servlet.
		context.writeHTML(new AJAXSUpsConnectStatus(services));
	}
}
