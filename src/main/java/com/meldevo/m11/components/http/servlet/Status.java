package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SimplePage;
import com.meldevo.util.Utils;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 * STATUS PAGE PROVIDER
 *  Uses IUPSStatus, IOutputSystem, IInputSystem, IUPSCapabilities and
 *  IUserInterfaceSystem.
 *  - When communication with the device is established and the UPS is not
 *    a simple signalling UPS
 *    - IBatterySystem
 *  IPCBESettings is used only when the page is not served under /status.
 *  The following are not always supported by the UPS device being communicated: 
 *             - Whether IOutputSystem.getOutputVoltageAC() is supported can be checked with an
 *                 IOutputSystem.isOutputVoltageSupported() call.
 *             - Whether IInputSystem.getInputFrequency() is supported can be checked with an
 *                 IInputSystem.isInputFrequencySupported() call.
 *             - Whether IOutputSystem.getOutputFrequency() is supported can be checked with an
 *                 IOutputSystem.isOutputFrequencySupported() call.
 *             - Whether IOutputSystem.getRealPowerPct() is supported can be checked with an
 *                 IOutputSystem.isRealPowerPctSupported() call.
 *             - IOutputSystem.getApparentPowerPct() and IOutputSystem.getCurrentAC()
 *                 return null when not supported.
 * </pre>
 *
 */
public class Status extends PCBEServlet
{
    private static Logger logger = LogManager.getLogger(Status.class);
    
    /**
     * Request attribute name the JSP reads to learn whether the UPS is a simple signalling device,
     * which has no detailed readings to show.
     */
    static private final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";
    
    // ID values passed back and forth between the UI and server to identify value
    // fields.
    static private final String kValueIdDeviceStatus = "value_DeviceStatus";  // device status String
    static private final String kValueIdRealPowerPct = "value_RealPowerPct";
    static private final String kValueIdInternalTemp = "value_InternalTemp";
    static private final String kValueIdApparentPowerPct = "value_ApparentPowerPct";
    static private final String kValueIdLoadCurrent = "value_LoadCurrent";
    static private final String kValueIdInputVoltage = "value_InputVoltage";
    static private final String kValueIdInputFrequency = "value_InputFrequency";
    static private final String kValueIdOutputVoltage = "value_OutputVoltage";
    static private final String kValueIdOutputFrequency = "value_OutputFrequency";
    static private final String kValueIdPcbeControlsUps = "value_PcbeControlsUps";
    
    /**
     * These three IDs are public so other servlets can refer to the same battery value fields that
     * this page emits.
     */
    static public final String kValueIdBatteryCharge = "value_BatteryCharge";
    static public final String kValueIdVoltageDC = "value_VoltageDC";
    static public final String kValueIdRuntimeRemaining = "value_RuntimeRemaining";
    
    /**
     * Sets the context help anchor for this page; the fragment after the hash selects the help
     * topic.
     */
    public Status() {
        super();
        setHelpPageURL("/contexthelp?index.html#context/PCSS/NameOfUPSDevice_UPSStatus");
    }
    
