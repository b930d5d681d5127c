/*
 * Handles error dispatches the same way for GET and POST. The raw handlers build a PageContext
 * from the request's locale, a session, the response writer and the data source, and write the
 * doctype. The context-level doGet then logs the request's "uri", "code" and "message" attributes
 * and writes an error page that reflects whether the user is logged in. Both context-level
 * handlers end in that same doGet.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcErrorPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet is registered to handle error messages.
 */
public class ErrorServlet extends M11Servlet {
	private static final Logger logger = LogManager.getLogger(ErrorServlet.class);

	public ErrorServlet(ServiceManager services) {
		super(services);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Locale locale = getCurrentLocale(request);
		this.initRequest(request, response, locale);
		// Passing true creates a session if none exists, so the PageContext always has one.
		HttpSession session = request.getSession( true );
		PrintWriter w = response.getWriter();
		PageContext context = new PageContext(locale, w, getDataSource(), session, request, response);
		// The doctype must be written before doGet writes the page itself.
		writeDoctype( w );
		doGet(context);
	}

	/**
	 * Handles a post request the same way as a get request.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Sends POST through the same raw GET path, so both methods produce the same context and
		// page.
		this.doGet(request, response);
	}
	
	

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#doGet(com.meldevo.m11.components.webserver.html.PageContext)
	 */
	@Override
	protected void doGet(PageContext context) throws ServletException, IOException {
		// Logged in requires both a "login" session attribute and an active login for this session
		// id; either alone gives false.
		boolean loggedIn = context.getSession().getAttribute("login") != null && isLoginActiveBySession(context.getSession().getId());
		logger.error("An error occurred for " + context.getRequest().getAttribute("uri") + " - code=" + context.getRequest().getAttribute("code") + " reason=" + context.getRequest().getAttribute("message"));
		context.writeHTML(new ApcErrorPage(loggedIn,services));
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#doPost(com.meldevo.m11.components.webserver.html.PageContext)
	 */
	@Override
	protected void doPost(PageContext context) throws ServletException, IOException {
		this.doGet(context);
	}	
}
