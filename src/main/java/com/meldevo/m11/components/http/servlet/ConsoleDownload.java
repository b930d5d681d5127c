package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.AgentCommunication.ServerTheAgentIsManagedBy;
import com.meldevo.m11.ds.services.picard.ProductVersion;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTML client to download and launch Agent Console
 *
 * @see <a href="M11Servlet.html#theResourceKeys" target="_m11doc">Keys Used by Base Class</a>
 */

public class ConsoleDownload extends M11Servlet {

	/**
	 * Resource Filename
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ConsoleDownload";

	/**
	 * Title of Page Resource Key
	 */
	private static final String kTitle = "Title";

	/**
	 * First Paragraph Resource Key
	 */
	private static final String kMessage1 = "Message1";

	/**
	 * Second Paragraph Resource Key
	 */
	private static final String kMessage2 = "Message2";

	/**
	 * Third Paragraph Resource Key
	 */
	private static final String kMessage3 = "Message3";

	/**
	 * Fourth Paragraph Resource Key
	 */
	private static final String kMessage4 = "Message4";

	/**
	 * Complete List of Resources for this class
	 *
	 * @see #kTitle
	 * @see #kMessage1
	 * @see #kMessage2
	 * @see #kMessage3
	 * @see #kMessage4
	 * @see #getResourceKeys()
	 */
	private static final String[] theResourceKeys = {kTitle, kMessage1, kMessage2, kMessage3, kMessage4};

	/**
	 * Constructor: sets the servlet security type
	 */
	public ConsoleDownload() {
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

			/*
			 * Get Agent version, but it may not be there
			 */
			String theAgentVersion = "";
			// ProductVersion may be unavailable; any exception leaves the version as the empty
			// string, which then parses to no tokens.
			try {
				theAgentVersion = (String) get(ProductVersion.kOid);
			} catch (Exception currError) {
			}

			// The four parts default to "0", so the codebase version reads 0,0,0,0 unless the
			// agent version has exactly four dot-separated parts.
			String v4 = "0";
			String v3 = "0";
			String v2 = "0";
			String v1 = "0";

			java.util.StringTokenizer tokens = new java.util.StringTokenizer(theAgentVersion, ".");

			try {
				// Only a four-part version is used; a version with three or five parts leaves
				// every part at "0" rather than mixing parsed and default values.
				if (tokens.countTokens() == 4) {
					v4 = tokens.nextToken();
					v3 = tokens.nextToken();
					v2 = tokens.nextToken();
					v1 = tokens.nextToken();
				}
			} catch (Exception currError) {
				M11Debug.log(M11Debug.kSeverityDevelopment,"Error parsing Agent version.  A needed console update may not download");
			}


		/*
		 * Get the server the agent is managed by
		 */
		String theServer = "";

		try {

			// Lookup failure is swallowed, so theServer keeps the empty string; only a null result
			// falls back to the loopback address below.
			theServer = (String) get(ServerTheAgentIsManagedBy.kOid);

		} catch (Exception currError) {
			/*
			 * Can't get!
			 */
		}

		/*
		 * Default to local
		 */
		if (null == theServer)
			theServer = "127.0.0.1";

		// The download page is written before the OBJECT tag, so the localized text shows while
		// the control is fetched.
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
		out.println("<html>");

		/*
		 * Download page
		 */
		out.println("<head>");

		out.println("<title>" + theData.getProperty(kTitle) + "</title>");

		out.println("</head>");

		// The body tag is commented out; the page layout rests on the fixed 1008 by 732 table that
		// follows.
		out.println("<!--<body background=\"images/web-screen.jpg\" width=1008 height=732 border=0 alt=\"\" text=#336699>-->");
		out.println("<table width=1008 height=732 background=\"images/web-screen.jpg\">");
		out.println("<tr valign=top><td>");
		out.println("<table><tr><td height=\"110\">&nbsp;</td></tr></table>");
		// Each spacer is 15 pixels wider than the one before (115, 130, 145, 160), so the four
		// paragraphs step to the right.
		out.println("<p><img src=images/spacer.gif width=\"115\" height=\"1\"><font style=\"verdana\" size=+1 >" + theData.getProperty(kMessage1));
		out.println("<br><img src=images/spacer.gif width=\"130\" height=\"1\">" + theData.getProperty(kMessage2));
		out.println("<br><img src=images/spacer.gif width=\"145\" height=\"1\">" + theData.getProperty(kMessage3));
		out.println("<br><img src=images/spacer.gif width=\"160\" height=\"1\">" + theData.getProperty(kMessage4) + "</font></p>");

		out.println("</td></tr>");
		out.println("</table>");

		/*
		 * Embeded object tag
		 */
		out.println("<OBJECT id=guiLauncher");
		out.println("classid='clsid:8E1D46E2-7A01-405D-A48B-E77DC6FDBCB0'");
		out.print("codebase='console/PCBEConsole.cab#version=" + v4 + "," + v3 + ",");		//Cab file is on web server next to other "console" files
		out.println(v2 + "," + v1 + "'>");
		out.println("</OBJECT>");

		/*
		 * Launch client
		 */
		out.println("<SCRIPT>");
		// The server name is written into a script string as it stands, so it must not contain a
		// double quote.
		out.println("guiLauncher.Hostname = \"" + theServer + "\";");

		out.println("guiLauncher.launchGui();");
		// A launch status of 1 sends the browser to the downloaded page; any other value goes to
		// the failed page.
		out.println("if (guiLauncher.launchStatus == 1) {");
		out.println("window.location = \"/consoledownloaded\";}");
		out.println("else {");
		out.println("window.location = \"/consolefailed\";}");

		out.println("</SCRIPT>");

		/*
		 * Done
		 */
		out.println("</body>");
		out.println("</html>");

		// Closing the writer ends the response; nothing may be written after this.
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
