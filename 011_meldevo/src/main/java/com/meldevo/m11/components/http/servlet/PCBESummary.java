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

import org.apache.log4j.Logger;

/**
 * This servlet will respond to any HTTP GET request. It will write the PCBE summmary page with the following
 * formatting:
 * <ul>
 * <li>Button Banner (when accessed directly)</li>
 * <li>UPS, battery, PCBE and shutdown information</li>
 * <li>Outlet group delay and load shedding settings</li>
 * </ul>
 */
public class PCBESummary extends PCBEServlet {
    /**
     * Shared by every request; only the debug and error paths below write to it.
     */
    private static Logger logger = Logger.getLogger(PCBESummary.class);
    
    /**
     * ID string of the value on the summary server page containing the information of the outlet
     * configuration status: Toff, TstayOff, Ton.
     */
    private static final String kValueIdOutletConfigurationStatus = "value_OutletConfiguration";
    /**
     * ID string of the value on the summary server page containing the information of the currently configured pcbe outlet
     * group
     */
    private static final String kValueIdPcbeOutlet = "value_PcbeOutlet";
    /**
     * ID string of the value on the summary server page containing the information of the group of targeted outlets
     */
    private static final String kValueIdTargetOutlets = "value_TargetOutlets";
    /**
     * ID string of the value on the summary server page containing the information of the UPS status
     */
    private static final String kValueIdUpsStatus = "value_UpsStatus";
    /**
     * ID string of the value on the summary server page containing the information of the UPS
     */
    private static final String kValueIdUpsInfo = "value_UpsInfo";

    /**
     * ID string of the value on the summary server page containing the PCBE settings information
     */
    private static final String kValueIdPcbeSettings = "value_PcbeSettings";
    /**
     * ID string of the value on the summary server page containing the shutdown settings information
     */
    private static final String kValueIdShutdownSettings = "value_ShutdownSettings";
    /**
     * ID string of the value on the summary server page containing UPS run time remaining
     */
    public static final String kValueIdRuntimeRemaining = "value_RuntimeRemaining";
    /**
     * ID string of the value on the summary server page containing the information of the UPS status bit fields
     */
    private static final String kValueIdStatusBFInfo = "value_StatusBFInfo";
    /**
     * ID string of the value on the summary server page containing the information of the UPS settings bit fields
     */
    private static final String kValueIdSettingsBFInfo = "value_SettingsBFInfo";

    /**
     * ID string of the value on the summary server page containing the shutdown schedule information
     */
    private static final String kValueIdSchedules = "value_Schedules";
    /**
     * ID string of the value on the summary server page containing the pending PCBE (now) shutdown information
     */
    private static final String kValueIdPendingPCBEShutdowns = "value_PendingPCBEShutdowns";
    /**
     * ID string of the value on the summary server page containing information about
     * pending (non-PCBE now) shutdowns, for outlet groups that were configured and may still be powered on.
     */
    private static final String kValueIdPendingNonPCBEShutdowns = "value_PendingNonPCBEShutdowns";
    /**
     * ID string of the value on the ups information page identifying whether
     * menu read only was set, and thus, whether the PCBE has control over the UPS pushbutton.
     */
    private static final String kValueIdPcbeControlsUps = "value_PcbeControlsUps";
    
 
    /**
     * Title of the summary page.
     */
    private static final String kSummaryPageTitle = "PCBE Summary";
    /**
     * Label of the group of information about pcbe outlet group.
     */
    private static final String kPcbeOutletLabel = "Pcbe Outlet";
    /**
     * Label of the group of information about targeted outlet groups.
     */
    private static final String kTargetOutletsLabel = "Targeted Outlet Groups";
    /**
     * Label to show the delay time settings, for each outlet group
     */
    private static final String kOutletGroupDelays = "Delays";
    /**
     * Label to show the load-shedding settings
     */
    private static final String kOutletGroupLoadShedSettings = "Load Shedding";

