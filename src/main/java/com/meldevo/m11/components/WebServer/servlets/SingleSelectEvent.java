package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaSingleSelectEventPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Single Select Event web servlet.
 *
 */
public class SingleSelectEvent extends M11Servlet {

    /**
   *	Constructs an SingleSelectEvent servlet and shall do initialization specific to
   *	this servlet but not requiring any HTTP request data.
   *	@param page	the <code>PageContext</code>
   *	@throws javax.servlet.ServletException
     */
    protected void init(PageContext page) throws ServletException {
        // Do nothing
    }

    /**
   *	Returns the page identified by the <i>page</i>
   *	argument.  Depending on the user's locale, the wrong
   *	local-dependent bean may be fetched from the implied
   *	data source (<i>locale</i> which is based on the development
   *	default locale).
   *	@param page	the <code>PageContext</code>
   *	@throws javax.servlet.ServletException
   *	@throws java.io.IOException
     */

    protected void doGet(PageContext page) throws ServletException,
                                                  IOException {
        page.writeHTML(new OmahaSingleSelectEventPage(ServiceManager.getInstance()));
    }

    /**
   *	Returns the page identified by the <i>page</i>
   *	argument.  Depending on the user's locale, the wrong
   *	local-dependent bean may be fetched from the implied
   *	data source (<i>locale</i> which is based on the development
   *	default locale).
   *	@param page	the <code>PageContext</code>
   *	@throws javax.servlet.ServletException
   *	@throws java.io.IOException
     */
    protected void doPost(PageContext page) throws ServletException,
                                                   IOException {
        page.writeHTML(new OmahaSingleSelectEventPage(ServiceManager.getInstance()));
    }
}
