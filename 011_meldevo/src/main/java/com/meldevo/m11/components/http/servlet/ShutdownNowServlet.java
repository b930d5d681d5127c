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
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/************************************************************************
 * The servlet for the shutdown now control page.	                                            	
 ***********************************************************************/
public class ShutdownNowServlet extends PCBEServlet
{
	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(ShutdownNowServlet.class);
	
	private static final int DEFAULT_SHUTDOWN_DELAY_SECS = 300;
	
	private static final int DEFAULT_SHUTDOWN_DELAY_MAX_SECS = 899;
	
	/** Number of seconds in a day */
	private static final int SECONDS_PER_DAY = 60 * 60 * 24;
	
	/** Number of seconds in an hour */
	private static final int SECONDS_PER_HOUR = 60 * 60;	
	
	/** When setting the wakeup delay, days can be entered - this figure sets the limit */
	private static final int MAX_DAYS_WAKEUP_DELAY = 14;	
	
	/** The form name */
	private static final String FORM_NAME = "shutdownnowform";
	
	/** The separator to use between time units */
	private static final String TIME_UNIT_SEPARATOR = ":"; 	
	
	/** The name of the ups turnoff parameter */
	private static final String PARAM_UPS_TURNOFF = "upsturnoff";

	/** The number of days delay to wake up */
	private static final String PARAM_DELAY_DAYS = "delayDays";
	
	/** The number of hours delay to wake up */
	private static final String PARAM_DELAY_HOURS = "delayHours";
	
	/** The number of minutes delay to wake up */
	private static final String PARAM_DELAY_MINUTES = "delayMinutes";	
	
	/** The number of minute delay before shutdown starts */
	private static final String PARAM_START_MINUTES = "startMinutes";
	
	/** The number of seconds delay before shutdown starts */	
	private static final String PARAM_START_SECONDS = "startSeconds";	
	
	/** Identifier for the start button */
	private static final String START_ID = "start";
	
	/** Identifier for the confirmation dialog */
	private static final String CONFIRM_DIALOG_ID = "confirmDialog";
	
	/** Identifier for the delay setting. */
	private static final String DELAY_ID = "delay";	
	
	/** 
	 * The ID for the EL expression for the minimum duration of the shutdown
	 * in minutes.
	 */
	public static final String ATTR_MIN_SHUTDOWN_DURATION_MINS = "minShutdownDurationMins";	
	
	/** 
	 * The ID for the EL expression for the error string when the 
	 * shutdown duration is too short.
	 */	
	public static final String ATTR_MIN_SHUTDOWN_DURATION_ERROR = "resErrorShutdownDuration";	
	
	/** The delay period after a shutdown now submission before redirecting */
	public static final long SHUTDOWN_NOW_SUBMIT_SLEEP = 2 * 1000;

	/**
	 * Initialises the servlet.
	 */	
	public ShutdownNowServlet()
	{    
		setHelpPageURL("/contexthelp?page=Shutdown.html#wp1053560");
	}
	
	/**
	 * Called by the server (via the service method) to allow the servlet to
	 * respond to a GET request.
	 * 
	 * @param request
	 *            an HttpServletRequest object that contains the request the
	 *            client has made of the servlet
	 * 
	 * @param response
	 *            an HttpServletResponse object that contains the response the
	 *            servlet sends to the client
	 * 
	 * @param params
	 *            the parameters from the request
	 * 
	 * @param localeData
	 *            the data for the same
	 * 
	 * @throws IOException
	 *             if a input or output error is detected when the servlet
	 *             handles the GET request
	 * 
	 * @throws ServletException
	 *             if the request for the GET cannot be handled
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response, 
				          Hashtable<String, String[]> params, LocaleData localeData)
	                  throws ServletException, IOException
	{
		//are we in a comms lost
		IUPSStatus upsStatus	= (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
		if(!upsStatus.isCommunicationEstablished())
		{
			//comms lost to ups
			request.setAttribute("commslost", true);
			request.getRequestDispatcher("/error").forward(request, response);
			return;
		}

		FormPage page                  = null;
		IShutdownHandler shutdownHandler = (IShutdownHandler)DataModelRegistry.getDataModel(IShutdownHandler.class);
		IUPSCapabilities upsCap        = (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
		IOutletSystem outletSystem     = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class);
		IOSShutdown osShutdown			= (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
		ShutdownNow shutdownNow        = null;
		// Starts true so that a request read from the handler counts as pending unless its status
		// proves otherwise; with no request this flag is never consulted.
		boolean isShutdownPending      = true;
		
		/* Read the currently set shutdown now request, if any */		
		if( shutdownHandler != null || osShutdown == null )
 			shutdownNow = shutdownHandler.getShutdownNow();
						
