/*
 * Serves the UPS diagnostics page. A GET on /diagnostics builds a FormPage and forwards it to
 * /jsp/formpage.jsp; the page shows the last self-test and runtime calibration dates and results,
 * a selector of diagnostics to start, and the self-test schedule when supported. A POST on
 * /diagnosticsupdate returns the same dates and statuses, plus an HTML option list, as JSON. A
 * POST on /diagnostics applies the chosen schedule and diagnostic to the battery and
 * user-interface data models, then redirects back to the page. Data models are fetched from
 * DataModelRegistry on each request, and the select options are built twice, as SelectValue
 * objects and as HTML text, under the same rules, so a change to one must be matched in the other.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SelectOption;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.components.http.servlet.helper.StringValue;
import com.meldevo.m11.components.http.servlet.helper.Value;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Servlet for the diagnostics routes; the hook methods receive the parsed request variables and
 * the locale data alongside the request and response.
 */
public class Diagnostics extends PCBEServlet {
    /**
     * Logger shared by all instances; the null-model and missing-charge cases are only logged,
     * never reported to the user.
     */
    private static Logger logger = LogManager.getLogger(Diagnostics.class);

    /**
     * Agent state name checked both on the agent HSM field and on the UPS status model, to tell
     * whether runtime calibration is running.
     */
    private static final  String kUPS_CALIBRATING_STATE = "UPS_CALIBRATING_STATE";
    /**
     * Agent state name for a running self test; while in it the status reads "in progress" and the
     * self-test option is left out of the selector.
     */
    private static final  String kUPS_SELFTEST_STATE = "UPS_SELFTEST_STATE";

    /**
     * Form name passed to the FormPage built in doGet.
     */
    private static final  String FORM_NAME = "diagnosticsform";

    // value ids
    private static final String kValueIdReplaceBatteryTestStatus = "value_ReplaceBatteryTestStatus";
    /**
     * Value ids are passed as the last or second argument of LabelValuePair, one per row of the
     * page.
     */
    private static final String kValueIdRunTimeCalibrationStatus = "value_RunTimeCalibrationStatus";
    private static final String kValueIdSelectDiagnosticAction = "value_SelectDiagnosticAction";
    private static final String kValueIdLastSelfTestDate = "value_LastSelfTestDate";
    private static final String kValueIdLastRTCTestDate = "value_LastRTCTestDate";

    /**
     * Base name for the schedule select; the form uses it with new_ and old_ prefixes, while
     * processDiagnosticsScheduleAction reads it bare through WebServerUtils.getNewValue.
     */
    private static final String kDiagnosticsScheduleName = "diagnostics_schedule";
    /**
     * Request attribute name under which doGet stores the capabilities' simple-signalling flag.
     */
    private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

    /**
     * Agent HSM fetched once in the constructor from the component manager singleton and reused by
     * every request to test for running self tests and calibrations.
     */
    private IAgentHsm theAgentHsm;

    /**
     * Sets the context help link and caches the agent HSM, so the component manager must already
     * hold it when this servlet is created.
     */
    public Diagnostics() {
        super();
        setHelpPageURL("/contexthelp?index.html#context/PCSS/NameOfUPSDevice_Diagnostics");
        theAgentHsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
    }

