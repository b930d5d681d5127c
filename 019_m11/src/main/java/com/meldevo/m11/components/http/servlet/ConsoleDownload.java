/*
 * Renders the page that installs and starts the console from the browser. It reads the product
 * version and the value stored under ServerTheAgentIsManagedBy.kOid through the base class get.
 * The version becomes the four-number codebase version of an OBJECT element, and the stored value
 * becomes that object's Hostname. A script then runs the object's launchGui and sends the browser
 * to /consoledownloaded when launchStatus is 1, or to /consolefailed otherwise. The visible text
 * comes from thisServletLocaleData under the keys this class hands to the base class.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.AgentCommunication.ServerTheAgentIsManagedBy;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.picard.ProductVersion;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConsoleDownload extends M11Servlet
{


	/**
	 * Name returned to the base class by getResourceFilename, alongside the keys in
	 * theResourceKeys.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ConsoleDownload";

	// Keys for all the resources we'll need.
	private static final String kTitle = "Title";
	private static final String kMessage1 = "Message1";
	private static final String kMessage2 = "Message2";
	private static final String kMessage3 = "Message3";
	private static final String kMessage4 = "Message4";

	/**
	 * Lists exactly the keys doGet reads through getProperty, a title and four message lines;
	 * getResourceKeys returns this array to the base class.
	 */
	private static final String[] theResourceKeys =
		{
			kTitle,
			kMessage1,
			kMessage2,
			kMessage3,
			kMessage4};

	public ConsoleDownload()
	{
		// Passes security type 2 to the base class, the same value ConsoleDownloaded and
		// ConsoleFailed pass, while ContextHelp passes 0.
		setServletSecurityType(2);
	}

	protected void doGet(
		HttpServletRequest req,
		HttpServletResponse rsp,
		Hashtable thisServletHashtable,
		LocaleData thisServletLocaleData)
		throws ServletException, IOException
	{
		// The writer wraps the raw response stream with the platform default encoding, since no
		// charset is set here.
		PrintWriter out = new PrintWriter(rsp.getOutputStream());

		String uname = (String) get(AuthenticationFieldName.kOid);
		getSessionID();

		// Starts empty so that a failed lookup leaves a string with no dots, which the four-token
		// check below turns into version 0,0,0,0.
		String version = "";
		try
		{
			version = (String) get(ProductVersion.kOid);
		}
		catch(Exception ex)
		{
			
		}
		
		String vertemp = "0";
		String minver = "0";
		String build = "0";
		String revision = "0";
		
		// The version is expected as four dot-separated parts.
        StringTokenizer toker = new StringTokenizer(version,".");
        // Any exception here is only logged at development severity, and the parts keep their zero
        // defaults.
        try
        {
        	if (toker.countTokens()==4)
        	{
        		vertemp = toker.nextToken();
        		minver = toker.nextToken();
        		build = toker.nextToken();
        		revision = toker.nextToken();
        	}
        }
        catch (Exception ex)
        {
        	M11Debug.log(M11Debug.kSeverityDevelopment, "Error parsing Agent version.  A needed console update may not download");
        }
        
		String ipAddr = "";
		try
		{
			ipAddr = (String) get(ServerTheAgentIsManagedBy.kOid);
		}
		catch(Exception ex)
		{
			
		}
		// Only a null result falls back to the loopback address; when the lookup throws, ipAddr
		// keeps the empty string it started with.
		if (null == ipAddr)
		{
			ipAddr = "127.0.0.1";
		}

		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
		out.println("<html>");
		out.println("<head>");
		out.println("<title>" + thisServletLocaleData.getProperty(kTitle) + "</title>");
		out.println("</head>");
		out.println("<!--<body background=\"images/web-screen.jpg\" width=1008 height=732 border=0 alt=\"\" text=#336699>-->");
		// Each message line below is indented by a spacer image 15 pixels wider than the line
		// before, from 115 to 160.
		out.println("<table width=1008 height=732 background=\"images/web-screen.jpg\">");
		out.println("<tr valign=top><td>");
		out.println("<table><tr><td height=\"110\">&nbsp;</td></tr></table>");
		out.println("<p><img src=images/spacer.gif width=\"115\" height=\"1\"><font style=\"verdana\" size=+1 >" + thisServletLocaleData.getProperty(kMessage1));
		out.println("<br><img src=images/spacer.gif width=\"130\" height=\"1\">" + thisServletLocaleData.getProperty(kMessage2));
		out.println("<br><img src=images/spacer.gif width=\"145\" height=\"1\">" + thisServletLocaleData.getProperty(kMessage3));
		out.println("<br><img src=images/spacer.gif width=\"160\" height=\"1\">" + thisServletLocaleData.getProperty(kMessage4) + "</font></p>");
		out.println("</td></tr>");
		out.println("</table>");
		out.println("<OBJECT id=guiLauncher");					
		out.println("classid='clsid:8E1D46E2-7A01-405D-A48B-E77DC6FDBCB0'");
		// Joins the four version parts with commas after #version=, so a version that failed to
		// parse is sent as 0,0,0,0.
		out.print("codebase='console/PCBEConsole.cab#version=" + vertemp + "," + minver + ",");
		out.println(build + "," + revision +"'>");
		out.println("</OBJECT>");
		out.println("<SCRIPT>");
		// The script sets Hostname before calling launchGui, and then reads launchStatus to choose
		// which page the browser moves to.
		out.println("guiLauncher.Hostname = \"" + ipAddr + "\";");
		out.println("guiLauncher.launchGui();");
		out.println("if (guiLauncher.launchStatus == 1) {");
		out.println("window.location = \"/consoledownloaded\";}");
		out.println("else {");
		out.println("window.location = \"/consolefailed\";}");
		out.println("</SCRIPT>");
		out.println("</body>");
		out.println("</html>");

		// Closing the writer flushes the buffered page to the response stream; without it the page
		// could be sent incomplete.
		out.close();

	} // doGet()

	protected void doPost(
		HttpServletRequest req,
		HttpServletResponse rsp,
		Hashtable thisServletHashtable,
		LocaleData thisServletLocaleData)
		throws ServletException, IOException
	{
		// POST requests get the same page as GET.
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
