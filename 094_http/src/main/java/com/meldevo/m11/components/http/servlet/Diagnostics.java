package com.meldevo.m11.components.http.servlet;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IPCBESettings;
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
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Servlet for the Diagnostics (/diagnostics) page.
 */

public class Diagnostics extends PCBEServlet {
  private static Logger logger = LogManager.getLogger(Diagnostics.class);
  private static final String kUPS_CALIBRATING_STATE = "UPS_CALIBRATING_STATE";
  private static final String kUPS_SELFTEST_STATE = "UPS_SELFTEST_STATE";
  private static final String FORM_NAME = "diagnosticsform";
  private static final String kValueIdReplaceBatteryTestStatus =
      "value_ReplaceBatteryTestStatus";
  private static final String kValueIdRunTimeCalibrationStatus =
      "value_RunTimeCalibrationStatus";
  private static final String kValueIdSelectDiagnosticAction = "value_SelectDiagnosticAction";
  private static final String kValueIdLastSelfTestDate = "value_LastSelfTestDate";
  private static final String kValueIdLastRTCTestDate = "value_LastRTCTestDate";
  private static final String kDiagnosticsScheduleName = "diagnostics_schedule";

  // for simple signaling
  private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

  private IAgentHsm theAgentHsm;

  public Diagnostics() {
    super();

    // Set URL for context sensitive help
    setHelpPageURL("/contexthelp?index.html#context/PCSS/NameOfUPSDevice_Diagnostics");
    PCBE_M11ComponentManager cManager = PCBE_M11ComponentManager.getInstance();
    theAgentHsm = cManager.getAgentHsm();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res, Hashtable<String, String[]> dict,
                       LocaleData ld) throws ServletException, IOException {
    // Only the /diagnostics path renders the page; any other mapping answers 501.
    if (req.getServletPath().endsWith("/diagnostics")) {
      IUPSStatus pUpsStatusDM =
          (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
      assert (pUpsStatusDM != null);

      IUPSCapabilities pUpsCapabilitiesDM =
          (IUPSCapabilities) DataModelRegistry
              .getDataModel(IUPSCapabilities.class);
      assert (pUpsCapabilitiesDM != null);

      // pass down relevant signaling DM flag
      req.setAttribute(ATTR_IS_SIMPLE_SIGNALING, pUpsCapabilitiesDM.isSimpleSignalling());

      // Stops before the page is built when communication is lost, because the status values below
      // would be meaningless.
      if (!pUpsStatusDM.isCommunicationEstablished()) {
        // communication has been lost
        req.setAttribute("commslost", true);
        req.getRequestDispatcher("/error")
            .forward(req, res);
        return;
      }

      IBatterySystem pBatterySysDM =
          (IBatterySystem) DataModelRegistry
              .getDataModel(IBatterySystem.class);

      handleCountlyGET(req);

      FormPage page =
          new FormPage(ld, "UPS.Diagnostics", FORM_NAME, null,
              "/diagnostics", "UPS.Diagnostics");
      page.setBanner(getBanner(req, ld));
      page.setMenus(getMenus(ld));

      // Add Last Self Test Date Display
      addSelfTestDateLVP(ld, page, pBatterySysDM);

      // Add Last Self Test Result
      addReplaceBatteryTestStatusLVP(ld, page, pBatterySysDM);

      // If RTC is supported then show the last calibration time and status
      if (pUpsCapabilitiesDM.isRTCSupported()) {
        // Add Last Run Time Calibration Date Display
        addRuntimeCalibrationDateLVP(ld, page, pBatterySysDM);

        // Add Last Run Time Calibration Result
        addRunTimeCalibrationStatusLVP(ld, page, pBatterySysDM);
      }

      // Add Select Diagnostic Action control
      addDiagnosticsControlLVP(ld, page, pUpsStatusDM, pUpsCapabilitiesDM);

      if (pBatterySysDM.isBatteryTestIntervalSettingSupported()) {
        addDiagnosticsScheduleLVP(ld, page, pBatterySysDM);
      }

      // Add Apply Button
      Button button = new Button(ld, "apply", "ButtonApply");
      page.getButtons().add(button);

      page.addScriptSource("/js/diagnostics.js");
      // The page script polls this URL to refresh the dates, statuses and action options without
      // reloading the page.
      page.addAttribute("ajaxDiagnosticsURL", res.encodeURL("/ajaxdiagnostics"));

      // done.
      req.setAttribute("page", page);
      req.setAttribute("localeData", ld);

      // Set the form token
      setFormToken(req);

      // dispatch forward to jsp
      req.getRequestDispatcher("/jsp/formpage.jsp").forward(req, res);
    } else {
      res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
  }

  private void addSelfTestDateLVP(LocaleData ld, FormPage page, final IBatterySystem pBatterySysDM) {
    if (pBatterySysDM == null) {
      logger.info("addSelfTestDateLVP() - null passed in");
      return;
    }
    StringValue value = new StringValue("SelfTestDate");

    String selfTestDate = getSelfTestDate(ld, pBatterySysDM);
    value.setValue(selfTestDate);

    LabelValuePair lvp =
        new LabelValuePair(ld, "SelfTestDate", true, kValueIdLastSelfTestDate);
    lvp.getValues().add(value);
    lvp.setSubHeader(ld, "SelfTestHeader");
    page.getLabelValuePairs().add(lvp);
  }

  /**
   * Returns an empty string when no battery data model is given, and the unknown-result text when
   * the UPS reports no date; otherwise the date is formatted as LONG date and time in the resource
   * locale.
   */
  private String getSelfTestDate(LocaleData ld, final IBatterySystem pBatterySysDM) {
    String selfTestDate = "";

    if (pBatterySysDM != null) {
      Date lastTestDate = pBatterySysDM.getLastSelfTestDate();
      if (lastTestDate == null) {
        selfTestDate = ld.getProperty("Diagnostic.UnknownTestResult");
      } else {
        selfTestDate =
            DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, ld.getResourcesLocale()).format(
                lastTestDate);
      }
    }
    return selfTestDate;
  }

  private void addRuntimeCalibrationDateLVP(LocaleData ld, FormPage page, final IBatterySystem pBatterySysDM) {
    if (pBatterySysDM == null) {
      logger.info("addRuntimeCalibrationDateLVP() - null passed in");
      return;
    }
    StringValue value = new StringValue("RuntimeCalibDate");

    String runTimeCalibrationDate = getRuntimeCalibrationDate(ld, pBatterySysDM);
    value.setValue(runTimeCalibrationDate);

    LabelValuePair lvp =
        new LabelValuePair(ld, "RuntimeCalibDate", true, kValueIdLastRTCTestDate);
    lvp.getValues().add(value);
    lvp.setSubHeader(ld, "RuntimeCalibrationHeader");
    page.getLabelValuePairs().add(lvp);
  }

  /**
   * Follows the same rules as getSelfTestDate, but uses the last runtime calibration date.
   */
  private String getRuntimeCalibrationDate(LocaleData ld, final IBatterySystem pBatterySysDM) {
    String runTimeCalibrationDate = "";

    if (pBatterySysDM != null) {
      Date lastCalibrationDate = pBatterySysDM.getLastRunTimeCalibrationTestDate();
      if (lastCalibrationDate == null) {
        runTimeCalibrationDate = ld.getProperty("Diagnostic.UnknownTestResult");
      } else {
        runTimeCalibrationDate =
            DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, ld.getResourcesLocale()).format(
                lastCalibrationDate);
      }
    }
    return runTimeCalibrationDate;
  }

