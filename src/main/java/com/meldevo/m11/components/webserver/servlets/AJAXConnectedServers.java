package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.ConnectedServersPage;
import com.meldevo.m11.components.webserver.util.DataTablesHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to handle requests for the connected servers page.
 */
public class AJAXConnectedServers extends AJAXServlet
{
	// ************************************************************************
	// Static Fields.
	// ************************************************************************
	private static final long serialVersionUID = -1750220704004397501L;

	private static final String kErrorId = "ConnectedServer.Error";
	private String theErrorText;

	/**
	 * The ID assigned to the DIV element containing elements related to the
	 * network setup
	 */
	public static final String SETUP_ID = "setup";


	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXConnectedServers(ServiceManager mgr)
	{
		super(mgr);
	}

	// ************************************************************************
	// Protected Methods.
	// ************************************************************************
	@Override
	protected void doGet(PageContext context) throws ServletException, IOException
	{
	}

	/**
	 * Stores the DataTables paging and sorting parameters first, so that the page rendered next
	 * can use them.
	 */
	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		int limit = 0;
		if (verifyFormToken(context, false))
		{
			DataTablesHelper.storeDatatablesParameters(context);
			context.writeHTML(new ConnectedServersPage(services));
		}
		else
		{
			context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	/**
	 * Keeps the localized error text on the servlet instance, so every request shares the last
	 * locale set.
	 */
	public void setupLanguage(Locale l)
	{
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(l);
		theErrorText = Utils.getResourceString(bundle, kErrorId);
	}
}
