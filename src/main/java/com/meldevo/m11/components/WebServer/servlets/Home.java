package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.WebServer.pages.OmahaProductFrameset;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A simplistic servlet for building a frameset and then servicing it
 */
public class Home extends M11Servlet {
    private OmahaProductFrameset theFrameset = new OmahaProductFrameset();
    
    /**
     * @see M11Servlet#init()
     */
    protected void init(PageContext p) throws ServletException {
    }

    /**
     * Handles GET requests
     */
    protected void doGet(PageContext p) throws ServletException,
    IOException {

        p.writeHTML(theFrameset);
    }

    /**
     * Handles POST requests
     */
    protected void doPost(PageContext p) throws ServletException,
    IOException {
    }
}
