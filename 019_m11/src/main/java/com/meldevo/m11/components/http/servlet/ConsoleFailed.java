/*
 * Renders the localized page reached through /consolefailed when the console launch does not
 * report success. It uses the same fixed 1008 by 732 background table as the download and success
 * pages, but shows only two message lines. It reads nothing but thisServletLocaleData, so the
 * output is fixed for each locale, and POST requests get the same page as GET.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConsoleFailed extends M11Servlet
{

	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ConsoleFailed";

	// Keys for all the resources we'll need.
	private static final String kTitle = "Title";
	private static final String kFailed1 = "Failed1";
	private static final String kFailed2 = "Failed2";

	/**
	 * The title and the two failure lines; getResourceKeys hands these to the base class, and
	 * doGet reads each one with getProperty.
	 */
	private static final String[] theResourceKeys =
		{
			kTitle,
			kFailed1,
			kFailed2 };

	public ConsoleFailed()
	{
		// Security type 2, matching the other console pages.
		setServletSecurityType(2);
	}

	protected void doGet(
		HttpServletRequest req,
		HttpServletResponse rsp,
		Hashtable thisServletHashtable,
		LocaleData thisServletLocaleData)
		throws ServletException, IOException
	{
		PrintWriter out = new PrintWriter(rsp.getOutputStream());

		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
		out.println("<html>");
		out.println("<head>");
		out.println("<title>" + thisServletLocaleData.getProperty(kTitle) + "</title>");
		out.println("</head>");
		out.println("<!--<body background=\"images/web-screen.jpg\" width=1008 height=732 border=0 alt=\"\" text=#336699>-->");
		out.println("<table width=1008 height=732 background=\"images/web-screen.jpg\">");
		out.println("<tr valign=top><td>");
		out.println("<table><tr><td height=\"110\">&nbsp;</td></tr></table>");
		// The font tag is split over two calls; print adds no line break, so the tag reaches the
		// browser in one piece, with size=+1 after the style attribute.
		out.print("<p><img src=images/spacer.gif width=\"115\" height=\"1\"><font style=\"verdana\" ");
		out.println("size=+1 >" + thisServletLocaleData.getProperty(kFailed1));
		out.println("<br><img src=images/spacer.gif width=\"130\" height=\"1\">" + thisServletLocaleData.getProperty(kFailed2) + "</font></p>");
		out.println("</font></p>");
		out.println("</td></tr>");
		out.println("</table>");
		out.println("</body>");
		out.println("</html>");

		// Closing the writer flushes the page to the response stream.
		out.close();

	} // doGet()

	protected void doPost(
		HttpServletRequest req,
		HttpServletResponse rsp,
		Hashtable thisServletHashtable,
		LocaleData thisServletLocaleData)
		throws ServletException, IOException
	{
		doGet(req, rsp, thisServletHashtable, thisServletLocaleData);

	} // doPost()

	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}

	protected String getResourceFilename()
	{
		return theResourceFile;
	}

}
