package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.Lock;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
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
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * This servlet generates the HTML page PCBE & OS shutdown settings data to be presented to the user.
 */
public class ShutdownSettings extends PCBEServlet
{
	private static Logger logger = LogManager.getLogger(ShutdownSettings.class);

	private static final String FORM_NAME = "configureform";
	
	public static final String PREFIX_HIDDEN_INPUT_SD_SETTINGS = "shutdown_setting";
	public static final String PREFIX_HIDDEN_INPUT_OS_SD_DELAY = "os_delay_setting";
	public static final String PREFIX_HIDDEN_INPUT_OS_SD_DURATION = "os_duration_setting";
	public static final String PREFIX_HIDDEN_INPUT_PCBE_STAYOFF_DELAY = "pcbe_stay_off_delay_setting";
	public static final String PREFIX_HIDDEN_INPUT_PCBE_TURNON_DELAY = "pcbe_turn_on_delay_setting";
	public static final String PREFIX_HIDDEN_INPUT_MAX_SOG_TOFF_DELAY = "max_sog_toff_delay_setting";
	public static final String PREFIX_HIDDEN_INPUT_MOG_TURNON_DELAY = "mog_turn_on_delay_setting";

	private static final String kValueIdTimeOnBatteryThreshold = "value_TimeOnBatteryThreshold";
	private static final String kValueIdLowRuntimeThreshold = "value_LowRuntimeThreshold";

	private static final String ATTR_SHUTDOWN_NEVER = "ShutdownNever";
	private static final String ATTR_SHUTDOWN_IMMEDIATELY = "ShutdownImmediately";
	private static final String ATTR_SHUTDOWN_AFTER_TIME_ON_BATTERY = "ShutdownAfterTimeOnBattery";
	private static final String ATTR_SHUTDOWN_AT_RUNTIME_LIMIT = "ShutdownAtRuntimeLimit";

	private static final String ATTR_TURN_OFF_DELAY_DATA = "turnOffDelayData";
	private static final String ATTR_RUNTIME_LIMIT = "runtimeLimitData";
	private static final String ATTR_RUNTIME_LIMIT_SELECTED_DATA = "runtimeLimitSelectedData";
	private static final String ATTR_UPSLINK_SERIAL_OR_MEDIUM = "isUPSLinkSerialOrMedium";

	private static final String kValueIdShutdownSettingsRadioButton = "value_shutdownSettingsRadioButtonGroup";
	
	private static final String PARAM_OS_SHUTDOWN_DELAY = "osShutdownDelay";
	private static final String PARAM_TURNOFF_SETTING_PCBE_OUTLET = "turnOffCountdownSetting";
	private static final String PARAM_CMDFILE_SELECT = "cmdfile_select";
	private static final String CMDFILE_KEY_NONE = "NONE";
	private static final String ATTR_CMDFILE_LIST = "cmdFilesListMap";
	private static final String ATTR_CMDFILE_SELECTED = "cmdFileSelected";
	private static final String ATTR_LOW_BATTERY_CMD_DURATION = "lowBatteryCmdDuration";
	private static final String ATTR_TIME_ON_BATTERY_CMD_DURATION = "timeOnBatteryCmdDuration";
	private static final String ATTR_POWER_FAILURE_CMD_DURATION = "powerFailureCmdDuration";
	private static final String ATTR_MAX_CMD_DURATION = "maxCmdDuration";
	private static final String ATTR_TARGET_OUTLET_NAMES = "targetOutletNames";
	private static final String ATTR_LOADSHED_ENABLED = "loadShedEnabled";
	private static final String ATTR_CMDFILES_DIR = "cmdFilesDir";
	private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";
	private static final String CMDFILES_DIR = "cmdfiles";
	private static final int kDefaultShutdownStartingEventCmdFileDuration = 60;

	private static final String ATTR_SCHEDULES = "schedules";
	
	private static IDataSource dataSource = null;

	/**
	 * this is the default constructor and it must set the context help URL
	 */
	public ShutdownSettings() 
	{
		super();
		setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_ShutSettings");
	}
	
	/**
	 * Gives this servlet an in-Java data source. The data source must be set
	 * via this method before this servlet can be used.
	 * 
	 * @param dataSource in-Java data source
	 */
	public static void SetDataSource(IDataSource dataSource) 
	{
		logger.debug("SetDataSource: " + dataSource);
		ShutdownSettings.dataSource = dataSource;
	}
	