  private void addReplaceBatteryTestStatusLVP(LocaleData ld, FormPage page, final IBatterySystem pBatterySysDM) {
    StringValue value = new StringValue("LastReplaceBatteryTestStatus");

    String testResultString = getSelfTestStatus(ld, pBatterySysDM);
    value.setValue(testResultString);

    LabelValuePair lvp =
        new LabelValuePair(ld, "LastReplaceBatteryTestStatus", true,
            kValueIdReplaceBatteryTestStatus);
    lvp.getValues().add(value);
    page.getLabelValuePairs().add(lvp);
  }

  private String getSelfTestStatus(LocaleData ld, final IBatterySystem pBatterySysDM) {
    String testResultString = "";
    // The in-progress text takes precedence over any stored result while the agent state machine
    // is in the self-test state.
    if (theAgentHsm.isIn(kUPS_SELFTEST_STATE)) {
      testResultString = ld.getProperty("Diagnostic.result.inprogress");
    } else {
      testResultString =
          getReplaceBatteryTestStatusMessage(ld, pBatterySysDM);
    }

    // A missing property maps to an empty string, so the page and the JSON never carry null; other
    // text is trimmed.
    testResultString = (null == testResultString) ? "" : testResultString.trim();

    return testResultString;
  }

  private void addRunTimeCalibrationStatusLVP(LocaleData ld, FormPage page, final IBatterySystem pBatterySysDM) {
    StringValue value = new StringValue("LastRunTimeCalibrationStatus");

    String testResultString = getRuntimeCalibrationStatus(ld, pBatterySysDM);
    value.setValue(testResultString);

    LabelValuePair lvp =
        new LabelValuePair(ld, "LastRunTimeCalibrationStatus", true,
            kValueIdRunTimeCalibrationStatus);
    lvp.getValues().add(value);
    page.getLabelValuePairs().add(lvp);
  }

