/*
 * Builds a diagnostic summary of UPS, battery, outlet-group and shutdown state, both as a web page
 * of label/value pairs and as a JSON object that can be saved to a file. doGet and
 * writePcbeSummaryToFile follow the same order. First they reset the JSON object, then
 * getDataModels loads every data model into instance fields, then generatePageElements calls each
 * private helper in a fixed order. Each helper formats one value string, most of them as
 * "key=value" fields joined by "|". It records that string in the JSON under its label and returns
 * a pair for the page. The data model fields and pcbeSummaryJson are per-instance state that each
 * of those calls overwrites. A helper called before createPcbeSummaryJson would therefore have no
 * JSON object to write into.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.IShutdownScheduledFutureHolder;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SimplePage;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The constructor registers each instance in DataModelRegistry under IPCBESummary, so
 * writePcbeSummaryToFile can be reached through the registry as well as through HTTP requests.
 */
public class PCBESummary extends PCBEServlet implements IPCBESummary
{
	
	/** This is a static logger object for use by the statics and the instances. */
	private static Logger logger = LogManager.getLogger(PCBESummary.class);
	
	// HTML tags that have internationalized strings
	private static final String kValueIdOutletConfigurationStatus = "value_OutletConfiguration";
	private static final String kValueIdPcbeOutlet = "value_PcbeOutlet";
	private static final String kValueIdTargetOutlets = "value_TargetOutlets";
	private static final String kValueIdUpsStatus = "value_UpsStatus";
	/**
	 * Shared by the manufacturing, UPS load and battery entries, so those three pairs carry the
	 * same value id.
	 */
	private static final String kValueIdUpsInfo = "value_UpsInfo";
	private static final String kValueIdPcbeSettings = "value_PcbeSettings";
	private static final String kValueIdShutdownSettings = "value_ShutdownSettings";
	public static final String kValueIdRuntimeRemaining = "value_RuntimeRemaining";
	private static final String kValueIdStatusBFInfo = "value_StatusBFInfo";
	private static final String kValueIdSettingsBFInfo = "value_SettingsBFInfo";
	private static final String kValueIdSchedules = "value_Schedules";
	private static final String kValueIdPendingPCBEShutdowns = "value_PendingPCBEShutdowns";
	private static final String kValueIdPendingNonPCBEShutdowns = "value_PendingNonPCBEShutdowns";
	private static final String kValueIdPcbeControlsUps = "value_PcbeControlsUps";
	private static final String kValueIdJreVersionInfo = "value_JreVersionInfo";

	// Page title strings
	private static final String kSummaryPageTitle = "PCSS Summary";
	
	// Labels
	private static final String kPcbeOutletLabel = "PCSS Outlet";
	/**
	 * The labels below serve both as the displayed label and as the JSON key for the same value.
	 */
	private static final String kTargetOutletsLabel = "Targeted Outlet Groups";
	/**
	 * The delays and load shedding labels are reused for every outlet group. Each later group's
	 * put therefore replaces the earlier group's JSON value, and the file keeps only the last
	 * group's pair of entries.
	 */
	private static final String kOutletGroupDelays = "Delays";
	private static final String kOutletGroupLoadShedSettings = "Load Shedding";
	private static final String kUPSStatuslabel = "UPS Status";
	private static final String kUPSInfolabel = "UPS Information";
	private static final String kUPSManufacturingInfolabel = "UPS Manufacturing Information";
	private static final String kBatteryInfolabel = "Battery Information";
	private static final String kPcbeSettingsLabel = "PCSS Settings";
	private static final String kShutdownSettingsLabel = "Shutdown Settings";
	private static final String kStatusBFInfolabel = "Status BitFields";
	private static final String kSettingsBFInfolabel = "Settings BitFields";
	private static final String kShutdownSchedules = "Shutdown Schedules";
	private static final String kPendingPCBEShutdowns = "Pending PCSS Outlet Group Shutdowns";
	private static final String kPendingNonPCBEShutdowns = "Pending Non-PCSS Outlet Group Shutdowns";
	private static final String kJreVersionInfolabel = "Java Version";

	// Data description
	private static final String kNotAvailable = "Not available"; // TODO: determine if any localization strategy making sense here.
	/**
	 * Used when communication works but the outlet group reports no load shedding support, as
	 * distinct from kNotAvailable, which covers missing communication or data.
	 */
	private static final String kLoadShedNotSupported = "Load Shedding is not supported"; // TODO: determine if any localization strategy making sense here.
	
	// PCBE Report
	private static final String kTrue = "true";
	private static final String kFalse = "false";
	/**
	 * Every StringBuilder message in this class appends this separator after each field, including
	 * the last, so those strings end with "|".
	 */
	private static final String kSeparator = "|";

