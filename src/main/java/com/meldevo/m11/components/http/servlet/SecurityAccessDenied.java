/*
 * Renders a fixed HTML page telling the user that access was refused because of invalid
 * credentials, with a link back to /main. doGet writes the head and a banner table showing the
 * product name, then uses WebSpec helpers for the heading, sub-heading and link rows; doPost
 * delegates to it. No device values are read: the output depends only on the LocaleData texts and
 * the request's character encoding. Unlike QuickStatus, exceptions are not caught here and
 * propagate to the caller.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Security access denial page servlet.
 * 
 * 
 */
public class SecurityAccessDenied extends M11Servlet
{
    /**
     * The servlet's ResourceBundle name.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.SecurityAccessDenied";


    /*----------------------------------------------------------------
     * ResourceBundle Keys
     *----------------------------------------------------------------
     */
    private static final String kTitleOfPage = "TitleOfPage";
    /**
     * Every text on the page comes from one of these keys, all of them listed in theResourceKeys.
     */
    private static final String kProductName = "ProductName";
    private static final String kAccessDenied = "AccessDeniedMessage";
    private static final String kInvalidCredentials = "InvalidCredentialsMessage";
    private static final String kBackToLogin= "BackToLogin";
    private static final String kCharSet = "CharacterSet";
    
    /**
     * Lists all six key constants declared above and is handed to the base class through
     * getResourceKeys.
     */
    protected static final String theResourceKeys[] = {
        kTitleOfPage,
        kProductName,
        kAccessDenied,
        kInvalidCredentials,
        kBackToLogin,
        kCharSet
    };

    //==================================================================
    //                PUBLIC CONSTRUCTORS/FINALIZERS
    //==================================================================



    /** 
     * Main constructor.
     */
    public SecurityAccessDenied()
    {
        // Uses the same security type value, 0, as QuickStatus.
        setServletSecurityType(0);
    }

    //==================================================================
    //                   PUBLIC INSTANCE METHODS
    //==================================================================

    /**
     * Overriding base class's method.
     * Servlet Requirement.
     *
     * @param aRequest          HttpServletRequest
     * @param aResponse         HttpServletResponse
     * @param formVariables     Hashtable
     */
    protected void doGet(   HttpServletRequest  aRequest, 
                            HttpServletResponse aResponse, 
                            Hashtable           formVariables,
                            LocaleData          aLocaleData) 
    throws ServletException, IOException
    {        
        // Get output stream.
        PrintWriter writer = aResponse.getWriter();
        
        // Produce a page of HTML
        WebSpec.Doctype(writer);
        // The lang attribute is the resource locale in toString form, for example "en_US".
        writer.print("<html lang=\"");
        writer.print(aLocaleData.getResourcesLocale().toString());
        writer.println("\">");
            
        writer.println("<head>");
        
        // The charset comes from getCharacterEncoding(aRequest), matching the encoding the
        // response is written in.
        writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +
                       getCharacterEncoding(aRequest) + 
                       "\">");

        writer.print("<link rel=\"stylesheet\" type=\"text/css\" ");
        writer.println("href=\"/styles/apc.css\">");
        writer.println("<link rel=\"shortcut icon\" href=\"/images/favicon.ico\" type=\"image/x-icon\"/>");
        