  private String getRuntimeCalibrationStatus(LocaleData ld, final IBatterySystem pBatterySysDM) {
    String testResultString = "";
    // The in-progress text takes precedence over any stored result while the agent state machine
    // is in the calibrating state.
    if (theAgentHsm.isIn(kUPS_CALIBRATING_STATE)) {
      testResultString = ld.getProperty("Diagnostic.result.inprogress");
    } else {
      testResultString =
          getRunTimeCalibrationStatusMessage(ld, pBatterySysDM);
    }

    testResultString = (null == testResultString) ? "" : testResultString.trim();

    return testResultString;
  }

  private void addDiagnosticsScheduleLVP(LocaleData ld, FormPage page, final IBatterySystem pBatterySysDM) {
    if (null == pBatterySysDM) {
      logger.debug("addDiagnosticsScheduleLVP() - null passed in.");
      return;
    }

    ArrayList rBatteryTestSchedSettingValues = null;
    String rCurrentBatteryTestSchedSettingName = null;

    // get the current schedule setting values and setting name
    rBatteryTestSchedSettingValues = pBatterySysDM.getBatteryTestIntervalSettingValues();
    rCurrentBatteryTestSchedSettingName = pBatterySysDM.getBatteryTestIntervalSettingValueName();

    // The schedule select is added only when both the list of allowed values and the current value
    // name are available; otherwise the section is omitted.
    if (null != rBatteryTestSchedSettingValues && null != rCurrentBatteryTestSchedSettingName) {

      LabelValuePair testSchedLvp =
          createLabelSelectValuePair(ld, "new_" + kDiagnosticsScheduleName, "PerformSelfTest",
              null, rBatteryTestSchedSettingValues, rCurrentBatteryTestSchedSettingName, true);
      testSchedLvp.setSubHeader(ld, "ScheduledDiagnosticsSubHeader");
      page.getLabelValuePairs().add(testSchedLvp);

      // The hidden "old_" field carries the same SelectValue as the visible "new_" select, so the
      // submitted form holds both the shown and the chosen schedule; only the "new_" value is read
      // back in processDiagnosticsScheduleAction.
      createHiddenInputValue(page,
          "old_" + kDiagnosticsScheduleName,
          (Value) testSchedLvp.getValues().get(0));
    }
  }

  private void addDiagnosticsControlLVP(LocaleData ld, FormPage page, IUPSStatus pUpsStatusDM,
                                        IUPSCapabilities pUpsCapabilitiesDM) {

    if (null == pUpsStatusDM) {
      logger.debug("addDiagnosticsControlLVP() - UPS Status DM is null");
      return;
    }

    // get relevant status from the UPS state machine
    boolean isCalibrating = pUpsStatusDM.isInAgentHsmStatus(kUPS_CALIBRATING_STATE);
    boolean isNotSelfTesting = !pUpsStatusDM.isInAgentHsmStatus(kUPS_SELFTEST_STATE);
    boolean isOnBattery = pUpsStatusDM.isInAgentHsmStatus("UPS_ON_BATTERY_STATE");

    // get the state of charge to enable or disable perform RTC based on
    // the battery charge being full
    IBatterySystem batteryDM = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);
    // Starts at 0.0 so that a missing battery data model or a failed read both leave the runtime
    // calibration option disabled.
    double batterySOC = 0.0;
    if (batteryDM != null) {
      try {
        batterySOC = batteryDM.getStateOfChargePct();
      } catch (DataModelException dme) {
        // state of charge stays 0, which disables the RTC option
        logger.error("Could not get StateOfCharge_Pct, disabling RTC as an option");
      }
    }

