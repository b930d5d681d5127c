package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTML Client to show status of downloading Agent Console
 *
 * @see <a href="M11Servlet.html#theResourceKeys" target="_m11doc">Keys Used by Base Class</a>
 */

public class ConsoleDownloaded extends M11Servlet {

	/**
	 * Resource Filename
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ConsoleDownloaded";

	/**
	 * Title of Page Resource Key
	 */
	private static final String kTitle = "Title";

	/**
	 * First Paragraph Resource Key
	 */
	private static final String kInstalled1 = "Installed1";

	/**
	 * Second Paragraph Resource Key
	 */
	private static final String kInstalled2 = "Installed2";

	/**
	 * Third Paragraph Resource Key
	 */
	private static final String kInstalled3 = "Installed3";

	/**
	 * Complete List of Resources for this class
	 *
	 * @see #kTitle
	 * @see #kInstalled1
	 * @see #kInstalled2
	 * @see #kInstalled3
	 * @see #getResourceKeys()
	 */
	private static final String[] theResourceKeys = {kTitle, kInstalled1, kInstalled2, kInstalled3};

	/**
	 * Constructor: sets the servlet security type
	 */
	public ConsoleDownloaded() {
		// Same security type as the download page that redirects here.
		setServletSecurityType(2);
	}

	/**
	 * Process a GET
	 *
	 * @param myRequest  servlet request object
	 * @param myResponse servlet response object
	 * @param thePageParameters hashtable of page parameters
	 * @param theData    localized resources
	 * @throws ServletException If an error occurs getting data or resources
	 * @throws IOException      If an error occurs getting data
	 */
	protected void doGet(HttpServletRequest myRequest, HttpServletResponse myResponse, Hashtable thePageParameters, LocaleData theData)
		throws ServletException, IOException {

		/*
		 * Ouput page
		 */
		PrintWriter out = myResponse.getWriter();

		// Page layout matches ConsoleDownload so the redirect target looks the same.
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
		out.println("<html>");

		/*
		 * Installed page
		 */
		out.println("<head>");

		out.println("<title>" + theData.getProperty(kTitle) + "</title>");

		out.println("</head>");

		out.println("<!--<body background=\"images/web-screen.jpg\" width=1008 height=732 border=0 alt=\"\" text=#336699>-->");
		out.println("<table width=1008 height=732 background=\"images/web-screen.jpg\">");
		out.println("<tr valign=top><td>");
		out.println("<table><tr><td height=\"110\">&nbsp;</td></tr></table>");
		// print rather than println keeps the first paragraph text on the same line as its font
		// tag.
		out.print("<p><img src=images/spacer.gif width=\"115\" height=\"1\"><font style=\"verdana\" size=+1 >");
		out.println(theData.getProperty(kInstalled1));
		// Spacer widths grow by 15 pixels per line, as on the download page.
		out.println("<br><img src=images/spacer.gif width=\"130\" height=\"1\">" + theData.getProperty(kInstalled2));
		out.println("<br><img src=images/spacer.gif width=\"145\" height=\"1\">" + theData.getProperty(kInstalled3) + "</font></p>");

		// The font and paragraph are already closed on the line before, so this second close tag
		// is repeated.
		out.println("</font></p>");

		out.println("</td></tr>");
		out.println("</table>");

		/*
		 * Done
		 */
		out.println("</body>");
		out.println("</html>");

		// Closing the writer ends the response.
		out.close();
	}

	/**
	 * Process a POST
	 *
	 * @param request  servlet request object
	 * @param response servlet response object
	 * @param current_page_data hashtable of output information
	 * @param data    localized resources
	 * @throws ServletException If an error occurs getting data or resources
	 * @throws IOException      If an error occurs getting data
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable current_page_data, LocaleData data)
		throws ServletException, IOException {
		// POST is served exactly like GET.
		doGet(request, response, current_page_data, data);
	}

	/**
	 * Access to resource keys
	 * @return resource keys
	 */
	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	/**
	 * Access to resource file
	 * @return resource file
	 */
	protected String getResourceFilename() {
		return theResourceFile;
	}
}