	// Data models
	private IUPSStatus upsStatus = null;
	/**
	 * These references are re-read by getDataModels at the start of every doGet and
	 * writePcbeSummaryToFile. They are null until the first such call, and the helpers read them
	 * through generatePageElements.
	 */
	private IOutputSystem outputSystem = null;
	private IBatterySystem batterySystem = null;
	private IInputSystem inputSystem = null;
	private IUPSCapabilities upsCapabilities = null;
	private IUserInterfaceSystem userInterfaceSystem = null;
	private IOutletSystem outletSystem = null;
	private IPCBESettings pcbeSettings = null;
	private IOSShutdown osShutdown = null;
	private IManufacturerData manufacturerData = null;
	private IScheduledShutdownMonitor scheduledSDMonitor = null;
    private IShutdownHandler shutdownHandler = null;
    
    /*KindlyNote: pcbeSummaryJson is used solely for writing data to a json file. 
     * Ensure that no internal code or business logic relies on its values.
    */
    private JSONObject pcbeSummaryJson;

	public PCBESummary()
	{
		super();

		// register
		DataModelRegistry.addDataModel( IPCBESummary.class, this);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable sessionNameSet, LocaleData locale)
	throws ServletException, IOException
	{

		// The JSON object is recreated here because every helper run by generatePageElements adds
		// its value to it. doGet never writes the JSON to a file; only writePcbeSummaryToFile
		// does.
		handleCountlyGET(req);
		createPcbeSummaryJson();

		// First, get all data models
		this.getDataModels();
		
		// Now, we can present a webpage, in the selected locale
		req.setAttribute("localeData", locale);
		SimplePage simplePageData = new SimplePage( kSummaryPageTitle, kSummaryPageTitle);
		simplePageData.setBanner( getBanner( req, locale));

		// Create and set LabelValueArray of <k,v> pairs, where the keys are themselves strings in an array
		generatePageElements( locale,  simplePageData);
		// The page reads the page and localeData attributes set here, so both must be set before
		// the forward below.
		req.setAttribute("page", simplePageData);

		req.getRequestDispatcher("/jsp/simplepage.jsp").forward(req,resp);
	}
	
	/**
	 * POST is treated exactly like GET: the same summary is rebuilt and rendered, and no request
	 * parameters are read here.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable sessionNameSet, LocaleData locale)
			throws ServletException, IOException
	{
		doGet(req, resp, sessionNameSet, locale);
	}

	/**
	 * Reports four raw status bit fields as hexadecimal. This needs a non-null status, established
	 * communication and a UPS that is not simple signalling, plus both the input and battery
	 * systems. Otherwise the value stays "Not available".
	 */
	private LabelValuePair getStatusBitFields(LocaleData locale, IUPSStatus upsStatus, IInputSystem inputSystem, IBatterySystem batterySystem, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;

		if( (upsStatus != null) && upsStatus.isCommunicationEstablished() && (!capabilities.isSimpleSignalling()))
		{
			if((inputSystem != null) && (batterySystem != null))
			{
				// %04x pads to at least four hex digits, so a value of 18 is shown as 0x0012.
				shortMessage = String.format("ups_status=0x%04x|input_status=0x%04x|rtc_status=0x%04x|self_test_status=0x%04x",
											upsStatus.getUPSStatusBFValue(),
											inputSystem.getInputStatusBFValue(),
											batterySystem.getRunTimeCalibrationStatusBFValue(),
											batterySystem.getReplaceBatteryTestStatusBFValue());
			}
		}

		addPcbeSummaryJsonEntry(kStatusBFInfolabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdStatusBFInfo, kStatusBFInfolabel, null, shortMessage);

	}

	/**
	 * Uses the same gate as getStatusBitFields, but reports only the sensitivity setting and needs
	 * only the output system.
	 */
	private LabelValuePair getSettingsBitFields(LocaleData locale, IUPSStatus upsStatus, IOutputSystem outputSystem, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;


		if( (upsStatus != null) && upsStatus.isCommunicationEstablished() && (!capabilities.isSimpleSignalling()))
		{
			if((outputSystem != null))
			{
				shortMessage = String.format("sensitivity_setting=0x%04x",outputSystem.getSensitivitySettingBFValue());
			}
		}

		addPcbeSummaryJsonEntry(kSettingsBFInfolabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdSettingsBFInfo, kSettingsBFInfolabel, null, shortMessage); 

	}

