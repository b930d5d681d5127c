/*
 * Renders and handles a power-source diagnostics page. A GET reads the last self-test and
 * calibration results and dates, the automatic battery test setting, the calibrating flag and the
 * battery capacity through get, then writes an HTML form whose list of actions depends on that
 * state. A POST passes the automatic test setting to processQueryData, writes the chosen
 * diagnostic action to its own object id, and redirects back to /diagnostics with the session id.
 * Every label comes from the localized resource file named by theResourceFile, looked up with the
 * keys in theResourceKeys.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.configuration.AutomaticBatteryTest;
import com.meldevo.m11.ds.powersource.control.LightsTest;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestResult;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;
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
 * All fields are final constants, so each page's content comes only from the get calls made while
 * handling the request.
 */
public class Diagnostics extends M11Servlet 
{
    /**
     * Base name of the localized resource file, handed out by getResourceFilename; the property
     * keys below are looked up in it through localeData.
     */
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.Diagnostics";


    // Standard resources
    private static final String kTitleOfPage = "TitleOfPage";

    private static final String kDiagnosticSettingsHeader =
        "DiagnosticSettingsHeader";
    private static final String kLastDiagnosticResultsSubHeader =
        "LastDiagnosticResultsSubHeader";
    private static final String kSelfTestResult = "SelfTestResult";
    private static final String kSelfTestResultHelp = "SelfTestResult.help";
    private static final String kSelfTestDate = "SelfTestDate";
    private static final String kSelfTestDateHelp = "SelfTestDate.help";
    private static final String kRuntimeCalibResult = "RuntimeCalibResult";
    private static final String kRuntimeCalibResultHelp =
        "RuntimeCalibResult.help";
    private static final String kRuntimeCalibDate = "RuntimeCalibDate";
    private static final String kRuntimeCalibDateHelp = "RuntimeCalibDate.help";
    private static final String kRuntimeCalibUPSLoad = "RuntimeCalibUPSLoad";
    private static final String kRuntimeCalibUPSLoadHelp =
        "RuntimeCalibUPSLoad.help";
    private static final String kRuntimeCalibNotAvailable =
        "RuntimeCalibNotAvailable";
    private static final String kRuntimeCalibInProgress =
        "RuntimeCalibInProgress";
    
    private static final String kScheduledDiagnosticsSubHeader =
        "ScheduledDiagnosticsSubHeader";
    private static final String kPerformSelfTest = "PerformSelfTest";
    private static final String kPerformSelfTestHelp = "PerformSelfTest.help";

    private static final String kInitiateDiagnosticsSubHeader =
        "InitiateDiagnosticsSubHeader";
    private static final String kSelectDiagnosticAction =
        "SelectDiagnosticAction";
    private static final String kSelectDiagnosticActionHelp =
        "SelectDiagnosticAction.help";
        
    /**
     * The untranslated key string is also the posted value of the "None" choice.
     * processDiagnosticAction ignores it because it matches none of the four action oids, so
     * choosing None writes nothing.
     */
    private static final String kDiagnosticNoneValue =
        "Diagnostic.value.none";
    private static final String kDiagnosticRuntimeValue =
        "Diagnostic.value.runtime";
    private static final String kDiagnosticCancelCalibrationValue =
        "Diagnostic.value.cancel";
    private static final String kDiagnosticSelfTestValue =
        "Diagnostic.value.selftest";
    private static final String kDiagnosticTestAlarmValue =
        "Diagnostic.value.testalarm";
    /**
     * Form field name of the action select. It is a control name, not a resource key, so it is not
     * in theResourceKeys, and processDiagnosticAction reads the submitted choice back under this
     * same name.
     */
    private static final String kPerformDiagnosticControlName =
        "Diagnostic.name";
    
    private static final String kValueNotFound = "ValueNotFound";
    private static final String kApplyButton = "ApplyButton";

    private static final String kCharSet = "CharacterSet";


