/*
 * Renders and saves the UPS shutdown settings page. doGet checks that the UPS link is up and reads
 * the PCBE settings, OS shutdown, outlet and scheduled-shutdown data models. It turns command-file
 * timings and outlet countdowns into hidden form inputs and request attributes, then forwards to
 * the JSP. doPost handles two servlet paths: one applies thresholds, the power-failure condition,
 * shutdown delays and the ShutdownStarting command-file registration, then redirects after a
 * pause; the other runs a chosen command file at once and answers with JSON. get and set go
 * through a static data source that SetDataSource must supply before any request reaches them.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.StringValue;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ExecuteNow;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.picard.CommandFileList;
import com.meldevo.m11.ds.services.picard.FlexEventList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Both handlers receive the submitted parameters as a Hashtable of String arrays plus the locale
 * data, and they share the command-file map built by getCommandFiles.
 */
public class ShutdownSettings extends PCBEServlet {

    private static Logger             logger              = Logger.getLogger(ShutdownSettings.class);

    /*constants used by JS, must be in sync with JSP*/
    private static final String FORM_NAME                 = "configureform";
    /**
     * Each prefix is expanded with the "_id", "_name" and "_class" suffixes, giving the three
     * identifiers of one hidden input that the page script reads back.
     */
    public static final String PREFIX_HIDDEN_INPUT_SD_SETTINGS                             = "shutdown_setting";
    public static final String PREFIX_HIDDEN_INPUT_OS_SD_DELAY            = "os_delay_setting";
    public static final String PREFIX_HIDDEN_INPUT_OS_SD_DURATION         = "os_duration_setting";
    public static final String PREFIX_HIDDEN_INPUT_PCBE_STAYOFF_DELAY     = "pcbe_stay_off_delay_setting";
    public static final String PREFIX_HIDDEN_INPUT_PCBE_TURNON_DELAY      = "pcbe_turn_on_delay_setting";
    public static final String PREFIX_HIDDEN_INPUT_MAX_SOG_TOFF_DELAY     = "max_sog_toff_delay_setting";
    public static final String PREFIX_HIDDEN_INPUT_MOG_TURNON_DELAY       = "mog_turn_on_delay_setting";
    
    /**
     * Form parameter keys read on POST. The two value_ keys must arrive with exactly one value, or
     * they are ignored.
     */
    private static final String kValueIdTimeOnBatteryThreshold          = "value_TimeOnBatteryThreshold";
    private static final String kValueIdLowRuntimeThreshold             = "value_LowRuntimeThreshold";
    /**
     * Attribute names under which doGet publishes each PowerFailureCondition's toString() form, so
     * the JSP can compare radio values against the enum's own strings.
     */
    private static final String kAttrShutdownNever                      = "ShutdownNever";
    private static final String kAttrShutdownImmediately                = "ShutdownImmediately";
    private static final String kAttrShutdownAfterTimeOnBattery         = "ShutdownAfterTimeOnBattery";
    private static final String kAttrShutdownAtRuntimeLimit             = "ShutdownAtRuntimeLimit";
    private static final String kValueIdShutdownSettingsRadioButton     = "value_shutdownSettingsRadioButtonGroup";
    
    private static final String PARAM_OS_SHUTDOWN_DELAY                 = "osShutdownDelay";
    private static final String PARAM_TURNOFF_SETTING_PCBE_OUTLET       = "turnOffCountdownSetting";
    private static final String PARAM_CMDFILE_SELECT                    = "cmdfile_select";  
    /**
     * Key for "no command file". getCommandFiles maps it to a localized label rather than a path,
     * and selecting it makes processShutdownDelays unregister any ShutdownStarting command file.
     */
    private static final String CMDFILE_KEY_NONE                        = "NONE"; 
    
