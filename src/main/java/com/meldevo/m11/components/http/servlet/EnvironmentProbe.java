/*
 * Renders and processes a settings page for the high and low temperature and humidity thresholds
 * of two environment probes. A GET writes a localized HTML form with one drop-down per threshold
 * for each probe that has a temperature value. It also prints an error message under any threshold
 * that the most recent POST rejected. A POST parses each submitted threshold, checks it against
 * the stored partner threshold, and stores only the accepted values. It then records each
 * rejection in static flags and redirects back to the page with the session parameter. Those flags
 * are the only state passed from a POST to the GET that follows it, and initToFalse must run
 * before a POST's checks so that old rejections do not linger.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe1;
import com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe2;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe1;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe1;
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe1;
import com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every stored value is read and written through the inherited get and set, keyed by ObjectId,
 * together with the inherited getSessionID and parameterHelp.
 */
public class EnvironmentProbe extends M11Servlet
{

// Constants

   private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EnvironmentProbe";

// Statics
   private static final String kTitleOfPage = "TitleOfPage";
   /**
    * Each k constant is a lookup name passed to theLocaleData.getProperty, not display text; the
    * shown text comes from the resource file named by theResourceFile.
    */
   private static final String kEnvironmentalCardProbeSettingsHeader =
      "EnvironmentalCardProbeSettingsHeader";
   private static final String kConfigureProbe1TempSubHeader =
      "ConfigureProbe1TempSubHeader";
   private static final String kConfigureProbe2TempSubHeader =
      "ConfigureProbe2TempSubHeader";
   /**
    * Each help key is passed along with its label key, so every control carries its own localized
    * help text.
    */
   private static final String kHighTemp = "HighTemp";
   private static final String kHighTempHelp = "HighTemp.help";
   private static final String kLowTemp = "LowTemp";
   private static final String kLowTempHelp = "LowTemp.help";
   private static final String kConfigureProbe1HumiditySubHeader =
      "ConfigureProbe1HumiditySubHeader";
   private static final String kConfigureProbe2HumiditySubHeader =
      "ConfigureProbe2HumiditySubHeader";
   private static final String kHighHumidity = "HighHumidity";
   private static final String kHighHumidityHelp = "HighHumidity.help";
   private static final String kLowHumidity = "LowHumidity";
   private static final String kLowHumidityHelp = "LowHumidity.help";
   private static final String kDegreesC = "DegreesC";
   private static final String kDegreesF = "DegreesF";
   private static final String kPercent = "Percent";
   private static final String kValueNotFound = "ValueNotFound";
   private static final String kApplyButton = "ApplyButton";
   /**
    * kCharSet names the character set used both to encode the response writer and to declare the
    * page encoding; kBadHiTemp and the three keys below hold the error texts printed under a
    * rejected threshold.
    */
   private static final String kCharSet = "CharacterSet";   private static final String kBadHiTemp = "BadHiTemp";
   private static final String kBadLowTemp = "BadLowTemp";
   private static final String kBadHiHumidity = "BadHiHumidity";
   private static final String kBadLowHumidity = "BadLowHumidity";
   /**
    * One rejection flag per threshold per probe. They are static, so a single set is shared by
    * every request and every instance: doPost writes them, and the GET after its redirect reads
    * them to choose which error messages to print.
    */
   private static boolean theBadHiTemp1 = false;
   private static boolean theBadHiTemp2 = false;
   private static boolean theBadLowTemp1 = false;
   private static boolean theBadLowTemp2 = false;
   private static boolean theBadHiHumidity1 = false;
   private static boolean theBadHiHumidity2 = false;
   private static boolean theBadLowHumidity1 = false;
   private static boolean theBadLowHumidity2 = false;

