package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.eventLoggingGroup.TruncationPeriod;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Purpose: This class retrieves, formats, and displays system event logging configuration
 *  settings.
 */

public class EventLogConfigure extends M11Servlet
{

  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventLogConfigure";
  private static final String          kTitleOfPage  = "TitleOfPage";
  private static final String          kEventLogConfigurationHeader   = "EventLogConfigurationHeader";
  private static final String          kConfigureRecordingParametersSubHeader = "ConfigureRecordingParametersSubHeader";
  private static final String          kEventLogExpiration = "EventLogExpiration";
  private static final String          kEventLogExpirationHelp = "EventLogExpiration.help";
  private static final String          kNoExpiration = "NoExpiration";
  private static final String          k1DayExpiration = "1DayExpiration";
  private static final String          k1WeekExpiration = "1WeekExpiration";
  private static final String          k2WeekExpiration = "2WeekExpiration";
  private static final String          k1MonthExpiration = "1MonthExpiration";
  private static final String          k3MonthExpiration = "3MonthExpiration";
  private static final String          k6MonthExpiration = "6MonthExpiration";
  private static final String          k1YearExpiration = "1YearExpiration";
  private static final String          kValueNotFound = "ValueNotFound";
  private static final String          kApplyButton = "ApplyButton";
  private static final String          kCharSet  = "CharacterSet";

  // values in seconds used as argument to the vector for the menu items.
  private final static int             kSecondsPerDay   = 60*60*24;
  /**
   * A month is counted as exactly 30 days, which is 2,592,000 seconds, so 3 months is 7,776,000
   * seconds. A year is 365 days.
   */
  private final static int             kSecondsPerMonth = kSecondsPerDay * 30;
  // objectIds
  private final static ObjectId       kEnableTruncationOid = EnableTruncation.kOid;
  private final static ObjectId       kTruncationPeriodOid = TruncationPeriod.kOid;


  /////////////////////////////////////////
  // Construction
  /////////////////////////////////////////

  /**
   * Set security for this servlet
   */

  public EventLogConfigure()
  {
    super();
    // This sets the security level for this servlet. Its meaning is defined in M11Servlet.
    setServletSecurityType(2);
  }

  /**
   * This returns null when the stored value is absent. Callers check for null before unboxing.
   */
  private Boolean getTruncationState()
  {
    return (Boolean) get( kEnableTruncationOid );
  }

  private void setTruncationState( boolean state )
  {
    set( kEnableTruncationOid, new Boolean( state ) );
  }

  private Integer getTruncationPeriod()
  {
    return (Integer) get( kTruncationPeriodOid );
  }

