/*
 * Serves the single-select event page for both GET and POST, building a fresh
 * OmahaSingleSelectEventPage from the inherited services on each request and writing it through
 * the page context.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaSingleSelectEventPage;

import java.io.IOException;

import javax.servlet.ServletException;

public class SingleSelectEvent extends M11Servlet{

    private static final long serialVersionUID = -1400903940691204997L;

	protected void init(PageContext aContext)  throws ServletException {
		//keep this will provide known start up context, if no authentication is used
	}
	
	protected void doGet(PageContext aContext) throws ServletException, IOException {
		aContext.writeHTML(new OmahaSingleSelectEventPage(services));
	}

	protected void doPost(PageContext aContext) throws ServletException, IOException
	{
		// POST produces the same page as GET.
		aContext.writeHTML(new OmahaSingleSelectEventPage(services)); 
	}
}
