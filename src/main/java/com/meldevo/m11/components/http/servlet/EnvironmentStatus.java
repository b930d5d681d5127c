package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.environment.contacts.ContactFault2;
import com.meldevo.m11.ds.environment.contacts.ContactFault3;
import com.meldevo.m11.ds.environment.contacts.ContactFault4;
import com.meldevo.m11.ds.environment.contacts.ContactName1;
import com.meldevo.m11.ds.environment.contacts.ContactName2;
import com.meldevo.m11.ds.environment.contacts.ContactName3;
import com.meldevo.m11.ds.environment.contacts.ContactName4;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Purpose: This servlet displays the environment status.
 *
 * See Also: M11Servlet
 */
 public class EnvironmentStatus extends M11Servlet
{

  /**
   * These keys are looked up in the resource bundle named by theResourceFile. Each one used with
   * data.getProperty below must also appear in theResourceKeys.
   */
  private static final String kTitleOfPage     = "TitleOfPage";
  private static final String kEnvironmentalCardStatusHeader    = "EnvironmentalCardStatusHeader";
  private static final String kCurrentDataProbe1SubHeader       = "CurrentDataProbe1SubHeader";
  private static final String kTemp            = "Temp";
  private static final String kTempHelp        = "Temp.help";
  private static final String kTemperatureValueTemplate   = "TempValueTemplate";
  private static final String kTempViolation   = "TempViolation";
  private static final String kTempViolationHelp= "TempViolation.help";
  private static final String kRelativeHumidity = "RelativeHumidity";
  private static final String kRelativeHumidityHelp = "RelativeHumidity.help";
  private static final String kHumidityViolation = "HumidityViolation";
  private static final String kHumidityViolationHelp = "HumidityViolation.help";
  private static final String kCurrentDataProbe2SubHeader = "CurrentDataProbe2SubHeader";
  private static final String kCurrentStatusSubHeader    = "CurrentStatusSubHeader";
  private static final String kContactZoneHelp  = "ContactZone.help";
  private static final String kDevice1Alarm    = "Device1Alarm";
  private static final String kDevice2Alarm    = "Device2Alarm";
  private static final String kDevice3Alarm    = "Device3Alarm";
  private static final String kDevice4Alarm    = "Device4Alarm";
  private static final String kEnvironmentalCardSubHeader    = "EnvironmentalCardSubHeader";
  private static final String kFirmwareRevision  = "FirmwareRevision";
  private static final String kFirmwareRevisionHelp = "FirmwareRevision.help";
  private static final String kValueNotFound   = "ValueNotFound";
  private static final String kDegreesC = "DegreesC";
  private static final String kDegreesF = "DegreesF";
  private static final String kPercent         = "Percent";
  private static final String kCharSet         = "CharacterSet";
  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EnvironmentStatus";

  /**
   * Every key read through data.getProperty in this servlet is listed here. A new key that is left
   * out of this list may not be loaded for the locale. The order of the list does not matter.
   */
  private static final String[] theResourceKeys =
  {
    kTitleOfPage,
    kEnvironmentalCardStatusHeader,
    kCurrentDataProbe1SubHeader,
    kTemp,
    kTempHelp,
    kTemperatureValueTemplate,
    kTempViolation,
    kTempViolationHelp,
    kRelativeHumidity,
    kRelativeHumidityHelp,
    kHumidityViolation,
    kHumidityViolationHelp,
    kCurrentDataProbe2SubHeader,
    kCurrentStatusSubHeader,
    kContactZoneHelp,
    kDevice1Alarm,
    kDevice2Alarm,
    kDevice3Alarm,
    kDevice4Alarm,
    kEnvironmentalCardSubHeader,
    kFirmwareRevision,
    kFirmwareRevisionHelp,
    kDegreesC,
    kDegreesF,
    kPercent,
    kValueNotFound,
    kCharSet,
  };


  /////////////////////////////////////////
  // Construction
  /////////////////////////////////////////