		if( shutdownNow != null )
		{
			// The handler's status is an int compared against ShutdownState ordinals, so
			// reordering that enum's constants changes which statuses count as pending.
			int shutdownStatus = shutdownHandler.getShutdownStatus();
			/* Only an administrator shutdown pending state counts as a set request */
			if(	shutdownStatus != ShutdownState.ADMIN_SD_PEND.ordinal()
					&& shutdownStatus != ShutdownState.EV_ADM_SD_PEND.ordinal() )
			{
				// Only the two administrator shutdown-pending states show the cancel view; any
				// other status falls through to the entry form even though a request exists.
				isShutdownPending = false;
			}
		}

		// create the form page object
		page = new FormPage(localeData, "ShutdownSystemNowHeader",
		                    FORM_NAME, FORM_NAME, "/shutdownnow",
		                    "ShutdownSystemNowHeader");

		ArrayList<String> tmpScriptSource= new ArrayList<String>();
	  tmpScriptSource.add("/js/shutdownnow.js");
		page.setScriptSource(tmpScriptSource);
		//check model for already set shutdown request
		if(shutdownNow != null && isShutdownPending)
		{			
			//shutdown request is already set
			createShutdownStartInfo(localeData, page, shutdownNow);
			// The turn-off and wakeup rows only exist on smart-signalling UPSs, matching the
			// inputs doPost reads for that case.
			if(upsCap.isSmartSignaling())
			{
			  createUPSTurnOffInfo(localeData, page, shutdownNow);
			  createWakeupDelayInfo(localeData, page, shutdownNow);
			}
			//create the canceled button
			Button button = new Button(localeData, "cancel",
			                          "CancelShutdownButton");
			// With a pending request the form has no start inputs, so its submission reaches
			// doPost without the turn-off or start-minutes parameter, which doPost treats as a
			// cancel.
			page.getButtons().add(button);
			
			//create the cancel dialog
			Dialog dialog = new Dialog(localeData, CONFIRM_DIALOG_ID,
			                          "ConfirmCancelShutdownTitle",
			                          "ConfirmCancelMessageSD");
			dialog.getButtons().add(new Button(localeData, "apply",
			                      "Yes"));
			dialog.getButtons().add(new Button(localeData, "cancel",
			                      "No"));
	    page.getDialogs().add(dialog);				
		}

