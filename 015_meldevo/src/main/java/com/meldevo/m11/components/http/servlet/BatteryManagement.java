/*
 * Serves the UPS battery management page. GET reads battery state and settings from the data-model
 * registry, builds a FormPage plus request attributes, and forwards to one of two JSP views. POST
 * writes edited values back and redirects to GET. Both handlers first check UPS communication and
 * go to the error page when it is down. The multiple-battery-prediction capability picks the path
 * on each side: frame UPSs use per-frame, per-cartridge models, and other UPSs use single rows.
 * Editable fields pair each "new_" input with a hidden "old_" copy, and POST falls back to that
 * copy when only one date part changed.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatteryFrame;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.BatteryFrameUIModel;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.InputValue;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.OrderBatteryPartsUIModel;
import com.meldevo.m11.components.http.servlet.helper.SelectOption;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.components.http.servlet.helper.StringValue;
import com.meldevo.m11.components.http.servlet.helper.UPSDateUIModel;
import com.meldevo.m11.components.http.servlet.helper.Value;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Http Servlet for battery management.
 * Manages the user editable attributes of attached battery packs and
 * cartridges, including:
 * <UL>
 *  <LI>The number of internal and external battery packs in the UPS
 *  <LI>The days before battery expiration to issue a battery warning alarm
 *  <LI>The battery warning alarm reminder interval, in days
 *  <LI>The battery warning alarm can be cleared, enabling the
 *  battery warning alarm reminder interval to be set
 *  <LI>For battery frames:
 *   <UL>
 *    <LI>For each battery cartridge, select the battery install dates
 *  </UL>
 * </UL>
 */
public class BatteryManagement extends PCBEServlet {

  /**
   * Shared by every request this servlet handles. Data-model read failures are logged here, then
   * either rethrown or shown as a not-found value.
   */
  private static Logger logger = Logger.getLogger(BatteryManagement.class);


  // strings for attribute names. These attributes are set in the request
  // object to be used in the JSP pages for rendering.
  private static final String FORM_NAME                          = "batterymanagementform";
  /**
   * Used for the internal and external replacement link attributes and for the parts-order model's
   * link, so changing it updates all three places.
   */
  private static final String kRBC_URL = "http://www.upsvendor.example/products/family/index.cfm?id=152";
  /**
   * These are locale resource keys rather than display text. They are passed as message keys, so
   * the view shows the localized string.
   */
  private static final String BATTERY_STATUS_DISCONNECTED = "DeviceState.15";
  private static final String BATTERY_STATUS_REPLACEMENT_REQUIRED = "DeviceState.4";

  /**
   * Public ids for the form values. POST reads them with "new_" and "old_" prefixes, and the frame
   * path also appends the frame and cartridge index. Renaming one breaks the match between the
   * rendered field and the submitted key.
   */
  public static final String kValueIdBatteryLifeTimeStatus        = "value_BatteryStatus";
  public static final String kValueIdBatteryCharge                = "value_BatteryCharge";
  public static final String kValueIdVoltageDC                    = "value_VoltageDC";
  public static final String kValueIdRuntimeRemaining             = "value_RuntimeRemaining";
  public static final String kValueIdEventCounter                 = "value_EventCounter";
  public static final String kValueIdTotalTime                    = "value_TotalTime";
  /**
   * On the frame path, frame 1 and cartridge 0 give the POST key
   * new_value_BatteryInstallationMonth1_0. On the non-frame path the bare id is used with the
   * prefix.
   */
  public static final String kValueIdBatteryInstallationMonth     = "value_BatteryInstallationMonth";
  public static final String kValueIdBatteryInstallationYear      = "value_BatteryInstallationYear";
  public static final String kValueIdInternalBatteryPacks         = "value_InternalBatteryPacks";
  public static final String kValueIdExternalBatteryPacks         = "value_ExternalBatteryPacks";
  public static final String kValueIdAlarmNotification            = "value_AlarmNotification";
  public static final String kValueIdAlarmReminderInterval        = "value_AlarmReminderInterval";
  public static final String kValueIdAcknowledgeAlarm             = "value_AcknowledgeAlarm";

  /**
   * Request attribute names read by the JSP views. Several are set only on certain capability
   * paths, so a given request may lack them.
   */
  private static final String kAttrBatteryInstallDate             = "batteryInstallDate";
  private static final String kAttrIsInternalBatteriesSupported   = "isInternalBatterySupported";
  private static final String kAttrInternalBatteryTotalLVP        = "internalBatteryTotalLVP";
  private static final String kAttrInternalBatterySKU              = "internalBatterySKU";
  private static final String kAttrIsInternalBatterySKUSupported  = "internalBatterySKUSupported";
  private static final String kAttrIsExternalBatteriesSupported   = "isExternalBatterySupported";
  private static final String kAttrExternalBatteryTotalLVP        = "externalBatteryTotalLVP";
  private static final String kAttrExternalBatterySKU             = "externalBatterySKU";
  private static final String kAttrIsExternalBatterySKUSupported  = "externalBatterySKUSupported";
  private static final String kAttrIsGenericBatterySKUSupported   = "isGenericBatterySKUSupported";
  private static final String kAttrGenericBatterySKU              = "genericBatterySKU";
  private static final String kAttrInternalBatteryReplacementURL  = "internalBatteryReplacementURL";
  private static final String kAttrExternalBatteryReplacementURL  = "externalBatteryReplacementURL";
  private static final String kAttrManufactureMonth               = "manufactureMonth";
  private static final String kAttrManufactureYear                = "manufactureYear";
  private static final String kAttrMonthNow                       = "monthNow";
  private static final String kAttrYearNow                        = "yearNow";
  private static final String kAttrPredictiveDataLVPs             = "predictiveDataLVPs";
  private static final String kAttrIsAlarmAcknowledgementSupported= "isAlarmAcknowledgementSupported";
  private static final String kAttrAlarmAcknowledgementLVP        = "alarmAcknowledgementLVP";
  private static final String kAttrBatteryLifeTimeMessage         = "batteryLifeTimeMessage";
  private static final String kAttrBatteryLifeTimeIcon            = "batteryLifeTimeIcon";

  /**
   * These four attributes are filled only on the frame path, by getBatteryDataFrameUPS.
   */
  private static final String kAttrInternalBatteryFrameUIModel    = "internalBatteryFrameUIModel";
  private static final String kAttrExternalBatteryFrameUIModels   = "externalBatteryFrameUIModels";
  private static final String kAttrupsDateUIModel= "upsDateUIModel";
  private static final String kAttrOrderBatteryPartsUIModel= "orderBatteryPartsUIModel";

  /** List of day values used for setting near end warning */
  private static final Integer[] kDays = new Integer[] {
    -1, 1, 7, 14, 30, 90, 180, 365
  };

  /** The labels correspond to the above day values to be displayed next to the values */
  private static final String[] kDayLabels = new String[] {
    "Never", "1DayExpiration", "1WeekExpiration",
    "2WeekExpiration", "1MonthExpiration",
    "3MonthExpiration", "6MonthExpiration",
    "1YearExpiration"
  };