	/* 
	 * Renders the shutdown settings page.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, 
			Hashtable<String, String[]> params, LocaleData localeData)
	throws ServletException, IOException 
	{
		// get current status.
		IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		assert upsStatus != null;
		
		IUPSCapabilities upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		assert upsCaps != null;
		
		boolean simpleSignaling = upsCaps.isSimpleSignalling();
		request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, simpleSignaling);				
		
		// verify we have communication with the ups
		if (!upsStatus.isCommunicationEstablished()) 
		{
			request.setAttribute("commslost", true);
			request.getRequestDispatcher("/error").forward(request, response);
		}
		else
		{
			// get data objects from registry
			
			IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
			IOSShutdown shutdownData = DataModelRegistry.getDataModel(IOSShutdown.class);
			IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
			IBatterySystem battSysData = DataModelRegistry.getDataModel(IBatterySystem.class);
			IScheduledShutdownMonitor shutdownMonitor = DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);
			
			// battSysData is left out of this check on purpose for the page to still render;
			// runtime-limit data is only added below when it is non-null.
			if((null == pcbeSettings) || (null == shutdownData) || (null == shutdownMonitor) || (null == outletSystem) || (null == upsCaps))
			{
				throw new ServletException("Failed to retrieve data model from DataModelRegistry");
			}
	
			// create page
			
			FormPage page = new FormPage(localeData, "ShutdownSettings.TitleOfPage", FORM_NAME, null, "/shutdownsettings", "ShutdownSettings.Header");
			page.setBanner( getBanner(request, localeData) );
		
			// only add menus if this isn't the wizard
			
			if(!isWizardPageRequest(params))
			{
				page.setMenus( getMenus(localeData) );
			}
			else
			{
				page.setHeader(localeData.getProperty("ShutdownWizard.Header") + " - " + localeData.getProperty("ShutdownSettings.Header"));
			}

			// The command-file directory is the data source's current directory plus "cmdfiles";
			// if it cannot be canonicalized the raw joined path is still published to the page.
			String cmdFilesDir = ((String)(get(CurrentDirectory.kOid)))+File.separator+CMDFILES_DIR;
			
			// get canonical path
			
			try
			{
				cmdFilesDir = new File(cmdFilesDir).getCanonicalPath();
			}
			catch(Exception e)
			{
				logger.error(e);
			}
			
			request.setAttribute(ATTR_CMDFILES_DIR, cmdFilesDir);
			
			StringValue sdPolicy = new StringValue();
			String sdPolicyStr = pcbeSettings.getPowerFailureConditionString();
			logger.debug("Power Failure Condition = " + sdPolicyStr);
			sdPolicy.setValue(sdPolicyStr);
			createHiddenInputValue(page, "shutdown_setting_id", "shutdown_setting_name", sdPolicy, "shutdown_setting_class");
			createHiddenPcbeOutletGroupParameters(request, page, outletSystem, shutdownData);
	
			request.setAttribute("page", page); // add FormPage object to request

			Button apply = new Button(localeData, "apply", "ButtonApply");
			page.getButtons().add(apply);
	
			// Auxiliary attributes to define the 4 choices in terms of their identifiers
	
			request.setAttribute(ATTR_SHUTDOWN_IMMEDIATELY, IPCBESettings.PowerFailureCondition.IMMEDIATELY.toString());
			request.setAttribute(ATTR_SHUTDOWN_AFTER_TIME_ON_BATTERY, IPCBESettings.PowerFailureCondition.TIMED.toString());
			request.setAttribute(ATTR_SHUTDOWN_AT_RUNTIME_LIMIT, IPCBESettings.PowerFailureCondition.RUNTIMELIMIT.toString());
			request.setAttribute(ATTR_SHUTDOWN_NEVER, IPCBESettings.PowerFailureCondition.NEVER.toString());

			// meta information for command file selection functionality
			
			Map cmdFilesListMap = this.getCommandFiles(localeData);
			// Stays "NONE" when no ShutdownStarting command file is registered or its path is
			// null, so the page preselects the none entry.
			String cmdFileSelected = CMDFILE_KEY_NONE;
			
			CommandFile cmdFile = shutdownData.getShutdownStartingCommandFile();
			
			if(null != cmdFile)
			{
				String initialCmdFile = cmdFile.getPath();
				
				if(null != initialCmdFile)
				{
					// Only the file name after the last separator is used as the key, matching how
					// getCommandFiles keys its map, so an assigned file outside the command-file
					// list is still added and shown as selected.
					cmdFileSelected = initialCmdFile.substring(initialCmdFile.lastIndexOf(File.separatorChar)+1, initialCmdFile.length());
					
					if(null == cmdFilesListMap.get(cmdFileSelected))
					{
						cmdFilesListMap.put(cmdFileSelected, initialCmdFile);
					}
				}
			}
			
			request.setAttribute(ATTR_CMDFILE_SELECTED, cmdFileSelected);
			request.setAttribute(ATTR_CMDFILE_LIST, cmdFilesListMap);
			
			// add in scheduled shutdown flag

			Boolean schedEnabled = shutdownMonitor.getScheduleShutdown().getEnable();
			request.setAttribute(ATTR_SCHEDULES, schedEnabled);

			// locale data for jsp page
			
			request.setAttribute("localeData", localeData);
			
			boolean upsLink = upsCaps.isUPSLinkUPS();
			request.setAttribute("isUPSLink", upsLink );

			boolean backups = upsCaps.isBackUPS();
			request.setAttribute("isBackUPS", backups );
						
			if(upsLink)
			{
				IPCBESettings ipcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
				ISwitchedOutletGroup sog = outletSystem.getMainOutletGroup();
				
				assert ipcbeSettings != null;
				
				Integer protocolType = ipcbeSettings.getProtocolId();

				if(sog != null)
				{
					this.addTurnOffDelayData(request, sog);
				}
				else
				{
					throw new ServletException("Failed to retrieve Main Outlet Group data model from DataModelRegistry");
				}

				// Protocol id 6 or a medium offer, together with a battery data model, enables the
				// runtime-limit selection; the allowed names are sorted in place before being
				// handed to the page.
				if( ((protocolType.equals(6)) || (upsCaps.isMediumOffer()))
						&& (null != battSysData) ) // runtime remaining selection only valid for (upslink serial or medium) & (valid battery data model)
				{
					boolean isUPSLinkSerialOrMedium = true;
					
					List allowedValueNames = battSysData.getSelectedLowRuntimeWarningSettingValueNames();
					Integer selectedValue = battSysData.getLowRuntimeWarningSetting();

					Collections.sort(allowedValueNames);
					request.setAttribute(ATTR_RUNTIME_LIMIT, allowedValueNames);
					request.setAttribute(ATTR_RUNTIME_LIMIT_SELECTED_DATA, selectedValue);
					request.setAttribute(ATTR_UPSLINK_SERIAL_OR_MEDIUM, isUPSLinkSerialOrMedium);
				}
			}
			
			request.setAttribute("wizard", isWizardPageRequest(params));
			request.setAttribute("pageAfterWizard", getPageAfterWizard());			

			// setup the form token and then invoke the JSP to render the page
			setFormToken(request);
			request.getRequestDispatcher("/jsp/shutdownsettings.jsp").forward(request, response);
		}
	}

	/**
	 * Create SelectValue based on the outlet group's allowed turn off countdown settings
	 * and store it under ATTR_TURN_OFF_DELAY_DATA
	 * @param request - the HttpServletRequest object
	 * @param outletGroup - the outlet group to fetch data from
	 */
	private void addTurnOffDelayData(HttpServletRequest request, ISwitchedOutletGroup outletGroup)
	{
		SelectValue seldata = new SelectValue("new_" + ATTR_TURN_OFF_DELAY_DATA);
		List allowedValues = outletGroup.getAllowedTurnOffCountdownSettings();
		
		if(null != allowedValues)
		{
			seldata.setOptionList(allowedValues);
			// indexOf returns -1 when the current setting is not among the allowed values.
			seldata.setSelectedIndex(allowedValues.indexOf(outletGroup.getTurnOffCountdownSetting()));
		}
		request.setAttribute(ATTR_TURN_OFF_DELAY_DATA, seldata);
	}
	
