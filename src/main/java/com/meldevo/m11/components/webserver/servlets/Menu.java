package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaMenuPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Menu servlet shows the user what configuration options exist.
 */
public class Menu extends M11Servlet {

	private static final long serialVersionUID = 4651185041411917960L;

	protected void init(PageContext aContext)  throws ServletException {
		//keep this will provide known start up context, if no authentication is used
	}

	protected void doGet(PageContext aContext) throws ServletException, IOException {
		aContext.writeHTML(new OmahaMenuPage());
	}

	protected void doPost(PageContext aContext) throws ServletException, IOException
	{
		throw new NoSuchMethodError("The Menu servlet does not support the POST operation.");
	}	
}