    private static final String ATTR_CMDFILE_LIST                       = "cmdFilesListMap";
    private static final String ATTR_CMDFILE_SELECTED                   = "cmdFileSelected";
    private static final String ATTR_LOW_BATTERY_CMD_DURATION           = "lowBatteryCmdDuration";
    private static final String ATTR_TIME_ON_BATTERY_CMD_DURATION       = "timeOnBatteryCmdDuration";
    private static final String ATTR_POWER_FAILURE_CMD_DURATION         = "powerFailureCmdDuration";
    private static final String ATTR_MAX_CMD_DURATION                   = "maxCmdDuration";
    private static final String ATTR_TARGET_OUTLET_NAMES                = "targetOutletNames";
    private static final String ATTR_LOADSHED_ENABLED		            = "loadShedEnabled";
    private static final String ATTR_CMDFILES_DIR                       = "cmdFilesDir";
    /**
     * Subdirectory name appended to the data source's current directory to form the path shown on
     * the page.
     */
    private static final String CMDFILES_DIR                            = "cmdfiles";
    /**
     * Duration in seconds used for a new ShutdownStarting registration when no valid
     * osShutdownDelay value was posted (osDelay of -1).
     */
    private static final int kDefaultShutdownStartingEventCmdFileDuration = 60;
    private static final String ATTR_SCHEDULES = "schedules";
        
    /**
     * Static, so every servlet instance shares the one source assigned by SetDataSource.
     */
    private static IDataSource dataSource = null;

