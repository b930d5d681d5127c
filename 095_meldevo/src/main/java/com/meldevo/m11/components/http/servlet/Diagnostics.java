/*
 * Serves a device diagnostics page. A GET writes HTML showing the last self-test and
 * runtime-calibration results, the bypass status when one is reported, a select control for the
 * automatic test setting and a one-shot action dropdown. A POST applies the chosen automatic test
 * setting and then the chosen action, and redirects back to the page with the session id. All
 * device values are read and written through the inherited get and set calls by object id; the
 * class keeps no state of its own beyond constants. The dropdown's option values are object id
 * strings, and the POST path only writes a value that is one of the action ids this page can
 * offer.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;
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
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements a servlet to handle the Diagnostics page
 */
public class Diagnostics extends M11Servlet {

    /**
     * Resource bundle base name returned by getResourceFilename; every key constant below is
     * looked up in it through LocaleData.getProperty.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Diagnostics";

    private static final String kTitleOfPage = "TitleOfPage";


    private static final String kDiagnosticSettingsHeader               = "DiagnosticSettingsHeader";

    private static final String kLastDiagnosticResultsSubHeader         = "LastDiagnosticResultsSubHeader";


    private static final String kSelfTestResult                         = "SelfTestResult";

    private static final String kSelfTestResultHelp                     = "SelfTestResult.help";

    private static final String kSelfTestDate                           = "SelfTestDate";

    private static final String kSelfTestDateHelp                       = "SelfTestDate.help";

    private static final String kRuntimeCalibResult                     = "RuntimeCalibResult";

    private static final String kRuntimeCalibResultHelp                 = "RuntimeCalibResult.help";

    private static final String kRuntimeCalibDate                       = "RuntimeCalibDate";

    private static final String kRuntimeCalibDateHelp                   = "RuntimeCalibDate.help";

    private static final String kRuntimeCalibUPSLoad                    = "RuntimeCalibUPSLoad";

    private static final String kRuntimeCalibUPSLoadHelp                = "RuntimeCalibUPSLoad.help";

    private static final String kRuntimeCalibNotAvailable               = "RuntimeCalibNotAvailable";

    private static final String kRuntimeCalibInProgress                 = "RuntimeCalibInProgress";


    private static final String kScheduledDiagnosticsSubHeader          = "ScheduledDiagnosticsSubHeader";

    private static final String kPerformSelfTest                        = "PerformSelfTest";

    private static final String kPerformSelfTestHelp                    = "PerformSelfTest.help";


    private static final String kInitiateDiagnosticsSubHeader           = "InitiateDiagnosticsSubHeader";


    private static final String kSelectDiagnosticAction                 = "SelectDiagnosticAction";

    private static final String kSelectDiagnosticActionHelp             = "SelectDiagnosticAction.help";

    private static final String kSelectDiagnosticActionBypassHelp       = "SelectDiagnosticActionBypass.help";


    /**
     * The None key string is also used as the posted value of the "do nothing" option; it is not
     * an action id, so isDiagnosticAction rejects it and nothing is written.
     */
    private static final String kDiagnosticNoneValue                    = "Diagnostic.value.none";

    private static final String kDiagnosticRuntimeValue                 = "Diagnostic.value.runtime";

    private static final String kDiagnosticCancelCalibrationValue       = "Diagnostic.value.cancel";

    private static final String kDiagnosticSelfTestValue                = "Diagnostic.value.selftest";

    private static final String kDiagnosticTestAlarmValue               = "Diagnostic.value.testalarm";

    /**
     * Form parameter name of the action dropdown, used both when rendering it and when reading the
     * posted query in processDiagnosticAction.
     */
    private static final String kPerformDiagnosticControlName           = "Diagnostic.name";


    private static final String kBypassStatusSubHeader                  = "BypassStatusSubHeader";

    private static final String kBypassStatusHelp                       = "BypassStatus.help";


    private static final String kNotInBypass                            = "NotInBypass";

    private static final String kHardwareBypass                         = "HardwareBypass";

    private static final String kMaintenanceBypass                      = "MaintenanceBypass";

    private static final String kSoftwareBypass                         = "SoftwareBypass";

