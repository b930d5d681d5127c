/*
 * Renders a fixed access-denied page, with an error title, a banner, an invalid-credentials
 * message and a link back to the site root. The writer encodes with the charset named by the
 * CharacterSet resource, and that same name goes to WebSpec.Generator, so the two always match.
 * The WebSpec helpers lay out the rows, and text comes from localeData using the keys in
 * theResourceKeys. POST gives the same page as GET.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Access Denied page returned by the M11 security framework.
 */
public class SecurityAccessDenied extends M11Servlet
{
	private static final String kServletPath = "/security/accessdenied";
	
	// strings for I18N resources
	private final String theResourceFile =
			"com.meldevo.m11.components.http.servlet.I18N.SecurityAccessDenied"; 
	private static final String kTitleOfPage = "TitleOfPage";			
	private static final String kProductName = "ProductName";			
	private static final String kAccessDenied = "AccessDeniedMessage";			
	private static final String kInvalidCredentials = "InvalidCredentialsMessage";			
	private static final String kBackToLogin = "BackToLogin";
	private static final String kCharSet = "CharacterSet";
	/**
	 * Every key this page reads through localeData.getProperty appears here.
	 */
	protected static final String[] theResourceKeys = {
		kTitleOfPage,
		kProductName,
		kAccessDenied,
		kInvalidCredentials,
		kBackToLogin,
		kCharSet
		};

	
	/**
	 * Construct the servlet.
	 */
	public SecurityAccessDenied()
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
		// An encoding name the platform does not support makes this constructor throw
		// UnsupportedEncodingException, an IOException, before anything is written; a null name
		// throws NullPointerException.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), localeData.getProperty(kCharSet)));
		out.print("<html lang=\"");
		out.print(localeData.getLocale().toString());
		out.println("\">");
		// This is the same property that chose the writer's encoding, so the name given to
		// Generator matches the bytes actually sent.
		String charsetName = localeData.getProperty(kCharSet);
		WebSpec.Generator(localeData.getProperty(kTitleOfPage), out, charsetName);
		
		//
		////////// BANNER START //////////
		//
		out.println("<table BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\" WIDTH=\"100%\">");
		out.println("  <tr>");
		out.println("    <td ROWSPAN=\"2\" WIDTH=\"11%\"><a href=\"http://www.vendor.example\" target=\"Vendor\"><img SRC=\"/images/apc.gif\" width=\"87\" height=\"34\" border=\"0\"></a></td>");

		out.println("    <td WIDTH=\"2%\">&nbsp;&nbsp;</td>");
		out.println("    <td WIDTH=\"61%\" BGCOLOR=\"#003366\"><img SRC=\"/images/ripples.gif\" width=\"227\" height=\"27\"></td>");
		out.println("    <td WIDTH=\"26%\" HEIGHT=\"27\" BGCOLOR=\"#003366\" nowrap>");
		out.println("      <div ALIGN=\"RIGHT\">");
		out.print("        <font FACE=\"Verdana, Arial, Helvetica, sans-serif\" SIZE=\"2\" COLOR=\"#FFFFFF\"><b>");
		out.print(localeData.getProperty(kProductName));
		out.println("&nbsp;&nbsp;</b></font>");
		out.println("      </div>");
		out.println("    </td>");
		out.println("  </tr>");
		
		out.println("  <tr>");
		out.println("    <td WIDTH=\"2%\">&nbsp;</td>");
		out.println("    <td WIDTH=\"61%\"></td>");
		out.println("    <td WIDTH=\"26%\">");
		out.println("      <table BORDER=\"0\" WIDTH=\"100%\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
		out.println("        <tr>");
		out.println("          <td ROWSPAN=\"2\" nowrap WIDTH=\"7%\"><img SRC=\"/images/curve3B.gif\" width=\"29\" height=\"25\"></td>");
		out.println("          <td BGCOLOR=\"#CCCCCC\" WIDTH=\"93%\" valign=\"bottom\">");
		out.println("            <img SRC=\"/images/invis.gif\" WIDTH=\"6\" HEIGHT=\"1\">");
		out.println("          </td>");
		out.println("        </tr>");
		out.println("        <tr>");
		out.println("          <td WIDTH=\"93%\">");
		out.println("            <table WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
		out.println("              <tr>");
		out.println("                <td BGCOLOR=\"#003366\" HEIGHT=\"1\"><img SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("              </tr>");
		out.println("              <tr>");
		out.println("                <td BGCOLOR=\"#999999\" HEIGHT=\"1\"><img SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("              </tr>");
		out.println("              <tr>");
		out.println("                <td BGCOLOR=\"#CCCCCC\" HEIGHT=\"1\"><img SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("              </tr>");
		out.println("            </table>");
		out.println("          </td>");
		out.println("        </tr>");
		out.println("      </table>");
		out.println("    </td>");
		out.println("  </tr>");
		out.println("</table>");
		//
		////////// BANNER END //////////
		//
		
		
		WebSpec.HeaderBar(localeData.getProperty(kAccessDenied),
			"/contexthelp?page=helpContents.htm", out);
		WebSpec.BlankRow(out);
		WebSpec.SubHeaderBar (localeData.getProperty(kInvalidCredentials), out);
		WebSpec.ShorterBlankRow(out);
		// target=_top loads the root in the whole window, so the login page replaces any enclosing
		// frames instead of opening inside one.
		WebSpec.LongAnswer(
			"<a href=/ target=_top>" + 
				localeData.getProperty(kBackToLogin) 
					+ "</a>", out);
		out.println("</TABLE></BODY></HTML>");
		// Closing the writer flushes the encoded output to the response stream.
		out.close();

	}

	/**
	 * Not much to POST. 
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, 
			Hashtable inputs, LocaleData localeData)
		throws ServletException, IOException
	{
		// POST renders the same page as GET.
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
		return theResourceKeys;
	}

	/**
	 * Get the fully qualified name of the I18N resource file for this servlet.
	 * 
	 * @return The resource filename.
	 */
	protected String getResourceFilename()
	{
		return theResourceFile;
	}
}
