/*
 * Serves the battery management page: a GET reads the battery, capability and manufacturer data
 * models, builds a FormPage of label/value pairs plus many request attributes, and forwards to the
 * battery management JSP. A POST writes changed settings back to the data models and redirects to
 * the same path. Both handlers first check UPS communication and forward to the error page when it
 * is down. Each editable setting is rendered as a "new_" control with a hidden "old_" copy, both
 * named from the shared value id constants. The POST side reads those same parameter names, so the
 * two sides must change together. A form token set during GET is verified in POST before anything
 * is written.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.InputValue;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SelectOption;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.components.http.servlet.helper.StringValue;
import com.meldevo.m11.components.http.servlet.helper.Value;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** 
 * This class handles requests for /batterymanagement
 *  <p>
 *  Request attributes set for the page:<BR>
 *  <code>page</code> The form page to display. <BR>
 *  <code>localeData</code> The translation values. <BR>
 *  </p>
 */
public class BatteryManagement extends PCBEServlet {
	/**
	 * Class-wide log4j logger shared by all requests; used for debug tracing in each builder and
	 * for errors logged just before exceptions are rewrapped.
	 */
	private static Logger logger = Logger.getLogger(BatteryManagement.class);

	/**
	 * Passed as both the third and fourth argument of the FormPage constructor in doGet.
	 */
	private static final String FORM_NAME                                  = "batterymanagementform";

	/**
	 * Fallback replacement link, returned when the default locale is not Japanese and the
	 * manufacturer SKU is null or empty.
	 */
	private static final String kDefaultBatteryReplacementURL              = "http://www.vendor.example/site/products/index.cfm";
	/**
	 * Base query for internal packs; the UPS SKU is appended directly after "ups_sku=", followed
	 * by the interface, family and country parameters.
	 */
	private static final String kInternalBatteryReplacementURL             = "http://www.vendor.example/template/size/vendor/sizing_display_options.cfm?option_type=RBC&ups_sku=";
	/**
	 * Same layout as the internal query but with a different option_type; used only for the
	 * external pack link.
	 */
	private static final String kExternalBatteryReplacementURL             = "http://www.vendor.example/template/size/vendor/sizing_display_options.cfm?option_type=Battery&ups_sku=";

	// Strings for language translation
	private static final String BATTERY_STATUS_DISCONNECTED            	   = "DeviceState.15";
	/**
	 * Translation keys used as status values; the disconnected key also replaces the charge and
	 * voltage readings when the battery is disconnected.
	 */
	private static final String BATTERY_STATUS_REPLACEMENT_REQUIRED        = "DeviceState.4";

	/**
	 * Value ids name both the displayed values and, with a "new_" or "old_" prefix, the form
	 * parameters that doPost reads, so renaming one breaks the round trip between page and POST
	 * handler.
	 */
	public static final String  kValueIdBatteryLifeTimeStatus              = "value_BatteryStatus";
	public static final String  kValueIdBatteryCharge                      = "value_BatteryCharge";
	public static final String  kValueIdVoltageDC                          = "value_VoltageDC";
	public static final String  kValueIdRuntimeRemaining                   = "value_RuntimeRemaining";
	public static final String  kValueIdEventCounter                       = "value_EventCounter";
	public static final String  kValueIdTotalTime                          = "value_TotalTime";

	/**
	 * The month is shown and submitted as 1 to 12; doPost subtracts one before building the
	 * calendar date.
	 */
	public static final String  kValueIdBatteryInstallationMonth           = "value_BatteryInstallationMonth";

	/**
	 * A four-digit year, bounded below by the 2000 floor and above by the data model's maximum
	 * installation year.
	 */
	public static final String  kValueIdBatteryInstallationYear            = "value_BatteryInstallationYear";

	public static final String  kValueIdInternalBatteryPacks               = "value_InternalBatteryPacks";
	public static final String  kValueIdExternalBatteryPacks               = "value_ExternalBatteryPacks";
	public static final String  kValueIdAlarmNotification                  = "value_AlarmNotification";
	public static final String  kValueIdAlarmReminderInterval              = "value_AlarmReminderInterval";
	/**
	 * Checkbox id; in doPost, the reminder interval is stored only when this box is submitted as
	 * checked.
	 */
	public static final String  kValueIdAcknowledgeAlarm                   = "value_AcknowledgeAlarm";

	// Request attributes
	private static final String kAttrBatteryInstallDate                    = "batteryInstallDate";
	/**
	 * Request attribute names read by the JSP; several are set only under a capability check, so
	 * the page sees them as absent otherwise.
	 */
	private static final String kAttrIsInternalBatteriesSupported          = "isInternalBatterySupported";
	private static final String kAttrInternalBatteryTotalLVP               = "internalBatteryTotalLVP";
	private static final String kAttrInternalBatterySKU                    = "internalBatterySKU";
	private static final String kAttrIsInternalBatterySKUSupported         = "internalBatterySKUSupported";
	private static final String kAttrIsExternalBatteriesSupported          = "isExternalBatterySupported";
	private static final String kAttrExternalBatteryTotalLVP               = "externalBatteryTotalLVP";
	private static final String kAttrExternalBatterySKU                    = "externalBatterySKU";
	private static final String kAttrIsExternalBatterySKUSupported         = "externalBatterySKUSupported";
	private static final String kAttrIsGenericBatterySKUSupported          = "isGenericBatterySKUSupported";
	private static final String kAttrGenericBatterySKU                     = "genericBatterySKU";
	private static final String kAttrInternalBatteryReplacementURL         = "internalBatteryReplacementURL";
	private static final String kAttrExternalBatteryReplacementURL         = "externalBatteryReplacementURL";
	private static final String kAttrManufactureMonth                      = "manufactureMonth";
	private static final String kAttrManufactureYear                       = "manufactureYear";
	private static final String kAttrMonthNow                              = "monthNow";
	private static final String kAttrYearNow                               = "yearNow";
	private static final String kAttrPredictiveDataLVPs                    = "predictiveDataLVPs";
	private static final String kAttrIsAlarmAcknowledgementSupported       = "isAlarmAcknowledgementSupported";
	private static final String kAttrAlarmAcknowledgementLVP               = "alarmAcknowledgementLVP";
	private static final String kAttrBatteryLifeTimeMessage                = "batteryLifeTimeMessage";
	private static final String kAttrBatteryLifeTimeIcon                   = "batteryLifeTimeIcon";

