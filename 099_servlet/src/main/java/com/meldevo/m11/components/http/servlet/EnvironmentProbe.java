/*
 * Renders and saves the alarm thresholds of up to two environment probes. A GET writes a form
 * section for each probe whose temperature reading exists. Each section has high and low
 * temperature selects over 0 to 60 degrees C and high and low humidity selects over 0 to 90
 * percent, each preselecting the stored value read through get. A POST parses every posted
 * threshold, temperatures as Float and humidity as Integer, stores it with set, and redirects to
 * /environmentprobe with the session id. makeLabelAndRangeControl names each select after the
 * threshold's oid string, and processQueryDataAsInteger looks the value up under that same string,
 * which ties the two requests together.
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
 * All fields are final constants. The probe values and thresholds are read through get on each
 * request and are not cached here.
 */
public class EnvironmentProbe extends M11Servlet
{
    /**
     * Base name of the localized resource file returned by getResourceFilename.
     */
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.EnvironmentProbe";


    // Standard resources
    private static final String kTitleOfPage = "TitleOfPage";

    private static final String kEnvironmentalCardProbeSettingsHeader =
        "EnvironmentalCardProbeSettingsHeader";

    private static final String kConfigureProbe1TempSubHeader =
        "ConfigureProbe1TempSubHeader";

    private static final String kConfigureProbe2TempSubHeader =
        "ConfigureProbe2TempSubHeader";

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

    /**
     * The Celsius and percent unit labels are shown next to the temperature and humidity selects.
     */
    private static final String kDegreesC = "DegreesC";
    private static final String kDegreesF = "DegreesF";
    private static final String kPercent = "Percent";

    private static final String kValueNotFound = "ValueNotFound";

    private static final String kApplyButton = "ApplyButton";

    private static final String kCharSet = "CharacterSet";


    // Create list of the resource keys we need.
    private static final String[] theResourceKeys =
    {
        kTitleOfPage,
        kEnvironmentalCardProbeSettingsHeader,
        kConfigureProbe1TempSubHeader,
        kConfigureProbe2TempSubHeader,
        kHighTemp,
        kHighTempHelp,
        kLowTemp,
        kLowTempHelp,
        kConfigureProbe1HumiditySubHeader,
        kConfigureProbe2HumiditySubHeader,
        kHighHumidity,
        kHighHumidityHelp,
        kLowHumidity,
        kLowHumidityHelp,

        kDegreesC,
        kDegreesF,
        kPercent,

        kValueNotFound,

        kApplyButton,

        kCharSet,
    };

    public EnvironmentProbe()
    {
        setServletSecurityType(2);
    }

