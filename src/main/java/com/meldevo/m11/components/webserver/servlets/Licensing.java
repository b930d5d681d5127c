/*
 * Serves the licensing page on GET after storing a form token for the request. A ServletException
 * raised while setting the token or writing the page is logged at debug level and not rethrown.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.LicensingPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Licensing extends M11Servlet
{
	private static final Logger logger = LogManager.getLogger(Licensing.class);

	private static final long serialVersionUID = -2704693015191681784L;

	public Licensing(@NonNull ServiceManager sm)
	{
		super(sm);
	}

	@Override
	protected void doGet( PageContext pageContext ) throws ServletException, IOException
	{
		try {
		    // The page is only written if this call returns without throwing.
		    setFormToken(pageContext.getRequest());
		    
			pageContext.writeHTML(new LicensingPage(services));

		} catch (ServletException e) {
			logger.debug("doGet() - failed to set for token, error: {}", e);
		}
	}
}
