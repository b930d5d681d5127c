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
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Purpose: This servlet displays the logged events, newest first.
 */

public class EventLogBody extends M11Servlet
{

  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsLog";
  private static final String          kTitleOfPage        = "TitleOfPage";
  private static final String          kNoEventsLogged     = "NoEventsLogged";
  private static final String          kCharSet            = "CharacterSet";
  private final static ObjectId        kLoggedEventsOid    = LoggedEvents.kOid;
  private final static String          kTimeFormatPattern  = "HH:mm:ss";

  /////////////////////////////////////////
  // Construction
  /////////////////////////////////////////

  public EventLogBody()
  {
    super();
  }

  // ***************************
  //  Protected
  // ***************************
  /**
   * Produces the resource key list for this servlet.
   *
   * @return String array of all resource keys.  Cannot be null nor
   * contain a null reference.
   */
  protected String[]  getResourceKeys()
  {
     return theResourceKeys;
  }

  /**
   * @return name of the resource bundle for this servlet.
   */
  protected String getResourceFilename()
  {
    return theResourceFile;
  }


  /**
   * @param request The client request information. Must reference an
   * initialized object capable of satisfying this request.
   *
   * @param response The server response to the client request. Must
   * reference an open HttpServletResponse object capable of receiving
   * the output response.
   *
   * @throws ServletException If an exception has occured that
   * interferes with this servlet's normal operation.
   *
   * @throws IOException If an input or output exception occurs.
   *
   * @param inputs data for the response. Must not be null, but
   *        will be ignored.
   * @param data html locale sensitive data
   */
  protected void doGet( HttpServletRequest request,
                        HttpServletResponse response,
                        Hashtable inputs,
                        LocaleData data
                        ) throws ServletException, IOException
  {
    //get send the response page
    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), data.getProperty(kCharSet)));

    // The page language attribute is taken from the request locale's toString, for example
    // "en_US". Unlike the other servlets, this one writes its own html opening tag.
    out.print("<html lang=\"");
    out.print(data.getLocale().toString());
    out.println("\">");

    // Page generator
    String charSet = data.getProperty(kCharSet);
    WebSpec.Generator(data.getProperty(kTitleOfPage), out, charSet);

    // set the body table

    out.println("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");

    //blank vertical band
    out.println("<tr>");
    out.println("  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap>&nbsp;</td>");
    out.println("  <td>");

    // The log table is nested inside the second cell of a one-row outer table. The first cell is a
    // 5-pixel blank band at the left edge.
    printLogEntries(out, data);

    out.println("  </td>");
    out.println("</tr>");

    // end of the body table
    out.println("</table>");

    out.println("</body>");
    out.println("</html>");
    out.close();
  }


  /**
   * Returns the same response as doGet.
   *
   * @param request The client request information. Must reference an
   * initialized object capable of satisfying this request.
   *
   * @param response The server response to the client request. Must
   * reference an open HttpServletResponse object capable of receiving
   * the output response.
   *
   * @throws ServletException If an exception has occured that
   * interferes with this servlet's normal operation.
   *
   * @throws IOException If an input or output exception occurs.
   *
   * @param inputs data for the response. Must not be null, but
   *        will be ignored.
   * @param data html locale sensitive data
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable inputs, LocaleData data)
                       throws ServletException, IOException
  {
     doGet(request, response, inputs, data);
  }


  /*******************
   * PRIVATE METHODS *
   *******************/



  /**
   * display each log entry
   *
   * @param out used to send data back to client
   * @param data html locale sensitive data
   *
   */
  private void printLogEntries( PrintWriter out, LocaleData data )
  {
    ILogAccessor logAccessor;

    logAccessor = (ILogAccessor) get(kLoggedEventsOid);

    // A missing accessor and an empty log are treated the same way. In both cases only the
    // localized "no events logged" message is printed, with no table.
    if (logAccessor == null || logAccessor.getSize() <= 0)
    {
      //dump a message if there are no events logged
      out.println(data.getProperty(kNoEventsLogged));
    }
    else
    {
      // get all the logged events and put them in a vector
      Vector allLoggedEvents = logAccessor.getAll();

      //establish the number of logged events
      int numberOfEvents = allLoggedEvents.size();

      // get date format that corresponds to this locale
      DateFormat dateFormatter= DateFormat.getDateInstance(DateFormat.SHORT, data.getLocale());

      // get time format that corresponds to this locale
      DateFormat timeFormatter = new SimpleDateFormat(kTimeFormatPattern, data.getLocale());

      String dateString = null;
      String timeString = null;
      String text       = null;
      Date   timeStamp = null;

      //begin table
      out.println("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"1\" width=\"100%\" bgcolor=#FFFFFF>");

      //dump all records to the client, newest first
      for( int i=numberOfEvents-1; i >= 0; i-- )
      {
        // The loop runs from the last element down to index 0, so later entries in the vector
        // appear first on the page.
        try
        {
          // If any step throws, that event is skipped and traced, and the remaining rows are still
          // printed. Each row is built completely before its output starts, so a failure never
          // leaves half a row.
          Event event = (Event)allLoggedEvents.elementAt( i );
          timeStamp = event.getTimestamp();
          timeString = timeFormatter.format( timeStamp );
          dateString = dateFormatter.format( timeStamp );
          text = event.getFormatter().format( event, data.getLocale() );
          out.println( "<tr height=\"10\" bgcolor=\"#F0F0F0\">" );
          out.print("  <td width = \"15%\" class=\"apceventlogcell\">" );
          out.println( dateString+"&nbsp;</td>" );

          out.print("  <td width = \"15%\" class=\"apceventlogcell\">" );
          out.println( timeString+"&nbsp;</td>" );

          out.print("  <td width = \"100%\" class=\"apceventlogcell\">" );
          // Only the event text is escaped. The date and time strings come from the formatters and
          // are written as they are.
          out.println( escapeHtml( text )+"&nbsp;</td>" );
          out.println( "</tr>"  );
       }
       catch( Exception e )
       {
         DEBUG.Trace("cannot format the event properly");
        }
      }

      //end table
   out.println( "    </table>" );
    }
  }

  /**
   * Encodes plain text for inclusion in HTML content.
   */
  private static String escapeHtml( String s )
  {
    if (s == null)
    {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * These are the keys read through data.getProperty in this servlet, and each one must be present
   * here.
   */
  protected static final String[] theResourceKeys =
  {
    kTitleOfPage,
    kNoEventsLogged,
    kCharSet,
  };


}