   /**
    * Returned by getResourceKeys; it holds every key this servlet passes to getProperty.
    */
   private static final String [] theResourceKeys =
   {
      kTitleOfPage, kEnvironmentalCardProbeSettingsHeader, kConfigureProbe1TempSubHeader,
      kConfigureProbe2TempSubHeader, kHighTemp, kHighTempHelp, kLowTemp, kLowTempHelp,
      kConfigureProbe1HumiditySubHeader, kConfigureProbe2HumiditySubHeader,
      kHighHumidity, kHighHumidityHelp, kLowHumidity, kLowHumidityHelp, kDegreesC,
      kDegreesF, kPercent, kValueNotFound, kApplyButton, kCharSet, kBadHiTemp,
      kBadLowTemp, kBadHiHumidity, kBadLowHumidity
   };

   /**
    * Constructor
    */
   public EnvironmentProbe()
   {
      super();
      setServletSecurityType(2);
   }

   /**
    * Generates the form for the doGet method.
    *
    * @param theHttpServletRequest the HTTP request
    * @param theHTTPServletResponse the HTTP response to write the page to
    * @param theQueryData the hash representing the query data
    * @param theLocaleData the user's locale
    */
   protected void doGet (HttpServletRequest theHttpServletRequest,
      HttpServletResponse theHTTPServletResponse, Hashtable theQueryData,
      LocaleData theLocaleData)
      throws ServletException, IOException
   {
      // was this called because of a parameter help request
      boolean parameterHelp = parameterHelp();

      // send the HTTP response
      PrintWriter writer = new PrintWriter (new OutputStreamWriter (theHTTPServletResponse.getOutputStream(), theLocaleData.getProperty (kCharSet)));

      // start the HTML code using the correct locale
      writer.print ("<html lang=\"");
      writer.print (theLocaleData.getLocale().toString());
      writer.println ("\">");

      // Generate the title.  All the web pages will have the same character encoding.
      String characterSet = theLocaleData.getProperty (kCharSet);
      // The same character-set property also encodes the writer above, so the declared encoding
      // matches the bytes actually sent.
      WebSpec.Generator (theLocaleData.getProperty (kTitleOfPage), writer, characterSet);

      // Genereate the secure http page tag.
      writer.println ((String)get (SecurePageHeader.kOid, getSessionID()));

      // generate the form header
      String location = theHttpServletRequest.getServletPath();
      // The form header is fetched through get, with the servlet path of this request as its
      // argument.
      writer.println ((String)get (SecureFormHeader.kOid, location));

      // Now we can generate the main page information
      WebSpec.HeaderBar(theLocaleData.getProperty (kEnvironmentalCardProbeSettingsHeader),
                        "/contexthelp?page=Environment.htm#ProbeSettings", writer);
      // The parameter-help flag is passed as the read-only status of every control in both probe
      // sections.
      printProbe1(writer, theLocaleData, parameterHelp);
      printProbe2(writer, theLocaleData, parameterHelp);
      WebSpec.ApplyButton(theLocaleData.getProperty(kApplyButton), writer);

      // include blank lines
      WebSpec.BlankRow(writer);
      WebSpec.BlankRow(writer);

      // close the tables
      writer.println ("</table>");
      writer.println ("</form>");
      writer.println ("</body>");
      writer.println ("</html>");
      // Closing the writer flushes the page and closes the response output stream it wraps.
      writer.close();
   } // end doGet (HttpServletRequest, HTTPServletResponse, Hashtable, LocaleData)


   /**
    * Return the resource keys which this servlet needs from I18N.
    *
    * @return An array of Strings which represent keys to I18N entries.
    */
   protected String [] getResourceKeys()
   {
      // Returns the static array itself, so a caller that changes it changes the keys for every
      // instance.
      return (theResourceKeys);
   }

   /**
    * Returns the resource filename to use for I18N purposes.
    *
    * @return A String which is the resource filename.
    */
   protected String getResourceFilename()
   {
      // Names the resource bundle from which the keys in theResourceKeys are resolved.
      return(theResourceFile);
   }



