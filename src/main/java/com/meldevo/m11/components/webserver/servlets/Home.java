package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

public class Home extends M11Servlet
{
	private static final long serialVersionUID = -1950255734968437689L;

	public Home(ServiceManager sm)
    {
        super(sm);
    }

	/**
	 * Forwards the request to the event log page ("/eventlog")
	 *
	 * @param pageContext - The PageContext object for the current user
	 * @throws ServletException - Any thrown exception
	 * @throws IOException - If any I/O Exception is thrown
	 *
	 */
	@Override
	protected void doGet( PageContext pageContext ) throws ServletException, IOException
	{
		// Home has no page of its own; it forwards the request on the server side, so the browser
		// URL does not change.
		pageContext.getRequest().getRequestDispatcher("/eventlog").forward(pageContext.getRequest(), pageContext.getResponse());
	}
}
