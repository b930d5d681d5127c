/*
 * Builds an HTML form that shows the connected UPS's current configuration values and writes
 * changed values back to the device. doGet reads each value with get(ObjectId), writes the rows
 * through WebSpec helpers, and adds a JavaScript check on the device ID. The form posts back to
 * the same servlet path, where doPost passes each submitted field to processQueryData, or to local
 * parsers for the battery date and pack count, and then redirects to /configure. The protocol test
 * isProtocolMicroLink and the UPS feature mask decide which rows appear, how long the device ID
 * may be and which characters it may contain. The class keeps no per-request state in fields;
 * every page is built from fresh reads of the device.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;
import com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency;
import com.meldevo.m11.ds.powersource.bypass.LowerBypassLimit;
import com.meldevo.m11.ds.powersource.bypass.UpperBypassLimit;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection;
import com.meldevo.m11.ds.powersource.configuration.Sensitivity;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Configure lets you modify device configuration values and
 * view objects directly related to device configuration.
 * It lets you configure the following on your UPS:
 * <ul>
 *  <li> Output voltage
 *  <li> High transfer voltage
 *  <li> Low transfer voltage
 *  <li> Upper bypass limit
 *  <li> Lower bypass limit
 *  <li> Sensitivity
 *  <li> Bypass Frequency Range
 *  <li> Device name
 *  <li> Last date battery was replaced
 *  <li> Number of battery packs connected to this UPS
 *  <li> Audible alarm setting
 * </ul>
 */
public class Configure extends M11Servlet
{
    /**
     * Values exchanged with the device for the bypass output frequency, each five characters long.
     * AUTO and the ±3 values are padded with a trailing space, and printBypassFrequencyControl
     * compares the device string against them ignoring case, so the padding is part of the match.
     */
    private static final String kAutoFrequency = "AUTO ";
    private static final String k50HzPlusMinusPt1 = "50/.1";
    private static final String k50HzPlusMinus3 = "50/3 ";
    private static final String k60HzPlusMinusPt1 = "60/.1";
    private static final String k60HzPlusMinus3 = "60/3 ";

    /**
     * Base name of the localized resource file, returned by getResourceFilename.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Configure";

    /**
     * Keys into the localized resources, all read through localeData.getProperty.
     */
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kUPSConfigurationHeader = "UPSConfigurationHeader";
    // line sensitivity
    private static final String kLineSettingsSubHeader = "LineSettingsSubHeader";
    /**
     * Each setting has a label key and a matching ".help" key; the help text is printed only when
     * the page is in help mode.
     */
    private static final String kOutputVoltage = "OutputVoltage";
    private static final String kOutputVoltageHelp = "OutputVoltage.help";
    private static final String kHighTransferVoltage = "HighTransferVoltage";
    private static final String kHighTransferVoltageHelp = "HighTransferVoltage.help";
    private static final String kLowTransferVoltage = "LowTransferVoltage";
    private static final String kLowTransferVoltageHelp = "LowTransferVoltage.help";
    private static final String kUpperBypassLimit = "UpperBypassLimit";
    private static final String kUpperBypassLimitHelp = "UpperBypassLimit.help";
    private static final String kLowerBypassLimit = "LowerBypassLimit";
    private static final String kLowerBypassLimitHelp = "LowerBypassLimit.help";
    private static final String kPowerQSensitivity = "PowerQSensitivity";
    private static final String kPowerQSensitivityHelp = "PowerQSensitivity.help";
    // bypass control settings
    private static final String kBypassControlSettingsSubHeader = "BypassControlSettingsSubHeader";
    private static final String kBypassFreqRange = "BypassFrequencyRange";
    private static final String kBypassFreqRangeHelp = "BypassFrequencyRange.help";
    private static final String kExtremeFrequencyControl = "ExtremeFrequencyControl";
    private static final String kExtremeFrequencyControlHelp = "ExtremeFrequencyControl.help";
    /**
     * Labels for the three options of the bypass frequency select, paired by index with the wire
     * values above.
     */
    private static final String kFreq49pt9to50pt1 = "BypassFreq50HzPt1";
    private static final String kFreq47pt0to53pt0 = "BypassFreq50Hz3";
    private static final String kFreq59pt9to60pt1 = "BypassFreq60HzPt1";
    private static final String kFreq57pt0to63pt0 = "BypassFreq60Hz3";
    private static final String kAuto = "BypassFreqAuto";
    // general settings
    private static final String kGeneralSettingsSubHeader= "GeneralSettingsSubHeader";
    private static final String kDeviceID           = "DeviceID";
    private static final String kDeviceIDHelp       = "DeviceID.help";
    private static final String kBattReplacementDate = "BattReplacementDate";
    /**
     * Label used in place of kBattReplacementDate when the device has no replacement date stored.
     */
    private static final String kNoBattReplacementDate = "NoBattReplacementDate";
    private static final String kBattReplacementDateHelp = "BattReplacementDate.help";
    private static final String kXLBatteryCountLabel = "XLBatteryCount.label";
    private static final String kXLBatteryCountHelp  = "XLBatteryCount.help";
    private static final String kAudibleAlarm        = "AudibleAlarm";
    private static final String kAudibleAlarmHelp    = "AudibleAlarm.help";

