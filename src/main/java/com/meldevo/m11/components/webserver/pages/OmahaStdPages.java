package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcErrorPage;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

public class OmahaStdPages
{
	/**
	 * Return common HTML problem report page.
	 * <br>Append Message you get to HTML page
	 * <br>Append servlet path to HTML page.
	 * 
	 * @param contextIn
	 *            - the page context of the request
	 * @return the error page
	 */
	public static  HTML getProblemReport( PageContext contextIn, String message, @NonNull ServiceManager sm )
	{

		// Sets the request attributes the error page reads, so they must be in place before the
		// page renders.
		contextIn.getRequest().setAttribute( "uri", contextIn.getRequest().getServletPath() );
		contextIn.getRequest().setAttribute( "message", message );
		return new ApcErrorPage(true, sm);
	} // getProblemReport()

} // OmahaStdPages
