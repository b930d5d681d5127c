/*
 * Serves a page whose body is the markup returned by get for the login frame identifier, with the
 * referrer passed in. The referrer comes from the hash table's referrer entry. POST behaves like
 * GET. Both resource methods return null, and no localized strings are read.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.LoginFrame;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityApplet extends M11Servlet
{
	private static final String kServletPath 		= "/security/login";

	public SecurityApplet( )
	{
		setServletSecurityType ( 0 );
	}

	protected void doGet ( HttpServletRequest request,
					   HttpServletResponse response,
					   Hashtable hashTable,
					   LocaleData localeData )
				throws ServletException, IOException
	{
		String referrer = null;

		// No charset is given, so this writer uses the platform default encoding.
		PrintWriter out = new PrintWriter( response.getOutputStream() );

		if (hashTable != null)
		{
			// The entry is cast to a String array and only its first element is used. A missing or
			// empty array leaves referrer as an empty string.
			String[] referrers = (String[])hashTable.get("referrer");
			if (referrers != null && referrers.length > 0)
			{
				referrer = referrers[0];
			}
		}
		if (referrer == null)
		{
			referrer = new String();
		}
    	out.print("<html lang=\"");
    	out.print(localeData.getLocale().toString());
    	out.println("\">");
		out.println("<HEAD></HEAD><BODY ");
		// The resize handler reloads the page only when the browser's application name contains
		// Netscape.
		out.println("onResize=\"if(navigator.appName.indexOf('Netscape')!=-1){window.location=window.location;}\">");
		out.println((String)get(LoginFrame.kOid, referrer));
		out.println("</BODY></HTML>");

		out.close();
	}

	protected void doPost ( HttpServletRequest request,
					    HttpServletResponse response,
					    Hashtable hashTable,
					    LocaleData localeData )
				 throws ServletException, IOException
	{
		doGet(request, response, hashTable, localeData);
	}


	protected String[] getResourceKeys ( )
	{
		return null;
	}


	protected String getResourceFilename ( )
	{
		return null;
	}
}
