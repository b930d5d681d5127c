package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.WebServer.pages.OmahaMainPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The main "menu" web based servlet.
 *
 */
public class Main extends M11Servlet {
    //******************************************************************************
    //  Members
    //******************************************************************************
    private OmahaMainPage thePage = new OmahaMainPage();

    /**
   *	Constructs an Main servlet and shall do initialization specific to
   *	this servlet but not requiring any HTTP request data.
   *	@param	page	a PageContext
     */
    protected void init(PageContext page)
            throws ServletException {
    }

    /**
   *	Returns the page identified by the <i>page</i>
   *	argument.  Depending on the user's locale, the wrong
   *	local-dependent bean may be fetched from the implied
   *	data source (<i>locale</i> which is based on the development
   *	default locale).
   *	@param	page	a PageContext
     */
    protected void doGet(PageContext page)
            throws ServletException, IOException {
        page.writeHTML(thePage);
    }

    /**
   *	Returns the page identified by the <i>page</i>
   *	argument.  Depending on the user's locale, the wrong
   *	local-dependent bean may be fetched from the implied
   *	data source (<i>locale</i> which is based on the development
   *	default locale).
   *	@param	page	a PageContext
     */
    protected void doPost(PageContext page)
            throws ServletException, IOException {
    }
}