	/**
	 * Unlike the bit field helpers, this one does not null-check data, so a non-null upsStatus is
	 * a precondition here.
	 */
	private LabelValuePair getUPSStatus(LocaleData locale, IUPSStatus data, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;

		if( data.isCommunicationEstablished() && !capabilities.isSimpleSignalling())
		{
			shortMessage = String.format("Upsstatus=%s| hsm=%s", data.getTopPriorityStatus(), data.getAgentHsmStatus());
		}

		addPcbeSummaryJsonEntry(kUPSStatuslabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdUpsStatus, kUPSStatuslabel, null, shortMessage); 
	}


	/**
	 * The value comes only from the running JVM's properties, so it is present even without UPS
	 * communication. A missing property becomes an empty string, giving for example " ()" when
	 * both are absent.
	 */
	private LabelValuePair getJreVersionInformation(LocaleData locale, IUPSStatus data, IManufacturerData manufacturerData, IUPSCapabilities capabilities)
	{
		String shortMessage = System.getProperty("java.vm.name","") + " (" + System.getProperty("java.vm.version","") + ")" ;
		addPcbeSummaryJsonEntry(kJreVersionInfolabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdJreVersionInfo, kJreVersionInfolabel, null, shortMessage); 
	}

	/**
	 * Needs communication, a non-simple-signalling UPS and manufacturer data. The date is the only
	 * field with a fallback, "n/a".
	 */
	private LabelValuePair getUPSManufacturingInformation(LocaleData locale, IUPSStatus data, IManufacturerData manufacturerData, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;
		String ShortManufactureDate;
		Date manufacturerDate;

		if( data.isCommunicationEstablished() && !capabilities.isSimpleSignalling() && (manufacturerData != null))
		{

			ShortManufactureDate = "n/a";
			// Only the date lookup and formatting are guarded. A failure there is logged at debug
			// level and leaves "n/a", while exceptions from the other manufacturer getters below
			// are not caught here.
			try
			{
				manufacturerDate = manufacturerData.getManufactureDate();
				if(manufacturerDate != null)
				{
					ShortManufactureDate = WebServerUtils.formatDateAsMonthString( locale, manufacturerDate);
				}
			}
			catch (Exception e)
			{
				logger.debug("getUPSManufacturingInformation() - unable to retrieve some information.");
			}
			
			shortMessage = String.format("SKU=%s|model=%s|FW = %s|SeriesFile = %s|S/N=%s|UPS_manufacture_date=%s",
					manufacturerData.getSku(),
					manufacturerData.getModelName(),
					manufacturerData.getFirmwareRevision(), 
					manufacturerData.getMicrolinkSeriesFileInfo(), 
					manufacturerData.getSerialNumber(), 
					ShortManufactureDate);

		}

		addPcbeSummaryJsonEntry(kUPSManufacturingInfolabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdUpsInfo, kUPSManufacturingInfolabel, null, shortMessage); 
	}

	/**
	 * Shows only the output real power percentage. The decimal point location read from the output
	 * system tells getFormattedDoubleValue how to render the number.
	 */
	private LabelValuePair getUPSInformation(LocaleData locale, IUPSStatus data, IOutputSystem outputSystem, IBatterySystem batterySystem, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;
		String UPSLoad;
		Double doubleUPSLoad;

		if( data.isCommunicationEstablished() && !capabilities.isSimpleSignalling() && (outputSystem != null) && (batterySystem != null))
		{
			doubleUPSLoad = outputSystem.getRealPowerPct();
			UPSLoad = getFormattedDoubleValue(locale, outputSystem.getRealPowerPctDecPointLocation(), doubleUPSLoad, null);

			shortMessage = String.format("UPS_load=%s",UPSLoad);
		}

		addPcbeSummaryJsonEntry(kUPSInfolabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdUpsInfo, kUPSInfolabel, null, shortMessage); 
	}

	/**
	 * A DataModelException leaves the value as an empty string rather than "Not available". Unlike
	 * the other entries, this one goes through createLabelStringValuePair rather than the
	 * non-localized variant, and its JSON key is the literal "PcbeControlsUps".
	 */
	private LabelValuePair getPcbeControlsUps(LocaleData locale, IUPSCapabilities capabilities, IUserInterfaceSystem userInterfaceSystem)
	{
		String shortMessage = "";

		try
		{
			shortMessage =  (userInterfaceSystem.getMenuReadOnlyPermanentSetting())? "Yes" : "No";
		}
		catch (DataModelException e)
		{
			logger.error("Problem getting UserInterfaceSystem MenuReadOnly Microlink data: " + e);
		}
		
		addPcbeSummaryJsonEntry("PcbeControlsUps", shortMessage);
		return createLabelStringValuePair( locale, kValueIdPcbeControlsUps, "PcbeControlsUps", null, "ValueNotFound", shortMessage, true); 
	}
	
