/*
 * Sends a fixed localized page with a title and three message lines over a background image. POST
 * gives the same output as GET. The title and the three messages are read from LocaleData using
 * the keys in theResourceKeys, from the bundle named by getResourceFilename. The page has no
 * dynamic data, so only the locale changes its content.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//
// Unsupported.java is servlet to send the unsupported page message
// to the client side
//
public class Unsupported extends M11Servlet {

	// Resource file name
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Unsupported";

	// Strings needed by this servlet
	private static final String kTitle = "Title";
	private static final String kMessage1 = "Message1";
        private static final String kMessage2 = "Message2";
	private static final String kMessage3 = "Message3";

	// Private constants
	private static final String[] theResourceKeys =
	{
		kTitle,
		kMessage1,
    kMessage2,
		kMessage3
	};

  public Unsupported()
  {
    // Each instance sets its security type when it is constructed, before any request is served.
    setServletSecurityType( 2 );
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response,
		       Hashtable aParmsHash, LocaleData aLocaleData)
    throws ServletException, IOException
  {

    // No charset is given, so the writer uses the platform default encoding, which the localized
    // strings must fit.
    PrintWriter out = new PrintWriter(response.getOutputStream());

    out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
    out.println("<html>");
    out.println("<head>");
    out.println(
           "<title>" + aLocaleData.getProperty( kTitle) + "</title>" );
    out.println("</head>");

    out.println(
  "<!--<body background=\"images/web-screen.jpg\" width=1008 height=732 border=0 alt=\"\" text=#336699>-->");
    // The background image lives on a fixed-size table rather than on a body element; the body tag
    // exists only inside the HTML comment above.
    out.println("<table width=1008 height=732 background=\"images/web-screen.jpg\">");

    out.println("<tr valign=top><td>");

  out.println("<table><tr><td height=\"110\">&nbsp;</td></tr></table>");

    // The spacer widths grow from 115 to 130 to 145 pixels, so each message line is indented 15
    // pixels more than the previous one.
    out.println(
 "<p><img src=images/spacer.gif width=\"115\" height=\"1\"><font style=\"verdana\" size=+1 >" +
       aLocaleData.getProperty( kMessage1 ));

  out.println(
 "<br><img src=images/spacer.gif width=\"130\" height=\"1\">" +
       aLocaleData.getProperty( kMessage2 ));

    // The font element opened before the first message is closed here, so all three messages share
    // the larger font.
    out.println(
 "<br><img src=images/spacer.gif width=\"145\" height=\"1\">" +
        aLocaleData.getProperty( kMessage3 ) + "</font></p>" );

    out.println("</td></tr>");
    out.println("</table>");

    out.println("</body>");
    out.println("</html>");
    // Closing flushes the writer; without it the buffered page could be lost.
    out.close();

  }

  protected void doPost( HttpServletRequest request, HttpServletResponse response,
			 Hashtable aParmsHash, LocaleData aLocaleData)
    throws ServletException, IOException
  {
     doGet( request, response, aParmsHash, aLocaleData );
  }

  /**
   * Return list of resource keys
   *
   * @return  String[]
   *
   */
  protected String[] getResourceKeys()
  {
    // Return specific list
    return theResourceKeys;
  }


  /**
   * Return resource file name
   *
   * @return  String
   *
   */
  protected String getResourceFilename()
  {
    // Names the I18N.Unsupported properties family that the four keys are read from.
    return theResourceFile;
  }
}
