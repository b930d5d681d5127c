package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.WebServer.pages.OmahaDebugLogPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A simplistic servlet that serves the debug log page.
 */
public class DebugLog extends M11Servlet {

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

        // A new page object is built for each GET, so no page state is shared between requests;
        // POST returns without writing anything.
        p.writeHTML(new OmahaDebugLogPage());
    }

    /**
     * Handles POST requests
     */
    protected void doPost(PageContext p) throws ServletException,
    IOException {
    }
}