    /**
     * Handles only paths ending in /diagnostics; every other GET path gets a 501.
     */
    @Override
    protected void doGet(
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse,
            Hashtable<String, String[]> reqVars,
            LocaleData localeData)
            throws ServletException, IOException {

        // Handle initial get request
        if (httpRequest.getServletPath().endsWith("/diagnostics")) {
            FormPage page;
            // The asserts below only run when the JVM enables assertions; otherwise a missing
            // model surfaces later as a NullPointerException.
            IUPSStatus status = DataModelRegistry.getDataModel(IUPSStatus.class);
            assert status != null : "UPS status is null???";
            IUPSCapabilities capabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
            assert capabilities != null : "Capabilities is null???";
            // Set before the communication check, so the attribute is present whether the request
            // goes to /error or to the form page.
            httpRequest.setAttribute(ATTR_IS_SIMPLE_SIGNALING, capabilities.isSimpleSignalling());

            // Without communication to the UPS nothing is read; the request is marked commslost
            // and forwarded to the /error page instead.
            if (!status.isCommunicationEstablished()) {
                httpRequest.setAttribute("commslost", true);
                httpRequest.getRequestDispatcher("/error").forward(httpRequest, httpResponse);
            } else {
                // The battery model may be null here; the add helpers that check for null skip
                // their row, and the others fall back to the unknown-result text.
                IBatterySystem ibc = DataModelRegistry.getDataModel(IBatterySystem.class);
                page = new FormPage(localeData, "UPS.Diagnostics", FORM_NAME, null, "/diagnostics", "UPS.Diagnostics");
                page.setBanner(getBanner(httpRequest, localeData));
                page.setMenus(getMenus(localeData));

                // Rows are added in display order: self-test date, self-test result, then
                // calibration date and result, then the diagnostic selector and the schedule.
                addSelfTestDateLVP(localeData, page, ibc);
                addReplaceBatteryTestStatusLVP(localeData, page, ibc);

                // Calibration date and status rows appear only when the UPS supports runtime
                // calibration, the same test that gates the calibration options in the selector.
                if (capabilities.isRTCSupported()) {
                    addRuntimeCalibrationDateLVP(localeData, page, ibc);
                    addRunTimeCalibrationStatusLVP(localeData, page, ibc);
                }

                //Schedule diagnostics
                addDiagnosticsControlLVP(localeData, page, status, capabilities);
                // ibc is dereferenced here without a null check, so this line needs the battery
                // model to be registered.
                if (ibc.isBatteryTestIntervalSettingSupported()) {
                    addDiagnosticsScheduleLVP(localeData, page, ibc);
                }

                // Add apply button
                Button apply = new Button(localeData, "apply", "ButtonApply");
                // A single Apply button submits both the diagnostic choice and the schedule in one
                // POST.
                page.getButtons().add(apply);

                // Add script references
                page.addScriptSource("/js/diagnostics.js");

                // Set AJAX url
                page.addAttribute("ajaxDiagnosticsURL", httpResponse.encodeURL("/ajaxdiagnostics"));

                // The JSP reads the page and the locale data from request attributes, so both must
                // be set before the forward below.
                httpRequest.setAttribute("page", page);
                // Used for javascript externalization
                httpRequest.setAttribute("localeData", localeData);
                // A form token is put on the request before rendering; doPost rejects the submit
                // with 401 when verifyFormToken fails.
                setFormToken(httpRequest);
                RequestDispatcher reqDispatcher = httpRequest.getRequestDispatcher("/jsp/formpage.jsp");
                reqDispatcher.forward(httpRequest, httpResponse);
            }
        } else {
            // Any GET path other than /diagnostics is answered with 501.
            httpResponse.sendError(501);
        }
    }

    /**
     * @param localeData
     * @param page
     * @param ibc
     */
    private void addSelfTestDateLVP(
            LocaleData localeData,
            FormPage page,
            IBatterySystem ibc) {
        // A missing battery model leaves the page without this row rather than showing an empty
        // value.
        if (null == ibc) {
            logger.info("addSelfTestDateLVP() - null passed in");
            return;
        }
        // The row's sub-header starts the self-test section, so this row must stay first among the
        // self-test rows.
        StringValue lastSelfTestDate = new StringValue("SelfTestDate");
        lastSelfTestDate.setValue(getSelfTestDate(localeData,ibc));
        LabelValuePair lastSelfTestDateLVP = new LabelValuePair(localeData, "SelfTestDate", true, kValueIdLastSelfTestDate);
        lastSelfTestDateLVP.getValues().add(lastSelfTestDate);
        lastSelfTestDateLVP.setSubHeader(localeData, "SelfTestHeader");
        page.getLabelValuePairs().add(lastSelfTestDateLVP);
    }

    /**
     * Returns an empty string for a null model, the localized unknown-result text when no test
     * date is known, and otherwise the date and time in LONG style for the resources locale.
     */
    private String getSelfTestDate(LocaleData localeData, IBatterySystem ibc) {
        String selfTestStatus = null;
        if (null != ibc) {
            Date testDate = ibc.getLastSelfTestDate();
            if (testDate == null) {
                selfTestStatus = localeData.getProperty("Diagnostic.UnknownTestResult");
            } else {
                // LONG style for both date and time, formatted in the locale of the loaded
                // resources rather than the server default.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, localeData.getResourcesLocale());
                selfTestStatus = df.format(testDate);
            }
        } else {
            selfTestStatus = "";
        }
        return selfTestStatus;
    }