	/**
	 * this method adds some hidden fields to the ShutdownSettings form based on the PCBE and OS
	 * shutdown settings from the in-java data source.
	 * 
	 * @param request a HttpServletRequest object
	 * @param page a FormPage object
	 * @param outletSystem an IOutletSystem object
	 * @param osShutdownData an IOSshutdown object
	 */
	private void createHiddenPcbeOutletGroupParameters(HttpServletRequest request, FormPage page, IOutletSystem outletSystem, IOSShutdown osShutdownData)
	{
		if(null == osShutdownData || null == outletSystem)
			logger.info("ShutdownSettings page - unable to populate PCBE params, null passed in");
		else
		{
			int osShutDownDelay = 0;
			// init OS delay to largest of all the command files
			
			CommandFile cmdFile = osShutdownData.getLargestCommandFileDuration(true); // largest for any event
			
			if(null != cmdFile)
			{
				int initialDelay = cmdFile.getInitialDelay(); // seconds
				int interval = cmdFile.getPeriodicInterval(); // seconds
				
				// The OS delay covers the longest command file run for any event: initial delay
				// plus periodic interval, e.g. 30 + 90 = 120 seconds. With no command file it
				// stays 0.
				osShutDownDelay = initialDelay + interval;
			}
			
			// set max cmd duration field based on shutdown starting, battery low, power failed & 
			// time on battery threshold exceeded events
			
			int maxCmdDuration = 0;
			
			// Only these four events count toward the maximum command duration shown on the page,
			// unlike the all-events lookup above.
			Vector eventIds = new Vector();
			
			eventIds.add(ShutdownStarting.kOid);
			eventIds.add(LowBattery.kOid);
			eventIds.add(PowerFailed.kOid);
			eventIds.add(TimeOnBatteryThresholdExceeded.kOid);
			
			cmdFile = osShutdownData.getLargestCommandFileDuration(eventIds);
			
			if(null != cmdFile)
			{
				int initialDelay = cmdFile.getInitialDelay(); // seconds
				int interval = cmdFile.getPeriodicInterval(); // seconds
				
				maxCmdDuration = initialDelay + interval;
			}
			
			// init stay off & turn on values from the pcbe outlet
			
			int stayOffDelay = 0;
			int turnOnDelay = 0;
			int maxSogToffDelay = 0;
			int mogTurnOnDelay = 0;
			
			ISwitchedOutletGroup pcbeOutletGroup = outletSystem.getPCBEOutletGroup();
			
			if(null != pcbeOutletGroup)
			{
				stayOffDelay = pcbeOutletGroup.getStayOffCountdownSetting();
				turnOnDelay = pcbeOutletGroup.getTurnOnCountdownSetting();

				// handle main & target outlet special cases

				ISwitchedOutletGroup mainOutletGroup = outletSystem.getMainOutletGroup();

				if(null != mainOutletGroup)
				{
					// Only one special case applies: if the PCBE group is the main outlet, the
					// largest switched-group turn-off delay is sent; otherwise, if the main group
					// is a target, its turn-on delay is sent. Both stay 0 when the main group is
					// absent.
					if(pcbeOutletGroup.isMainOutlet())
					{
						maxSogToffDelay = outletSystem.getMaxSogTurnOffDelay();
					}
					else if(mainOutletGroup.isTargetOutlet())
					{
						mogTurnOnDelay = mainOutletGroup.getTurnOnCountdownSetting();
					}
				}
			}
			else
			{
				logger.debug("unable to retrieve pcbe outlet group info.");
			}

			StringValue osDelay = new StringValue();
			osDelay.setValue(Integer.toString(osShutDownDelay));
			createHiddenInputValue(page, "os_delay_setting_id", "os_delay_setting_name", osDelay, "os_delay_setting_class");

			StringValue stayOffDelayValue = new StringValue();
			stayOffDelayValue.setValue(Integer.toString(stayOffDelay));
			createHiddenInputValue(page, "pcbe_stay_off_delay_setting_id", "pcbe_stay_off_delay_setting_name", stayOffDelayValue, "pcbe_stay_off_delay_setting_class");

			StringValue turnOnDelayValue = new StringValue();
			turnOnDelayValue.setValue(Integer.toString(turnOnDelay));
			createHiddenInputValue(page, "pcbe_turn_on_delay_setting_id", "pcbe_turn_on_delay_setting_name", turnOnDelayValue, "pcbe_turn_on_delay_setting_class");

			StringValue maxSogToffDelayValue = new StringValue();
			maxSogToffDelayValue.setValue(Integer.toString(maxSogToffDelay));
			createHiddenInputValue(page, "max_sog_toff_delay_setting_id", "max_sog_toff_delay_setting_name", maxSogToffDelayValue, "max_sog_toff_delay_setting_class");

			StringValue mogTurnOnDelayValue = new StringValue();
			mogTurnOnDelayValue.setValue(Integer.toString(mogTurnOnDelay));
			createHiddenInputValue(page, "mog_turn_on_delay_setting_id", "mog_turn_on_delay_setting_name", mogTurnOnDelayValue, "mog_turn_on_delay_setting_class");

			// store cmd file duration for various events in request object
			// low battery 1st
			
			int duration = 0;
			cmdFile = osShutdownData.getCommandFile(LowBattery.kOid);
						
			if(null != cmdFile)
			{
				int initialDelay = cmdFile.getInitialDelay(); // seconds
				int interval = cmdFile.getPeriodicInterval(); // seconds
				
				duration = initialDelay + interval;
			}
			request.setAttribute(ATTR_LOW_BATTERY_CMD_DURATION, duration); // add to request

			// power failure 2nd
			
			duration = 0;
			cmdFile = osShutdownData.getCommandFile(PowerFailed.kOid);
						
			if(null != cmdFile)
			{
				int initialDelay = cmdFile.getInitialDelay(); // seconds
				int interval = cmdFile.getPeriodicInterval(); // seconds
				
				duration = initialDelay + interval;
			}
			request.setAttribute(ATTR_POWER_FAILURE_CMD_DURATION, duration); // add to request

			// time on battery 3rd
			
			duration = 0;
			cmdFile = osShutdownData.getCommandFile(TimeOnBatteryThresholdExceeded.kOid);
						
			if(null != cmdFile)
			{
				int initialDelay = cmdFile.getInitialDelay(); // seconds
				int interval = cmdFile.getPeriodicInterval(); // seconds
				
				duration = initialDelay + interval;
			}
			request.setAttribute(ATTR_TIME_ON_BATTERY_CMD_DURATION, duration); // add to request
			request.setAttribute(ATTR_MAX_CMD_DURATION, maxCmdDuration); // add to request

			ArrayList outletGroups = outletSystem.getTargetOutletGroups();
			boolean first = true;
			StringBuffer targetOutletNames = new StringBuffer();
			boolean foundLoadShed = false;
			
			// Every target group is checked for load shedding, but only non-PCBE groups are named;
			// a blank name falls back to the outlet label. Names are joined with ", ", e.g. "A,
			// B".
			for(Object outletGroupObj : outletGroups)
			{
				ISwitchedOutletGroup sog = (ISwitchedOutletGroup) outletGroupObj;
				
				if(sog.isRunTimeRemaining_enabled() || sog.isTimeOnBattery_enabled())
				{
					foundLoadShed = true;
				}

				// add non-pcbe outlet group names to buffer
				
				if(!sog.ispcbeOutlet())
				{
					String outletName = sog.getOutletName();
					
					if( (null == outletName) || (outletName.trim().length() == 0) )
					{
						outletName = sog.getOutletLabel();
					}
					
					if(!first)
					{
						targetOutletNames.append(", ");
					}
					else
					{
						first = false;
					}
					targetOutletNames.append(outletName);
				}
			}
			
			request.setAttribute(ATTR_TARGET_OUTLET_NAMES, targetOutletNames.toString());
			
			// set flag if at least one outlet group has RunTimeRemaining_enabled or TimeOnBattery_enabled
			
			if(foundLoadShed)
			{
				request.setAttribute(ATTR_LOADSHED_ENABLED, foundLoadShed);
			}
		}
	}

