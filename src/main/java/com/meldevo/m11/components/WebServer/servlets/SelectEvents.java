package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaEventWizardPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Select event web servlet.
 *
 */
public class SelectEvents extends M11Servlet {

    /** Constructs a SelectEvents servlet and shall do initialization specific to
     *	this servlet but not requiring any HTTP request data */
    protected void init(PageContext page) throws ServletException {
        // Do nothing
    }

    /** Returns the page identified by the <i>page</i>
     *	argument.  Depending on the user's locale, the wrong
     *	local-dependent bean may be fetched from the implied
     *	data source (<i>locale</i> which is based on the development
     *	default locale). */
    protected void doGet(PageContext page) throws ServletException,
            IOException {
        page.writeHTML(new OmahaEventWizardPage(ServiceManager.getInstance()));
    }

    /** Returns the page identified by the <i>page</i>
     *	argument.  Depending on the user's locale, the wrong
     *	local-dependent bean may be fetched from the implied
     *	data source (<i>locale</i> which is based on the development
     *	default locale). */
    protected void doPost(PageContext page) throws ServletException,
            IOException {
    }
}
