package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.WebServerSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves plain HTTP requests by redirecting them to the HTTPS address from the shared web server
 * settings.
 */
public class HTTPRedirect extends HttpServlet
{
    private static final long serialVersionUID = -5157518610980770470L;

    /**
     * The .ctor for this servlet instance. Stores a reference
     * to the web server settings.
     * 
     * @param aSettings       A reference to configuration information
     * across all the servlets.
     */
    public HTTPRedirect(WebServerSettings aSettings)
    {
        // The settings are read on each request, so later changes to the HTTPS address take
        // effect.
        theSettings = aSettings;
    }

    /** Redirects the HTTP <code>GET</code> request to the HTTPS server address
     * 
     * @param aRequest  the Servlet Request Object
     * @param aResponse the Servlet Response Object
     * @exception       ServletException
     * @exception       IOException
     */
    @Override
    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws
            ServletException, IOException
    {
        // Every GET goes to the same configured address; the requested path and query are dropped.
        aResponse.sendRedirect(theSettings.getHTTPSServerAddress());
    }
    
    private WebServerSettings theSettings = null;
}
