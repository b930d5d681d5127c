package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.cfgwizard.pages.AJAXSetOutletGroupButton;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet which writes the Set Outlet Group Button. Used for UPS Power Source Configuration Wizard page.
 */
public class AJAXCfgWizSetOGButton extends AJAXServlet
{
	// ************************************************************************
	// Static Fields.
	// ************************************************************************
	private static final long serialVersionUID = -4816359688511797038L;

	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXCfgWizSetOGButton(ServiceManager mgr)
	{
		super(mgr);
	}
	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		// Only renders the button markup; nothing is read from the request.
		context.writeHTML(new AJAXSetOutletGroupButton());
	}
}
