package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.Dialog;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.components.http.servlet.helper.SelectValueIntegerRange;
import com.meldevo.m11.components.http.servlet.helper.Value;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet is responsible for displaying "Shut Down Now" page
 * which provides refreshable status UI
 * and allows the user to initiate immediate OS shutdown.
 *
 */
public class ShutdownNowServlet extends PCBEServlet {

	private static Logger logger = LogManager.getLogger(ShutdownNowServlet.class);
	
	// Default shutdown delay in seconds, ie 5 minutes
    private static final int DEFAULT_SHUTDOWN_DELAY_SECS = 300;
    
    // Maximum shutdown delay in seconds, ie just under 15 min
    private static final int DEFAULT_SHUTDOWN_DELAY_MAX_SECS = 60 * 15 - 1;

    // Conversion constants
    private static final int SECONDS_PER_DAY =  24 * 60 * 60;
	private static final int SECONDS_PER_HOUR = 60 * 60;
	
	//Maximum number of days for default wakeup delay. This is restricted to two weeks
    private static final int MAX_DAYS_WAKEUP_DELAY = 14;
    
    // Extra delay in seconds added to every shutdown now request
    private static final int SHUTDOWN_NOW_DELAY_SECONDS = 5;

    // Form name and ID
	private static final String FORM_NAME = "shutdownnowform";
	
	private static final String TIME_UNIT_SEPARATOR = ":";
	
	// Parameter VALUES
	// These fields are used as both HTML form parameter names and IDs
	private static final String PARAM_UPS_TURNOFF     = "upsturnoff";
	private static final String PARAM_DELAY_DAYS      = "delayDays";
	private static final String PARAM_DELAY_HOURS     = "delayHours";
	private static final String PARAM_DELAY_MINUTES   = "delayMinutes";
	private static final String PARAM_START_MINUTES	  = "startMinutes";
	private static final String PARAM_START_SECONDS	  = "startSeconds";
		
	private static final String START_ID          = "start";
	private static final String CONFIRM_DIALOG_ID = "confirmDialog";
	private static final String DELAY_ID          = "delay";
	
	// Page attribute names
	public static final String ATTR_MIN_SHUTDOWN_DURATION_MINS = "minShutdownDurationMins";
	
	public static final String ATTR_MIN_SHUTDOWN_DURATION_ERROR = "resErrorShutdownDuration";
	
	private static final String ATTR_IS_SIMPLE_SIGNALING= "isSimpleSignaling";
	
	// Sleep time between this servlet POST HTTP request submition end ShutdownNow form update
	public static final long SHUTDOWN_NOW_SUBMIT_SLEEP = 2000; // 2 sec
		
	/**
	 * Default constructor allows specification of the context help topic.
	 */
	public ShutdownNowServlet() {
		super();
		setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_ShutdownNow");
	}
	