	/**
	 * Parallel to kDayLabels by index, with -1 pairing with "Never". Options are offered only for
	 * entries not above a device maximum; for example, a maximum of 30 yields Never, 1, 7, 14 and
	 * 30.
	 */
	private static final Integer[] kDays = new Integer[] {-1, 1, 7, 14,30,90, 180, 365};
	private static final String[] kDayLabels = new String[] { "Never", "1DayExpiration", "1WeekExpiration", "2WeekExpiration", 
		"1MonthExpiration", "3MonthExpiration", "6MonthExpiration", "1YearExpiration" };


	/**
	 * Ctor
	 */
	public BatteryManagement() {
		super();
		// Context help anchor for this page's help link.
		setHelpPageURL("/contexthelp?page=DeviceModel.html#wp1052711");
	}

	/** Processes GET method request to process & display the page.
	 * @param request The servlet request.
     * @param response The servlet response.
     * @param localeData Container of translation values
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable formValues, LocaleData localeData) throws ServletException, IOException {

		// The status model is looked up first because a communication loss replaces the whole page
		// with the error page.
		IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);

		// When the link is down, sets "commslost" and forwards to /error; no other data model is
		// read on that path.
		if (!upsStatus.isCommunicationEstablished()) {
			request.setAttribute("commslost", true);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
			dispatcher.forward(request, response);
		}
		else {	
			// Any exception in this block, including the ServletException for missing models, is
			// logged and wrapped in a new ServletException by the catch at the end.
			try {
				IBatterySystem batterySystem = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
				IUPSCapabilities upsCapabilities = (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
				IManufacturerData manufacturerData = (IManufacturerData)DataModelRegistry.getDataModel(IManufacturerData.class);

				// All three models are needed, since both replacement URLs read the manufacturer
				// data and most rows read the battery system.
				if ( (batterySystem == null) || (upsCapabilities == null) || (manufacturerData == null) ) {
					throw new ServletException("Failed to retrieve data model from DataModelRegistry");
				}

				// The form collects rows, buttons and hidden inputs; the builders below add to it,
				// so it must exist before any of them run.
				FormPage form = new FormPage(localeData, "UPS.BatteryManagement", FORM_NAME, FORM_NAME, "/batterymanagement", "UPS.BatteryManagement");
				form.setBanner(getBanner(request,localeData));
				form.setMenus(getMenus(localeData));

				// Status, charge, voltage and runtime rows always appear in this order; event
				// count and total time follow only when the capability model reports support.
				form.getLabelValuePairs().add(getBatteryStatus(localeData, batterySystem));
				form.getLabelValuePairs().add(getBatteryCharge(localeData, batterySystem));
				form.getLabelValuePairs().add(getBatteryVoltage(localeData, batterySystem));
				form.getLabelValuePairs().add(getRuntimeRemaining(localeData, batterySystem));
				if (upsCapabilities.isBatteryEventCounterSupported()) {
					form.getLabelValuePairs().add(getBatteryEvents(localeData, batterySystem));
				}
				if (upsCapabilities.isBatteryTotalTimeSupported()) {
					form.getLabelValuePairs().add(getTotalTimeOnBattery(localeData, batterySystem));
				}
				// Both links are built from the manufacturer SKU and the JVM default locale,
				// whether or not either pack type is supported.
				request.setAttribute(kAttrInternalBatteryReplacementURL, getInternalBatteryReplacementURL(localeData, batterySystem, manufacturerData));
				request.setAttribute(kAttrExternalBatteryReplacementURL, getExternalBatteryReplacementURL(localeData, batterySystem, manufacturerData));

				boolean isInternalBatteriesSupported = upsCapabilities.isInternalBatteryPacksSupported();
				request.setAttribute(kAttrIsInternalBatteriesSupported, isInternalBatteriesSupported);

				boolean isExternalBatteriesSupported = upsCapabilities.isExternalBatteryPacksSupported();
				request.setAttribute(kAttrIsExternalBatteriesSupported, isExternalBatteriesSupported);

				boolean isMultipleBatteryPredictionSupported = upsCapabilities.isMultipleBatteryPredictionSupported();

				// Calls the generic SKU getter directly, so a DataModelException here aborts the
				// page through the outer catch instead of showing ValueNotFound.
				request.setAttribute(kAttrIsGenericBatterySKUSupported, (batterySystem.getGenericBatteryPackSKU() != null));

				// Generic SKU text is set only when the device reports neither internal nor
				// external packs.
				if (!isInternalBatteriesSupported && !isExternalBatteriesSupported) {
					request.setAttribute(kAttrGenericBatterySKU, getGenericBatteryPackSKU(localeData, batterySystem));
				}
				// Collects predictive rows in display order, predicted replacement date first and
				// then alarm notification; the list may end up empty.
				ArrayList predictiveDataLVPs = new ArrayList();
				// Besides returning the date row, this call sets the manufacture and current-date
				// attributes and adds hidden old_ inputs to the form, so it must run before the
				// forward.
				request.setAttribute(kAttrBatteryInstallDate, getBatteryInstallationDate(request, form, localeData, batterySystem));

				// When multiple battery prediction is supported, the single first-battery
				// replacement date is not shown.
				if (!isMultipleBatteryPredictionSupported && upsCapabilities.isPredictedReplacementDateSupported()) {
					predictiveDataLVPs.add(getFirstPredictedReplacementDate(localeData, batterySystem));
				}
				if (upsCapabilities.isAlarmNotificationSupported()) {
					predictiveDataLVPs.add(getAlarmNotificationDays(form, localeData, batterySystem));
				}
				boolean isAlarmAcknowledgementSupported = upsCapabilities.isAlarmAcknowledgementSupported();
				if (isAlarmAcknowledgementSupported) {
					// The reminder interval row is built only under acknowledgement support, but
					// the support flag itself is always set for the JSP.
					request.setAttribute(kAttrAlarmAcknowledgementLVP, getAlarmReminderIntervalDays(form, localeData, batterySystem));
				}
				request.setAttribute(kAttrIsAlarmAcknowledgementSupported, isAlarmAcknowledgementSupported);
				request.setAttribute(kAttrPredictiveDataLVPs, predictiveDataLVPs);

				if (isInternalBatteriesSupported) {
					boolean isEditableInternalBatteryPacksSupported = upsCapabilities.isEditableInternalBatteryPacksSupported();
					// The editable flag chooses between a bounded input with a hidden old_ copy
					// and a read-only value.
					request.setAttribute(kAttrInternalBatteryTotalLVP, getInternalBatteryPacks(form, localeData, batterySystem, isEditableInternalBatteryPacksSupported));

					boolean isInternalBatterySKUSupported = upsCapabilities.isInternalBatteryPackSKUSupported();
					request.setAttribute(kAttrIsInternalBatterySKUSupported, isInternalBatterySKUSupported);
					if (isInternalBatterySKUSupported) {
						// The SKU attribute is set only when its support flag is true; otherwise
						// only the false flag reaches the page.
						request.setAttribute(kAttrInternalBatterySKU, getInternalBatteryPackSKU(localeData, batterySystem));
					}
				}
				if (isExternalBatteriesSupported) {
					boolean isEditableExternalBatteryPacksSupported = upsCapabilities.isEditableExternalBatteryPacksSupported();
					request.setAttribute(kAttrExternalBatteryTotalLVP, getExternalBatteryPacks(form, localeData, batterySystem, isEditableExternalBatteryPacksSupported));

					boolean isExternalBatterySKUSupported = upsCapabilities.isExternalBatteryPackSKUSupported();
					request.setAttribute(kAttrIsExternalBatterySKUSupported, isExternalBatterySKUSupported);
					if (isExternalBatterySKUSupported) {
						request.setAttribute(kAttrExternalBatterySKU, getExternalBatteryPackSKU(localeData, batterySystem));
					}
				}
				// One Apply button submits the whole form to doPost.
				Button applyButton = new Button(localeData, "apply", "ButtonApply");
				form.getButtons().add(applyButton);

				request.setAttribute("page", form);
				request.setAttribute("localeData", localeData);

				// Stores a token for this page; doPost answers 401 to a POST whose token fails
				// verification.
				setFormToken(request);

				// The JSP renders from the "page" and "localeData" attributes plus the
				// battery-specific attributes set above.
				RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/batterymanagement.jsp");
				dispatcher.forward(request, response);      
			}
			catch (Exception e) {
				logger.error("Exception during page processing, diverting to error page: " + e);
				throw new ServletException(e);
			}
		}
	}

	/** Processes POST method request.
	 * Applies the property changes and displays an empty page. <br>
	 * Redirect is sent so that the new data can be re-displayed. <br>
	 *
	 * @param request The servlet request.
     * @param response The servlet response.
     * @param localeData Container of translation values
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable formValues, LocaleData localeData) throws ServletException, IOException {
		// Same communication check as doGet, done before the token check, so a lost link shows the
		// error page even for a stale form.
		IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel(IUPSStatus.class);

		if (!upsStatus.isCommunicationEstablished()) {
			request.setAttribute("commslost", true);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
			dispatcher.forward(request, response);
		}
		else if ( !verifyFormToken(request) )  {
			// A failed token check sends 401 and leaves all settings unchanged.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		else {
			// Settings are applied one after another; if a later value fails to parse, the earlier
			// setters have already taken effect, and the failure is rewrapped as a
			// ServletException.
			try {
				logger.info("Processing POST request");

				IBatterySystem batterySystem = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
				IUserInterfaceSystem userInterfaceSystem = (IUserInterfaceSystem)DataModelRegistry.getDataModel(IUserInterfaceSystem.class);

				if ( (batterySystem == null) || (userInterfaceSystem == null) ) {
					throw new ServletException("Failed to retrieve data model from DataModelRegistry");
				}
				// ack stays false unless the checkbox parameter is present; processCheckBox may
				// return null, which the checks below treat as not acknowledged.
				Boolean ack = false;
				if (formValues.get("new_" + kValueIdAcknowledgeAlarm) != null) {
					ack = WebServerUtils.processCheckBox(formValues, kValueIdAcknowledgeAlarm);
					if ((null != ack) && (ack == true)) {
						userInterfaceSystem.setAlarmAcknowledged();
					}
				}
				// The reminder interval is written only in the same POST that acknowledges the
				// alarm; a changed interval submitted without the box ticked is ignored.
				if ((null != ack) && ack &&
						(formValues.get("new_" + kValueIdAlarmReminderInterval) != null)) {
					String selection = WebServerUtils.getNewValue(formValues, kValueIdAlarmReminderInterval);
					if (null != selection) {
						// Integer.valueOf on a non-numeric selection throws NumberFormatException,
						// which the outer catch turns into a ServletException.
						batterySystem.setAlarmReminderIntervalSetting(Integer.valueOf(selection));
					}
				}
				// have a new 'batterychange'
				// new_value_BatteryInstallationMonth
				// new_value_BatteryInstallationYear
				int newMonth = -1;
				// -1 marks a date part that was not submitted, and foundonenew becomes 1 once
				// either part arrives with a value.
				int newYear = -1;
				int foundonenew = 0;

				if ( formValues.get("new_" + kValueIdBatteryInstallationMonth) != null ) {
					String selection = WebServerUtils.getNewValue(formValues, kValueIdBatteryInstallationMonth);
					if ( null != selection ) {
						newMonth = Integer.parseInt(selection);
						foundonenew = 1;
					}
				}
				if ( formValues.get("new_" + kValueIdBatteryInstallationYear) != null ) {
					String selection = WebServerUtils.getNewValue(formValues, kValueIdBatteryInstallationYear);
					if ( null != selection ) {
						newYear = Integer.parseInt(selection);
						foundonenew = 1;
					}
				}
				if ( foundonenew == 1 ) {
					// Fall back to the old value for whichever field was not changed
					if ( -1 == newMonth ) {
						// Takes the first element of the hidden old_ month parameter written by
						// getBatteryInstallationDate; if only the year changed, the month stays at
						// its displayed value.
						String selection = ((String [])formValues.get("old_" + kValueIdBatteryInstallationMonth))[0];
						newMonth = Integer.parseInt(selection);
					}
					if ( -1 == newYear ) {
						// Same fallback for the year when only the month was submitted.
						String selection = ((String [])formValues.get("old_" + kValueIdBatteryInstallationYear))[0];
						newYear = Integer.parseInt(selection);
					}
					// The month is decremented because GregorianCalendar months are zero-based,
					// and the day is fixed at 14. For example, a submitted month of 3 becomes
					// month index 2 (March), day 14 of the submitted year, in the default time
					// zone.
					Date bIDate = new GregorianCalendar(newYear,(--newMonth),14).getTime();
					logger.debug("about to update batt install date");
					batterySystem.setLastBatteryReplacementDate(bIDate);
					logger.debug("updated batt install date");
				}
				// handle the rest...
				if (formValues.get("new_" + kValueIdAlarmNotification) != null) {
					// Stores the selected option's day count, which is -1 when "Never" was chosen.
					String selection = WebServerUtils.getNewValue(formValues, kValueIdAlarmNotification);
					if (null != selection) {
						batterySystem.setAlarmNotificationSetting(Integer.valueOf(selection));
					}
				}
				if (formValues.get("new_" + kValueIdInternalBatteryPacks) != null) {
					// Pack counts are written without a local range check; the limits exist only
					// as min and max on the input built in getInternalBatteryPacks.
					String selection = WebServerUtils.getNewValue(formValues, kValueIdInternalBatteryPacks);
					if (null != selection) {
						batterySystem.setInternalBatteryPacks(Integer.valueOf(selection));
					}
				}
				if (formValues.get("new_" + kValueIdExternalBatteryPacks) != null) {
					// Same handling for the external pack count and its own bounded input.
					String selection = WebServerUtils.getNewValue(formValues, kValueIdExternalBatteryPacks);
					if (null != selection) {
						batterySystem.setExternalBatteryPacks(Integer.valueOf(selection));
					}
				}

				// Encodes the path for redirect so session tracking survives when cookies are off.
				String encodedURL = response.encodeRedirectURL("/batterymanagement");
				try {
					// Pauses 2500 ms before redirecting; an interruption only ends the wait early,
					// and the redirect still goes out.
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					// NOP
				}
				// The redirect makes the browser issue a GET, so the page is rebuilt from the data
				// models rather than from the submitted values.
				response.sendRedirect(encodedURL);
			}
			catch (Exception e) {
				logger.error("Exception during page processing, diverting to error page: " + e);
				throw new ServletException(e);
			}
		}
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 * @return battery event counter label/value pair
	 */
	private LabelValuePair getBatteryEvents(LocaleData localeData, IBatterySystem batterySystem) {
		// A DataModelException leaves eventCount null, which is handed to
		// createLabelIntegerValuePair instead of aborting the page.
		logger.debug("called getBatteryEvents()");

		Integer eventCount = null;
		try {
			eventCount = batterySystem.getEventCounter();
		} catch (DataModelException e) {
			logger.error("Problem getting number of times on battery");
		}

		return createLabelIntegerValuePair(localeData, kValueIdEventCounter, "BatteryEventCounter", null, eventCount);
	}