    /**
     * The page always has a header bar and an Apply button. Probe sections are added only for
     * probes that report a temperature, so with neither probe present the form holds no threshold
     * controls.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                         Hashtable aqueryData, LocaleData localeData)
                         throws ServletException, IOException
    {
        // Initialize the okToDisplayHelp flag
        boolean okToDisplayHelp = parameterHelp();

        // Get the writer from the response
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), localeData.getProperty(kCharSet)));

        // Invoke Web specification generator to write the html
        writer.print("<html lang=\"");
        // Locale.toString, for example en_US, becomes the lang attribute.
        writer.print(localeData.getLocale().toString());
        writer.println("\">");

        // Get the value from the character set property from the web page.
        String characterSet = localeData.getProperty(kCharSet);

        // Generate portable header information
        WebSpec.Generator(localeData.getProperty(kTitleOfPage), writer,
                          characterSet);

        // Generate page verification code, if there is a sessionID
        String sessionID = getSessionID();
        // The page header for the current session is fetched as a string and written as is; the
        // cast relies on get returning a String here.
        writer.println((String)get(SecurePageHeader.kOid, sessionID));

        // Generate the servlet form action and common form elements
        String servletPath = req.getServletPath();
        // The form header uses the servlet path of this request, so Apply posts back to this
        // servlet and reaches doPost.
        writer.println((String)get(SecureFormHeader.kOid, servletPath));

        // Generate all the controls
        WebSpec.HeaderBar(
                localeData.getProperty(kEnvironmentalCardProbeSettingsHeader),
                "/contexthelp?page=Environment.htm#ProbeSettings",
                writer
                );

        // Probe 1 is written before probe 2, and each probe decides on its own whether to appear.
        printProbe1(writer, localeData, okToDisplayHelp);

        printProbe2(writer, localeData, okToDisplayHelp);

        WebSpec.ApplyButton(localeData.getProperty(kApplyButton), writer);

        WebSpec.BlankRow(writer);
        WebSpec.BlankRow(writer);

        writer.println("</table>");
        writer.println("</form>");
        writer.println("</body>");
        writer.println("</html>");
        // Closing the writer flushes the charset-encoded buffer to the response, so the closing
        // tags actually reach the client.
        writer.close();
    }

    /**
     * Every key read through localeData.getProperty in this class is listed in this array.
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    protected String getResourceFilename()
    {
        return theResourceFile;
    }


    // Called to process any data that was sent with the post.
    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                          Hashtable aqueryData, LocaleData localeData)
                          throws ServletException, IOException
    {
        // All eight thresholds are processed whichever probe sections were rendered. When
        // WebSpec.getNewValue yields null for a field, that oid is left unchanged.
        processQueryDataAsInteger(aqueryData, HiTempThresholdProbe1.kOid);

        processQueryDataAsInteger(aqueryData, LowTempThresholdProbe1.kOid);

        processQueryDataAsInteger(aqueryData, HiHumidityThresholdProbe1.kOid);

        processQueryDataAsInteger(aqueryData, LowHumidityThresholdProbe1.kOid);


        // Probe 2 thresholds go through the same parsing. The four temperature oids on both probes
        // are stored as Float and the four humidity oids as Integer.
        processQueryDataAsInteger(aqueryData, HiTempThresholdProbe2.kOid);

        processQueryDataAsInteger(aqueryData, LowTempThresholdProbe2.kOid);

        processQueryDataAsInteger(aqueryData, HiHumidityThresholdProbe2.kOid);

        processQueryDataAsInteger(aqueryData, LowHumidityThresholdProbe2.kOid);


        // Now generate a redirect back to the same page
        String sessionIDString = (String)get(AuthenticationFieldName.kOid);
        // The parameter name comes from the authentication field oid and the value is the session
        // id. A name of sid with id abc redirects to /environmentprobe?sid=abc.
        String queryParam = sessionIDString + "=" + getSessionID();
        resp.sendRedirect("/environmentprobe?" + queryParam);
    }


    /**
     * Builds one select of consecutive integers from arangeStart to arangeEnd inclusive and
     * preselects the stored value. The same Integer list serves as both labels and submitted
     * values, so the posted text is the plain number. The control is named with the oid's string
     * so doPost can find it. A null stored value produces a read-only row with the localized
     * not-found text, and no select, so nothing is posted for that oid.
     */
    private void makeLabelAndRangeControl(String aoutputLabel,
                                          String aunits,
                                          ObjectId anOID,
                                          int arangeStart, int arangeEnd,
                                          String ayesHelp, boolean helpEnabled,
                                          LocaleData localeData,
                                          PrintWriter writer)
    {
        // Read the EEPROM value for current setting
        Object value = get(anOID);
        // The stored value may be a Float or a value whose text is an integer. A Float is
        // truncated toward zero by intValue, so 25.7 preselects 25. Text that is not an integer
        // makes Integer.parseInt throw NumberFormatException.
        if (null != value)
        {
            // the nv values could either have no decimal places or
            // one decimal place.
            if (value instanceof Float)
            {
                // remove the decimal place
                value = Integer.valueOf(((Float)value).intValue());
            }

            // Parse the current setting so it can be preselected
            int initialSelectedValue = Integer.parseInt(value.toString());
            // This index stays -1 when the stored setting is outside the range, for example 65
            // against 0..60, and it is passed on as is.
            int indexOfSelectedValue = -1;

            // Now add in increments of 1 from start going to arangeEnd
            // make sure to indicate when we are at the the current setting.
            int currentValue = arangeStart;

            // initialize the vector with the known size - avoids resizing
            Vector choices = new Vector(arangeEnd - arangeStart +1);
            // For 0..60 this adds 61 entries. A stored 25 matches at offset 25 - 0 = 25, the
            // position of that entry in choices.
            for (; currentValue <= arangeEnd; currentValue++)
            {
                choices.addElement(Integer.valueOf(currentValue));
                if (initialSelectedValue == currentValue)
                {
                    indexOfSelectedValue = currentValue - arangeStart;
                }
            }

            // Generate Control for making selection. Set value in
            // WebSpec.MakeLabelAndControl so it's available in doPost
            WebSpec.MakeLabelAndControl(aoutputLabel, aunits, choices, choices, 
                                        indexOfSelectedValue, anOID.toString(), 
                                        ayesHelp, helpEnabled, writer);
        }
        else
        {
            // No value in the EEPROM - flag as unknown
            WebSpec.MakeLabelAndValue(aoutputLabel, 
                                      localeData.getProperty(kValueNotFound), 
                                      null, ayesHelp, helpEnabled, writer);
        }

        WebSpec.BlankRow(writer);
    }