    /**
     * Text shown instead of a value when the device returns nothing for it.
     */
    private static final String kValueNotFound = "ValueNotFound";
    /**
     * Alert texts for the device ID check; printValidatingScript picks one by protocol.
     */
    private static final String kMicroLinkInvalidCharacter = "MicroLinkInvalidCharacter";
    private static final String kUpsLinkInvalidCharacter = "UPSLinkInvalidCharacter";

    /**
     * Month names, copied into an array indexed 0 to 11 so that the index equals Calendar.MONTH.
     */
    private static final String kJanuary    = "January";
    private static final String kFebruary   = "February";
    private static final String kMarch      = "March";
    private static final String kApril      = "April";
    private static final String kMay        = "May";
    private static final String kJune       = "June";
    private static final String kJuly       = "July";
    private static final String kAugust     = "August";
    private static final String kSeptember  = "September";
    private static final String kOctober    = "October";
    private static final String kNovember   = "November";
    private static final String kDecember   = "December";

    /**
     * Label of the submit button that runs the device ID check.
     */
    private static final String kApplyButton = "ApplyButton";
    private static final String kCharSet = "CharacterSet";

    private static final String kVAC        = "VAC";
    private static final String kFrequencyRange = "FrequencyRange";
    private static final String kBypassControl = "BypassControl";

    // max length of the UPS Name
    private static final int kUPSNameMaxLengthUPSLink = 8;
    /**
     * MicroLink devices accept a 16-character name and UPSLink devices 8; printDeviceID picks one
     * by protocol.
     */
    private static final int kUPSNameMaxLengthMicroLink = 16;

    /**
     * Returned by getResourceKeys; the page itself looks up keys only by name, so their order here
     * does not matter to this class.
     */
    protected static final String[] theResourceKeys = new String[]
    {
        kTitleOfPage,
        kUPSConfigurationHeader,
        // line sensitivity
        kLineSettingsSubHeader,
        kOutputVoltage,
        kOutputVoltageHelp,
        kHighTransferVoltage,
        kHighTransferVoltageHelp,
        kUpperBypassLimit,
        kUpperBypassLimitHelp,
        kLowTransferVoltage,
        kLowTransferVoltageHelp,
        kLowerBypassLimit,
        kLowerBypassLimitHelp,
        kPowerQSensitivity,
        kPowerQSensitivityHelp,
        // bypass control settings
        kBypassFreqRange,
        kBypassFreqRangeHelp,
        kBypassControlSettingsSubHeader,
        kExtremeFrequencyControl,
        kExtremeFrequencyControlHelp,
        kFreq49pt9to50pt1,
        kFreq47pt0to53pt0,
        kFreq59pt9to60pt1,
        kFreq57pt0to63pt0,
        kAuto,
        // general setting
        kGeneralSettingsSubHeader,
        kDeviceID,
        kDeviceIDHelp,
        kBattReplacementDate,
        kNoBattReplacementDate,
        kBattReplacementDateHelp,
        kXLBatteryCountLabel,
        kXLBatteryCountHelp,
        kAudibleAlarm,
        kAudibleAlarmHelp,

        kValueNotFound,
        kApplyButton,
        kVAC,
        kMicroLinkInvalidCharacter,
        kUpsLinkInvalidCharacter,

        // months
        kJanuary,
        kFebruary,
        kMarch,
        kApril,
        kMay,
        kJune,
        kJuly,
        kAugust,
        kSeptember,
        kOctober,
        kNovember,
        kDecember,

        kCharSet
    };