	/**
	 * Reports runtime, state of charge, temperature and battery installation date. It needs
	 * communication, a non-simple-signalling UPS, manufacturer data and the battery system, or the
	 * whole value stays "Not available".
	 */
	private LabelValuePair getBatteryInformation(LocaleData locale, IUPSStatus data, IManufacturerData manufacturerData, IBatterySystem batterySystem, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;
		String  batteryChargeLevel, temperature, runtimeRemaining, installationDate;
		Double doubleBatteryChargeLevel, doubleTemperature;
		Date instDate;
		
		if( data.isCommunicationEstablished() && !capabilities.isSimpleSignalling() && (manufacturerData != null) && (batterySystem != null))
		{
			installationDate = "n/a";
			// Each field starts as "n/a" and has its own try block, so one failing read leaves
			// only that field as "n/a" and the others still appear.
			batteryChargeLevel = temperature =  runtimeRemaining = "n/a";
			
			try
			{
				instDate = batterySystem.getTopLevelInstallationDate();
				if(instDate != null)
				{
					installationDate = WebServerUtils.formatDateAsMonthString( locale, instDate);
				}
			}
			
			catch (DataModelException e)
			{
				logger.error("unable to retrieve battery installation date.");
			}
			
			try
			{
				doubleBatteryChargeLevel = batterySystem.getStateOfChargePct();
				batteryChargeLevel = getFormattedDoubleValue(locale, batterySystem.getStateOfChargePctDecPointLocation(), doubleBatteryChargeLevel, null);
			}
			
			catch (DataModelException e)
			{
				logger.error("unable to retrieve battery state of charge");
			}
			
			try
			{
				doubleTemperature = batterySystem.getTemperature();
				temperature = getFormattedDoubleValue(locale, batterySystem.getInternalTemperatureDecPointLocation(), doubleTemperature, null);
			}
			
			catch (DataModelException e)
			{
				logger.error("unable to retrieve battery temperature");
			}

			try
			{
				// Catching Exception here also covers a null runtime, which would fail on
				// intValue(). intValue() drops any fractional part, so a runtime of 600.7 would
				// show as 600.
				runtimeRemaining = Integer.toString(batterySystem.getRuntimeRemaining().intValue());
			}
			
			catch (Exception e)
			{
				logger.error("unable to retrieve runtime remaining.");
			}
			
			// Produces text such as
			// "Runtime=600|battery_charge=...|batt_temp=...|install_date=...". The charge and
			// temperature are formatted with their own decimal point locations.
			shortMessage = String.format("Runtime=%s|battery_charge=%s|batt_temp=%s|install_date=%s",
					runtimeRemaining,
					batteryChargeLevel,
					temperature,
					installationDate);
		}
		
		addPcbeSummaryJsonEntry(kBatteryInfolabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdUpsInfo, kBatteryInfolabel, null, shortMessage); 
	}

	/**
	 * Only pcbeSettings is null-checked; osShutdown is dereferenced directly, so it must be
	 * non-null whenever settings exist.
	 */
	private LabelValuePair getShutdownSettings(LocaleData locale, IPCBESettings pcbeSettings, IOSShutdown osShutdown)
	{
		String shortMessage = kNotAvailable;

		if(pcbeSettings != null)
		{
			StringBuilder longMessage = new StringBuilder();

			longMessage.append("powerFail="+ pcbeSettings.getPowerFailureConditionString());
			longMessage.append(kSeparator);

			longMessage.append("app_os_duration="+ osShutdown.getTotalAppAndOSShutdownDuration() );
			longMessage.append(kSeparator);

			longMessage.append("os_duration="+ osShutdown.getOSShutdownDuration() );
			longMessage.append(kSeparator);

			// The app_duration field is filled from getOSShutdownDelay, not from a separate
			// application duration getter.
			longMessage.append("app_duration="+ osShutdown.getOSShutdownDelay() );
			longMessage.append(kSeparator);

			longMessage.append("sd_cmd_duration="+ osShutdown.getShutdownEventCmdFileDuration() );
			longMessage.append(kSeparator);
			
			//todo add state machine properties to this.
			
			shortMessage = longMessage.toString();
		}
		
		addPcbeSummaryJsonEntry(kShutdownSettingsLabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdShutdownSettings, kShutdownSettingsLabel, null, shortMessage); 
	}
	