    // Create list of the resource keys we need
    protected static final String[] theResourceKeys = 
    {
        kTitleOfPage,

        kDiagnosticSettingsHeader,
        kLastDiagnosticResultsSubHeader,
        kSelfTestResult,
        kSelfTestResultHelp,
        kSelfTestDate,
        kSelfTestDateHelp,
        kRuntimeCalibResult,
        kRuntimeCalibResultHelp,
        kRuntimeCalibDate,
        kRuntimeCalibDateHelp,
        kRuntimeCalibUPSLoad,
        kRuntimeCalibUPSLoadHelp,
        kScheduledDiagnosticsSubHeader,
        kPerformSelfTest,
        kPerformSelfTestHelp,
        kInitiateDiagnosticsSubHeader,
        kSelectDiagnosticAction,
        kSelectDiagnosticActionHelp,
        kDiagnosticNoneValue,
        kDiagnosticRuntimeValue,
        kDiagnosticCancelCalibrationValue,
        kDiagnosticSelfTestValue,
        kDiagnosticTestAlarmValue,

        kValueNotFound,
        kApplyButton,
        kRuntimeCalibNotAvailable,
        kRuntimeCalibInProgress,
        kCharSet,
    };



    // constructor
    public Diagnostics()
    {
        setServletSecurityType(2);
    }
        
    // get the html to display the web servlet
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
        // Locale.toString gives forms such as en_US, which become the page's lang attribute.
        writer.print(localeData.getLocale().toString());
        writer.println("\">");

        // Get the value of the character set property from the web page.
        String characterSet = localeData.getProperty(kCharSet);
        
        // Generate portable header information
        WebSpec.Generator(localeData.getProperty(kTitleOfPage), 
                          writer, characterSet);
        
        // Generate page verification code, if there is a sessionID
        String sessionID = getSessionID();
        // The page header is fetched as a string for the current session id and written as is; the
        // cast relies on get returning a String for this oid.
        writer.println((String)get(SecurePageHeader.kOid, sessionID));

        // Generate the servlet form action and common form elements
        String servletPath = req.getServletPath();
        // The form header is built from the servlet path of this request, so submitting the form
        // posts back to the same mapping and reaches doPost.
        writer.println((String)get(SecureFormHeader.kOid, servletPath));

        // Generate all the controls
        WebSpec.HeaderBar(
                localeData.getProperty(kDiagnosticSettingsHeader), 
                "/contexthelp?page=DeviceModel.htm#Diagnostics", writer);

        WebSpec.SubHeaderBar(
                localeData.getProperty(kLastDiagnosticResultsSubHeader),
                writer
                );
        WebSpec.BlankRow(writer);

        // Four read-only rows for the last self-test and calibration results and dates. Each row
        // pairs a label key and a help key with the oid whose value is shown, and gets the same
        // help flag and kValueNotFound key.
        printLabelAndValue(writer, localeData, kSelfTestResult, null, 
                           kSelfTestResultHelp,
                           okToDisplayHelp, kValueNotFound, 
                           LastSelfTestResult.kOid);
        printLabelAndValue(writer, localeData, kSelfTestDate, null, 
                           kSelfTestDateHelp,
                           okToDisplayHelp, kValueNotFound, 
                           LastSelfTestDate.kOid);
        printLabelAndValue(writer, localeData, kRuntimeCalibResult, null, 
                           kRuntimeCalibResultHelp,
                           okToDisplayHelp, kValueNotFound, 
                           LastCalibrationResult.kOid);
        printLabelAndValue(writer, localeData, kRuntimeCalibDate, null, 
                           kRuntimeCalibDateHelp,
                           okToDisplayHelp, kValueNotFound, 
                           LastCalibrationDate.kOid);

        WebSpec.SubHeaderBar(
                localeData.getProperty(kScheduledDiagnosticsSubHeader),
                writer
                );
        WebSpec.BlankRow(writer);

        // The only stored setting on this page that is edited in place. doPost passes the same
        // AutomaticBatteryTest oid to processQueryData.
        printEEPROMSelectControl(writer, localeData, kPerformSelfTest, null, 
                                 kPerformSelfTestHelp,
                                 okToDisplayHelp, kValueNotFound, 
                                 AutomaticBatteryTest.kOid);

