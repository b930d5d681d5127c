/*
 * Serves a fixed, localized notice page for both GET and POST, built entirely from inline HTML
 * with no request data involved. The title and three message lines come from the Unsupported
 * bundle through four keys, which getResourceKeys and getResourceFilename supply to the base
 * class.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Unsupported extends M11Servlet
{
    /** cstr */
    public Unsupported()
    {
	// Runs once when the servlet instance is constructed, so security type 2 is in place before
	// any request is handled.
	setServletSecurityType(2);
    }

    // The resource file to use as a properties file.
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Unsupported";

    // Static String keys
    private static final String kTitle     = "Title";
    private static final String kMessage1   = "Message1";
    private static final String kMessage2 = "Message2";
    private static final String kMessage3 = "Message3";
    /**
     * Lists exactly the four keys doGet reads with getProperty.
     */
    private static final String[] theResourceKeys = { kTitle, kMessage1, kMessage2, kMessage3 };

    
    /**
     * The request and formdata are not read; every request gets the same page apart from the
     * locale's text.
     */
    protected void doGet( HttpServletRequest request, HttpServletResponse response, 
                          Hashtable formdata, LocaleData in_localeResources )
        throws ServletException, IOException
    {
        PrintWriter pw = response.getWriter();
        
        // bare-bones self contained web page
        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
        pw.println("<html>");
        pw.println("<head>");
        pw.println("<title>" + in_localeResources.getProperty(kTitle) + "</title>");
        pw.println("</head>");
        // The body tag sits inside an HTML comment, so the background image and the 1008 by 732
        // size take effect through the table on the next line.
        pw.println("<!--<body background=\"images/web-screen.jpg\" width=1008 height=732 border=0 alt=\"\" text=#336699>-->");
        pw.println("<table width=1008 height=732 background=\"images/web-screen.jpg\">");
            pw.println("<tr valign=top><td>");
                // A 110-pixel-high empty row pushes the message text down the page.
                pw.println("<table><tr><td height=\"110\">&nbsp;</td></tr></table>");
                pw.println("<p><img src=images/spacer.gif width=\"115\" height=\"1\"><font style=\"verdana\" size=+1 >" + in_localeResources.getProperty(kMessage1));
                pw.println("<br><img src=images/spacer.gif width=\"130\" height=\"1\">" + in_localeResources.getProperty(kMessage2));
                pw.println("<br><img src=images/spacer.gif width=\"145\" height=\"1\">" + in_localeResources.getProperty(kMessage3) + "</font></p>");
            pw.println("</td></tr>");
        pw.println("</table>");
        pw.println("</body>");
        pw.println("</html>");

        // Closing the writer ends the response; doPost relies on this same path.
        pw.close();
    }

    protected void doPost( HttpServletRequest request, HttpServletResponse response, 
                          Hashtable formdata, LocaleData in_localeResources )
                throws ServletException, IOException
    {
        // POST produces the same page as GET.
        doGet(request, response, formdata, in_localeResources);
    }

    
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }
    protected String getResourceFilename()
    {
        return theResourceFile;
    }


}
