package com.meldevo.m11.components.http.servlet;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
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
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Servlet for the diagnostics page: GET renders the form, POST on "/diagnostics" applies the
 * schedule and test action, and POST on "/diagnosticsupdate" returns the current state as JSON for
 * AJAX refreshes.
 */
public class Diagnostics extends PCBEServlet
{
   private static Logger logger = Logger.getLogger(Diagnostics.class);
   
   /**
    * These state names are checked both through theAgentHsm and through
    * IUPSStatus.isInAgentHsmStatus, so they have to match the state names in the agent state
    * machine.
    */
   private static final String kUPS_CALIBRATING_STATE = "UPS_CALIBRATING_STATE";
   private static final String kUPS_SELFTEST_STATE    = "UPS_SELFTEST_STATE";  
   private static final String FORM_NAME               = "diagnosticsform";

   private static final String kValueIdReplaceBatteryTestStatus   = "value_ReplaceBatteryTestStatus";
   private static final String kValueIdRunTimeCalibrationStatus   = "value_RunTimeCalibrationStatus";
   private static final String kValueIdSelectDiagnosticAction     = "value_SelectDiagnosticAction";
   private static final String kValueIdLastSelfTestDate           = "value_LastSelfTestDate";
   private static final String kValueIdLastRTCTestDate            = "value_LastRTCTestDate";
   
   // the base name of the Schedule LVP and its form parameters
   private static final String kDiagnosticsScheduleName           = "diagnostics_schedule"; 
   private IAgentHsm           theAgentHsm;
   
   public Diagnostics()
   {
      super();
      setHelpPageURL("/contexthelp?page=DeviceModel.html#wp1045365" );
      // The agent state machine is fetched once here, so every request shares this instance.
      theAgentHsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
   }
   
   protected void doGet(HttpServletRequest req, HttpServletResponse res, Hashtable<String, String[]> parameters, LocaleData localeData)  throws ServletException,
                                                                                                                                IOException
   {
      // Only the "/diagnostics" path renders the form. Any other path mapped to this servlet gets
      // 501.
      if (req.getServletPath().endsWith("/diagnostics"))
      {
         // Check if communication established.
         IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
         // Without UPS communication the page forwards to the error page with "commslost" set
         // instead of showing stale data.
         if(!upsStatus.isCommunicationEstablished())
         {
            req.setAttribute("commslost",true);
            RequestDispatcher rd = req.getRequestDispatcher("/error");
            rd.forward(req, res);
         }
         else 
         {
            IBatterySystem batterySystem = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
            
            FormPage page = new FormPage( localeData, "UPS.Diagnostics", FORM_NAME, null, "/diagnostics", "UPS.Diagnostics" );
            page.setBanner(getBanner(req,localeData));
            page.setMenus(getMenus(localeData));
            
            // Show the self test date
            addSelfTestDateLVP(localeData, page, batterySystem);
            
            // Show the test status
            addReplaceBatteryTestStatusLVP(localeData, page, batterySystem);
            
            // Show the runtime calibration date
            addRuntimeCalibrationDateLVP(localeData, page, batterySystem);
            
            // Show the runtime calibration status
            addRunTimeCalibrationStatusLVP(localeData, page, batterySystem);
            
            // Show the battery test control
            addDiagnosticsControlLVP(localeData, page, upsStatus);
            
            // The schedule selector is added only when the battery system reports that the
            // interval setting is supported. On POST the schedule is still processed whenever a
            // value arrives.
            if(batterySystem.isBatteryTestIntervalSettingSupported())
            {
               addDiagnosticsScheduleLVP(localeData, page, batterySystem);
            }
            
            Button button = new Button(localeData, "apply", "ButtonApply");
            page.getButtons().add(button);
            
            // add javascript file to page
            page.addScriptSource("/js/diagnostics.js");
            // The script reads this URL to poll for updates. Encoding it keeps the session ID when
            // cookies are off.
            page.addAttribute("ajaxDiagnosticsURL",res.encodeURL("/ajaxdiagnostics"));
            
            req.setAttribute("page", page);
            req.setAttribute("localeData", localeData);
            // The token set here must be present on POST, because doPost rejects the request with
            // 401 when verifyFormToken fails.
            setFormToken(req);
            RequestDispatcher rd = req.getRequestDispatcher("/jsp/formpage.jsp");
            rd.forward(req, res);
         }
      } 
      else
         res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
   }
   