    /**
     * The presence of a probe 1 temperature reading decides whether both its temperature and its
     * humidity controls are shown. A null reading skips the whole section.
     */
    private void printProbe1(PrintWriter writer, LocaleData localeData,
                             boolean helpEnabled)
    {
        // only write this if probe 1 exists
        if (null != get(TempProbe1.kOid))
        {
            // Probe 1 needs two set of controls - we choose range
            // of degrees C to present
            WebSpec.SubHeaderBar(
                        localeData.getProperty(kConfigureProbe1TempSubHeader),
                        writer);
            WebSpec.BlankRow(writer);

            // HiTempThresholdProbe1
            ObjectId oid = HiTempThresholdProbe1.kOid;
            // Temperature thresholds are offered as whole degrees C from 0 to 60. The high and low
            // selects use the same range and are not checked against each other.
            makeLabelAndRangeControl(localeData.getProperty(kHighTemp),
                                     localeData.getProperty(kDegreesC),
                                     oid, 0, 60,
                                     localeData.getProperty(kHighTempHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);


            // LowTempThresholdProbe1
            oid = LowTempThresholdProbe1.kOid;
            makeLabelAndRangeControl(localeData.getProperty(kLowTemp),
                                     localeData.getProperty(kDegreesC),
                                     oid, 0, 60,
                                     localeData.getProperty(kLowTempHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);

            // Now handle the humidity controls
            WebSpec.SubHeaderBar(
                localeData.getProperty(kConfigureProbe1HumiditySubHeader),
                writer);
            WebSpec.BlankRow(writer);

            // HiHumidityThresholdProbe1
            oid = HiHumidityThresholdProbe1.kOid;
            // Humidity thresholds are offered as whole percent from 0 to 90.
            makeLabelAndRangeControl(localeData.getProperty(kHighHumidity),
                                     localeData.getProperty(kPercent),
                                     oid, 0, 90,
                                     localeData.getProperty(kHighHumidityHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);


            // LowHumidityThresholdProbe1
            oid = LowHumidityThresholdProbe1.kOid;
            makeLabelAndRangeControl(localeData.getProperty(kLowHumidity),
                                     localeData.getProperty(kPercent),
                                     oid, 0, 90,
                                     localeData.getProperty(kLowHumidityHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);
        }
    }


    /**
     * Same layout and ranges as printProbe1, but gated on the probe 2 temperature reading and
     * bound to the probe 2 threshold oids.
     */
    private void printProbe2(PrintWriter writer, LocaleData localeData,
                             boolean helpEnabled)
    {
        // only write this if probe 2 exists
        if (null != get(TempProbe2.kOid))
        {
            // Probe 2 needs two set of controls - we choose range of degrees
            // C to present
            WebSpec.SubHeaderBar(
                        localeData.getProperty(kConfigureProbe2TempSubHeader),
                        writer);
            WebSpec.BlankRow(writer);

            // HiTempThresholdProbe2
            ObjectId oid = HiTempThresholdProbe2.kOid;
            // Probe 2 temperature thresholds use the same 0 to 60 degrees C range as probe 1.
            makeLabelAndRangeControl(localeData.getProperty(kHighTemp),
                                     localeData.getProperty(kDegreesC),
                                     oid, 0, 60,
                                     localeData.getProperty(kHighTempHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);


            // LowTempThresholdProbe2
            oid = LowTempThresholdProbe2.kOid;
            makeLabelAndRangeControl(localeData.getProperty(kLowTemp),
                                     localeData.getProperty(kDegreesC),
                                     oid, 0, 60,
                                     localeData.getProperty(kLowTempHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);

            // Now handle the humidity controls
            WebSpec.SubHeaderBar(
                localeData.getProperty(kConfigureProbe2HumiditySubHeader),
                writer);
            WebSpec.BlankRow(writer);

            // HiHumidityThresholdProbe2
            oid = HiHumidityThresholdProbe2.kOid;
            // Probe 2 humidity thresholds use the same 0 to 90 percent range as probe 1.
            makeLabelAndRangeControl(localeData.getProperty(kHighHumidity),
                                     localeData.getProperty(kPercent),
                                     oid, 0, 90,
                                     localeData.getProperty(kHighHumidityHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);


            // LowHumidityThresholdProbe2
            oid = LowHumidityThresholdProbe2.kOid;
            makeLabelAndRangeControl(localeData.getProperty(kLowHumidity),
                                     localeData.getProperty(kPercent),
                                     oid, 0, 90,
                                     localeData.getProperty(kLowHumidityHelp),
                                     helpEnabled, localeData, writer);
            WebSpec.ShorterBlankRow(writer);
        }
    }


    /**
     * Reads the posted text stored under the oid's string and converts it by oid. The four
     * temperature thresholds become a Float and the other oids become an Integer. It returns the
     * result of set, or true when no value was posted.
     */
    private boolean processQueryDataAsInteger(Hashtable aqueryData, ObjectId anOID)
    {
        boolean retValue = true;

        // look up the nv
        String choiceValue = WebSpec.getNewValue(aqueryData, anOID.toString());
        if (null != choiceValue)
        {
            Object newValue = null;

            if (anOID.equals(HiTempThresholdProbe1.kOid) ||
                anOID.equals(LowTempThresholdProbe1.kOid) ||
                anOID.equals(HiTempThresholdProbe2.kOid) ||
                anOID.equals(LowTempThresholdProbe2.kOid))
            {
                // A posted "25" becomes 25.0, which makeLabelAndRangeControl truncates back to 25
                // when the page is shown again.
                newValue = Float.valueOf(choiceValue);
            }
            else
            {
                // Integer.valueOf throws NumberFormatException on text such as "25.5" or an empty
                // string. The select only ever posts whole numbers.
                newValue = Integer.valueOf(choiceValue);
            }

            // The returned status from set is passed back, but doPost does not check it.
            retValue = set(anOID, newValue);
        }

        return retValue;
    }
}