    /**
     * Override of parents class.
     */
    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response,
                         Hashtable sessionAttributes,
                         LocaleData localeData)
            throws ServletException, IOException
    {
        // Get datamodels
        IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        // Assertions are only checked when the JVM runs with assertions enabled, so without them a
        // missing data model surfaces later as a NullPointerException.
        assert (null != upsStatus);
        IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
        assert (null != outputSystem);
        IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
        assert (null != batterySystem);
        IInputSystem inputSystem = DataModelRegistry.getDataModel(IInputSystem.class);
        assert (null != inputSystem);
        IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        assert (null != upsCapabilities);
        IUserInterfaceSystem userInterfaceSystem = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
        assert (null != userInterfaceSystem);

        // Make some variables available to the JavaServerPages
        request.setAttribute("localeData", localeData);
        // Set before any early branching so the JSP always has this flag, even when communication
        // is not established.
        request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, upsCapabilities.isSimpleSignalling());
        
        // Create and fill the SimplePage helper
        final SimplePage page = new SimplePage(localeData, "UPS.Status", "UPS.Status");
        
        // The banner and menus are only added for the full status page; the embedded summary under
        // other paths omits them.
        if (request.getServletPath().endsWith(TargetUrls.STATUS.path)) {
            page.setBanner(getBanner(request, localeData));
            page.setMenus(getMenus(localeData));
        }
        
        // Get the device state which gives the ups state and also a possible additional
        // message. Also, note that this value is also used by 
        // status page to determine what data should be shown.
        String topPriorityCondition = upsStatus.getTopPriorityCondition();
        // The top priority condition is fetched once and passed to every helper, so all rows of
        // one request agree on whether the device is in condition "DeviceState.15".
        LabelValuePair deviceState = getUPSDeviceState(localeData, upsStatus, topPriorityCondition);
        // This first row opens the system status section of the page.
        deviceState.setSubHeader(localeData, "SystemStatusSubHeader", true, false);
        page.getLabelValuePairs().add(deviceState);

        // Check if communication is established to decide which parameters to show
        if (upsStatus.isCommunicationEstablished()) {
            // Simple signalling devices report only the device state, so every measured value
            // below is skipped for them.
            if (!upsCapabilities.isSimpleSignalling())
            {
                // Load is only shown when the device reports real power percentage; otherwise the
                // getter is not called at all.
                if (outputSystem.isRealPowerPctSupported()) 
                {
                    page.getLabelValuePairs().add(getUPSLoad(localeData, outputSystem));
                }

                // Add Remaining Runtime label value
                try {
                    // Runtime appears on both the full and the embedded page. A failure here only
                    // drops this row, and the rest of the page still renders.
                    page.getLabelValuePairs().add(getRuntimeRemaining(localeData, batterySystem, topPriorityCondition));
                } catch (DataModelException e) {
                    // Logged at plain error level on every request, unlike the later rows, which
                    // log through the threshold helper.
                    logger.error("Problem getting runtime remaining, not adding lvp to screen " + e);
                }
                
                // Everything inside this block appears only on the full status page, not the
                // embedded summary.
                if (request.getServletPath().endsWith(TargetUrls.STATUS.path))
                {
                    // The null check on batterySystem is only a runtime guard; the assertion above
                    // does nothing when assertions are disabled.
                    if (null != batterySystem && batterySystem.isBatteryTemperatureSupported()) {
                        // Add Internal Temperature label value
                        try {
                            page.getLabelValuePairs().add( getInternalTemperature(localeData, batterySystem));
                        } catch (DataModelException e)
                        {
                            Utils.logWithThreshold(logger, Level.ERROR, "Problem getting battery temperature, not adding to screen " + e);
                        }
                    }
                    
                    //Add Apparent Output Power label value
                    Double apparentOutputPower = outputSystem.getApparentPowerPct();
                    // Apparent power and output current report absence by returning null rather
                    // than through a supported flag. This null check gates the row, and the helper
                    // then reads the value a second time.
                    if(apparentOutputPower != null)
                    {
                        page.getLabelValuePairs().add( getLoadPower(localeData, outputSystem));
                    }

                    //Add Output Current label value
                    Double outputCurrentAC = outputSystem.getCurrentAC();
                    if(outputCurrentAC != null)
                    {
                        page.getLabelValuePairs().add( getLoadCurrent(localeData, outputSystem));
                    }

                    // If Menu lock permanent, then show PCBE controls UPS
                    if (upsCapabilities.isMenuReadOnlyPermanentSupported())
                    {
                        // The read only menu setting row is only meaningful when the device
                        // supports a permanent menu lock.
                        page.getLabelValuePairs().add(getPcbeControlsUps(localeData, upsCapabilities, userInterfaceSystem));
                    }
                    
                    // Add Input Voltage label value
                    LabelValuePair inputVoltage = getInputVoltage(localeData, inputSystem);
                    // Input voltage starts the power status section, so it must stay the first row
                    // added after the system status rows.
                    inputVoltage.setSubHeader(localeData, "PowerStatusSubHeader", true, true);
                    page.getLabelValuePairs().add(inputVoltage);

                    // Add Output Voltage label value
                    if (outputSystem.isOutputVoltageSupported()) 
                    {
                        page.getLabelValuePairs().add( getOutputVoltage(localeData, outputSystem));
                    }

                    // Add Input Frequency label value
                    if (inputSystem.isInputFrequencySupported()) 
                    {
                        page.getLabelValuePairs().add( getInputFrequency(localeData, inputSystem));
                    }

                    // Add Ouput Frequency label value
                    if (outputSystem.isOutputFrequencySupported()) 
                    {
                        page.getLabelValuePairs().add( getOutputFrequency(localeData, outputSystem));
                    }
                    
                    // Add Battery Charge label value
                    try {
                        // Battery charge starts the battery status section; if it throws, that
                        // section header is not shown at all.
                        LabelValuePair batCharge = getBatteryCharge(localeData, batterySystem, topPriorityCondition);
                        batCharge.setSubHeader(localeData, "BatteryStatusSubHeader", true, true);
                        page.getLabelValuePairs().add(batCharge);
                    } catch (DataModelException e) {
                        Utils.logWithThreshold(logger, Level.ERROR, "Problem getting top level battery status, not adding to screen " + e);
                    }
                    
                    // Add Voltage label value
                    try {
                        page.getLabelValuePairs().add( getBatteryVoltage(localeData, batterySystem, topPriorityCondition));
                    } catch (DataModelException e) {
                        Utils.logWithThreshold(logger, Level.ERROR, "Problem getting battery voltage, not adding to screen " + e);
                    }
                    
                    // The outlet system comes from the servlet context, not the registry, and may
                    // be absent. When it is absent, or the UPS is not Microlink,
                    // "showoutletstatus" is never set and the JSP sees no attribute.
                    final IOutletSystem outletSystem = (IOutletSystem) getServletContext().getAttribute("outletSystem");
                    if(upsCapabilities.isMicrolinkUPS() && outletSystem != null) {
                        request.setAttribute("showoutletstatus", outletSystem.isOutletGroupsSupported());
                    }
                }
                
            }//if (!upsCapabilities.isSimpleSignalling())
        }//if (upsStatus.isCommunicationEstablished())
        
        // Add product and version label value pair
        if(!request.getServletPath().endsWith(TargetUrls.STATUS.path)) 
        {
            // Product and version rows appear only on the embedded page. This is the inverse of
            // the banner and menu condition above.
            IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
            assert (null != pcbeSettings);
            getProductVersion(localeData, page, pcbeSettings, upsStatus);
        }
        
        // The page must be stored before the forward, because the JSP reads it from the request
        // attributes.
        request.setAttribute("page", page);
        // Dispatch the page to be shown.
        RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/status.jsp");
        dispatcher.forward(request, response);
    }
    
    /**
     * Called When POSTing to servlet. Handled the same way as a GET.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param sessionAttributes Hashtable of Session items to be used.
     * @param localeData Translated strings of the requested language.
     */
    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable sessionAttributes,
                          LocaleData localeData)
    throws ServletException, IOException
    {
        // Send the user to the status page.
        doGet(request, response, sessionAttributes, localeData);
    }


    /**
     * Assembles the information about the UPS State that is needed for the
     * status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param upsStatus IUPSStatus datamodel object currently being used to 
     * provide UPS state data to the status page.
     * @param topPriorityCondition String of the top priority device condition code to be 
     *        translated to locale text and displayed on the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getUPSDeviceState(LocaleData localeData, 
                                             IUPSStatus upsStatus,
                                             String topPriorityCondition)
    {
        // Joins the translated status and condition. For example, a status text "On Line" with a
        // condition text "Overload" gives "On Line, Overload". When the condition is
        // "DeviceState.NoCondition", only the status text is used.
        logger.debug("entered getUPSDeviceState");
        // Get the UPS device state
        String deviceStateText = localeData.getProperty( upsStatus.getTopPriorityStatus());
        
        // Get the UPS device condition.
        // Append any condition description to device status.
        if (!topPriorityCondition.equals("DeviceState.NoCondition")) {
            // This assumes topPriorityCondition is non-null; a null value throws at the equals
            // call above.
            deviceStateText += ", " + localeData.getProperty(topPriorityCondition);
        }
        return createLabelStringValuePair(localeData, kValueIdDeviceStatus, 
                "DeviceStatus", null , "ValueNotFound", deviceStateText, false);

    }
    
    
    /**
     * Assembles the UPS Load data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param outputSystem IOutputSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getUPSLoad(LocaleData localeData, 
                                      IOutputSystem outputSystem)
    {
        // Only called after isRealPowerPctSupported returned true. The decimal point location and
        // units come from the same output system.
        Double value = outputSystem.getRealPowerPct();
        return createLabelDoubleValuePair(localeData, kValueIdRealPowerPct, 
                outputSystem.getRealPowerPctDecPointLocation(), "UPSLoad", 
                outputSystem.getRealPowerPctUnits(), value);
    }

    /**
     * Assembles the Runtime Remaining data to be shown on the status page.
     * @param localeData Translated strings of the requested language.
     * @param batterySystem IBatterySystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getRuntimeRemaining(LocaleData localeData,
            IBatterySystem batterySystem,
            String topPriorityCondition) throws DataModelException
    {
        // Unless the top priority condition is "DeviceState.15",
        // get Runtime Remaining from Battery System.
        // The value is in seconds, but is to be displayed in whole minutes (truncated).
        Integer value = 0;
        // Under condition "DeviceState.15" the battery is not queried and the row shows 0 minutes.
        if (!topPriorityCondition.equals("DeviceState.15")) {
            // The data model returns seconds, which are truncated to whole minutes. For example,
            // 359 seconds gives 5. A null value passes through unchanged as null.
            value = batterySystem.getRuntimeRemaining();
            if (null != value)
                value = value/ 60;
        }
        
        // For "DeviceState.15", the runtime remaining is 0.
        return createLabelIntegerValuePair(localeData, kValueIdRuntimeRemaining,
                "RuntimeRemaining", "Minutes", value);
    }

    /**
     * Assembles the Battery Temperature data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param batterySystem IBatterySystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getInternalTemperature(LocaleData localeData, 
                                                  IBatterySystem batterySystem) throws DataModelException
    {
        // Only called once the battery temperature is reported as supported. A DataModelException
        // propagates to the caller, which omits the row.
        Double value = batterySystem.getTemperature();
        return createLabelTemperatureValuePair(localeData, kValueIdInternalTemp, 
                batterySystem.getInternalTemperatureDecPointLocation(), "InternTemp", value);
    }

    /**
     * Assembles the Load Power data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param outputSystem IOutputSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getLoadPower(LocaleData localeData, 
            IOutputSystem outputSystem)
    {
        // The unit label is the fixed "PercentVA" key rather than one supplied by the data model.
        Double value = outputSystem.getApparentPowerPct();
        return createLabelDoubleValuePair(localeData, kValueIdApparentPowerPct,
                outputSystem.getApparentPowerPctDecPointLocation(), "LoadPower", 
                "PercentVA", value);
    }

    /**
     * Assembles the Load Current data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param outputSystem IOutputSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getLoadCurrent(LocaleData localeData, 
            IOutputSystem outputSystem)
    {
        // Only called when getCurrentAC returned non-null in doGet; the value is read again here.
        Double value = outputSystem.getCurrentAC();
        return createLabelDoubleValuePair(localeData, kValueIdLoadCurrent,
                outputSystem.getCurrentACDecPointLocation(), "LoadCurrent", 
                outputSystem.getCurrentACUnits(), value);
    }
    
    /**
     * Assembles the Input Voltage data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param inputSystem IInputSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getInputVoltage(LocaleData localeData, 
            IInputSystem inputSystem)
    {
        // Input voltage has no support check and is always added on the full page, so a null value
        // is left to the pair builder.
        Double value = inputSystem.getInputVoltageAC();
        return createLabelDoubleValuePair(localeData, kValueIdInputVoltage,
                inputSystem.getInputVoltageACDecPointLocation(), "InputVoltage", 
                inputSystem.getInputVoltageACUnits(), value);
    }
    
    /**
     * Assembles the Input Frequency data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param inputSystem IInputSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getInputFrequency(LocaleData localeData, 
            IInputSystem inputSystem)
    {
        // Only called after isInputFrequencySupported returned true.
        Double value = inputSystem.getInputFrequency();
        return createLabelDoubleValuePair(localeData, kValueIdInputFrequency,
                inputSystem.getInputFrequencyDecPointLocation(), "InputFreq", 
                inputSystem.getInputFrequencyUnits(), value);
    }
    
    /**
     * Assembles the Output Voltage data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param outputSystem IOutputSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getOutputVoltage(LocaleData localeData, 
            IOutputSystem outputSystem)
    {
        // Only called after isOutputVoltageSupported returned true.
        Double value = outputSystem.getOutputVoltageAC();
        return createLabelDoubleValuePair(localeData, kValueIdOutputVoltage,
                outputSystem.getOutputVoltageACDecPointLocation(), "OutputVoltage", 
                outputSystem.getOutputVoltageACUnits(), value);
    }
    
    /**
     * Assembles the Output Frequency data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param outputSystem IOutputSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getOutputFrequency(LocaleData localeData, 
            IOutputSystem outputSystem)
    {
        // Only called after isOutputFrequencySupported returned true.
        Double value = outputSystem.getOutputFrequency();
        return createLabelDoubleValuePair(localeData, kValueIdOutputFrequency,
                outputSystem.getOutputFrequencyDecPointLocation(), "OutputFreq", 
                outputSystem.getOutputFrequencyUnits(), value);
    }
    
    /**
     * Assembles the Battery Charge data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param batterySystem IBatterySystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getBatteryCharge(LocaleData localeData, 
            IBatterySystem batterySystem,
            String topPriorityCondition) throws DataModelException
    {
        // The value stays null on the condition branch, where it is never used.
        Double value = null; // null is default value
        LabelValuePair rc = null;
        
        // If the top priority condition is "DeviceState.15",
        // then display the condition rather than the battery charge percentage.
        if (topPriorityCondition.equals("DeviceState.15")) {
            // Under condition "DeviceState.15" the condition key itself is shown as the value; the
            // true flag presumably asks the builder to translate it.
            rc = createLabelStringValuePair(localeData, kValueIdBatteryCharge,
                "BattCharge", null, "ValueNotFound", topPriorityCondition, true);
        }
        else { // otherwise display the battery charge percentage.
            // Only this branch reads from the battery system, so only this branch can throw
            // DataModelException.
            value = batterySystem.getStateOfChargePct();
            rc = createLabelDoubleValuePair(localeData, kValueIdBatteryCharge,
                    batterySystem.getStateOfChargePctDecPointLocation(), "BattCharge", 
                    batterySystem.getStateOfChargePctUnits(), value);
        }
        return rc;
    }
    
    /**
     * Assembles the Battery Voltage data to be shown on the status page.
     * 
     * @param localeData Translated strings of the requested language.
     * @param batterySystem IBatterySystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair The assembled data needed to be shown on the status page.
     */
    private LabelValuePair getBatteryVoltage(LocaleData localeData, 
            IBatterySystem batterySystem,
            String topPriorityCondition) throws DataModelException
    {
        // This follows the same pattern as the battery charge row.
        Double value = null; // null is default value
        LabelValuePair rc = null;
        
        // If the top priority condition is "DeviceState.15",
        // then display the condition rather than the battery voltage.
        if (topPriorityCondition.equals("DeviceState.15")) {
            // Under condition "DeviceState.15" the condition key is shown in place of the voltage.
            rc = createLabelStringValuePair(localeData, kValueIdVoltageDC,
                "BattVoltage", null, "ValueNotFound", topPriorityCondition, true);
        }
        else { // otherwise display the battery voltage.
            value = batterySystem.getVoltageDC();
            // The unit is the fixed key "VDC".
            rc = createLabelDoubleValuePair(localeData, kValueIdVoltageDC,
                    batterySystem.getVoltageDCDecPointLocation(), "BattVoltage", 
                    "VDC", value);
        }
        
        return rc;
    }
    
    /** 
     * Constructs the data for the "PCBE Controls UPS" field.
     * 
     * @param localeData Translated strings of the requested language.
     * @param upsCapabilities IUPSCapabilities datamodel object currently being used to 
     * provide data to the status page.
     * @param userInterfaceSystem IUserInterfaceSystem datamodel object currently being used to 
     * provide data to the status page.
     * @return LabelValuePair name and value pair to be used on the status page.
     */
    private LabelValuePair getPcbeControlsUps(LocaleData localeData, 
            IUPSCapabilities upsCapabilities,
            IUserInterfaceSystem userInterfaceSystem )
    {
        // If the setting cannot be read, the value stays an empty string and is passed to the
        // builder with the "ValueNotFound" fallback key.
        String pcbeControlsUpsValueStr = "";
        
        // A read failure is logged and does not stop the page; the row is still returned.
        try {
            // Get the status for the "PCBE Controls UPS" field
            boolean pcbeControlsUps = userInterfaceSystem.getMenuReadOnlyPermanentSetting();
            // "Yes" and "No" are keys that are translated, because of the true flag passed below.
            pcbeControlsUpsValueStr = pcbeControlsUps ? "Yes" : "No"; 
        }
        catch (DataModelException e) {
            logger.error("Problem getting UserInterfaceSystem MenuReadOnly Microlink data: " + e);
        }

        return createLabelStringValuePair(localeData, kValueIdPcbeControlsUps, "PcbeControlsUps",
                null, "ValueNotFound", pcbeControlsUpsValueStr, true);
    }
    
}