   /**
    * Process the data, add it to the system, then redirect back to the page.
    *
    * @param theHttpServletRequest the HTTP request
    * @param theHTTPServletResponse the HTTP response used for the redirect
    * @param theQueryData the hash representing the query data
    * @param theLocaleData the user's locale
    */
   protected void doPost (HttpServletRequest theHttpServletRequest,
      HttpServletResponse theHTTPServletResponse, Hashtable theQueryData,
      LocaleData theLocaleData)
      throws ServletException, IOException
   {
      // The flags are cleared first so that the page shown after the redirect reports only this
      // POST's rejections.
      initToFalse();
      // Order matters: each high threshold is checked before its low partner, and each check
      // compares against the value stored at that moment. For example, with low 10 and high 30
      // stored, submitting high 20 and low 25 accepts and stores 20 (20 > 10). Low 25 is then
      // checked against 20 and fails, so only the low flag is set.
      if (processQueryDataAsInteger(theQueryData, HiTempThresholdProbe1.kOid)  == false)
      {
         theBadHiTemp1 = true;
      }
      if (processQueryDataAsInteger(theQueryData, LowTempThresholdProbe1.kOid) == false)
      {
         theBadLowTemp1 = true;
      }
      if (processQueryDataAsInteger(theQueryData, HiHumidityThresholdProbe1.kOid) == false)
      {
         theBadHiHumidity1 = true;
      }
      if (processQueryDataAsInteger(theQueryData, LowHumidityThresholdProbe1.kOid) == false)
      {
         theBadLowHumidity1 = true;
      }
      // Probe 2 is processed the same way, whether or not its section appeared on the page.
      if (processQueryDataAsInteger(theQueryData, HiTempThresholdProbe2.kOid) == false)
      {
         theBadHiTemp2 = true;
      }
      if (processQueryDataAsInteger(theQueryData, LowTempThresholdProbe2.kOid) == false)
      {
         theBadLowTemp2 = true;
      }
      if (processQueryDataAsInteger(theQueryData, HiHumidityThresholdProbe2.kOid) == false)
      {
         theBadHiHumidity2 = true;
      }
      if (processQueryDataAsInteger(theQueryData, LowHumidityThresholdProbe2.kOid) == false)
      {
         theBadLowHumidity2 = true;
      }

      // Construct a URL for the redirection
      String parameterName = (String)get(AuthenticationFieldName.kOid);
      String sessionParam = parameterName + "=" + getSessionID();
      // The redirect makes the browser issue a GET, which re-renders the form with the stored
      // values and the flags set above.
      theHTTPServletResponse.
         sendRedirect("/environmentprobe?" + sessionParam);

   } // end doPost()

/****************************************************************************************************/
   private void initToFalse()
   {
      theBadHiTemp1 = false;
      theBadHiTemp2 = false;
      theBadLowTemp1 = false;
      theBadLowTemp2 = false;
      theBadHiHumidity1 = false;
      theBadHiHumidity2 = false;
      theBadLowHumidity1 = false;
      theBadLowHumidity2 = false;
   }
/****************************************************************************************************/
/**
   * Generate a range control or value for a particular piece of data
   *
   * @param theLabel the #label property for the range control
   * @param theUnits property for the items (units)
   * @param theOid the oid of the value to be set by the range control
   * @param theMinimum the start of the control's range
   * @param theMaximum the end of the control's range
   * @param theHelpKey the help text for the control
   * @param theLocaleData the data for the current locale to use for range text
   * @param theWriter the place to send output to
   */
   private void makeLabelAndRangeControl(String theLabel,
                                         String theUnits,
                                         ObjectId theOid,
                                         int theMinimum,
                                         int theMaximum,
                                         String theHelpKey,
                                         boolean theReadOnlyStatus,
                                         LocaleData theLocaleData,
                                         PrintWriter theWriter)
   {
      // A null means no value is stored for this oid, so the row shows the localized not-found
      // text instead of a control.
      Object value = get(theOid);
      if (null != value)
      {
         // Float values are truncated toward zero, e.g. 25.7 becomes 25, so a temperature can
         // match one of the integer choices.
         if (value instanceof Float)
         {
            float floatValue = ((Float)value).floatValue();
            value = new Integer((int)floatValue);
         }
         // The value's text is parsed as an int, which works for an Integer or for a Float already
         // converted above.
         int currentValue = Integer.parseInt(value.toString());
         // Stays -1 when the current value lies outside the range, e.g. 75 against 0..60, so no
         // choice is marked as the current one.
         int defaultIndex = -1;

         // The vector holds one entry per integer from minimum to maximum inclusive, e.g. 0..60
         // gives 61 entries. The loop also records the current value's position as value minus
         // minimum, e.g. 25 in 0..60 is index 25.
         Vector entries = new Vector(theMaximum - theMinimum + 1);
         for (int i = theMinimum; i <= theMaximum; i++)
         {
            entries.addElement(new Integer(i));
            if (currentValue == i)
            {
               defaultIndex = i - theMinimum;
            }
         }

         // The same vector is passed twice, so each choice's shown text and submitted value are
         // the same integer. The field name is the oid's string form, the key
         // processQueryDataAsInteger later looks up in the query data.
         WebSpec.MakeLabelAndControl(theLabel, theUnits, entries, entries, defaultIndex,
                                     theOid.toString(), theHelpKey, theReadOnlyStatus,
                                     theWriter);
      }
      else
      {
         WebSpec.MakeLabelAndValue(theLabel, theLocaleData.getProperty(kValueNotFound),
                                   null, theHelpKey, theReadOnlyStatus, theWriter);
      }

      // Every row, whether a control or a not-found value, is followed by a blank row.
      WebSpec.BlankRow(theWriter);
   }
/****************************************************************************************************/
   private void printProbe1(PrintWriter theWriter,
                            LocaleData theLocaleData,
                            boolean theReadOnlyStatus)
   {

      ObjectId oid;
      // The whole probe 1 section, humidity included, is written only when a value exists for
      // TempProbe1; otherwise nothing of probe 1 appears.
      if(null != get(TempProbe1.kOid))
      {
         WebSpec.SubHeaderBar(theLocaleData.getProperty(kConfigureProbe1TempSubHeader),theWriter);
         WebSpec.BlankRow(theWriter);
         oid = HiTempThresholdProbe1.kOid;
         // Temperature thresholds offer whole degrees C from 0 to 60.
         makeLabelAndRangeControl(theLocaleData.getProperty(kHighTemp),
                                  theLocaleData.getProperty(kDegreesC),
                                  oid, 0, 60, theLocaleData.getProperty(kHighTempHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         // The error text goes directly under the control whose submitted value the last POST
         // rejected.
         if (theBadHiTemp1)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadHiTemp), theWriter);
         }
         WebSpec.ShorterBlankRow(theWriter);
         oid = LowTempThresholdProbe1.kOid;

         makeLabelAndRangeControl(theLocaleData.getProperty(kLowTemp),
                                  theLocaleData.getProperty(kDegreesC),
                                  oid, 0, 60, theLocaleData.getProperty(kLowTempHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         if (theBadLowTemp1)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadLowTemp), theWriter);
         }
   //
   //  Now, humidity thresholds
   //
         WebSpec.ShorterBlankRow(theWriter);
         WebSpec.SubHeaderBar(theLocaleData.getProperty(kConfigureProbe1HumiditySubHeader),theWriter);
         WebSpec.BlankRow(theWriter);
         oid = HiHumidityThresholdProbe1.kOid;
         // Humidity thresholds offer whole percent values from 0 to 90.
         makeLabelAndRangeControl(theLocaleData.getProperty(kHighHumidity),
                                  theLocaleData.getProperty(kPercent),
                                  oid, 0, 90, theLocaleData.getProperty(kHighHumidityHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         if (theBadHiHumidity1)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadHiHumidity), theWriter);
         }
         WebSpec.ShorterBlankRow(theWriter);
         oid = LowHumidityThresholdProbe1.kOid;
         makeLabelAndRangeControl(theLocaleData.getProperty(kLowHumidity),
                                  theLocaleData.getProperty(kPercent),
                                  oid, 0, 90, theLocaleData.getProperty(kLowHumidityHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         if (theBadLowHumidity1)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadLowHumidity), theWriter);
         }
         WebSpec.ShorterBlankRow(theWriter);
      }
   }