   /**
    * Get the self test date from the battery system and add it  
    * as a LabelValuePair to the page.  
    * 
    * @param localeData
    * @param page
    * @param batterySystem
    */
   private void addSelfTestDateLVP(LocaleData localeData, FormPage page, IBatterySystem batterySystem)
   {
      // A missing battery system leaves the row off the page instead of showing an empty date.
      if(batterySystem == null)
      {
         logger.info("addSelfTestDateLVP() - null passed in");
         return;
      }
    
      StringValue stringPanelItemValue = new StringValue("SelfTestDate");
      stringPanelItemValue.setValue(getSelfTestDate(localeData, batterySystem));
      
      LabelValuePair labelValuePair = new LabelValuePair(localeData, "SelfTestDate", true,"value_LastSelfTestDate");
      labelValuePair.getValues().add(stringPanelItemValue);
      labelValuePair.setSubHeader(localeData, "SelfTestHeader");
      page.getLabelValuePairs().add(labelValuePair);
   }
   
   /**
    * Returns selftest date as a string. Returns empty string if batterySystem is null.
    * 
    * @param localeData
    * @param batterySystem
    * @return - selftest date as a string
    */
   private String getSelfTestDate(LocaleData localeData, IBatterySystem batterySystem)
   {
      // Stays empty only when batterySystem is null. A null date gives the localized "unknown"
      // text instead.
      String stateName = "";
      if(batterySystem != null)
      {
         // Fetch the state.
         Date testDate = batterySystem.getLastSelfTestDate();
         if( testDate == null )
            stateName = localeData.getProperty("Diagnostic.UnknownTestResult");
         else
            stateName = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG, localeData.getResourcesLocale()).format(testDate);
      }
      return stateName;
   }
   
   /**
    * Get the RuntimeCalibrationDate from the battery system and add it  
    * as a LabelValuePair to the page.  
    * 
    * @param localeData
    * @param page
    * @param batterySystem
    */
   private void addRuntimeCalibrationDateLVP(LocaleData localeData, FormPage page, IBatterySystem batterySystem)
   {
      if(batterySystem == null)
      {
         logger.info("addRuntimeCalibrationDateLVP() - null passed in");
         return;
      }
    
      StringValue stringPanelItemValue = new StringValue("RuntimeCalibDate");
      stringPanelItemValue.setValue(getRuntimeCalibrationDate(localeData, batterySystem));
      
      LabelValuePair labelValuePair = new LabelValuePair(localeData, "RuntimeCalibDate", true,"value_LastRTCTestDate");
      labelValuePair.getValues().add(stringPanelItemValue);
      labelValuePair.setSubHeader(localeData, "RuntimeCalibrationHeader");
      page.getLabelValuePairs().add(labelValuePair);
   }
   
   /**
    * Returns runtime calibration date as a string. Returns empty string if batterySystem is null.
    * 
    * @param localeData
    * @param batterySystem
    * @return - runtime calibration date as a string
    */
   private String getRuntimeCalibrationDate(LocaleData localeData, IBatterySystem batterySystem)
   {
      String stateName = "";
      if(batterySystem != null)
      {
         // Fetch the state.
         Date testDate = batterySystem.getLastRunTimeCalibrationTestDate();
         if( testDate == null )
            stateName = localeData.getProperty("Diagnostic.UnknownTestResult");
         else
            stateName = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG, localeData.getResourcesLocale()).format(testDate);
      }
      return stateName;
   }
   
   /**
    *  Add the replace battery test status to the page. 
    * 
    * @param localeData
    * @param page
    * @param batterySystem
    */
   private void addReplaceBatteryTestStatusLVP(LocaleData localeData, FormPage page, IBatterySystem batterySystem)
   {
      // There is no null check here. getSelfTestStatus covers a null battery system by showing the
      // unknown-result text.
      StringValue stringPanelItemValue = new StringValue("LastReplaceBatteryTestStatus");
      stringPanelItemValue.setValue(getSelfTestStatus(localeData, batterySystem));
      
      LabelValuePair labelValuePair = new LabelValuePair(localeData, "LastReplaceBatteryTestStatus", true,"value_ReplaceBatteryTestStatus");
      labelValuePair.getValues().add(stringPanelItemValue);
      page.getLabelValuePairs().add(labelValuePair);
   }
   
   /**
    * If the UPS is in the self test state returns in progress,
    * If the UPS is not in a self test state returns the self test status string.
    * If batterySystem is null the self test status string will be the Unknown Test Result string.
    * 
    * @param localeData
    * @param batterySystem
    * @return self test as a string
    */
   private  String getSelfTestStatus(LocaleData localeData, IBatterySystem batterySystem)
   {
      String testEvent = "";
      
      // If UPS is in the self test state, in progress is returned
      if(theAgentHsm.isIn(kUPS_SELFTEST_STATE))
         testEvent = localeData.getProperty("Diagnostic.result.inprogress");
      else
         testEvent = getReplaceBatteryTestStatusMessage(localeData, batterySystem);
      
      // Trimmed so that the page and the JSON update show the same value.
      return testEvent.trim();
   }
   
   /**
    * Add the runtime calibration status to the page. 
    * 
    * @param localeData
    * @param page
    * @param batterySystem
    */
   private void addRunTimeCalibrationStatusLVP(LocaleData localeData, FormPage page, IBatterySystem batterySystem)
   {
      StringValue stringPanelItemValue = new StringValue("LastRunTimeCalibrationStatus");
      stringPanelItemValue.setValue(getRuntimeCalibrationStatus(localeData, batterySystem));

      LabelValuePair labelValuePair = new LabelValuePair(localeData, "LastRunTimeCalibrationStatus", true, "value_RunTimeCalibrationStatus");
      labelValuePair.getValues().add(stringPanelItemValue);
      page.getLabelValuePairs().add(labelValuePair);
   }
   
   /**
    * If the UPS is in the runtime calibration state returns in progress,
    * If the UPS is not in runtime calibration state returns the runtime calibration test result from the battery system.
    * If the batterySystem is null the runtime calibration status string will be the Unknown Test Result string.
    * 
    * @param localeData
    * @param batterySystem
    * @return runtime calibration test result as a string
    */
   private String getRuntimeCalibrationStatus(LocaleData localeData, IBatterySystem batterySystem)
   {
      String testEvent = "";
      
      // If UPS is in the runtime calibration state, in progress is returned
      if(theAgentHsm.isIn(kUPS_CALIBRATING_STATE))
         testEvent = localeData.getProperty("Diagnostic.result.inprogress");
      else
         testEvent = getRunTimeCalibrationStatusMessage(localeData, batterySystem);
      
      return testEvent.trim();
   }
   
   /** 
    * Add the schedule interval LabelValuePair to the page.
    * If batterySystem is null return with no action
    * 
    * @param localeData
    * @param page - page to add the LabelValuePair
    * @param batterySystem - source of the data
    */
   private void addDiagnosticsScheduleLVP(LocaleData localeData, FormPage page, IBatterySystem batterySystem)
   {
      if(batterySystem == null)
      {
         logger.debug("addDiagnosticsScheduleLVP() - null passed in.");
         return;
      }
  
      List<SelectOption>optionList = null; 
      SelectValue       selectValue = null;
      
      ArrayList<String> strValues = batterySystem.getBatteryTestIntervalSettingValues();
      String strValueName = batterySystem.getBatteryTestIntervalSettingValueName();
      
      // If either the values or the value name is missing, the selector is skipped, and so is the
      // hidden "old_" input that goes with it.
      if(strValues != null && strValueName != null)
      {
         // Create the select LVP
         LabelValuePair lvp = this.<SelectValue, SelectOption>createLabelSelectValuePair(localeData,"new_" + kDiagnosticsScheduleName, "PerformSelfTest", optionList, strValues, strValueName, true);
         lvp.setSubHeader(localeData, "ScheduledDiagnosticsSubHeader");
         page.getLabelValuePairs().add(lvp);
         
         // Create the hidden input to keep the old value of the schedule for comparison when the form is submitted.
         String oldSessionControlsName = "old_" + kDiagnosticsScheduleName;
         // The first value of the pair is the select created just above. Copying it into a hidden
         // input records the value the user saw.
         Value valueSource = (Value)lvp.getValues().get(0);
         createHiddenInputValue(page, oldSessionControlsName, valueSource);
      }
   }
   
   
   /** 
    * Add the diagnostics control LabelValuePair to the page.
    * If upsStatus is null return with no action
    * 
    * @param localeData
    * @param page
    * @param upsStatus - a way to find out whether test is running.
    */
   private void addDiagnosticsControlLVP(LocaleData localeData, FormPage page, IUPSStatus upsStatus)
   {
      if(upsStatus == null)
      {
         logger.debug("addDiagnosticsControlLVP() - UPS Status DM is null");
         return;
      }
     
      // The state is read here through IUPSStatus, while the status rows use theAgentHsm. The
      // option list and the JSON options use the same source.
      boolean isCalibrating = upsStatus.isInAgentHsmStatus(kUPS_CALIBRATING_STATE);
      boolean isSelfTesting = upsStatus.isInAgentHsmStatus(kUPS_SELFTEST_STATE);
      
      boolean enableRuntimeCalibration   = !isCalibrating;
      boolean enableSelfTest             = !isSelfTesting;
         
      // Create the replace battery controls, only allow valid actions.
      List<SelectOption> optionList = null; 
      SelectValue replaceBatteryTestControls = new SelectValue("new_Diagnostic_name");
      // Index 0 is the "none" option added first, so submitting without a choice starts no test.
      replaceBatteryTestControls.setSelectedIndex(0);
      optionList = replaceBatteryTestControls.getOptionList();
      
      // Option order: none, self test (unless one is running), cancel or start calibration, alarm
      // test. getDiagnosticsOptionsAsHTML builds the same list and must stay in step with it.
      optionList.add(new SelectOption(localeData, "Diagnostic.value.none", "Diagnostic.value.none"));
      
      if(enableSelfTest)
         optionList.add(new SelectOption(localeData, "Diagnostic.value.selftest", "Diagnostic.value.selftest"));
  
      // Calibration toggles: while calibrating only cancel is offered, otherwise only start.
      // enableRuntimeCalibration is always true in the else branch.
      if(isCalibrating)
         optionList.add(new SelectOption(localeData, "Diagnostic.value.cancel", "Diagnostic.value.cancel"));
      else if(enableRuntimeCalibration)
         optionList.add(new SelectOption(localeData, "Diagnostic.value.runtime", "Diagnostic.value.runtime"));
      
      optionList.add(new SelectOption(localeData, "Diagnostic.value.testalarm", "Diagnostic.value.testalarm"));

      LabelValuePair labelValuePair = new LabelValuePair(localeData, kValueIdSelectDiagnosticAction, "SelectDiagnosticAction" );
      labelValuePair.setSubHeader(localeData,"InitiateDiagnosticsSubHeader");
      labelValuePair.getValues().add(replaceBatteryTestControls);
      page.getLabelValuePairs().add(labelValuePair);
      
      // Save the last value as a hidden input, so we can detect a new value after the form is saved.
      createHiddenInputValue(page, "old_Diagnostic_name", (Value)labelValuePair.getValues().get(0));
   }

   protected void doPost(HttpServletRequest req, HttpServletResponse res, Hashtable<String, String[]> parameters, LocaleData localeData)  throws ServletException,
                                                                                                                                 IOException
   {
      IBatterySystem batterySystem = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
      IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
           
      if (req.getServletPath().endsWith("/diagnosticsupdate"))
      {
         // The AJAX endpoint answers 204 with no body when communication is lost. The script has
         // to treat that as "no update".
         if(!upsStatus.isCommunicationEstablished())
         {
            // Inform browser no content is returned (error condition).
            res.sendError(204);
         }
         else 
         {
            // AJAX update
            res.setContentType("application/json");
            PrintWriter writer = res.getWriter();
            // The JSON keys testdate, teststatus, rtcdate, rtcstatus and options are what the page
            // script reads. Renaming any of them breaks the refresh.
            writer.print(getDiagnosticsAsJSON(localeData, batterySystem, upsStatus));
            writer.flush();
         }
      }
      else if (req.getServletPath().endsWith("/diagnostics"))
      {
         // Check if communication established.
         if(!upsStatus.isCommunicationEstablished())
         {
            req.setAttribute("commslost",true);
            RequestDispatcher rd = req.getRequestDispatcher("/error");
            rd.forward(req, res);
         }
         else 
         {
            if(!verifyFormToken(req))
            {
               res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            else
            {
               IUserInterfaceSystem userInterfaceSystem = (IUserInterfaceSystem)DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
               
               // Process the potentially changed schedule, first.
               processDiagnosticsScheduleAction(parameters, batterySystem);
               
               // Process test action most recently selected
               processDiagnosticAction(parameters,batterySystem, userInterfaceSystem);
               
               // Wait a while before redirecting back to the page.
               try 
               {
                  // The 2.5 s pause gives the UPS time to enter the test state, so the redirected
                  // page shows "in progress". An interrupt just shortens the wait.
                  Thread.sleep(2500);
               } 
               catch (InterruptedException e){}
               
               // The redirect after POST makes the browser reload with GET, so a refresh does not
               // submit the action again.
               res.sendRedirect(res.encodeRedirectURL("/diagnostics"));
            }
         }
      }
      else 
      {
         res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      }
   }  
   
   /**
    * Returns the localized result of the latest replace battery test.
    * 
    * @param localeData
    * @param batteryPS
    * @return the test status message
    */
   private String getReplaceBatteryTestStatusMessage(LocaleData localeData, IBatterySystem batteryPS)
   {
      String message = localeData.getProperty("Diagnostic.UnknownTestResult");
      if (batteryPS == null)
      {
         logger.debug("getReplaceBatteryTestStatusMessage() - battery system is null");
         return message;
      }
      // Fetch the state from the latest selftest event
      ArrayList<String> testEvent = batteryPS.getReplaceBatteryTestStatusString();
      
      // If the test event is empty, then fetch the status from the PS side.
      if(testEvent.size() == 0)
      {
         logger.debug("Unable to retrieve SelfTest result from UPS, using PS values instead..");
         
         // Retrieve PS value
         String testResult = batteryPS.getReplaceBatteryTestStatusFromPS();
         
         // if not supported.
         if(testResult.equals("NO"))
            message = localeData.getProperty("Diagnostic.UnknownTestResult");
         
         // If OK.
         else if(testResult.equals("OK"))
            message = localeData.getProperty("Diagnostic.result.passed");
         
         // If BT.
         else if(testResult.equals("BT"))
            message = localeData.getProperty("Diagnostic.result.failed");
         
         // If NG (Not Good or has warning).
         else if(testResult.equals("NG"))
            message = localeData.getProperty("Diagnostic.UnknownTestResult"); 
      }
      // Take data from the latest test event.
      else
      {
         int eventCount = testEvent.size();
         String firstEvent = "";
         // The list size is only the builder's starting capacity. The builder grows as localized
         // names are appended.
         StringBuilder builder = new StringBuilder(eventCount);
         for(int i = 0; i < eventCount; i++)
         {
            // If this is first event then the event name will be used so no separator.
            if(i == 0) 
               firstEvent = localeData.getProperty(testEvent.get(i));
            else
            {
               // Rest are separated by commas.
               if(i > 1) 
                  builder.append(",");
               builder.append(localeData.getProperty(testEvent.get(i)));
            }
         }
         if(eventCount == 1)
            message = firstEvent;
         else
            message = String.format("%s (%s)",firstEvent,builder.toString());            
      }
      logger.debug("getReplaceBatteryTestStatusMessage() - returns: " + message);
      return message;
   }
   
   /**
    * Returns the localized result of the latest runtime calibration test.
    * 
    * @param localeData
    * @param batteryPS
    * @return the test status message
    */
   private String getRunTimeCalibrationStatusMessage(LocaleData localeData, IBatterySystem batteryPS)
   {
      String message = localeData.getProperty("Diagnostic.UnknownTestResult");
      
      if (batteryPS == null)
      {
         logger.debug("getRunTimeCalibrationStatusMessage() - battery system is null");
         return message;
      }
      
      // Fetch the state from the latest test event
      ArrayList<String> testEvent = batteryPS.getRunTimeCalibrationStatusString();
      
      // If the test event is empty, then check the PS value.
      if(testEvent.size() == 0)
      {
         logger.debug("Unable to retrieve Runtime Calibration Test result from UPS, using PS values instead..");
         
         // Retrieve PS value
         int testResult = batteryPS.getRunTimeCalibrationTestStatusFromPS();
         
         // Values 2 and 3 map to completed and cancelled, and 1 maps to unknown. Any other value
         // keeps the unknown default.
         switch(testResult)
         {
            case 2:
               message = localeData.getProperty("Diagnostic.result.completed");
               break;

            case 3:
               message = localeData.getProperty("Diagnostic.result.cancelled");
               break;
               
            case 1:
               message = localeData.getProperty("Diagnostic.UnknownTestResult");
               break;
         }
      }
      // Take data from the latest test event.
      else
      {
         int eventCount = testEvent.size();
         String firstEvent = "";
         StringBuilder builder = new StringBuilder(eventCount);
         for(int i = 0; i < eventCount; i++)
         {
            // If this is first event then the event name will be used so no separator.
            if(i == 0) 
               firstEvent = localeData.getProperty(testEvent.get(i));
            else
            {
               // Rest are separated by commas.
               if(i > 1) 
                  builder.append(",");
               builder.append(localeData.getProperty(testEvent.get(i)));
            }
         }
         if(eventCount == 1)
            message = firstEvent;
         else
            message = String.format("%s (%s)",firstEvent,builder.toString());            
      }
     
      logger.debug("getRunTimeCalibrationStatusMessage() - returns: " + message);
      return message;
   }
   
   /**
    *  The action requested is obtained from the parameters map and 
    * the process is kicked off by calling the method associated with the action. 
    * 
    * 
    * @param parameters
    * @param batterySystem
    * @param userInterfaceSystem
    */   
   private void processDiagnosticAction(Hashtable<String, String[]> parameters, IBatterySystem batterySystem,IUserInterfaceSystem userInterfaceSystem)
   {
      if(batterySystem == null || userInterfaceSystem == null)
      {
         logger.info("processDiagnosticAction() - null passed in");
         return;
      }
      // Only a value that differs from the hidden "old_" input triggers an action. The "none"
      // option matches no branch, so it does nothing.
      String newSelection = WebServerUtils.getNewValue(parameters,"Diagnostic_name");
      if (newSelection != null)
      {
         logger.debug("Diagnostic action selected = " + newSelection);

         // The matched strings are the option values built in addDiagnosticsControlLVP and
         // getDiagnosticsOptionsAsHTML. All three must stay identical.
         if(newSelection.equals("Diagnostic.value.selftest"))
            batterySystem.startReplaceBatteryTest();         
         else if(newSelection.equals("Diagnostic.value.runtime"))
            batterySystem.startRunTimeCalibrationTest();
         else if(newSelection.equals("Diagnostic.value.cancel"))
            batterySystem.abortRunTimeCalibrationTest();
         else if(newSelection.equals("Diagnostic.value.testalarm"))
            userInterfaceSystem.startShortAlarmTest();
      }
   }
   
   /**  
    * Process the schedule interval selection.
    * 
    * @param parameters - from the request.
    * 
    */   
   private void processDiagnosticsScheduleAction(Hashtable<String, String[]> parameters, IBatterySystem batterySystem)
   {
      String newSelection = WebServerUtils.getNewValue(parameters,kDiagnosticsScheduleName);
      
      // The value name comes straight from the form and goes to the battery system, which decides
      // how to handle a name it doesn't recognize.
      if( null != newSelection && batterySystem != null)
         batterySystem.setBatteryTestIntervalSettingByValueName(newSelection);
   }
   
   private String getDiagnosticsAsJSON(LocaleData localeData, IBatterySystem batterySystem, IUPSStatus upsStatus)
   {
      String jsonResponse = "";
      JSONObject diagnosticsapcc = new JSONObject();
      diagnosticsapcc.put("testdate", getSelfTestDate(localeData, batterySystem));
      diagnosticsapcc.put("teststatus", getSelfTestStatus(localeData,batterySystem));
      diagnosticsapcc.put("rtcdate",getRuntimeCalibrationDate(localeData, batterySystem));
      diagnosticsapcc.put("rtcstatus",getRuntimeCalibrationStatus(localeData, batterySystem));
      diagnosticsapcc.put("options",getDiagnosticsOptionsAsHTML(localeData, upsStatus));
      jsonResponse = diagnosticsapcc.toString();
      logger.debug("getDiagnosticsAsJSON response=" + jsonResponse);
      return jsonResponse;
   }
   
   /**
    * Option markup for the AJAX refresh, in the same order and with the same values as
    * addDiagnosticsControlLVP. Values are fixed keys, and labels come from the locale properties.
    */
   private String getDiagnosticsOptionsAsHTML(LocaleData localeData, IUPSStatus upsStatus)
   {
      // No null check here, unlike addDiagnosticsControlLVP. doPost has already called upsStatus
      // before it gets here.
      boolean isCalibrating = upsStatus.isInAgentHsmStatus(kUPS_CALIBRATING_STATE);
      boolean isSelfTesting = upsStatus.isInAgentHsmStatus(kUPS_SELFTEST_STATE);

      boolean enableSelfTest             = !isSelfTesting;
      
      StringBuffer html = new StringBuffer();
      
      html.append("<option selected=\"selected\" value=\"");
      html.append("Diagnostic.value.none");
      html.append("\">");
      html.append(localeData.getProperty("Diagnostic.value.none"));
      html.append("</option>");
  
      if(enableSelfTest)
      {
         html.append("<option value=\"");
         html.append("Diagnostic.value.selftest");
         html.append("\">");
         html.append(localeData.getProperty("Diagnostic.value.selftest"));
         html.append("</option>");
      }
      if(!isCalibrating)
      {
           html.append("<option value=\"");
           html.append("Diagnostic.value.runtime");
           html.append("\">");
           html.append(localeData.getProperty("Diagnostic.value.runtime"));
           html.append("</option>");
      }
      else
      {
         html.append("<option value=\"");
         html.append("Diagnostic.value.cancel");
         html.append("\">");
         html.append(localeData.getProperty("Diagnostic.value.cancel"));
         html.append("</option>");
      }
      html.append("<option value=\"");
      html.append("Diagnostic.value.testalarm");
      html.append("\">");
      html.append(localeData.getProperty("Diagnostic.value.testalarm"));
      html.append("</option>");
      return html.toString();
   }
   
   
}
