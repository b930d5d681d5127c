/*
 * Base for the AJAX endpoints. It turns each raw GET or POST into a PageContext bound to the
 * request's locale, response writer, data source and session, and hands it to the PageContext
 * overloads that subclasses implement. POST is let through when authentication is not initialised,
 * or when the session is an active login and carries a login attribute; otherwise the client gets
 * 401. GET answers 501 unless a subclass overrides doGet(PageContext). Accepted POSTs run one at a
 * time under this servlet instance's lock.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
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

public abstract class AJAXServlet extends M11Servlet
{
	
	private static final Logger logger = LogManager.getLogger(AJAXServlet.class);
	
	private static final long serialVersionUID = 1L;

	public AJAXServlet(ServiceManager services)
	{
		super(services);
	}
	
	/**
	 * Sends 401. An IOException from sendError is only logged at debug level.
	 */
	protected void doNotLoggedIn( PageContext pageContext )
	{
		try
		{
			pageContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		catch( IOException e )
		{
			logger.debug("doNotLoggedIn() - Exception: ", e);
		}
	}

	/**
	 * Empty here. The POST login path calls it with the client address, and subclasses may
	 * override it.
	 */
	protected synchronized void addLoginList(String remoteAddr)
	{
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
	{
		final Locale theCurrentLocale = getCurrentLocale(request);
		
		initRequest( request, response, theCurrentLocale );
		
		// try-with-resources closes the writer once the handler returns, so handlers must finish
		// writing through the context before then.
		try (PrintWriter writer = response.getWriter())
		{
			// getSession(true) creates a session when the request has none.
			final HttpSession session = request.getSession(true);
			
			doGet( new PageContext( theCurrentLocale, writer, getDataSource(), session, request, response ) );
		}
		catch( ServletException|IOException e )
		{
			logger.debug("doGet() - Exception: ", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
	{
		final Locale theCurrentLocale = getCurrentLocale(request);
		
		initRequest( request, response, theCurrentLocale );
		
		try (PrintWriter writer = response.getWriter())
		{
			final HttpSession session = request.getSession(true);
			final PageContext pageContext = new PageContext( theCurrentLocale, writer, getDataSource(), session, request, response );
			boolean loginActive = false;
			boolean authInit = false;

			String remoteAddr = "";
			remoteAddr = request.getRemoteAddr();
			
			// While authentication is not initialised, a request with a session passes without any
			// login check.
			if (session != null && isAuthenticationInitialised() == false)
			{
				// Authentication is disabled.
				authInit = true;
			}
			else
			{
				if (session == null)
				{
					doNotLoggedIn( pageContext );
				}
				else
				{
					// Both checks must pass: the session ID is an active login, and the session
					// holds a login attribute.
					loginActive = isLoginActiveBySession(session.getId());

					final Object loggedIn 	= session.getAttribute( "login" );
					
					if( ( loginActive ) && ( loggedIn != null ) )
					{
						addLoginList(remoteAddr);
						
						authInit = true;
					}
					
					if( authInit == false )
					{
						doNotLoggedIn( pageContext );
					}
				}
			}
			
			if( authInit )
			{
				// Serialises all accepted POSTs to this servlet instance, which lets subclasses
				// keep per-request state in fields.
				synchronized( this )
				{
					doPost( pageContext );
				}
			}
		}
		catch( ServletException|IOException e )
		{
			// Errors are logged at debug level and not rethrown, so the client receives whatever
			// was already written.
			logger.debug("doPost() - Exception: ", e);
		}			
	}
	
	@Override
	protected void doGet( PageContext pageContext  ) throws ServletException, IOException
	{
		try
		{
			// Subclasses that handle only POST inherit this 501 reply.
			pageContext.getResponse().sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
		}
		catch( IOException e )
		{
			logger.debug("doGet() - Exception: ", e);
		}
	}
}