/****************************************************************************************************/
   private void printProbe2(PrintWriter theWriter,
                            LocaleData theLocaleData,
                            boolean theReadOnlyStatus)
   {

      ObjectId oid;
      // Same layout as printProbe1, gated on TempProbe2 and using the probe 2 oids and flags.
      if(null != get(TempProbe2.kOid) )
      {
         WebSpec.SubHeaderBar(theLocaleData.getProperty(kConfigureProbe2TempSubHeader),theWriter);
         WebSpec.BlankRow(theWriter);
         oid = HiTempThresholdProbe2.kOid;
         makeLabelAndRangeControl(theLocaleData.getProperty(kHighTemp),
                                  theLocaleData.getProperty(kDegreesC),
                                  oid, 0, 60, theLocaleData.getProperty(kHighTempHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         if (theBadHiTemp2)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadHiTemp), theWriter);
         }
         WebSpec.ShorterBlankRow(theWriter);
         oid = LowTempThresholdProbe2.kOid;
         makeLabelAndRangeControl(theLocaleData.getProperty(kLowTemp),
                                  theLocaleData.getProperty(kDegreesC),
                                  oid, 0, 60, theLocaleData.getProperty(kLowTempHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         if (theBadLowTemp2)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadLowTemp), theWriter);
         }
   //
   //  Now, humidity thresholds
   //
         WebSpec.ShorterBlankRow(theWriter);
         WebSpec.SubHeaderBar(theLocaleData.getProperty(kConfigureProbe2HumiditySubHeader),theWriter);
         WebSpec.BlankRow(theWriter);
         oid = HiHumidityThresholdProbe2.kOid;
         makeLabelAndRangeControl(theLocaleData.getProperty(kHighHumidity),
                                  theLocaleData.getProperty(kPercent),
                                  oid, 0, 90, theLocaleData.getProperty(kHighHumidityHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         if (theBadHiHumidity2)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadHiHumidity), theWriter);
         }
         WebSpec.ShorterBlankRow(theWriter);
         oid = LowHumidityThresholdProbe2.kOid;
         makeLabelAndRangeControl(theLocaleData.getProperty(kLowHumidity),
                                  theLocaleData.getProperty(kPercent),
                                  oid, 0, 90, theLocaleData.getProperty(kLowHumidityHelp),
                                  theReadOnlyStatus, theLocaleData,
                                  theWriter);
         if (theBadLowHumidity2)
         {
            WebSpec.makeErrorMsg(theLocaleData.getProperty(kBadLowHumidity), theWriter);
         }
         WebSpec.ShorterBlankRow(theWriter);
      }
   }