    /**
     * Label of the group of information about UPS status.
     */
    private static final String kUPSStatuslabel = "UPS Status";
    /**
     * Label of the group of information about UPS.
     */
    private static final String kUPSInfolabel = "UPS Information";
    /**
     * Label of the UPS manufacturing information.  This could be seen as important static information.
     */
    private static final String kUPSManufacturingInfolabel = "UPS Manufacturing Information";
    /**
     * Label of the group of information about battery.
     */
    private static final String kBatteryInfolabel = "Battery Information";
    /**
     * Label of the group of information about PCBE settings.
     */
    private static final String kPcbeSettingsLabel = "PCBE Settings";
    /**
     * Label of the group of information about shutdown settings.
     */
    private static final String kShutdownSettingsLabel = "Shutdown Settings";
    /**
     * Label of the group of information about UPS status bit fields.
     */
    private static final String kStatusBFInfolabel = "Status BitFields";
    /**
     * Label of the group of information about UPS settings bit fields.
     */
    private static final String kSettingsBFInfolabel = "Settings BitFields";
    /**
     * Label of the group of information showing shutdown schedules.
     */
    private static final String kShutdownSchedules = "Shutdown Schedules";
    /**
     * Label of the group of information about pending PCBE (now) shutdowns.
     */
    private static final String kPendingPCBEShutdowns = "Pending PCBE Outlet Group Shutdowns";
    /**
     * Label of the group of information about pending (non-PCBE now) shutdowns.
     */
    private static final String kPendingNonPCBEShutdowns = "Pending Non-PCBE Outlet Group Shutdowns";
    /**
     * String to displayed if the required information is not available.
     */
    private static final String kNotAvailable = "Not available";
    /**
     * String displayed when load-shedding is not supported
     */
    private static final String kLoadShedNotSupported = "Load Shedding is not supported";
    /**
     * A boolean value of true for UPS information page.
     */
    private static final String kTrue = "true";
    /**
     * A boolean value of false for UPS information page.
     */
    private static final String kFalse = "false";
    /**
     * String used for carriage returns in data sent to the UI.
     */
    private static final String kSeparator = "|";
     
    
    /**
     * Handles an HTTP GET request for the PCBE Summary page. 
     * 
     * @param request
     *            Data sent from the user's browser to the server.
     * @param response
     *            Servlet's response back to the user's browser.
     * @param banner
     *            contain HTML text, created from parameters sent in a banner POST.
     * @param locale
     *            the current locale for L10N
     * @throws ServletException
     *             if ServletReqest or ServletResponse are null.
     * @throws IOException
     *             if generic i/o is the root cause of this exception.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable banner, LocaleData locale)
            throws ServletException, IOException {
        IUPSStatus upsStatus =
                (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
        
        IOutputSystem outputSystem =
                (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);

        IBatterySystem batterySystem =
                (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);

        IInputSystem inputSystem =
                (IInputSystem) DataModelRegistry.getDataModel(IInputSystem.class);

        IUPSCapabilities upsCapabilities =
                (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
        
        IUserInterfaceSystem userInterfaceSystem =
                (IUserInterfaceSystem) DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
        
        // The outlet system comes from a servlet context attribute, unlike the registry lookups.
        // The outlet helpers below each accept a null value and report "Not available".
        IOutletSystem outletSystem = (IOutletSystem) getServletContext().getAttribute("outletSystem");
        
        IPCBESettings pcbeData =
            (IPCBESettings) DataModelRegistry.getDataModel(IPCBESettings.class);
        
        IOSShutdown shutdownData =
                (IOSShutdown) DataModelRegistry.getDataModel(IOSShutdown.class);
       
        IManufacturerData manufacturerData =
            (IManufacturerData) DataModelRegistry.getDataModel(IManufacturerData.class);
        
        IScheduledShutdownMonitor scheduledShutdownMonitor = (IScheduledShutdownMonitor) 
                DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);
        
        IShutdownHandler shutdownHandler = (IShutdownHandler)
                DataModelRegistry.getDataModel(IShutdownHandler.class);
        
        // The JSP reads the locale from this request attribute, so it must be set before the
        // forward.
        request.setAttribute("localeData", locale);
        // The same text is used as both the page title and its header.
        SimplePage page = new SimplePage(kSummaryPageTitle, kSummaryPageTitle);
        
        // add the Banner and Menu parts only if we have direct access to the page
        if (request.getServletPath().endsWith("/status")) {
            page.setBanner(getBanner(request, locale));
            page.setMenus(getMenus(locale));
        }
        LabelValuePair UPSManufacturinglabelValuePair =
                getUPSManufacturingInformation(locale, upsStatus, manufacturerData);
        // The order of the add calls is the order in which sections appear on the page.
        page.getLabelValuePairs().add(UPSManufacturinglabelValuePair);

        LabelValuePair UPSlabelValuePair =
                getUPSInformation(locale, upsStatus, outputSystem, batterySystem);
        page.getLabelValuePairs().add(UPSlabelValuePair);
        
        // The "PCBE controls UPS" row appears only when the UPS supports the permanent menu
        // read-only setting. Otherwise it is left out entirely rather than shown as unavailable.
        if (upsCapabilities.isMenuReadOnlyPermanentSupported())
        {
            LabelValuePair UPSPcbeControlslabelValuePair = getPcbeControlsUps(locale, upsCapabilities, userInterfaceSystem);
            page.getLabelValuePairs().add(UPSPcbeControlslabelValuePair);
        }
        
        LabelValuePair batterySystemlabelValuePair =
                getBatteryInformation(locale, upsStatus, manufacturerData, batterySystem);
        page.getLabelValuePairs().add(batterySystemlabelValuePair);
        
        LabelValuePair UPSStatuslabelValuePair =
                getUPSStatus(locale, upsStatus);
        page.getLabelValuePairs().add(UPSStatuslabelValuePair);

        LabelValuePair PCBESettingslabelValuePair = getPCBESettings(locale, pcbeData, shutdownData);
        page.getLabelValuePairs().add(PCBESettingslabelValuePair);
        
        LabelValuePair ShutdownSettingslabelValuePair = getShutdownSettings(locale, pcbeData, shutdownData);
        page.getLabelValuePairs().add(ShutdownSettingslabelValuePair);
        
        
        LabelValuePair PCBEOutletlabelValuePair =
                getPCBEOutlet(locale, outletSystem);
        page.getLabelValuePairs().add(PCBEOutletlabelValuePair);

				/* Adding UPS Status Bit Fields */
        LabelValuePair UPStatuslabelValuePair =
                getStatusBitFields(locale, upsStatus, inputSystem, batterySystem);
        page.getLabelValuePairs().add(UPStatuslabelValuePair);