    public Configure()
    {
        // we want this servlet to be security restricted
        setServletSecurityType(2);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                         Hashtable parameters, LocaleData localeData)
        throws ServletException, IOException
    {
        // reset the no-help flag for this session
        req.getSession().setAttribute("nohelp", Boolean.FALSE);
        boolean help;

        // Decides for the whole page whether every row also prints its help text.
        help = parameterHelp();

        PrintWriter out = resp.getWriter();

        WebSpec.Doctype(out);
        out.print("<html lang=\"");
        out.print(localeData.getResourcesLocale().toString());
        out.println("\">");

        WebSpec.Generator(localeData.getProperty(kTitleOfPage),out, getCharacterEncoding(req));

        // compare the client's OS (from the user agent) with the server's OS;
        // when they differ and the language is Japanese, device ID characters are not restricted
        boolean isIE = false;
        boolean myOSisWindows = false;

        // Lower-cased so that the "wind" substring test matches regardless of case. isIE becomes
        // true for any user agent that contains "wind", whatever the browser.
        String userAgent = req.getHeader("User-Agent").toLowerCase();
        if (M11Debug.Development)
        {
            M11Debug.log("useragent = " + userAgent);
        }
        if (userAgent.indexOf("wind") >= 0)
        {
            isIE = true;
        }

        // The server's own operating system, from the JVM property os.name, tested the same way as
        // the client's.
        String myos = System.getProperty("os.name").toLowerCase();
        if (M11Debug.Development)
        {
            M11Debug.log("myos = " + myos);
        }
        if (myos.indexOf("wind") >= 0)
        {
            myOSisWindows = true;
        }

        if (M11Debug.Development)
        {
            M11Debug.log("isIE = " + isIE + " myOSisWindows = " + myOSisWindows);
        }

        // The mismatch flag is true when exactly one side contains "wind". For example, a Windows
        // client talking to a non-Windows server gives true != false, which is true.
        printValidatingScript(localeData, out, (isIE != myOSisWindows));

        // The form targets this servlet's own path, so the submit arrives in doPost.
        printFormHeader( resp, req.getServletPath(), out );

        WebSpec.HeaderBar(localeData.getProperty(kUPSConfigurationHeader),
                          "/contexthelp?page=DeviceModel.htm#Configure", out);

        // Line Sensitivity controls
        WebSpec.SubHeaderBar(localeData.getProperty(kLineSettingsSubHeader), out);
        WebSpec.BlankRow(out);

        // Output voltage goes straight to printEEPROMSelectControl. The four limit rows that
        // follow go through printValidData, which omits a row entirely when the device returns
        // null for it.
        printEEPROMSelectControl(out, localeData, kOutputVoltage,
                                 kVAC, kOutputVoltageHelp, help,
                                 kValueNotFound, OutputVoltageSelection.kOid);
        printValidData(out, localeData, kUpperBypassLimit,
                            kVAC, kUpperBypassLimitHelp, help,
                            kValueNotFound, UpperBypassLimit.kOid);
        printValidData(out, localeData, kLowerBypassLimit,
                            kVAC, kLowerBypassLimitHelp, help,
                            kValueNotFound, LowerBypassLimit.kOid);
        printValidData(out, localeData, kHighTransferVoltage,
                            kVAC, kHighTransferVoltageHelp, help,
                            kValueNotFound, HighTransferVoltage.kOid);
        printValidData(out, localeData, kLowTransferVoltage,
                        kVAC, kLowTransferVoltageHelp, help,
                        kValueNotFound, LowTransferVoltage.kOid);

        // The bypass frequency row and its spacer appear only when the feature mask allows bypass
        // changes and the protocol is not MicroLink.
        if (isEnableBypassSupported() && !isProtocolMicroLink())
        {
            printBypassFrequencyControl(localeData, out, help);
            WebSpec.BlankRow(out);
        }
        // Units are null because sensitivity is not measured in volts.
        printValidData(out, localeData, kPowerQSensitivity,
                           null, kPowerQSensitivityHelp, help,
                           kValueNotFound, Sensitivity.kOid);

        // General settings controls
        WebSpec.SubHeaderBar(localeData.getProperty(kGeneralSettingsSubHeader), out);
        WebSpec.BlankRow(out);
        // General settings rows, in display order: pack count, device ID, battery replacement
        // date, then the alarm select.
        printXLBatteryCount(localeData, out, help);
        printDeviceID(localeData, out, kDeviceIDHelp, help);
        printReplacementDate(localeData, out, kBattReplacementDateHelp, help);
        printEEPROMSelectControl(out, localeData, kAudibleAlarm,
                                 null, kAudibleAlarmHelp, help,
                                 kValueNotFound, AlarmDelay.kOid);
        WebSpec.BlankRow(out);

        // The button calls the generated validateDeviceID on its form; that function returns false
        // on the first character that is not allowed.
        WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), "validateDeviceID(this.form)", out);
        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);

        out.println("</table>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");

        // Closing the writer ends the response body.
        out.close();
    }

    /**
     * Writes two JavaScript functions. validateDeviceID walks the device ID field one character at
     * a time, calls charInRange on each, alerts with the protocol's message and returns false at
     * the first failure. charInRange either accepts every character or tests whether the character
     * occurs in a fixed allowed set.
     */
    private void printValidatingScript(LocaleData localeData, PrintWriter out, boolean clientServerOSMismatch)
    {
        if (M11Debug.Development)
        {
            M11Debug.log("different OS: " + clientServerOSMismatch);
        }
        Locale userLocale = localeData.getResourcesLocale();
        String language = userLocale.getLanguage();

        boolean isJapanese = false;
        // Any language code that contains "ja" counts as Japanese.
        if (language.indexOf("ja") >= 0)
        {
            isJapanese = true;
        }

        // the device restricts which characters a device ID may contain
        out.println( "<SCRIPT Language=\"JavaScript\"><!--" );
        out.println( "function validateDeviceID(aForm) {");
        // The field name "new." plus the DeviceID oid must match the name the device ID text box
        // receives, or aForm[fieldName] finds nothing.
        out.println( "    var fieldName=\"new." + DeviceID.kOid.toString() + "\"");
        out.println( "    var anID = aForm[fieldName].value" );
        out.println( "    for (i=0;i<anID.length;i++) {" );
        out.println( "        if (!charInRange(anID.charAt(i))){" );
        if (isProtocolMicroLink())
           {
               out.println( "            alert('" + localeData.getProperty(kMicroLinkInvalidCharacter) + "')" );
           }
           else // upslink
           {
               out.println( "            alert('" + localeData.getProperty(kUpsLinkInvalidCharacter) + "')" );
           }
        out.println( "            return false" );
        out.println( "        }" );
        out.println( "    }" );
        out.println( "    return true" );
        out.println( "}" );
        out.println( "function charInRange(aChar) {");
        // All characters are allowed only when both the client/server OS mismatch and the Japanese
        // locale hold. In every other case the allowed-set test is used.
        if (clientServerOSMismatch && isJapanese)
        {
            out.println("    return true");
        }
        else
        {
            // The MicroLink set is the UPSLink set plus the hyphen.
            if (isProtocolMicroLink())
            {
                out.println( "    var testString = 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*()._ -\"'");
            }
            else  // upslink
            {
                out.println( "    var testString = 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*()._ \"'");
            }
            out.println( "    var result =  testString.indexOf(aChar)");
            out.println( "    return (testString.indexOf(aChar)!=-1)");
        }
        out.println( "}" );
        out.println( "--></SCRIPT>");
    }

    /**
     * Applies submitted values one object at a time. Bypass limits and transfer voltages are
     * exclusive: the feature mask selects which pair is written, so a device that supports bypass
     * never has its transfer voltages written from this form. The battery date and pack count need
     * their own parsing, and the final redirect makes the browser re-read the page with a GET.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                          Hashtable parameters, LocaleData localeData)
        throws ServletException, IOException
    {
        processQueryData(parameters, OutputVoltageSelection.kOid);

        if (isEnableBypassSupported())
        {
        processQueryData(parameters, UpperBypassLimit.kOid);
        processQueryData(parameters, LowerBypassLimit.kOid);
        }
        else
        {
            processQueryData(parameters, HighTransferVoltage.kOid);
            processQueryData(parameters, LowTransferVoltage.kOid);
        }
        processQueryData(parameters, Sensitivity.kOid);

        processQueryData(parameters, DeviceID.kOid);
        processQueryData(parameters, AlarmDelay.kOid);
        processQueryData(parameters, BypassOutputFrequency.kOid);
        // Date and pack count are parsed here rather than in processQueryData, because the date
        // arrives as separate month and year fields and the count must become an Integer.
        processReplacementDate(parameters);
        processXLBatteryCount(parameters);

        resp.sendRedirect(resp.encodeRedirectURL("/configure"));
    }


    /**
     * Resource keys the page uses, all listed in theResourceKeys.
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    /**
     * Supplies the resource file name held in theResourceFile.
     */
    protected String getResourceFilename()
    {
        return(this.theResourceFile);
    }

    /**
    * There is a Device ID character restriction imposed by the device
    *
    */
    private void printDeviceID(LocaleData localeData, PrintWriter out,
                               String helpKey, boolean help)
    {
        // When the device returns nothing, the row shows the not-found text and has no input, so
        // no device ID can be submitted. Otherwise the trimmed value goes into a text box named
        // after the oid. The text box receives the protocol limit and that limit plus two: 8 and
        // 10 for UPSLink, 16 and 18 for MicroLink.
        ObjectId id = DeviceID.kOid;
        Object result = get(id);

        if( null == result)
        {
            WebSpec.MakeLabelAndValue(localeData.getProperty(kDeviceID),
                                      localeData.getProperty(kValueNotFound),
                                      null,
                                      localeData.getProperty(helpKey),
                                      help,
                                      out);
        }
        else
        {
            int maxCharacters = kUPSNameMaxLengthUPSLink;
            if (isProtocolMicroLink())
            {
                maxCharacters = kUPSNameMaxLengthMicroLink;
            }

            WebSpec.MakeLabelAndTextBox(localeData.getProperty(kDeviceID),
                                        result.toString().trim(),
                                        id.toString(),
                                        maxCharacters,
                                        maxCharacters+2,
                                        localeData.getProperty(helpKey),
                                        help,
                                        out);
        }

        // Spacer row printed whether or not a value was found.
        WebSpec.BlankRow(out);
    }

    /**
     * Prints an EEPROM select row only when id is non-null and the device returns a value for it.
     * In every other case nothing is printed, not even the not-found text.
     */
    private void printValidData(PrintWriter out,
                                 LocaleData localeData,
                                 String property,
                                 String units,
                                 String helpUrl, boolean help,
                                 String notFoundKey,
                                 ObjectId id)
    {
        if (id != null)
        {
        Object result = get(id);
        // should we show the EEPROM attribute
        if (null != result)
        {
            printEEPROMSelectControl(out, localeData, property, units, helpUrl, help, notFoundKey, id);
            }
               }
        }

        /**
         * The row is omitted entirely when the device returns no pack count. Options 0 to 99 serve
         * as both labels and values, so the selected index equals the count: a count of 5 selects
         * index 5, whose value is 5.
         */
        private void printXLBatteryCount(LocaleData localeData, PrintWriter out, boolean help)
        {
            ObjectId id = NumberOfBatteriesConfigurable.kOid;
            Object result = get(id);
            if (null != result)
            {
                Vector options = new Vector(100);
                for( int i = 0; i <= 99; i ++)
                {
                    options.add(new Integer(i));
                }
                int count = 0;
                try{
                    // A value that does not parse as an integer leaves count at 0, which
                    // preselects the first option, "0".
                    count = Integer.parseInt(result.toString());
                }catch(Exception e){}
                // should this be a control or a plain value
                if (isNumOfBattPacksConfigurable())
                {
                WebSpec.MakeLabelAndControl(localeData.getProperty(kXLBatteryCountLabel),
                                            null,
                                            options,
                                            options,
                                            count,
                                            id.toString(),
                                            localeData.getProperty(kXLBatteryCountHelp),
                                            help,
                                            out);
                }
                else
                {
                    printLabelAndValue(out, localeData,
                                       kXLBatteryCountLabel, null,
                                       kXLBatteryCountHelp, help,
                                       kValueNotFound, id);

                }
                WebSpec.BlankRow(out);
            }
        }


    private void printReplacementDate(LocaleData localeData, PrintWriter out,
                                      String helpKey, boolean help)
    {
        // put the months into an array
        String[] months = new String[12];
        // The order must follow Calendar.MONTH, because makeLabelAndDateControl indexes this array
        // with that field.
        months[0] = localeData.getProperty(kJanuary);
        months[1] = localeData.getProperty(kFebruary);
        months[2] = localeData.getProperty(kMarch);
        months[3] = localeData.getProperty(kApril);
        months[4] = localeData.getProperty(kMay);
        months[5] = localeData.getProperty(kJune);
        months[6] = localeData.getProperty(kJuly);
        months[7] = localeData.getProperty(kAugust);
        months[8] = localeData.getProperty(kSeptember);
        months[9] = localeData.getProperty(kOctober);
        months[10] = localeData.getProperty(kNovember);
        months[11] = localeData.getProperty(kDecember);

        ObjectId id = LastBatteryReplacementDate.kOid;
        Object result = get(id);
        // With no stored date, the row uses the no-date label and starts on blank selections.
        // Otherwise the stored value is cast to Date, so the device must return a Date for this
        // oid.
        if( null == result)
        {
            makeLabelAndDateControl(localeData.getProperty(kNoBattReplacementDate),
                                    months,
                                    null,
                                    id.toString(),
                                    out);
        }
        else
        {
            makeLabelAndDateControl(localeData.getProperty(kBattReplacementDate),
                                    months,
                                    (Date)result,
                                    id.toString(),
                                    out);
        }


        // Help text is printed only in help mode and only when a help key is given.
        if( help && (null != helpKey))
        {
            WebSpec.LongAnswer(localeData.getProperty(helpKey), out);
        }
        WebSpec.BlankRow(out);

    }

    private void printBypassFrequencyControl(LocaleData localeData, PrintWriter out, boolean help)
    {
        // this is different from the rest, since this is not
        // an enumeration the value is a string not an object Id
        ObjectId id = BypassOutputFrequency.kOid;
        Object result = null;

        // Index of the preselected option in the order the options are added below: 0 for ±0.1, 1
        // for ±3, 2 for auto.
        int selectedNum = 0;

        Vector choices = new Vector();
        Vector optionValues = new Vector();

        // find out the current value
        String currentFreq = null;
        try
        {
            // A null result becomes the string "null", which matches none of the constants and
            // falls into the final else, so it preselects auto. A read that throws also falls back
            // to auto.
            currentFreq = String.valueOf(get(id));
        }
        catch (Exception e)
        {
            currentFreq = kAutoFrequency;
        }

        boolean currentPlusMinus3 = false;
        boolean currentPlusMinus0point1 = false;
        boolean currentAuto = false;

        // The 50 Hz and 60 Hz variants of the same width set the same flag. For example, with
        // is50Hz true and a device value of "60/.1", currentPlusMinus0point1 is set, selectedNum
        // becomes 0 and "50/.1" is preselected.
        if (currentFreq.equalsIgnoreCase(k50HzPlusMinus3))
        {
            currentPlusMinus3 = true;
        }
        else if (currentFreq.equalsIgnoreCase(k50HzPlusMinusPt1))
        {
            currentPlusMinus0point1 = true;
        }
        else if (currentFreq.equalsIgnoreCase(k60HzPlusMinus3))
        {
            currentPlusMinus3 = true;
        }
        else if (currentFreq.equalsIgnoreCase(k60HzPlusMinusPt1))
        {
            currentPlusMinus0point1 = true;
        }
        else if (currentFreq.equalsIgnoreCase(kAutoFrequency))
        {
            currentAuto = true;
        }
        else
        {
            currentAuto = true;
        }

        // The option list follows the measured output frequency, not the stored value. Option
        // order must stay in step with the selectedNum values 0, 1 and 2.
        if (is50Hz())
        {
            choices.add(localeData.getProperty(kFreq49pt9to50pt1));
            optionValues.add(k50HzPlusMinusPt1);
            if (currentPlusMinus0point1)
            {
                selectedNum = 0;
            }
            choices.add(localeData.getProperty(kFreq47pt0to53pt0));
            optionValues.add(k50HzPlusMinus3);
            if (currentPlusMinus3)
            {
                selectedNum = 1;
            }
            choices.add(localeData.getProperty(kAuto));
            optionValues.add(kAutoFrequency);
            if (currentAuto)
            {
                selectedNum = 2;
            }
        }
        else
        {
            choices.add(localeData.getProperty(kFreq59pt9to60pt1));
            optionValues.add(k60HzPlusMinusPt1);
            if (currentPlusMinus0point1)
            {
                selectedNum = 0;
            }
            choices.add(localeData.getProperty(kFreq57pt0to63pt0));
            optionValues.add(k60HzPlusMinus3);
            if (currentPlusMinus3)
            {
                selectedNum = 1;
            }
            choices.add(localeData.getProperty(kAuto));
            optionValues.add(kAutoFrequency);
            if (currentAuto)
            {
                selectedNum = 2;
            }
        }
        // Choices are the localized labels and optionValues are the wire strings submitted with
        // the form, paired by index.
        WebSpec.MakeLabelAndControl(localeData.getProperty(kBypassFreqRange),
                                    null,
                                    choices,
                                    optionValues,
                                    selectedNum,
                                    id.toString(),
                                    localeData.getProperty(kBypassFreqRangeHelp),
                                    help,
                                    out);
    }


    /**
     * Writes a table row with two selects. The month select is named "new.month.<oid>" with option
     * values 0 to 11. The year select is named "new.year.<oid>"; its options carry no value
     * attribute, so the browser submits the year text itself. With no date set, each select first
     * gets a blank option with value -1, which processReplacementDate reads as "no choice". Two
     * hidden fields record the starting month index and year, or -1 for each when no date is set.
     */
    private void makeLabelAndDateControl( String theLabel, String[] Months,
                                          Date currentDate, String oid,
                                          PrintWriter out)
    {
        int monthIndex = -1;
        int yearOfPurchase = -1;

        // if a date is set, preselect its month and year
        if (null != currentDate)
        {
            java.util.GregorianCalendar calendar = new java.util.GregorianCalendar();
            calendar.setTime(currentDate);
            // Calendar.MONTH is zero-based, so March gives 2, matching both the option value and
            // the Months index.
            monthIndex = calendar.get(Calendar.MONTH);
            yearOfPurchase = calendar.get(Calendar.YEAR);
        }

        out.println("<TR BGCOLOR=\"#FFFFFF\">");
        out.println("  <TD BGCOLOR=\"#FFFFFF\" colspan=\"2\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
        out.println("  <TD width=\"15\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
        out.print(  "  <TD nowrap class=\"apccontentlabel\">");
        out.print(theLabel);
        out.println("</TD>");
        out.println("  <TD nowrap width=\"20\">&nbsp;</TD>");
        out.println("  <TD width=\"100%\">");
        out.print(  "    <select size=\"1\" name=\"new.month.");
        out.print(oid);
        out.println("\">");

        if (null == currentDate)
        {
            out.println("<option selected value=\"-1\"> </option>");
        }
        for(int i=0; i<12; i++)
        {
            //create the month options
            if (i == monthIndex)
            {
                out.print(  "      <option selected value=\"");
            }
            else
            {
                out.print(  "      <option value=\"");
            }
            out.print(i);
            out.print("\">");
            out.print(Months[i]);

            out.println("</option>");
        }
        out.println("    </select>");

        out.print(  "    <select size=\"1\" name=\"new.year.");
        out.print(oid);
        out.println("\">");

        if (null == currentDate)
        {
            out.println("<option selected value=\"-1\"> </option>");
        }

        // years run from 2000 up to the current year, or the stored year if that is later
        java.util.GregorianCalendar calendar = new java.util.GregorianCalendar();
        calendar.setTime(new java.util.Date());
        int maxYear = calendar.get(Calendar.YEAR);
        if (yearOfPurchase > maxYear)
        {
            maxYear = yearOfPurchase;
        }

        for(int i=2000; i<=maxYear; i++)
        {
            //create the year options
            if (i ==  yearOfPurchase)
            {
                out.print("      <option selected>");
            }
            else
            {
                out.print("      <option>");
            }
            out.print(i);
            out.println("</option>");

        }
        out.println("    </select>");
        out.println("  </TD>");
        out.println("</TR>");

        WebSpec.makeHiddenField("month." + oid, Integer.toString(monthIndex), out);
        WebSpec.makeHiddenField("year." + oid, Integer.toString(yearOfPurchase), out);
    }

    /**
     * When a new value is present, Integer.decode turns it into the Integer passed to set. This
     * covers the plain decimal options 0 to 99; a non-numeric value throws NumberFormatException
     * out of doPost. With no new value nothing is written and the method returns true.
     */
    private boolean processXLBatteryCount(Hashtable parameters)
    {
        boolean success = true;
        ObjectId id = NumberOfBatteriesConfigurable.kOid;
        String newValue = WebSpec.getNewValue( parameters, id.toString());
        if( null != newValue)
        {
            Integer converted = Integer.decode(newValue);
            success = set(id, converted);
        }

        return success;
    }

    private boolean processReplacementDate(Hashtable parameters)
    {
        boolean success = true;
        ObjectId id = LastBatteryReplacementDate.kOid;

        // new data
        String[] newMonths = (String[])parameters.get("new.month." + id.toString());
        String[] newYears = (String[])parameters.get("new.year." + id.toString());

        // old data
        String[] oldMonths = (String[])parameters.get("old.month." + id.toString());
        String[] oldYears = (String[])parameters.get("old.year." + id.toString());


        int newMonth = Integer.parseInt(newMonths[0]);
        int newYear = Integer.parseInt(newYears[0]);

        // If either select was left on the blank -1 option, nothing is stored. Otherwise the date
        // is built on day 1 at midnight local time; for example, month 2 with year Y gives the
        // first of March of year Y.
        if ((newMonth != -1) && (newYear != -1))
        {
           int dayOfMonth = 1;
           java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(newYear, newMonth, dayOfMonth);
           java.util.Date newDate = calendar.getTime();

           int oldMonth = Integer.parseInt(oldMonths[0]);
           int oldYear = Integer.parseInt(oldYears[0]);
           // The old date is built by calling set on the same calendar. Day and time fields stay
           // as the constructor left them, so identical month and year give equal dates. In that
           // case the value is stored only if the new date is before now and differs from the old
           // one. With no old date, the new date is stored without the before-now check.
           if ((oldMonth != -1) && (oldYear != -1))
           {
               calendar.set(oldYear,oldMonth,dayOfMonth);
               java.util.Date oldDate = calendar.getTime();

               if (newDate.before(new java.util.Date()) && !newDate.equals(oldDate))
            {
                success = set(id, newDate);
               }
           }
           else
           {
               success = set(id, newDate );
           }
        }

        return success;
    }

    /**
     * Test if the connected modelType allows us to change the Bypass Values
     *
     * @return true if the starting bypass values can be changed
     */
    private boolean isEnableBypassSupported()
        {
        // True when any of the four tested feature mask bits is set. Any exception while reading
        // or casting the mask, including a null result, yields false.
        boolean isConfigurable = false;
        // read the UPS feature mask
        ObjectId theId = UPSFeatureMask.kOid;

        try
        {
        UPSFeatureData featureData = (UPSFeatureData)get(theId);

        if( ((featureData.getFeatureMask() & 0x0200) != 0) ||
            ((featureData.getFeatureMask() & 0x1000) != 0) ||
            ((featureData.getFeatureMask() & 0x10000) != 0) ||
            ((featureData.getFeatureMask() & 0x8000) != 0 ) )
        {
            isConfigurable = true;
        }
        }
        catch (Exception e)
        {
            isConfigurable = false;
        }

        return isConfigurable;
    }

    /**
     * Test if we are running at 50Hz or 60Hz
     *
     * @return true if we running at 50Hz and false if at 60 Hz
     */
    private boolean is50Hz()
    {
        // Reads the output frequency as text and parses it as a Float. A NumberFormatException,
        // including the one for the text "null", falls back to 60. Values whose integer part is
        // below 55 count as 50 Hz: 49.9 truncates to 49 and gives true, while 59.8 gives false.
        ObjectId id = OutputFrequency.kOid;
        Float result = null;
        try{
        result = new Float(String.valueOf(get(id)));
        }catch (java.lang.NumberFormatException e)
        {
            result = new Float(60);
        }

        if( result.intValue() < 55)
        {
            return true;
        }

        return false;
    }




    /**
     * We need to check that our NumOfBattPacks can be configured.
     * MicroLink devices report this through their capabilities.
     *
     * @return true if the number of battery packs connected to a UPS can be
     * configured
     */
    private boolean isNumOfBattPacksConfigurable()
    {
        // On MicroLink the answer comes from the registered capabilities data model and is false
        // when none is registered. Every other protocol allows the count to be changed.
        boolean isConfigurable = false;

        if (isProtocolMicroLink())
        {
            IUPSCapabilities theCapabilities = (IUPSCapabilities) DataModelRegistry.getDataModel( IUPSCapabilities.class );
            if (null != theCapabilities)
            {
                isConfigurable = theCapabilities.isSetNumOfBatteryPacksSupported();
            }
        }
        else
        {
            isConfigurable = true;
        }
        return isConfigurable;
    }
}