    // pick up the new drop down list and set the selected index
    SelectValue pSelectValue = new SelectValue("new_Diagnostic_name");
    // Index 0 is the "none" option added next, so submitting the form unchanged starts no action.
    pSelectValue.setSelectedIndex(0);

    // add the default list NONE as the first option
    pSelectValue.getOptionList().add(new SelectOption(ld, "Diagnostic.value.none",
        "Diagnostic.value.none"));

    // When a self test is running, the start option is left out entirely rather than disabled; on
    // battery it is shown but disabled.
    if (isNotSelfTesting) {
      // if the UPS is not currently self testing the then show the
      // Start Self Test option.
      if (isOnBattery) {
        // If on battery then disable the start self test option
        SelectOption opt =
            new SelectOption(ld, "Diagnostic.value.selftest", "Diagnostic.value.selftest");
        opt.setDisabled(isOnBattery);
        pSelectValue.getOptionList().add(opt);
      } else {
        // Start self test option should not be disabled
        pSelectValue.getOptionList().add(new SelectOption(ld, "Diagnostic.value.selftest",
            "Diagnostic.value.selftest"));
      }
    }

    // Start and cancel are mutually exclusive: exactly one of them appears when calibration is
    // supported, depending on whether the UPS state machine reports calibrating.
    if (pUpsCapabilitiesDM.isRTCSupported()) {
      // If run time calibration is supported by this UPS then show
      // the start or cancel option depending on whether a calibration
      // is currently being performed.
      if (isCalibrating) {
        // If the UPS is currently calibrating then show the cancel
        // option and don't disable it
        pSelectValue.getOptionList().add(new SelectOption(ld, "Diagnostic.value.cancel",
            "Diagnostic.value.cancel"));
      } else {
        // If the UPS is not currently calibrating then show the
        // start option and disable it if the state of charge is not 100%
        SelectOption opt =
            new SelectOption(ld, "Diagnostic.value.runtime", "Diagnostic.value.runtime");
        // Disabled unless the charge is at least 100.0, so at 99.9 the option is shown greyed out
        // rather than hidden.
        opt.setDisabled(batterySOC < 100.0);
        pSelectValue.getOptionList().add(opt);
      }
    }

    pSelectValue.getOptionList().add(new SelectOption(ld, "Diagnostic.value.testalarm",
        "Diagnostic.value.testalarm"));

    LabelValuePair testLvp =
        new LabelValuePair(ld, kValueIdSelectDiagnosticAction, "SelectDiagnosticAction");
    testLvp.setSubHeader(ld, "InitiateDiagnosticsSubHeader");

    testLvp.getValues().add(pSelectValue);
    page.getLabelValuePairs().add(testLvp);