       /* Adding UPS Settings Bit Fields */
        LabelValuePair UPSSettingslabelValuePair =
                getSettingsBitFields(locale, upsStatus, outputSystem);
        page.getLabelValuePairs().add(UPSSettingslabelValuePair);

        LabelValuePair targetOutletsLabelValuePair =
                getTargetedOutlets(locale, outletSystem);
        page.getLabelValuePairs().add(targetOutletsLabelValuePair);
               
        LabelValuePair schedulesLabelValuePair =
            getSchedules(locale, scheduledShutdownMonitor);
        page.getLabelValuePairs().add(schedulesLabelValuePair);
        
        LabelValuePair pendingPCBEShutdownsLabelValuePair =
            getPendingPCBEShutdowns(locale, shutdownHandler);
        page.getLabelValuePairs().add(pendingPCBEShutdownsLabelValuePair);
        
        LabelValuePair pendingNonPCBEShutdownsLabelValuePair =
            getPendingNonPCBEShutdowns(locale, shutdownHandler);
        page.getLabelValuePairs().add(pendingNonPCBEShutdownsLabelValuePair);
        
        // for each Outlet Group, add delay and load shedding info (if supported)
        ArrayList outletGroups = (outletSystem != null) ? outletSystem.getAllOutletGroups() : null;
        // A null group list skips the per-group sections, and null entries inside the list are
        // skipped one by one.
        if (outletGroups != null) {
            for (ISwitchedOutletGroup outletGroup : (ArrayList<ISwitchedOutletGroup>) outletGroups) 
            {
                if (outletGroup != null)
                {
                    LabelValuePair outletGroupDelaysLabelValuePair = getOutletGroupDelays(
                                                                        locale, upsStatus, outletGroup);
                    // The subheader reads "label (name)", for example "Group 1 (OG1)". It is set
                    // only on the delays entry, so the load-shedding entry that follows is shown
                    // under the same heading.
                    String subHeader = String.format("%s (%s)", outletGroup.getOutletLabel(), outletGroup.getOutletName());
                    outletGroupDelaysLabelValuePair.setSubHeader( subHeader );
                    page.getLabelValuePairs().add(outletGroupDelaysLabelValuePair);
                    
                
                    LabelValuePair outletGroupLoadShedSettingsLabelValuePair = getOutletGroupLoadShedSettings(
                                                                                locale, upsStatus, outletGroup);
                    page.getLabelValuePairs().add(outletGroupLoadShedSettingsLabelValuePair);
                }
            }
        }
        
        
        // The page object reaches simplepage.jsp through this request attribute. Because this is a
        // forward, nothing may have been written to the response before this point.
        request.setAttribute("page", page);
        request.getRequestDispatcher("/jsp/simplepage.jsp")
        .forward(request, response);
    }
    
    /**
     * This function returns the value of all parameters defining UPS Status BitFields merged to a single string.
     */
    private LabelValuePair getStatusBitFields(LocaleData locale, IUPSStatus upsStatus,
                                                    IInputSystem inputSystem, 
                                                    IBatterySystem batterySystem)
    {
        String labelValuePairData = kNotAvailable;
        
        // return diplayable unavailable string if communication is invalid or either inputSystem or batterySystem are invalid
        if ((upsStatus != null) && upsStatus.isCommunicationEstablished() && !upsStatus.isSimpleSignalling() &&
            (inputSystem != null) && (batterySystem != null))
        {
            // %04x pads each bit field to at least four lowercase hex digits. A value of 16 prints
            // as 0x0010, while values above 0xffff print with more digits, not truncated. The four
            // values are joined with "|", which the UI treats as a line break.
            labelValuePairData = String.format("ups_status=0x%04x|input_status=0x%04x|" +
							"rtc_status=0x%04x|self_test_status=0x%04x",
                        upsStatus.getUPSStatusBFValue(),
                        inputSystem.getInputStatusBFValue(),
                        batterySystem.getRunTimeCalibrationStatusBFValue(),
                        batterySystem.getReplaceBatteryTestStatusBFValue());
        }
        
        
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdStatusBFInfo,
                                                  kStatusBFInfolabel, null, labelValuePairData);
    
        return item;
    }
    
    /**
     * This function returns the value of all parameters defining UPS Settings BitFields merged to a single string.
     */
    private LabelValuePair getSettingsBitFields(LocaleData locale, IUPSStatus upsStatus,
                                                    IOutputSystem outputSystem)
    {
        String labelValuePairData = kNotAvailable;
        
        // return diplayable unavailable string if communication is invalid or outputSystem is invalid
        if ((upsStatus != null) && upsStatus.isCommunicationEstablished() && !upsStatus.isSimpleSignalling() &&
            (outputSystem != null))
        {
            labelValuePairData = String.format("sensitivity_setting=0x%04x",
                                                outputSystem.getSensitivitySettingBFValue());
        }
        
        
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdSettingsBFInfo,
                                                  kSettingsBFInfolabel,
                                                  null,
                                                  labelValuePairData);
    
        return item;        
    }

    /**
     * Handles an HTTP POST request. It forwards the POST to the doGet handler.
     * 
     * @param request
     *            Data sent from the user's browser to the server.
     * @param response
     *            Servlet's response back to the user's browser.
     * @param banner
     *            contain HTML text, created from parameters sent in a banner POST.
     * @param locale
     *            the current locale for L10N
     * @throws ServletException
     *             if ServletReqest or ServletResponse are null.
     * @throws IOException
     *             if generic i/o is the root cause of this exception.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable banner, LocaleData locale)
            throws ServletException, IOException {
        // POST is served exactly like GET, so a banner POST redisplays the summary.
        doGet(request, response, banner, locale);
    }
    
    /**
     * This function returns the UPS status label and associated information.
     */
    private LabelValuePair getUPSStatus(LocaleData locale, IUPSStatus dataModel) {
        String labelValuePairData = kNotAvailable;
        // dataModel is dereferenced without a null check, unlike the bit field helpers.
        if ((dataModel.isCommunicationEstablished()) && !dataModel.isSimpleSignalling()) {
            labelValuePairData = String.format("Upsstatus=%s| hsm=%s",
                    dataModel.getTopPriorityStatus(), dataModel.getAgentHsmStatus());            
        }
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdUpsStatus, kUPSStatuslabel, null, labelValuePairData);
        return item;        
    }
    
    /**
     * This function returns the UPS manufacturing information.
     */
    private LabelValuePair getUPSManufacturingInformation(LocaleData locale, IUPSStatus upsStatus,
                                                            IManufacturerData manufacturerationData) {
        String labelValuePairData = kNotAvailable;
        
        if (upsStatus.isCommunicationEstablished() && !upsStatus.isSimpleSignalling() && manufacturerationData != null) {
            // "n/a" remains when the manufacture date is null or its lookup throws. Every
            // Exception is caught here and only logged at debug level, and the remaining fields
            // are still formatted below.
            String manufactureDateString = "n/a";
            
            try {
                Date manuDate = manufacturerationData.getManufactureDate();
                if (manuDate != null) {
                    manufactureDateString = WebServerUtils.formatDateAsMonthString(locale, manuDate);
                }
            } catch (Exception exc) {
                logger.debug("getUPSManufacturingInformation() - unable to retrieve some information.");
            }
            
            // These getters are outside the try block, so an exception from them propagates out of
            // the request.
            labelValuePairData = String.format("SKU=%s|model=%s|FW = %s|SeriesFile = %s|S/N=%s|UPS_manufacture_date=%s",
                    manufacturerationData.getSku(), manufacturerationData.getModelName(),
                    manufacturerationData.getFirmwareRevision(), manufacturerationData.getMicrolinkSeriesFileInfo(),
                    manufacturerationData.getSerialNumber(), manufactureDateString);
        }

        LabelValuePair item =
            createNonL10NLabelStringValuePair(locale, kValueIdUpsInfo, kUPSManufacturingInfolabel, null, labelValuePairData);
        
        return item;        
    }
    
    /**
     * This function returns the UPS information.
     */
    private LabelValuePair getUPSInformation(LocaleData locale, IUPSStatus upsStatus,
                                             IOutputSystem outputSystem, IBatterySystem batterySystem) {
        String labelValuePairData = kNotAvailable;

        // Both the output and battery systems are required, even though only the output load is
        // shown.
        if ((upsStatus.isCommunicationEstablished()) && !upsStatus.isSimpleSignalling() && outputSystem !=null && batterySystem !=null) {
            Double dblUpsLoad = outputSystem.getRealPowerPct();
            // The load is formatted with the decimal point position that the output system reports
            // for it.
            String strUpsLoad = getFormattedDoubleValue(locale, 
                outputSystem.getRealPowerPctDecPointLocation(), dblUpsLoad, null);
            
            labelValuePairData = String.format("UPS_load=%s", strUpsLoad);            
        }
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdUpsInfo, kUPSInfolabel, null, labelValuePairData);
        
        return item;        
    }

    /**
     * This function returns "Yes" if the menu ReadOnly Permanent setting is true.  This will enable the PCBE
     * to control the pushbutton on the front panel, since it will not be pre-empted by the MenuReadOnly Temporary setting.
     * 
     */
    private LabelValuePair getPcbeControlsUps(LocaleData locale, IUPSCapabilities 
                                              upsCapabilities, IUserInterfaceSystem  userInterfaceSystem) {
    	// If reading the setting throws, the value stays empty and only an error is logged.
    	String controlFlag = "";
        try
        {
        	controlFlag = userInterfaceSystem.getMenuReadOnlyPermanentSetting() ? "Yes" : "No";
        }
        catch (DataModelException e)
        {
        	logger.error("Problem getting UserInterfaceSystem MenuReadOnly Microlink data: " + e);
        }

        // Unlike the other sections, this entry goes through the localized pair builder, so the
        // label "PcbeControlsUps" is a key.
        LabelValuePair item =
                createLabelStringValuePair(locale, kValueIdPcbeControlsUps, "PcbeControlsUps", null, "ValueNotFound", controlFlag, true);
    
        return item;      
    }
    
    
    /**
     * This function returns the Battery information.
     */
    private LabelValuePair getBatteryInformation(LocaleData locale, IUPSStatus upsStatus,
                                                 IManufacturerData manufacturerData, IBatterySystem batteryData) {
        String labelValuePairData = kNotAvailable;
        
        if (upsStatus.isCommunicationEstablished() && !upsStatus.isSimpleSignalling() && manufacturerData != null && batteryData !=null) {
            // Each field keeps "n/a" unless it is filled before an exception. The fields are
            // filled in order: date, then charge, then temperature. So a failure reading the
            // charge still shows the install date, but leaves charge and temperature as "n/a".
            String batteryInstallDateStr = "n/a";
            String batteryLevelStr = "n/a";
            String batTempStr = "n/a";
            
            try {
                Date installationDate = batteryData.getBatteryInstallationDate();
                if (installationDate != null) {
                    batteryInstallDateStr = WebServerUtils.formatDateAsMonthString(locale, installationDate);
                }

                Double batteryLevelPct = batteryData.getStateOfChargePct();

                Integer batteryLevelPctDPLoc = batteryData.getStateOfChargePctDecPointLocation();
                
                batteryData.getStateOfChargePctUnits();
                batteryLevelStr = getFormattedDoubleValue(locale, batteryLevelPctDPLoc, batteryLevelPct, null);
                
                //format the batteryTemperature
                Double inTemp = batteryData.getTemperature();
                batTempStr = getFormattedDoubleValue(locale, 
                        batteryData.getInternalTemperatureDecPointLocation(), inTemp, null);
            } catch (DataModelException exc) {
                logger.debug("getBatteryInformation() - unable to retrieve some information.");
            }
            
            // %d requires getRuntimeRemaining to return an integral type. A floating value would
            // throw an IllegalFormatConversionException at render time.
            labelValuePairData =
                    String.format("Runtime=%d|battery_charge=%s|batt_temp=%s|install_date=%s",
                                    batteryData.getRuntimeRemaining(),
                                    batteryLevelStr,
                                    batTempStr,
                                    batteryInstallDateStr);
    
        }
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdUpsInfo, kBatteryInfolabel, null, labelValuePairData);
        
        return item;        
    }
    
    /**
     * This function returns the shutdown settings.
     */
    private LabelValuePair getShutdownSettings(LocaleData locale, IPCBESettings pcbeData, IOSShutdown shutdownData) {
        String labelValuePairData = kNotAvailable;
        
        // Only pcbeData is checked. shutdownData is used without a null check when pcbeData is
        // present.
        if (null != pcbeData) {
            
            StringBuilder retVal=new StringBuilder();

            /**
             * power failure settings
             */     
            retVal.append("powerFail=" + pcbeData.getPowerFailureConditionString()); 
            // Every field, including the last, is followed by "|", so the value always ends with
            // the separator.
            retVal.append(kSeparator);

            retVal.append("app_os_duration=" + shutdownData.getTotalAppAndOSShutdownDuration());
            retVal.append(kSeparator);

            retVal.append("os_duration=" + shutdownData.getOSShutdownDuration()); 
            retVal.append(kSeparator);            

              // The "app_duration" field carries the value from getOSShutdownDelay.
              retVal.append("app_duration=" + shutdownData.getOSShutdownDelay()); 
              retVal.append(kSeparator);            

              retVal.append("sd_cmd_duration=" + shutdownData.getShutdownEventCmdFileDuration());
              retVal.append(kSeparator);

            labelValuePairData=retVal.toString();
        }
                
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdShutdownSettings, kShutdownSettingsLabel, null, labelValuePairData);
        
        return item;        
    }

    /**
     * This function returns the PCBE settings.
     */
    private LabelValuePair getPCBESettings(LocaleData locale, IPCBESettings pcbeData, IOSShutdown shutdownData) {
        String labelValuePairData = kNotAvailable;
        
        if (null != pcbeData) {
            
            // As in the shutdown settings, each field ends with "|", including the last one.
            StringBuilder retVal=new StringBuilder();
            retVal.append("pcbe=" + pcbeData.getProductVersion());
            retVal.append(kSeparator);

            retVal.append("os=" + pcbeData.getOSInfo());
            retVal.append(kSeparator);

            retVal.append("comPort=" + pcbeData.getUPSCommunicationPort());
            retVal.append(kSeparator);
            labelValuePairData=retVal.toString();
        }
                
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdPcbeSettings, kPcbeSettingsLabel, null, labelValuePairData);
        
        return item;        
    }

    /**
     * This function returns the pcbe outlet group.
     */
    private LabelValuePair getPCBEOutlet(LocaleData locale, IOutletSystem outletSystem) {
        String labelValuePairData = kNotAvailable;
        
        if (null != outletSystem) {
            ISwitchedOutletGroup pcbeOutletGroup = outletSystem.getPCBEOutletGroup();
            if (null != pcbeOutletGroup) {
                // The value is the group's label only. A missing outlet system or missing PCBE
                // group shows "Not available".
                labelValuePairData = pcbeOutletGroup.getOutletLabel();
            }
        }
                
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdPcbeOutlet, kPcbeOutletLabel, null, labelValuePairData);
        
        return item;        
    }
    
    /**
     * This function returns the shutdown schedule information
     * @param locale locale data
     * @param monitor scheduled shutdown monitor data model
     * @return a LabelValuePair containing shutdown schedule information
     */
    private LabelValuePair getSchedules(LocaleData locale,
        IScheduledShutdownMonitor monitor) {
        // "none" is shown both when there is no schedule and when one exists but is disabled.
        String labelValuePairData = "none";
        ScheduleShutdown schedule = monitor.getScheduleShutdown();
        if(schedule != null && schedule.getEnable()) {
            // The schedule's own toString is displayed as it is.
            labelValuePairData = schedule.toString();
        }
                
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdSchedules, kShutdownSchedules, null, labelValuePairData);
        
        return item;                

    }
    
    /**
     * This function returns the PCBE (now) shutdown information
     * @param locale locale data
     * @param shutdownHandler shutdowm handler data
     * @return a LabelValuePair containing PCBE (now) shutdown information
     */
    private LabelValuePair getPendingPCBEShutdowns(LocaleData locale,
        IShutdownHandler shutdownHandler) {
        String labelValuePairData = "none";
        // Any non-null pending ShutdownNow is listed through its toString. Otherwise the value is
        // "none".
        ShutdownNow shutdownNow = shutdownHandler.getShutdownNow();
        if(shutdownNow != null) {
            labelValuePairData = shutdownNow.toString();
        }
                
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdPendingPCBEShutdowns, kPendingPCBEShutdowns, null, labelValuePairData);
        
        return item; 
        
    }
    
    /**
     * This function returns the shutdown information of Non-PCBE outlet groups
     * @param locale locale data
     * @param shutdownHandler shutdown handler data model
     * @return a LabelValuePair containing shutdown information of non-pcbe outet groups
     */
    private LabelValuePair getPendingNonPCBEShutdowns(LocaleData locale,
        IShutdownHandler shutdownHandler) {
        String labelValuePairData = "none";
        StringBuilder shutdown = new StringBuilder();
        // Iterating a CopyOnWriteArrayList walks a snapshot, so holders added or removed during
        // the loop do not disturb it.
        CopyOnWriteArrayList<IShutdownScheduledFutureHolder> pendingShutdownHolders = 
            shutdownHandler.getOutletGroupsShutdownFutureHolders();
        for(IShutdownScheduledFutureHolder pendingShutdown : pendingShutdownHolders) {
            // getShutdownTime is taken as epoch milliseconds, since it goes straight into Date.
            Date shutdownTime = new Date(pendingShutdown.getShutdownTime());
            // A new formatter is built for each entry, so no SimpleDateFormat instance is shared
            // between requests or threads. The pattern uses the JVM default time zone, and HH is
            // the 24-hour clock.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String shutdownTimeString = dateFormat.format(shutdownTime);
            //calculate restart time
            Calendar cal = Calendar.getInstance();
            cal.setTime(shutdownTime);
            cal.add(Calendar.SECOND, pendingShutdown.getRestartDelay());
            String restartTimeString = dateFormat.format(cal.getTime());
            // Each entry is "identifier, shutdown time, restart time, targets | ". The text
            // therefore always ends with " | " after the last entry.
            shutdown.append(pendingShutdown.getIdentifier()).append(", ").
                append(shutdownTimeString).append(", ").append(restartTimeString).
                append(", ").append(pendingShutdown.getTargetOutlets()).append(" | "); 
        }
        // An empty holder list leaves the value "none" rather than an empty string. The loop above
        // then appends nothing.
        if(pendingShutdownHolders.size() > 0) {
            labelValuePairData = shutdown.toString();
        }
        
        LabelValuePair item =
            createNonL10NLabelStringValuePair(locale, kValueIdPendingNonPCBEShutdowns, 
                kPendingNonPCBEShutdowns, null, labelValuePairData);        
        return item; 
        
    }    
    
    /**
     * This function returns the group of target outlets (if configured)
     */
    private LabelValuePair getTargetedOutlets(LocaleData locale, IOutletSystem outletSystem) {
        String labelValuePairData = kNotAvailable;

        if (null != outletSystem)
        {
            StringBuilder retVal=new StringBuilder();
			ArrayList targetOutletIdxs;
			targetOutletIdxs = outletSystem.getTargetOutlets();

            // The index list is appended through its toString, giving for example "[0, 2]", or
            // "null" when no targets are configured.
            retVal.append("targetedOGIndices=" + targetOutletIdxs);
            retVal.append(kSeparator);

            // A null group list omits the "targetedOutletGroups=" field entirely. An empty list
            // keeps the key with nothing after it.
            ArrayList targetOutletGroups = outletSystem.getTargetOutletGroups();
            if (targetOutletGroups != null)
            {
                retVal.append("targetedOutletGroups=");
            
                for (ISwitchedOutletGroup outletGroup : (ArrayList<ISwitchedOutletGroup>) targetOutletGroups)
                {
                    // Each label is followed by ", ", so a non-empty list ends with a trailing
                    // comma and space.
                    retVal.append(outletGroup.getOutletLabel()).append(", ");
                }
            }

            labelValuePairData=retVal.toString();
        }   
        
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdTargetOutlets, kTargetOutletsLabel, null, labelValuePairData);
    
        return item;        
    }

    /**
     * This function returns the delay setting fields for target outlet groups.
     */
    private LabelValuePair getOutletGroupDelays(LocaleData locale, IUPSStatus upsStatus,
                                                ISwitchedOutletGroup outletGroup) 
    {
        String labelValuePairData = kNotAvailable;
        
        // The countdown values are read only while the UPS link is up. The same value ID is shared
        // with the load-shedding entry.
        if ( upsStatus!=null && upsStatus.isCommunicationEstablished() && !upsStatus.isSimpleSignalling() )
        {
	        // %d needs integral countdown values. The result reads, for example, "Toff = 10,
	        // TstayOff = 0, Ton = 30".
	        labelValuePairData = String.format("Toff = %d, TstayOff = %d, Ton = %d", 
						outletGroup.getTurnOffCountdownSetting(),
						outletGroup.getStayOffCountdownSetting(),
						outletGroup.getTurnOnCountdownSetting());
        }
        
        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdOutletConfigurationStatus,
                                                  kOutletGroupDelays,
                                                  null,
                                                  labelValuePairData);
    
        return item;        
    }
    
    /**
     * This function returns the load-shedding settings for an outlet group.
     */
    private LabelValuePair getOutletGroupLoadShedSettings(LocaleData locale, IUPSStatus upsStatus,
                                                ISwitchedOutletGroup outletGroup) 
    {
        // "Not available" means no link or no group, while kLoadShedNotSupported means the group
        // itself lacks the feature.
        String labelValuePairData = kNotAvailable;
        
        if ( upsStatus!=null && outletGroup!=null && upsStatus.isCommunicationEstablished() && !upsStatus.isSimpleSignalling() ) 
        {
            if ( outletGroup.isLoadShedding_supported() )
            {
                StringBuilder retVal=new StringBuilder();
                // Each condition follows one tri-state rule. "n/a" means unsupported, "false"
                // means supported but disabled, and the setting's value means enabled.
                retVal.append("timeOnBatt=");
                if ( outletGroup.isTimeOnBattery_supported() )
                {
                    if ( outletGroup.isTimeOnBattery_enabled() )
                    {
                        retVal.append( outletGroup.getLoadShedTimeOnBatterySetting() );
                    }
                    else
                    {
                        retVal.append(kFalse);
                    }
                }
                else
                {
                    retVal.append("n/a");
                }
                retVal.append(kSeparator);

                retVal.append("runtime=");
                if( outletGroup.isRunTimeRemaining_supported() )
                {
                    if ( outletGroup.isRunTimeRemaining_enabled() )
                    {
                        retVal.append( outletGroup.getLoadShedRunTimeRemainingSetting() );
                    }
                    else
                    {
                        retVal.append(kFalse);
                    }
                }
                else
                {
                    retVal.append("n/a");
                }
                retVal.append(kSeparator);
                
                retVal.append("loadThresh=");
                if ( outletGroup.isLoadThreshold_supported() )
                {
                    if ( outletGroup.isLoadThreshold_enabled() )
                    {
                        // When the threshold is enabled but no percentage is supported, "true"
                        // stands in for the value.
                        if ( outletGroup.isLoadShedThreshold_Pct_supported() )
                        {
                            retVal.append( outletGroup.getLoadShedThreshold_Pct() );
                        }
                        else
                        {
                            retVal.append( kTrue );
                        }
                    }
                    else
                    {
                        retVal.append(kFalse);
                    }
                }
                else
                {
                    retVal.append("n/a");
                }
                retVal.append(kSeparator);
                
                if( outletGroup.isLoadRestartThreshold_supported() )
                {
                  //TODO: what's the format?
                }
                
                // Manual restart and use-off-delay are plain true/false flags, with no supported
                // check.
                retVal.append("manRestart=");
                if ( outletGroup.isLoadShed_ManRestartRequired_enabled() )
                {
                    retVal.append(kTrue);
                }
                else
                {
                    retVal.append(kFalse);
                }
                retVal.append(kSeparator);
                
                retVal.append("Toff=");
                if ( outletGroup.isLoadShed_UseOffDelay_enabled() )
                {
                    retVal.append(kTrue);
                }
                else
                {
                    retVal.append(kFalse);
                }
                retVal.append(kSeparator);
                
                // Every field ends with "|", so a typical value looks like
                // "timeOnBatt=false|runtime=n/a|loadThresh=80|manRestart=true|Toff=false|".
                labelValuePairData=retVal.toString();
            }
            else
            {
                labelValuePairData = kLoadShedNotSupported;
            }
        }

        LabelValuePair item =
                createNonL10NLabelStringValuePair(locale, kValueIdOutletConfigurationStatus,
                                                  kOutletGroupLoadShedSettings,
                                                  null,
                                                  labelValuePairData);
    
        return item;        
    }

}