	/**
	 * Display the page - either the shutdown form or the pending shutdown status
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> hashtable, LocaleData localeData) throws ServletException, IOException {
	
		// Get all auto-wired data models
        IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        assert upsStatus != null;
		IUPSCapabilities upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		assert upsCaps != null;
	
		request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, upsCaps.isSimpleSignalling());
	
		if (!upsStatus.isCommunicationEstablished()) {
    		// Connection to UPS necessary 
    		request.setAttribute("commslost", true);
    		request.getRequestDispatcher("/error").forward(request, response);
    	}
    	else {
			// Get all auto-wired data models
			IShutdownHandler shutdownHandler = DataModelRegistry.getDataModel(IShutdownHandler.class);
			assert shutdownHandler != null;
			IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
			assert outletSystem != null;
			IOSShutdown osShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
			assert osShutdown != null;
			
			//  This page is used for two operations:
			//  - initiating a shutdown now request, eg the first time it is viewed, and
			//  - monitoring the status of a shutdown now request
			boolean monitorShutdown = true;
			ShutdownNow shutdownNow = null;
			if (shutdownHandler != null)
				shutdownNow = shutdownHandler.getShutdownNow();
			// ignore the shutdown now object if OS shutdown is unsupported
			if (osShutdown == null)
				shutdownNow = null;
			
			// check if the schedule is actually pending
			if (shutdownNow != null){
				int status = shutdownHandler.getShutdownStatus();
			
				// A stored ShutdownNow is shown as pending only while the handler reports one of
				// the two pending states. Otherwise the page falls back to the start form even
				// though a ShutdownNow object exists.
				monitorShutdown = (status == ShutdownState.ADMIN_SD_PEND.ordinal()) || (status == ShutdownState.EV_ADM_SD_PEND.ordinal());					
			}
	
			if (upsCaps.isBackUPS()) {
				response.sendRedirect(response.encodeRedirectURL("/status"));
			}
			else {
				// Reached only when the UPS is not a Back-UPS; a Back-UPS is redirected to the
				// status page and never gets this form.
				FormPage formPage = new FormPage(localeData, "ShutdownSystemNowHeader", FORM_NAME, "shutdownnowform", "/shutdownnow", "ShutdownSystemNowHeader");
				
				// the javascript file to include
				ArrayList<String> scriptSource = new ArrayList<String>();
				scriptSource.add("/js/shutdownnow.js");
				formPage.setScriptSource(scriptSource);
				
				// Both a stored request and a pending status are needed to show the status view
				// with its cancel button. In every other case the start form with its apply button
				// is shown.
				if ((shutdownNow != null) && monitorShutdown) {
					// previously saved instance of shutdown - show status information

					createShutdownStartInfo(localeData, formPage, shutdownNow);
					if (!upsCaps.isSimpleSignalling())
					{
						createUPSTurnOffInfo(localeData, formPage, shutdownNow);
						createWakeupDelayInfo(localeData, formPage, shutdownNow);
					}

					// and the buttons to support this
					Button button = new Button(localeData, "cancel", "CancelShutdownButton");
					formPage.getButtons().add(button);
					
					Dialog dialog = new Dialog(localeData, CONFIRM_DIALOG_ID, "ConfirmCancelShutdownTitle", "ConfirmCancelMessageSD");
					ArrayList<Button> dialogButtons = dialog.getButtons();
					button = new Button(localeData, "apply", "Yes");
					dialogButtons.add(button);
					button = new Button(localeData, "cancel", "No");
					dialogButtons.add(button);

					ArrayList<Dialog> dialogs = formPage.getDialogs();
					dialogs.add(dialog);
					
				}
				else {
					createShutdownStart(localeData, formPage);
					if (!upsCaps.isSimpleSignalling())
					{
						createUPSTurnOff(localeData, formPage);
						createWakeupDelay(localeData, formPage, outletSystem, upsCaps.isUPSLinkUPS());
					}
							
					Button button = new Button(localeData, "apply", "ButtonApply");
					formPage.getButtons().add(button);

					Dialog dialog = new Dialog(localeData, CONFIRM_DIALOG_ID, "ConfirmShutdownTitle", "ConfirmShutdownMessage");
					ArrayList<Button> dialogButtons = dialog.getButtons();
					button = new Button(localeData, "apply", "Yes");
					dialogButtons.add(button);
					button = new Button(localeData, "cancel", "No");
					dialogButtons.add(button);

					ArrayList<Dialog> dialogs = formPage.getDialogs();
					dialogs.add(dialog);
					
					
					// Stays zero if the outlet system throws, so the page then allows a shutdown
					// duration of zero minutes.
					int minimumTime = 0;
					// attempt to get the minimum turn on delay from
					// the outlet system
					try
					{
						// The smallest allowed duration is the longest turn-off delay among the
						// target outlets plus the OS shutdown delay. Both values are added in
						// seconds.
						minimumTime = outletSystem.getMaxTotalOffDelay(outletSystem.getTargetOutlets());
						if(osShutdown!=null)
						{
							 minimumTime+=osShutdown.getOSShutdownDelay();
						}
					}
					catch (DataModelException e)
					{
						// could not get it
						logger.error("Could not get minimum schedule duration from DM, leaving as default value (zero minutes)", e);
					}

					int timeInSeconds[];
					timeInSeconds = WebServerUtils.convertSecondsToMinutesAndSeconds(minimumTime);
					// Rounds the minimum up to whole minutes, so any leftover seconds cost one
					// more minute. For example, 150 s gives 2 min 30 s, which is shown as 3
					// minutes.
					if(timeInSeconds[1]>0)
					{
						timeInSeconds[0]++;
					}
					// The page attribute and the localized error message both use the same rounded
					// minute count.
					formPage.addAttribute(ATTR_MIN_SHUTDOWN_DURATION_MINS, Integer
							.valueOf(timeInSeconds[0]).toString());
										
					String resError = MessageFormat.format(localeData.getProperty("ErrorShutdownDuration"),
							Integer.valueOf(timeInSeconds[0]).toString());
					formPage.addAttribute(ATTR_MIN_SHUTDOWN_DURATION_ERROR, resError );
				}
				
				request.setAttribute("page", formPage);
				request.setAttribute("localeData", localeData);
				formPage.setBanner(this.getBanner(request, localeData));
				formPage.setMenus(this.getMenus(localeData));
				
				// The token set here must come back with the POST, because doPost answers 401 when
				// verifyFormToken fails.
				setFormToken(request);
				
				request.getRequestDispatcher("/jsp/formpage.jsp").forward(request, response);
			}
		}  // else
	}
	
	/**
	 * Initiate a shutdown now operation, or cancel it.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> hashtable, LocaleData localeData) throws ServletException, IOException {
    	
    	IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        assert upsStatus != null;
    	
        if (!upsStatus.isCommunicationEstablished()) {
    		// Connection to UPS necessary 
    		request.setAttribute("commslost", true);
    		request.getRequestDispatcher("/error").forward(request, response);
    	}
		else if (!verifyFormToken(request)) {
			// HTTP 401 Unauthorized
			// Used to indicate that the request requires user authentication
			// Used here to indicate that the Token is required
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
        else {
			// Get all auto-wired data models
			IShutdownHandler shutdownHandler = DataModelRegistry.getDataModel(IShutdownHandler.class);
			assert shutdownHandler != null;
			
			IUPSCapabilities upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
			assert upsCaps != null;
			
			IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
			assert outletSystem != null;
			
			if (!upsCaps.isSimpleSignalling())
			{
				// When the turn-off type parameter is present the POST starts a shutdown. When it
				// is absent the POST cancels the pending one.
				String arg2 = request.getParameter(PARAM_UPS_TURNOFF);

				if (arg2 != null)
				{
		        	// Start a shutdown now
	
	        		Integer shutoffType = InverterShutoffType.kUPSRemainsOff;
	        		int restartDelay = 0;
	        		
	        		// Shutdown delay is now always specified explicitly
	        		int shutdownDelay = getShutdownDelay(request);
					
					// Only the exact value "TurnOnType.delayed" reads the wakeup delay. Any other
					// value keeps the UPS off with a restart delay of 0.
					if ("TurnOnType.delayed".equals(arg2))
					{
						shutoffType = InverterShutoffType.kUPSRestartsAfterDelay;
						// Delayed to turn on are also explicitly specified
						restartDelay = getWakeupDelay(request);
					}
					ArrayList<Integer> targetGroups = outletSystem.getTargetOutlets();
					// When there are no target outlet groups, nothing is submitted and no error is
					// reported; the request still sleeps and redirects.
					if(targetGroups!=null)
					{
						// explicitly add the SHUTDOWN_NOW_DELAY to the requested shutdown delay
						ShutdownNow sn = new ShutdownNow(SHUTDOWN_NOW_DELAY_SECONDS + shutdownDelay, shutoffType, restartDelay,targetGroups );
						
						if (shutdownHandler != null)
						{
							try
							{
								// delegate to the shutdown handler
								shutdownHandler.handleShutdownNowSet(sn);
							}
							catch (DataModelException e)
							{	
								// A failure is only logged; the user is still redirected to the
								// form, which then shows the start view again.
								logger.error("IShutdownHandler.handleShutdownNowSet failed", e);
							}
						}
					}
				}
				else 
	        	{
	        		// no turn off type submitted - cancel
	        		// this request
	        		shutdownHandler.handleCancelShutdownNowSet();
	        	}
			} 
			else 
			{//simple signaling
				String startMinutes = request.getParameter(PARAM_START_MINUTES);
        		// In simple signaling mode, a missing start-minutes parameter marks the submit as
        		// a cancel request.
        		if (startMinutes == null)
        		{
        			// A submit without the start parameters is treated as a cancel request.
        			// cancel shutdown
        			shutdownHandler.handleCancelShutdownNowSet();

        		} else 
        		{
        			//create Shutdown request
        			ShutdownNow sn = new ShutdownNow(SHUTDOWN_NOW_DELAY_SECONDS + getShutdownDelay(request),InverterShutoffType.kUPSRemainsOff ,0 );        			
           			try
           			{
           				shutdownHandler.handleShutdownNowSet(sn);
           			}
           			catch (DataModelException e)
           			{	
           				logger.error("IShutdownHandler.handleShutdownNowSet failed", e);
           			}
        		}
			}
			
			//  sleep for 2 secs before redirecting back to the ShutdownNow form
			try {
				// Waits before the redirect so the follow-up GET can see the new or cancelled
				// request. An interrupt cuts the wait short and is otherwise ignored.
				Thread.sleep(SHUTDOWN_NOW_SUBMIT_SLEEP);  
			} catch (InterruptedException e) {
				//nothing to do...
			}
        	response.sendRedirect(response.encodeRedirectURL("/shutdownnow"));        	
	    }
    }
	
	/**
	 * Create body elements used in the start dialog page
	 * @param formPage
	 * @param localeData
	 */
	private void createShutdownStart(LocaleData localeData, FormPage formPage) {
		
		LabelValuePair labelValuePair = new LabelValuePair(localeData, START_ID, "BeginOSShutdown");
		labelValuePair.setSubHeader(localeData, "InitiateShutdownSubHeader");
		
		SelectValue selectValue;
		
		// The minutes list runs from 0 to MAX_DAYS_WAKEUP_DELAY (14) with 5 preselected; it reuses
		// the day limit as its upper bound.
		selectValue = createSelectValueIntegerRange(localeData, PARAM_START_MINUTES, null, 0, MAX_DAYS_WAKEUP_DELAY, SHUTDOWN_NOW_DELAY_SECONDS, false);
		assert selectValue != null;
		selectValue.setUnit(TIME_UNIT_SEPARATOR);
		ArrayList<Value> selectValues = labelValuePair.getValues();
		selectValues.add(selectValue);

		// The seconds list runs from 0 to 59 and starts at 0.
		selectValue = createSelectValueIntegerRange(localeData, PARAM_START_SECONDS, "PSShutdownNow.MinutesSeconds", 0, 59, 0, false);
		selectValues.add(selectValue);
		
		ArrayList<LabelValuePair> labelValuePairs = formPage.getLabelValuePairs();		
		labelValuePairs.add(labelValuePair);
	}