	/**
	 * Gated only on pcbeSettings. The result looks like
	 * "pcss=...|buildNo=...|os=...|comPort=...|".
	 */
	private LabelValuePair getPCBESettings(LocaleData locale, IPCBESettings pcbeSettings, IOSShutdown osShutdown)
	{
		String shortMessage = kNotAvailable;

		if(pcbeSettings != null)
		{
			StringBuilder longMessage = new StringBuilder();

			longMessage.append("pcss="+ pcbeSettings.getProductVersion());
			longMessage.append(kSeparator);

			longMessage.append("buildNo="+ pcbeSettings.getBuildNumber() );
			longMessage.append(kSeparator);

			longMessage.append("os="+ pcbeSettings.getOSInfo() );
			longMessage.append(kSeparator);

			longMessage.append("comPort="+ pcbeSettings.getUPSCommunicationPort() );
			longMessage.append(kSeparator);
			
			//todo add state machine properties to this.
			
			shortMessage = longMessage.toString();
		}
		
		addPcbeSummaryJsonEntry(kPcbeSettingsLabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdPcbeSettings, kPcbeSettingsLabel, null, shortMessage); 
	}
	
	/**
	 * Yields the label of the PCBE outlet group, or "Not available" when either the outlet system
	 * or that group is missing.
	 */
	private LabelValuePair getPCBEOutlet(LocaleData locale, IOutletSystem outletSystem)
	{
		String shortMessage = kNotAvailable;
		ISwitchedOutletGroup pcbeOutlet = null;
		
		if(outletSystem != null)
		{
			pcbeOutlet = outletSystem.getPCBEOutletGroup();
			if(pcbeOutlet != null)
			{
				shortMessage = pcbeOutlet.getOutletLabel();
			}
		}
		
		addPcbeSummaryJsonEntry(kPcbeOutletLabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdPcbeOutlet, kPcbeOutletLabel, null, shortMessage);
		
	}
	/**
	 * Shows "none" when there is no schedule or it is disabled; otherwise it shows the schedule's
	 * own toString(). The monitor itself is not null-checked, so it must be present.
	 */
	private LabelValuePair getSchedules(LocaleData locale, IScheduledShutdownMonitor scheduledShutdownMonitor)
	{
		String shortMessage = "none";
		ScheduleShutdown schedule = null;
		
		schedule = scheduledShutdownMonitor.getScheduleShutdown();
		if((schedule != null) && (schedule.getEnable()))
		
		{
			shortMessage = schedule.toString();
		}
		
		addPcbeSummaryJsonEntry(kShutdownSchedules, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdSchedules, kShutdownSchedules, null, shortMessage); 
	}
	
	/**
	 * Shows "none" unless the shutdown handler holds a ShutdownNow, in which case its toString()
	 * is used. The handler must be non-null.
	 */
	private LabelValuePair getPendingPCBEShutdowns(LocaleData locale, IShutdownHandler shutdownHandler)
	{
		String shortMessage = "none";
		ShutdownNow shutdownNow = null;
		
		shutdownNow = shutdownHandler.getShutdownNow();

		if(shutdownNow != null)
		{
			shortMessage = shutdownNow.toString();
		}
		
		addPcbeSummaryJsonEntry(kPendingPCBEShutdowns, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdPendingPCBEShutdowns, kPendingPCBEShutdowns, null, shortMessage); 
	}
	
	/**
	 * Lists each pending outlet group shutdown as "id, start, end, targets | ". Iterating a
	 * CopyOnWriteArrayList walks a snapshot, so holders added or removed meanwhile cause no
	 * ConcurrentModificationException.
	 */
	private LabelValuePair getPendingNonPCBEShutdowns(LocaleData locale, IShutdownHandler shutdownHandler)
	{
		// TODO: What if there are 100s of these?
		String shortMessage = "none";
		StringBuilder pendingShutdowns = new StringBuilder();
		
		Date date;
		
		String strStartTime, strEndTime;
		Calendar calendar;
		DateFormat dateFormat;
		
		CopyOnWriteArrayList<IShutdownScheduledFutureHolder> outletGroupsShutdownFutureHolders = shutdownHandler.getOutletGroupsShutdownFutureHolders();
		
		for(IShutdownScheduledFutureHolder OGShutdown : outletGroupsShutdownFutureHolders)
		{
			
			// new Date(long) treats getShutdownTime() as milliseconds since the epoch. The
			// formatter and Calendar both use the JVM default time zone.
			date = new Date(OGShutdown.getShutdownTime());
			dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			
			strStartTime = dateFormat.format(date);
			calendar = Calendar.getInstance();
			calendar.setTime(date);
			// The end time is the start plus the restart delay in seconds. For example, a shutdown
			// at 10:00:00 with a delay of 90 gives 10:01:30.
			calendar.add(Calendar.SECOND, OGShutdown.getRestartDelay());
			strEndTime = dateFormat.format(calendar.getTime());
			
			pendingShutdowns.append(OGShutdown.getIdentifier()).append(", ").append( strStartTime).append(", ").append(strEndTime).append(", ").
			append(OGShutdown.getTargetOutlets()).append(" | ");		
		}
		
		// An empty list keeps "none" instead of an empty string.
		if(outletGroupsShutdownFutureHolders.size() > 0)
		{
			shortMessage = pendingShutdowns.toString();
		}
		
		addPcbeSummaryJsonEntry(kPendingNonPCBEShutdowns, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdPendingNonPCBEShutdowns, kPendingNonPCBEShutdowns, null, shortMessage); 
	}
	
