/*
 * Renders the top frame of the event log frameset: a localized page title, a header bar linked to
 * the Events context help, and a gray row with the Date, Time and Event column captions.
 * GrayChartHeader writes that row, and doGet wraps it in an outer table with a narrow left spacer.
 * POST requests get exactly the GET page. Labels come from the EventsLog bundle that
 * EventLogFooter also uses.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventLogHeader  extends M11Servlet {

   /**
    * Same bundle name as EventLogFooter, so both frames share one set of localized labels.
    */
   private final String theResourceFile = 
         "com.meldevo.m11.components.http.servlet.I18N.EventsLog";

   private static final String kTitleOfPage = "TitleOfPage";
   private static final String kEventLogHeader = "EventLogHeader";
   private static final String kDateHeader = "DateHeader";
   private static final String kTimeHeader = "TimeHeader";
   private static final String kEventHeader = "EventHeader";
   private static final String kCharSet = "CharacterSet";
   // Represents the text for the timeformat
   private String theTimeFormatText;

   // Represents the text for the dateformat
   private String theDateFormatText;

   /**
    * Keys read through localeData.getProperty in doGet; getResourceKeys returns this array.
    */
   protected static final String[] theResourceKeys =
            new String[] {kTitleOfPage, kEventLogHeader, kDateHeader,
            kTimeHeader, kEventHeader, kCharSet};

   /**
    *
    * Prints the gray header row of the log table.
    *
    * @param date
    * @param time
    * @param event
    * @param str
    */
   private void GrayChartHeader(String date, String time, String event, 
																			PrintWriter str) {
      // Each caption is followed by &nbsp; so a cell still has content when its label is empty.
      str.println("<tr height =\"10\" bgcolor=\"#CCCCCC\">");
      str.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
      str.println(date + "&nbsp;</td>");
      str.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
      str.println(time + "&nbsp;</td>");
      // The two 15% columns plus this 100% one exceed the table width, so the browser scales them
      // and the event column takes most of the remaining space.
      str.print("  <td width = \"100%\" class=\"apceventlogheadercell\">");
      str.println(event + "&nbsp;</td>");
      str.println("</tr>");
   }


   protected void doGet( HttpServletRequest req, HttpServletResponse resp, 
                                 Hashtable paramInfo, LocaleData localeData) 
         throws javax.servlet.ServletException, java.io.IOException {

      // One writer serves the whole page and is closed at the end of doGet.
      PrintWriter ppout = resp.getWriter();

		WebSpec.Doctype(ppout);    // Outputs <!Doctype...>
      ppout.print("<html lang=\"");
      // The lang attribute uses the locale the resources were loaded for.
      ppout.print(localeData.getResourcesLocale().toString());
      ppout.println("\">");

		WebSpec.Generator(localeData.getProperty(kTitleOfPage), 
                        ppout, getCharacterEncoding(req));

      // Add the Contexthelp icon
      WebSpec.HeaderBarLinkToParentFrame(localeData.getProperty(kEventLogHeader),
                          "/contexthelp?page=Events.htm#Log", ppout);

      // Table for Header
      ppout.println("</table>");
      // Outer layout table: a 5-pixel white spacer cell on the left, then a cell holding the
      // caption table, so the captions sit indented from the page edge.
      ppout.println("<table width=\"100%\" border=\"0\" cellpadding=\"0\" " +
                                          "cellspacing=\"0\" >");
      ppout.println("<tr>");
      ppout.println("  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap>&nbsp;</td>");
      ppout.println("  <td>");

      // Table for header of Log
      ppout.println("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"1\" " +
                             "width=\"100%\" bgcolor=#FFFFFF>");
  
      // The enclosing table uses cellspacing 1 on a white background, so thin white gaps separate
      // the gray caption cells.
      GrayChartHeader(localeData.getProperty(kDateHeader),
                        localeData.getProperty(kTimeHeader),
                        localeData.getProperty(kEventHeader), ppout);
      // Close table for header of Log
      ppout.println("    </table>");

      // Close Log Header
      ppout.println("   </td>");

      // Close header
      ppout.println(" </tr>");
      ppout.println("</table>");

		ppout.println("</body>");
		ppout.println("</html>");

      // Closing the writer ends the response; nothing may be written after this.
      ppout.close();
	}

   /**
    * Delegates with the same arguments, so this frame renders identically for GET and POST.
    */
   protected void doPost(HttpServletRequest req, HttpServletResponse resp, 
                                 Hashtable paramInfo, LocaleData localeData) 
         throws javax.servlet.ServletException, java.io.IOException {
      // During a POST, just display the GET form.
      doGet(req, resp, paramInfo, localeData);
   }

   // Remember the current set of resource keys that we have made available.
   protected String[] getResourceKeys() {
      // Returns the shared static array itself, not a copy.
      return theResourceKeys;
   }

   protected String getResourceFilename() {
      return theResourceFile;
   }
}