    // The hidden "old_Diagnostic_name" mirrors the action select's first value;
    // processDiagnosticAction reads only the "new_" side of this pair.
    createHiddenInputValue(page, "old_Diagnostic_name", (Value) testLvp.getValues().get(0));
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res, Hashtable<String, String[]> dict,
                        LocaleData ld) throws ServletException, IOException {

    IBatterySystem batterySysDM =
        (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);
    assert (batterySysDM != null);

    IUPSStatus upsStatusDM = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
    assert (upsStatusDM != null);

    IUPSCapabilities capabilitiesDM =
        (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
    assert (capabilitiesDM != null);

    IPCBESettings settingsDM =
        (IPCBESettings) DataModelRegistry.getDataModel(IPCBESettings.class);

    // The asserts above are not active unless assertions are enabled, so this check is what
    // actually guards against a missing data model.
    if (batterySysDM != null && upsStatusDM != null && capabilitiesDM != null
        && settingsDM != null) {
      
      HashMap<String, String> inputDataForCountly = new HashMap<>();

      String path = req.getServletPath();
      // The ajax poll answers 204 when communication is lost, so the page script can tell that
      // case apart from a JSON update; the full-page post goes to the error page instead.
      if (path.endsWith("/diagnosticsupdate")) {

        if (!upsStatusDM.isCommunicationEstablished()) {
          res.sendError(HttpServletResponse.SC_NO_CONTENT);
          return;
        }

        // ajax request, return json response format
        res.setContentType("application/json");
        PrintWriter writer = res.getWriter();
        writer.print(getDiagnosticsAsJSON(ld, batterySysDM, upsStatusDM, capabilitiesDM));
        writer.flush();
      } else if (path.endsWith("/diagnostics")) {

        if (!upsStatusDM.isCommunicationEstablished()) {
          // communication has been lost
          req.setAttribute("commslost", true);
          req.getRequestDispatcher("/error")
              .forward(req, res);
          return;
        }

        // The form token is checked only for the state-changing form post, not for the read-only
        // ajax update.
        if (verifyFormToken(req) == false) {
          res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }

        // Save the new Diagnostic Schedule and start the selected action
        IUserInterfaceSystem pUiDM =
            (IUserInterfaceSystem) DataModelRegistry
                .getDataModel(IUserInterfaceSystem.class);

        // The schedule is saved before the diagnostic action is started, and both run before
        // Countly is notified so that it receives the feature chosen by the action.
        processDiagnosticsScheduleAction(dict, batterySysDM);
        processDiagnosticAction(dict, batterySysDM, pUiDM, settingsDM, inputDataForCountly);
        
        handleCountlyPOST(req, inputDataForCountly);

        // Wait 2.5s before redirecting back to the page
        try {
          // The fixed 2.5 s pause runs after the action has been started and before the redirect,
          // so the reloaded page has a chance to show the new in-progress state; an interrupt only
          // shortens the wait.
          Thread.sleep(2500);
        } catch (InterruptedException ex) {
          // swallow sleep interruption
        }

        // We don't really need to save the page, just send the user
        // back with a redirect to the diagnostics page
        res.sendRedirect(res.encodeRedirectURL("/diagnostics"));
      } else {
        res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      }
    } else {
      throw new ServletException("Failed to retrieve data model from DataModelRegistry");
    }
  }

  private String getReplaceBatteryTestStatusMessage(LocaleData ld, final IBatterySystem batterySysDM) {
    String rRetVal = ld.getProperty("Diagnostic.UnknownTestResult");
    
    if (null == batterySysDM) {
      logger.debug("getReplaceBatteryTestStatusMessage() - battery system is null");
      return rRetVal;
    }
    
    ArrayList rReplaceBatteryTestStatusStringList = batterySysDM.getReplaceBatteryTestStatusString();
    // Falls back to the two-letter PS code when the UPS gives no status list; any code other than
    // NO, OK, BT or NG keeps the unknown-result text set above.
    if (rReplaceBatteryTestStatusStringList.size() == 0) {
      logger.debug("Unable to retrieve SelfTest result from UPS, " + "using PS values instead..");

      String psValue = batterySysDM.getReplaceBatteryTestStatusFromPS();

      if (psValue.equals("NO")) {
        rRetVal = ld.getProperty("Diagnostic.UnknownTestResult");

      } else if (psValue.equals("OK")) {
        rRetVal = ld.getProperty("Diagnostic.result.passed");

      } else if (psValue.equals("BT")) {
        rRetVal = ld.getProperty("Diagnostic.result.failed");

      } else if (psValue.equals("NG")) {
        rRetVal = ld.getProperty("Diagnostic.UnknownTestResult");
      }

    } else {
      // The first list entry is a property key for the title, and any further entries are keys for
      // details. For example, ["A","B","C"] renders as "A (B,C)", with no space after the commas,
      // while a single entry renders as just "A".
      int testStatusStrSize = rReplaceBatteryTestStatusStringList.size();
      String title = "";
      StringBuilder bracketString = new StringBuilder(testStatusStrSize);

      for (int i = 0; i < testStatusStrSize; ++i) {
        if (i == 0) {
          // store out the title separately
          title = ld.getProperty((String) rReplaceBatteryTestStatusStringList.get(i));
        } else {
          if (i > 1) {
            // after the first value add a comma too
            bracketString.append(",");
          }

          // add this value to the string in parentheses
          bracketString.append(ld.getProperty((String) rReplaceBatteryTestStatusStringList.get(i)));
        }
      }

      if (testStatusStrSize == 1) {
        // if there's only one item then just show the title
        rRetVal = title;
      } else {
        // otherwise, add the values string in parentheses
        rRetVal = String.format("%s (%s)", title, bracketString.toString());
      }
    }
    logger.debug("getReplaceBatteryTestStatusMessage() - returns: " + rRetVal);
    
    return rRetVal;
  }

  private String getRunTimeCalibrationStatusMessage(LocaleData ld, final IBatterySystem batterySysDM) {
    String rRetVal = ld.getProperty("Diagnostic.UnknownTestResult");
    
    if (null == batterySysDM) {
      logger.debug("getRunTimeCalibrationStatusMessage() - battery system is null");
      return rRetVal;
    }
    
    ArrayList rRunTimeCalibrationStatusStringList = batterySysDM.getRunTimeCalibrationStatusString();
    if (rRunTimeCalibrationStatusStringList.size() == 0) {
      logger.debug("Unable to retrieve Runtime Calibration Test result "
          + "from UPS, using PS values instead..");

      // Numeric PS status values 1 to 3 map to unknown, completed and cancelled; any other value
      // keeps the unknown-result text.
      int rtcStatus = batterySysDM.getRunTimeCalibrationTestStatusFromPS();

      // handle the RTC test status values coming from the PS
      switch (rtcStatus) {
        case 1 :
          rRetVal = ld.getProperty("Diagnostic.UnknownTestResult");
          break;
        case 2 :
          rRetVal = ld.getProperty("Diagnostic.result.completed");
          break;
        case 3 :
          rRetVal = ld.getProperty("Diagnostic.result.cancelled");
          break;
        default :
          break;
      }

    } else {
      int testStatusStrSize = rRunTimeCalibrationStatusStringList.size();
      String title = "";
      StringBuilder bracketString = new StringBuilder(testStatusStrSize);

      for (int i = 0; i < testStatusStrSize; ++i) {
        if (i == 0) {
          // store out the title separately
          title = ld.getProperty((String) rRunTimeCalibrationStatusStringList.get(i));
        } else {
          if (i > 1) {
            // after the first value add a comma too
            bracketString.append(",");
          }

          // add this value to the string in parentheses
          bracketString.append(ld.getProperty((String) rRunTimeCalibrationStatusStringList.get(i)));
        }
      }

      if (testStatusStrSize == 1) {
        // if there's only one item then just show the title
        rRetVal = title;
      } else {
        // otherwise, add the values string in parentheses
        rRetVal = String.format("%s (%s)", title, bracketString.toString());
      }
    }
    logger.debug("getRunTimeCalibrationStatusMessage() - returns: " + rRetVal);
    
    return rRetVal;
  }

  /**
   * Only one action runs per post; an unrecognized or absent value does nothing. A cancel request
   * adds no Countly feature entry.
   */
  private void processDiagnosticAction(Hashtable<String, String[]> dict, final IBatterySystem batterySysDM,
                                       final IUserInterfaceSystem pUiDM, final IPCBESettings settingsDM, HashMap<String, String> dataForCountly) {
    if (batterySysDM == null || pUiDM == null || settingsDM == null) {
      logger.info("processDiagnosticAction() - null passed in");
      return;
    }

    String value = WebServerUtils.getNewValue(dict, "Diagnostic_name");

    if (value != null) {
      logger.info("Diagnostic action selected = " + value);

      if (value.equals("Diagnostic.value.selftest")) {
        batterySysDM.startReplaceBatteryTest();
        if (null != dataForCountly) {
          dataForCountly.put("Feature", "SelfTest");
        }

      } else if (value.equals("Diagnostic.value.runtime")) {
        batterySysDM.startRunTimeCalibrationTest();
        if (null != dataForCountly) {
          dataForCountly.put("Feature", "RuntimeCalibration");
        }

      } else if (value.equals("Diagnostic.value.cancel")) {
        batterySysDM.abortRunTimeCalibrationTest();

      } else if (value.equals("Diagnostic.value.testalarm")) {
        pUiDM.startShortAlarmTest();
        if (null != dataForCountly) {
          dataForCountly.put("Feature", "AlarmTest");
        }

      }
    }

  }

  private void processDiagnosticsScheduleAction(Hashtable<String, String[]> dict,
                                                final IBatterySystem batterySysDM) {
    String value = WebServerUtils.getNewValue(dict, kDiagnosticsScheduleName);

    if (null != value && batterySysDM != null) {
      batterySysDM.setBatteryTestIntervalSettingByValueName(value);
    }
  }

  // Builds the JSON response for the ajax diagnostics update
  @SuppressWarnings("unchecked")
  private String getDiagnosticsAsJSON(LocaleData ld, final IBatterySystem batterySysDM,
                                      final IUPSStatus upsStatusDM, final IUPSCapabilities capabilitiesDM) {

    String response = "";

    JSONObject json = new JSONObject();
    json.put("testdate", getSelfTestDate(ld, batterySysDM));
    json.put("teststatus", getSelfTestStatus(ld, batterySysDM));
    json.put("rtcdate", getRuntimeCalibrationDate(ld, batterySysDM));
    json.put("rtcstatus", getRuntimeCalibrationStatus(ld, batterySysDM));
    json.put("options",
             getDiagnosticsOptionsAsHTML(ld, upsStatusDM, capabilitiesDM, batterySysDM));
    response = json.toString();

    logger.debug("getDiagnosticsAsJSON response=" + response);

    return response;
  }

  /**
   * Must list the same options in the same order and with the same disabled rules as
   * addDiagnosticsControlLVP, because the ajax update replaces the select's contents with this
   * HTML. Unlike that method, batteryDM is dereferenced without a null check.
   */
  private String getDiagnosticsOptionsAsHTML(LocaleData ld, IUPSStatus upsStatusDM,
                                             IUPSCapabilities capabilitiesDM, IBatterySystem batteryDM) {
    boolean isCalibrating = upsStatusDM.isInAgentHsmStatus(kUPS_CALIBRATING_STATE);
    boolean isSelfTesting = upsStatusDM.isInAgentHsmStatus(kUPS_SELFTEST_STATE);
    boolean isOnBattery = upsStatusDM.isInAgentHsmStatus("UPS_ON_BATTERY_STATE");

    // get the state of charge to enable or disable perform RTC based on
    // the battery charge being full
    double batterySOC = 0.0;
    try {
      batterySOC = batteryDM.getStateOfChargePct();
    } catch (DataModelException dme) {
      // state of charge stays 0, which disables the RTC option
      logger.error("Could not get StateOfCharge_Pct, disabling RTC as an option");
    }

    // Option values are the raw property keys and the labels are the localized text, matching the
    // SelectOption(ld, key, key) pairs built for the first page load.
    StringBuffer sb = new StringBuffer();
    // add the default list NONE as the first option
    sb.append("<option selected=\"selected\" value=\"")
        .append("Diagnostic.value.none").append("\">")
        .append(ld.getProperty("Diagnostic.value.none"))
        .append("</option>");

    if (!isSelfTesting) {
      // if the UPS is not currently self testing the then show the
      // Start Self Test option.
      sb.append("<option value=\"").append("Diagnostic.value.selftest")
          .append("\"");
      if (isOnBattery) {
        // If on battery then disable the start self test option
        sb.append(" disabled");
      }
      sb.append(">")
          .append(ld.getProperty("Diagnostic.value.selftest"))
          .append("</option>");
    }

    if (capabilitiesDM.isRTCSupported()) {
      // If run time calibration is supported by this UPS then show
      // the start or cancel option depending on whether a calibration
      // is currently being performed.
      if (!isCalibrating) {
        // If the UPS is not currently calibrating then show the
        // start option and disable it if the state of charge is not 100%
        sb.append("<option value=\"").append("Diagnostic.value.runtime")
            .append("\"");
        // The runtime calibration option is enabled only at a full 100 % charge; for example, 99.5
        // leaves it disabled, and so does a failed read, which leaves the value at 0.0.
        if (batterySOC < 100.0) {
          sb.append(" disabled");
        }
        sb.append(">")
            .append(ld.getProperty("Diagnostic.value.runtime"))
            .append("</option>");
      } else {
        // If the UPS is currently calibrating then show the cancel
        // option and don't disable it
        sb.append("<option value=\"").append("Diagnostic.value.cancel")
            .append("\">")
            .append(ld.getProperty("Diagnostic.value.cancel"))
            .append("</option>");
      }
    }

    sb.append("<option value=\"").append("Diagnostic.value.testalarm")
        .append("\">")
        .append(ld.getProperty("Diagnostic.value.testalarm"))
        .append("</option>");

    return sb.toString();
  }

}