  private void setTruncationPeriod( int duration )
  {
    set( kTruncationPeriodOid, new Integer( duration ) );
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
    boolean helpOn = parameterHelp();
    //get send the response page
    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), data.getProperty(kCharSet)));

    out.print("<html lang=\"");
    out.print(data.getLocale().toString());
    out.println("\">");

    // Page generator
    String charSet = data.getProperty(kCharSet);
    WebSpec.Generator(data.getProperty(kTitleOfPage), out, charSet);
    // The secure page and form headers are written as raw HTML. The form they open is closed by
    // the "</form>" tag near the end of doGet.
    out.println((String)get(SecurePageHeader.kOid,getSessionID()));
    out.println((String)get(SecureFormHeader.kOid, request.getServletPath()));

    WebSpec.HeaderBar(data.getProperty(kEventLogConfigurationHeader),"/contexthelp?page=Events.htm#Actions", out);

    WebSpec.SubHeaderBar( data.getProperty( kConfigureRecordingParametersSubHeader ), out );
    WebSpec.BlankRow (out);

    printEventLogExpirationControl( out, data, helpOn );
    WebSpec.BlankRow (out);
    WebSpec.ApplyButton(data.getProperty(kApplyButton),out);
    WebSpec.BlankRow (out);
    WebSpec.ShorterBlankRow(out);

    out.println (" </table>");
    out.println("</form>");
    out.println("</body>");
    out.println("</html>");
    out.close();

  }


  /**
   * Applies the posted settings and redirects back to this page.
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
   * @param inputs the posted form parameters. Must not be null.
   * @param data html locale sensitive data
   */
  protected void doPost( HttpServletRequest request,
                         HttpServletResponse response,
                         Hashtable inputs,
                         LocaleData data
                         ) throws ServletException, IOException
  {

    // Process the input
    processEventLogExpirationControl( inputs, data );

    //send the response page
    String authenticationNameAndValue = (String) get(AuthenticationFieldName.kOid);
    // The redirect carries the session under the authentication field name, for example
    // "name=1234", so the returning GET is still authenticated.
    authenticationNameAndValue = authenticationNameAndValue + "=" + getSessionID();
    String url =
               "/eventlogconfigure?"            + authenticationNameAndValue ;

    // Redirecting after the POST makes a browser refresh reload the page with a GET instead of
    // posting the form again.
    response.sendRedirect(url);
  }

  protected String[]  getResourceKeys()
  {
     return theResourceKeys;
  }

  protected String getResourceFilename()
  {
    return theResourceFile;
  }


  /*******************
   * PRIVATE METHODS *
   *******************/


  private void printEventLogExpirationControl(
                               PrintWriter out,
                               LocaleData data,
                               boolean helpOn
                               )
  {
    Boolean  isExpirationEnabled     = getTruncationState();
    Integer  eventLogExpirationTime  = getTruncationPeriod();
    // The menu is shown only when both the enabled flag and the period can be read. Otherwise a
    // read-only "value not found" row appears.
    if ( (isExpirationEnabled != null ) &&  (eventLogExpirationTime != null ) )
    {
      int selected = 0;
      Vector values = new Vector();

      // The index of each value must match the label added at the same index below and the
      // selected indices in the switch. All three lists have to be changed together.
      values.add(new Integer(0));                    // 0 :  no expiration
      values.add(new Integer(kSecondsPerDay ));      // 1 :  1 day
      values.add(new Integer(kSecondsPerDay * 7));   // 2 :  1 week
      values.add(new Integer(kSecondsPerDay * 14));  // 3 :  2 weeks
      values.add(new Integer(kSecondsPerDay * 30));  // 4 :  1 month
      values.add(new Integer( kSecondsPerMonth * 3));   // 5 :  3 months
      values.add(new Integer( kSecondsPerMonth * 6));   // 6 :  6 months
      values.add(new Integer(kSecondsPerDay * 365));  // 7 :  1 year

      Vector labels = new Vector();
      // Labels for users.
      labels.add(data.getProperty(kNoExpiration));
      labels.add(data.getProperty(k1DayExpiration));
      labels.add(data.getProperty(k1WeekExpiration));
      labels.add(data.getProperty(k2WeekExpiration));
      labels.add(data.getProperty(k1MonthExpiration));
      labels.add(data.getProperty(k3MonthExpiration));
      labels.add(data.getProperty(k6MonthExpiration));
      labels.add(data.getProperty(k1YearExpiration));

      // When truncation is off, or the stored period matches no menu entry, the selection stays at
      // index 0, "no expiration". For example, a period of 172800 seconds (2 days) displays as "no
      // expiration".
      if ( isExpirationEnabled.booleanValue() )
        switch ( eventLogExpirationTime.intValue() )
        {
          case 0:               // no change
            break;
          // The case labels are compile-time constants, so they must stay distinct. Two equal
          // products would stop the class from compiling.
          case kSecondsPerDay:
            selected = 1;
            break;
          case kSecondsPerDay * 7:
            selected = 2;
            break;
          case kSecondsPerDay * 14:
            selected = 3;
            break;
          case kSecondsPerDay * 30:
            selected = 4;
            break;
          case kSecondsPerMonth * 3:
            selected = 5;
            break;
          case kSecondsPerMonth * 6:
            selected = 6;
            break;
          case kSecondsPerDay * 365:
            selected = 7;
            break;
          default:
            break;
         }

      String label = data.getProperty(kEventLogExpiration);
      String name  = kEventLogExpiration;
      String help  = data.getProperty( kEventLogExpirationHelp );
      // The control is named kEventLogExpiration. The form post reads it back under "new." plus
      // that name, so the two must be kept in step.
      WebSpec.MakeLabelAndControl(label, "", labels, values, selected, name, help, helpOn, out);

    }
    else
    {
       WebSpec.MakeLabelAndValue(data.getProperty( kEventLogExpiration ), data.getProperty(kValueNotFound ), null,
                                 data.getProperty( kEventLogExpirationHelp ), helpOn, out );
    }
    WebSpec.BlankRow(out);
  }

  /**
   * process the input parameters obtained in the post.
   */
  private void processEventLogExpirationControl( Hashtable inputs, LocaleData data )
  {
    // The posted value is read as the first element of a String array. A missing parameter makes s
    // null, and s[0] then throws a NullPointerException, which the catch below does not handle.
    String s[] = (String[])inputs.get("new." + kEventLogExpiration );
    int period;

    // Integer.parseInt() calls can throw exceptions.	 So, we need a
    // try/catch statement to handle them.
    try
    {
      // Text that is not a number counts as 0 and disables truncation. Any other integer is stored
      // as given, even one that does not appear in the menu.
      period = Integer.parseInt(s[0]);
    }
    catch( NumberFormatException ex)
    {
      period = 0;
    }

    // Disabling truncation leaves the stored period unchanged. Only the enabled flag is cleared.
    if ( period == 0 )  // no expiration
    {
      //disable truncation
      setTruncationState( false );
    }
    else
    {
      // The period is written before truncation is enabled, so the flag never turns on while the
      // old period is still in place.
      setTruncationPeriod( period );
      setTruncationState( true );
    }
  }
  /**
   * These are the keys read through data.getProperty in this servlet, including every menu label.
   */
  protected static final String[] theResourceKeys =
  {
    kTitleOfPage,
    kEventLogConfigurationHeader,
    kConfigureRecordingParametersSubHeader,
    kEventLogExpiration,
    kEventLogExpirationHelp,
    kNoExpiration,
    k1DayExpiration,
    k1WeekExpiration,
    k2WeekExpiration,
    k1MonthExpiration,
    k3MonthExpiration,
    k6MonthExpiration,
    k1YearExpiration,
    kValueNotFound,
    kApplyButton,
    kCharSet,
  };
}
