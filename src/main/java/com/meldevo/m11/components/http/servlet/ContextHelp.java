package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects to a page in the localized help directory.
 * Only known help pages are allowed; anything else falls back to index.html.
 */
public class ContextHelp extends PCBEServlet
{
	/**
	 * Redirects to the requested help page
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable formData, LocaleData localeData) throws ServletException, IOException
	{
		String helpPath = getHelpDirectory(localeData) + "/";
		String helpPage;

		// The redirect goes only to a page in getHelpPages(); a missing or unknown page gives
		// index.html. Only the first "page" value is used.
		String[] pages = (String[])formData.get("page");
		if (null == pages)
		{
			helpPage = helpPath + "index.html";
		}
		else
		{
			if (getHelpPages().contains(pages[0]))
			{
				helpPage = helpPath + pages[0];
			}
			else
			{
				helpPage = helpPath + "index.html";
			}
		}
		
		// Cuts the path at the first line break so no CR or LF reaches the Location header.
		if (helpPage != null && helpPage.indexOf("\n") != -1)
		{
			helpPage = helpPage.substring(0, helpPage.indexOf("\n"));
		}
		
		if (helpPage != null && helpPage.indexOf("\r") != -1)
		{
			helpPage = helpPage.substring(0, helpPage.indexOf("\r"));
		}
		
		// Redirect to the help page
		response.sendRedirect(response.encodeRedirectURL(helpPage));
	}

	/**
	 * Services a post request
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable formData, LocaleData localeData) throws ServletException, IOException
	{
		doGet(request, response, formData, localeData);
	}

}