	/**
	 * Create body elements used in the Reboot section for LU models
	 * @param formPage
	 * @param localeData
	 */
	private void createUPSTurnOff(LocaleData localeData, FormPage formPage) {
		
		LabelValuePair labelValuePair;
		
		ArrayList<String> values = new ArrayList<String>();
		// The two option values must match the strings that doPost and createUPSTurnOffInfo
		// compare against.
		values.add("TurnOnType.delayed");
		values.add("TurnOnType.manual");
		
		labelValuePair = this.createLabelSelectValuePair(localeData, PARAM_UPS_TURNOFF, "UPSShutdownType",null, values, "TurnOnType.delayed", true );

		ArrayList<LabelValuePair> labelValuePairs = formPage.getLabelValuePairs();		
		labelValuePairs.add(labelValuePair);
	}
	
	/**
	 * Create body elements used in the Wake-up delay section for LU models
	 * @param formPage
	 * @param localeData
	 */
	private void createWakeupDelay(LocaleData localeData, FormPage formPage, IOutletSystem outletSystem, boolean luSupported) {
		
		LabelValuePair labelValuePair;
		SelectValue selectValue;				
		
		// Whole days are found by integer division, so a group limit below one day leaves only 0
		// days to choose. The result is capped at 14 days.
		int maxStayOffDuration = getStayOffDuration(outletSystem) / SECONDS_PER_DAY;
		// allowing 2 weeks wake up delay
		if(maxStayOffDuration > MAX_DAYS_WAKEUP_DELAY)
		{
		 maxStayOffDuration = MAX_DAYS_WAKEUP_DELAY;
		}
		labelValuePair = new LabelValuePair(localeData, DELAY_ID, "WakeupDelay");

		selectValue = createSelectValueIntegerRange(localeData, PARAM_DELAY_DAYS, null, 0, maxStayOffDuration, 0, false);
		assert selectValue != null;
		selectValue.setUnit(TIME_UNIT_SEPARATOR);
		ArrayList<Value> selectValues = labelValuePair.getValues();		
		selectValues.add(selectValue);
		
		selectValue = createSelectValueIntegerRange(localeData, PARAM_DELAY_HOURS, null, 0, 23, 0, false);
		assert selectValue != null;
		selectValue.setUnit(TIME_UNIT_SEPARATOR);
		selectValues.add(selectValue);
		
		
		selectValue = null;
		// For this model the minute list steps by 6 within 0 to 54, giving 0, 6, 12 and so on up
		// to 54. Other models offer every minute from 0 to 59.
		if(luSupported)
		{
			selectValue = createSelectValueIntegerRange(localeData, PARAM_DELAY_MINUTES, "WakeupDelay.units", 0, 54, 0, false);
			assert selectValue != null;
			((SelectValueIntegerRange)selectValue).setStepSize(6);
		}
		else
		{
			selectValue = createSelectValueIntegerRange(localeData, PARAM_DELAY_MINUTES, "WakeupDelay.units", 0, 59, 0, false);	
		}
		
		selectValues.add(selectValue);
		
		ArrayList<LabelValuePair> labelValuePairs = formPage.getLabelValuePairs();
		labelValuePairs.add(labelValuePair);
	}