    public ShutdownSettings() {
        setHelpPageURL("/contexthelp?page=Shutdown.html#wp1046902");
    }

    
    public static void SetDataSource(IDataSource dataSource) {
        logger.debug("SetDataSource: " + dataSource);

        ShutdownSettings.dataSource = dataSource;
    }
    

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response, Hashtable<String, String[]> configParams,
            LocaleData localeData) throws ServletException, IOException {

        // Make sure there is connectivity to the UPS, if not redirect to
        // generic error page
        if (!((IUPSStatus) DataModelRegistry
                .getDataModel(IUPSStatus.class)).isCommunicationEstablished()) {
            request.setAttribute("commslost", true);
            request.getRequestDispatcher("/error")
                    .forward(request, response);
        }
        else {
            // Data models are fetched from the registry by interface class and cast. Each is used
            // only on the branch where the UPS link is up.
            IPCBESettings pcStatus = (IPCBESettings)DataModelRegistry.getDataModel(IPCBESettings.class);
            IOSShutdown os = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
            IOutletSystem outlet = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class);
            IScheduledShutdownMonitor sch = (IScheduledShutdownMonitor)DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);

            FormPage page = new FormPage(localeData,
                    "ShutdownSettings.TitleOfPage", FORM_NAME, null,
                    "/shutdownsettings", "ShutdownSettings.Header");

            page.setBanner(getBanner(request, localeData));
            // The wizard variant suppresses the menus and instead prefixes the header with the
            // wizard header, for example "<wizard header> - <settings header>".
            if (!isWizardPageRequest(configParams)) {
                // only display menu when not using wizard
                page.setMenus(getMenus(localeData));
            }
            else {
                page.setHeader(localeData.getProperty("ShutdownWizard.Header")
                        + " - "
                        + localeData.getProperty("ShutdownSettings.Header"));
            }
            // Builds "<current directory><separator>cmdfiles" and then canonicalizes it, which
            // resolves "..". If canonicalization throws, the error is logged and the uncanonical
            // string is kept.
            String cmdFilesDir = (String)get(CurrentDirectory.kOid) + File.separator + ShutdownSettings.CMDFILES_DIR;
            // normalize the path (remove "..")
            try{
                File file = new File(cmdFilesDir);
                if(file != null){
                    cmdFilesDir = file.getCanonicalPath();
                }
            }
            catch (Exception e) {
                logger.error(e);
            }
            request.setAttribute(ATTR_CMDFILES_DIR, cmdFilesDir);

            // add form settings to be saved with the configureform
            StringValue hiddenSet = new StringValue();
            // The current power-failure condition goes into a hidden input, so the page script
            // knows the saved choice independently of the radio buttons.
            hiddenSet.setValue(pcStatus.getPowerFailureConditionString());
            createHiddenInputValue(page, PREFIX_HIDDEN_INPUT_SD_SETTINGS+"_id", PREFIX_HIDDEN_INPUT_SD_SETTINGS+"_name", hiddenSet, PREFIX_HIDDEN_INPUT_SD_SETTINGS+"_class");
            createHiddenPcbeOutletGroupParameters(request, page, outlet, os);

            request.setAttribute("page", page);

            Button apply = new Button(localeData, "apply", "ButtonApply");
            page.getButtons().add(apply);

            request.setAttribute(kAttrShutdownImmediately,
                    IPCBESettings.PowerFailureCondition.IMMEDIATELY.toString());

            request.setAttribute(kAttrShutdownAfterTimeOnBattery,
                    IPCBESettings.PowerFailureCondition.TIMED.toString());

            request.setAttribute(kAttrShutdownAtRuntimeLimit,
                    IPCBESettings.PowerFailureCondition.RUNTIMELIMIT.toString());

            request.setAttribute(kAttrShutdownNever,
                    IPCBESettings.PowerFailureCondition.NEVER.toString());

            // command files
            Map<String, String> cmdFilesList = getCommandFiles(localeData);      
            // The displayed selection is the file name after the last separator. For example,
            // "/opt/app/cmdfiles/off.sh" yields "off.sh"; a path with no separator gives
            // lastIndexOf -1, so the whole path is kept. If that name is not in the list, it is
            // added so the dropdown can still show the current registration.
            String cmdFileSelected = CMDFILE_KEY_NONE;
            CommandFile cmdFile = os.getShutdownStartingCommandFile();
            if(cmdFile != null) {
              String cmdFilePath = cmdFile.getPath();
              if(cmdFilePath != null) {
                cmdFileSelected = cmdFilePath.substring(cmdFilePath.lastIndexOf(File.separatorChar) + 1, cmdFilePath.length());  
                if(cmdFilesList.get(cmdFileSelected) == null) {
                  cmdFilesList.put(cmdFileSelected, cmdFilePath); //make sure current cmdfile is included in List
                }
              }              
            }
            request.setAttribute(ATTR_CMDFILE_SELECTED, cmdFileSelected);
            request.setAttribute(ATTR_CMDFILE_LIST, cmdFilesList);  

            //scheduled shutdown 
            request.setAttribute(ATTR_SCHEDULES, sch.getScheduleShutdown().getEnable());
 
            //localized string in JS
            request.setAttribute("localeData", localeData);
	        request.setAttribute("wizard", isWizardPageRequest(configParams));

            request.setAttribute("pageAfterWizard", getPageAfterWizard());

            // Issues the form token that the /shutdownsettings POST checks with verifyFormToken.
            setFormToken(request);

            request.getRequestDispatcher("/jsp/shutdownsettings.jsp")
                    .forward(request, response);
        }
    }
    
    /**
     * Does nothing but log when either model is null. Otherwise it writes five hidden inputs (OS
     * delay, PCBE stay-off and turn-on countdowns, max SOG turn-off delay, MOG turn-on delay) and
     * the command-duration, target-name and load-shed attributes. Each duration is initial delay
     * plus periodic interval, and 0 when no command file exists.
     */
    private void createHiddenPcbeOutletGroupParameters(HttpServletRequest request, FormPage page, IOutletSystem outlet, IOSShutdown os){
      if(os != null && outlet != null){
        //initial delay + period
        int osDelay = 0;
        // For example, a command file with an initial delay of 30 and a periodic interval of 60
        // gives osDelay 90.
        CommandFile largestCommandFile = os.getLargestCommandFileDuration(true);
        if(largestCommandFile != null) {
          osDelay = largestCommandFile.getInitialDelay() + largestCommandFile.getPeriodicInterval();        
        }
        
        int maxCmdDuration = 0;
        // maxCmdDuration is the largest command-file duration among these four events only
        // (ShutdownStarting, LowBattery, PowerFailed, TimeOnBatteryThresholdExceeded), which may
        // differ from osDelay above.
        Vector eventsCovered = new Vector();
        eventsCovered.add(ShutdownStarting.kOid);
        eventsCovered.add(LowBattery.kOid);
        eventsCovered.add(PowerFailed.kOid);
        eventsCovered.add(TimeOnBatteryThresholdExceeded.kOid);
        largestCommandFile = os.getLargestCommandFileDuration(eventsCovered);
        if(largestCommandFile != null) {
          maxCmdDuration = largestCommandFile.getInitialDelay() + largestCommandFile.getPeriodicInterval();        
        }
        
        int turnOffCountdownSetting = 0;
        int turnOnCountdownSetting = 0;
        int maxSogToffDelay = 0;
        int mogTurnOnDelay = 0;
        //PCBE target outlet group
        ISwitchedOutletGroup group = outlet.getPCBEOutletGroup();
        // Without a PCBE group, all four countdown values stay 0.
        if(group != null){
          turnOffCountdownSetting = group.getStayOffCountdownSetting();
          turnOnCountdownSetting = group.getTurnOnCountdownSetting();
          //MOG
          ISwitchedOutletGroup mog = outlet.getMainOutletGroup();
          if(mog != null){
            // At most one of the two MOG values is filled. If the PCBE group is itself the main
            // group, the maximum SOG turn-off delay is used; otherwise, if the main group is a
            // target, its turn-on countdown is used.
            if( group.isMainOutlet()){
              maxSogToffDelay = outlet.getMaxSogTurnOffDelay();
            }else if( mog.isTargetOutlet()){
              mogTurnOnDelay = mog.getTurnOnCountdownSetting();
            }
          }       
        }else{
          logger.debug("unable to retrieve pcbe outlet group info.");
        }  
        
        // Values are written as decimal strings. A 0 here can mean either a real zero setting or
        // missing data.
        StringValue hiddenSet = new StringValue();
        hiddenSet.setValue(Integer.toString(osDelay));
        createHiddenInputValue(page, PREFIX_HIDDEN_INPUT_OS_SD_DELAY + "_id", PREFIX_HIDDEN_INPUT_OS_SD_DELAY + "_name", hiddenSet, PREFIX_HIDDEN_INPUT_OS_SD_DELAY + "_class");
        StringValue hiddenSetStayOffDelay = new StringValue();
        hiddenSetStayOffDelay.setValue(Integer.toString(turnOffCountdownSetting));
        createHiddenInputValue(page, PREFIX_HIDDEN_INPUT_PCBE_STAYOFF_DELAY + "_id", PREFIX_HIDDEN_INPUT_PCBE_STAYOFF_DELAY + "_name", hiddenSetStayOffDelay, PREFIX_HIDDEN_INPUT_PCBE_STAYOFF_DELAY+"_class");
        StringValue hiddenSetTurnOnDelay = new StringValue();
        hiddenSetTurnOnDelay.setValue(Integer.toString(turnOnCountdownSetting));
        createHiddenInputValue(page, PREFIX_HIDDEN_INPUT_PCBE_TURNON_DELAY + "_id", PREFIX_HIDDEN_INPUT_PCBE_TURNON_DELAY + "_name", hiddenSetTurnOnDelay, PREFIX_HIDDEN_INPUT_PCBE_TURNON_DELAY+"_class");
        StringValue hiddenSetMaxSogToffDelay = new StringValue();
        hiddenSetMaxSogToffDelay.setValue(Integer.toString(maxSogToffDelay));
        createHiddenInputValue(page, PREFIX_HIDDEN_INPUT_MAX_SOG_TOFF_DELAY + "_id", PREFIX_HIDDEN_INPUT_MAX_SOG_TOFF_DELAY + "_name", hiddenSetMaxSogToffDelay, PREFIX_HIDDEN_INPUT_MAX_SOG_TOFF_DELAY+"_class");
        StringValue hiddenSetMogTurnOnDelay = new StringValue();
        hiddenSetMogTurnOnDelay.setValue(Integer.toString(mogTurnOnDelay));
        createHiddenInputValue(page, PREFIX_HIDDEN_INPUT_MOG_TURNON_DELAY + "_id", PREFIX_HIDDEN_INPUT_MOG_TURNON_DELAY + "_name", hiddenSetMogTurnOnDelay, PREFIX_HIDDEN_INPUT_MOG_TURNON_DELAY+"_class");

        // Same initial-plus-periodic sum per event. The shared variable is reset to 0 before each
        // lookup, so an event without a file cannot inherit the previous event's value.
        int commandDuration = 0;
        CommandFile cmdFile = os.getCommandFile(LowBattery.kOid);
        if(cmdFile != null){
          commandDuration = cmdFile.getInitialDelay() + cmdFile.getPeriodicInterval();
        }
        int lowBatteryCmdDuration = commandDuration;
        
        commandDuration = 0;
        cmdFile = os.getCommandFile(PowerFailed.kOid);
        if(cmdFile != null){
          commandDuration = cmdFile.getInitialDelay() + cmdFile.getPeriodicInterval();
        }
        int powerFailCmdDuration = commandDuration;
        
        commandDuration = 0;
        cmdFile = os.getCommandFile(TimeOnBatteryThresholdExceeded.kOid);
        if(cmdFile != null){
          commandDuration = cmdFile.getInitialDelay() + cmdFile.getPeriodicInterval();
        }
        int timeOnBatteryCmdDuration = commandDuration;
        
        request.setAttribute(ATTR_LOW_BATTERY_CMD_DURATION, lowBatteryCmdDuration);
        request.setAttribute(ATTR_POWER_FAILURE_CMD_DURATION, powerFailCmdDuration);
        request.setAttribute(ATTR_TIME_ON_BATTERY_CMD_DURATION, timeOnBatteryCmdDuration);
        request.setAttribute(ATTR_MAX_CMD_DURATION, maxCmdDuration);
        
        // Any target group with runtime-remaining or time-on-battery shedding enabled sets
        // loadShedEnabled, including the PCBE group. Only non-PCBE groups contribute names, using
        // the label when the name is blank. flag keeps a separator off the first name, so two
        // groups give "Rack A, Rack B".
        ArrayList<ISwitchedOutletGroup> groups = outlet.getTargetOutletGroups();
        StringBuffer targetNames = new StringBuffer();
        boolean loadShedEnabled = false;
        boolean flag = true;
        for(ISwitchedOutletGroup og : groups){
          if(og.isRunTimeRemaining_enabled() || og.isTimeOnBattery_enabled()){
            loadShedEnabled = true;
          }
          
          if(!og.ispcbeOutlet()){
            String name = og.getOutletName();
            if(name == null || name.trim().length() == 0){
              name = og.getOutletLabel();
            }
            if(!flag){
              targetNames.append(", ");
            }else{
              flag = false;
            }
            targetNames.append(name);
          }
        }
        
        request.setAttribute(ATTR_TARGET_OUTLET_NAMES, targetNames.toString());
        // The attribute is set only when true, so the JSP sees it as absent otherwise.
        if(loadShedEnabled){
          request.setAttribute(ATTR_LOADSHED_ENABLED, loadShedEnabled);
        }
      }else{
        logger.info("ShutdownSettings page - unable to populate PCBE params, null passed in");
      }      
    }

    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response, Hashtable<String, String[]> configParams,
            LocaleData localeData) throws ServletException, IOException {

        // Dispatch is by the end of the servlet path. Any path other than the two handled here
        // gets 501.
        if(request.getServletPath().endsWith("/shutdownsettings")) { //process shutdown settings
            
            // Make sure there is connectivity to the UPS, if not redirect to
            // generic error page
            if (!((IUPSStatus) DataModelRegistry
                    .getDataModel(IUPSStatus.class)).isCommunicationEstablished()) {
                request.setAttribute("commslost", true);
                request.getRequestDispatcher("/error")
                        .forward(request, response);
            }else{
                // Check for Form token, for doing request forgery protections
                if (!verifyFormToken(request)) {
                    // A missing or mismatched form token returns 401 and applies nothing.
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
                else {
                    //if in wizard mode, the next page would not be applied yet, we need to do it now
                    boolean updateData = true;
                    // An unchanged wizard page skips all updates but still gets the redirect and
                    // pause below.
                    if (isWizardPageRequest(configParams)
                          && !(isWizardPageDirty(configParams)) ) {
                      //no change in settings, ignore update
                      updateData = false;
                    }
                    if(updateData){
                        // Retrieve properties to set
                        IBatterySystem bs = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
                        IPCBESettings pcStatusimpl = (IPCBESettings)DataModelRegistry.getDataModel(IPCBESettings.class);
                        IOSShutdown osObj = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
                        IOutletSystem outlet = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class);
   
                        // process the two editable text boxes
                        processTimeOnBatteryThresholdValue(configParams, bs);
                        // Order: both battery thresholds, then the power-failure radio choice,
                        // then the delays and command-file registration. A NumberFormatException
                        // from a threshold parse propagates out of doPost before the later steps
                        // run.
                        processLowRuntimeThresholdValue(configParams, bs);
                        
                        //process radio buttons
                        processShutdownSettingsRadioButton(configParams, pcStatusimpl);
                        // Receives localeData so it can rebuild the same command-file map that the
                        // GET page offered.
                        processShutdownDelays(configParams, localeData, outlet, osObj, pcStatusimpl);
                        
                    }
                    // Outside the wizard, the user returns to this page. In the wizard, the apply
                    // button leads to /status, and any other submit goes to /config?page=3.
                    String sRedirect=response.encodeRedirectURL("/shutdownsettings");
                    if (isWizardPageRequest(configParams)) {
                      if (request.getParameter("apply") != null) {
                        sRedirect=response.encodeRedirectURL("/status");
                      } 
                      else
                      {
                        sRedirect=response.encodeRedirectURL("/config?page=3");
                      }
                    }
                    
                    try 
                    {
                      // Holds the request thread for 2.5 seconds before redirecting. An interrupt
                      // is swallowed and the redirect is still sent.
                      Thread.sleep( 2500 );
                    }
                    catch ( InterruptedException ignored ) 
                    {
                    }
                                        
                    // after all this, we are done. redirect the user
                    response.sendRedirect(sRedirect);
                }
            }
            
        } 
        else if( request.getServletPath().endsWith("/shutdownsettingscmdfiletest")) { //process cmdfile test          
            // Check for Form token, for doing request forgery protections
            if (!verifyFormToken(request, false)) {
                // Token failure on the test endpoint also returns 401, with no command run.
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }else{
                processCommandFileTest(request, response, configParams, localeData);                             
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }
    
    /**
     * Looks up the posted cmdfile_select key in the current command-file map and passes the mapped
     * value to ExecuteNow. On success it returns JSON such as
     * {"cmdfile":"/opt/app/cmdfiles/off.sh"}. An unknown key or a failed set returns 500.
     */
    private void processCommandFileTest(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Hashtable<String, String[]> configParams,
                                        LocaleData localeData)
           throws IOException{
        
    	Map<String, String> cmdFilesList = getCommandFiles(localeData);
    	String[] value = (String[])configParams.get(PARAM_CMDFILE_SELECT);
    	String path = (String)cmdFilesList.get(value[0]);
    	if(path != null){
    	  //execute now
    	  if(!set(ExecuteNow.kOid, path)){
            logger.error("Test execution failed: " + path);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	  } else {
            //report result back
            JSONObject status = new JSONObject();
            status.put("cmdfile", path);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(status);
            out.flush();
    	  }
    	} else {
    	  logger.error("Test execution failed: " + value[0] + " does not exist");
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}    	
    }
    
    /**
     * Accepts the posted radio value only when PowerFailureCondition.getByName yields something
     * other than INVALID. Otherwise the stored condition is left untouched. Null arguments are
     * only logged.
     */
    private void processShutdownSettingsRadioButton(Hashtable<String, String[]> configParams, IPCBESettings pcStatus){
        
        if(configParams != null && pcStatus != null){
            if(configParams.containsKey(kValueIdShutdownSettingsRadioButton)){
                String newValue = WebServerUtils.getRadioButtonGroupValue(configParams, kValueIdShutdownSettingsRadioButton);
                if(newValue != null){
                    IPCBESettings.PowerFailureCondition newPowerFailCond = IPCBESettings.PowerFailureCondition.getByName(newValue);
                    
                    IPCBESettings.PowerFailureCondition currentPowerFailCond = pcStatus.getPowerFailureCondition();
                    if(newPowerFailCond != IPCBESettings.PowerFailureCondition.INVALID){
                        pcStatus.setPowerFailureCondition(newPowerFailCond);
                    }
                }
            }
        }else{
          logger.info("processShutdownSettingsRadioButton() - null passed in");
        }
    }

    /**
     * Reconciles the ShutdownStarting command-file registration and the OS shutdown delay and
     * duration with the posted osShutdownDelay, cmdfile_select and turnOffCountdownSetting values.
     * Entry values are captured first; in particular, scfLargest is read before any registration
     * change here.
     */
    private void processShutdownDelays(Hashtable<String, String[]> configParams, LocaleData localeData, IOutletSystem outlet, IOSShutdown os, IPCBESettings pcStatus){
    	String[] value2 = (String[])configParams.get(PARAM_OS_SHUTDOWN_DELAY);
        String[] value3 = (String[])configParams.get(PARAM_TURNOFF_SETTING_PCBE_OUTLET);
    	CommandFile scfLargest =  os.getLargestCommandFileDuration(true);
    	ISwitchedOutletGroup pcbeOutletObj = outlet.getPCBEOutletGroup();


    	int osShutdownDelay = os.getOSShutdownDelay();
    	// The PCBE outlet's turn-off countdown at entry, or 0 without a PCBE group, is the
    	// baseline compared with the posted duration.
    	int osDurationOnEntry = pcbeOutletObj != null ? pcbeOutletObj.getTurnOffCountdownSetting() : 0;

        int shutdownStartingDuration = os.getShutdownEventCmdFileDuration();
        int osShutdownDelayOnEntry = 0;

    	int osDelay = 0;
    	int durationSetting = 0;

    	// osDelay becomes the parsed value, -1 when the parameter is absent, or 0 when it is not a
    	// number. Only the -1 case is later replaced by the 60-second default, and only on the
    	// registration path.
    	try{
    		//osShutdownDelay
        	if(value2 != null && value2.length > 0){
        		osDelay = Integer.parseInt(value2[0]);
        	}else{
        		osDelay = -1;
        	}
    	}catch (NumberFormatException e) {
    		osDelay = 0;
        }

    	Map<String, String> cmdFilesList = getCommandFiles(localeData);
    	CommandFile shutdownStartingCmdFile = os.getShutdownStartingCommandFile();
        String[] value = (String[])configParams.get(PARAM_CMDFILE_SELECT);
    	boolean enableShutdownStartingCommandFile = true;
        // The command file is treated as disabled when the selection is missing, empty or the NONE
        // key.
        if(value == null || value.length <= 0 || value[0].equals(CMDFILE_KEY_NONE)) {
          enableShutdownStartingCommandFile = false;
        }
        
        //register shutdown starting command file (as well as removal)
        if(shutdownStartingCmdFile != null && !enableShutdownStartingCommandFile) { //command file disbaled
          if(!set(UnRegisterCommandToExecute.kOid, shutdownStartingCmdFile)){
            logger.error("failed to unregister command file for ShutdownStarting event");
          }       
        }else if( enableShutdownStartingCommandFile &&
                (shutdownStartingCmdFile == null || shutdownStartingCmdFile.getPath() == null ||
                 !shutdownStartingCmdFile.getPath().endsWith(value[0]) || 
                 shutdownStartingDuration != osDelay)) {
          //enabled
          String path = (String)cmdFilesList.get(value[0]);
          if(path == null && (shutdownStartingCmdFile != null)) {
            String scf = shutdownStartingCmdFile.getPath();
            if(scf != null && scf.endsWith(value[0])) {
              path = scf; //use the current path
            }
          }
          if(osDelay < 0) { //pass in invalid OS Delay
              logger.error("Invalid shutdown starting cmd file duration, defaulting to " + kDefaultShutdownStartingEventCmdFileDuration + " secs");
              osDelay = kDefaultShutdownStartingEventCmdFileDuration;
          }
          // Built for the ShutdownStarting event, with osDelay (never negative at this point) as
          // its duration argument.
          CommandFile shutdownStartingCmdFileNew = new CommandFile(path, ShutdownStarting.kOid, 0, osDelay);
          if(!set(RegisterCommandToExecute.kOid, shutdownStartingCmdFileNew)){
            logger.error("failed to register command file for ShutdownStarting event");
          } 
        }
        
        //check again if parameter is at the right value
        //osShutdownDelay
    	if(enableShutdownStartingCommandFile) {
    	    // Chooses the larger of the entry-time largest command-file duration (-1 if none) and
    	    // osDelay. For example, largest 120 and osDelay 90 give 120, while osDelay 180 gives
    	    // 180. It is written only if it differs from the current OS shutdown delay, and a
    	    // DataModelException there is logged only.
    	    int delay = scfLargest != null ? scfLargest.getInitialDelay() + scfLargest.getPeriodicInterval() : -1;
    	    if(osDelay > delay) {
    	      delay = osDelay;
    	    }
    	    if(delay != osShutdownDelay) {
    	      logger.debug("set OSShutdownDelay value to " + delay);
    	        try {
    	            os.setOSShutdownDelay(delay);
    	            osShutdownDelayOnEntry = delay;
    	        } catch (DataModelException e) {
    	          logger.info("unable to set OS Shutdown delay to: " + delay);
    	        }    	        
    	    }
    	}
    	//setOSShutdownDuration
        if(value3 != null && value3.length > 0){
    		// Written only when it differs from the PCBE turn-off countdown read at entry. A
    		// non-numeric value throws NumberFormatException out of this method.
    		int delay = Integer.parseInt(value3[0]);
    		if(delay != osDurationOnEntry){
    			logger.debug("set setOSShutdownDuration value to " + delay);
    			os.setOSShutdownDuration(delay);
    			durationSetting = delay;
    		}
    	}
    }
    
    /**
     * Reads exactly one posted value. Integer.parseInt failures propagate, and the threshold is
     * written only when it differs from the current value.
     */
    private void processTimeOnBatteryThresholdValue(Hashtable<String, String[]> configParams, IBatterySystem bs){
        
        if(configParams != null && bs != null){
            String[] values = (String[])configParams.get(kValueIdTimeOnBatteryThreshold);
            if ((values != null) && (values.length == 1)) {
                int newValue = Integer.parseInt(values[0]);
                // compare to current value
                if(bs.getTimeOnBatteryThreshold().intValue() != newValue){
                    // Set Time On Battery Threshold
                    bs.setTimeOnBatteryThreshold(newValue);
                }
            }
        }else{
          logger.info("processTimeOnBatteryThresholdValue() - null passed in");
        }
    }
    
    /**
     * Same single-value, compare-then-write rule as the time-on-battery threshold, applied to the
     * low-runtime warning setting.
     */
    private void processLowRuntimeThresholdValue(Hashtable<String, String[]> configParams, IBatterySystem bs){
        
        if(configParams != null && bs != null){
            String[] values = (String[])configParams.get(kValueIdLowRuntimeThreshold);

            if ((values != null) && (values.length == 1)) {
                int newValue = Integer.parseInt(values[0]);
                // compare to current value
                if(bs.getLowRuntimeWarningSetting().intValue() != newValue){
                    // Set Low Runtime Threshold
                    bs.setLowRuntimeWarningSetting(newValue);
                }
            }
        }else{
          logger.info("processLowRuntimeThresholdValue() - null passed in");
        }
    }
    
    /**
     * Returns the FlexEventList value when it is a Hashtable, and null for any other type or a
     * failed read.
     */
    private Hashtable getEvents(){
        Hashtable result = null;
        Object obj = get(FlexEventList.kOid);
        if(obj instanceof Hashtable){
            result = (Hashtable)obj;
        }
        
        return result;
    }
    
    /**
     * Maps each file name (text after the last separator) to its full path in a TreeMap, so keys
     * iterate in sorted order, plus NONE mapped to its localized label. A null list from the data
     * source yields only the NONE entry. When two paths share a name, the later one wins, so
     * "/a/x.sh" then "/b/x.sh" leaves x.sh mapped to "/b/x.sh".
     */
    private Map<String, String> getCommandFiles(LocaleData localeData){
      Vector<String> files = (Vector<String>)get(CommandFileList.kOid);
      if(files == null) {
        files = new Vector<String>();
      }         
      Map cmdFilesMap = new TreeMap<String, String>();     
      cmdFilesMap.put(CMDFILE_KEY_NONE, localeData.getProperty("ShutdownSettings.CommandFileNoneSelected"));
      for(String file : files) {
        String key = file.substring(file.lastIndexOf(File.separatorChar) + 1, file.length());
        cmdFilesMap.put(key, file);
      }

      return cmdFilesMap;
    }
    
    
    /**
     * A null oid returns null without touching the data source. InvalidObjectId and Communication
     * exceptions are logged and also give null, so callers cannot tell a failure from a stored
     * null.
     */
    public Object get(ObjectId oid) {

        Object result = null;
        if(null == oid){
            return result;
        }
        
        try {
            result = dataSource.get(oid).getValue();
        } catch (InvalidObjectIdException ioie) {
            String msg = "getObject: InvalidObjectIdException - " + oid.toString();
            logger.error(msg);
        } catch (CommunicationException e) {
            String msg = "getObject: CommunicationException - " + oid.toString();
            logger.error(msg);
        }
        
        return result;
    }
    
    /**
     * Returns the data source's wasSuccessful flag. It returns false for a null oid and for every
     * exception, including unexpected ones; those are logged together with the value's toString().
     */
    public boolean set(ObjectId oid, Object obj) {

        boolean result = false;
        if(null == oid){
            return result;
        }
        
        try {
            result = dataSource.set(oid, obj).wasSuccessful();
        } catch (InvalidValueException ive) {
            String msg = "setObject: InvalidValueException - " + oid.toString();
            logger.error(msg);
        } catch (InvalidObjectIdException ioie) {
            String msg = "setObject: InvalidObjectIdException - " + oid.toString();
            logger.error(msg);
        } catch (CommunicationException ce) {
            String msg = "setObject: CommunicationException - " + oid.toString();
            logger.error(msg);
        } catch (Exception e){
            String msg = "setObject: " + e.toString() + " OID: " + oid.toString()+ " ,VALUE: " + obj.toString();
            logger.error(msg);
        }

        return result;
    }
}