    private static final String kNotInBypassFreqEnabled                 = "NotInBypassFreqEnabled";

    private static final String kNotInBypassFreqDisabled                = "NotInBypassFreqDisabled";

    private static final String kValueNotFound                          = "ValueNotFound";

    private static final String kApplyButton                            = "ApplyButton";

    private static final String kCharSet                                = "CharacterSet";

    private static final String kEnabled                                = "Enabled";

    private static final String kDisabled                               = "Disabled";

    private static final String kUnknown                                = "Unknown";

    private static final String kCurrentStatus                          = "CurrentStatus";

    private static final String kEnableBypass                           = "EnableBypass";

    private static final String kDisableBypass                          = "DisableBypass";

    /**
     * Keys returned by getResourceKeys; kPerformDiagnosticControlName is not listed because it is
     * used as a form field name, not looked up as a resource.
     */
    protected static final String[] theResourceKeys = {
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
            kSelectDiagnosticActionBypassHelp,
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
            kBypassStatusSubHeader,
            kEnabled,
            kDisabled,
            kNotInBypass,
            kHardwareBypass,
            kMaintenanceBypass,
            kSoftwareBypass,
            kNotInBypassFreqEnabled,
            kNotInBypassFreqDisabled,
            kUnknown,
            kCurrentStatus,
            kBypassStatusHelp,
            kEnableBypass,
            kDisableBypass
    };

    public Diagnostics() {
        super();
        setServletSecurityType(2);
    }

