/*
 * Renders an HTML page holding only the event log's title bar and a one-row gray column header
 * (date, time, event) whose labels come from the locale data. The request handler writes the page
 * straight into the response stream: the generator writes the page start, the header bar opens a
 * table that this code closes, then a nested table holds the header row. The resource filename and
 * key list name the localized strings that ld must supply.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventLogHeaderInsecure extends M11Servlet
{
    /**
     * Resource bundle base name returned by getResourceFilename; it should define each key in
     * theResourceKeys.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsLog";

    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kEventLogHeader = "EventLogHeader";
    private static final String kDateHeader = "DateHeader";
    private static final String kTimeHeader = "TimeHeader";
    private static final String kEventHeader = "EventHeader";

    private String theTimeFormatText;
    private String theDateFormatText;


    public EventLogHeaderInsecure()
    {
        super();
        setServletSecurityType(0);
    }

    /**
     * Writes one row of three cells; each label is followed by a non-breaking space so a cell with
     * an empty label still takes up room.
     */
    private void GrayChartHeader(String  aDate, String theTimeOnly, String theEvent,
        PrintWriter aPrintWriter)
    {
        // this was designed to an average row height of 10 pixels
        aPrintWriter.println("<tr height =\"10\" bgcolor=\"#CCCCCC\">");

        aPrintWriter.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
        aPrintWriter.println(aDate + "&nbsp;</td>");

        aPrintWriter.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
        aPrintWriter.println(theTimeOnly + "&nbsp;</td>");

        // The last cell asks for 100% width, so it takes the space the two 15% cells leave.
        aPrintWriter.print("  <td width = \"100%\" class=\"apceventlogheadercell\">");
        aPrintWriter.println(theEvent + "&nbsp;</td>");

        aPrintWriter.println("</tr>");
    }

    protected void doGet( HttpServletRequest req,
        HttpServletResponse res,
        Hashtable htable,
        LocaleData ld)
        throws ServletException, IOException
    {
        // Closing this writer at the end flushes the buffered page and closes the response stream.
        PrintWriter writer = new PrintWriter((res.getOutputStream()));
        writer.print("<html lang=\"");
        // The locale's toString, for example "en_US", becomes the lang attribute.
        writer.print(ld.getLocale().toString());
        writer.println("\">");
        WebSpec.Generator(ld.getProperty(kTitleOfPage), writer, getCharacterEncoding(req));

        // The header bar carries the context help link.
        String contextHelpLink = "/contexthelp?page=Events.htm#Log";
        WebSpec.HeaderBarLinkToParentFrame(ld.getProperty(kEventLogHeader), contextHelpLink, writer);

        // Closes the table that the header bar opened.
        writer.println("</table>");
        // Layout table: a 5-pixel white spacer column on the left, then a cell holding the header
        // row's table.
        writer.println("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
        writer.println("<tr>");
        writer.println("  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap>&nbsp;</td>");
        writer.println("  <td>");
        writer.println("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"1\" width=\"100%\" bgcolor=#FFFFFF>");
        // The three labels are looked up in ld under keys listed in theResourceKeys.
        GrayChartHeader(ld.getProperty(kDateHeader), ld.getProperty(kTimeHeader), ld.getProperty(kEventHeader), writer);
        writer.println("    </table>");
        writer.println("   </td>");
        writer.println(" </tr>");
        writer.println("</table>");

        writer.println("</body>");
        writer.println("</html>");
        // Without this close, buffered text may never reach the client.
        writer.close();
    }

    protected void doPost( HttpServletRequest req,
        HttpServletResponse res,
        Hashtable htable,
        LocaleData ld)
        throws ServletException, IOException
    {
        // POST gets the same page as GET.
        doGet(req, res, htable, ld);
    }

    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    protected String getResourceFilename()
    {
        return theResourceFile;
    }

    /**
     * Returned by getResourceKeys; every key passed to ld.getProperty above appears here.
     */
    protected static final String[] theResourceKeys = {kTitleOfPage,
        kEventLogHeader, kDateHeader, kTimeHeader, kEventHeader };
}