	/**
	 * Builds text such as "targetedOGIndices=...|targetedOutletGroups=A, B, ". Each group label is
	 * followed by ", ", including the last. When getTargetOutletGroups returns null, only the
	 * indices part appears.
	 */
	private LabelValuePair getTargetedOutlets(LocaleData locale, IOutletSystem outletSystem)
	{
		String shortMessage = kNotAvailable;
		StringBuilder targetedOutletsString = new StringBuilder();
		
		if(outletSystem != null)
		{
			targetedOutletsString.append("targetedOGIndices=" + String.valueOf(outletSystem.getTargetOutlets())).append(kSeparator);
			
			ArrayList<ISwitchedOutletGroup> arrOutletGroups = outletSystem.getTargetOutletGroups();
			if(arrOutletGroups != null)
			{
				targetedOutletsString.append("targetedOutletGroups=");
				
				for (ISwitchedOutletGroup sog : arrOutletGroups)
				{
					targetedOutletsString.append(sog.getOutletLabel()).append(", ");
				}
				
			}
			
			shortMessage = targetedOutletsString.toString();
		}
		
		addPcbeSummaryJsonEntry(kTargetOutletsLabel, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdTargetOutlets, kTargetOutletsLabel, null, shortMessage);
	}
	
	/**
	 * The group is not null-checked here; generatePageElements skips null groups before calling.
	 * %d requires integer countdown values, giving text such as "Toff = 5, TstayOff = 10, Ton =
	 * 0".
	 */
	private LabelValuePair getOutletGroupDelays(LocaleData locale, IUPSStatus upsStatus, ISwitchedOutletGroup outletGroup, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;

		if( (upsStatus != null) && upsStatus.isCommunicationEstablished() && (!capabilities.isSimpleSignalling()))
		{
			shortMessage = String.format("Toff = %d, TstayOff = %d, Ton = %d", outletGroup.getTurnOffCountdownSetting(), outletGroup.getStayOffCountdownSetting(), outletGroup.getTurnOnCountdownSetting());
		}

		addPcbeSummaryJsonEntry(kOutletGroupDelays, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdOutletConfigurationStatus, kOutletGroupDelays, null, shortMessage); 
	}
	