        writer.println("</head>");
        writer.println("<BODY bgcolor=\"white\" link=\"#001144\" vlink=\"#001144\" alink=\"#001144\" ");
        // When the browser's application name contains "Netscape", assigning window.location to
        // itself reloads the page on every resize.
        writer.println("onResize=\"if(navigator.appName.indexOf('Netscape')!=-1){window.location=window.location;}\">");
        // This banner table is closed before the WebSpec rows start, so those rows do not sit
        // inside it.
        writer.println("<table BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\" WIDTH=\"100%\">");
        writer.println("  <tr>");
        // The logo cell spans both banner rows.
        writer.println("    <td ROWSPAN=\"2\" WIDTH=\"11%\"><a href=\"http://www.vendor.example\" target=\"Vendor\"><img SRC=\"/images/apc.png\" border=\"0\"></a></td>");
        writer.println("    <td WIDTH=\"2%\">&nbsp;&nbsp;</td>");
        writer.println("    <td WIDTH=\"61%\" BGCOLOR=\"#003366\"><img SRC=\"/images/ripples.gif\" width=\"227\" height=\"27\"></td>");
        writer.println("    <td WIDTH=\"26%\" HEIGHT=\"27\" BGCOLOR=\"#003366\" nowrap>");
        writer.println("      <div ALIGN=\"RIGHT\">");
        writer.print("        <font FACE=\"Verdana, Arial, Helvetica, sans-serif\" SIZE=\"2\" COLOR=\"#FFFFFF\"><b>");
        // The product name is printed right-aligned in white on the dark banner cell.
        writer.print(aLocaleData.getProperty(kProductName));
        writer.println("&nbsp;&nbsp;</b></font>");
        writer.println("      </div>");
        writer.println("    </td>");
        writer.println("  </tr>");
        writer.println("  <tr>");
        writer.println("    <td WIDTH=\"2%\">&nbsp;</td>");
        writer.println("    <td WIDTH=\"61%\"></td>");
        writer.println("    <td WIDTH=\"26%\">");
        writer.println("      <table BORDER=\"0\" WIDTH=\"100%\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
        writer.println("        <tr>");
        // The nested table draws the curved edge and a three-line rule under the banner, using
        // one-pixel images with a different background colour on each line.
        writer.println("          <td ROWSPAN=\"2\" nowrap WIDTH=\"7%\"><img SRC=\"/images/curve3B.gif\" width=\"29\" height=\"25\"></td>");
        writer.println("          <td BGCOLOR=\"#CCCCCC\" WIDTH=\"93%\" valign=\"bottom\">");
        writer.println("            <img SRC=\"/images/invis.gif\" WIDTH=\"6\" HEIGHT=\"22\">");
        writer.println("          </td>");
        writer.println("        </tr>");
        writer.println("        <tr>");
        writer.println("          <td WIDTH=\"93%\">");
        writer.println("            <table WIDTH=\"100%\" BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
        writer.println("              <tr>");
        writer.println("                <td BGCOLOR=\"#003366\" HEIGHT=\"1\"><img SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        writer.println("              </tr>");
        writer.println("              <tr>");
        writer.println("                <td BGCOLOR=\"#999999\" HEIGHT=\"1\"><img SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        writer.println("              </tr>");
        writer.println("              <tr>");
        writer.println("                <td BGCOLOR=\"#CCCCCC\" HEIGHT=\"1\"><img SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        writer.println("              </tr>");
        writer.println("            </table>");
        writer.println("          </td>");
        writer.println("        </tr>");
        writer.println("      </table>");
        writer.println("    </td>");
        writer.println("  </tr>");
        writer.println("</table>");
        // The second argument is the help target that goes with the heading.
        WebSpec.HeaderBar(  aLocaleData.getProperty(kAccessDenied), 
                            "/contexthelp?page=helpContents.htm", writer);
        WebSpec.BlankRow(writer);
        WebSpec.SubHeaderBar(aLocaleData.getProperty(kInvalidCredentials), writer);
        WebSpec.ShorterBlankRow(writer);    

        // target=_top loads /main into the whole browser window instead of the current frame.
        WebSpec.LongAnswer("<a href=/main target=_top>" + aLocaleData.getProperty(kBackToLogin) + "</a>",
                        writer);
        // Ends the document with closing tags written in upper case.
        writer.println("</TABLE></BODY></HTML>");


        // flush/close as necessary
        writer.close();
        
        return;
    }



    /**
     * Overriding base class's method.
     * Servlet Requirement.
     *
     * @param aRequest          HttpServletRequest
     * @param aResponse         HttpServletResponse
     * @param formVariables     Hashtable
     */
    protected void doPost(  HttpServletRequest  aRequest, 
                            HttpServletResponse aResponse, 
                            Hashtable           formVariables,
                            LocaleData          aLocaleData) 
        throws ServletException, IOException
    {
        // POST requests produce the same page as GET.
        doGet(aRequest, aResponse, formVariables, aLocaleData);
    }

    /**
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceKeys()
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }


    /**
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceFilename()
     */
    protected String getResourceFilename()
    {
         return theResourceFile;
    }

}  // End of class SecurityAccessDenied