	/**
	 * Create body elements for display of current shutdown status
	 * @param formPage
	 * @param localeData
	 */
	private void createShutdownStartInfo(LocaleData localeData, FormPage formPage, ShutdownNow shutdownNow) {
		
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, START_ID, "PendingShutdownTime.label", null, createShutdownTime(localeData, shutdownNow), false);	
		labelValuePair.setSubHeader(localeData, "ShutdownNowInProgressSubHeader");
		
		ArrayList<LabelValuePair> labelValuePairs = formPage.getLabelValuePairs();
		labelValuePairs.add(labelValuePair);
	}

	/**
	 * Create body elements for display of current shutdown type
	 * @param formPage
	 * @param localeData
	 */
	private void createUPSTurnOffInfo(LocaleData localeData, FormPage formPage, ShutdownNow shutdownNow) {
		
		LabelValuePair labelValuePair;
		

		Integer shutoffType = shutdownNow.getShutoffType();
		// Any shutoff type other than the two known ones is shown with the "ValueNotFound" label.
		String label = "ValueNotFound";

		if(InverterShutoffType.kUPSRemainsOff.equals(shutoffType))
		{
			label = "TurnOnType.manual";
		}
		else if(InverterShutoffType.kUPSRestartsAfterDelay.equals(shutoffType))
		{
			label = "TurnOnType.delayed";
		}
		
		labelValuePair = createLabelStringValuePair(localeData, PARAM_UPS_TURNOFF, "SelectedRebootTypeSD.label",null, label, true);
		
		ArrayList<LabelValuePair> labelValuePairs = formPage.getLabelValuePairs();		
		labelValuePairs.add(labelValuePair);		
	}
	
	/**
	 * Create body elements for display of current wakeup delay
	 * @param formPage
	 * @param localeData
	 */
	private void createWakeupDelayInfo(LocaleData localeData, FormPage formPage, ShutdownNow shutdownNow) {
		
		LabelValuePair labelValuePair;
		

		// The wakeup delay is listed only for the restart-after-delay type.
		if(shutdownNow.getShutoffType().equals(InverterShutoffType.kUPSRestartsAfterDelay))		
		{	
			labelValuePair = createLabelStringValuePair(localeData, DELAY_ID, "PendingSleepTime.label",null, getSleepTime(localeData, shutdownNow), false);
			
			ArrayList<LabelValuePair> labelValuePairs = formPage.getLabelValuePairs();		
			labelValuePairs.add(labelValuePair);
		}
	}

	/**
	 * Retrieve the shutdown time from the last shutdown request
	 */
	private String createShutdownTime(LocaleData localeData, ShutdownNow shutdownNow)
	{
		// get the resources locale
		Locale resLocale = localeData.getResourcesLocale();
		
		// and format
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, resLocale).format(new Date(shutdownNow.getShutdownTime()));
	}
	
	
	/**
	 * Retrieve the delay from a shutdown request
	 * UI explicitly manages this value as the user is making immediate choice
	 * @return delay in seconds
	 */
	private int getShutdownDelay(HttpServletRequest request)
	{
		
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		
		try
		{
			// ui supports only the minutes and seconds right now
			minutes = Integer.valueOf(request.getParameter(PARAM_START_MINUTES));
			seconds = Integer.valueOf(request.getParameter(PARAM_START_SECONDS));
		}
		catch (NumberFormatException nfe)
		{
			// fall back to the defaults
			// and log the thing...
			logger.error("Failed to read shutdown delay request parameters - using defaults",nfe);
			minutes = 0;
			seconds = 0;
		}
		

		// use a helper to get the seconds
		return getTimeInSeconds(days, hours, minutes, seconds);
	}
	
	/**
	 * Retrieve the delay from a shutdown request explicitly managed by UI
	 * @return delay in seconds
	 */
	private int getWakeupDelay(HttpServletRequest request)
	{
		
		int days = 0;
		int hours = 0;
		int minutes = 0;
		
		// value from model - explicitly managed via UI
		try
		{
			// If any one of the three fields fails to parse, all three are reset, so a single bad
			// field gives a restart delay of 0.
			days = Integer.valueOf(request.getParameter(PARAM_DELAY_DAYS));
			hours = Integer.valueOf(request.getParameter(PARAM_DELAY_HOURS));
			minutes = Integer.valueOf(request.getParameter(PARAM_DELAY_MINUTES));
		}
		catch (NumberFormatException nfe)
		{
			// fall back to the defaults
			// and log the thing...
			logger.error("Failed to read wakeup delay request parameters - using defaults",nfe);	
			days = 0;
			hours = 0;
			minutes = 0;
		}	
		
		// use a helper to get the seconds
		return getTimeInSeconds(days, hours, minutes, 0);
	}

	
	private int  getStayOffDuration(IOutletSystem outletSystem){
	
		ArrayList<ISwitchedOutletGroup> groups = outletSystem.getAllOutletGroups();
		// Starts at 14 days in seconds, so the result is the smallest group maximum but never more
		// than 14 days. With no groups it stays at 14 days.
		int stayOffDuration = MAX_DAYS_WAKEUP_DELAY * SECONDS_PER_DAY;
		for (ISwitchedOutletGroup group : groups)
		{
			int thisGroupMAxStayOffDuration = group.getMaxStayOffCountdown();
			if(thisGroupMAxStayOffDuration<stayOffDuration)
			{
				stayOffDuration = thisGroupMAxStayOffDuration;
			}
		}	
		return stayOffDuration;
	}
	
							
	/**
	 * Convert time as days/hours/minutes/seconds into seconds
	 */
	private int getTimeInSeconds(int days, int hours, int minutes, int seconds)
	{
		// The result is in seconds. For example, 1 day, 2 hours, 3 minutes and 4 seconds gives
		// 86400 + 7200 + 180 + 4 = 93784.
		return  seconds + (minutes * 60) + (hours * SECONDS_PER_HOUR) + (days * SECONDS_PER_DAY);
	}
	
	private String getSleepTime(LocaleData localeData, ShutdownNow shutdownNow)
	{		
		int duration = shutdownNow.getRestartDelay();		
		
		// The delay is split into days, hours and whole minutes; leftover seconds are dropped. For
		// example, 93784 s becomes 1, 2 and 3. These fill placeholders {0}, {1} and {2} of
		// SleepTimeTemplate.
		Integer durationInParts[] = new Integer[3];
		//Extract days, hours and minutes
		durationInParts[0] = duration / SECONDS_PER_DAY;
		duration -= durationInParts[0] * SECONDS_PER_DAY;
		durationInParts[1] = duration / SECONDS_PER_HOUR;		
		duration -= durationInParts[1] * SECONDS_PER_HOUR;
		durationInParts[2] = duration / 60;		
							
		return MessageFormat.format(localeData.getProperty("SleepTimeTemplate"), (Object[])durationInParts);
	}
}
