package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.LoginFrame;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to establish server-side data required during automatic log in
 * of an applet.
 */
public class SecurityApplet extends M11Servlet
{
	private static final String kServletPath = "/security/login";
	
	/**
	 * Construct the servlet.
	 */
	public SecurityApplet()
	{
		setServletSecurityType(0);
	}
	
	/**
	 * Perform the work of a GET, or just call it from a POST. 
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response, 
			Hashtable inputs, LocaleData localeData)
		throws ServletException, IOException
	{
		PrintWriter out = new PrintWriter(response.getOutputStream());

		String referrer = null;
		// inputs may be null. Each entry maps to an array, and only the first "referrer" value is
		// used.
		if( inputs != null)
		{
			// Each input maps to an array of values
			String[] referrerValues = (String[])inputs.get ("referrer");
			if( referrerValues != null && referrerValues.length > 0)
			{
				referrer = referrerValues [0];
			}
		}
		if( referrer == null)
		{
			// A missing referrer becomes an empty string, so get always receives a non-null
			// argument.
			referrer = new String();
		}
		
		out.print("<html lang=\"");
		out.print(localeData.getLocale().toString());
		out.println("\">");
		out.println("<HEAD></HEAD><BODY ");
		// Netscape needs the resize option
		out.println("onResize=\"if(navigator.appName.indexOf('Netscape')!=-1){window.location=window.location;}\">");
		// Whatever LoginFrame returns for this referrer is written into the body as is. A
		// non-String value throws ClassCastException.
		out.println ((String) get (LoginFrame.kOid, referrer));
		out.println("</BODY></HTML>");
		
		out.close();
	}

	/**
	 * Not much to POST. 
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, 
			Hashtable inputs, LocaleData localeData)
		throws ServletException, IOException
	{
		doGet(request, response, inputs, localeData);
	}

	/**
	 * Get the set of keys corresponding to the I18N localized strings
	 * used by this servlet.
	 * 
	 * @return The resource keys.
	 */
	protected String[] getResourceKeys()
	{
		// No localized strings are looked up here; only the request locale is used.
		return null;
	}

	/**
	 * Get the fully qualified name of the I18N resource file for this servlet.
	 * 
	 * @return The resource filename.
	 */
	protected String getResourceFilename()
	{
		return null;
	}
		
}