    /**
     * Mirrors addSelfTestDateLVP for the last runtime calibration date and opens the calibration
     * section with its own sub-header.
     */
    private void addRuntimeCalibrationDateLVP(
            LocaleData localeData,
            FormPage page,
            IBatterySystem ibc) {
        if (null == ibc) {
            logger.info("addRuntimeCalibrationDateLVP() - null passed in");
            return;
        }
        StringValue lastRuntimeCalibrationDate = new StringValue("RuntimeCalibDate");
        lastRuntimeCalibrationDate.setValue(getRuntimeCalibrationDate(localeData,ibc));
        LabelValuePair lastRuntimeCalibrationDateLVP = new LabelValuePair(localeData, "RuntimeCalibDate", true, kValueIdLastRTCTestDate);
        lastRuntimeCalibrationDateLVP.getValues().add(lastRuntimeCalibrationDate);
        lastRuntimeCalibrationDateLVP.setSubHeader(localeData, "RuntimeCalibrationHeader");
        page.getLabelValuePairs().add(lastRuntimeCalibrationDateLVP);
    }

    /**
     * Same rules as getSelfTestDate, using the last runtime calibration test date: "" for a null
     * model, unknown text for a null date, otherwise a LONG date-time string.
     */
    private String getRuntimeCalibrationDate(LocaleData localeData, IBatterySystem ibc) {
        String rtcDate = null;
        if (null != ibc) {
            Date testDate = ibc.getLastRunTimeCalibrationTestDate();
            if (testDate == null) {
                rtcDate = localeData.getProperty("Diagnostic.UnknownTestResult");
            } else {
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, localeData.getResourcesLocale());
                rtcDate = df.format(testDate);
            }
        } else {
            rtcDate = "";
        }
        return rtcDate;
    }

    /**
     * No null check on ibc: a null model still yields a row, and the status message then falls
     * back to the unknown-result text.
     */
    private void addReplaceBatteryTestStatusLVP(LocaleData localeData, FormPage page,IBatterySystem ibc) {
        StringValue replaceBatteryTestStatus = new StringValue("LastReplaceBatteryTestStatus");
        replaceBatteryTestStatus.setValue(getSelfTestStatus(localeData,ibc));
        LabelValuePair replaceBatteryTestStatusLVP = new LabelValuePair(localeData, "LastReplaceBatteryTestStatus", true, kValueIdReplaceBatteryTestStatus);
        replaceBatteryTestStatusLVP.getValues().add(replaceBatteryTestStatus);
        page.getLabelValuePairs().add(replaceBatteryTestStatusLVP);
    }

    /**
     * Shows "in progress" while the agent HSM is in the self-test state, otherwise the last result
     * text; a null lookup becomes "" and the result is trimmed.
     */
    private String getSelfTestStatus(LocaleData localeData,IBatterySystem ibc) {
        String selfTestStatus = "";
        // Uses the agent HSM field, while the option list reads the same state name from the UPS
        // status model.
        if (theAgentHsm.isIn(kUPS_SELFTEST_STATE)) {
            selfTestStatus = localeData.getProperty("Diagnostic.result.inprogress");
        }
        else {
            selfTestStatus = getReplaceBatteryTestStatusMessage(localeData, ibc);

        }
        selfTestStatus = (selfTestStatus == null) ? "" : selfTestStatus.trim();
        return selfTestStatus;
    }

    /**
     * Adds the runtime calibration status row; like the self-test status row it has no sub-header
     * of its own.
     */
    private void addRunTimeCalibrationStatusLVP(LocaleData localeData, FormPage page,IBatterySystem ibc) {
        StringValue runTimeCalibrationStatus = new StringValue("LastRunTimeCalibrationStatus");
        runTimeCalibrationStatus.setValue(getRuntimeCalibrationStatus(localeData,ibc));
        LabelValuePair runTimeCalibrationStatusLVP = new LabelValuePair(localeData, "LastRunTimeCalibrationStatus", true, kValueIdRunTimeCalibrationStatus);
        runTimeCalibrationStatusLVP.getValues().add(runTimeCalibrationStatus);
        page.getLabelValuePairs().add(runTimeCalibrationStatusLVP);
    }

    /**
     * Same pattern as getSelfTestStatus for the calibrating state: "in progress" text, else the
     * last calibration result, null turned into "" and trimmed.
     */
    private String getRuntimeCalibrationStatus(LocaleData localeData,IBatterySystem ibc) {
        String runtimeCalibStatus = "";
        if (theAgentHsm.isIn(kUPS_CALIBRATING_STATE)) {
            runtimeCalibStatus = localeData.getProperty("Diagnostic.result.inprogress");
        } else {
            runtimeCalibStatus = getRunTimeCalibrationStatusMessage(localeData, ibc);
        }
        runtimeCalibStatus = (runtimeCalibStatus == null) ? "" : runtimeCalibStatus.trim();
        return runtimeCalibStatus;
    }

    /**
     * Skipped when the battery model is null, or when it returns no interval values or no current
     * value name.
     */
    private void addDiagnosticsScheduleLVP(
            LocaleData localeData,
            FormPage page,
            IBatterySystem ibc) {
        if (null == ibc) {
            logger.debug("addDiagnosticsScheduleLVP() - null passed in.");
            return;
        }
        LabelValuePair diagnosticScheduleNew = null;
        LabelValuePair diagnosticScheduleOld = null;
        // The allowed intervals and the current selection both come from the battery model and are
        // passed to createLabelSelectValuePair to build the select.
        ArrayList values =  ibc.getBatteryTestIntervalSettingValues();
        String name = ibc.getBatteryTestIntervalSettingValueName();
        if (values != null && name != null) {
            diagnosticScheduleNew = createLabelSelectValuePair(
                    localeData,
                    "new_" + kDiagnosticsScheduleName,
                    "PerformSelfTest",
                    null,
                    values,
                    name,
                    true);
            // Only diagnosticScheduleNew is ever assigned; the old_ value is carried by a hidden
            // input built below.
            diagnosticScheduleNew.setSubHeader(localeData, "ScheduledDiagnosticsSubHeader");
            page.getLabelValuePairs().add(diagnosticScheduleNew);
            // The hidden old_ input is built from the select just created, the first value of the
            // row, so it carries the value shown when the page was rendered.
            createHiddenInputValue(page, "old_" + kDiagnosticsScheduleName, diagnosticScheduleNew.getValues().get(0));
        }
    }

    /**
     * Build the list of manual diagnostics the user can initiate
     * @param localeData
     * @param page
     * @param upsDS
     * @param capabilities
     */
    private void addDiagnosticsControlLVP(
            LocaleData localeData,
            FormPage page,
            IUPSStatus upsDS,
            IUPSCapabilities capabilities) {
        // Returns without a selector when the status model is null, so the page then has no
        // diagnostic choice.
        if (null == upsDS) {
            logger.debug("addDiagnosticsControlLVP() - UPS Status DM is null");
            return;
        }
        LabelValuePair diagnosticControl = null;
        boolean canRunSelfTest = false;
        boolean isOnBattery = false;
        boolean inCalibMode = false;
        double batteryCharge = 0.0;
        // All three flags are read from the UPS status model at render time; a running self test
        // removes its option rather than disabling it.
        inCalibMode = upsDS.isInAgentHsmStatus(kUPS_CALIBRATING_STATE);
        canRunSelfTest = !upsDS.isInAgentHsmStatus(kUPS_SELFTEST_STATE);
        isOnBattery = upsDS.isInAgentHsmStatus("UPS_ON_BATTERY_STATE");
        // The battery model is fetched again here; if it is null, or the charge read throws,
        // batteryCharge stays 0.0 and calibration stays disabled.
        IBatterySystem ibc = DataModelRegistry.getDataModel(IBatterySystem.class);
        if (null != ibc) {
            try {
                batteryCharge = ibc.getStateOfChargePct();
            } catch (DataModelException e) {
                // Could not get StateOfCharge_Pct, disabling RTC as an option
                logger.error("Could not get StateOfCharge_Pct, disabling RTC as an option");
            }
        }
        // The select is named new_Diagnostic_name; processDiagnosticAction later reads it through
        // WebServerUtils.getNewValue under the bare name Diagnostic_name.
        SelectValue initiateDiagnostic = new SelectValue("new_" + "Diagnostic_name");
        // Index 0 is the "none" option added next, so a submit without a change starts nothing.
        initiateDiagnostic.setSelectedIndex(0);
        // Each option uses the same string as its locale key and its submitted value, and
        // processDiagnosticAction matches those values exactly.
        initiateDiagnostic.getOptionList().add(new SelectOption(localeData, "Diagnostic.value.none", "Diagnostic.value.none"));
        if (canRunSelfTest) {
            // greying out Self Test only if the UPS is on Battery.
            if (isOnBattery) {
                SelectOption selfTestOpt = new SelectOption(localeData, "Diagnostic.value.selftest", "Diagnostic.value.selftest");
                // Inside this branch isOnBattery is true, so the self-test option is always shown
                // but disabled while on battery.
                selfTestOpt.setDisabled(isOnBattery);
                initiateDiagnostic.getOptionList().add(selfTestOpt);
            } else {
                initiateDiagnostic.getOptionList().add(new SelectOption(localeData, "Diagnostic.value.selftest", "Diagnostic.value.selftest"));
            }
        }
        // With calibration support, a running calibration offers Cancel and an idle one offers
        // Run; without support neither appears.
        if (capabilities.isRTCSupported()) {
            if (inCalibMode) {
                // Add cancel option only if Calib is running and run time calibration is supported.
                initiateDiagnostic.getOptionList().add(new SelectOption(localeData, "Diagnostic.value.cancel", "Diagnostic.value.cancel"));
            } else {
                // Add run time calibration option only if Calib is not running and run time
                // calibration is supported.
                SelectOption runtimeCalibOpt = new SelectOption(localeData, "Diagnostic.value.runtime", "Diagnostic.value.runtime");
                // Calibration can only start from a full charge: 99.5 is below 100 and disables
                // the option, 100.0 enables it, and the 0.0 fallback disables it.
                runtimeCalibOpt.setDisabled(batteryCharge < 100);
                initiateDiagnostic.getOptionList().add(runtimeCalibOpt);
            }
        }
        // The alarm test option is always added last and never disabled.
        initiateDiagnostic.getOptionList().add(new SelectOption(localeData, "Diagnostic.value.testalarm", "Diagnostic.value.testalarm"));
        // This three-argument constructor takes the value id before the label key, the reverse of
        // the four-argument form used by the other rows.
        diagnosticControl = new LabelValuePair(localeData, kValueIdSelectDiagnosticAction, "SelectDiagnosticAction");
        diagnosticControl.setSubHeader(localeData, "InitiateDiagnosticsSubHeader");
        diagnosticControl.getValues().add(initiateDiagnostic);
        page.getLabelValuePairs().add(diagnosticControl);
        // previous value of the Select element
        createHiddenInputValue(page, "old_" + "Diagnostic_name", diagnosticControl.getValues().get(0));
    }

    /**
     * Handles two paths: /diagnosticsupdate for the JSON refresh and /diagnostics for the form
     * submit; anything else gets 501.
     */
    @Override
    protected void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Hashtable<String, String[]> reqVars,
            LocaleData localeData) throws ServletException, IOException {
        // All three models are fetched before the path check, so they are read even for a path
        // that ends in 501.
        IBatterySystem ibc = DataModelRegistry.getDataModel(IBatterySystem.class);
        assert ibc != null : "Battery Charger System is null???";
        IUPSStatus status = DataModelRegistry.getDataModel(IUPSStatus.class);
        assert status != null : "UPS status is null???";
        IUPSCapabilities capabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        assert capabilities != null : "Capabilities is null???";

        // The refresh answers a failed UPS link with status 204 and no body, instead of forwarding
        // to the error page as the form submit does.
        if (httpRequest.getServletPath().endsWith("/diagnosticsupdate") ) {
            if (!status.isCommunicationEstablished()) {
                httpResponse.sendError(HttpServletResponse.SC_NO_CONTENT);
            } else {
                // The JSON body is written and flushed directly; the response carries only the
                // object built by getDiagnosticsAsJSON.
                httpResponse.setContentType("application/json");
                PrintWriter pw = httpResponse.getWriter();
                pw.print(getDiagnosticsAsJSON(localeData, ibc, status, capabilities));
                pw.flush();
            }
        } else if (httpRequest.getServletPath().endsWith("/diagnostics") ) {
            if (!status.isCommunicationEstablished()) {
                httpRequest.setAttribute("commslost", true);
                httpRequest.getRequestDispatcher("/error").forward(httpRequest, httpResponse);
            } else {
                // Actions run only when the submitted form token verifies; otherwise the POST ends
                // with 401 and changes nothing.
                if (!verifyFormToken(httpRequest)) {
                    httpResponse.sendError(401);
                } else {
                    IUserInterfaceSystem iui = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
                    // The schedule change is applied before any diagnostic is started, so both
                    // take effect from one Apply.
                    processDiagnosticsScheduleAction(reqVars, ibc);
                    processDiagnosticAction(reqVars, ibc, iui);
                    // The request thread is blocked for 2.5 seconds on every accepted submit
                    // before the redirect is sent.
                    try {
                        // brief pause before redirecting back to the page
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                    }
                    // Redirect after post: the browser reloads the page with a GET, which rebuilds
                    // it from current UPS state.
                    httpResponse.sendRedirect(httpResponse.encodeRedirectURL("/diagnostics"));
                }
            }
        } else {
            httpResponse.sendError(501);
        }
    }

    /**
     * Compute the message to be displayed to the user
     * @param localeData
     * @param ibc
     * @return
     */
    private String getReplaceBatteryTestStatusMessage(LocaleData localeData,IBatterySystem ibc) {
        // Starts from the unknown-result text, which is returned for a null model or a Power
        // Summary code that none of the branches below match.
        String statusMsg = localeData.getProperty("Diagnostic.UnknownTestResult");
        if (null == ibc) {
            logger.debug("getReplaceBatteryTestStatusMessage() - battery system is null");

        } else {
            // Each entry is cast to String and used as a locale property key; the first is the
            // headline result and any others are details.
            ArrayList testresults = ibc.getReplaceBatteryTestStatusString();
            int resultsLength = testresults.size();
            if (0 == resultsLength) {
                // No result from the UPS; use the Power Summary values instead.
                logger.debug("Unable to retrieve SelfTest result from UPS, using PS values instead..");
                // Codes NO, OK, BT and NG are mapped below; any other string keeps the
                // unknown-result default.
                String resultPS = ibc.getReplaceBatteryTestStatusFromPS();
                if (resultPS.equals("NO")) { // not supported by PS.
                    statusMsg = localeData.getProperty("Diagnostic.UnknownTestResult");
                } else if (resultPS.equals("OK")) { // battery is ok.
                    statusMsg = localeData.getProperty("Diagnostic.result.passed");
                } else if (resultPS.equals("BT")) { // replace battery.
                    statusMsg = localeData.getProperty("Diagnostic.result.failed");
                } else if (resultPS.equals("NG")) { // PS not functional
                    statusMsg = localeData.getProperty("Diagnostic.UnknownTestResult");
                }
            } else {
                String passMsg = "";
                StringBuilder details = new StringBuilder(resultsLength);
                // For keys [a, b, c], passMsg is the text for a and details become "B,C", because
                // a comma is only written before the third and later entries.
                for (int currentResult = 0; currentResult < resultsLength; currentResult++) {
                    if (0 == currentResult) {
                        passMsg = localeData.getProperty((String) testresults.get(currentResult));
                    } else {
                        if (currentResult > 1) {
                            details.append(",");
                        }
                        details.append(localeData.getProperty((String) testresults.get(currentResult)));
                    }
                }
                // A single entry yields just its text; more entries give "A (B,C)".
                if (resultsLength == 1) {
                    statusMsg = passMsg;
                } else {
                    statusMsg = String.format("%s (%s)", passMsg, details.toString());
                }
            }
            logger.debug("getReplaceBatteryTestStatusMessage() - returns: " + statusMsg);
        }
        return statusMsg;
    }

    /**
     * Compute the message to be displayed to the user
     * @param localeData
     * @param ibc
     * @return
     */
    private String getRunTimeCalibrationStatusMessage(LocaleData localeData,IBatterySystem ibc) {
        // Same default as the battery status message: a null model, or a Power Summary code
        // outside 1 to 3, returns the unknown-result text.
        String statusMsg = localeData.getProperty("Diagnostic.UnknownTestResult");
        if (null == ibc) {
            logger.debug("getRunTimeCalibrationStatusMessage() - battery system is null");
        } else {
            // The list is read the same way as the self-test results, with entries used as locale
            // keys, headline first and details after.
            ArrayList testresults = ibc.getRunTimeCalibrationStatusString();
            int resultsLength = testresults.size();
            if (0 == resultsLength) {
                // No result from the UPS; use the Power Summary values instead.
                logger.debug("Unable to retrieve Runtime Calibration Test result from UPS, using PS values instead..");

                int resultPS = ibc.getRunTimeCalibrationTestStatusFromPS();
                // Power Summary code 1 is unknown, 2 completed and 3 cancelled; other values leave
                // the default text in place.
                switch (resultPS) 
                {
                case 1:
                    statusMsg = localeData.getProperty("Diagnostic.UnknownTestResult");
                    break;
                case 2:
                    statusMsg = localeData.getProperty("Diagnostic.result.completed");
                	break;
                case 3:
                    statusMsg = localeData.getProperty("Diagnostic.result.cancelled");
                	break;
                }
            } else {
                String passMsg = "";
                StringBuilder details = new StringBuilder(resultsLength);
                // Same joining rule as the self-test message: keys [a, b] give "A (B)", and one
                // key gives just "A".
                for (int currentResult = 0; currentResult < resultsLength; currentResult++) {
                    if (0 == currentResult) {
                        passMsg = localeData.getProperty((String) testresults.get(currentResult));
                    } else {
                        if (currentResult > 1) {
                            details.append(",");
                        }
                        details.append(localeData.getProperty((String) testresults.get(currentResult)));
                    }
                }
                if (resultsLength == 1) {
                    statusMsg = passMsg;
                } else {
                    statusMsg =
                        String.format("%s (%s)", passMsg, details.toString());
                }

            }
            logger.debug("getRunTimeCalibrationStatusMessage() - returns: " + statusMsg);

        }
        return statusMsg;

    }

    /**
     * @param reqVars
     * @param ibc
     */
    private void processDiagnosticAction(Hashtable<String, String[]> reqVars, IBatterySystem ibc, IUserInterfaceSystem iui) {
        // Both the battery and user-interface models are needed even though each action uses only
        // one of them; if either is null no action runs.
        if ((null == ibc) || (null == iui)) {
            logger.info("processDiagnosticAction() - null passed in");
            return;
        }
        // Values equal the option keys of the selector; "Diagnostic.value.none" and unknown text
        // match no branch, so nothing starts.
        String inputText = WebServerUtils.getNewValue(reqVars, "Diagnostic_name");
        if (null != inputText) {
            logger.info("Diagnostic action selected = " + inputText);
            if (inputText.equals("Diagnostic.value.selftest")) {
                // Self test, calibration start and calibration cancel go to the battery model,
                // while the alarm test goes to the user-interface model.
                ibc.startReplaceBatteryTest();
            } else if (inputText.equals("Diagnostic.value.runtime")) {
                ibc.startRunTimeCalibrationTest();
            } else if (inputText.equals("Diagnostic.value.cancel")) {
                ibc.abortRunTimeCalibrationTest();
            } else if (inputText.equals("Diagnostic.value.testalarm")) {
                iui.startShortAlarmTest();
            }
        }
    }

    /**
     * Applies the submitted schedule name only when getNewValue returns one and the battery model
     * exists; otherwise the schedule is untouched.
     */
    private void processDiagnosticsScheduleAction(
            Hashtable<String, String[]> reqVars,
            IBatterySystem ibc) {
        String newValue = WebServerUtils.getNewValue(reqVars, kDiagnosticsScheduleName);
        if ((null != newValue) && (null != ibc)) {
            ibc.setBatteryTestIntervalSettingByValueName(newValue);
        }
    }

    /**
     * Uses the same helpers as the form rows, so the refreshed dates and statuses match what a
     * fresh GET would show.
     */
    private String getDiagnosticsAsJSON(LocaleData localeData, IBatterySystem ibc, IUPSStatus upsDS, IUPSCapabilities capabilities) {
        String json = "";
        JSONObject obj = new JSONObject();
        obj.put("testdate", getSelfTestDate(localeData, ibc));
        obj.put("teststatus", getSelfTestStatus(localeData, ibc));
        obj.put("rtcdate", getRuntimeCalibrationDate(localeData, ibc));
        obj.put("rtcstatus", getRuntimeCalibrationStatus(localeData, ibc));
        // The options key holds ready-made HTML option elements, not structured data.
        obj.put("options", getDiagnosticsOptionsAsHTML(localeData, upsDS, capabilities, ibc));
        json = obj.toString();
        logger.debug("getDiagnosticsAsJSON response="+json);
        return json;
    }

    /**
     * Builds the option list text under the same rules as addDiagnosticsControlLVP, in the same
     * order: none, self test, calibration run or cancel, alarm test.
     */
    private String getDiagnosticsOptionsAsHTML(
            LocaleData localeData,
            IUPSStatus upsDS,
            IUPSCapabilities capabilities,
            IBatterySystem ibc) {
        boolean isOnBattery = false;
        boolean inCalibMode = false;
        boolean inSelfTestMode = false;
        double batteryCharge = 0.0;
        // State flags come from the UPS status model, as for the form selector; ibc is used below
        // without a null check.
        inCalibMode = upsDS.isInAgentHsmStatus(kUPS_CALIBRATING_STATE);
        inSelfTestMode = upsDS.isInAgentHsmStatus(kUPS_SELFTEST_STATE);
        isOnBattery = upsDS.isInAgentHsmStatus("UPS_ON_BATTERY_STATE");
        try {
            // On DataModelException the charge stays 0.0, which leaves the calibration option
            // disabled.
            batteryCharge = ibc.getStateOfChargePct();
        } catch (DataModelException e) {
            // Could not get StateOfCharge_Pct, disabling RTC as an option
            logger.error("Could not get StateOfCharge_Pct, disabling RTC as an option");
        }
        StringBuffer options = new StringBuffer();
        // The first option is marked selected, matching selected index 0 on the form selector.
        options.append("<option selected=\"selected\" value=\"");
        options.append("Diagnostic.value.none");
        options.append("\">");
        options.append(localeData.getProperty("Diagnostic.value.none"));
        options.append("</option>");
        // While a self test runs the option is left out entirely; on battery it is present but
        // disabled.
        if (!inSelfTestMode) {
            options.append("<option value=\"");
            options.append("Diagnostic.value.selftest");
            options.append("\"");
            if (isOnBattery) { // greyed out if UPS is on Battery
                options.append(" disabled");
            }
            options.append(">");
            options.append(localeData.getProperty("Diagnostic.value.selftest"));
            options.append("</option>");
        }
        if (capabilities.isRTCSupported()) {
            if (!inCalibMode) {
                // Add run time calibration option only if Calib is not running and run time
                // calibration is supported.
                options.append("<option value=\"");
                options.append("Diagnostic.value.runtime");
                options.append("\"");
                // Disabled below a full charge: 99.5 is disabled, 100.0 is enabled.
                if (batteryCharge < 100) // greyed out if not at 100
                {
                    options.append(" disabled");
                }
                options.append(">");
                options.append(localeData.getProperty("Diagnostic.value.runtime"));
                options.append("</option>");
            } else {
                // Add cancel option only if Calib is running and run time calibration is
                // supported.
                options.append("<option value=\"");
                options.append("Diagnostic.value.cancel");
                options.append("\">");
                options.append(localeData.getProperty("Diagnostic.value.cancel"));
                options.append("</option>");
            }
        }
        // The alarm test option closes the list and is never disabled.
        options.append("<option value=\"");
        options.append("Diagnostic.value.testalarm");
        options.append("\">");
        options.append(localeData.getProperty("Diagnostic.value.testalarm"));
        options.append("</option>");
        return options.toString();
    }
}