	/**
	 * @param localeData
	 * @return total time value label/value pair
	 */
	private LabelValuePair getTotalTimeOnBattery(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getTotalTimeOnBattery()");

		Integer totalTime = null;
		try {
			totalTime = batterySystem.getTotalTime();
		} catch (DataModelException e) {
			// On failure, totalTime stays null; it skips the conversion and uses the plural unit.
			logger.error("Problem getting total time on battery");
		}

		// Value is in seconds; convert to minutes for display
		if ( null != totalTime ) {
			// Integer division truncates, so 119 seconds shows as 1 and 59 seconds as 0.
			totalTime /= 60;
		}

		String unit = "Minutes";
		// The singular unit is used only for exactly 1; 0 and null both use "Minutes".
		if ( null != totalTime && totalTime == 1 ) {
			unit = "Minute";
		}
		return createLabelIntegerValuePair(localeData, kValueIdTotalTime, "BatteryTotalTime", unit, totalTime);
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getBatteryInstallationDate(HttpServletRequest request, FormPage form, LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getBatteryInstallationDate()");

		Integer batteryInstallationDateMonth = null;
		Integer batteryInstallationDateYear = null;
		try {
			// The "MM" pattern yields a 1-based two-digit month, so "03" parses to 3, unlike the
			// zero-based Calendar.MONTH used further down.
			Date batteryInstallationDate = batterySystem.getBatteryInstallationDate();
			SimpleDateFormat month = new SimpleDateFormat("MM");
			batteryInstallationDateMonth = Integer.parseInt( month.format(batteryInstallationDate));
			SimpleDateFormat year = new SimpleDateFormat("yyyy");
			batteryInstallationDateYear = Integer.parseInt( year.format(batteryInstallationDate));
		} catch (DataModelException e) {
			// On failure, both installation parts stay null, and the row falls back to
			// ValueNotFound below.
			logger.error("Problem getting battery installation date");
		}

		/* Need to find when the unit was manufactured. Get the date and populate the dropdowns
		 * with a value for the date from 2000. Any later than now is invalid so do the same with
		 * these values.
		 */

		Object tmp = null;
		Integer manufactureYear = null;
		Integer manufactureMonth = null;
		try {
			Date manufactureDate =
				((IManufacturerData)DataModelRegistry.getDataModel(IManufacturerData.class)).getManufactureDate();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(manufactureDate);
			// We only get info on new stuff. Change the min year accordingly
			tmp  = 2000;
			// tmp is assigned only after the manufacture date was read into the calendar, so a
			// null tmp later means that lookup failed; otherwise it holds the minimum year of
			// 2000.
			manufactureYear = gc.get(Calendar.YEAR);
			manufactureMonth = gc.get(Calendar.MONTH);

			// Manufacture years before 2000 are raised to 2000.
			if (manufactureYear < (Integer) tmp) {
				manufactureYear = (Integer) tmp;
			}
			// Calendar.MONTH is zero-based, so one is added for the page; index 0 is sent as 1.
			request.setAttribute(kAttrManufactureMonth, manufactureMonth + 1);
			request.setAttribute(kAttrManufactureYear, manufactureYear);
		}
		catch(Exception e) {
			// Catches any Exception, so a missing manufacturer model or a null date also leaves
			// tmp null.
			logger.error("Problem getting min battery installation date");
		}

		Integer maxBatteryInstallationDateYear = null;
		Integer maxBatteryInstallationDateMonth = null;
		try 
		{
			Date maxBatteryInstallationDate =
				batterySystem.getMaxBatteryInstallationDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(maxBatteryInstallationDate);
			maxBatteryInstallationDateYear = calendar.get(Calendar.YEAR);
			// A zero-based month index, kept in that form for the clamp comparison below.
			maxBatteryInstallationDateMonth = calendar.get(Calendar.MONTH);
		}
		catch (DataModelException e) {
			logger.error("Problem getting max battery installation date");
		}

		/* If the manufacte date is after the max install date, 
		 * the standard limits have been exceeded. Just set to 2000 
		 */
		if (null != manufactureYear && null != maxBatteryInstallationDateYear && manufactureYear > maxBatteryInstallationDateYear)
		{
			// When the manufacture year is past the maximum year, only the year attribute is reset
			// to 2000; the month attribute keeps the manufacture month.
			request.setAttribute(kAttrManufactureYear, tmp);
		}
		/* If year passes but month doesn't, constrain the month.
		 * There is no case for month going passed but year being OK
		 * because we are using a calendar
		 */
		else if (null != manufactureYear && manufactureYear.equals(maxBatteryInstallationDateYear)) {
			// Within the same year, the month is clamped to the maximum. For example, manufacture
			// index 7 with maximum index 4 sends month 5.
			if (manufactureMonth > maxBatteryInstallationDateMonth) {
				request.setAttribute(kAttrManufactureMonth, maxBatteryInstallationDateMonth + 1);
			}
		}
		LabelValuePair lvp = null;
		// If any part of the date or its allowed range is unknown,
		// show the value as not found instead of editable fields
		if ((null == batteryInstallationDateMonth) ||
				(null == batteryInstallationDateYear) ||
				(null == tmp) ||
				(null == maxBatteryInstallationDateYear) ||
				(null == maxBatteryInstallationDateMonth)) {
			// Any missing part of the date or its range gives a plain ValueNotFound row with no
			// inputs and no hidden old_ fields, so doPost finds no date parameters.
			lvp = createValueNotFoundLVP(localeData, "BatteryInstallationDate");
		}
		else {
			lvp = new LabelValuePair(localeData, "BatteryInstallationDate");

			InputValue iv1 = new InputValue("new_" + kValueIdBatteryInstallationMonth,
					"new_" + kValueIdBatteryInstallationMonth );
			// The month input accepts 1 to 12 with one or two digits and is required.
			iv1.setMaxValue(12);
			iv1.setMinValue(1);
			iv1.setMaxLength(2);
			iv1.setMinLength(1);
			iv1.setUnit(localeData, "MonthsShort");

			iv1.setValue(batteryInstallationDateMonth.toString());
			iv1.setRequired(true);
			iv1.setReadOnly(false);
			// A hidden old_ copy, which doPost reads when only the year is changed.
			createHiddenInputValue(form,"old_" + kValueIdBatteryInstallationMonth,iv1);

			InputValue iv2 = new InputValue("new_" + kValueIdBatteryInstallationYear,
					"new_" + kValueIdBatteryInstallationYear );
			// Year bounds run from the 2000 floor up to the maximum installation year.
			iv2.setMaxValue(maxBatteryInstallationDateYear);
			iv2.setMinValue((Integer) tmp);
			iv2.setMaxLength(4);
			iv2.setMinLength(4);
			iv2.setUnit(localeData, "YearsShort");
			iv2.setValue(batteryInstallationDateYear.toString());
			iv2.setRequired(true);
			iv2.setReadOnly(false);
			createHiddenInputValue(form,"old_" + kValueIdBatteryInstallationYear,iv2);

			// Only the exact pattern "yyyy/MM/dd" puts the year field first; every other pattern
			// shows month then year.
			String pattern = WebServerUtils.getDateFormatPattern(localeData.getResourcesLocale(), 0);
			if ( pattern.equals("yyyy/MM/dd") ) {
				lvp.getValues().add(iv2);
				lvp.getValues().add(iv1);
			}
			else {
				lvp.getValues().add(iv1);
				lvp.getValues().add(iv2);
			}
			// The current year and 1-based month are set only when the editable fields are shown.
			request.setAttribute(kAttrYearNow, Calendar.getInstance().get(Calendar.YEAR));
			request.setAttribute(kAttrMonthNow, 1 + Calendar.getInstance().get(Calendar.MONTH));
		}
		return lvp;
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getBatteryStatus(LocaleData localeData, IBatterySystem batterySystem) {
		// Defaults to "Normal" with no style; disconnection is checked first, so a disconnected
		// battery never shows replacement required, even when both are true.
		String statusKey = "Normal";
		String cssClass = null;

		// Check if battery is disconnected first
		if ( batterySystem.isBatteryDisconnected() ) {
			statusKey = BATTERY_STATUS_DISCONNECTED;
		}
		else if ( batterySystem.isBatteryReplacementRequired() ) {
			statusKey = BATTERY_STATUS_REPLACEMENT_REQUIRED;
			cssClass = "severe";
		}

		LabelValuePair lvp = createLabelStringValuePair(localeData, kValueIdBatteryLifeTimeStatus, "BatteryStatusSubHeader", null, "ValueNotFound", statusKey, true);
		// The style goes on the first value of the row; only replacement required gets one.
		if ( null != cssClass )
			((Value)lvp.getValues().get(0)).addcssClass(cssClass);

		return lvp;
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getFirstPredictedLifetimeStatus(HttpServletRequest request, LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getPredictedLifetimeStatus()");

		// statusKey stays null when the list is empty or the first state matches no branch.
		String statusKey = null;
		String cssClass = null;
		ArrayList lifeTimeStatusList = batterySystem.getPerBatteryLifeTimeStatus();
		String message = null;
		// The default icon is warning.png; only the exceeded state switches it to cross.png.
		String icon = "warning.png";

		// Only the first battery's state is used, whatever the list length.
		if ( lifeTimeStatusList.size() > 0 ) {
			IBatterySystem.BatteryLifeTimePredictionState status = (IBatterySystem.BatteryLifeTimePredictionState)lifeTimeStatusList.get(0);

			if ( IBatterySystem.BatteryLifeTimePredictionState.OK == status ) {
				statusKey = "Normal";
			}
			else if ( IBatterySystem.BatteryLifeTimePredictionState.NEAR_END == status ) {
				statusKey = "BatteryLifeTimeNearEnd";
				cssClass = "minor";
				// Only NEAR_END and EXCEEDED carry a message and a style; the acknowledged states
				// get neither.
				message = localeData.getProperty("BatteryLifeTimeNearEndMessage");
			}
			else if ( IBatterySystem.BatteryLifeTimePredictionState.NEAR_END_ACK == status ) {
				statusKey = "BatteryLifeTimeNearEndAcknowledged";
			}
			else if ( IBatterySystem.BatteryLifeTimePredictionState.EXCEEDED == status ) {
				statusKey = "BatteryLifeTimeExceeded";
				cssClass = "severe";
				message = localeData.getProperty("BatteryLifeTimeExceededMessage");
				icon = "cross.png";
			}
			else if ( IBatterySystem.BatteryLifeTimePredictionState.EXCEEDED_ACK == status ) {
				statusKey = "BatteryLifeTimeExceededAcknowledged";
			}
		}

		// Both attributes are set even for an empty list, giving a null message and the warning
		// icon.
		request.setAttribute(kAttrBatteryLifeTimeMessage, message);
		request.setAttribute(kAttrBatteryLifeTimeIcon, icon);
		LabelValuePair lvp = createLabelStringValuePair(localeData, kValueIdBatteryLifeTimeStatus, "BatteryLifeTimeLabel", null, "ValueNotFound", statusKey, true);
		if ( null != cssClass ) {
			((Value)lvp.getValues().get(0)).addcssClass(cssClass);
		}

		return lvp;
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getFirstPredictedReplacementDate(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getFirstPredictedReplacementDate()");

		String replacementDate = null;
		ArrayList predictedReplacementList = batterySystem.getPerBatteryPredictedReplacementDate();

		// Only the first entry is used; an empty list or a null first entry leaves replacementDate
		// null.
		if ( predictedReplacementList.size() > 0 ) {
			Date date = null;

			date = (Date)predictedReplacementList.get(0);

			if ( date != null ) {
				// Formatted as a month string through localeData.
				replacementDate = WebServerUtils.formatDateAsMonthString(localeData, date);
			}
		}
		// Passes null as the value id, so this row has no matching form parameter.
		return createLabelStringValuePair(localeData, null, "BatteryPredictedReplacementDate", null, replacementDate, false);
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getBatteryCharge(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getBatteryCharge()");

		Double batteryCharge = null;

		LabelValuePair lvp = null;

		// A disconnected battery shows the disconnected text instead of a reading.
		if ( batterySystem.isBatteryDisconnected() ) {
			lvp = createLabelStringValuePair(localeData, kValueIdBatteryCharge, "BattCharge", null, "ValueNotFound", BATTERY_STATUS_DISCONNECTED, true);
		}
		else {
			batteryCharge = batterySystem.getStateOfChargePct();

			// Otherwise the percentage uses the device-supplied decimal point location and unit
			// string.
			lvp = createLabelDoubleValuePair(localeData,
					kValueIdBatteryCharge, 
					batterySystem.getStateOfChargePctDecPointLocation(),
					"BattCharge",
					batterySystem.getStateOfChargePctUnits(),
					batteryCharge);
		}
		return lvp;
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getBatteryVoltage(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getBatteryVoltage()");

		Double batteryVoltage = null;

		LabelValuePair lvp = null;
		// Same disconnected rule as charge; the connected reading uses the fixed unit "VDC".
		if ( batterySystem.isBatteryDisconnected() ) {
			lvp = createLabelStringValuePair(localeData, kValueIdVoltageDC, "BattVoltage", null, "ValueNotFound", BATTERY_STATUS_DISCONNECTED, true);
		}
		else {
			batteryVoltage = batterySystem.getVoltageDC();

			lvp = createLabelDoubleValuePair(localeData,
					kValueIdVoltageDC,
					batterySystem.getVoltageDCDecPointLocation(),
					"BattVoltage",
					"VDC",
					batteryVoltage);
		}
		return lvp;
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getAlarmNotificationDays(FormPage form, LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getAlarmNotificationDays()");

		Integer alarmNotificationSetting = null;
		try {
			alarmNotificationSetting = batterySystem.getAlarmNotificationSetting();
		} catch (DataModelException e) {
			// On failure, the setting stays null and the method returns a not-found row without a
			// select.
			logger.error("Problem getting near end warning days: " + e);
		}

		LabelValuePair alarmNotificationLVP = null;
		if ( null != alarmNotificationSetting ) {
			// The device maximum limits which kDays options appear.
			int batteryLifeTimeNearEndDaysMax = batterySystem.getAlarmNotificationSettingMax();
			String pluralisationString = "Days";
			if ( alarmNotificationSetting == 1 ) {
				pluralisationString = "Day";
			}
			alarmNotificationLVP = createLabelIntegerValuePair(localeData, kValueIdAlarmNotification, "AlarmNotification", pluralisationString, alarmNotificationSetting);

			// A hidden old_ copy of the displayed value, taken from the row's first value.
			createHiddenInputValue(form, "old_" + kValueIdAlarmNotification, (Value)alarmNotificationLVP.getValues().get(0));

			SelectValue selectValue = new SelectValue("new_" + kValueIdAlarmNotification);
			// The first option repeats the current setting under the BatteryChangeValue label and
			// is preselected, so an untouched select posts the current value back.
			selectValue.setSelectedIndex(0);
			selectValue.getOptionList().add(new SelectOption(localeData, Integer.toString(alarmNotificationSetting), "BatteryChangeValue"));
			// -1 ("Never") passes the filter whenever the maximum is -1 or more; with a maximum of
			// 90, the options are Never through 3 months.
			for (int i=0; i<kDays.length; i++) {
				if (kDays[i] <= batteryLifeTimeNearEndDaysMax)
					selectValue.getOptionList().add(new SelectOption(localeData, Integer.toString(kDays[i]), kDayLabels[i]));
			}
			alarmNotificationLVP.getValues().add(selectValue);
		}
		else {
			// Value not available
			alarmNotificationLVP = createValueNotFoundLVP(localeData, "AlarmNotification");
		}
		return alarmNotificationLVP;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getAlarmReminderIntervalDays(FormPage form, LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getAlarmReminderIntervalDays()");

		Integer alarmReminderIntervalSetting = null;
		try {
			alarmReminderIntervalSetting = batterySystem.getAlarmReminderIntervalSetting();
		} catch (DataModelException e) {
			logger.error("Problem getting reminder interval days: " + e);
		}

		LabelValuePair alarmReminderIntervalLVP = null;
		if ( null != alarmReminderIntervalSetting ) {
			Integer alarmReminderIntervalSettingMax = batterySystem.getAlarmReminderIntervalSettingMax();
			// The maximum is capped at 180; a device maximum of 365 becomes 180, which drops the
			// one-year option.
			if (alarmReminderIntervalSettingMax > 180)
				alarmReminderIntervalSettingMax = 180;
			String pluralisationString = "Days";
			if ( alarmReminderIntervalSetting == 1 ) {
				pluralisationString = "Day";
			}
			alarmReminderIntervalLVP = createLabelIntegerValuePair(localeData, kValueIdAlarmReminderInterval, "AlarmReminderInterval", pluralisationString, alarmReminderIntervalSetting);

			// As with notification, the hidden old_ copy and a preselected current-value option
			// come first.
			createHiddenInputValue(form, "old_" + kValueIdAlarmReminderInterval, (Value)alarmReminderIntervalLVP.getValues().get(0));

			SelectValue selectValue = new SelectValue("new_" + kValueIdAlarmReminderInterval);
			selectValue.setSelectedIndex(0);
			selectValue.getOptionList().add(new SelectOption(localeData, Integer.toString(alarmReminderIntervalSetting), "BatteryChangeValue"));
			for (int i=0; i<kDays.length; i++) {
				if (kDays[i] <= alarmReminderIntervalSettingMax)
					selectValue.getOptionList().add(new SelectOption(localeData, Integer.toString(kDays[i]), kDayLabels[i]));
			}
			alarmReminderIntervalLVP.getValues().add(selectValue);
		}
		else {
			// Value not available
			alarmReminderIntervalLVP = createValueNotFoundLVP(localeData, "AlarmReminderInterval");
		}
		return alarmReminderIntervalLVP;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 * @param isEditableInternalBatteryPacksSupported 
	 * @return internal battery packs label/value pair
	 */
	private LabelValuePair getInternalBatteryPacks(FormPage form, LocaleData localeData, IBatterySystem batterySystem, boolean isEditableInternalBatteryPacksSupported) {
		logger.debug("called addInternalBatteryPacks()");

		Integer internalBatteryPacks = null;
		try {
			internalBatteryPacks = batterySystem.getInternalBatteryPacks();
		} catch (DataModelException e) {
			logger.error("Problem getting number of internal batteries: " + e);
		}

		LabelValuePair internalBatteryPacksLVP = null;
		// An editable input is built only when the count is known and editing is supported;
		// otherwise a read-only row is used.
		if ((null != internalBatteryPacks) && (isEditableInternalBatteryPacksSupported == true)) {
			Integer internalBatteryPacksMin = batterySystem.getInternalBatteryPackMin();
			Integer internalBatteryPacksMax = batterySystem.getInternalBatteryPackMax();

			// If min or max is missing, no row is built and null is returned to doGet for the
			// attribute.
			if (internalBatteryPacks != null && internalBatteryPacksMin != null && internalBatteryPacksMax != null) {
				internalBatteryPacksLVP = createLabelPositiveIntegerInputValuePair(localeData, "new_" + kValueIdInternalBatteryPacks, "BatteryTotalPacks", null, internalBatteryPacks, false, internalBatteryPacksMax, internalBatteryPacksMin);
				// A hidden old_ copy of the shown count, taken from the input's first value.
				createHiddenInputValue(form, "old_" + kValueIdInternalBatteryPacks, (Value)internalBatteryPacksLVP.getValues().get(0));
			}
		}
		else {
			// A read-only row, used when editing is unsupported or the count is unknown.
			internalBatteryPacksLVP = createLabelIntegerValuePair(localeData, kValueIdInternalBatteryPacks, "BatteryTotalPacks", null, internalBatteryPacks);
		}
		return internalBatteryPacksLVP;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private String getInternalBatteryPackSKU(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getInternalBatteryPackSKU()");

		String batteryPackSKU = null;
		try {
			batteryPackSKU = batterySystem.getInternalBatteryPackSKU();
		} catch (DataModelException e) {
			logger.error("Problem getting internal battery SKU: " + e);
		}
		// Substitutes the translated ValueNotFound text, so the caller always receives a string.
		if ( null == batteryPackSKU ) {
			batteryPackSKU = localeData.getProperty("ValueNotFound");
		}
		return batteryPackSKU;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private String getInternalBatteryReplacementURL(LocaleData localeData, IBatterySystem batterySystem, IManufacturerData manufacturerData) {
		logger.debug("called getInternalBatteryReplacementURL()");

		String replacementURL = kDefaultBatteryReplacementURL;
		String batterySKU = manufacturerData.getSku();
		// The country comes from the JVM default locale, not from the request's localeData.
		String country = Locale.getDefault().getCountry();

		// A Japanese default language always gets the fixed knowledge base page, whatever the SKU.
		if ( Locale.getDefault().getLanguage().equals("ja") ) {
			replacementURL = "http://kb.vendor.example/Kbase.nsf/ForExternal/FD31794C765F727D4925768100183AB2?OpenDocument";
		}
		else if ( null != batterySKU && !batterySKU.equals("") ) {
			// The SKU is appended unescaped, followed by fixed interface and family parameters and
			// the country code.
			replacementURL = kInternalBatteryReplacementURL + batterySKU + "&interface=UPS&famid=152&isocountrycode=" + country;
		}
		return replacementURL;
	}

	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private String getExternalBatteryReplacementURL(LocaleData localeData, IBatterySystem batterySystem, IManufacturerData manufacturerData) {
		logger.debug("called getExternalBatteryReplacementURL()");

		String replacementURL = kDefaultBatteryReplacementURL;
		String batterySKU = manufacturerData.getSku();
		String country = Locale.getDefault().getCountry();

		if ( Locale.getDefault().getLanguage().equals("ja") ) {
			replacementURL = 
				"http://kb.vendor.example" +
				"/Kbase.nsf/ForExternal/FD31794C765F727D4925768100183AB2" +
				"?OpenDocument";
		}
		else if ( null != batterySKU && !batterySKU.equals("") ) {
			// Differs from the internal link only in its base option_type and family value.
			replacementURL = kExternalBatteryReplacementURL + batterySKU + "&interface=UPS&famid=161&isocountrycode=" + country;
		}
		return replacementURL;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 * @return external battery packs label/value pair
	 */
	private LabelValuePair getExternalBatteryPacks(FormPage form, LocaleData localeData, IBatterySystem batterySystem, boolean isEditableExternalBatteryPacksSupported) {
		logger.debug("called addExternalBatteryPacks()");

		Integer externalBatteryPacks = null;
		try {
			externalBatteryPacks = batterySystem.getExternalBatteryPacks();
		} catch (DataModelException e) {
			logger.error("Problem getting number of external batteries: " + e);
		}

		LabelValuePair externalBatteryPacksLVP = null;
		if ((null != externalBatteryPacks) && (isEditableExternalBatteryPacksSupported == true)) {
			Integer externalBatteryPacksMin = batterySystem.getExternalBatteryPackMin();
			Integer externalBatteryPacksMax = batterySystem.getExternalBatteryPackMax();

			if (externalBatteryPacks != null && externalBatteryPacksMin != null && externalBatteryPacksMax != null) {
				externalBatteryPacksLVP = createLabelPositiveIntegerInputValuePair(localeData, "new_" + kValueIdExternalBatteryPacks, "BatteryTotalPacks", null, externalBatteryPacks, false, externalBatteryPacksMax, externalBatteryPacksMin);
				createHiddenInputValue(form, "old_" + kValueIdExternalBatteryPacks, (Value)externalBatteryPacksLVP.getValues().get(0));
			}
		}
		else {
			externalBatteryPacksLVP = createLabelIntegerValuePair(localeData, kValueIdExternalBatteryPacks, "BatteryTotalPacks", null, externalBatteryPacks);
		}
		return externalBatteryPacksLVP;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private String getExternalBatteryPackSKU(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getExternalBatteryPackSKU()");

		String batteryPackSKU = null;
		try {
			batteryPackSKU = batterySystem.getExternalBatteryPackSKU();
		} catch (DataModelException e) {
			logger.error("Problem getting external battery SKU: " + e);
		}
		if ( null == batteryPackSKU ) {
			// Same ValueNotFound substitution as the internal SKU.
			batteryPackSKU = localeData.getProperty("ValueNotFound");
		}
		return batteryPackSKU;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private String getGenericBatteryPackSKU(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getGenericBatteryPackSKU()");

		String batteryPackSKU = null;
		try {
			batteryPackSKU = batterySystem.getGenericBatteryPackSKU();
		} catch (DataModelException e) {
			logger.error("Problem getting generic battery SKU: " + e);
		}
		if ( null == batteryPackSKU ) {
			// Same substitution; doGet uses this text only when neither pack type is supported.
			batteryPackSKU = localeData.getProperty("ValueNotFound");
		}
		return batteryPackSKU;
	}


	/**
	 * @param localeData
	 * @param batterySystem
	 */
	private LabelValuePair getRuntimeRemaining(LocaleData localeData, IBatterySystem batterySystem) {
		logger.debug("called getRuntimeRemaining()");

		// Convert to minutes
		Integer runtimeRemaining = 0;
		// Starts at 0, so a disconnected battery shows 0 minutes; a null from the data model is
		// passed through unconverted.
		if ( !batterySystem.isBatteryDisconnected()) {
			runtimeRemaining = batterySystem.getRuntimeRemaining();
			if ( null != runtimeRemaining ) {
				// Seconds are truncated to minutes, so 150 seconds shows as 2.
				runtimeRemaining /= 60;
			}
		}
		String pluralisationString = "Minutes";
		if ( null != runtimeRemaining && runtimeRemaining == 1 ) {
			pluralisationString = "Minute";
		}
		return createLabelIntegerValuePair(localeData, kValueIdRuntimeRemaining, "RuntimeRemaining", pluralisationString, runtimeRemaining);
	}

	private LabelValuePair createValueNotFoundLVP(LocaleData localeData, String labelKey) {
		// A row with a single translated ValueNotFound string and no form parameter, used wherever
		// a value or its range could not be read.
		LabelValuePair lvp = new LabelValuePair(localeData, labelKey);
		StringValue value = new StringValue();
		value.setValue(localeData, "ValueNotFound");
		lvp.getValues().add(value);
		return lvp;
	}
}