/****************************************************************************************************/
   private boolean processQueryDataAsInteger(Hashtable theQueryData, ObjectId theOid)
   {
      // Starts true, so a threshold with nothing new submitted counts as valid.
      boolean validData = true;
      // The field is looked up under the oid's string form; a null result leaves the stored value
      // untouched.
      String newData = WebSpec.getNewValue(theQueryData, theOid.toString());
      if (null != newData)
      {
         Object theValue = null;

         // The four temperature oids are parsed as Float and all others as Integer, matching the
         // types the validators cast the stored partner values to.
         if( theOid.equals(HiTempThresholdProbe1.kOid) ||
             theOid.equals(LowTempThresholdProbe1.kOid) ||
             theOid.equals(HiTempThresholdProbe2.kOid) ||
             theOid.equals(LowTempThresholdProbe2.kOid))
         {
            // Text that is not a number makes the Float or Integer constructor throw
            // NumberFormatException, which this method does not catch.
            theValue = new Float (newData);
            validData = validFloatData(theOid, (Float)theValue);
         }
         else
         {
            theValue = new Integer (newData);
            validData = validIntData(theOid, (Integer)theValue);
         }
         // A rejected value is never stored, so the redisplayed control still shows the previous
         // value.
         if (validData)
            set (theOid, theValue);
      }
      return validData;
   }
