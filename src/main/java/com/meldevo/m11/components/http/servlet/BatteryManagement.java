package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatteryModule;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.BatteryModuleUIModel;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.PredictiveBatteryReplacementUIModel;
import com.meldevo.m11.components.http.servlet.helper.UPSDateUIModel;
import com.meldevo.m11.components.http.servlet.helper.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class BatteryManagement extends PCBEServlet
{
	// logging object used to generate events
	private static Logger logger = LogManager.getLogger(BatteryManagement.class);
	
	private final static String FORM_NAME = "batterymanagementform";

	private final static String BATTERY_STATUS_DISCONNECTED = "DeviceState.15";
	private final static String BATTERY_STATUS_REPLACEMENT_REQUIRED = "DeviceState.4";

	// these values are used to keep checkboxes etc. linked between this form and the web-engine
	public final static String kValueIdBatteryLifeTimeStatus = "value_BatteryStatus";
	public final static String kValueIdBatteryCharge = "value_BatteryCharge";
	public final static String kValueIdVoltageDC = "value_VoltageDC";
	public final static String kValueIdRuntimeRemaining = "value_RuntimeRemaining";

	public final static String kValueIdEventCounter = "value_EventCounter";
	public final static String kValueIdTotalTime = "value_TotalTime";
	public final static String kValueIdBatteryInstallationMonth = "value_BatteryInstallationMonth";
	public final static String kValueIdBatteryInstallationYear = "value_BatteryInstallationYear";
	
	public final static String kValueIdInternalBatteryPacks = "value_InternalBatteryPacks";
	public final static String kValueIdExternalBatteryPacks = "value_ExternalBatteryPacks";
	
	public final static String kValueIdAlarmNotification = "value_AlarmNotification";
	public final static String kValueIdAlarmReminderInterval = "value_AlarmReminderInterval";
	public final static String kValueIdAcknowledgeAlarm = "value_AcknowledgeAlarm";
	public final static String kValueIdBatteryFWVersion = "value_BatteryFWVersion ";
	
	// details about the different battery modules 
	private final static String kAttrIsHideReorderLink = "isHideReorderLink";
	private final static String kAttrExternalBatteryModuleUIModels = "externalBatteryModuleUIModels";
	private final static String kAttrInternalBatteryModuleUIModels = "internalBatteryModuleUIModels";
	private final static String kAttrupsDateUIModel = "upsDateUIModel";
	private final static String kAttrPredictiveBatteryReplacementUIModel = "predictiveBatteryReplacementUIModel";

	private final static String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

	// Name of JSP to display this stuff on
	private final static String kFModuleJSPView = "/jsp/batterymanagement.jsp";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable formData, LocaleData localeData) throws ServletException, IOException
	{
		IUPSStatus model = DataModelRegistry.getDataModel(IUPSStatus.class);
		assert(model != null);
		// Without UPS communication, the error page is shown instead of stale data.
		if (model.isCommunicationEstablished() == false)
		{
			request.setAttribute("commslost", true);
			request.getRequestDispatcher("/error").forward(request, response);
		}
		else
		{
			IUPSCapabilities upsCapsDM = DataModelRegistry.getDataModel(IUPSCapabilities.class);
			IBatterySystem batterySystemDM = DataModelRegistry.getDataModel(IBatterySystem.class);
			IManufacturerData dmMfgr = DataModelRegistry.getDataModel(IManufacturerData.class);
			IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);

			if (null == batterySystemDM 
				|| null == upsCapsDM
				|| null == dmMfgr
				|| null == pcbeSettings)
				throw new ServletException("Failed to retrieve data model from DataModelRegistry");

			request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, upsCapsDM.isSimpleSignalling());
			
			// see if we are talking to a frame based UPS
			boolean isFrameUPS = batterySystemDM.isFrameBasedArchitecture();
		
			// Create the form page
			if(isFrameUPS == true)
			{
				this.setHelpPageURL("/contexthelp?index.html#context/PCSS/NameOfUPSDevice_BattMgmt_SRT");
			}
			else
			{
				this.setHelpPageURL("/contexthelp?index.html#context/PCSS/NameOfUPSDevice_BattMgmt");
			}
			
			FormPage form = new FormPage(localeData, "UPS.BatteryManagement", FORM_NAME, FORM_NAME, "/batterymanagement", "UPS.BatteryManagement");
			
			// add generic bits of banner/menu
			form.setBanner(getBanner(request, localeData));
			form.setMenus(getMenus(localeData));
			
			// Add labeled fields //////////////////////////////////////////////////////
			// battery status
			if(isFrameUPS == false)
			{
				// Each row is built independently, so a data model error omits only that row.
				try { 
					form.getLabelValuePairs().add(getTopLevelBatteryStatus(localeData, batterySystemDM));
				}
				catch (DataModelException dmex) { logger.error("Problem getting top level battery status, not adding lvp to screen " + dmex); }
			}
		
			// battery charge
			try { 
				form.getLabelValuePairs().add(getBatteryCharge(localeData, batterySystemDM));
			}
			catch (DataModelException dmex) { logger.error("Problem getting battery charge, not adding lvp to screen " + dmex); }
			
			// battery voltage
			try { 
				form.getLabelValuePairs().add(getBatteryVoltage(localeData, batterySystemDM));
			}
			catch (DataModelException dmex) { logger.error("Problem getting battery voltage, not adding lvp to screen " + dmex); }
			
			// runtime remaining
			try { 
				form.getLabelValuePairs().add(getRuntimeRemaining(localeData, batterySystemDM));
			}
			catch (DataModelException dmex) { logger.error("Problem getting runtime remaining, not adding lvp to screen " + dmex); }

			// event counter
			if(upsCapsDM.isBatteryEventCounterSupported() == true)
			{
				try { 
					form.getLabelValuePairs().add(getBatteryEvents(localeData, batterySystemDM));
				}
				catch (DataModelException dmex) { logger.error("Problem getting number of battery events, not adding lvp to screen " + dmex); }
			}
			
			// total time
			if(upsCapsDM.isBatteryTotalTimeSupported() == true)
			{
				try { 
					form.getLabelValuePairs().add(getTotalTimeOnBattery(localeData, batterySystemDM));
				}
				catch (DataModelException dmex) { logger.error("Problem getting total time on battery, not adding lvp to screen " + dmex); }
			}
			
			// battery firmware revision
			if(upsCapsDM.isBatteryFWVersionSupported() == true)
			{
				try { 
					LabelValuePair fwRevision = createLabelStringValuePair(localeData, kValueIdBatteryFWVersion , "FirmwareRevision", null, batterySystemDM.getBatteryFWversion(), false);
					form.getLabelValuePairs().add(fwRevision);

				}
				catch (DataModelException dmex) { logger.error("Problem getting battery fw revision, not adding lvp to screen " + dmex); }
			}
			
			// retrieve relevant MFGR data
			boolean problemDetectingOEM = false;
			boolean isOEMBuild = false;
			boolean isClubAPC = false;
			
			// An error reading either flag aborts the whole page instead of guessing whether to
			// show the reorder link.
			try{ isOEMBuild = pcbeSettings.isOEM(); } 
			catch (DataModelException ex){ problemDetectingOEM = true; }
			
			// The ClubAPC flag is read only for non-OEM builds; the link is hidden if either flag
			// is true.
			if(!problemDetectingOEM && !isOEMBuild)
			{
				try{ isClubAPC = pcbeSettings.isClubAPC(); } 
				catch (DataModelException ex1){ problemDetectingOEM = true; }
			}
			
			if (problemDetectingOEM)
			{
				logger.error("Problem detecting if OEM build, won't display screen");
				throw new ServletException("Problem detecting if OEM build, won't display screen");
			}

			request.setAttribute(kAttrIsHideReorderLink, (isOEMBuild || isClubAPC));
			
			// Get the battery modules
			ArrayList<IBatteryModule> batteryModules = new ArrayList<IBatteryModule>();
			try { 
				batteryModules = batterySystemDM.getBatteryModules(); 
			}
			catch (DataModelException dmex) 
			{
				logger.debug("Issue getting battery module data, unit might not support them.  Checking : " + dmex); 
			}
			
			// Create a UPS date UI model upon which the battery module UI models will operate
			UPSDateUIModel upsDateUIModel = new UPSDateUIModel(localeData);
		
			request.setAttribute(kAttrupsDateUIModel, upsDateUIModel);
			
			PredictiveBatteryReplacementUIModel predictiveBatteryReplacementUIModel = new PredictiveBatteryReplacementUIModel(localeData, batteryModules, batterySystemDM, upsDateUIModel);
			request.setAttribute(kAttrPredictiveBatteryReplacementUIModel, predictiveBatteryReplacementUIModel);
			
			marshallBatteryModules(request, localeData, batteryModules, upsDateUIModel);

			// define jsp file to display values on 
			String jspFile = kFModuleJSPView;
			
			// Add buttons to the screen
			Button applyButton = new Button(localeData, "apply", "ButtonApply");
			form.getButtons().add(applyButton);
			
			// ready!
			request.setAttribute("page", form);
			request.setAttribute("localeData", localeData);
			// The token stored here is what verifyFormToken checks on the next POST.
			setFormToken(request);

			request.getRequestDispatcher(jspFile).forward(request, response);
		}
	}

	/**
	 * @param request
	 * @param localeData
	 * @param batteryModules
	 */
	private void marshallBatteryModules(HttpServletRequest request, LocaleData localeData, ArrayList<IBatteryModule> batteryModules, UPSDateUIModel upsDateUIModel) 
	{
		logger.traceEntry();
		
		// put all installed modules into UI objects 
		ArrayList<BatteryModuleUIModel> internalBatteryModuleUIModels = new ArrayList<BatteryModuleUIModel>();
		ArrayList<BatteryModuleUIModel> externalBatteryModuleUIModels = new ArrayList<BatteryModuleUIModel>();
		for(int index = 0; index < batteryModules.size(); index++)
		{
			IBatteryModule module = batteryModules.get(index);
			logger.debug("does module " + index + " contain data? " + module.isPopulated());
			if(module.isPopulated())
			{
				BatteryModuleUIModel moduleUIModel = new BatteryModuleUIModel(localeData, module, upsDateUIModel, this);
				logger.debug("UI model created: " + moduleUIModel.toString());
				if(module.isInternal())
				{
					internalBatteryModuleUIModels.add(moduleUIModel);
				}
				else
				{
					externalBatteryModuleUIModels.add(moduleUIModel);
				}
			}
		}
		
		// assign null pointers for no data
		if(internalBatteryModuleUIModels.size() == 0) internalBatteryModuleUIModels = null;
		if(externalBatteryModuleUIModels.size() == 0) externalBatteryModuleUIModels = null;
		
		// ready!
		request.setAttribute(kAttrInternalBatteryModuleUIModels, internalBatteryModuleUIModels);
		request.setAttribute(kAttrExternalBatteryModuleUIModels, externalBatteryModuleUIModels);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable formData, LocaleData localeData) throws ServletException, IOException
	{
		IUPSStatus model = DataModelRegistry.getDataModel(IUPSStatus.class);
		assert(model != null);
		if (model.isCommunicationEstablished() == false)
		{
			request.setAttribute("commslost", true);
			request.getRequestDispatcher("/error").forward(request, response);
		}
		else
		{
			// ensure this is a valid post
			if(this.verifyFormToken(request) == false)
			{
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
			else
			{
				try
				{
					logger.info("Processing POST request");
		
					// Get data models
					IBatterySystem batterySystemDM = DataModelRegistry.getDataModel(IBatterySystem.class);
					
					// If UPS could not be retrieved from DataModelRegistry, throw ServletException 
					if (null == batterySystemDM)
						throw new ServletException("Failed to retrieve data model from DataModelRegistry");
					
					// split the processing to suit the architecture type
					if(batterySystemDM.isFrameBasedArchitecture() == true)
					{
						setBatteryDataFrameUPS(response, formData);
					}
					else
					{
						setBatteryDataNonFrameUPS(response, formData);
					}
		
					String nextURI = "/batterymanagement";
					nextURI = response.encodeRedirectURL(nextURI);
					// Pauses before redirecting so the GET that follows reads values the UPS has
					// had time to apply; an interrupt skips the rest of the wait.
					try{ Thread.sleep(2500); }catch(InterruptedException ex){}
					response.sendRedirect(nextURI);
				}
				catch (Exception e)
				{
					logger.error("Exception during page processing, diverting to error page: " + e);
					throw new ServletException(e);
				}
			}
		}

	}

	/**
	 * @param response
	 * @param formData
	 * @throws NumberFormatException
	 * @throws DataModelException
	 * @throws ServletException
	 */
	private void setBatteryDataFrameUPS(HttpServletResponse response, Hashtable formData) throws NumberFormatException, DataModelException, ServletException
	{
		IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
		IUserInterfaceSystem uiSystem = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);

		if (null == batterySystem
			|| null == uiSystem)
			throw new ServletException("Failed to retrieve data model from DataModelRegistry");

		// indices of the battery frames
		ArrayList<Integer> frameIndices = batterySystem.getBatteryModuleIndices(false);

		for (Integer frameIndexObject : frameIndices)
		{
			String key = null;
			String key2 = null;
			Date date = null;
			int frameIndex = frameIndexObject.intValue();
			// retrieve number of battery cartridges in each frame, depending on the units this related data might not be present
			int numberOfBatteryCartridgesPerFrame = batterySystem.getNumberOfBatteryCartridgesPerFrame(frameIndex);

			// update battery date(s)
			if(numberOfBatteryCartridgesPerFrame > 0)
			{
				// one installation date per cartridge
				for(int i = 0; i < numberOfBatteryCartridgesPerFrame; i++)
				{
					// These keys must match the field ids the page renders for each cartridge, or
					// getDateFromUI finds nothing.
					key = kValueIdBatteryInstallationMonth + frameIndex + "_" + i;
					key2 = kValueIdBatteryInstallationYear + frameIndex + "_" + i;
					date = getDateFromUI(key, key2, formData);
					if(null != date)
					{
						batterySystem.setBatteryCartridgeInstallationDate(frameIndex, i, date);
						logger.debug("updated batt install date for frame " + frameIndex + ", cartridge " + i);
					}
					else
					{
						logger.error("Could not update batt install date for frame " + frameIndex);
					}
				}
			}
			else
			{
				// one installation date for the whole frame
				key = kValueIdBatteryInstallationMonth + frameIndex;
				key2 = kValueIdBatteryInstallationYear + frameIndex;
				date = getDateFromUI(key, key2, formData);
				if(null != date)
				{
					batterySystem.setBatteryFrameInstallationDate(frameIndex, date);
					logger.debug("updated batt install date for frame " + frameIndex);
				}
				else
				{
					logger.error("Could not update batt install date for frame " + frameIndex);
				}
			}
		}
	}

	/**
	 * 
	 * @param response
	 * @param formData
	 * @throws NumberFormatException
	 * @throws DataModelException
	 * @throws ServletException
	 */
	private void setBatteryDataNonFrameUPS(HttpServletResponse response, Hashtable formData) throws NumberFormatException, DataModelException, ServletException
	{
		IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
		IUserInterfaceSystem uiSystem = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
		IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);

		if (null == batterySystem
			|| null == uiSystem
			|| null == upsCapabilities)
			throw new ServletException("Failed to retrieve data model from DataModelRegistry");

		// acknowledge alarm
		String key = "";
		// Starts false so that an absent or unparsable checkbox leaves the reminder interval
		// unchanged.
		Boolean acknowledge = false;
		if ((formData.get("new_" + kValueIdAcknowledgeAlarm)) != null)
		{
			acknowledge = WebServerUtils.processCheckBox(formData, kValueIdAcknowledgeAlarm);

			if (null != acknowledge)
			{
				if (acknowledge == true)
				{
					uiSystem.setAlarmAcknowledged();
				}
			}
		}

		// alarm reminder interval
		// only applied when the alarm is acknowledged
		String new_value = null;
		// The reminder interval is written only when this same request acknowledged the alarm.
		if ((null != acknowledge) && (acknowledge == true))
		{
			if ((formData.get("new_" + kValueIdAlarmReminderInterval)) != null)
			{
				new_value = WebServerUtils.getNewValue(formData, kValueIdAlarmReminderInterval);

				if (null != new_value)
				{
					batterySystem.setAlarmReminderIntervalSetting(Integer.valueOf(new_value));
				}
			}
		}

		// battery installation date
		key = kValueIdBatteryInstallationMonth;
		String key2 = kValueIdBatteryInstallationYear;
		Date date = this.getDateFromUI(key, key2, formData);
		if(null != date)
		{
			batterySystem.setLastBatteryReplacementDate(date);
			logger.debug("updated batt install date");
		}
		else
		{
			logger.error("Could not update batt install date");
		}

		// alarm notification interval with steps
		if ((formData.get("new_" + kValueIdAlarmNotification)) != null)
		{
			new_value = WebServerUtils.getNewValue(formData, kValueIdAlarmNotification);

			if (null != new_value)
			{
				batterySystem.setAlarmNotificationSetting(Integer.valueOf(new_value));
			}
		}

		// number of internal battery packs
		if ((formData.get("new_" + kValueIdInternalBatteryPacks)) != null)
		{
			new_value = WebServerUtils.getNewValue(formData, kValueIdInternalBatteryPacks);

			if (null != new_value)
			{
				batterySystem.setInternalBatteryPacks(Integer.valueOf(new_value));
			}
		}

		// number of external battery packs
		if ((formData.get("new_" + kValueIdExternalBatteryPacks)) != null)
		{
			new_value = WebServerUtils.getNewValue(formData, kValueIdExternalBatteryPacks);

			// The external pack count is sent through a different setter depending on the UPS link
			// type; if the UPS is neither type, the value is dropped.
			if (null != new_value && upsCapabilities != null)
			{
				if (upsCapabilities.isMicrolinkUPS())
				{
					batterySystem.setExternalBatteryPacks(Integer.valueOf(new_value));
				}
				else if (upsCapabilities.isUPSLinkUPS())
				{
					batterySystem.setExternalBatteryPacksForUPSLinkUPS(Integer.valueOf(new_value));
				}
			}
		}
	}

	/**
	 * 
	 * @param monthFieldName
	 * @param yearFieldName
	 * @param formData
	 * @return
	 */
	private Date getDateFromUI(String monthFieldName, String yearFieldName, Hashtable formData)
	{
		// -1 marks a field that was not submitted as changed; the "old_" fallbacks below are taken
		// only while the value is still -1.
		int month = -1;
		int year = -1;
		boolean monthYearValueChanged = false;
		Date date = null;
		Object objArray = null;
		String[] values = null;
		String str = null;
		
		// retrieve changed month number value from UI (if changed)
		if ((formData.get("new_" + monthFieldName)) != null)
		{
			str = WebServerUtils.getNewValue(formData, monthFieldName);
			if (null != str)
			{
				// A non-numeric value throws NumberFormatException, which doPost wraps in a
				// ServletException.
				month = Integer.parseInt(str);
				monthYearValueChanged = true;
				str = null;
			}
		}
		
		// retrieve changed year value from the UI (if changed)
		if ((formData.get("new_" + yearFieldName)) != null)
		{
			str = WebServerUtils.getNewValue(formData, yearFieldName);
			if (null != str)
			{
				year = Integer.parseInt(str);
				monthYearValueChanged = true;
				str = null;
			}
		}
		
		// if a change was detected, format the date
		if (monthYearValueChanged)
		{
			// retrieve the month number for this screen (most likely when the month hasn't changed
			// but the year has
			if (-1 == month)
			{
				objArray = formData.get("old_" + monthFieldName);
		
				if (null != objArray)
				{
					values = (String[])objArray;
					str = values[0];
		
					if (null != str)
					{
						month = Integer.parseInt(str);
						str = null;
					}
				}
			}
		
			// retrieve the year number as altered above
			if (-1 == year)
			{
				objArray = formData.get("old_" + yearFieldName);
		
				if (null != objArray)
				{
					values = (String[])objArray;
					str = values[0];
		
					if (null != str)
					{
						year = Integer.parseInt(str);
						str = null;
					}
				}
			}
			
			// format the date for battery manager and pcbe controls
			month--; // java date starts from zero
			// The 14th is used instead of the 1st so that converting the local midnight to another
			// time zone cannot move the date into the previous month; e.g. month 3, year 2020
			// becomes 14 March 2020.
			GregorianCalendar cal = new GregorianCalendar(year, month, 14); // the 14 means the 14 of the month, to make sure the timezone can't make it go back a day
			date = cal.getTime();
		}
		
		return date;
	}

	/**
	 * 
	 * @param localeData
	 * @param system
	 * @return
	 * @throws DataModelException
	 *            <p>
	 *            This method will populate a label value pair with battery
	 *            event info.
	 */
	private LabelValuePair getBatteryEvents(LocaleData localeData, IBatterySystem system) throws DataModelException
	{
		logger.traceEntry();
		return (createLabelIntegerValuePair(localeData, kValueIdEventCounter, "BatteryEventCounter", null, system.getEventCounter()));
	}

	/**
	 * 
	 * @param localeData
	 * @param system
	 * @return
	 * @throws DataModelException
	 *            <p>
	 *            This method will populate a label value pair with total time
	 *            on battery info.
	 */
	private LabelValuePair getTotalTimeOnBattery(LocaleData localeData, IBatterySystem system) throws DataModelException
	{
		logger.debug("called getTotalTimeOnBattery()");
		
		// The total time arrives in seconds and is shown in whole minutes, truncated: 119 s shows
		// as 1 Minute.
		Integer totalTimeOnBattery = (system.getTotalTime().intValue()) / 60;
		String units = "Minutes";

		if (totalTimeOnBattery.intValue() == 1)
		{
			units = "Minute";
		}

		return (createLabelIntegerValuePair(localeData, kValueIdTotalTime, "BatteryTotalTime", units, totalTimeOnBattery));
	}

	/**
	 * 
	 * @param localeData
	 * @param system
	 * @return
	 * @throws DataModelException
	 *            <p>
	 *            This method will populate a label value pair battery status
	 *            info.
	 */
	private LabelValuePair getTopLevelBatteryStatus(LocaleData localeData, IBatterySystem system) throws DataModelException
	{
		String batteryStatus = "Normal";
		String cssClass = null;
		boolean status = system.isAllBatteriesDisconnected();
		if (status)
		{
			batteryStatus = BatteryManagement.BATTERY_STATUS_DISCONNECTED;
		}
		else
		{
			status = system.isBatteryReplacementRequired();
			if (status)
			{
				batteryStatus = BatteryManagement.BATTERY_STATUS_REPLACEMENT_REQUIRED;
				cssClass = "severe";
			}

		}

		LabelValuePair lvp = createLabelStringValuePair(localeData, kValueIdBatteryLifeTimeStatus, "BatteryStatusSubHeader", null, "ValueNotFound", batteryStatus, true);

		if (null != cssClass)
		{
			// The single value of this pair receives the style class.
			Value value = lvp.getValues().get(0);
			value.addcssClass(cssClass);
			cssClass = null;
		}

		return (lvp);
	}

	/**
	 * 
	 * @param localeData
	 * @param system
	 * @return
	 * @throws DataModelException
	 *            <p>
	 *            This method will populate a label value pair with battery
	 *            charge info.
	 */
	private LabelValuePair getBatteryCharge(LocaleData localeData, IBatterySystem system) throws DataModelException
	{
		logger.debug("called getBatteryCharge()");
		LabelValuePair lvp = null;
		Double charge = null;
		Object value = null;
		
		// When every battery is disconnected, a status text is shown in place of a numeric charge.
		if (system.isAllBatteriesDisconnected())
		{
			lvp = createLabelStringValuePair(localeData, kValueIdBatteryCharge, "BattCharge", null, "ValueNotFound", BATTERY_STATUS_DISCONNECTED, true);
		}
		else
		{
			charge = system.getStateOfChargePct();

			lvp = createLabelDoubleValuePair(localeData, kValueIdBatteryCharge, system.getStateOfChargePctDecPointLocation(), "BattCharge", system.getStateOfChargePctUnits(), charge);
		}

		return (lvp);
	}

	/**
	 * 
	 * @param localeData
	 * @param system
	 * @return
	 * @throws DataModelException
	 *            <p>
	 *            This method will populate a label value pair with battery
	 *            voltage info.
	 */
	private LabelValuePair getBatteryVoltage(LocaleData localeData, IBatterySystem system) throws DataModelException
	{
		logger.debug("called getBatteryVoltage()");
		LabelValuePair lvp = null;
		Double voltage = null;
		Object value = null;

		if (system.isAllBatteriesDisconnected())
		{
			lvp = createLabelStringValuePair(localeData, kValueIdVoltageDC, "BattVoltage", null, "ValueNotFound", BATTERY_STATUS_DISCONNECTED, true);
		}
		else
		{
			voltage = system.getVoltageDC();
			lvp = createLabelDoubleValuePair(localeData, kValueIdVoltageDC, system.getVoltageDCDecPointLocation(), "BattVoltage", "VDC", voltage);
		}

		return (lvp);
	}

	/**
	 * 
	 * @param localeData
	 * @param system
	 * @return
	 * @throws DataModelException
	 *            <p>
	 *            This method will populate a label value pair with runtime
	 *            remaining info.
	 */
	private LabelValuePair getRuntimeRemaining(LocaleData localeData, IBatterySystem system) throws DataModelException
	{
		logger.debug("called getRuntimeRemaining()");
		// Stays 0 minutes when all batteries are disconnected; a null from the model is passed on
		// unchanged.
		Integer runtime = 0;
		String units = "Minutes";

		if (system.isAllBatteriesDisconnected() == false)
		{
			runtime = (system.getRuntimeRemaining());

			if (null != runtime)
			{
				// runtime is returned in seconds, convert to minutes
				runtime = (runtime) / 60;

				if (runtime.intValue() == 1)
				{
					units = "Minute";
				}
			}
		}
		return (createLabelIntegerValuePair(localeData, kValueIdRuntimeRemaining, "RuntimeRemaining", units, runtime));
	}
}