		else
		{				
			//shutdown request is not set
			
			//create input parameters
			createShutdownStart(localeData, page);
			if(upsCap.isSmartSignaling())
			{
			  //create turn off of UPS
			  createUPSTurnOff(localeData, page);
			  //create wakeup delay
			  createWakeupDelay(localeData, page, outletSystem);  
			}
			// create apply button
			Button button = new Button(localeData, "apply",
			                           "ButtonApply");
			page.getButtons().add(button);			
			//create the apply dialog
			Dialog dialog = new Dialog(localeData, CONFIRM_DIALOG_ID,
			                          "ConfirmShutdownTitle",
			                          "ConfirmShutdownMessage");
			dialog.getButtons().add(new Button(localeData, "apply",
			                      "Yes"));
			dialog.getButtons().add(new Button(localeData, "cancel",
			                      "No"));
	    page.getDialogs().add(dialog);
	    
	    // Stays 0 if the first data model call throws; if only the second throws, the outlet off
	    // delay alone is kept.
	    int shutdownDelay = 0;
	    try
	    {    	
	    	// Minimum shutdown duration is the longest off delay among the target outlets plus the
	    	// OS shutdown delay, in seconds.
	    	shutdownDelay = outletSystem.getMaxTotalOffDelay(outletSystem.getTargetOutlets());
	    	shutdownDelay += osShutdown.getOSShutdownDelay();
	    } 
	    catch(DataModelException dme)
	    {
	    	logger.error("Could not get minimum schedule duration from DM, leaving as default value (zero minutes)", dme);   
	    }
	    
	    int[] shutdownDelayComponents = WebServerUtils.convertSecondsToMinutesAndSeconds(shutdownDelay);

      // Rounds partial minutes up, e.g. 330 s gives {5, 30} and becomes 6 minutes, so the minimum
      // is never understated.
      if(shutdownDelayComponents[1] > 0)
      {
      	shutdownDelayComponents[0]++;  //roundUp to the nearest minute
      }
      
      // Both attributes are strings for the page to show and check against; the error text has the
      // minute count substituted into its {0} slot.
      page.addAttribute(ATTR_MIN_SHUTDOWN_DURATION_MINS, Integer.valueOf(shutdownDelayComponents[0]).toString());
	  page.addAttribute(ATTR_MIN_SHUTDOWN_DURATION_ERROR, MessageFormat.format(localeData.getProperty("ErrorShutdownDuration"), 
	    		                                                                Integer.valueOf(shutdownDelayComponents[0]).toString()));				
	}