/****************************************************************************************************/
   private boolean validFloatData(ObjectId theOid, Float theValue)
   {
      // Starts false, so an oid that matches none of the four branches is rejected.
      boolean goodData = false;
      try
      {
         if (theOid.equals(HiTempThresholdProbe1.kOid))
         {
            // The stored partner is cast to Float, so temperature thresholds must be stored as
            // Float for this cast to succeed.
            Float lowValue = (Float)get(LowTempThresholdProbe1.kOid);
            // The comparison is strict: a high equal to the stored low is rejected, e.g. low 20
            // and high 20.
            if (theValue > lowValue)
            {
               goodData = true;
            }
         }
         else if (theOid.equals(LowTempThresholdProbe1.kOid))
         {
            // A new low must be strictly below the stored high, e.g. 29 passes against high 30 but
            // 30 fails.
            Float hiValue = (Float)get(HiTempThresholdProbe1.kOid);
            if (theValue < hiValue)
            {
               goodData = true;
            }
         }
         else if (theOid.equals(HiTempThresholdProbe2.kOid))
         {
            // Probe 2 pairs its high and low temperature thresholds the same way as probe 1.
            Float lowValue = (Float)get(LowTempThresholdProbe2.kOid);
            if (theValue > lowValue)
            {
               goodData = true;
            }
         }
         else if (theOid.equals(LowTempThresholdProbe2.kOid))
         {
            Float hiValue = (Float)get(HiTempThresholdProbe2.kOid);
            if (theValue < hiValue)
            {
               goodData = true;
            }
         }
      }
      catch (NumberFormatException nfe)
      {}
      return goodData;
   }
/****************************************************************************************************/
   private boolean validIntData(ObjectId theOid, Integer theValue)
   {
      // Same scheme as validFloatData, for the humidity oids, comparing the int values of Integer
      // partners.
      boolean goodData = false;
      try
      {
         if (theOid.equals(HiHumidityThresholdProbe1.kOid))
         {
            Integer lowValue = (Integer)get(LowHumidityThresholdProbe1.kOid);
            // E.g. with a stored low of 30, a new high of 30 is rejected and 31 is accepted.
            if (theValue.intValue() > lowValue.intValue())
            {
               goodData = true;
            }
         }
         else if (theOid.equals(LowHumidityThresholdProbe1.kOid))
         {
            Integer hiValue = (Integer)get(HiHumidityThresholdProbe1.kOid);
            // A new low must be strictly below the stored high, e.g. 40 passes against 41 but not
            // against 40.
            if (theValue.intValue() < hiValue.intValue())
            {
               goodData = true;
            }
         }
         else if (theOid.equals(HiHumidityThresholdProbe2.kOid))
         {
            // Probe 2's humidity pair is checked exactly like probe 1's.
            Integer lowValue = (Integer)get(LowHumidityThresholdProbe2.kOid);
            if (theValue.intValue() > lowValue.intValue())
            {
               goodData = true;
            }
         }
         else if (theOid.equals(LowHumidityThresholdProbe2.kOid))
         {
            Integer hiValue = (Integer)get(HiHumidityThresholdProbe2.kOid);
            if (theValue.intValue() < hiValue.intValue())
            {
               goodData = true;
            }
         }
      }
      catch (NumberFormatException nfe)
      {}
      return goodData;
   }
/****************************************************************************************************/
}