        WebSpec.BlankRow(writer);

        // The action select sits inside the same form as the setting above, so a single Apply
        // submits both fields in one post.
        printDiagnosticActionControl(writer, localeData, okToDisplayHelp);

        WebSpec.BlankRow(writer);

        WebSpec.BlankRow(writer);

        // Apply submits the whole form, and doPost then handles the automatic test setting and the
        // selected action in that order.
        WebSpec.ApplyButton(localeData.getProperty(kApplyButton), writer);
        
        WebSpec.BlankRow(writer);
        WebSpec.BlankRow(writer);

        // Finish off page
        writer.println("</table>");
        writer.println("</form>");
        writer.println("</body>");
        writer.println("</html>");
        // Closing the PrintWriter flushes the buffered, charset-encoded text through the
        // OutputStreamWriter to the response. Without it the end of the page may never be sent.
        writer.close();
    }
    
    
	// Called to process any data that was sent with the post.
    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                          Hashtable aqueryData, LocaleData localeData)
                          throws ServletException, IOException 
    {

        // The automatic test setting is handled before the diagnostic action, so it is written
        // before any action is started.
        processQueryData(aqueryData, AutomaticBatteryTest.kOid);

        // The boolean results of both processing calls are not checked. The redirect below is sent
        // either way.
        processDiagnosticAction(aqueryData);


        // Now generate a redirect back to the diagnostics page
        String sessionIDString = (String)get(AuthenticationFieldName.kOid);
        // The query parameter name is read from the authentication field oid and the value is the
        // current session id. A name of sid with id abc gives the redirect /diagnostics?sid=abc.
        String queryParam = sessionIDString + "=" + getSessionID();
        resp.sendRedirect("/diagnostics?" + queryParam);
    }


    /**
     * Every key this class reads with localeData.getProperty is in this array.
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }


    protected String getResourceFilename()
    {
        return theResourceFile;
    }


    /**
     * Builds the action select from live state. A missing calibrating flag counts as not
     * calibrating. While calibrating, the choices are None, Self Test, Cancel Calibration and Test
     * Alarm, and the sub-header gets the in-progress text. Otherwise a capacity below 100 (for
     * example 99.5) drops runtime calibration and appends the not-available text, leaving three
     * choices. A capacity of 100 or more, or no capacity reading at all, gives None, Self Test,
     * Runtime Calibration and Test Alarm.
     */
    private void printDiagnosticActionControl(PrintWriter writer, 
                                              LocaleData localeData, 
                                              boolean okToDisplayHelp)
    {
        // Read UPS status to determine if start calibration should be included
        boolean isCalibrating = false;
        // A null result leaves isCalibrating false, so the state reads as not calibrating when the
        // flag is unavailable.
        Boolean isCalibratingObj = (Boolean)get(RuntimeCalibrating.kOid);
        if (null != isCalibratingObj)
        {
            isCalibrating = isCalibratingObj.booleanValue();
        }

        // Cancel Calibration is offered while calibrating; Run Time Calib is
        // not available for current charge levels below 100 percent.
        // Runtime Calib available if % >= 100 and not currently calibrating

        boolean runtimeCalibIsAvailable = true;
        // Capacity is only read when not calibrating. A null capacity keeps runtime calibration
        // available, because only a reading below 100 turns it off.
        if (true == isCalibrating)
        {
            runtimeCalibIsAvailable = false;
        }
        else
        {
            Float currentLevel = (Float)get(BatteryCapacity.kOid);
            if (null != currentLevel)
            {
                if (currentLevel.floatValue() < 100)
                {
                    runtimeCalibIsAvailable = false;
                }
            }
        }

        // Write SubHeader bar, append message if not available and reason
        String subHeader = localeData.getProperty(kInitiateDiagnosticsSubHeader);
        // The in-progress suffix takes precedence. The not-available suffix is only appended when
        // the cause is low capacity, because calibrating is checked first.
        if (true == isCalibrating)
        {
            subHeader = subHeader.concat(" "+
                localeData.getProperty(kRuntimeCalibInProgress));
        }
        else if (false == runtimeCalibIsAvailable)
        {
            subHeader = subHeader.concat(" "+
                localeData.getProperty(kRuntimeCalibNotAvailable));
        }

        WebSpec.SubHeaderBar(subHeader, writer);
        WebSpec.BlankRow(writer);

        // Now write parameters out: None, Self Test, Cancel Calib or
        // Run Time Calib, Test Alarm
        String noneChoice = localeData.getProperty(kDiagnosticNoneValue);
        String selfTestChoice = localeData.getProperty(kDiagnosticSelfTestValue);
        String runtimeCalibChoice = localeData.getProperty(kDiagnosticRuntimeValue);
        String cancelCalibChoice = localeData.getProperty(kDiagnosticCancelCalibrationValue);
        String testAlarmChoice = localeData.getProperty(kDiagnosticTestAlarmValue);

        // Labels are localized display text. The third entry is Cancel Calibration, Runtime
        // Calibration or absent, depending on the same two flags used above.
        Vector choiceLabels = new Vector(4);
        choiceLabels.add(noneChoice);
        choiceLabels.add(selfTestChoice);
        if (true == isCalibrating)
        {       // add cancel calibration
            choiceLabels.add(cancelCalibChoice);
        }
        else if (true == runtimeCalibIsAvailable)
        {            // add run time calibration
            choiceLabels.add(runtimeCalibChoice);
        }
        choiceLabels.add(testAlarmChoice);

        // note this is a parallel list of the associated EEPROM values
        // that needs to be maintained in paralell to the Vector of labels
        Vector choiceValues = new Vector(4);
        // This list must keep the same order and conditions as choiceLabels, because the control
        // pairs them by index. Here index 0 is the None key, and index 0 is also what the select
        // preselects.
        choiceValues.add(kDiagnosticNoneValue);
        choiceValues.add(PerformSelfTest.kOid.toString());
        if (true == isCalibrating)
        {       // add cancel calibration
            choiceValues.add(CancelCalibration.kOid.toString());
        }
        else if (true == runtimeCalibIsAvailable)
        {       // add run time calibration
            choiceValues.add(PerformCalibration.kOid.toString());
        }
        choiceValues.add(LightsTest.kOid.toString());

        // Now generate the control
        WebSpec.MakeLabelAndControl(
                localeData.getProperty(kSelectDiagnosticAction), null, 
                choiceLabels, choiceValues, 0, 
                kPerformDiagnosticControlName,
                localeData.getProperty(kSelectDiagnosticActionHelp),
                okToDisplayHelp, writer);

        WebSpec.BlankRow(writer);
    }


    
    /**
     * Reads the submitted choice under kPerformDiagnosticControlName. An absent field or a value
     * other than the four action oids returns true without writing anything. Otherwise the result
     * of set is returned.
     */
    private boolean processDiagnosticAction(Hashtable aqueryData)
    {
        boolean retValue = true;

        // look up the nv
        String choiceValue = 
            WebSpec.getNewValue(aqueryData, kPerformDiagnosticControlName);
        if (null != choiceValue && isDiagnosticAction(choiceValue))
        {
            // Each action is triggered by writing the oid's own string as the value to that oid.
            // For example, a Self Test choice sets PerformSelfTest to
            // PerformSelfTest.kOid.toString().
            retValue = set(new ObjectId(choiceValue), choiceValue);        
        }

        return retValue;
    }


    /**
     * Only these four oid strings pass, so an arbitrary posted string is never turned into an
     * ObjectId and written. The comparison is exact and case-sensitive.
     */
    private boolean isDiagnosticAction(String choiceValue)
    {
        return choiceValue.equals(PerformSelfTest.kOid.toString())
            || choiceValue.equals(CancelCalibration.kOid.toString())
            || choiceValue.equals(PerformCalibration.kOid.toString())
            || choiceValue.equals(LightsTest.kOid.toString());
    }

    

}