	/**
	 * Each load shed criterion is shown as its setting when supported and enabled, "false" when
	 * supported but disabled, and "n/a" when unsupported. For example, a time-on-battery of 30,
	 * unsupported runtime, an 80 percent threshold, no manual restart and off-delay use give
	 * "timeOnBatt=30|runtime=n/a|loadThresh=80|manRestart=false|Toff=true|".
	 */
	private LabelValuePair getOutletGroupLoadShedSettings(LocaleData locale, IUPSStatus upsStatus, ISwitchedOutletGroup outletGroup, IUPSCapabilities capabilities)
	{
		String shortMessage = kNotAvailable;
		StringBuilder loadShedMessage;

		if( (upsStatus != null) && (outletGroup != null) && upsStatus.isCommunicationEstablished() && (!capabilities.isSimpleSignalling()))
		{
			if(outletGroup.isLoadShedding_supported())
			{
				loadShedMessage = new StringBuilder();
				loadShedMessage.append("timeOnBatt=");
				if(outletGroup.isTimeOnBattery_supported())
				{
					if(outletGroup.isTimeOnBattery_enabled())
					{
						loadShedMessage.append(outletGroup.getLoadShedTimeOnBatterySetting());
					}
					else
					{
						loadShedMessage.append(kFalse);
					}
				}
				else
				{
					loadShedMessage.append("n/a");
				}
				loadShedMessage.append(kSeparator);
				
				loadShedMessage.append("runtime=");
				if(outletGroup.isRunTimeRemaining_supported())
				{
					if(outletGroup.isRunTimeRemaining_enabled())
					{
						loadShedMessage.append(outletGroup.getLoadShedRunTimeRemainingSetting());
					}
					else
					{
						loadShedMessage.append(kFalse);
					}
				}
				else
				{
					loadShedMessage.append("n/a");
				}
				loadShedMessage.append(kSeparator);
				
				loadShedMessage.append("loadThresh=");
				if(outletGroup.isLoadThreshold_supported())
				{
					if(outletGroup.isLoadThreshold_enabled())
					{
						// An enabled threshold without percentage support is shown only as "true",
						// because there is no value to print.
						if(outletGroup.isLoadShedThreshold_Pct_supported())
						{
							loadShedMessage.append(outletGroup.getLoadShedThreshold_Pct());
						}
						else
						{
							loadShedMessage.append(kTrue);
						}
					}
					else
					{
						loadShedMessage.append(kFalse);
					}
				}
				else
				{
					loadShedMessage.append("n/a");
				}
				loadShedMessage.append(kSeparator);
				
				//TODO...
				if(outletGroup.isLoadRestartThreshold_supported())
				{
					
				}
				
				// The manual restart and off-delay flags are read without a supported check, so
				// they always show true or false.
				loadShedMessage.append("manRestart=");
				if(outletGroup.isLoadShed_ManRestartRequired_enabled())
				{
					loadShedMessage.append(kTrue);
				}
				else 
				{
					loadShedMessage.append(kFalse);
				}
				loadShedMessage.append(kSeparator);
				
				loadShedMessage.append("Toff=");
				if(outletGroup.isLoadShed_UseOffDelay_enabled())
				{
					loadShedMessage.append(kTrue);
				}
				else
				{
					loadShedMessage.append(kFalse);
				}
				loadShedMessage.append(kSeparator);
				
				shortMessage = loadShedMessage.toString();
			}
			else
			{
				shortMessage = kLoadShedNotSupported;
			}
			
		}

		addPcbeSummaryJsonEntry(kOutletGroupLoadShedSettings, shortMessage);
		return createNonL10NLabelStringValuePair( locale, kValueIdOutletConfigurationStatus, kOutletGroupLoadShedSettings, null, shortMessage); 
	}
	
	/**
	 * The asserts only run when the JVM has assertions enabled. Without them, a missing model is
	 * stored as null and the helpers' own null checks, where present, decide what is shown.
	 */
	public void getDataModels()
	{
		upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		assert (upsStatus != null);

		outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
		assert (outputSystem != null);
		
		batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
		assert (batterySystem != null);
		
		inputSystem = DataModelRegistry.getDataModel(IInputSystem.class);
		assert (inputSystem != null);
		
		upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		assert (upsCapabilities != null);

		userInterfaceSystem = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
		assert (userInterfaceSystem != null);
		
		// Unlike the other models, the outlet system comes from a servlet context attribute rather
		// than the registry. If the attribute is unset it stays null, and generatePageElements
		// then shows no outlet groups.
		outletSystem = (IOutletSystem) this.getServletContext().getAttribute("outletSystem");
		assert(outletSystem != null);
		
		pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
		assert(pcbeSettings != null);
		
		osShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
		assert(osShutdown != null);
		
		manufacturerData = DataModelRegistry.getDataModel(IManufacturerData.class);
		assert(manufacturerData != null);
		
		scheduledSDMonitor = DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);
		assert(scheduledSDMonitor != null);
		
