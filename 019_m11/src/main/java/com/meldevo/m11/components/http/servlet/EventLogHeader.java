package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for generating the header of the Event log
 * which displays the title of the page and the columns heading (date,time,event).
 */

public class EventLogHeader extends M11Servlet
{

// name of the ResourceBundle file
  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsLog";

  // resource keys for ResourceBundle
  private static final String kTitleOfPage  = "TitleOfPage";
  /**
   * The same keys appear in EventLogViewInsecure, and both read the EventsLog bundle, so renaming
   * a key means changing it in both classes.
   */
  private static final String kEventLogHeader = "EventLogHeader";
  private static final String kDateHeader = "DateHeader";
  private static final String kTimeHeader = "TimeHeader";
  private static final String kEventHeader = "EventHeader";
// Keep the character set.
  private static final String kCharSet = "CharacterSet";

  // array for adding resource keys
  protected static final String[] theResourceKeys = {
                                                    kTitleOfPage,
                                                    kEventLogHeader,
                                                    kDateHeader,
                                                    kTimeHeader,
                                                    kEventHeader,
                                                    kCharSet,
                                                    };

  /////////////////////////// private member variables ////////////////////

  private String theTimeFormatText;
  private String theDateFormatText;

  /////////////////////////// private member functions ////////////////////
  /**
   * Returns the header for the logged events in the form of a chart.
   * It prints the column heading, i.e. Date, Time, Event.
   * @param theDateString String
   * @param theTimeString String
   * @param theEventString String
   * @param out PrintWriter
   */
    private void GrayChartHeader(String theDateString,
                                 String theTimeString,
                                 String theEventString,
                                 PrintWriter out)
    {
      // The date and time columns take 15 percent each and the event column takes the rest of the
      // row.
      out.println("<tr height =\"10\" bgcolor=\"#CCCCCC\">");
      out.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
      // The &nbsp; keeps a cell from collapsing when its resource string is empty.
      out.println(theDateString + "&nbsp;</td>");
      out.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
      out.println(theTimeString + "&nbsp;</td>");
      out.print("  <td width = \"100%\" class=\"apceventlogheadercell\">");
      out.println(theEventString + "&nbsp;</td>");

      out.println("</tr>");
    }

  /**
   * This method is called for a GET HTTP request.
   * This method displays the logged event header.
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param params Hashtable
   * @param locale LocaleData
   * @exception ServletException
   * @exception IOException
   */
    protected void doGet(HttpServletRequest request, HttpServletResponse response,
                         Hashtable params, LocaleData locale)
         throws ServletException, IOException
    {
      //output reply page using servlet writer

      PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locale.getProperty(kCharSet)));

      out.print("<html lang=\"");
      out.print(locale.getLocale().toString());
      out.println("\">");

      // Get the character set for the page.
      String cset = locale.getProperty(kCharSet);

      // The page title and character set both come from the bundle, so each locale's bundle must
      // provide CharacterSet.
      WebSpec.Generator(locale.getProperty(kTitleOfPage), out, cset);
      // The help link opens in the parent frame so that it replaces the whole frameset, not just
      // this 60-pixel header strip.
      WebSpec.HeaderBarLinkToParentFrame(locale.getProperty(kEventLogHeader),
          "/contexthelp?page=Events.htm#Log", out);

      // This closing tag is written right after the header bar and before the column table, so it
      // depends on the markup that HeaderBarLinkToParentFrame leaves open.
      out.println("</table>");
      out.println("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
      out.println("<tr>");
      out.println("  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap>&nbsp;</td>");
      out.println("  <td>");
      // A one-pixel cell spacing on a white background draws thin white lines between the gray
      // header cells.
      out.println("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"1\" width=\"100%\" bgcolor=#FFFFFF>");

      // Display date, time and event header.
      GrayChartHeader(locale.getProperty(kDateHeader), locale.getProperty(kTimeHeader),
                      locale.getProperty(kEventHeader), out);

      out.println("    </table>");
      out.println("   </td>");
      out.println(" </tr>");
      out.println("</table>");

      out.println("</body>");
      out.println("</html>");

      out.close();
    }


  /**
   * This method is called for a POST and does exactly the same thing as a GET.
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param params Hashtable
   * @param locale LocaleData
   * @exception ServletException
   * @exception IOException
   */
    protected void doPost(HttpServletRequest request, HttpServletResponse response,
                          Hashtable params, LocaleData locale)
         throws ServletException, IOException
    {
      // POST is served exactly like GET, so a form that posts into this frame still gets the
      // header.
      doGet(request, response, params, locale);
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
