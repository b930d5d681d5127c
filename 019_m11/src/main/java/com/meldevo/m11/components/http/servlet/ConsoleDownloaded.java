/*
 * Renders the fixed, localized page reached through /consoledownloaded after a successful console
 * launch. It uses the same layout as the download page: a 1008 by 732 table with a background
 * image, a spacer row, and then three indented message lines read from thisServletLocaleData. No
 * request data or stored values are read, so the output depends only on the locale data, and POST
 * gets the same page as GET.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConsoleDownloaded extends M11Servlet
{

	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ConsoleDownloaded";

	// Keys for all the resources we'll need.
	private static final String kTitle = "Title";
	private static final String kInstalled1 = "Installed1";
	private static final String kInstalled2 = "Installed2";
	private static final String kInstalled3 = "Installed3";

	/**
	 * Title plus the three success lines, in the order doGet uses them; getResourceKeys returns
	 * this array to the base class.
	 */
	private static final String[] theResourceKeys =
		{
			kTitle,
			kInstalled1,
			kInstalled2,
			kInstalled3};

	public ConsoleDownloaded()
	{
		// Same security type as ConsoleDownload and ConsoleFailed.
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
		out.print("<p><img src=images/spacer.gif width=\"115\" height=\"1\"><font style=\"verdana\" size=+1 >");
		out.println(thisServletLocaleData.getProperty(kInstalled1));
		out.println("<br><img src=images/spacer.gif width=\"130\" height=\"1\">" + thisServletLocaleData.getProperty(kInstalled2));
		out.println("<br><img src=images/spacer.gif width=\"145\" height=\"1\">" + thisServletLocaleData.getProperty(kInstalled3) + "</font></p>");
		out.println("</font></p>");
		out.println("</td></tr>");
		out.println("</table>");
		out.println("</body>");
		out.println("</html>");

		// Closing the writer flushes the buffered HTML to the response.
		out.close();

	} // doGet()

	protected void doPost(
		HttpServletRequest req,
		HttpServletResponse rsp,
		Hashtable thisServletHashtable,
		LocaleData thisServletLocaleData)
		throws ServletException, IOException
	{
		// POST is answered exactly like GET.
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