		shutdownHandler = DataModelRegistry.getDataModel(IShutdownHandler.class);
		assert(shutdownHandler != null);
	}
	
	/**
	 * Requires getDataModels and createPcbeSummaryJson to have run first. The order of calls here
	 * is the order of pairs on the page. The menu control entry is added only when the capability
	 * reports MenuReadOnlyPermanent support, and upsCapabilities must be non-null for that check.
	 */
	public void generatePageElements(LocaleData locale, SimplePage simplePageData)
	{
		// Now, create the data
		LabelValuePair lvp = null;
		
		//JRE Version info
		lvp = getJreVersionInformation(locale, upsStatus, manufacturerData, upsCapabilities);
		simplePageData.getLabelValuePairs().add(lvp);
		
		//UPS Manufacturing info
		lvp = getUPSManufacturingInformation(locale, upsStatus, manufacturerData, upsCapabilities);
		simplePageData.getLabelValuePairs().add(lvp);

		//UPS load info.
		lvp = getUPSInformation(locale, upsStatus, outputSystem, batterySystem, upsCapabilities);
		simplePageData.getLabelValuePairs().add(lvp);
		
		//Whether PCSS controls the UPS menu
		if(upsCapabilities.isMenuReadOnlyPermanentSupported())
		{
			lvp = getPcbeControlsUps(locale, upsCapabilities, userInterfaceSystem);
			simplePageData.getLabelValuePairs().add(lvp);
		} 
		
		//Battery info
		lvp = getBatteryInformation(locale, upsStatus, manufacturerData, batterySystem, upsCapabilities);
		simplePageData.getLabelValuePairs().add(lvp);
		
		//UPS status
		lvp = getUPSStatus(locale, upsStatus, upsCapabilities);
		simplePageData.getLabelValuePairs().add(lvp);

		//PCSS settings
		lvp = getPCBESettings(locale, pcbeSettings, osShutdown);
		simplePageData.getLabelValuePairs().add(lvp);

		//Shutdown settings
		lvp = getShutdownSettings(locale, pcbeSettings, osShutdown);
		simplePageData.getLabelValuePairs().add(lvp);
		
		lvp = getPCBEOutlet(locale, outletSystem);
		simplePageData.getLabelValuePairs().add(lvp);
		
		lvp = getStatusBitFields(locale, upsStatus, inputSystem, batterySystem, upsCapabilities);
		simplePageData.getLabelValuePairs().add(lvp);

		lvp = getSettingsBitFields(locale, upsStatus, outputSystem, upsCapabilities);
		simplePageData.getLabelValuePairs().add(lvp);
	
		lvp = getTargetedOutlets(locale, outletSystem);
		simplePageData.getLabelValuePairs().add(lvp);
		
		lvp = getSchedules(locale, scheduledSDMonitor);
		simplePageData.getLabelValuePairs().add(lvp);
		
		lvp = getPendingPCBEShutdowns(locale, shutdownHandler);
		simplePageData.getLabelValuePairs().add(lvp);
		
		lvp = getPendingNonPCBEShutdowns(locale, shutdownHandler);
		simplePageData.getLabelValuePairs().add(lvp);

		// Two pairs per non-null outlet group are appended after all the fixed entries. A null
		// outlet system, a null list or null entries add nothing.
		ArrayList<ISwitchedOutletGroup> outletGroups = (outletSystem != null) ? outletSystem.getAllOutletGroups() : null;
		if(outletGroups != null)
		{
			for (ISwitchedOutletGroup outletGroup : outletGroups )
			{
				if(outletGroup != null)
				{
					lvp = getOutletGroupDelays(locale, upsStatus, outletGroup, upsCapabilities);
					// Only the delays pair gets a subheader, formatted as "label (name)". The load
					// shed pair that follows for the same group has none.
					lvp.setSubHeader(String.format("%s (%s)", outletGroup.getOutletLabel(), outletGroup.getOutletName()));
					simplePageData.getLabelValuePairs().add(lvp);
					
					lvp = getOutletGroupLoadShedSettings(locale, upsStatus, outletGroup, upsCapabilities);
					simplePageData.getLabelValuePairs().add(lvp);
				}
			}
		}
		
	}
	

    /**
     * Replaces any earlier object, so entries from a previous summary never carry over.
     */
    private void createPcbeSummaryJson() 
    {
    	pcbeSummaryJson = new JSONObject();
    }
	    
    /**
     * put replaces an existing value for the same key, which is why reused labels keep only their
     * last value.
     */
    private void addPcbeSummaryJsonEntry(String key, String value)
    {
    	pcbeSummaryJson.put(key,value);
    }
    
    /**
     * FileWriter opens "PCSS-Summary.json" relative to the process working directory and
     * overwrites any existing file. The try-with-resources closes it. An IOException is logged as
     * a warning and not rethrown, so callers cannot tell whether the write succeeded.
     */
    private void writePcbeSummaryJsonToFile()
    {
    	logger.debug("PCBE Json Summary: {}", pcbeSummaryJson.toString());
		try (FileWriter file = new FileWriter("PCSS-Summary.json")) 
		{
            file.write(pcbeSummaryJson.toString());
            file.flush();
        } 
		catch (IOException e) 
		{
        	logger.warn("JSON Exception Occurred : {}", e);
        }

    }
    
    /**
     * Repeats doGet's sequence without a request. The SimplePage is built only because
     * generatePageElements is what fills the JSON; the page is then discarded and just the JSON is
     * written.
     */
    public void writePcbeSummaryToFile(LocaleData locale)
    {
    	SimplePage simplePageData = new SimplePage(kSummaryPageTitle, kSummaryPageTitle);
    	createPcbeSummaryJson();
    	
    	// First, get all data models
		this.getDataModels();
		
		// Create page for summary
		generatePageElements(locale, simplePageData);
		
		//write file.
		writePcbeSummaryJsonToFile();
    	
    }

}