  /**
   * View (JSP) to forward the request to
   */
  private static final String kNonFrameJSPView = "/jsp/batterymanagement.jsp";
  /**
   * Returned by getBatteryDataFrameUPS. doGet forwards to whichever view path the chosen branch
   * returns.
   */
  private static final String kFrameJSPView = "/jsp/batteryframemanagement.jsp";

  /**
   * doGet should be used to render the output based on a current data set
   * in a view (JSP page).
   */
  protected void doGet(HttpServletRequest request,
      HttpServletResponse response,
      Hashtable            localeUIProperties,
      LocaleData           localeData)
  throws ServletException, IOException
  {
    // only proceed if we can communicate
    IUPSStatus us = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
    // Without communication no battery model is read. The request is marked commslost and
    // forwarded to the error servlet, and nothing else is rendered.
    if (!us.isCommunicationEstablished()) {
      request.setAttribute("commslost", true);
      RequestDispatcher rd = request.getRequestDispatcher("/error");
      rd.forward(request, response);
    } else {
      // Retrieve models
      IBatterySystem batterySystem  =
        (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
      IUPSCapabilities capabilities  =
        (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
      IManufacturerData mfgData = (IManufacturerData)DataModelRegistry.getDataModel(IManufacturerData.class);
      // All three models are needed before any row is built. A missing one aborts the page with a
      // ServletException rather than rendering part of it.
      if (batterySystem == null || capabilities == null || mfgData == null) {
        throw new ServletException("Failed to retrieve data model from DataModelRegistry");
      }
      // This one flag selects the help anchor and, further down, the frame or non-frame data path
      // and JSP view. doPost reads the same flag, so reads and writes follow the same layout.
      boolean isMultiBatts = capabilities.isMultipleBatteryPredictionSupported();
      if (isMultiBatts)
        setHelpPageURL("/contexthelp?page=DeviceModel.html#wp10527113");
      else
        setHelpPageURL("/contexthelp?page=DeviceModel.html#wp1052711");
      // FORM_NAME is passed twice. The path argument matches the redirect target used by doPost
      // after a save.
      FormPage formPage =
        new FormPage(localeData,
            "UPS.BatteryManagement", FORM_NAME, FORM_NAME, "/batterymanagement", "UPS.BatteryManagement");
      formPage.setBanner(getBanner(request, localeData));
      formPage.setMenus(getMenus(localeData));

      // get battery life-time status data
      if (!isMultiBatts) formPage.getLabelValuePairs().add(getBatteryStatus(localeData, batterySystem));

      // get battery charge data
      formPage.getLabelValuePairs().add(getBatteryCharge(localeData, batterySystem));

      // get battery voltage data
      formPage.getLabelValuePairs().add(getBatteryVoltage(localeData, batterySystem));

      // get runtime remaining
      formPage.getLabelValuePairs().add(getRuntimeRemaining(localeData, batterySystem));

      // The event counter and total time rows appear only when the UPS reports support. The
      // charge, voltage and runtime rows above are always added, and the status row only on the
      // non-frame path.
      if (capabilities.isBatteryEventCounterSupported()) {
        // get battery event information row
        formPage.getLabelValuePairs().add(getBatteryEvents(localeData, batterySystem));
      }

      if (capabilities.isBatteryTotalTimeSupported()) {
        // get battery total time on row
        formPage.getLabelValuePairs().add(getTotalTimeOnBattery(localeData, batterySystem));
      }

      // Both replacement link attributes are set on every path, even though the frame view also
      // receives the link through the parts-order model.
      request.setAttribute(kAttrInternalBatteryReplacementURL, kRBC_URL);
      request.setAttribute(kAttrExternalBatteryReplacementURL, kRBC_URL);

      // get any battery relevant data
      String jspPage = null;
      // Each branch sets its own request attributes and returns the view path. A
      // DataModelException from either branch is logged and turned into a ServletException, so no
      // view is forwarded.
      try {
        if (isMultiBatts) {
          jspPage = getBatteryDataFrameUPS(request, localeData, batterySystem);
        } else {
          jspPage = getBatteryDataNonFrameUPS(request, formPage, localeData, capabilities, batterySystem);
        }
      } catch (DataModelException dme) {
        logger.error("Problem getting battery data from UPS: " + dme);
        throw new ServletException("Problem getting battery data from UPS");
      }
      // Guards against a branch yielding no view. Both branches as written return a non-null
      // constant.
      if (null == jspPage) {
        throw new ServletException("Destination JSP view not set");
      }

      // The apply button is added after the rows. The form token is stored just before forwarding
      // so that the next POST passes verifyFormToken in doPost.
      Button applyButton = new Button(localeData, "apply", "ButtonApply");
      formPage.getButtons().add(applyButton);
      // place objects in request data for JSP page
      request.setAttribute("page", formPage);
      request.setAttribute("localeData", localeData);

      // Set the form token (anti-cross-site attack key)
      // so that subsequent POST requests will be accepted.
      setFormToken(request);
      RequestDispatcher rd = request.getRequestDispatcher(jspPage);
      rd.forward(request, response);
    }
  }

  /**
   * Builds the frame UI. Element 0 of the frame list is treated as the internal battery and the
   * rest as external packs, all sharing one UPSDateUIModel that is also exposed to the view. A
   * null frame list becomes a DataModelException, which doGet converts into a ServletException.
   * Returns the frame view path.
   */
  private String getBatteryDataFrameUPS(HttpServletRequest request,
      LocaleData localeData,
      IBatterySystem batterySystem) throws DataModelException {
    // Frame UPS based battery management
    logger.info("Entered getFrameBatteryData()");

    ArrayList<IBatteryFrame> batteryFrames = batterySystem.getBatteryFrames();
    if (null == batteryFrames) {
      throw new DataModelException("Failed to get Battery Frame data from the UPS");
    }

    /*
     * We need to create the UI model of the UI data
     */

    // marshall data for first frame (internal UPS battery)
    UPSDateUIModel upsDateUIModel = new UPSDateUIModel(localeData);
    // Set before marshalling, so the request attribute and every frame model refer to the same
    // date model instance.
    request.setAttribute(kAttrupsDateUIModel, upsDateUIModel);
    request.setAttribute(kAttrInternalBatteryFrameUIModel,
        marshallInternalBatteryFrames(localeData, batteryFrames, upsDateUIModel));

    // marshall data for other frames (external battery packs) if they exist
    request.setAttribute(kAttrExternalBatteryFrameUIModels,
        marshallExternalBatteryFrames(localeData, batteryFrames, upsDateUIModel));

    // order battery parts data
    request.setAttribute(kAttrOrderBatteryPartsUIModel,
        getBatteryPartOrderData(localeData, batterySystem));

    return kFrameJSPView;
  }

  /**
   * Returns null when the list is empty, which leaves the internal-frame attribute null. Otherwise
   * it builds the model for index 0. When the first value of the pack condition differs from the
   * localized Normal text, that value replaces the first cartridge's status, so the cartridge row
   * shows the pack condition. This step expects the frame model to hold at least one cartridge.
   */
  private BatteryFrameUIModel marshallInternalBatteryFrames(
      LocaleData localeData,
      ArrayList<IBatteryFrame> batteryFrames,
      UPSDateUIModel upsDateUIModel) {
    logger.info("Entered marshallInternalBatteryFrames");
    BatteryFrameUIModel internalBatteryFrame = null;
    if (batteryFrames.size() != 0) {
      internalBatteryFrame = new BatteryFrameUIModel(localeData, batteryFrames.get(0), 0, upsDateUIModel);
      Value v = internalBatteryFrame.getBatteryPackConditionLVP().getValues().get(0);
      // The comparison is against localeData's Normal property, which is localized text, not a
      // resource key.
      if (!localeData.getProperty("Normal").equals(v.getValue())) {
        // any non-Normal battery pack condition should manifest as a
        // non-Normal battery cartridge status.
        internalBatteryFrame.getBatteryCartridgeUIModels().get(0).
        getBatteryCartridgeStatusLVP().getValues().set(0, v);
      }
      logger.debug("UI model created for internal battery frame: " + internalBatteryFrame.toString());
    }
    return internalBatteryFrame;
  }

  /**
   * Builds one model per frame from index 1 upward, passing each frame's list index. With zero or
   * one frame the loop does nothing, and the method returns null instead of an empty list.
   */
  private ArrayList<BatteryFrameUIModel> marshallExternalBatteryFrames(
      LocaleData localeData,
      ArrayList<IBatteryFrame> batteryFrames,
      UPSDateUIModel upsDateUIModel) {
    logger.info("Entered marshallExternalBatteryFrames");
    ArrayList<BatteryFrameUIModel> externalBatteryFrameList = new ArrayList<BatteryFrameUIModel>();
    for (int i = 1; i < batteryFrames.size(); ++i) {
      IBatteryFrame iBatteryFrame = batteryFrames.get(i);
      BatteryFrameUIModel externalBatteryFrame =
        new BatteryFrameUIModel(localeData, iBatteryFrame, i, upsDateUIModel);
      logger.debug("UI model created: " + externalBatteryFrame.toString());
      externalBatteryFrameList.add(externalBatteryFrame);
    }

    // if we didn't find any, set to null
    if (externalBatteryFrameList.size() == 0) {
      externalBatteryFrameList = null;
    }

    return externalBatteryFrameList;
  }

  /**
   * Pairs the battery system SKU with the replacement link for the frame view's ordering section.
   * A DataModelException from the SKU read propagates to doGet.
   */
  private OrderBatteryPartsUIModel getBatteryPartOrderData(
      LocaleData localeData, IBatterySystem batterySystem) throws DataModelException {
    OrderBatteryPartsUIModel bpuim = new OrderBatteryPartsUIModel(localeData);
    bpuim.setRbcSKU(batterySystem.getBatterySystemSKU());
    bpuim.setRbcURL(kRBC_URL);
    return bpuim;
  }

  /**
   * Non-frame path. It publishes capability flags, the install date row, the optional
   * predicted-date and alarm rows, and pack counts and SKUs as request attributes. The
   * install-date, alarm and editable pack helpers also add hidden "old_" inputs to formPage. Most
   * helpers catch their own read errors and show a not-found value. Calls made directly here, such
   * as the generic SKU check, can throw to doGet.
   */
  private String getBatteryDataNonFrameUPS(HttpServletRequest request,
      FormPage formPage,
      LocaleData localeData,
      IUPSCapabilities capabilities,
      IBatterySystem batterySystem) throws DataModelException {
    List<LabelValuePair> predictivePairs;
    // non-frame based battery management

    // battery related SKU capabilities, used to determine what
    // battery-related info gets displayed at the bottom of the page
    boolean isInternalBatteriesSupported =
      capabilities.isInternalBatteryPacksSupported();
    request.setAttribute(kAttrIsInternalBatteriesSupported,
        isInternalBatteriesSupported);
    boolean isExternalBatteriesSupported =
      capabilities.isExternalBatteryPacksSupported();
    request.setAttribute(kAttrIsExternalBatteriesSupported,
        isExternalBatteriesSupported);
    // This flag calls the generic SKU getter directly, outside the helper's try block, so a
    // DataModelException here propagates to doGet.
    request.setAttribute(kAttrIsGenericBatterySKUSupported,
        batterySystem.getGenericBatteryPackSKU() != null);

    // The generic SKU text is fetched only when neither internal nor external packs are supported.
    // The flag above is set in every case.
    if (!isInternalBatteriesSupported && !isExternalBatteriesSupported) {
      request.setAttribute(kAttrGenericBatterySKU,
          getGenericBatteryPackSKU(localeData, batterySystem));
    }

    predictivePairs = new ArrayList<LabelValuePair>();

    // The install date row goes into its own attribute, not into predictivePairs. The helper also
    // sets the manufacture and current month and year attributes that the view reads.
    request.setAttribute(kAttrBatteryInstallDate,
        getBatteryInstallationDate(request, formPage, localeData, batterySystem));
    if (capabilities.isPredictedReplacementDateSupported()) {
      // get first predicted replacement date
      predictivePairs.add(
          getFirstPredictedReplacementDate(localeData, batterySystem));
    }
    if (capabilities.isAlarmNotificationSupported()) {
      // get replacement days alarm value
      predictivePairs.add(
          getAlarmNotificationDays(formPage, localeData, batterySystem));
    }

    // The reminder interval row exists only when acknowledgement is supported. POST writes the
    // interval only when the acknowledge box is ticked in the same submission.
    boolean isAlarmAcknowledgeSupported =
      capabilities.isAlarmAcknowledgementSupported();
    if (isAlarmAcknowledgeSupported) {
      // get reminder interval value
      request.setAttribute(kAttrAlarmAcknowledgementLVP,
          getAlarmReminderIntervalDays(formPage, localeData, batterySystem));
    }
    request.setAttribute(kAttrIsAlarmAcknowledgementSupported,
        isAlarmAcknowledgeSupported);

    // Set even when no predictive row was added, so the view receives an empty list rather than no
    // attribute on this path.
    request.setAttribute(kAttrPredictiveDataLVPs, predictivePairs);

    // The pack count row becomes an input only when the capability marks the count as editable.
    // Otherwise it is a read-only integer row.
    if (isInternalBatteriesSupported) {
      // get current internal battery pack count
      request.setAttribute(kAttrInternalBatteryTotalLVP,
          getInternalBatteryPacks(formPage, localeData, batterySystem,
              capabilities.isEditableInternalBatteryPacksSupported()));

      boolean isInternalBatterySKUSupported =
        capabilities.isInternalBatteryPackSKUSupported();
      request.setAttribute(kAttrIsInternalBatterySKUSupported,
          isInternalBatterySKUSupported);
      if (isInternalBatterySKUSupported) {
        // get internal battery pack SKU
        request.setAttribute(kAttrInternalBatterySKU,
            getInternalBatteryPackSKU(localeData, batterySystem));
      }
    }

    if (isExternalBatteriesSupported) {
      // get current external battery pack count
      request.setAttribute(kAttrExternalBatteryTotalLVP,
          getExternalBatteryPacks(formPage, localeData, batterySystem,
              capabilities.isEditableExternalBatteryPacksSupported()));

      boolean isExternalBatterySKUSupported =
        capabilities.isExternalBatteryPackSKUSupported();
      request.setAttribute(kAttrIsExternalBatterySKUSupported,
          isExternalBatterySKUSupported);
      if (isExternalBatterySKUSupported) {
        // get external battery pack SKU
        request.setAttribute(kAttrExternalBatterySKU,
            getExternalBatteryPackSKU(localeData, batterySystem));
      }
    }
    return kNonFrameJSPView;
  }

  /**
   * doPost writes the updated data to the attached UPS and then
   * redirects back to the battery management page.
   */
  protected void doPost(HttpServletRequest request,
      HttpServletResponse response,
      Hashtable            localeUIProperties,
      LocaleData           localeData)
  throws ServletException, IOException
  {
    // only proceed if we can communicate
    IUPSStatus us = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
    // Same communication gate as doGet: no token check and no write happen while the UPS is
    // unreachable.
    if (!us.isCommunicationEstablished()) {
      request.setAttribute("commslost", true);
      RequestDispatcher rd = request.getRequestDispatcher("/error");
      rd.forward(request, response);
    } else {
      // only proceed on legit POST requests
      if (!verifyFormToken(request)) {
        // A POST without a valid token from the last GET is refused with 401 before any model is
        // touched.
        response.sendError(response.SC_UNAUTHORIZED);
        return;
      }
      // Every exception inside is logged and rewrapped as a ServletException. This includes
      // NumberFormatException from unparsable form values and the ServletExceptions thrown below.
      // Writes made before a failure are not undone.
      try {
        logger.info("Processing POST request");

        IUPSCapabilities capabilities =
          (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
        if (capabilities == null) {
          throw new ServletException("Failed to retrieve data model from DataModelRegistry");
        }

        // Uses the same capability flag as doGet, so a form rendered on one path is processed by
        // the matching setter.
        if (capabilities.isMultipleBatteryPredictionSupported()) {
          // frame based battery management
          setBatteryDataFrameUPS(response, localeUIProperties);

        } else {
          // non-frame based battery management
          setBatteryDataNonFrameUPS(response, localeUIProperties);
        }
        // Redirecting to the GET page after the writes means a browser refresh reissues a GET, not
        // the POST.
        String redirect = response.encodeRedirectURL("/batterymanagement");

        // wait a bit before redirecting
        try {Thread.sleep(2500);} catch (InterruptedException e) { }

        // Sent after a fixed 2.5 second pause. An interrupt ends the pause early, and the redirect
        // is still sent.
        response.sendRedirect(redirect);
      } catch(Exception ex) {
        logger.error("Exception during page processing, diverting to error page: " + ex);
        throw new ServletException(ex);
      }
    }
  }

  /**
   * Walks frame positions 0 to count minus 1, where count is the length of the connected frame
   * index array. For each cartridge it checks whether a new month or year was submitted. Only
   * cartridges with at least one new part are written, each with its own
   * setBatteryCartridgeInstallationDate call. The user model is fetched and null-checked along
   * with the battery model.
   */
  private void setBatteryDataFrameUPS(HttpServletResponse response,
      Hashtable localUIProperties)
  throws NumberFormatException, DataModelException, ServletException
  {
    IBatterySystem batterySystem =
      (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
    IUserInterfaceSystem user =
      (IUserInterfaceSystem)DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
    if (batterySystem == null || user == null) {
      throw new ServletException("Failed to retrieve data model from DataModelRegistry");
    }

    int numFrames = batterySystem.getConnectedBatteryFrameIndices().length;
    for (int frameIndex=0;frameIndex < numFrames;++frameIndex) {
      int numCartridges = batterySystem.getNumberOfBatteryCartridgesPerFrame(frameIndex);
      for (int cartridgeIndex=0;cartridgeIndex < numCartridges;++cartridgeIndex) {
        // battery installation date
        int month = -1, year = -1;
        // -1 marks a date part that was not submitted. hasNewValue records whether either part
        // arrived for this cartridge.
        boolean hasNewValue = false;

        // battery installation month
        String idString = kValueIdBatteryInstallationMonth + frameIndex + "_" + cartridgeIndex;
        // For frame 2 and cartridge 3 this checks new_value_BatteryInstallationMonth2_3. The
        // fallback reads old_value_BatteryInstallationMonth2_3.
        if (localUIProperties.get("new_" + idString) != null) {
          String newStringValue = WebServerUtils.getNewValue(localUIProperties, idString);
          if (null != newStringValue) {
            month = Integer.parseInt(newStringValue);
            hasNewValue = true;
          }
        }

        // battery installation year
        idString = kValueIdBatteryInstallationYear + frameIndex + "_" + cartridgeIndex;
        if (localUIProperties.get("new_" + idString) != null) {
          String newStringValue = WebServerUtils.getNewValue(localUIProperties, idString);
          if (null != newStringValue) {
            year = Integer.parseInt(newStringValue);
            hasNewValue = true;
          }
        }

        // A part still at -1 is taken from its hidden old_ field, whose first array element is
        // parsed, so that field must be present. The form month is 1-based and is decremented for
        // GregorianCalendar's 0-based months. A submitted 3 becomes index 2, March, and the day is
        // always 14.
        if (hasNewValue) {
          if (-1 == month) {
            // use old value
            String oldValue = kValueIdBatteryInstallationMonth + frameIndex + "_" + cartridgeIndex;
            String[] oldStringValue = (String[])localUIProperties.get("old_" + oldValue);
            month = Integer.parseInt(oldStringValue[0]);
          }
          if (-1 == year) {
            String oldValue = kValueIdBatteryInstallationYear + frameIndex + "_" + cartridgeIndex;
            String[] oldStringValue = (String[])localUIProperties.get("old_" + oldValue);
            year = Integer.parseInt(oldStringValue[0]);
          }

          // Use the 14th day of the (0-based) month
          Date installDate = new GregorianCalendar(year, --month, 14).getTime();
          logger.debug("about to update batt install date");
          batterySystem.setBatteryCartridgeInstallationDate(
              frameIndex, cartridgeIndex, installDate);

          logger.debug("updated batt install date");

        }
      }
    }
  }

  /**
   * Applies non-frame edits in a fixed order: alarm acknowledgement, reminder interval, install
   * date, near-end warning days, then internal and external pack counts. Each field is written
   * only when its new_ key is present and the value helper returns non-null. Absent fields leave
   * the UPS setting untouched.
   */
  private void setBatteryDataNonFrameUPS(HttpServletResponse response,
      Hashtable localUIProperties)
  throws NumberFormatException, DataModelException, ServletException
  {
    IBatterySystem batterySystem =
      (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
    IUserInterfaceSystem user =
      (IUserInterfaceSystem)DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
    if (batterySystem == null || user == null) {
      throw new ServletException("Failed to retrieve data model from DataModelRegistry");
    }

    // acknowledge alarm
    Boolean acknowledgePressed = false;
    // The checkbox result is a Boolean object, so it is null-checked before unboxing. Only a true
    // value sends the acknowledgement.
    if (localUIProperties.get("new_" + kValueIdAcknowledgeAlarm) != null) {
      acknowledgePressed = WebServerUtils.processCheckBox(
          localUIProperties, kValueIdAcknowledgeAlarm);
      if (null != acknowledgePressed && acknowledgePressed) {
        user.setAlarmAcknowledged();
      }
    }

    // alarm reminder interval
    if (null != acknowledgePressed && acknowledgePressed) {
      // Reached only when acknowledgement was ticked in this submission. A changed interval
      // submitted without ticking the box is not written.
      if (localUIProperties.get("new_" + kValueIdAlarmReminderInterval) != null) {
        String newStringValue = WebServerUtils.getNewValue(
            localUIProperties, kValueIdAlarmReminderInterval);
        if (null != newStringValue) {
          batterySystem.setAlarmReminderIntervalSetting(
              Integer.valueOf(newStringValue));
        }
      }
    }

    // battery installation date
    int month = -1, year = -1;
    boolean hasNewValue = false;

    // battery installation month
    String idString = kValueIdBatteryInstallationMonth;
    // Same month and year merge as the frame path, but with the bare ids and a single
    // setLastBatteryReplacementDate call.
    if (localUIProperties.get("new_" + idString) != null) {
      String newStringValue = WebServerUtils.getNewValue(localUIProperties, idString);
      if (null != newStringValue) {
        month = Integer.parseInt(newStringValue);
        hasNewValue = true;
      }
    }

    // battery installation year
    idString = kValueIdBatteryInstallationYear;
    if (localUIProperties.get("new_" + idString) != null) {
      String newStringValue = WebServerUtils.getNewValue(localUIProperties, idString);
      if (null != newStringValue) {
        year = Integer.parseInt(newStringValue);
        hasNewValue = true;
      }
    }

    // A new year with no new month reuses old_value_BatteryInstallationMonth. A form month of 12
    // becomes Calendar index 11, December, on day 14.
    if (hasNewValue) {
      if (-1 == month) {
        // use old value
        String oldValue = kValueIdBatteryInstallationMonth;
        String[] oldStringValue = (String[])localUIProperties.get("old_" + oldValue);
        month = Integer.parseInt(oldStringValue[0]);
      }
      if (-1 == year) {
        String oldValue = kValueIdBatteryInstallationYear;
        String[] oldStringValue = (String[])localUIProperties.get("old_" + oldValue);
        year = Integer.parseInt(oldStringValue[0]);
      }

      // Use the 14th day of the (0-based) month
      Date installDate = new GregorianCalendar(year, --month, 14).getTime();
      logger.debug("about to update batt install date");
      batterySystem.setLastBatteryReplacementDate(installDate);
      logger.debug("updated batt install date");
    }

    // supports near end warning days?
    if (localUIProperties.get("new_" + kValueIdAlarmNotification) != null) {
      // Integer.valueOf throws NumberFormatException on non-numeric text. doPost turns that into a
      // ServletException after any earlier writes have already been applied.
      String newStringValue = WebServerUtils.getNewValue(localUIProperties, kValueIdAlarmNotification);
      if (null != newStringValue) {
        batterySystem.setAlarmNotificationSetting(Integer.valueOf(newStringValue));
      }
    }

    // internal battery pack count
    if (localUIProperties.get("new_" + kValueIdInternalBatteryPacks) != null) {
      String newStringValue = WebServerUtils.getNewValue(localUIProperties, kValueIdInternalBatteryPacks);
      if (null != newStringValue) {
        batterySystem.setInternalBatteryPacks(Integer.valueOf(newStringValue));
      }
    }

    // external battery pack count
    if (localUIProperties.get("new_" + kValueIdExternalBatteryPacks) != null) {
      String newStringValue = WebServerUtils.getNewValue(localUIProperties, kValueIdExternalBatteryPacks);
      if (null != newStringValue) {
        batterySystem.setExternalBatteryPacks(Integer.valueOf(newStringValue));
      }
    }
  }


  /**
   * Get the recent number of battery events.
   */
  private LabelValuePair getBatteryEvents(LocaleData localeData,
      IBatterySystem batterySystem)
  {
    // A DataModelException is logged and leaves events null, which is passed to
    // createLabelIntegerValuePair as is. This row has no unit.
    logger.debug("called getBatteryEvents()");

    Integer events = null;
    try {
      events = batterySystem.getEventCounter();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting number of times on battery");
    }

    return createLabelIntegerValuePair(localeData, kValueIdEventCounter, "BatteryEventCounter",
        null, events);
  }

  /**
   * Get the total time on battery.
   */
  private LabelValuePair getTotalTimeOnBattery(LocaleData localeData,
      IBatterySystem batterySystem)
  {
    logger.debug("called getTotalTimeOnBattery()");

    Integer timeOnBatt = null;
    try {
      timeOnBatt = batterySystem.getTotalTime();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting total time on battery");
    }

    // convert seconds to minutes for display:
    if (null != timeOnBatt) {
      // Seconds are integer-divided to whole minutes, so 119 s shows as 1 Minute and 59 s as 0
      // Minutes. A null total skips both the division and the singular check.
      timeOnBatt=timeOnBatt/60;
    }

    String timeUnit = "Minutes";
    if (null != timeOnBatt && timeOnBatt == 1) {
      timeUnit = "Minute";
    }

    return createLabelIntegerValuePair(localeData, kValueIdTotalTime, "BatteryTotalTime",
        timeUnit, timeOnBatt);
  }

  /**
   * Get the battery installation date.
   */
  private LabelValuePair getBatteryInstallationDate(HttpServletRequest request,
      FormPage formPage, LocaleData localeData, IBatterySystem batterySystem)
  {

    // Builds the install date row and sets the manufacture, current and clamp attributes. The row
    // is editable only when the install date, manufacture date and max date were all read;
    // otherwise it falls back to ValueNotFound. The month and year inputs get hidden old_ copies,
    // which POST uses for whichever part was left unchanged.
    logger.debug("called getBatteryInstallationDate()");

    Integer month = null;
    Integer year = null;
    Date installationDate = null;
    try {
      // get the installation date
      installationDate = batterySystem.getBatteryInstallationDate();
      // get the plain month and year values from the date string
      SimpleDateFormat sdf = new SimpleDateFormat("MM");
      // The month comes from formatting with MM, so it is 1-based, unlike the Calendar.MONTH
      // values read below.
      month = Integer.parseInt(sdf.format(installationDate));
      sdf = new SimpleDateFormat("yyyy");
      year = Integer.parseInt(sdf.format(installationDate));
    } catch (DataModelException dme) {
      // dont care
      logger.error("Problem getting battery installation date");
    }

    // get the min for year
    Integer minYear = null;
    Integer manufactureYear = null;
    Integer manufactureMonth = null;
    try {
      // This block catches any Exception. A missing manufacturer model or date leaves minYear
      // null, which later forces the not-found row.
      IManufacturerData mfgData =
        (IManufacturerData)DataModelRegistry.getDataModel(IManufacturerData.class);
      Date manufactureDate = mfgData.getManufactureDate();
      GregorianCalendar gCalendar = new GregorianCalendar();
      gCalendar.setTime(manufactureDate);
      // minYear is fixed at 2000. It is also a floor: a manufacture year before it is raised to
      // it.
      minYear = 2000;
      manufactureYear = gCalendar.get(Calendar.YEAR);
      manufactureMonth = gCalendar.get(Calendar.MONTH);
      if (manufactureYear < minYear) manufactureYear = minYear;
      // Calendar.MONTH is 0-based, so adding 1 gives the 1-based value that the view's month input
      // uses. Index 10 is published as 11.
      request.setAttribute(kAttrManufactureMonth, manufactureMonth+1);
      request.setAttribute(kAttrManufactureYear, manufactureYear);
    } catch (Exception ex) {
      logger.error("Problem getting min battery installation date");
    }

    // get the max values
    Integer maxYear = null;
    Integer maxMonth = null;
    try {
      // A DataModelException leaves maxYear and maxMonth null, which also forces the not-found
      // row.
      Date maxDate = batterySystem.getMaxBatteryInstallationDate();
      Calendar c = Calendar.getInstance();
      c.setTime(maxDate);
      maxYear = c.get(Calendar.YEAR);
      maxMonth = c.get(Calendar.MONTH);
    } catch (DataModelException dme) {
      logger.error("Problem getting max battery installation date");
    }

    // Reconciles the manufacture attributes with the max date. A manufacture year after the max
    // year is replaced by minYear. In the same year, a later manufacture month is replaced by the
    // max month: index 10 against a max of index 7 publishes 8.
    if (null != manufactureYear && null != maxYear && manufactureYear > maxYear) {
      manufactureYear = minYear;
      request.setAttribute(kAttrManufactureYear, manufactureYear);
    } else if (null != manufactureYear && null != maxYear
        && (manufactureYear.intValue() == maxYear.intValue()) && (manufactureMonth > maxMonth)) {
      request.setAttribute(kAttrManufactureMonth, maxMonth+1);
    }

    LabelValuePair v=null;
    // month, year, minYear, maxYear and maxMonth must all be set. minYear is non-null only when
    // the manufacture block completed.
    if ((null != month) &&  (null != year) && (null != minYear) && (null != maxYear) && (null != maxMonth))
    {

      v = new LabelValuePair(localeData, "BatteryInstallationDate");

      String idMonth = "new_" + kValueIdBatteryInstallationMonth;
      // The input id carries the new_ prefix so that POST finds it. Its bounds are 1 to 12, with
      // one or two digits.
      InputValue monthValue = new InputValue(idMonth, idMonth);
      monthValue.setMaxValue(12);
      monthValue.setMinValue(1);
      monthValue.setMaxLength(2);
      monthValue.setMinLength(1);
      monthValue.setUnit(localeData, "MonthsShort");
      monthValue.setValue(month.toString());
      monthValue.setRequired(true);
      monthValue.setReadOnly(false);
      // Registers the current value under old_ so that a POST changing only the year can rebuild
      // the month.
      createHiddenInputValue(formPage, "old_" + kValueIdBatteryInstallationMonth, monthValue);

      idMonth = "new_" + kValueIdBatteryInstallationYear;
      InputValue yearValue = new InputValue(idMonth, idMonth);
      // Year bounds run from minYear to the year of the max install date, with exactly four
      // digits.
      yearValue.setMaxValue(maxYear);
      yearValue.setMinValue(minYear);
      yearValue.setMaxLength(4);
      yearValue.setMinLength(4);
      yearValue.setUnit(localeData,"YearsShort");
      yearValue.setValue(year.toString());
      yearValue.setRequired(true);
      yearValue.setReadOnly(false);
      createHiddenInputValue(formPage, "old_" + kValueIdBatteryInstallationYear, yearValue);

      // Field order follows the locale's date pattern. Only the pattern yyyy/MM/dd puts the year
      // first; every other pattern shows month then year.
      String pattern=WebServerUtils.getDateFormatPattern(localeData.getResourcesLocale(),0);
      if (pattern.equals("yyyy/MM/dd")) {
        v.getValues().add(yearValue);
        v.getValues().add(monthValue);
      } else {
        v.getValues().add(monthValue);
        v.getValues().add(yearValue);
      }
      // The current month and year are set only on the editable branch. Calendar.MONTH is 0-based,
      // hence the +1 below.
      request.setAttribute(kAttrYearNow, Calendar.getInstance().get(Calendar.YEAR));
      // Month field is 0 based, so have to add 1
      request.setAttribute(kAttrMonthNow, Calendar.getInstance().get(Calendar.MONTH)+1);
    }
    else
    {
      v = createValueNotFoundLVP(localeData, "BatteryInstallationDate");
    }
    return v;
  }

  /**
   * Get the current battery status.
   */
  private LabelValuePair getBatteryStatus(LocaleData localeData,
      IBatterySystem batterySystem)
  {

    // Disconnected takes precedence over replacement required. Only the replacement case gets the
    // severe style, and when neither flag is set the Normal key stays.
    String messageKey = "Normal";
    String cssClass = null;
    if (batterySystem.isBatteryDisconnected()) {
      messageKey = BATTERY_STATUS_DISCONNECTED;
    } else if (batterySystem.isBatteryReplacementRequired()) {
      messageKey = BATTERY_STATUS_REPLACEMENT_REQUIRED;
      cssClass = "severe";
    }

    LabelValuePair lvp = createLabelStringValuePair(
        localeData, kValueIdBatteryLifeTimeStatus, "BatteryStatusSubHeader",
        null, "ValueNotFound", messageKey, true);
    // Styles the first value of the pair, which relies on the helper having added at least one
    // value.
    if (null != cssClass) {
      Value v = lvp.getValues().get(0);
      v.addcssClass(cssClass);
    }
    return lvp;
  }

  private LabelValuePair getFirstPredictedLifetimeStatus(HttpServletRequest request,
      LocaleData localeData,
      IBatterySystem batterySystem)
  {

    logger.debug("called getPredictedLifetimeStatus()");

    // status string
    String statusKey = null;
    String cssClass = null;

    ArrayList<IBatterySystem.BatteryLifeTimePredictionState> batteryStatus = batterySystem.getPerBatteryLifeTimeStatus();

    String message = null;
    String icon = "warning.png";
    if (batteryStatus.size() > 0) {
      IBatterySystem.BatteryLifeTimePredictionState bs = batteryStatus.get(0);

      if (IBatterySystem.BatteryLifeTimePredictionState.OK == bs) {
        statusKey = "Normal";
      } else if (IBatterySystem.BatteryLifeTimePredictionState.NEAR_END == bs) {
        statusKey = "BatteryLifeTimeNearEnd";
        cssClass = "minor";
        message = localeData.getProperty("BatteryLifeTimeNearEndMessage");
      } else if (IBatterySystem.BatteryLifeTimePredictionState.NEAR_END_ACK == bs) {
        statusKey = "BatteryLifeTimeNearEndAcknowledged";
      } else if (IBatterySystem.BatteryLifeTimePredictionState.EXCEEDED == bs) {
        statusKey = "BatteryLifeTimeExceeded";
        cssClass = "severe";
        message = localeData.getProperty("BatteryLifeTimeExceededMessage");
        icon = "cross.png";
      } else if (IBatterySystem.BatteryLifeTimePredictionState.EXCEEDED_ACK == bs) {
        statusKey = "BatteryLifeTimeExceededAcknowledged";
      }
    }

    request.setAttribute(kAttrBatteryLifeTimeMessage, message);
    request.setAttribute(kAttrBatteryLifeTimeIcon, icon);

    LabelValuePair lvp = createLabelStringValuePair(
        localeData, kValueIdBatteryLifeTimeStatus, "BatteryLifeTimeLabel",
        null, "ValueNotFound", statusKey, true);
    if (null != cssClass) {
      Value v = lvp.getValues().get(0);
      v.addcssClass(cssClass);
    }
    return lvp;
  }

  /**
   * Only the first entry of the per-battery list is shown, formatted as a month string. An empty
   * list or a null first date leaves the value null. Unlike the other rows, this one is created
   * without a value id.
   */
  private LabelValuePair getFirstPredictedReplacementDate(LocaleData localeData,
      IBatterySystem batterySystem)
  {

    logger.debug("called getFirstPredictedReplacementDate()");

    // Add battery replacement date
    String value = null;
    ArrayList<Date> perBatteryPredictedDates = batterySystem.getPerBatteryPredictedReplacementDate();
    if (perBatteryPredictedDates.size() > 0) {
      Date dateToFormat = null;
      dateToFormat = perBatteryPredictedDates.get(0);
      if (dateToFormat != null) {
        value = WebServerUtils.formatDateAsMonthString(localeData, dateToFormat);
      }
    }

    return createLabelStringValuePair(
        localeData, null, "BatteryPredictedReplacementDate", null, value, false);
  }


  /**
   * Get the current battery charge.
   */
  private LabelValuePair getBatteryCharge(LocaleData localeData,
      IBatterySystem batterySystem)
  {
    // A disconnected battery shows the disconnected message instead of a number. Otherwise the
    // percentage uses the model's own decimal point location and unit string.
    logger.debug("called getBatteryCharge()");

    LabelValuePair lvp = null;
    Double pct = null;
    if (batterySystem.isBatteryDisconnected()) {
      lvp = createLabelStringValuePair(
          localeData, kValueIdBatteryCharge, "BattCharge",
          null, "ValueNotFound", BATTERY_STATUS_DISCONNECTED, true);
    } else {
      pct = batterySystem.getStateOfChargePct();

      lvp = createLabelDoubleValuePair(
          localeData, kValueIdBatteryCharge, batterySystem.getStateOfChargePctDecPointLocation(),
          "BattCharge", batterySystem.getStateOfChargePctUnits(), pct);
    }
    return lvp;
  }

  /**
   * Get the current battery voltage.
   */
  private LabelValuePair getBatteryVoltage(LocaleData localeData,
      IBatterySystem batterySystem)
  {
    // Same disconnected handling as the charge row. The connected case uses the voltage decimal
    // point location and the fixed unit VDC.
    logger.debug("called getBatteryVoltage()");

    LabelValuePair lvp = null;
    Double volts = null;
    if (batterySystem.isBatteryDisconnected()) {
      lvp = createLabelStringValuePair(
          localeData, kValueIdVoltageDC, "BattVoltage",
          null, "ValueNotFound", BATTERY_STATUS_DISCONNECTED, true);
    } else {
      volts = batterySystem.getVoltageDC();

      lvp = createLabelDoubleValuePair(
          localeData, kValueIdVoltageDC, batterySystem.getVoltageDCDecPointLocation(),
          "BattVoltage", "VDC", volts);
    }
    return lvp;
  }

  /**
   * Get the number of days that an alarm is generated before recommended battery replacement.
   */
  private LabelValuePair getAlarmNotificationDays(FormPage page, LocaleData localeData,
      IBatterySystem batterySystem)
  {
    // Builds a read-only current value plus a dropdown. The first option, preselected, carries the
    // current value under the BatteryChangeValue label. It is followed by each kDays entry not
    // above the UPS maximum. A maximum of 30 lists Never, 1 day, 1 week, 2 weeks and 1 month, and
    // drops 3 months and up.
    logger.debug("called getAlarmNotificationDays()");

    Integer days = null;
    try {
      days = batterySystem.getAlarmNotificationSetting();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting near end warning days: " + dme);
    }

    LabelValuePair lvp = null;
    // A failed read leaves days null and yields a ValueNotFound row with no dropdown and no hidden
    // field.
    if (null != days) {
      int maxDays = batterySystem.getAlarmNotificationSettingMax();

      String dayUnits = "Days";
      if (days.intValue() == 1) {
        dayUnits = "Day";
      }
      lvp = createLabelIntegerValuePair(localeData,
          kValueIdAlarmNotification, "AlarmNotification", dayUnits, days);
      // The hidden old_ input takes its value from the first value of the displayed pair.
      createHiddenInputValue(page, "old_" + kValueIdAlarmNotification, lvp.getValues().get(0));

      // populate a dropdown menu with the kDays / kDayLabels values up to the maximum
      SelectValue sv = new SelectValue( "new_" + kValueIdAlarmNotification);
      sv.setSelectedIndex(0);
      sv.getOptionList().add(new SelectOption(localeData,
          Integer.toString(days.intValue()), "BatteryChangeValue"));
      for (int i = 0; i < kDays.length; i++) {
        // kDays and kDayLabels are read by the same index, so the two arrays must stay the same
        // length and order. -1, labelled Never, passes whenever the maximum is -1 or more.
        if (kDays[i] <= maxDays) {
          sv.getOptionList().add( new SelectOption( localeData,
              Integer.toString(kDays[i].intValue()), kDayLabels[i]));
        }
      }
      lvp.getValues().add(sv);
    } else {
      lvp = createValueNotFoundLVP(localeData, "AlarmNotification");
    }
    return lvp;
  }

  /**
   * Get the number of days before repeating the near end warning alarm.
   */
  private LabelValuePair getAlarmReminderIntervalDays(FormPage page, LocaleData localeData,
      IBatterySystem batterySystem)
  {
    logger.debug("called getAlarmReminderIntervalDays()");

    Integer days = null;
    try {
      days = batterySystem.getAlarmReminderIntervalSetting();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting reminder interval days: " + dme);
    }

    LabelValuePair lvp = null;
    if (null != days) {
      Integer alarmReminderIntervalSettingMax = batterySystem.getAlarmReminderIntervalSettingMax();
      // The reminder maximum is capped at 180 days, so the 1 year option never appears here even
      // if the UPS allows 365.
      if (alarmReminderIntervalSettingMax > 180) {
        alarmReminderIntervalSettingMax = 180;
      }

      String dayUnits = "Days";
      // The singular unit applies only to exactly 1 day; -1 and 0 keep the plural.
      if (days.intValue() == 1) {
        dayUnits = "Day";
      }
      lvp = createLabelIntegerValuePair(localeData,
          kValueIdAlarmReminderInterval, "AlarmReminderInterval", dayUnits, days);
      createHiddenInputValue(page, "old_" + kValueIdAlarmReminderInterval, lvp.getValues().get(0));

      // populate a dropdown menu with the kDays / kDayLabels values up to the maximum
      SelectValue sv = new SelectValue( "new_" + kValueIdAlarmReminderInterval);
      sv.setSelectedIndex(0);
      sv.getOptionList().add(new SelectOption(localeData,
          Integer.toString(days.intValue()), "BatteryChangeValue"));
      for (int i = 0; i < kDays.length; i++) {
        if (kDays[i] <= alarmReminderIntervalSettingMax) {
          sv.getOptionList().add( new SelectOption( localeData,
              Integer.toString(kDays[i].intValue()), kDayLabels[i]));
        }
      }
      lvp.getValues().add(sv);
    } else {
      lvp = createValueNotFoundLVP(localeData, "AlarmReminderInterval");
    }
    return lvp;
  }

  /**
   * Get the internal battery packs value.
   */
  private LabelValuePair getInternalBatteryPacks(FormPage page, LocaleData localeData,
      IBatterySystem batterySystem, boolean editableInternalBatteryPacks)
  {
    // Three outcomes are possible. When editable and the count, min and max were all read, it
    // returns a positive-integer input bounded by min and max plus a hidden old_ copy. When
    // editable but min or max is null, it returns null, so the attribute is set to null. Otherwise
    // it returns a read-only integer row, which also covers a failed read where packs stays null.
    logger.debug("called addInternalBatteryPacks()");

    Integer packs = null;
    try {
      packs = batterySystem.getInternalBatteryPacks();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting number of internal batteries: " + dme);
    }

    LabelValuePair lvp = null;
    if (null != packs && editableInternalBatteryPacks) {
      Integer min = batterySystem.getInternalBatteryPackMin();
      Integer max = batterySystem.getInternalBatteryPackMax();
      if (packs != null && min != null && max != null) {
        lvp = createLabelPositiveIntegerInputValuePair(localeData,
            "new_" + kValueIdInternalBatteryPacks, "BatteryTotalPacks", null, packs, false, max, min);
        createHiddenInputValue(page, "old_" + kValueIdInternalBatteryPacks, lvp.getValues().get(0));
      }
    } else {
      lvp = createLabelIntegerValuePair(localeData,
          kValueIdInternalBatteryPacks, "BatteryTotalPacks", null, packs);
    }
    return lvp;
  }

  /**
   * Get the internal battery packs SKU.
   */
  private String getInternalBatteryPackSKU(LocaleData localeData, IBatterySystem batterySystem)
  {
    // A failed or null read is replaced by the localized ValueNotFound text, so callers get that
    // fallback instead of null.
    logger.debug("called getInternalBatteryPackSKU()");

    String sku = null;
    try {
      sku = batterySystem.getInternalBatteryPackSKU();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting internal battery SKU: " + dme);
    }

    if (null == sku) {
      sku = localeData.getProperty("ValueNotFound");
    }

    return sku;
  }

  /**
   * Get the external battery packs value.
   */
  private LabelValuePair getExternalBatteryPacks(FormPage page, LocaleData localeData,
      IBatterySystem batterySystem,
      boolean editableExternalBatteryPacks)
  {
    // Mirrors getInternalBatteryPacks with the external getters and ids. Both rows use the
    // BatteryTotalPacks label, so the view tells them apart by attribute name.
    logger.debug("called addExternalBatteryPacks()");

    Integer packs = null;
    try {
      packs = batterySystem.getExternalBatteryPacks();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting number of external batteries: " + dme);
    }

    LabelValuePair lvp = null;
    if (null != packs && editableExternalBatteryPacks) {
      Integer min = batterySystem.getExternalBatteryPackMin();
      Integer max = batterySystem.getExternalBatteryPackMax();
      if (packs != null && min != null && max != null) {
        lvp = createLabelPositiveIntegerInputValuePair(localeData,
            "new_" + kValueIdExternalBatteryPacks, "BatteryTotalPacks", null, packs, false, max, min);
        createHiddenInputValue(page, "old_" + kValueIdExternalBatteryPacks, lvp.getValues().get(0));
      }
    } else {
      lvp = createLabelIntegerValuePair(localeData,
          kValueIdExternalBatteryPacks, "BatteryTotalPacks", null, packs);
    }
    return lvp;
  }

  /**
   * Get the external battery packs SKU.
   */
  private String getExternalBatteryPackSKU(LocaleData localeData, IBatterySystem batterySystem)
  {
    // Same fallback rule as the internal SKU getter.
    logger.debug("called getExternalBatteryPackSKU()");

    String sku = null;

    try {
      sku = batterySystem.getExternalBatteryPackSKU();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting external battery SKU: " + dme);
    }

    if (null == sku) {
      sku = localeData.getProperty("ValueNotFound");
    }

    return sku;
  }

  /**
   * Get the generic battery packs SKU.
   */
  private String getGenericBatteryPackSKU(LocaleData localeData, IBatterySystem batterySystem)
  {
    // Same fallback rule. The non-frame path reads this text only when neither pack type is
    // supported.
    logger.debug("called getGenericBatteryPackSKU()");

    String sku = null;
    try {
      sku = batterySystem.getGenericBatteryPackSKU();
    }
    catch( DataModelException dme ) {
      // dont care
      logger.error("Problem getting generic battery SKU: " + dme);
    }

    if (null == sku) {
      sku = localeData.getProperty("ValueNotFound");
    }

    return sku;
  }

  /**
   * Get the current battery runtime remaining.
   */
  private LabelValuePair getRuntimeRemaining(LocaleData localeData,
      IBatterySystem batterySystem)
  {
    // rtrem starts at 0, so a disconnected battery shows 0 Minutes rather than ValueNotFound. A
    // connected battery's seconds are integer-divided: 150 s shows 2 Minutes, and 60 to 119 s
    // shows 1 Minute. A null reading is passed on with the plural unit.
    logger.debug("called getRuntimeRemaining()");

    String runtimeUnits = "Minutes";
    Integer rtrem = 0;
    if (!batterySystem.isBatteryDisconnected()) {
      rtrem = batterySystem.getRuntimeRemaining();

      // convert seconds to minutes for display:
      if (null != rtrem) {
        rtrem = rtrem/60;

        if (rtrem.intValue() == 1) {
          runtimeUnits = "Minute";
        }
      }
    }
    return createLabelIntegerValuePair(localeData, kValueIdRuntimeRemaining, "RuntimeRemaining",
        runtimeUnits, rtrem);
  }

  /**
   * Builds a label with a single StringValue holding the localized ValueNotFound text. It is used
   * when a row's inputs could not be read.
   */
  private LabelValuePair createValueNotFoundLVP(LocaleData localeData, String labelResourceId)
  {
    LabelValuePair v = new LabelValuePair(localeData, labelResourceId);
    StringValue sv = new StringValue();
    sv.setValue(localeData, "ValueNotFound");
    v.getValues().add(sv);
    return v;
  }
}