    /**
     * The doGet method
     *
     * @param httpServletRequest the request
     *
     * @param httpServletResponse the response
     *
     * @throws javax.servlet.ServletException
     */
    protected void doGet(HttpServletRequest httpServletRequest,
                         HttpServletResponse httpServletResponse,
                         Hashtable queryTable,
                         LocaleData resources)
            throws javax.servlet.ServletException, java.io.IOException {

        // Does the user want the parameters described?
        boolean prmHelp = parameterHelp();

        // The writer encodes with the charset named by the CharacterSet resource, the same value
        // handed to WebSpec.Generator below, so the bytes sent match the charset the page
        // declares.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(httpServletResponse.getOutputStream(), resources.getProperty(kCharSet)));

        out.print("<html lang=\"");
        out.print(resources.getLocale().toString());
        out.println("\">");

        String charSet = resources.getProperty(kCharSet);
        WebSpec.Generator(resources.getProperty(kTitleOfPage), out, charSet);

        String s = (String)get(SecurePageHeader.kOid, getSessionID());
        out.println(s);

        s = (String)get(SecureFormHeader.kOid, httpServletRequest.getServletPath());
        out.println(s);

        WebSpec.HeaderBar(resources.getProperty(kDiagnosticSettingsHeader), "/contexthelp?page=DeviceModel.htm#Diagnostics", out);

        WebSpec.SubHeaderBar(resources.getProperty(kLastDiagnosticResultsSubHeader), out);
        WebSpec.BlankRow(out);

        // Each result row reads its value by object id; the ValueNotFound key is passed along as
        // the fallback text for a value that cannot be read.
        printLabelAndValue(out, resources, kSelfTestResult, null, kSelfTestResultHelp, prmHelp, kValueNotFound, LastSelfTestResult.kOid);
        printLabelAndValue(out, resources, kSelfTestDate, null, kSelfTestDateHelp, prmHelp, kValueNotFound, LastSelfTestDate.kOid);
        printLabelAndValue(out, resources, kRuntimeCalibResult, null, kRuntimeCalibResultHelp, prmHelp, kValueNotFound, LastCalibrationResult.kOid);
        printLabelAndValue(out, resources, kRuntimeCalibDate, null, kRuntimeCalibDateHelp, prmHelp, kValueNotFound, LastCalibrationDate.kOid);

        // The bypass section appears only when the BypassState object can be read at all.
        if (isBypassSupported()) {
            WebSpec.SubHeaderBar(resources.getProperty(kBypassStatusSubHeader), out);
            WebSpec.BlankRow(out);
            printBypassStatus(out, resources, prmHelp);
        }

        WebSpec.SubHeaderBar(resources.getProperty(kScheduledDiagnosticsSubHeader), out);
        WebSpec.BlankRow(out);

        // The automatic test setting is bound to AutomaticBatteryTest; doPost processes the same
        // object id from the posted query.
        printEEPROMSelectControl(out, resources, kPerformSelfTest, null, kPerformSelfTestHelp, prmHelp, kValueNotFound, AutomaticBatteryTest.kOid);
        WebSpec.BlankRow(out);

        printDiagnosticActionControl(out, resources, prmHelp);
        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);
        // Submitting this button posts the form back to this servlet, which is handled by doPost.
        WebSpec.ApplyButton(resources.getProperty(kApplyButton), out);

        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);
        out.println("</table>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
        // Closing the PrintWriter flushes the buffered page into the response stream.
        out.close();
    }

    /**
     * The doPost method
     *
     * @param httpServletRequest the request
     *
     * @param httpServletResponse the response
     *
     * @throws javax.servlet.ServletException
     */
    protected void doPost(HttpServletRequest httpServletRequest,
                          HttpServletResponse httpServletResponse,
                          Hashtable queryTable,
                          LocaleData resources)
            throws javax.servlet.ServletException, java.io.IOException {
        // The automatic test setting is applied before the one-shot action, so both take effect
        // from a single submit.
        processQueryData(queryTable, AutomaticBatteryTest.kOid);

        // The boolean result is not checked; the redirect happens whether or not the write
        // succeeded.
        processDiagnosticAction(queryTable);

        // The page is re-read
        String s = (String)get(AuthenticationFieldName.kOid);
        // Rebuilds the authentication query so the redirected GET keeps the session, e.g. a field
        // name "sid" and session "abc" give "/diagnostics?sid=abc".
        String prmString = s + "=" + getSessionID();
        httpServletResponse.sendRedirect("/diagnostics?" + prmString);
    }


    /** Returns the object's resource keys for internationalization.
     *@return the keys as a String[].
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }


    /** Returns the object's resource file name for internationalization.
     *@return the resource filename as a String.
     */
    protected String getResourceFilename() {
        return theResourceFile;
    }


    /** Print the diagnostic action selection control in an HTML table.
     *@param out - the PrintWriter to use.
     *@param resources - the resources to use.
     *@param prmHelp - whether the parameter help is shown.
     */
    private void printDiagnosticActionControl(PrintWriter out,
                                              LocaleData resources,
                                              boolean prmHelp) {
        // Choose appropriate defaults, in case we can't get values or find stuff to put in etc.
        boolean calibrating = false;

        // A missing RuntimeCalibrating value leaves calibrating false.
        Boolean calb = (Boolean) get(RuntimeCalibrating.kOid);
        if (null != calb) {
            calibrating = calb.booleanValue();
        }
        boolean calibrateEnabled = true;
        if (calibrating) {
            // a calibration cannot be started while one is running
            calibrateEnabled = false;
        } else {
            // A missing capacity leaves calibration enabled; a reading such as 99.5 disables it.
            Float battCap = (Float) get(BatteryCapacity.kOid);
            if ((null != battCap) && (battCap.floatValue() < 100.0f)) {
                // calibrate only if the battery is charged to 100%
                calibrateEnabled = false;
            }

        }
        int index = 0;
        // The sub-header tells the user why the calibration option is missing or replaced: "in
        // progress" while calibrating, "not available" when the battery is below 100%.
        String title = resources.getProperty(kInitiateDiagnosticsSubHeader);
        if (calibrating) {
            title = title.concat(" " + resources.getProperty(kRuntimeCalibInProgress));
        } else if (!calibrateEnabled) {
            title = title.concat(" " + resources.getProperty(kRuntimeCalibNotAvailable));
        }

        Integer tempState;
        try{
            // A missing value becomes the string "null", which fails to parse and falls back to 1;
            // since 1 is neither 2 nor 3, no bypass option is offered.
            tempState = new Integer(String.valueOf(get(BypassState.kOid)));
        }
        catch(NumberFormatException nfe){
            tempState = new Integer(1);
        }

        Integer bypReason;
        try{
            bypReason = new Integer(String.valueOf(get(BypassReason.kOid)));
        }
        catch(NumberFormatException nfe){
            bypReason = new Integer(1);
        }

        WebSpec.SubHeaderBar(title, out);
        WebSpec.BlankRow(out);

        // The two vectors are parallel: description i labels option value i, so the branches that
        // fill theOids below must use exactly the same conditions as those that fill
        // theDescriptions.
        Vector theDescriptions = new Vector(5);
        Vector theOids = new Vector(5);

        String label = resources.getProperty(kSelectDiagnosticAction);
        String noneValue = resources.getProperty(kDiagnosticNoneValue);
        String selftestValue = resources.getProperty(kDiagnosticSelfTestValue);
        String runtimeValue = resources.getProperty(kDiagnosticRuntimeValue);
        String cancelValue = resources.getProperty(kDiagnosticCancelCalibrationValue);
        String testAlarmValue = resources.getProperty(kDiagnosticTestAlarmValue);


        String help;
        String enableBypassStr = resources.getProperty(kEnableBypass);
        String disableBypassStr = resources.getProperty(kDisableBypass);


        // The None value is always present
        theDescriptions.add(noneValue);
        // Example trace with no calibration running, 100% capacity, bypass control supported and
        // state 2: descriptions None, SelfTest, Runtime, TestAlarm, EnableBypass line up with
        // values none, PerformSelfTest, PerformCalibration, LightsTest, PutInBypass.
        theDescriptions.add(selftestValue);

        if (calibrating == true) {
            // A running calibration swaps the start option for a cancel option, so at most one
            // calibration entry appears.
            theDescriptions.add(cancelValue);
        }
        else if (calibrateEnabled) {
            theDescriptions.add(runtimeValue);
        }

        // The test alarm option is backed by the LightsTest object id.
        theDescriptions.add(testAlarmValue);

        // bypass state 2 = not in bypass, 3 = in bypass; reason 4 = software bypass
        if(this.isEnableBypassSupported()){
            // Entering bypass is offered only when not in bypass; leaving it is offered only when
            // in a software bypass, so hardware or maintenance bypass offers neither.
            if(tempState.intValue() == 2){
                theDescriptions.add(enableBypassStr);
            }
            else if((tempState.intValue() == 3) && (bypReason.intValue() == 4)){
                    theDescriptions.add(disableBypassStr);
                }
        }

        // This literal equals the kDiagnosticNoneValue key and is the value posted when no action
        // is chosen.
        theOids.add("Diagnostic.value.none");
        theOids.add(PerformSelfTest.kOid.toString());

        if (calibrating == true) {
            theOids.add(CancelCalibration.kOid.toString());
        }
        else if(calibrateEnabled){
            theOids.add(PerformCalibration.kOid.toString());
        }

        theOids.add(LightsTest.kOid.toString());
        
        if(this.isEnableBypassSupported()){
            // The bypass variant of the help text is chosen under the same feature check that adds
            // the bypass options.
            help = resources.getProperty(kSelectDiagnosticActionBypassHelp);
            if(tempState.intValue() == 2){
                theOids.add(PutInBypass.kOid.toString());
            }
            else if((tempState.intValue() == 3) && (bypReason.intValue() == 4)){
                theOids.add(ReturnFromBypass.kOid.toString());
            }
        }
        else{
            help = resources.getProperty(kSelectDiagnosticActionHelp);
        }

        // Index 0 preselects None, so submitting the form unchanged writes no action.
        int currentOid = index;
        String prmName = kPerformDiagnosticControlName;

        WebSpec.MakeLabelAndControl(label, null, theDescriptions, theOids, currentOid, prmName, help, prmHelp, out);
        WebSpec.BlankRow(out);

    }

    /**
     * Writes one row showing the current bypass state and reason as localized text; unreadable
     * state or reason values fall back to 1 in the same way as in the action control.
     */
    private void printBypassStatus(PrintWriter out, LocaleData resources, boolean prmHelp){
        String t;

        Integer temp;
        try{
            temp = new Integer(String.valueOf(get(BypassReason.kOid)));
        }
        catch(NumberFormatException nfe){
            temp = new Integer(1);
        }

        Integer tempState;
        try{
            tempState = new Integer(String.valueOf(get(BypassState.kOid)));
        }
        catch(NumberFormatException nfe){
            tempState = new Integer(1);
        }

        try{
            t = String.valueOf(get(BypassOutputFrequency.kOid));
        }
        catch(Exception nfe){
            t = String.valueOf("AUTO ");
        }

        String value;

        // bypass state 3 = in bypass, 2 = not in bypass
        if (tempState.intValue() == 3) {
            switch (temp.intValue()) {
                case 1:
                    // This literal is the same string as kUnknown, so both paths resolve to the
                    // same resource.
                    value = "Unknown";
                    break;
                case 2:
                    value = kHardwareBypass;
                    break;
                case 3:
                    value = kMaintenanceBypass;
                    break;
                case 4:
                    value = kSoftwareBypass;
                    break;
                default:
                    value = kUnknown;
                    break;
            }
        }
        else if (tempState.intValue() == 2) {
            value = kNotInBypass;
        }
        else {
            value = kUnknown;
        }

        // value holds a resource key, not display text; it is translated here.
        WebSpec.MakeLabelAndValue(resources.getProperty(kCurrentStatus), resources.getProperty(value), null, resources.getProperty(kBypassStatusHelp), prmHelp, out);
        WebSpec.BlankRow(out);
    }

    /**
     * Sets the selected diagnostic action in the Diagnostic EEPROM object.
     *
     * @param queryTable the HTML query data
     *
     **/
    private boolean processDiagnosticAction(Hashtable queryTable) {
        // Starts true so that a submit with no action, or with an unrecognised value, reports
        // success without writing anything.
        boolean result = true;
        String s = WebSpec.getNewValue(queryTable, kPerformDiagnosticControlName);
        ObjectId oid;
        // Only whitelisted action ids go on to be written; this also drops the None value and any
        // other value posted by hand.
        if ((null != s) && isDiagnosticAction(s)) {
            // The posted string serves both as the target object id and as the value written to
            // it.
            oid = new ObjectId(s);
            result = set(oid, s);
        }
        return result;
    }

    /**
     * Checks whether the value names one of the diagnostic actions offered on this page.
     *
     * @param s the selected value
     *
     * @return true if the value is a diagnostic action; false otherwise
     *
     **/
    private boolean isDiagnosticAction(String s) {
        // The calibration start and cancel ids are accepted whatever the current calibration
        // state, even though the page offers only one of them at a time.
        if (s.equals(PerformSelfTest.kOid.toString())
                || s.equals(CancelCalibration.kOid.toString())
                || s.equals(PerformCalibration.kOid.toString())
                || s.equals(LightsTest.kOid.toString())) {
            return true;
        }
        // Bypass ids are accepted only when the feature mask allows bypass control, matching when
        // the dropdown offers them.
        return isEnableBypassSupported()
                && (s.equals(PutInBypass.kOid.toString()) || s.equals(ReturnFromBypass.kOid.toString()));
    }



    /**
     * Checks if the UPS feature mask allows putting the UPS into bypass.
     *
     * @return true if bypass control is supported; false otherwise
     *
     **/
    private boolean isEnableBypassSupported() {
        // Any failure while reading the mask, such as a missing object or an unexpected type,
        // leaves the result false.
        boolean retVal=false;

        ObjectId origId = UPSFeatureMask.kOid;
        Object temp = null;


        try{
            UPSFeatureData obj = (UPSFeatureData)get(origId);
            // Either bit is enough: a mask of 0x0200 or 0x1200 gives true, while 0x0400 gives
            // false.
            if ((null != obj) && ((obj.getFeatureMask() & 0x200) != 0 || (obj.getFeatureMask() & 0x1000) != 0)) {               
                retVal = true;
            }
        }
        catch(Exception e){

        }

        return retVal;
    }

    /**
     * Checks if the UPS reports a bypass state.
     *
     * @return true if the bypass state is available; false otherwise
     *
     **/
    private boolean isBypassSupported() {
        // Support means only that get returns a non-null value for BypassState; an exception
        // counts the same as a missing value.
        boolean retVal=false;

        ObjectId origId = BypassState.kOid;
        Object temp = null;


        try{
            temp = get(origId);

        }
        catch(Exception e){

        }
        if(null != temp){
            retVal = true;

        }

        return retVal;
    }
}
