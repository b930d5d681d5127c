package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SelectOption;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.components.http.servlet.helper.StringValue;
import com.meldevo.m11.components.http.servlet.helper.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Configure extends PCBEServlet {

    private static Logger logger;

    static {
        logger = LogManager.getLogger(Configure.class);
    }

    private static final String kUPS_BYPASS_STATE = "UPS_IN_BYPASS_STATE";

    private static final String FORM_NAME = "configureform";

    // voltages from DataModel
    private static final String kValueIdSupportedOutputVoltages = "value_SupportedOutputVoltage";

    private static final String kValueIdUpperBypassLimit = "value_UpperBypassLimit";

    private static final String kValueIdLowerBypassLimit = "value_LowerBypassLimit";

    private static final String kValueIdHighTransferVoltage = "value_HighTransferVoltage";

    private static final String kValueIdLowTransferVoltage = "value_LowTransferVoltage";

    // value id for sensitivity settings
    private static final String kValueIdSupportedSensitivitySettings = "value_SupportedSensitivitySettings";

    // value id for external battery pack quantity
    private static final String kValueIdExternalBatteryPackQty = "value_ExternalBatteryPackQty";

    private static final String kValueIdModelName = "value_ModelName";

    private static final String kValueIdAudibleAlarm = "value_AudibleAlarm";

    private static final String kValueIdLastBatteryReplacementDate = "value_LastBatteryReplacementDate";

    private static final String kValueIdPcbeControlsUps = "value_PcbeControlsUps";

    private static final String kValueIdOutputLoadThreshold = "value_UpsOutputLoadThreshold";

    private static final String kValueIdInternalTempExceeded = "value_InternalTempExceeded";

    private static final String kValueIdInternalTempWarning = "value_InternalTempWarning";

    private static final String kValueIdIsVoltageSettingReadOnly = "value_IsVoltageSettingReadOnly";

    private static final String kValueIdDefaultBypassLimit = "value_DefaultBypassLimit";

    private static final String kValueIdOutputVoltageReadOnlyTooltip = "value_OutputVoltageReadOnlyTooltip";

    private static final String kValueIdInputStatus = "value_InputStatus";

    private static final String kValueIdSelectBypassAction = "value_SelectBypassAction";

    private static final String kBypassControlName = "bypass_control";


    /**
     * Ten seconds, used only after an output voltage change on a UPS Link UPS.
     */
    private static final int OUTPUT_VOLTAGE_CHANGE_DELAY = 10000; // in mS

    // Min/max pair that marks a transfer voltage as read-only.
    private static final int[] TRANSFER_VOLTAGE_READ_ONLY_MIN_MAX = { 0, 65535 };

    private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

    // maps sensitivity names between the data model (Normal/Reduced/Low) and the Back UPS display (High/Medium/Low)
    private static LinkedHashMap<String, String> backUPSValues = new LinkedHashMap<String, String>();

    /**
     * Reverse of backUPSValues: maps the Back UPS display name submitted by the form
     * (High/Medium/Low) back to the data model name (Normal/Reduced/Low) in doPost. A name not in
     * the map yields null.
     */
    private static LinkedHashMap<String, String> microLinkValues = new LinkedHashMap<String, String>();

    public Configure() {
        super();

        // set help page name
        this.setHelpPageURL("/contexthelp?index.html#context/PCSS/NameOfUPSDevice_UPSSettings");

        // These maps are static but filled in the constructor; each new servlet instance puts the
        // same keys again, which only overwrites equal values, so the contents stay three entries
        // in insertion order.
        microLinkValues.put("High", "Normal");
        microLinkValues.put("Medium", "Reduced");
        microLinkValues.put("Low", "Low");

        backUPSValues.put("Normal", "High");
        backUPSValues.put("Reduced", "Medium");
        backUPSValues.put("Low", "Low");
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> formValues,
            LocaleData localeData) throws ServletException, IOException {

        IUPSStatus upsStatus = DataModelRegistry
                .getDataModel(IUPSStatus.class);
        assert upsStatus != null;
        IUPSCapabilities upsCapabilities = DataModelRegistry
                .getDataModel(IUPSCapabilities.class);
        assert upsCapabilities != null;

        request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, upsCapabilities.isSimpleSignalling());

        // verify UPS communication established
        if (!upsStatus.isCommunicationEstablished()) {
            request.setAttribute("commslost", true);
            // forward to communication lost page
            RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
            dispatcher.forward(request, response);
        } else {
            IOutputSystem outputSystem = DataModelRegistry
                    .getDataModel(IOutputSystem.class);
            assert outputSystem != null;
            IPCBESettings pcbeSettings = DataModelRegistry
                    .getDataModel(IPCBESettings.class);
            assert pcbeSettings != null;
            IBypassSystem bypassSystem = DataModelRegistry
                    .getDataModel(IBypassSystem.class);
            assert bypassSystem != null;
            IUserInterfaceSystem uiSystem = DataModelRegistry
                    .getDataModel(IUserInterfaceSystem.class);
            assert uiSystem != null;
            IUPSSystem upsSystem = DataModelRegistry
                    .getDataModel(IUPSSystem.class);
            assert upsSystem != null;
            IBatterySystem batterySystem = DataModelRegistry
                    .getDataModel(IBatterySystem.class);
            assert batterySystem != null;
            // create page
            FormPage page = new FormPage(localeData, "UPS.UPSSettings", FORM_NAME,
                    null, "/upspowersettings", "UPS.UPSSettings");

            // set banner on page
            page.setBanner(getBanner(request, localeData));

            // set menus on page
            page.setMenus(getMenus(localeData));

            if (outputSystem.isOutputVoltageSettingSupported()) {
                getOutputVoltageSelection(localeData, page, outputSystem);
            }

            Integer protocolID = pcbeSettings.getProtocolId();

            // Choose which voltage fields appear by protocol and UPS family. The order of branches
            // matters: the first match wins, so a medium-offer UPS always takes the first branch
            // whatever its protocol.
            if (protocolID.equals(6) || upsCapabilities.isMediumOffer()) {
                // display Upper Bypass Limit
                // display Lower Bypass Limit
                if (bypassSystem.isBypassLimitConfigurationSupported()) {
                    getUpperBypassLimitForUPSlinkUPS(localeData, page, outputSystem, bypassSystem);
                    getLowerBypassLimitForUPSlinkUPS(localeData, page, outputSystem, bypassSystem);
                } else {
                    // display High Transfer Voltage
                    // display Low Transfer Voltage
                    getHighTransferVoltageForUPSlinkUPS(localeData, page, outputSystem);
                    getLowTransferVoltageForUPSlinkUPS(localeData, page, outputSystem);
                }
            } else if ((protocolID.equals(5) || protocolID.equals(7)) && !upsCapabilities.isMediumOffer()) {
                if (bypassSystem.isBypassLimitConfigurationSupported()) {
                    // display Upper Bypass Limit
                    // display Lower Bypass Limit
                    getUpperBypassLimit(localeData, page, bypassSystem);
                    getLowerBypassLimit(localeData, page, bypassSystem);
                } else {
                    // display High Transfer Voltage
                    // display Low Transfer Voltage
                    getHighTransferVoltage(localeData, page, outputSystem);
                    getLowTransferVoltage(localeData, page, outputSystem);
                }
            } else if (bypassSystem.isBypassLimitConfigurationSupported() && upsCapabilities.isMicrolinkUPS()) {
                // display High Transfer Voltage
                // display Low Transfer Voltage
                // display Upper Bypass Limit
                // display Lower Bypass Limit
                getHighTransferVoltage(localeData, page, outputSystem);
                getLowTransferVoltage(localeData, page, outputSystem);
                getUpperBypassLimit(localeData, page, bypassSystem);
                getLowerBypassLimit(localeData, page, bypassSystem);
            } else if (!bypassSystem.isBypassLimitConfigurationSupported() || upsCapabilities.isMicrolinkUPS()) {
                // display High Transfer Voltage
                // display Low Transfer Voltage
                getHighTransferVoltage(localeData, page, outputSystem);
                getLowTransferVoltage(localeData, page, outputSystem);
            }

            // if this is the first displayed item, set correct sub-header
            this.addSubHeaderToFirstLVP(localeData, page);

            getSensitivity(localeData, page, outputSystem);

            // only show the model name if the attached hardware
            // supports naming the UPS
            boolean isUPSNameSupported = upsCapabilities
                    .isUPSNameSupported();

            if (isUPSNameSupported) {
                getModelName(localeData, page, upsSystem);
            }

            getAudibleAlarm(localeData, page, uiSystem);


            // When the model name, which carries the general-settings sub-header itself, is not
            // shown, the header moves onto the last pair added so far, normally the audible alarm.
            if (!isUPSNameSupported) {
                addSubHeaderToPreviousLVP(localeData, page,
                        "GeneralSettingsSubHeader");
            }

            if (upsCapabilities.isMenuReadOnlyPermanentSupported()) {
                getPcbeControlUps(localeData, page, uiSystem, upsCapabilities);
            }

            // this will only be called if real power per percent is supported
            if (outputSystem.isRealPowerPctSupported()) {
                getUpsOutputLoadThresholdSelection(localeData, page);
            }

            if (null != batterySystem) {
                if (batterySystem.isBatteryTemperatureSupported()) {
                    // only shown when battery temperature is supported
                    getInternalTempExceeded(localeData, page);
                    getInternalTempWarning(localeData, page);
                }
            }

            // The bypass status and control are added only when software bypass commands are
            // supported, matching doPost which processes the action only under the same condition.
            if (bypassSystem.isSoftwareBypassCommandSupported()) {

                // Add the bypass input status unless this is a UPS Link UPS.
                if (!upsCapabilities.isUPSLinkUPS()) {
                    addBypassStatusLVP(localeData, page, bypassSystem);
                }

                // Always add the control to enter or exit bypass.
                addBypassControlLVP(localeData, page, bypassSystem, upsStatus, upsCapabilities);
            }

            // Add hidden inputs to hold certain values for future use in doPost()
            addHiddenInputs(localeData, page, upsCapabilities);

            // Construct the information to be displayed in the LCD Read Only dialog.
            page.addAttribute("resLCDReadOnlyTitle", localeData
                    .getProperty("LCDReadOnlyWarningTitle"));
            page.addAttribute("resLCDReadOnlyText1", localeData
                    .getProperty("LCDReadOnlyWarning1"));
            page.addAttribute("resLCDReadOnlyText2", localeData
                    .getProperty("LCDReadOnlyWarning2"));
            page.addAttribute("resLCDReadOnlyText3", localeData
                    .getProperty("LCDReadOnlyWarning3"));

            // Construct the text to be displayed for the buttons in the dialogs.
            page.addAttribute("resYesButtonText", localeData
                    .getProperty("Yes"));
            page.addAttribute("resNoButtonText", localeData
                    .getProperty("No"));

            // put apply button on page
            Button applyButton = new Button(localeData, "apply", "ButtonApply");
            page.getButtons().add(applyButton);

            // set LabelValuePairs on response
            request.setAttribute("page", page);
            // set localeData on request
            request.setAttribute("localeData", localeData);
            // set displaySubmitDialog on request
            request.setAttribute("displaySubmitDialog", true);

            // add javascript file
            page.addScriptSource("/js/upssettings.js");

            // set form token
            setFormToken(request);

            // dispatch to JSP
            RequestDispatcher dispatcher = request
                    .getRequestDispatcher("/jsp/formpage.jsp");
            dispatcher.forward(request, response);
        }
    }


    /**
     * Method called to add sub-header to the first displayed item in the list
     * of configurable entries to be displayed.
     *
     * @param localeData
     *            LocaleData which is used to obtain resource strings
     * @param page
     *            FormPage which contains the list of LabelValuePairs
     */
    private void addSubHeaderToFirstLVP(LocaleData localeData, FormPage page) {
        ArrayList labelValuePairs = page.getLabelValuePairs();
        if (labelValuePairs.size() > 0) {
            LabelValuePair pair = (LabelValuePair) labelValuePairs.get(0);
            pair.setSubHeader(localeData, "UPSPowerSettingsHeader");
        }
    }

    /**
     * Method called to add sub-header to the last displayed item in the list
     * of configurable entries to be displayed.
     *
     * @param localeData
     *            LocaleData which is used to obtain resource strings
     * @param page
     *            FormPage which contains the list of LabelValuePairs
     * @param key
     *            String to use to lookup the resource string for the sub-header
     */
    private void addSubHeaderToPreviousLVP(LocaleData localeData,
            FormPage page, String key) {
        ArrayList labelValuePairs = page.getLabelValuePairs();
        if (labelValuePairs.size() > 0) {
            LabelValuePair pair = (LabelValuePair) labelValuePairs
                    .get(labelValuePairs.size() - 1);
            pair.setSubHeader(localeData, key);
        }
    }

    /**
     * Creates a labelvalue pair for the upper bypass limit of a UPS Link UPS.
     *
     * @param localeData
     *            LocaleData which is used to obtain resource strings
     * @param page
     *            FormPage which contains the list of LabelValuePairs
     * @param outputSystem
     *            IOutputSystem datamodel in case we need to obtain data
     */
    private void getUpperBypassLimitForUPSlinkUPS(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem, IBypassSystem bypassSystem) {
        // get data we need from datamodel
        ArrayList values = null;
        // A failed read is logged and the pair is still built with whatever values remain null.
        Integer upsUpperBypassValue = null;
        String upsUpperBypassUnits = null;

        try {
            upsUpperBypassUnits = bypassSystem.getUpperAcceptableVoltageUnits();
            values = (ArrayList) outputSystem.getSupportedHighVoltageSettingsValueNames();
            upsUpperBypassValue = bypassSystem.getUpperAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting Output Voltage Selection data: " + e);
        }

        // create LabelValuePair
        LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                "new_" + kValueIdUpperBypassLimit, "UpperBypassLimit",
                upsUpperBypassUnits, values, upsUpperBypassValue, false);

        // add LabelValuePair to page
        page.getLabelValuePairs().add(pair);

        // create hidden inputs to hold old value
        this.createHiddenInputValue(page, "old_" + kValueIdUpperBypassLimit, pair.getValues().get(0));
    }

    /**
     * Creates a labelvalue pair for the high transfer voltage of a UPS Link UPS.
     *
     * @param localeData
     *            LocaleData which is used to obtain resource strings
     * @param page
     *            FormPage which contains the list of LabelValuePairs
     * @param outputSystem
     *            IOutputSystem datamodel in case we need to obtain data
     */
    private void getHighTransferVoltageForUPSlinkUPS(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem) {
        // get data we need from datamodel
        ArrayList values = null;
        Integer upsHighTransferIntValue = null;
        String upsHighTransferUnits = null;

        try {
            upsHighTransferUnits = outputSystem.getUpperAcceptableVoltageUnits();
            values = (ArrayList) outputSystem.getSupportedHighVoltageSettingsValueNames();
            upsHighTransferIntValue = outputSystem.getUpperAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting Output Voltage Selection data: " + e);
        }

        // create LabelValuePair
        LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                "new_" + kValueIdHighTransferVoltage, "HighTransferVoltage",
                upsHighTransferUnits, values, upsHighTransferIntValue, false);

        // add LabelValuePair to page
        page.getLabelValuePairs().add(pair);

        // create hidden inputs to hold old value
        this.createHiddenInputValue(page, "old_" + kValueIdHighTransferVoltage, pair.getValues().get(0));
    }

    /**
     * Creates a labelvalue pair for the low transfer voltage of a UPS Link UPS.
     *
     * @param localeData
     *            LocaleData which is used to obtain resource strings
     * @param page
     *            FormPage which contains the list of LabelValuePairs
     * @param outputSystem
     *            IOutputSystem datamodel in case we need to obtain data
     */
    private void getLowTransferVoltageForUPSlinkUPS(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem) {
        // get data we need from datamodel
        ArrayList values = null;
        Integer upsLowTransferIntValue = null;
        String upsLowTransferUnits = null;

        try {
            upsLowTransferUnits = outputSystem.getLowerAcceptableVoltageUnits();
            values = (ArrayList) outputSystem.getSupportedLowVoltageSettingsValueNames();
            upsLowTransferIntValue = outputSystem.getLowerAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting Output Voltage Selection data: " + e);
        }

        // create LabelValuePair
        LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                "new_" + kValueIdLowTransferVoltage, "LowTransferVoltage",
                upsLowTransferUnits, values, upsLowTransferIntValue, false);

        // add LabelValuePair to page
        page.getLabelValuePairs().add(pair);

        // create hidden inputs to hold old value
        this.createHiddenInputValue(page, "old_" + kValueIdLowTransferVoltage, pair.getValues().get(0));
    }

    /**
     * Creates a labelvalue pair for the lower bypass limit of a UPS Link UPS.
     *
     * @param localeData
     *            LocaleData which is used to obtain resource strings
     * @param page
     *            FormPage which contains the list of LabelValuePairs
     * @param outputSystem
     *            IOutputSystem datamodel in case we need to obtain data
     */
    private void getLowerBypassLimitForUPSlinkUPS(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem, IBypassSystem bypassSystem) {
        // get data we need from datamodel
        ArrayList values = null;
        Integer upsLowerBypassValue = null;
        String upsLowerBypassUnits = null;

        try {
            upsLowerBypassUnits = bypassSystem.getLowerAcceptableVoltageUnits();
            values = (ArrayList) outputSystem.getSupportedLowVoltageSettingsValueNames();
            upsLowerBypassValue = bypassSystem.getLowerAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting Output Voltage Selection data: " + e);
        }

        // create LabelValuePair
        LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                "new_" + kValueIdLowerBypassLimit, "LowerBypassLimit",
                upsLowerBypassUnits, values, upsLowerBypassValue, false);

        // add LabelValuePair to page
        page.getLabelValuePairs().add(pair);

        // create hidden inputs to hold old value
        this.createHiddenInputValue(page, "old_" + kValueIdLowerBypassLimit, pair.getValues().get(0));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response, Hashtable<String, String[]> formValues,
            LocaleData localeData) throws ServletException, IOException {

        // Verify UPS communication has been established before proceeding.
        IUPSStatus upsStatus = DataModelRegistry
                .getDataModel(IUPSStatus.class);
        assert upsStatus != null;
        if (!upsStatus.isCommunicationEstablished()) {
            request.setAttribute("commslost", true);
            // forward to communication lost page
            RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
            dispatcher.forward(request, response);
        } else {

            // Verify form token to thwart possible CSRF attack
            if (!this.verifyFormToken(request)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            try {
                IUPSCapabilities upsCapabilities = DataModelRegistry
                        .getDataModel(IUPSCapabilities.class);
                assert upsCapabilities != null;
                IOutputSystem outputSystem = DataModelRegistry
                        .getDataModel(IOutputSystem.class);
                assert outputSystem != null;
                IBypassSystem bypassSystem = DataModelRegistry
                        .getDataModel(IBypassSystem.class);
                assert bypassSystem != null;
                IBatterySystem batterySystem = DataModelRegistry
                        .getDataModel(IBatterySystem.class);
                assert batterySystem != null;
                IUserInterfaceSystem uiSystem = DataModelRegistry
                        .getDataModel(IUserInterfaceSystem.class);
                assert uiSystem != null;
                IUPSSystem upsSystem = DataModelRegistry
                        .getDataModel(IUPSSystem.class);

                assert upsSystem != null;
                    // Fields are applied in this fixed order; output voltage comes first so the
                    // wait for a UPS Link UPS finishes before the limits that follow are written.
                    if (formValues.get("new_" + kValueIdSupportedOutputVoltages) != null) {
                        String newValue = WebServerUtils.getNewValue(formValues, kValueIdSupportedOutputVoltages);
                        if (null != newValue) {
                            try {
                                outputSystem
                                        .setOutputVoltageSettingByValueName(newValue);

                                if (upsCapabilities.isUPSLinkUPS()) {
                                    // Wait for the UPS Link UPS to apply the output voltage change.

                                    try {
                                        // Blocks the request thread for ten seconds on a UPS Link
                                        // UPS while the output voltage change takes effect.
                                        Thread.sleep(OUTPUT_VOLTAGE_CHANGE_DELAY);
                                    } catch (InterruptedException interruptedEx) {
                                        logger.error(
                                                "output voltage change delay interrupted: "
                                                        + interruptedEx);
                                    }
                                }
                            } catch (DataModelException dme) {
                                logger
                                        .error(String
                                                .format(
                                                        "outputSystem.setOutputVoltageSettingByValueName(%s) failed",
                                                        newValue));
                            }
                        }
                    }

                if (formValues.get("new_" + kValueIdUpperBypassLimit) != null) {
                    String newValue = WebServerUtils.getNewValue(formValues, kValueIdUpperBypassLimit);
                    if (null != newValue) {
                        try {
                            bypassSystem
                                    .setUpperAcceptableVoltage(Integer
                                            .valueOf(newValue));
                        } catch (DataModelException dme) {
                            logger
                                    .error(String
                                            .format(
                                                    "bypassSystem.setUpperAcceptableVoltage(%s) failed",
                                                    newValue));
                        }
                    }
                }

                if (formValues.get("new_" + kValueIdLowerBypassLimit) != null) {
                    String newValue = WebServerUtils.getNewValue(formValues, kValueIdLowerBypassLimit);
                    if (null != newValue) {
                        try {
                            bypassSystem
                                    .setLowerAcceptableVoltage(Integer
                                            .valueOf(newValue));
                        } catch (DataModelException dme) {
                            logger
                                    .error(String
                                            .format(
                                                    "bypassSystem.setLowerAcceptableVoltage(%s) failed",
                                                    newValue));
                        }
                    }
                }

                if (bypassSystem.isSoftwareBypassCommandSupported()) {
                    logger.debug("UPS Software Bypass Command Supported: Processing Bypass Action.");
                    // Process the bypass action.
                    processBypassAction(formValues, bypassSystem);
                } else {
                    logger.debug("UPS Software Bypass Command NOT Supported.");
                }

                // get new high transfer voltage if present from input
                String newValue = WebServerUtils.getNewValue(formValues, kValueIdHighTransferVoltage);
                if (null != newValue) {
                    try {
                        outputSystem.setUpperAcceptableVoltage(Integer.valueOf(newValue));
                    } catch (DataModelException dme) {
                        logger.error(String.format(
                                "outputSystem.setUpperAcceptableVoltage(%s) failed", newValue));
                    }
                }

                // get new low transfer voltage if present from input
                newValue = WebServerUtils.getNewValue(formValues, kValueIdLowTransferVoltage);
                if (null != newValue) {
                    try {
                        outputSystem.setLowerAcceptableVoltage(Integer.valueOf(newValue));
                    } catch (DataModelException dme) {
                        logger.error(String.format(
                                "outputSystem.setLowerAcceptableVoltage(%s) failed", newValue));
                    }
                }

                // get new sensitivity setting if present from input
                newValue = WebServerUtils.getNewValue(formValues, kValueIdSupportedSensitivitySettings);
                if (null != newValue) {
                    try {
                        // this is being done to get back the correct values of NORMAL, REDUCED, LOW
                        // in the case of Back UPS
                        if (upsCapabilities.isBackUPS()) {
                            // Only Back UPS forms carry High/Medium/Low, so only they are
                            // translated; for example "Medium" becomes "Reduced" before being
                            // written to the data model.
                            newValue = microLinkValues.get(newValue);
                        }
                        outputSystem.setSensitivitySettingByValueName(newValue);
                    } catch (DataModelException dme) {
                        logger.error(String.format("(%s) failed", newValue));
                    }
                }

                // get new model name if present from input
                newValue = WebServerUtils.getNewValue(formValues, kValueIdModelName);
                if (null != newValue) {
                    upsSystem.setName(newValue);
                }

                // get new audible alarm setting if present from input
                newValue = WebServerUtils.getNewValue(formValues, kValueIdAudibleAlarm);
                if (null != newValue) {
                    try {
                        uiSystem.setAudibleAlarmSettingByValueName(newValue);
                    } catch (DataModelException dme) {
                        logger.error(String.format("userInterfaceSystem.setAudibleAlarmSettingByValueName(%s) failed", newValue));
                    }
                }

                // get new pcbe control setting if present from input
                if (upsCapabilities.isMenuReadOnlyPermanentSupported()) {
                    newValue = WebServerUtils.getNewValue(formValues, kValueIdPcbeControlsUps);
                    if (null != newValue) {

                        try {
                            uiSystem.toggleMenuReadOnlyPermanentSetting();
                        } catch (DataModelException dme) {
                            logger.error(String.format("Setting LCD Readonly value(%s) failed", newValue));
                        }

                        // An InterruptedException here is not caught locally and reaches the outer
                        // handler, which turns it into a ServletException.
                        Thread.sleep(2000);
                    }
                }

                newValue = WebServerUtils.getNewValue(formValues, kValueIdLastBatteryReplacementDate);
                if (null != newValue) {
                    Date setDate = WebServerUtils.convertDatePickerDateToJavaDate(newValue, localeData.getResourcesLocale(), 1);
                    try {
                        batterySystem.setLastBatteryReplacementDate(setDate);
                    } catch (DataModelException dme) {
                        logger.error(String.format("batterySystem.setLastBatteryReplacementDate(%s) failed", newValue));
                    }
                }

                newValue = WebServerUtils.getNewValue(formValues, kValueIdOutputLoadThreshold);
                if (null != newValue) {
                    // A value that is not a valid integer or float throws NumberFormatException,
                    // which the outer catch turns into a ServletException after earlier settings
                    // were already applied.
                    outputSystem.setOutputLoadThreshold(Integer.valueOf(newValue));
                }

                newValue = WebServerUtils.getNewValue(formValues, kValueIdInternalTempExceeded);
                if (null != newValue) {
                    batterySystem.setInternalTempExceededThreshold(Float.valueOf(newValue));
                }

                newValue = WebServerUtils.getNewValue(formValues, kValueIdInternalTempWarning);
                if (null != newValue) {
                    batterySystem.setInternalTempWarningThreshold(Float.valueOf(newValue));
                }

                // Pause briefly before redirecting so the UPS can update its status.
                try {
                    // Waits before redirecting so the next GET reads status that reflects the
                    // changes just written.
                    Thread.sleep(2500);
                } catch (InterruptedException interruptedEx) { }

                // redirect to GET so we don't get reposts when user hits F5
                response.sendRedirect(response.encodeRedirectURL("/upspowersettings"));

            } catch (Exception e) {
                // forward to error page
                logger.error("Exception during page processing, diverting to error page: " + e);
                throw new ServletException(e);
            }
        }

    }


    /**
     * Creates a labelvalue pair representing the output voltage selection.
     *
     */
    private void getOutputVoltageSelection(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem) {
        // get data we need from datamodel
        ArrayList values = null;
        String strValue = null;
        try {
            values = outputSystem.getSupportedOutputVoltageSettingsValueNames();
            strValue = outputSystem.getOutputVoltageSettingValueName();
        } catch (Exception e) {
            logger.error("Problem getting Output Voltage Selection data: " + e);
        }

        // create LabelValuePair
        LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                "new_" + kValueIdSupportedOutputVoltages, "OutputVoltage", "Volts",
                values, strValue, true);

        // add LabelValuePair to page
        page.getLabelValuePairs().add(pair);

        // create hidden inputs to hold old value
        this.createHiddenInputValue(page, "old_"
                + kValueIdSupportedOutputVoltages, pair.getValues().get(0));
    }

    /**
     * Creates a labelvalue pair representing the upper bypass limit.
     *
     */
    private void getUpperBypassLimit(LocaleData localeData,
            FormPage page, IBypassSystem bypassSystem) {

        // get data we need from datamodel
        Integer upsUpperBypassValue = null;
        String upsUpperBypassUnits = null;

        Double upsUpperBypassMinValue = null;
        Double upsUpperBypassMaxValue = null;

        try {
            upsUpperBypassMinValue = bypassSystem.getUpperAcceptableVoltageMin();
            upsUpperBypassMaxValue = bypassSystem.getUpperAcceptableVoltageMax();
            upsUpperBypassUnits = bypassSystem.getUpperAcceptableVoltageUnits();
            upsUpperBypassValue = bypassSystem.getUpperAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting upper bypass limit data: " + e);
        }

        // The field is shown only when value, units, min and max were all read; a failure in any
        // getter leaves the later ones null and hides the field.
        if(upsUpperBypassValue != null && upsUpperBypassUnits != null
                && upsUpperBypassMinValue != null && upsUpperBypassMaxValue != null) {

            // associate yMin/yMax with actual digits of precision
            LabelValuePair pair = this.createLabelPositiveIntegerInputValuePair(localeData,
                    "new_" + kValueIdUpperBypassLimit, "UpperBypassLimit", upsUpperBypassUnits,
                    upsUpperBypassValue, false, upsUpperBypassMaxValue.intValue(),
                    upsUpperBypassMinValue.intValue());

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_"
                    + kValueIdUpperBypassLimit, pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair for the lower bypass limit.
     *
     */
    private void getLowerBypassLimit(LocaleData localeData,
            FormPage page, IBypassSystem bypassSystem) {

        // get data we need from datamodel
        Integer upsLowerBypassValue = null;
        String upsLowerBypassUnits = null;
        Double upsLowerBypassMinValue = null;
        Double upsLowerBypassMaxValue = null;

        try {
            upsLowerBypassMinValue = bypassSystem.getLowerAcceptableVoltageMin();
            upsLowerBypassMaxValue = bypassSystem.getLowerAcceptableVoltageMax();
            upsLowerBypassUnits = bypassSystem.getLowerAcceptableVoltageUnits();
            upsLowerBypassValue = bypassSystem.getLowerAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting lower bypass limit data: " + e);
        }

        if(upsLowerBypassValue != null && upsLowerBypassUnits != null
                && upsLowerBypassMinValue != null && upsLowerBypassMaxValue != null) {

            // associate yMin/yMax with actual digits of precision
            LabelValuePair pair = this.createLabelPositiveIntegerInputValuePair(
                    localeData, "new_" + kValueIdLowerBypassLimit, "LowerBypassLimit",
                    upsLowerBypassUnits, upsLowerBypassValue, false,
                    upsLowerBypassMaxValue.intValue(), upsLowerBypassMinValue.intValue());

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_"
                    + kValueIdLowerBypassLimit, pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair representing the high transfer voltage.
     *
     */
    private void getHighTransferVoltage(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem) {

        // get data we need from datamodel
        Integer upsHighTransferIntValue = null;
        String upsHighTransferUnits = null;
        Double upsHighTransferMinValue = null;
        Double upsHighTransferMaxValue = null;

        try {
            upsHighTransferMinValue = outputSystem.getUpperAcceptableVoltageMin();
            upsHighTransferMaxValue = outputSystem.getUpperAcceptableVoltageMax();
            upsHighTransferUnits = outputSystem.getUpperAcceptableVoltageUnits();
            upsHighTransferIntValue = outputSystem.getUpperAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting high transfer voltage data: " + e);
        }

        if(upsHighTransferIntValue != null && upsHighTransferUnits != null
                && upsHighTransferMinValue != null && upsHighTransferMaxValue != null) {

            LabelValuePair pair = null;
            // associate yMin/yMax with actual digits of precision
            Integer highTransferVoltageMin = upsHighTransferMinValue.intValue();
            Integer highTransferVoltageMax = upsHighTransferMaxValue.intValue();
            // A min/max of 0/65535 means the value is read-only.
            if (highTransferVoltageMin.equals(TRANSFER_VOLTAGE_READ_ONLY_MIN_MAX[0])
                    && highTransferVoltageMax.equals(TRANSFER_VOLTAGE_READ_ONLY_MIN_MAX[1])) {
                pair = createReadOnlyLabelPositiveIntegerInputValuePair(localeData,
                        "new_" + kValueIdHighTransferVoltage, "HighTransferVoltage",
                        upsHighTransferUnits, upsHighTransferIntValue, false);
            } else {
                pair = this.createLabelPositiveIntegerInputValuePair(localeData,
                        "new_" + kValueIdHighTransferVoltage, "HighTransferVoltage",
                        upsHighTransferUnits, upsHighTransferIntValue, false,
                        highTransferVoltageMax, highTransferVoltageMin);
            }

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_"
                    + kValueIdHighTransferVoltage, pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair for the low transfer voltage.
     *
     */
    private void getLowTransferVoltage(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem) {

        // get data we need from datamodel
        Integer upsLowTransferIntValue = null;
        String upsLowTransferUnits = null;
        Double upsLowTransferMinValue = null;
        Double upsLowTransferMaxValue = null;

        try {
            upsLowTransferMinValue = outputSystem.getLowerAcceptableVoltageMin();
            upsLowTransferMaxValue = outputSystem.getLowerAcceptableVoltageMax();
            upsLowTransferUnits = outputSystem.getLowerAcceptableVoltageUnits();
            upsLowTransferIntValue = outputSystem.getLowerAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting low transfer voltage data: " + e);
        }

        if (upsLowTransferIntValue != null && upsLowTransferUnits != null
                && upsLowTransferMinValue != null
                && upsLowTransferMaxValue != null) {

            LabelValuePair pair = null;
            // associate yMin/yMax with actual digits of precision
            Integer lowTransferVoltageMin = upsLowTransferMinValue.intValue();
            Integer lowTransferVoltageMax = upsLowTransferMaxValue.intValue();
            // A min/max of 0/65535 means the value is read-only.
            if (lowTransferVoltageMin.equals(TRANSFER_VOLTAGE_READ_ONLY_MIN_MAX[0])
                    && lowTransferVoltageMax.equals(TRANSFER_VOLTAGE_READ_ONLY_MIN_MAX[1])) {
                pair = createReadOnlyLabelPositiveIntegerInputValuePair(localeData,
                        "new_" + kValueIdLowTransferVoltage, "LowTransferVoltage", upsLowTransferUnits,
                        upsLowTransferIntValue, false);
            } else {
                pair = this.createLabelPositiveIntegerInputValuePair(
                        localeData, "new_" + kValueIdLowTransferVoltage,
                        "LowTransferVoltage", upsLowTransferUnits, upsLowTransferIntValue,
                        false, lowTransferVoltageMax, lowTransferVoltageMin);
            }

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_"
                    + kValueIdLowTransferVoltage, pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair representing the sensitivity selection.
     *
     */
    private void getSensitivity(LocaleData localeData,
            FormPage page, IOutputSystem outputSystem) {

        boolean bSensitivitySupported;

        IUPSCapabilities upsCapabilities = DataModelRegistry
                .getDataModel(IUPSCapabilities.class);
        bSensitivitySupported = upsCapabilities.isSensitivitySupported();

        if (!bSensitivitySupported) {
            logger.debug("Sensitivity not supported by UPS");
        } else {
            logger.debug("Sensitivity is supported by UPS");

            // get data we need from datamodel
            ArrayList values = null;
            String sensitivitySetting = null;
            try {
                values = outputSystem.getSupportedSensitivitySettingsValueNames();
                sensitivitySetting = outputSystem.getSelectedSensitivitySettingValueName();
                // A null setting with a non-null list is treated as not yet populated, so it is
                // read once more after a one-second pause.
                if (sensitivitySetting == null && values != null) {
                    logger.info("SensitivitySetting value not found, retrying...");
                    // value has not been set yet, wait and read it again
                    Thread.sleep(1000);
                    sensitivitySetting = outputSystem.getSelectedSensitivitySettingValueName();
                }
            } catch (Exception e) {
                logger.error("Problem getting Sensitivity Setting Selection data: " + e);
            }

            // Still haven't got a sensitivity setting value - set it to Normal
            if (sensitivitySetting == null && values != null) {
                logger.info("Setting SensitivitySetting value to Normal");
                sensitivitySetting = "Normal";
            }

            // The values for Back UPS will be High, Medium and Low
            if (upsCapabilities.isBackUPS() == true) {
                // For a Back UPS the option list is replaced by the fixed display names rather
                // than what the data model reported, and the current setting is translated to
                // match, e.g. "Reduced" becomes "Medium". An unmapped setting becomes null.
                values = new ArrayList(backUPSValues.values());
                sensitivitySetting = backUPSValues.get(sensitivitySetting);
            }

            LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                    "new_" + kValueIdSupportedSensitivitySettings,
                    "new_" + kValueIdSupportedSensitivitySettings,
                    "PowerQSensitivity", null, "Normal", values, sensitivitySetting, true, false);

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_"
                    + kValueIdSupportedSensitivitySettings,
                    pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair representing the model name.
     *
     */
    private void getModelName(LocaleData localeData,
            FormPage page, IUPSSystem upsSystem) {

        // get data we need from datamodel
        String name = upsSystem.getName();
        Integer nameMax = upsSystem.getNameMax();

        // The name field is added only when both the name and its maximum length are known;
        // nameMax bounds the input length.
        if(name != null && nameMax != null) {
            // put values into ValuePair
            LabelValuePair pair = this.createLabelUSASCIIInputValuePair(
                    localeData, "new_" + kValueIdModelName, nameMax, "ModelName", null,
                    name, false);

            pair.setSubHeader(localeData, "GeneralSettingsSubHeader");

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_" + kValueIdModelName,
                    pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair representing the audible alarm selection.
     *
     */
    private void getAudibleAlarm(LocaleData localeData,
            FormPage page, IUserInterfaceSystem uiSystem) {

        // get data we need from datamodel
        ArrayList values = null;
        String strValue = null;
        try {
            values = uiSystem.getAudibleAlarmSettingValueNames();
            strValue = uiSystem.getSelectedAudibleAlarmSettingValueName();
        } catch (Exception e) {
            logger.error("Problem getting Audible Alarm Setting Selection data: " + e);
        }

        // The alarm field is left off when either the options or the current setting could not be
        // read.
        if(values != null && strValue != null) {
            // create LabelValuePair
            LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                    "new_" + kValueIdAudibleAlarm, "AudibleAlarm", null, values, strValue,
                    true);

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_" + kValueIdAudibleAlarm,
                    pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair representing pcbe control of the UPS.
     *
     */
    private void getPcbeControlUps(LocaleData localeData, FormPage page, IUserInterfaceSystem uiSystem,
            IUPSCapabilities upsCapabilities) {
        // get data we need from datamodel
        ArrayList values = new ArrayList();
        String strValue = null;
        values.add("Yes");
        values.add("No");
        try {
            strValue = uiSystem.getMenuReadOnlyPermanentSetting() ? "Yes" : "No";
        } catch (Exception e) {
            logger.error("Problem getting Menu Read Only data: " + e);
        }

        // strValue stays null only when reading the setting threw, in which case the field is left
        // off.
        if(strValue != null) {

            // create LabelValuePair
            LabelValuePair pair = this.createLabelSelectValuePair(localeData,
                    "new_" + kValueIdPcbeControlsUps, "PcbeControlsUps", null, values,
                    strValue, true);

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_" + kValueIdPcbeControlsUps,
                    pair.getValues().get(0));
        }
    }

    /**
     * Creates a labelvalue pair representing the output load threshold selection.
     *
     */
    private void getUpsOutputLoadThresholdSelection(LocaleData localeData, FormPage page) {

        // get data we need from datamodel
        ArrayList values = new ArrayList();
        String strValue = null;
        int min = 0;
        int max = 0;
        int step = 0;

        IOutputSystem outputSystem = DataModelRegistry
                .getDataModel(IOutputSystem.class);

        Integer value = null;
        if (outputSystem != null) {
            value = outputSystem.getUpsOutputLoadThreshold();
        }

        if (value != null) {

                // Each bound falls back to a default only when the property text is not a valid
                // integer; the logged value is the field's value before parsing, not the bad text.
                try {
                    min = Integer.valueOf(localeData
                            .getProperty("OutputLoadThreshold.Min")).intValue();
                } catch (NumberFormatException e) {
                    logger
                            .error("Problem parsing Min value read from property files: '"
                                    + min + "'. Defaulting to 20");
                    min = 20;
                }

                try {
                    max = Integer.valueOf(localeData
                            .getProperty("OutputLoadThreshold.Max")).intValue();
                } catch (NumberFormatException e) {
                    logger
                            .error("Problem parsing Min value read from property files: '"
                                    + max + "'. Defaulting to 100");
                    max = 100;
                }

                try {
                    step = Integer.valueOf(
                            localeData.getProperty("OutputLoadThreshold.Step"))
                            .intValue();
                } catch (NumberFormatException e) {
                    logger
                            .error("Problem parsing Min value read from property files: '"
                                    + step + "'. Defaulting to 5");
                    step = 5;
                }

                // Builds the threshold options inclusively from min to max. With the defaults 20,
                // 100 and 5 this yields 20, 25, ..., 100, i.e. 17 options. A step of zero or less
                // from the properties would never reach max.
                while (min <= max) {
                    values.add(String.valueOf(min));
                    min = min + step;
                }
                // The current threshold is shown as a plain integer string so it can match one of
                // the generated option strings.
                strValue = String.valueOf(value.intValue());

                // create LabelValuePair
                LabelValuePair pair = this.createLabelSelectValuePair(
                        localeData, "new_" + kValueIdOutputLoadThreshold,
                        "OutputLoadThreshold",
                        "OutputLoadThreshold.Units", values, strValue, false);

                // add LabelValuePair to page
                page.getLabelValuePairs().add(pair);

                // create hidden inputs to hold old value
                this.createHiddenInputValue(page, "old_" + kValueIdOutputLoadThreshold,
                        pair.getValues().get(0));
        }
    }

    private void getInternalTempExceeded(LocaleData localeData, FormPage page) {

        // Get data we need from datamodel
        Float threshold = null;
        Integer min = null;
        Integer max = null;

        IBatterySystem batterySystem = DataModelRegistry
                .getDataModel(IBatterySystem.class);

        if (batterySystem != null) {
            threshold = batterySystem.getInternalTempExceededThreshold();
        }

        // Nothing is added to the page when the battery system or its threshold is unavailable.
        if (threshold != null && !threshold.isNaN()) {
            try {
                min = Integer.valueOf(
                        localeData.getProperty("InternalTempThreshold.Min"))
                        .intValue();
            } catch (NumberFormatException e) {
                logger
                        .error("Problem parsing Min value read from property files: '"
                                + min + "'. Defaulting to 20");
                min = 20;
            }

            try {
                max = Integer.valueOf(
                        localeData.getProperty("InternalTempThreshold.Max"))
                        .intValue();
            } catch (NumberFormatException e) {
                logger
                        .error("Problem parsing Min value read from property files: '"
                                + max + "'. Defaulting to 80");
                max = 80;
            }

            // create LabelValuePair
            LabelValuePair pair = this.createLabelPositiveIntegerInputValuePair(localeData,
                    "new_" + kValueIdInternalTempExceeded, "InternalTempThreshold", "InternalTempThreshold.Units",
                    threshold.intValue(), false, max.intValue(), min.intValue());

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_" + kValueIdInternalTempExceeded,
                    pair.getValues().get(0));
        }
    }

    private void getInternalTempWarning(LocaleData localeData, FormPage page) {

        // Get data we need from datamodel
        Float threshold = null;
        Integer min = null;
        Integer max = null;

        IBatterySystem batterySystem = DataModelRegistry
                .getDataModel(IBatterySystem.class);

        if (batterySystem != null) {
            threshold = batterySystem.getInternalTempWarningThreshold();
        }

        if (threshold != null && !threshold.isNaN()) {
            try {
                min = Integer.valueOf(
                        localeData.getProperty("InternalTempThreshold.Min"))
                        .intValue();
            } catch (NumberFormatException e) {
                logger
                        .error("Problem parsing Min value read from property files: '"
                                + min + "'. Defaulting to 15");
                // The warning threshold uses the same property keys as the exceeded threshold but
                // different fallbacks, 15 to 75 here against 20 to 80 there.
                min = 15;
            }

            try {
                max = Integer.valueOf(
                        localeData.getProperty("InternalTempThreshold.Max"))
                        .intValue();
            } catch (NumberFormatException e) {
                logger
                        .error("Problem parsing Min value read from property files: '"
                                + max + "'. Defaulting to 75");
                max = 75;
            }

            // create LabelValuePair
            LabelValuePair pair = this.createLabelPositiveIntegerInputValuePair(localeData,
                    "new_" + kValueIdInternalTempWarning, "InternalTempWarningThreshold",
                    "InternalTempWarningThreshold.Units", threshold.intValue(), false,
                    max.intValue(), min.intValue());

            // add LabelValuePair to page
            page.getLabelValuePairs().add(pair);

            // create hidden inputs to hold old value
            this.createHiddenInputValue(page, "old_" + kValueIdInternalTempWarning,
                    pair.getValues().get(0));
        }
    }


    /**
     * Add the Bypass Status entry to the list of configurable items.  This entry indicates
     * the status of the bypass input of the UPS.
     *
     * @param localeData LocaleData
     * @param formPage FormPage
     * @param bypassSystem IBypassSystem
     */
    private void addBypassStatusLVP(LocaleData localeData, FormPage formPage, IBypassSystem bypassSystem) {
        String bypassStatusMsg = getBypassInputStatusMessage(localeData, bypassSystem);
        // Create the StringValue for the bypass status message.
        StringValue strValue = new StringValue("MainsInputStatus");
        if(bypassStatusMsg == null) {
            strValue.setValue("");
        } else {
            strValue.setValue( bypassStatusMsg.trim());
        }

        LabelValuePair bypassInputStatusLVP = new LabelValuePair(localeData, "MainsInputStatus", true, kValueIdInputStatus);

        bypassInputStatusLVP.getValues().add(strValue);
        bypassInputStatusLVP.setSubHeader(localeData, "BypassSubHeader");
        formPage.getLabelValuePairs().add(bypassInputStatusLVP);
    }

    /**
     * Add the Bypass Control LabelValuePair to the list of configurable items.
     *
     * @param localeData LocaleData used to get strings as well as status
     * @param formPage FormPage
     * @param bypassSystem IBypassSystem
     * @param upsStatus IUPSStatus
     * @param upsCapabilities IUPSCapabilities used to get further UPS info
     */
    private void addBypassControlLVP(LocaleData localeData, FormPage formPage, IBypassSystem bypassSystem,
            IUPSStatus upsStatus, IUPSCapabilities upsCapabilities) {

        if (bypassSystem == null) {
            logger.debug("addBypassControlLVP() - null passed in.");
            return;
        }

        // The offered action depends on the current state: only Enable when not in bypass and only
        // Disable when in bypass, with "none" first and selected.
        boolean bypassActive = upsStatus.isInAgentHsmStatus(kUPS_BYPASS_STATE);

        SelectValue bypassControl = new SelectValue("new_" + kBypassControlName);

        // Select the first (none) option by default.
        bypassControl.setSelectedIndex(0);

        // Add a none option giving the user a choice of no-op.
        bypassControl.getOptionList().add(new SelectOption(localeData, "Diagnostic.value.none", "Diagnostic.value.none" ));

        // Add the enable or disable bypass option dependent on the currently active bypass state.
        if(!bypassActive) {
            bypassControl.getOptionList().add(new SelectOption(localeData, "EnableBypass", "EnableBypass"));
        } else {
            bypassControl.getOptionList().add(new SelectOption(localeData, "DisableBypass", "DisableBypass"));
        }

        LabelValuePair lvp = new LabelValuePair(localeData, kValueIdSelectBypassAction, "SelectBypassAction" );
        lvp.getValues().add(bypassControl);

        if(upsCapabilities.isUPSLinkUPS()) {
            lvp.setSubHeader(localeData, "BypassSubHeader");
        }

        formPage.getLabelValuePairs().add(lvp);
        this.createHiddenInputValue(formPage, "old_" + kBypassControlName, lvp.getValues().get(0));
    }

    /**
     * Get the localized message associated with the overall status of the bypass
     * input.
     *
     * @param localeData LocaleData used to get strings
     * @param upsBypass IBypassSystem
     * @return String resource string describing the status of the bypass input
     */
    private String getBypassInputStatusMessage(LocaleData localeData, IBypassSystem upsBypass) {
        String inputStatusMessage = localeData.getProperty("Diagnostic.UnknownTestResult");

        if (upsBypass == null) {
            logger.debug("getBypassInputStatusMessage() - bypass system is null");
            return inputStatusMessage;
        }

        Set<Integer> inputStatus = upsBypass.getInputStatus();
        inputStatusMessage = constructTestResultString(localeData, inputStatus);
        return inputStatusMessage;
    }

    /**
     * Construct the resource string to be written as a result of a test result codes.
     *
     * @param localeData LocaleData
     * @param resultCodes Set of codes for the test
     * @return String of localized message
     */
    private String constructTestResultString(LocaleData localeData, Set<Integer> resultCodes) {
        // With a null or empty code set the unknown-result text is returned. Codes without a
        // resource are skipped, so if every code is unknown the result is an empty string.
        String rtn = localeData.getProperty("Diagnostic.UnknownTestResult");
        if (resultCodes != null && resultCodes.size() > 0) {
            StringBuilder builder = new StringBuilder(resultCodes.size());
            Iterator resultCodeIter = resultCodes.iterator();
            while(resultCodeIter.hasNext()) {
                Integer code = (Integer)resultCodeIter.next();
                String result = localeData.getProperty("Input.status." + code);
                if (result != null) {
                    builder.append(result).append(", ");
                }
            }

            // Trimming removes the trailing space of the last ", " separator and the following
            // check removes the comma, e.g. "A, B, " becomes "A, B".
            rtn = builder.toString().trim();
            if (rtn.endsWith(",")) {
                rtn = rtn.substring(0, rtn.length() - 1);
            }

        }
        return rtn;
    }

    private void processBypassAction(Hashtable<String, String[]> formValues, IBypassSystem bypassSystem) {
        if (bypassSystem == null) {
            logger.info("processBypassAction() - null passed in");
            return;
        }

        String bypassAction = WebServerUtils.getNewValue(formValues, kBypassControlName);
        if (bypassAction != null) {
            logger.debug("Bypass action selected = " +  bypassAction);

            // Entering bypass needs both the request and an acceptable bypass input; a request
            // refused for bad input falls through to the warning.
            if (bypassAction.equals("EnableBypass") && bypassSystem.isInputStatusAcceptable()) {
                bypassSystem.setOutputIntoBypass();
            } else if (bypassAction.equals("DisableBypass")) {
                bypassSystem.setOutputOutOfBypass();
            } else {
                logger.warn("bypass action " +  bypassAction + " not processed");
            }
        }
    }

    /**
     * Add hidden inputs which hold values that are not being displayed to the user.
     * @param localeData LocaleData
     * @param page FormPage
     * @param upsCapabilities IUPSCapabilities
     */
    private void addHiddenInputs(LocaleData localeData, FormPage page, IUPSCapabilities upsCapabilities) {
        StringValue strValue = new StringValue();

        // Default to read only if upsCapabilities is null.
        strValue.setValue("true");
        // Editable is marked only when capabilities are known and report the setting as writable.
        if (upsCapabilities != null && !upsCapabilities.isOutputVoltageSettingReadonly()) {
            strValue.setValue("false");
        }

        this.createHiddenInputValue(page, kValueIdIsVoltageSettingReadOnly, strValue);

        // The same StringValue instance is reused after the read-only flag was handed to
        // createHiddenInputValue; its value is overwritten here, so whether the first hidden input
        // keeps "true"/"false" depends on createHiddenInputValue copying the value rather than
        // holding the reference.
        strValue.setValue(localeData, "DefaultBypassLimit");
        this.createHiddenInputValue(page, kValueIdDefaultBypassLimit, strValue);
    }
}