  public EnvironmentStatus()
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
   * Produces the view for the web page for a particular locale.
   *
   * @param request The client request information. Must reference
   *  an initialized object capable of satisfying this request.
   *
   * @param response The server response to the client request. Must
   *  reference an open HttpServletResponse object capable of receiving
   *  the output response.
   *
   * @throws ServletException If an exception has occured that
   *  interferes with this servlet's normal operation.
   *
   * @throws IOException If an input or output exception occurs.
   *
   * @param inputs data for the response. Must not be null, but
   *        will be ignored.
   *
   * @param data html locale sensitive data
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable inputs, LocaleData data)
                       throws ServletException, IOException
  {
    boolean helpOn = parameterHelp();

    // The writer wraps the raw output stream, so nothing reaches the client until it is flushed.
    // The close at the end of doGet does that flush.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), data.getProperty(kCharSet)));

    // Title
    String charSet = data.getProperty(kCharSet);
    // The title and header come first because the probe, contact and firmware rows are emitted as
    // table rows inside the layout these helpers open.
    WebSpec.Generator(data.getProperty(kTitleOfPage), out, charSet);

    // Header bar
    WebSpec.HeaderBar(data.getProperty(kEnvironmentalCardStatusHeader), "/contexthelp?page=Environment.htm#Status", out);

    // print the rows for probe readings
      printProbe1(out, data, helpOn);

    // Each probe section draws itself only when its temperature reading is present. A missing
    // probe therefore leaves no empty sub-header on the page.
    printProbe2(out, data, helpOn);

    // print the rows for contacts
    WebSpec.SubHeaderBar(data.getProperty(kCurrentStatusSubHeader), out);
    // When help is on, the help text for the contact zones is shown once, above all four contact
    // rows, and not under each row.
    if (helpOn)
    {
      WebSpec.ShorterBlankRow(out);
      WebSpec.LongAnswer(data.getProperty(kContactZoneHelp), out);
    }

    WebSpec.BlankRow(out);

    // Each contact row joins a label template, filled with the contact name, to the fault value.
    // The four calls differ only in their contact index.
    printContactLabelAndValue(out, data, kDevice1Alarm, ContactName1.kOid, ContactFault1.kOid);
    printContactLabelAndValue(out, data, kDevice2Alarm, ContactName2.kOid, ContactFault2.kOid);
    printContactLabelAndValue(out, data, kDevice3Alarm, ContactName3.kOid, ContactFault3.kOid);
    printContactLabelAndValue(out, data, kDevice4Alarm, ContactName4.kOid, ContactFault4.kOid);

      WebSpec.SubHeaderBar(data.getProperty(kEnvironmentalCardSubHeader), out);
      WebSpec.BlankRow(out);
      printLabelAndValue( out, data, kFirmwareRevision, null, kFirmwareRevisionHelp,
                          helpOn, kValueNotFound , EnvironmentFirmwareRevision.kOid);

    // Bottom part of the Page
    WebSpec.ShorterBlankRow(out);
    // These tags close the table and page that the WebSpec helpers opened earlier. Closing the
    // writer then flushes the whole response.
    out.println ("</table>");
    out.println ("</html>");
    out.close();
  }

  /**
   * Returns the same response as doGet.
   *
   * @param request The client request information. Must reference
   *  an initialized object capable of satisfying this request.
   *
   * @param response The server response to the client request. Must
   *  reference an open HttpServletResponse object capable of receiving
   *  the output response.
   *
   * @throws ServletException If an exception has occured that
   *  interferes with this servlet's normal operation.
   *
   * @throws IOException If an input or output exception occurs.
   *
   * @param inputs data for the response. Must not be null, but
   *        will be ignored.
   *
   * @param data html locale sensitive data
   */

  protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable inputs, LocaleData data)
                       throws ServletException, IOException
  {
   // A POST is answered with the same page as a GET, and nothing is stored. The inputs are passed
   // through unused.
   doGet(request, response, inputs, data);
  }


  /*******************
   * PRIVATE METHODS *
   *******************/

  private void  printProbe1( PrintWriter out,
                             LocaleData data,
                             boolean   helpOn
                           )
  {
    // The probe rows are only printed when the probe's temperature reading is present.
    if ( null != (get(TempProbe1.kOid)))
    {
      WebSpec.SubHeaderBar(data.getProperty(kCurrentDataProbe1SubHeader), out);
      WebSpec.BlankRow(out);
      // The 2 is handed on as a numeric argument. The same reading is shown in both degree units,
      // using kTemperatureValueTemplate for the layout.
      printLabelAndTempValues( out, data,
                               kTemp,
                               2,
                               kDegreesC,
                               kDegreesF,
                               kTemperatureValueTemplate,
                               kTempHelp,
                               helpOn,
                               kValueNotFound,
                               TempProbe1.kOid);

      // The violation rows pass null as their units, so the stored value is shown without a
      // suffix.
      printLabelAndValue( out, data, kTempViolation, null, kTempViolationHelp,
                          helpOn, kValueNotFound , TempViolationProbe1.kOid);

      // The humidity is shown with kPercent as its units suffix, and 2 is passed as for
      // temperature.
      printLabelAndDoubleValue( out,
                                data,
                                kRelativeHumidity,
                                kPercent,
                                2,
                                kRelativeHumidityHelp,
                                helpOn,
                                kValueNotFound,
                                HumidityProbe1.kOid);
      printLabelAndValue( out ,data, kHumidityViolation, null, kHumidityViolationHelp,
                          helpOn, kValueNotFound , HumidityViolationProbe1.kOid);
   }
  }



  /**
   * This mirrors printProbe1 row for row, using the probe 2 object ids and sub-header. A change to
   * one probe layout should be made in the other as well.
   */
  private void  printProbe2( PrintWriter out,
                             LocaleData data,
                             boolean   helpOn
                           )
  {
    // The probe rows are only printed when the probe's temperature reading is present.
    if ( null != (get(TempProbe2.kOid)))
    {
      WebSpec.SubHeaderBar(data.getProperty(kCurrentDataProbe2SubHeader), out);
      WebSpec.BlankRow(out);
      printLabelAndTempValues( out, data, kTemp, 2,
                               kDegreesC,
                               kDegreesF,
                               kTemperatureValueTemplate,
                               kTempHelp,
                               helpOn,
                               kValueNotFound,
                               TempProbe2.kOid);
      printLabelAndValue( out, data, kTempViolation,
                          null,
                          kTempViolationHelp,
                          helpOn,
                          kValueNotFound ,
                          TempViolationProbe2.kOid);
      printLabelAndDoubleValue( out, data ,kRelativeHumidity,
                                kPercent,
                                2,
                                kRelativeHumidityHelp,
                                helpOn,
                                kValueNotFound,
                                HumidityProbe2.kOid);

      printLabelAndValue( out, data, kHumidityViolation, null, kHumidityViolationHelp,
                          helpOn, kValueNotFound , HumidityViolationProbe2.kOid);

    }
  }


  /**
   * This prints one contact row. If the fault value is missing, the localized "value not found"
   * text is shown in its place. A failing formatter falls back to the raw toString of the value.
   */
  private void printContactLabelAndValue( PrintWriter    out,
                                          LocaleData     data,
                                          String         labelTemplateString,
                                          ObjectId       nameOid,
                                          ObjectId       faultOid
                                        )
  {
    String realValue;
    Object object      = get(faultOid);
    IFormatter formatter = getFormatter(faultOid);
    // The contact name is escaped before it is placed into the HTML. A null name stays null, and
    // MessageFormat then puts the text "null" into the label.
    String contactName = escapeHtml((String) get(nameOid));
    // The template's {0} placeholder receives the contact name. A quote in the template is treated
    // by MessageFormat as quoting, not as a literal.
    String formattedLabel   = MessageFormat.format(data.getProperty(labelTemplateString), contactName);
    if ( null != object)
    {
      String unFormattedValue = object.toString();
      try
      {
        if(null != formatter)
        {
          // If the formatter throws, unFormattedValue still holds the raw string. The finally
          // block then uses that raw string as the displayed value.
          unFormattedValue = formatter.format( unFormattedValue, data.getLocale());
        }
      }
      catch(Exception e)
      {
        // no need to do anything...the raw value is what we want.
      }
      finally
      {
        realValue = unFormattedValue;
      }

      WebSpec.MakeLabelAndValue(formattedLabel,realValue, null, null, false, out);
    }
    else
    {
      WebSpec.MakeLabelAndValue(formattedLabel, data.getProperty(kValueNotFound), null, null, false, out);
    }
    WebSpec.BlankRow(out);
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

}
