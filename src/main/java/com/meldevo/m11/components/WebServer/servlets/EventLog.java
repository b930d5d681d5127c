package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaEventLogPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A simplistic servlet that serves the event log page.
 */
public class EventLog extends M11Servlet {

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

        p.writeHTML(new OmahaEventLogPage(ServiceManager.getInstance()));
    }

    /**
     * Handles POST requests
     */
    protected void doPost(PageContext p) throws ServletException,
    IOException {
    }
}
