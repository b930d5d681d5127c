package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.cfgwizard.pages.AJAXSUpsConnectStatus;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet which checks the status of setting Outlet Group and
 * displays the result for the SetOutletGroup in Configuration wizard
 */
public class AJAXCfgWizApplySOGStatus extends AJAXServlet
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
	public AJAXCfgWizApplySOGStatus(ServiceManager mgr)
	{
		super(mgr);
	}
	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		AJAXSUpsConnectStatus connectStatus = new AJAXSUpsConnectStatus(services);
		// Page 10 with the outlet-group flag set makes the shared status page report on the
		// outlet-group setting instead of the connection.
		connectStatus.setWizardPage(10);
		connectStatus.setSettingSOG(true);
		context.writeHTML(connectStatus);
	}
}
