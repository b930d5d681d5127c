package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.eventLoggingGroup.LoggedEvents;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for accessing information from the event log file.
 * To retrieve the events, it uses an instance of LoggedEvents DataSource.
 * The events are then listed. It generates a date, time and event string for each
 * event. The date and time is obtained from the event's time stamp while the
 * event string is obtained from a event formatter class based on the event type.
 */

public class EventLogViewInsecure extends M11Servlet
{
  // name of the ResourceBundle file
  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsLog";

  // resource keys for ResourceBundle
  private static final String kTitleOfPage  = "TitleOfPage";
  /**
   * This message is printed in place of the table when there is no log accessor or the log is
   * empty.
   */
  private static final String kNoEventsLogged = "NoEventsLogged";

  // Keep the character set.
  private static final String kCharSet = "CharacterSet";

  private static final String kEventLogHeader = "EventLogHeader";
  private static final String kDateHeader = "DateHeader";
  private static final String kTimeHeader = "TimeHeader";
  private static final String kEventHeader = "EventHeader";

  // get the log manager reference
  private static final ObjectId kLoggedEventsOid = LoggedEvents.kOid;

  /**
   * The time pattern is a 24-hour clock with seconds, for example 14:05:09, and it does not depend
   * on the locale. The date, by contrast, uses the locale's short style.
   */
  static private final String kTimeFormatPattern = "HH:mm:ss";



  // array for adding resource keys
  protected static final String[] theResourceKeys = {
    kTitleOfPage, kNoEventsLogged,
    kEventLogHeader,
    kDateHeader,
    kTimeHeader,
    kEventHeader,
    kCharSet,
   };

    public EventLogViewInsecure()
    {
      // This servlet uses the lowest security type of the event log servlets shown, which the
      // Insecure suffix reflects.
      setServletSecurityType(0);
    }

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
      // The header table and the rows in printLogEntries both use an 800-pixel width and 100-pixel
      // date and time columns, so the columns line up across the two tables.
      out.println("<table width=\"800\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");
      out.println("<tr height =\"10\" bgcolor=\"#CCCCCC\">");
      out.print("  <td width = \"100\" class=\"apceventlogheadercell\">");
      out.println(theDateString + "&nbsp;</td>");
      out.print("  <td width = \"100\" class=\"apceventlogheadercell\">");
      out.println(theTimeString + "&nbsp;</td>");
      out.print("  <td class=\"apceventlogheadercell\">");
      out.println(theEventString + "&nbsp;</td>");

      out.println("</tr>");
      out.println("</table>");
    }

    /**
     * Main worker method.  It is responsible for printing out the log file by
     * generating the event string for each event found in the event log file.
     * It also prints out a suitable message when no events were logged.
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

      WebSpec.Generator(locale.getProperty(kTitleOfPage), out, cset);

      // Display event header.
      GrayChartHeader(locale.getProperty(kDateHeader), locale.getProperty(kTimeHeader),
                      locale.getProperty(kEventHeader), out);

      // Display list of events.
      printLogEntries(out, locale);

      out.println("</body>");
      out.println("</html>");

      out.close();
    }

    /**
     * Print the event log file by generating a row for each event.
     * @param out PrintWriter
     * @param locale LocaleData
     */
    private void printLogEntries(PrintWriter out, LocaleData locale)
    {
          // retrieve logfile accessor
        ILogAccessor logger = (ILogAccessor) get(kLoggedEventsOid);
        // check if there is a log manager and if it has any events
        if (logger != null && logger.getSize() > 0)
        {
          // get the events from the log manager
          Vector log = logger.getAll();
          // The log Vector is read once here, so events logged after this call do not appear on
          // this page.
          int noEvents = log.size();

          // Formats used to generate the date and time strings from the
          // events' timestamps.
          DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
                  locale.getLocale());
          // A new formatter is made for each request. SimpleDateFormat is not thread-safe, so it
          // must not be shared as a static between concurrent requests.
          SimpleDateFormat logTimeFormat = new SimpleDateFormat(kTimeFormatPattern,
                  locale.getLocale());

          // print the events from the end backwards to displays latest events first
          out.println("<table width=\"800\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");
          // The loop walks from the last element to the first, so the most recently appended event
          // is shown at the top.
          for (int i = noEvents-1; i >=0;  i--)
          {
            // An event whose timestamp or formatter fails drops only its own row. The loop goes
            // on, so one bad entry never blanks the whole log.
            try
            {
              // get event from vector
              Event event = (Event) log.elementAt(i);
              // get time stamp of event
              Date occurrenceDate = event.getTimestamp();

              // create the date string and time string for the event.
              String logTimeString = logTimeFormat.format(occurrenceDate);
              // The date and time strings come from the formatters, not from event text, and they
              // are written without encoding.
              String logDateString = dateFormat.format(occurrenceDate);

              // build the event string with the event's formatter.
              String theEventString = event.getFormatter().format(event, locale.getLocale());

              // print the info to the page:
              out.println("<tr height=\"10\" bgcolor=\"#F0F0F0\">");
              out.print("  <td width = \"100\" class=\"apceventlogcell\">");
              out.println(logDateString + "&nbsp;</td>");
              out.print("  <td width = \"100\" class=\"apceventlogcell\">");
              out.println(logTimeString + "&nbsp;</td>");
              out.print("  <td class=\"apceventlogcell\">");
              // Event text is encoded because a formatter can produce any characters. For example,
              // a<b"c is printed as a&lt;b&quot;c.
              out.println(htmlEncode(theEventString) + "&nbsp;</td>");
              out.println("</tr>");

            }
            // ... if the event cannot be formatted.
            catch (Exception e)
            {
              // The failure is traced without the exception or the event, so only the count of
              // missing rows shows that something was skipped.
              DEBUG.Trace("cannot format the event properly");
              continue;
            }
          } // for loop

          out.println("</table>");
        } // if there is a logger.getSize().
        // ... if there is no log manager or if there are no events logged.
        else
        {
          // The message is printed unescaped from the bundle, so the bundle text may contain
          // markup.
          out.println(locale.getProperty(kNoEventsLogged));
        }
    }

    /**
     * Encodes the HTML special characters of a text for display in the page.
     * @param text String
     * @return the encoded text
     */
    private static String htmlEncode(String text)
    {
      // Null returns null rather than an empty string, so string concatenation at the call site
      // prints the word "null".
      if (text == null)
        return null;
      // The buffer starts at the input length and grows when entities lengthen the text. For
      // example, a single & becomes five characters.
      StringBuffer sb = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++)
      {
        char c = text.charAt(i);
        switch (c)
        {
          case '&': sb.append("&amp;"); break;
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&#39;"); break;
          default: sb.append(c);
        }
      }
      return sb.toString();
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
