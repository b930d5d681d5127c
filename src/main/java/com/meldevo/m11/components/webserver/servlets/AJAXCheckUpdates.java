package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.AJAXCheckForUpdates;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet to process requests from the About page to check for an update.
 */
public class AJAXCheckUpdates extends AJAXServlet
{
	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXCheckUpdates(ServiceManager mgr)
	{
		super(mgr);
	}

	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		// read the check-for-update object before rendering the result
		context.get(SoftwareUpdateGroup.CheckForUpdate.getObjectId());

		context.writeHTML(new AJAXCheckForUpdates());
	}
}