	/*
	 * Applies the submitted shutdown settings or runs a command file test.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, 
			Hashtable<String, String[]> params, LocaleData localeData)
	throws ServletException, IOException
	{
		String servletPath = request.getServletPath();

		if (servletPath.endsWith("/shutdownsettings"))
		{
			// The lock is held for the whole update, including the 2500 ms pause before the
			// redirect, and is always released in finally.
			Lock.lock();
			try
			{
				// verify we have communication with the ups
				
				IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
				assert upsStatus != null;

				if (!upsStatus.isCommunicationEstablished()) 
				{
					request.setAttribute("commslost", true);
					request.getRequestDispatcher("/error").forward(request, response);
				}
				
				// verify form token, if invalid then return error
				
				else if (!this.verifyFormToken(request))
				{
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				}
				else
				{
					// A wizard submission only writes settings when the wizard page is marked
					// dirty; a normal submission always writes.
					boolean updateData = !isWizardPageRequest(params) || isWizardPageDirty(params);
					
					if(updateData)
					{
						IBatterySystem battSysData = DataModelRegistry.getDataModel(IBatterySystem.class);
						assert battSysData != null;
			
						IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
						assert pcbeSettings != null;
						
						IOSShutdown shutdownData = DataModelRegistry.getDataModel(IOSShutdown.class);
						assert shutdownData != null;
			
						IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
						assert outletSystem != null;
			
						// Order matters: thresholds and the policy are written before delays, and
						// processShutdownDelays reads its current values after they are set.
						this.processTimeOnBatteryThresholdValue(params, battSysData);
						this.processLowRuntimeThresholdValue(params, battSysData);
						this.processShutdownSettingsRadioButton(params, pcbeSettings);
						this.processShutdownDelays(params, localeData, outletSystem, shutdownData, pcbeSettings);
					}
					
					String redirectURL = response.encodeRedirectURL("/shutdownsettings");

					if(isWizardPageRequest(params))
					{
						if(request.getParameter("apply") != null)
						{
							redirectURL = response.encodeRedirectURL(getPageAfterWizard());
						}
						else
						{
							redirectURL = response.encodeRedirectURL("/config?page=3");
						}
					}

					// pause for 2500ms
					try
					{
						Thread.sleep(2500);
					}
					catch (InterruptedException e)
					{
						// empty
					}
					response.sendRedirect(redirectURL);
				}
			}
			finally
			{
				Lock.unlock();
			}
		}
		else if (servletPath.endsWith("/shutdownsettingscmdfiletest"))
		{
			// The token check here passes false, unlike the settings post above.
			if (!this.verifyFormToken(request, false))
			{
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
			else
			{
				this.processCommandFileTest(request, response, params, localeData);
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
	}

	/**
	 * test the selected command file
	 * 
	 * @param request
	 *            HttpServletRequest object (the request)
	 * @param response
	 *            HttpServletResponse object (for the response to the request)
	 * @param params
	 *            a Hashtable in which all the parameters input for
	 *            this page have been stored
	 * @param localeData
	 *            LocalData instance to allow internationalization and
	 *            localization features
	 */
	@SuppressWarnings("unchecked")
	private void processCommandFileTest(HttpServletRequest request, HttpServletResponse response,
			Hashtable<String, String[]> params, LocaleData localeData) throws IOException
	{
		Map<String, String> commandFilesList = this.getCommandFiles(localeData);
		// Throws if the select parameter is absent, since get returns null. Only names present in
		// the command-file map can be executed.
		String cmdFileDisplayName = params.get(PARAM_CMDFILE_SELECT)[0];
		String cmdFile = commandFilesList.get(cmdFileDisplayName);
		
		if (cmdFile != null)
		{
			if (!set(ExecuteNow.kOid, cmdFile))
			{
				logger.error("Test execution failed: " + cmdFile);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			else
			{
				JSONObject status = new JSONObject();

				status.put("cmdfile", cmdFile);

				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.print(status);
				out.flush();
			}
		}
		else
		{
			logger.error("Test execution failed: " + cmdFileDisplayName + " does not exist");
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * this method handles the processing of the change to the PCBE & OS Shutdown settings radio button on this page
	 * 
	 * @param params Hashtable containing the parameters from the servlet request
	 * @param pcbeSettings IPCBESettings object
	 */
	private void processShutdownSettingsRadioButton(Hashtable<String, String[]> params, IPCBESettings pcbeSettings)
	{
		if (null == params || null == pcbeSettings)
		{
			logger.info("processShutdownSettingsRadioButton() - null passed in");
		}
		else if (params.containsKey(kValueIdShutdownSettingsRadioButton))
		{
			String radioButtonValue = WebServerUtils.getRadioButtonGroupValue(params, kValueIdShutdownSettingsRadioButton);
			
			if(null != radioButtonValue)
			{
				IPCBESettings.PowerFailureCondition webRbPressed = IPCBESettings.PowerFailureCondition.getByName(radioButtonValue);
				// The return value is not used.
				pcbeSettings.getPowerFailureCondition(); 

				// Unknown radio values map to INVALID and leave the stored condition unchanged.
				if(webRbPressed != IPCBESettings.PowerFailureCondition.INVALID)
				{
					pcbeSettings.setPowerFailureCondition(webRbPressed);
				}
			}
		}
	}

	/**
	 * handle OS & PCBE shutdown delays
	 * @param params a Hashtable object
	 * @param localeData a LocalData object
	 * @param outletSystem an IOutletSystem object
	 * @param osShutdownData an IOSShutdown object
	 * @param pcbeSettings a PCBE Settings object
	 */
	@SuppressWarnings("unchecked")
	private void processShutdownDelays(Hashtable<String, String[]> params, LocaleData localeData, IOutletSystem outletSystem,
			IOSShutdown osShutdownData, IPCBESettings pcbeSettings)
	{
		String[] OSshutDownDelayString = params.get(PARAM_OS_SHUTDOWN_DELAY);
		String[] turnOffCountDownSettingString = params.get(PARAM_TURNOFF_SETTING_PCBE_OUTLET);
		
		// get largest cmd file delay
		
		CommandFile cmdFile = osShutdownData.getLargestCommandFileDuration(true);
		ISwitchedOutletGroup switchedOutletGroup = outletSystem.getPCBEOutletGroup();
		
		// current values to compare the form values against
		
		int currentOsDelay = osShutdownData.getOSShutdownDelay();
		int currentTurnOffDelay = (null != switchedOutletGroup) ? switchedOutletGroup.getTurnOffCountdownSetting() : 0;
		int currentShutdownEventDuration = osShutdownData.getShutdownEventCmdFileDuration(); // shutdown starting duration
		
		int newTurnOffDelay = 0;
		int newOsDelay = 0;
		// -1 marks "no duration submitted"; an unparsable value becomes 0 instead, which is not
		// replaced by the default below.
		int shutdownEventCmdFileDurationValue = -1;
		
		// get new OS shutdown delay & ShutdownStarting event cmd file duration from form
		
		try
		{
			if ((null != OSshutDownDelayString) && (OSshutDownDelayString.length > 0))
			{
				shutdownEventCmdFileDurationValue = Integer.parseInt(OSshutDownDelayString[0]);
			}
		}
		catch (NumberFormatException nfe)
		{
			// if we get an exception treat it as zero
			shutdownEventCmdFileDurationValue = 0;
		}

		// get cmd files
		
		Map<String,String> commandFilesMap = this.getCommandFiles(localeData);
		
		// get current shutdownstarting event cmd file
		
		CommandFile curShutdownStartingCmdFile = osShutdownData.getShutdownStartingCommandFile();
		
		// handle request to add/remove cmd file to/from ShutdownStarting event
		
		String cmdfile_select[] = params.get(PARAM_CMDFILE_SELECT);
				
		boolean cmdFileAssigned =  (null != cmdfile_select	
								 && (cmdfile_select.length > 0)
								 && !cmdfile_select[0].equals(CMDFILE_KEY_NONE));
		
		// With a file currently assigned and "NONE" or nothing selected, the assignment is
		// removed; with nothing assigned and nothing selected, no call is made.
		if( (null != curShutdownStartingCmdFile) && !cmdFileAssigned)
		{
			// remove cmd file from ShutdownStarting event
			
			if(!set(UnRegisterCommandToExecute.kOid, curShutdownStartingCmdFile))
			{
				logger.error("failed to unregister command file for ShutdownStarting event");
			}
		}
		else if(cmdFileAssigned)
		{
			// assign new cmd file or change cmd file for ShutdownStarting event
			
			if( (null == curShutdownStartingCmdFile) ||
				(null == curShutdownStartingCmdFile.getPath()) || 
				(!curShutdownStartingCmdFile.getPath().endsWith(cmdfile_select[0])) || // selected cmd file not currently assigned to ShutdownStarting event
				(currentShutdownEventDuration != shutdownEventCmdFileDurationValue) // or duration has changed
				)
			{
				String cmdFilePath = commandFilesMap.get(cmdfile_select[0]);
				
				// A selected file missing from the list keeps its current full path if that path
				// ends with the selected name; otherwise cmdFilePath stays null.
				if( (null == cmdFilePath) && (null != curShutdownStartingCmdFile) )
				{
					// get full path name for selected cmd file
					
					String curShutdownStartingCmdFilePath = curShutdownStartingCmdFile.getPath();
					
					if( (null != curShutdownStartingCmdFilePath) && (curShutdownStartingCmdFilePath.endsWith(cmdfile_select[0])) )
					{
						cmdFilePath =  curShutdownStartingCmdFilePath;
					}
				}
				
				// Only the "not submitted" case reaches here, giving a 60 second default.
				if(shutdownEventCmdFileDurationValue < 0)
				{
					logger.error("Invalid shutdown starting cmd file duration, defaulting to " + kDefaultShutdownStartingEventCmdFileDuration + " secs");
					shutdownEventCmdFileDurationValue = kDefaultShutdownStartingEventCmdFileDuration; // use default value
				}
				
				// create command file object to register
				
				CommandFile cmdFileToAdd = new CommandFile(cmdFilePath, ShutdownStarting.kOid, 0, shutdownEventCmdFileDurationValue);
				
				if(!set(RegisterCommandToExecute.kOid, cmdFileToAdd))
				{
					logger.error("failed to register command file for ShutdownStarting event");
				}
			}
		}
		
		// only update OS delays if there is a cmd file setup 
		
		if(cmdFileAssigned)
		{
			int cmdFileDelaySeconds = -1;

			if(null != cmdFile) // determine if OS shutdown delay has to be increased
			{
				int initialDelay = cmdFile.getInitialDelay(); // seconds
				int interval = cmdFile.getPeriodicInterval(); // seconds
	
				cmdFileDelaySeconds = initialDelay + interval;
			}
			
			// OS shutdown delay is either set to largest cmd file delay or the shutdownStarting cmd file delay
			
			newOsDelay = cmdFileDelaySeconds > shutdownEventCmdFileDurationValue  ? cmdFileDelaySeconds : shutdownEventCmdFileDurationValue;
			
			if( newOsDelay != currentOsDelay)
			{
				logger.debug("set OSShutdownDelay value to " + newOsDelay);//data model level action
				try
				{
					osShutdownData.setOSShutdownDelay(newOsDelay);
					currentOsDelay = newOsDelay; //update the local copy
				}
				catch(DataModelException dex)
				{
					logger.info("unable to set OS Shutdown delay to: " + newOsDelay);
				}
			}
		}
			
		if ((null != turnOffCountDownSettingString) && (turnOffCountDownSettingString.length > 0))
		{
			// Throws NumberFormatException on a non-numeric value, unlike the OS delay parse
			// above. The value is compared with the PCBE group's turn-off setting but written as
			// the OS shutdown duration.
			newTurnOffDelay = Integer.parseInt(turnOffCountDownSettingString[0]);
			if( newTurnOffDelay != currentTurnOffDelay)
			{
				logger.debug("set setOSShutdownDuration value to " + newTurnOffDelay);//data model level action
				osShutdownData.setOSShutdownDuration(newTurnOffDelay);
				currentTurnOffDelay = newTurnOffDelay;//update local copy
			}
		}
	}

	/**
	 * this method handles the processing of the change to the shutdown time on battery threshold value
	 * on this page
	 * 
	 * @param params Hashtable containing the parameters from the servlet request
	 * @param battSysData IBatterySystem object
	 */
	private void processTimeOnBatteryThresholdValue(Hashtable<String, String[]> params, IBatterySystem battSysData)
	{
		if (null == params || null == battSysData)
		{
			logger.info("processTimeOnBatteryThresholdValue() - null passed in");
		}
		else
		{
			String value[] = params.get(kValueIdTimeOnBatteryThreshold);
			
			// Exactly one value is required; any other count leaves the threshold unchanged. A
			// non-numeric value throws.
			if ((null != value) && (value.length == 1))
			{
				int newValue = Integer.parseInt(value[0]);
				
				if(battSysData.getTimeOnBatteryThreshold().intValue() != newValue)
				{
					battSysData.setTimeOnBatteryThreshold(newValue);
				}
			}
		}
	}
	
	/***
	 * if runtime limit value is changed by user then handle
	 *  
	 * @param params
	 * @param battSysData
	 */	
	private void processLowRuntimeThresholdValue(Hashtable<String, String[]> params, IBatterySystem battSysData)
	{
		if (null == params || null == battSysData)
		{
			logger.info("processLowRuntimeThresholdValue() - null passed in");
		}
		else
		{
			String formValues[] = params.get(kValueIdLowRuntimeThreshold);
			
			// Exactly one value is required; a non-numeric value throws.
			if ((null != formValues) && (formValues.length == 1))
			{
				int newValue = Integer.parseInt(formValues[0]);
				
				if(battSysData.getLowRuntimeWarningSetting().intValue() != newValue) // update only if value has changed
				{
					battSysData.setLowRuntimeWarningSetting(newValue);
				}
			}
		}
	}

	/**
	 * Returns null unless the data source holds a Hashtable under the event-list id.
	 */
	private Hashtable getEvents()
	{
		Hashtable eventsHash = null;
		
		Object eventsObj = get( FlexEventList.kOid );
		
		if (eventsObj != null && ( eventsObj instanceof Hashtable)) 
		{
			eventsHash = ((Hashtable) eventsObj);
		}
		return eventsHash;
	}

	/**
	 * get all command filenames
	 * @return map of command file names to their full paths
	 */
	private Map<String, String> getCommandFiles(LocaleData localeData)
	{
		// A missing list becomes empty, so the map holds just the "NONE" entry with its localized
		// label.
		Vector cmdFilesVector = (Vector) get( CommandFileList.kOid );
		if(null == cmdFilesVector)
		{
			cmdFilesVector = new Vector();
		}
		Map<String, String> cmdFilesMap = new TreeMap<String, String>();
		
		cmdFilesMap.put(CMDFILE_KEY_NONE, localeData.getProperty("ShutdownSettings.CommandFileNoneSelected"));
		
		for (Object fileName : cmdFilesVector)
		{
			String filePath = (String) fileName;
			// Files are keyed by name after the last separator; two paths with the same name keep
			// only the last one. The TreeMap keeps keys sorted for display.
			cmdFilesMap.put(filePath.substring(filePath.lastIndexOf(File.separatorChar)+1, filePath.length()), filePath);
		}
		return cmdFilesMap;
	}
	/**
	 * Gets an attribute from the in-java data source.
	 * 
	 * @param id the id of the object which refer to this attribute
	 * 
	 * @return the object representing this attribute
	 */
	public Object get(ObjectId id) 
	{
		Object result = null;
		
		if (null == id) 
		{
			return result;
		}
		
		try 
		{
			result = dataSource.get(id).getValue();
		} 
		catch (InvalidObjectIdException e) 
		{
			String 	 error = "getObject: InvalidObjectIdException - "
				+ id.toString();
			
			logger.error(error);
		} 
		catch (CommunicationException e) 
		{	
			String 	 error = "getObject: CommunicationException - "
				+ id.toString();
			
			logger.error(error);
		}
		
		return result;
	}
	
	/**
	 * Sets an attribute in the in-java data source.
	 * 
	 * @param id the id of the object which refer to this attribute
	 * @param value the value to which the attribute should be set
	 * 
	 * @return true if set was successful, false otherwise
	 */
	public boolean set(ObjectId id, Object value) 
	{
		boolean result = false;
		
		if (null == id) 
		{
			return result;
		}
		
		try 
		{
			result = dataSource.set(id, value).wasSuccessful();
		} 
		catch (InvalidValueException e) 
		{
			String 	 error = "setObject: InvalidValueException - "
				+ id.toString();
		
			logger.error(error);
		} 
		catch (InvalidObjectIdException e) 
		{
			String 	 error = "setObject: InvalidObjectIdException - "
				+ id.toString();
		
			logger.error(error);
		} 
		catch (CommunicationException e) 
		{	
			String 	 error = "setObject: CommunicationException - "
				+ id.toString();
		
			logger.error(error);
		}
		catch (Exception e)
		{
			String 	 error = "setObject: " + e.toString() + " OID: " + id.toString() + " ,VALUE: " + value.toString();
			
			logger.error(error);
		}
		
		return result;
	}	
}
