package com.meldevo.m11.components.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.ee8.nested.Request;
import org.eclipse.jetty.ee8.nested.ErrorHandler;

/**
 * Replaces Jetty's error page output with a redirect to /error, carrying a query flag for two
 * known cause messages.
 */
public class APCErrorHandler extends ErrorHandler {
    public APCErrorHandler()
    {
        super();
    }

    @Override
    public void handle(String s, Request req, HttpServletRequest request, HttpServletResponse response) throws IOException 
    {

        // For other methods the response is left as Jetty set it, with no redirect and no body
        // from this handler.
        String method = request.getMethod();
        if (!method.equals(HttpMethod.GET.asString()) &&
            !method.equals(HttpMethod.POST.asString()) &&
            !method.equals(HttpMethod.HEAD.asString())) 
        {
            return;
        }

        // If requested URL is REST API, then no need to send 
        //  redirect back to /error page; leave HTTP 401 status on response
        if (req.getOriginalURI().startsWith("/REST/") && response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
            return;
        }


        /* check to see if there is an exception
         * so we can show the matching error page
         */
        Throwable tb = (Throwable) request.getAttribute("javax.servlet.error.exception");
        // Only the direct cause's message is compared, not the exception's own message, so an
        // exception without a cause always goes to the plain /error page.
        String causeMessage = (tb != null && tb.getCause() != null) ? tb.getCause().getMessage() : null;

        // if end date before start date
        // if server/pcbe installation date error
		if ("End Date can not be before Start Date.".equals(causeMessage))
        {
			// These query parameter names are what the /error page receives, so a change here has
			// to match that page.
			response.sendRedirect("/error?" + "endDateStartDateException=" + "errorOccurred");
        }
		else if ("Server-PCBE Installation Date Error.".equals(causeMessage))
        {
			response.sendRedirect("/error?sytemPcbeInstallDateException=" + "errorOccurred");
        }
		else
		{
			response.sendRedirect("/error");
		}
        
    }
}
