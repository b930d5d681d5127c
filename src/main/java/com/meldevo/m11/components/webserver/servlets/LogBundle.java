/*
 * Serves the log bundle page on GET after storing a form token for the request, with trace logging
 * at start and end. A ServletException from setting the token or writing the page is logged at
 * debug level and not rethrown, so the end trace is still logged.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.LogBundlePage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogBundle extends M11Servlet
{
	private static final long serialVersionUID = -6369297844959543549L;
	
    private static final Logger logger = LogManager.getLogger(LogBundle.class);

    public LogBundle(@NonNull ServiceManager sm)
	{
		super(sm);
	}
	
	@Override
	protected void doGet( PageContext pageContext ) throws ServletException, IOException
	{
        logger.trace("doGet() - start");
		
        try {
            setFormToken(pageContext.getRequest());

            // Reached only when setFormToken returned without throwing.
            pageContext.writeHTML(new LogBundlePage(services));

        } catch (ServletException e) {
            logger.debug("doGet() - failed to set for token, error: {}", e);
        }

        logger.trace("doGet() - end");
	}
}