		// add page object into request scope
		request.setAttribute("page", page);
		request.setAttribute("localeData", localeData);
		page.setBanner(getBanner(request, localeData));
		page.setMenus(getMenus(localeData));
		// Issues the token that doPost checks with verifyFormToken; a POST without a matching
		// token gets 401.
		setFormToken(request);
		// dispatch request
		request.getRequestDispatcher("/jsp/formpage.jsp").forward(request,
		                             response);
	}	
	
	/**
	 * Dispatched by the server to allow the servlet to respond to a POST
	 * request
	 * 
	 * @param request
	 *            an HttpServletRequest object that contains the request the
	 *            client has made of the servlet
	 * 
	 * @param response
	 *            an HttpServletResponse object that contains the response the
	 *            servlet sends to the client
	 * 
	 * @param params
	 *            the parameters from the request
	 * 
	 * @param localeData
	 *            the data for the same
	 * 
	 * @throws IOException
	 *             if a input or output error is detected when the servlet
	 *             handles the POST request
	 * 
	 * @throws ServletException
	 *             if the POST request cannot be handled
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response,
	            Hashtable<String, String[]> params, LocaleData localeData)
	                  throws ServletException, IOException
	{
		//check if comms lost
		IUPSStatus upsStatus	= (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);
		if(!upsStatus.isCommunicationEstablished())
		{
			//comms lost to ups
			request.setAttribute("commslost", true);
			request.getRequestDispatcher("/error").forward(request, response);
			return;
		}
		
		// Checked only after the communication test, so a lost link still goes to the error page
		// rather than 401.
		if(!verifyFormToken(request))
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
			
		IShutdownHandler shutdownHandler = (IShutdownHandler)DataModelRegistry.getDataModel(IShutdownHandler.class);
		IUPSCapabilities upsCap        = (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
		IOutletSystem outletSystem     = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class);
		
		if(upsCap.isSmartSignaling())
		{
			ShutdownNow shutdownNow           = null;
			// Absence of this parameter is what signals a cancel on a smart-signalling UPS.
			String upsTurnOff                 = request.getParameter(PARAM_UPS_TURNOFF);
			// set shutdown parameters
			if(upsTurnOff != null)
			{
	      Integer type                   = InverterShutoffType.kUPSRemainsOff;
	      int remainingOffTime           = 0;
	      int delay                      = getShutdownDelay(request);
	
				// Only the exact value "TurnOnType.delayed" gives a restart; any other present
				// value keeps the UPS off with a zero off time.
				if("TurnOnType.delayed".equals(upsTurnOff))
				{
					type                         = InverterShutoffType.kUPSRestartsAfterDelay;
				  remainingOffTime             = getWakeupDelay(request);		
				}
				// If the outlet system gives no target outlets, no request is built and nothing is
				// set or cancelled.
				ArrayList targetOutlets        = outletSystem.getTargetOutlets();
				
	      // construct shutdownNow data objects
	      if(targetOutlets != null)
	      {
	        shutdownNow = new ShutdownNow(delay, type, remainingOffTime,
	                                      targetOutlets);
	        if (shutdownHandler != null)
		      {
			      try
		        {
			        shutdownHandler.handleShutdownNowSet(shutdownNow);
		        }
	          catch(DataModelException dme)
	          {
		         logger.error("IShutdownHandler.handleShutdownNowSet failed", dme);
	          }
		      }
	      }
			}
			else
			{
				//shutdown now was cancelled
				shutdownHandler.handleCancelShutdownNowSet();
			}			
		}
		else
		{
			
			// Without smart signalling a missing start-minutes parameter means cancel; the request
			// carries no outlet list and always keeps the UPS off.
			if (request.getParameter(PARAM_START_MINUTES) == null)
			{
				// Cancel the pending shutdown.
				shutdownHandler.handleCancelShutdownNowSet();
			}
			else
			{
				ShutdownNow shutdownNow = null;
	
				int shutdownDelaySecs = getShutdownDelay(request);			
				shutdownNow = new ShutdownNow(shutdownDelaySecs,
						InverterShutoffType.kUPSRemainsOff, 0);
	
				try
				{
					shutdownHandler.handleShutdownNowSet(shutdownNow);
				}
				catch (DataModelException dme)
				{
					logger.error("IShutdownHandler.handleShutdownNowSet failed", dme);
				}
			}
		}
		
		/* wait before the redirect refreshes the page */
		try
		{
			// Gives the handler time to apply the change so the redirected GET shows the new
			// state; this blocks the request thread for 2 s and an interrupt just ends the wait
			// early.
			Thread.sleep(SHUTDOWN_NOW_SUBMIT_SLEEP);
		}
		catch (InterruptedException ie)
		{
		  // Ignore
		}
		// Redirect after POST so a browser refresh re-runs the GET, not the shutdown submission.
		response.sendRedirect(response.encodeRedirectURL("/shutdownnow"));
	}
	
	/**
	 * Creates the parameters to allow the user to enter the delay before the shutdown begins
	 * 
	 * @param localeData the locale data
	 * 
	 * @param page the form page
	 */
	private void createShutdownStart(LocaleData localeData, FormPage page)
	{
		SelectValue selectValue       = null;
		LabelValuePair labelValuePair = new LabelValuePair(localeData, START_ID, "BeginOSShutdown");
		labelValuePair.setSubHeader(localeData, "InitiateShutdownSubHeader");
		
		// Minutes 0..14 with 5 preselected, so the default start delay is 5:00; 14 min 59 s is 899
		// s, the limit getShutdownDelay enforces.
		selectValue = createSelectValueIntegerRange(localeData, PARAM_START_MINUTES,null, 0, 14, 5, false);		
		
		// The separator shown as the unit puts ":" between the minutes and seconds boxes.
		selectValue.setUnit(TIME_UNIT_SEPARATOR);
		labelValuePair.getValues().add(selectValue);
	
		selectValue = createSelectValueIntegerRange(localeData, PARAM_START_SECONDS, "PSShutdownNow.MinutesSeconds", 0, 59, 0, false);
		
		labelValuePair.getValues().add(selectValue);
		page.getLabelValuePairs().add(labelValuePair);
	}
	
	/**
	 * Creates the parameter allowing choice of if the UPS turns off after it
	 * shutsdown
	 * 
	 * @param localeData the locale data
	 * 
	 * @param page the form page
	 */
	private void createUPSTurnOff(LocaleData localeData, FormPage page)
	{
		LabelValuePair labelValuePair = null;
		
    // These option keys are also the submitted values that doPost compares against.
    ArrayList validOptions        = new ArrayList();
    validOptions.add("TurnOnType.delayed");
    validOptions.add("TurnOnType.manual");
    
		labelValuePair = createLabelSelectValuePair(localeData, PARAM_UPS_TURNOFF,
		                          "UPSShutdownType",
		                          null, validOptions, "TurnOnType.delayed", true);
		page.getLabelValuePairs().add(labelValuePair);		
	}

	/**
	 * Creates the parameters to choose the wakeup delay for the system
	 * 
	 * @param localeData the locale data
	 * 
	 * @param page the form page
	 * 
	 * @param outletSystem the outlet system
	 */
	private void createWakeupDelay(LocaleData localeData, FormPage page,
	                               IOutletSystem outletSystem)
	{
		SelectValue selectValue       = null;
		int stayOffDuration           = 0;
		int maxDays                   = 0;
		LabelValuePair labelValuePair = null;
		
		stayOffDuration               = getStayOffDuration(outletSystem);
		// Whole days only, e.g. 100000 s gives 1, so the days box never offers more than every
		// group can stay off.
		maxDays                       = stayOffDuration/SECONDS_PER_DAY;
		
		//limit the selectable number of days
		if(maxDays > MAX_DAYS_WAKEUP_DELAY)
		{
			// Capped at 14 days, the same limit getWakeupDelay accepts.
			maxDays = MAX_DAYS_WAKEUP_DELAY;	
		}
		
		
		labelValuePair = new LabelValuePair(localeData, DELAY_ID, "WakeupDelay");

		selectValue = createSelectValueIntegerRange(localeData, PARAM_DELAY_DAYS, null, 0, maxDays, 0, false);
		selectValue.setUnit(TIME_UNIT_SEPARATOR);
			
		labelValuePair.getValues().add(selectValue);

		selectValue = createSelectValueIntegerRange(localeData, PARAM_DELAY_HOURS, null, 0, 23, 0, false);
		selectValue.setUnit(TIME_UNIT_SEPARATOR);
			
		labelValuePair.getValues().add(selectValue);
		
		selectValue = createSelectValueIntegerRange(localeData, PARAM_DELAY_MINUTES, "WakeupDelay.units", 0, 59, 0, false);
					
		labelValuePair.getValues().add(selectValue);		

		page.getLabelValuePairs().add(labelValuePair);
	}
	
	/**
	 * Creates the section giving the pending shutdown time
	 * 
	 * @param localeData the locale data
	 * 
	 * @param page the form page
	 * 
	 * @param shutdown the shutdown now object
	 */	
	private void createShutdownStartInfo(LocaleData localeData, FormPage page,
	                                     ShutdownNow shutdown)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, START_ID, 
		                                "PendingShutdownTime.label", 
		                                null, createShutdownTime(localeData, shutdown), false);
		
		labelValuePair.setSubHeader(localeData, "ShutdownNowInProgressSubHeader");
		page.getLabelValuePairs().add(labelValuePair);	
	}
	
	/**
	 * Creates the information section for the type of turn on
	 * 
	 * @param localeData the locale data
	 * 
	 * @param page the form page
	 * 
	 * @param shutdown the shutdown now object
	 */	
	private void createUPSTurnOffInfo(LocaleData localeData, FormPage page,
	                                  ShutdownNow shutdown)
	{
		Integer turnOffType           = shutdown.getShutoffType();
		// Shown when the stored shutoff type is neither known constant.
		String turnOffTypeString      = "ValueNotFound";
		if(InverterShutoffType.kUPSRemainsOff.equals(turnOffType))
		{
			//turn on manual
			turnOffTypeString = "TurnOnType.manual";		
		}
		else if(InverterShutoffType.kUPSRestartsAfterDelay.equals(turnOffType))
		{
			//turn on delayed
			turnOffTypeString = "TurnOnType.delayed";			
		}
		
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, 
		                                PARAM_UPS_TURNOFF, "SelectedRebootTypeSD.label", 
		                                null, turnOffTypeString, true);
		page.getLabelValuePairs().add(labelValuePair);	
	}	
	
	/**
	 * Creates the information section giving the pending time to wakeup
	 * 
	 * @param localeData the locale data
	 * 
	 * @param page the form page
	 * 
	 * @param shutdown the shutdown now object
	 */	
	private void createWakeupDelayInfo(LocaleData localeData, FormPage page,
	                                   ShutdownNow shutdown)
	{
		// The wakeup row is only shown for a delayed-restart request; a manual turn-on has no
		// wakeup time.
		if(shutdown.getShutoffType().equals(InverterShutoffType.kUPSRestartsAfterDelay))
		{
		  LabelValuePair labelValuePair = createLabelStringValuePair(localeData, DELAY_ID, 
		                                  "PendingSleepTime.label", 
		                                  null, getSleepTime(localeData, shutdown), false);
		  page.getLabelValuePairs().add(labelValuePair);
	  }
	}	
	
  /**
   * Creates a human-readable string containing the shutdown date and time.
   *
   * @param localeData
   *          The locale-specific data.
   * @param shutdown
   *          The ShutdownNow object for getting the shutdown time.
   * @return A String containing a human-readable representation of the shutdown
   *         date and time. The string represents the date and time in the
   *         display locale.
   */
	private String createShutdownTime(LocaleData localeData, ShutdownNow shutdown)
	{
		DateFormat dateFormat = DateFormat.getDateTimeInstance(
		                                   DateFormat.SHORT, 
		                                   DateFormat.SHORT, 
		                                   localeData.getResourcesLocale());
		// The shutdown time is passed to Date, so it is read as milliseconds since the epoch.
		return dateFormat.format(new Date(shutdown.getShutdownTime()));			
	}
	
	/**
	 * Retrieves the shutdown delay values from the request.
	 * 
	 * @param request
	 *            the servlet request
	 * 
	 * @return the shutdown delay in seconds
	 */
	private int getShutdownDelay(HttpServletRequest request)
	{
		int shutdownDelayMinutes;
		int shutdownDelaySeconds;
		
		try
		{
			// 899 / 60 gives 14, so the accepted range is 0..14 min and 0..59 s, at most 899 s.
			shutdownDelayMinutes = parseIntInRange(request.getParameter(PARAM_START_MINUTES), 0, DEFAULT_SHUTDOWN_DELAY_MAX_SECS / 60);
			shutdownDelaySeconds = parseIntInRange(request.getParameter(PARAM_START_SECONDS), 0, 59);
		}
		catch (NumberFormatException nfe)
		{
			// Any missing, non-numeric or out-of-range field resets both parts, giving a start
			// delay of 0 s.
			logger.error("Failed to read shutdown delay request parameters - using defaults", nfe);
			shutdownDelayMinutes = 0;
			shutdownDelaySeconds = 0;
		}
		
		return getTimeInSeconds(0, 0, shutdownDelayMinutes, shutdownDelaySeconds);
	}

	/**
	 * Retrieves the wakeup delay values from the request.
	 * 
	 * @param request
	 *            the servlet request.
	 * @return the wakeup delay in seconds
	 */
	private int getWakeupDelay(HttpServletRequest request)
	{
		int delayDays;
		int delayHours;
		int delayMinutes;
		
		try
		{
			// Days may reach 14 even when the form offered fewer because of outlet limits; the
			// form cap does not apply here.
			delayDays = parseIntInRange(request.getParameter(PARAM_DELAY_DAYS), 0, MAX_DAYS_WAKEUP_DELAY);
			delayHours = parseIntInRange(request.getParameter(PARAM_DELAY_HOURS), 0, 23);			
			delayMinutes = parseIntInRange(request.getParameter(PARAM_DELAY_MINUTES), 0, 59);
		}
		catch (NumberFormatException nfe)
		{
			// Any bad field zeroes all three, giving a wakeup delay of 0 s.
			logger.error("Failed to read wakeup delay request parameters - using defaults", nfe);
			delayDays = 0;
			delayHours = 0;
			delayMinutes = 0;
		}
		
		return getTimeInSeconds(delayDays, delayHours, delayMinutes, 0);
	}	
	
	/**
	 * Parses an integer request value and checks that it lies within the
	 * given inclusive range.
	 * 
	 * @param value the request value
	 * 
	 * @param min the smallest accepted value
	 * 
	 * @param max the largest accepted value
	 * 
	 * @return the parsed value
	 * 
	 * @throws NumberFormatException if the value is not a number or out of range
	 */
	private int parseIntInRange(String value, int min, int max)
	{
		// Integer.valueOf throws NumberFormatException for null as well as non-numeric text, so a
		// missing parameter takes the callers' default path.
		int parsed = Integer.valueOf(value).intValue();
		if(parsed < min || parsed > max)
		{
			// Out-of-range values use the same exception as bad text so callers handle both in one
			// catch.
			throw new NumberFormatException("Value out of range: " + parsed);
		}
		return parsed;
	}
	
	/**
	 * Gets the smallest maximum stay off countdown of all outlet groups,
	 * limited to the maximum wakeup delay.
	 * 
	 * @param outletSystem the outlet system
	 * 
	 * @return the duration in seconds
	 */
	private int getStayOffDuration(IOutletSystem outletSystem)
	{
		// Starts at 14 days (1209600 s); an empty group list keeps that value.
		int stayOffDuration  = MAX_DAYS_WAKEUP_DELAY*SECONDS_PER_DAY;
		ArrayList outletGroups        = outletSystem.getAllOutletGroups();
		
		//find group with smallest stay off countdown otherwise keep as maximum
		for(Object objOutletGroup : outletGroups)
		{
			// The list is untyped, so every element must be an ISwitchedOutletGroup or this cast
			// throws.
			ISwitchedOutletGroup outletGroup = (ISwitchedOutletGroup) objOutletGroup;
			int currentStayOffCountdown   = outletGroup.getMaxStayOffCountdown();
			if(currentStayOffCountdown < stayOffDuration)
			{
				stayOffDuration           = currentStayOffCountdown;
			}
		}
		
		return stayOffDuration;
	}
	
	/**
	 * Converts the day, hour, minute, second delay to a delay in seconds
	 * 
	 * @param days the number of days
	 * 
	 * @param hours the number of hours
	 * 
	 * @param minutes the number of minutes
	 * 
	 * @param seconds the number of seconds
	 * 
	 * @return number of seconds
	 */
	private int getTimeInSeconds(int days, int hours, int minutes, int seconds)
	{
		// E.g. 1 d 2 h 3 min gives 86400 + 7200 + 180 = 93780 s; the largest accepted input, 14 d
		// 23 h 59 min, is 1295940 s and fits in an int.
		return seconds + 
		       minutes * 60 +
		       hours * SECONDS_PER_HOUR + 
		       days * SECONDS_PER_DAY;	
	}
	
	/**
	 * Returns the string containing how long until the system will awake from
	 * shutdown
	 * 
	 * @param localeData the locale data
	 * 
	 * @param shutdownNow the shutdown now object
	 * 
	 * @return how long until the awakening as a string
	 */
	private String getSleepTime(LocaleData localeData, ShutdownNow shutdownNow)
	{
		Integer[] params = new Integer[3];
		
		// E.g. 93780 s splits into 1 day, 2 hours, 3 minutes; leftover seconds are dropped.
		int restartDelaySecs = shutdownNow.getRestartDelay();
		
		//calculate the number of days until the system will wake up
		params[0] = restartDelaySecs/SECONDS_PER_DAY;
		
		//the remainder of the seconds that have not been used for the days calculation
		int remainingSecs = restartDelaySecs - params[0]*SECONDS_PER_DAY;
		//calculate the number of hours
		params[1] = remainingSecs/SECONDS_PER_HOUR;
		
		//the remainder of the seconds that have not been used for the hours calculation
		remainingSecs = remainingSecs - params[1]*SECONDS_PER_HOUR;
		//calculate the number of minutes
		params[2] = remainingSecs/60;
		
		// SleepTimeTemplate receives days, hours and minutes as {0}, {1} and {2}.
		return MessageFormat.format(localeData.getProperty("SleepTimeTemplate"), 
		                            (Object[])params);
	}
}
