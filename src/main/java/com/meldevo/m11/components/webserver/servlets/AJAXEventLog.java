/*
 * Answers the event log table's AJAX POST. When the form token checks out, it stores the
 * DataTables request parameters in the page context and renders an AJAXEventLogPage built with the
 * services' date-time formatter. A failed check sends 401 instead.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.AJAXEventLogPage;
import com.meldevo.m11.components.webserver.util.DataTablesHelper;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class AJAXEventLog extends AJAXServlet
{
	private static final long serialVersionUID = 1383190586673396448L;

	public AJAXEventLog(ServiceManager services)
	{
		super(services);
	}

	private Integer parseInt(String theString)
	{
		int theResult = 0;
		try
		{
			theResult = Integer.parseInt(theString);
		}
		catch (final NumberFormatException theException)
		{
			theResult = 0;
		}
		return Integer.valueOf(theResult);
	}

	/**
	 *
	 * @see
	 * com.meldevo.m11.components.webserver.servlets.AJAXServlet#doPost(com.meldevo.
	 * m11.components.webserver.html.PageContext)
	 */
	@Override
	protected void doPost(PageContext theContext) throws ServletException, IOException
	{
		if (verifyFormToken(theContext, false))
		{
			// The parameters are stored before the page is written, so they are already in the
			// context when the page renders.
			DataTablesHelper.storeDatatablesParameters(theContext);
			theContext.writeHTML(new AJAXEventLogPage(services.getDateTimeFormatUtils()));
		}
		else
		{
			theContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
}
