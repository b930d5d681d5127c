package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IOutputSystem;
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
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * UPS Power Configuration Servlet
 *
 * @brief Web page to allow UPS configuration
 */
public class Configure extends PCBEServlet {

    private static Logger logger = Logger.getLogger(Configure.class);

    /**
     * This is the agent status name checked to tell whether the UPS is already in bypass.
     */
    private static final String kUPS_BYPASS_STATE = "UPS_IN_BYPASS_STATE";

    private static final String FORM_NAME = "configureform";

    /**
     * The bypass select is named "new_" plus this name, and its hidden old value "old_" plus this
     * name.
     */
    private static final String kBypassControlName = "bypass_control";


    /**
     * @brief constructor, sets the context help page.
     */
    public Configure() {
        super();

        // The context help link is fixed for every request served by this servlet.
        setHelpPageURL("/contexthelp?page=DeviceModel.html#wp1049448");
    }

    /**
     * @brief called during servlet GET procedure.
     *
     * @param request the http servlet request object to associate
     * @param response the http servlet response object to associate
     * @param parms a Hashtable containing the key / value pair sent
     *              with the servlet request.
     * @param loc a locale data object netting the content of a
     *            resources bundle file depending on the browser preferences.
     */
    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response,
                         Hashtable<String, String[]> parms,
                         LocaleData loc) throws ServletException, IOException {

        // Read status to see if UPS is ready
        IUPSStatus upsStatus = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);

        // If the UPS is not communicating, the request is sent to the shared error page with the
        // commslost flag, and no form is built.
        if (!upsStatus.isCommunicationEstablished()) {
            request.setAttribute("commslost", true);
            RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
            dispatcher.forward(request, response);
            return;
        }

        // create the form page for this request
        //
        // short name:      UPS.UPSSettings
        // form name:       configureform
        // subtitle:        null
        IOutputSystem outputSystem = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
        IUPSCapabilities upsCapabilities = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
        IBypassSystem bypassSystem = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
        IUserInterfaceSystem userInterfaceSystem =
            (IUserInterfaceSystem) DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
        IUPSSystem upsSystem = (IUPSSystem) DataModelRegistry.getDataModel(IUPSSystem.class);

        // The form posts to /upspowersettings. doPost also redirects there, so a reload after
        // Apply shows fresh values.
        FormPage page = new FormPage(loc,
                                     "UPS.UPSSettings",
                                     FORM_NAME,
                                     null,
                                     "/upspowersettings",
                                     "UPS.UPSSettings");
        // get/add Banner and Menus and set to the page.
        page.setBanner(getBanner(request, loc));
        page.setMenus(getMenus(loc));

        getOutputVoltageSelection(loc, page, outputSystem);

        // Bypass limit fields are added only when the UPS supports configuring them. When they are
        // absent, the post skips them because their new_value_ parameters are missing.
        if (bypassSystem.isBypassLimitConfigurationSupported()) {
            getUpperBypassLimit(loc, page, bypassSystem);
            getLowerBypassLimit(loc, page, bypassSystem);
        }

        getHighTransferVoltage(loc, page, outputSystem);
        getLowTransferVoltage(loc, page, outputSystem);
        getSensitivity(loc, page, outputSystem);

        getModelName(loc, page, upsSystem);
        getAudibleAlarm(loc, page, userInterfaceSystem);

        // Do not show the PCBE Controls UPS option if not supported
        if (upsCapabilities.isMenuReadOnlyPermanentSupported()) {
            getPcbeControlUps(loc, page, userInterfaceSystem, upsCapabilities);
        }

        getUpsOutputLoadThresholdSelection(loc, page);
        getInternalTempExceeded(loc, page);
        getInternalTempWarning(loc, page);

        // The status and control rows are shown only with software bypass support. doPost checks
        // the same capability before acting.
        if (bypassSystem.isSoftwareBypassCommandSupported()) {
            addBypassStatusLVP(loc, page, bypassSystem);
            addBypassControlLVP(loc, page, bypassSystem, upsStatus);
        }

        // These hidden inputs are used by the javascript on the page
        addHiddenInputs(loc, page, upsCapabilities);

        // LCD Readonly Warning Resources
        page.addAttribute("resLCDReadOnlyTitle", loc.getProperty("LCDReadOnlyWarningTitle"));
        page.addAttribute("resLCDReadOnlyText1", loc.getProperty("LCDReadOnlyWarning1"));
        page.addAttribute("resLCDReadOnlyText2", loc.getProperty("LCDReadOnlyWarning2"));
        page.addAttribute("resLCDReadOnlyText3", loc.getProperty("LCDReadOnlyWarning3"));
        page.addAttribute("resYesButtonText", loc.getProperty("Yes"));
        page.addAttribute("resNoButtonText", loc.getProperty("No"));

        // add Apply button
        Button b = new Button(loc, "apply", "ButtonApply");
        page.getButtons().add(b);

        // add attributes to be used in form page JSP display
        request.setAttribute("page", page);
        request.setAttribute("localeData", loc);

        // Page-specific Javascript
        page.addScriptSource("/js/upssettings.js");

        // set a new form token in the session
        setFormToken(request);

        // display the form page
        RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/formpage.jsp");
        dispatcher.forward(request, response);
    }

    /**
     * @brief called during servlet POST procedure.
     *
     * @param request the http servlet request object to associate
     * @param response the http servlet response object to associate
     * @param parms a Hashtable containing the key / value pair sent
     *              with the servlet request.
     * @param loc a locale data object netting the content of a
     *            resources bundle file depending on the browser preferences.
     */
    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable<String, String[]> parms,
                          LocaleData loc) throws ServletException, IOException {

        IUPSStatus upsStatus = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
        // This is the same communication check as in doGet. Nothing is written to the UPS when the
        // link is down.
        if (!upsStatus.isCommunicationEstablished()) {
            request.setAttribute("commslost", true);
            RequestDispatcher dispatcher = request.getRequestDispatcher("/error");
            dispatcher.forward(request, response);
            return;
        }

        // check the form token
        if (!verifyFormToken(request)) {
            // if the form token is not okay, return an Unauthorized (401) response.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            try {

                IUPSCapabilities upsCapabilities =
                    (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);

                // call systems to update datamodel.
                IOutputSystem outputSystem =
                    (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
                IBypassSystem bypassSystem =
                    (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
                IBatterySystem batterySystem =
                    (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);
                IUserInterfaceSystem uiSystem =
                    (IUserInterfaceSystem) DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
                IUPSSystem upsSystem =
                    (IUPSSystem) DataModelRegistry.getDataModel(IUPSSystem.class);

                String val;

                // extract values from the parameter Hashtable, updating if a new
                // value is present
                if (parms.get("new_value_SupportedOutputVoltage") != null) {
                    val = WebServerUtils.getNewValue(parms, "value_SupportedOutputVoltage");
                    if (null != val) {
                        try {
                            outputSystem.setOutputVoltageSettingByValueName(val);
                        } catch (DataModelException e) {
                            logger.error(String.format(
                                    "outputSystem.setOutputVoltageSettingByValueName(%s) failed", val));
                        }
                    }
                }
                if (parms.get("new_value_UpperBypassLimit") != null) {
                    val = WebServerUtils.getNewValue(parms, "value_UpperBypassLimit");
                    if (null != val) {
                        try {
                            // A non-numeric value throws NumberFormatException. Only
                            // DataModelException is caught here, so bad input falls through to the
                            // outer catch, ends the whole post, and skips every later setting.
                            bypassSystem.setUpperAcceptableVoltage(new Integer(val));
                        } catch (DataModelException e) {
                            logger.error(String.format(
                                    "bypassSystem.setUpperAcceptableVoltage(%s) failed", val));
                        }
                    }
                }
                if (parms.get("new_value_LowerBypassLimit") != null) {
                    val = WebServerUtils.getNewValue(parms, "value_LowerBypassLimit");
                    if (null != val) {
                        try {
                            bypassSystem.setLowerAcceptableVoltage(new Integer(val));
                        } catch (DataModelException e) {
                            logger.error(String.format(
                                    "bypassSystem.setLowerAcceptableVoltage(%s) failed", val));
                        }
                    }
                }

                // Pull bypass value from parms based on bypass being supported
                if (bypassSystem.isSoftwareBypassCommandSupported()) {
                    logger.debug("UPS Software Bypass Command Supported: Processing Bypass Action.");
                    processBypassAction(parms, bypassSystem);
                } else {
                    logger.debug("UPS Software Bypass Command NOT Supported.");
                }

                val = WebServerUtils.getNewValue(parms, "value_HighTransferVoltage");
                if (null != val) {
                    try {
                        outputSystem.setUpperAcceptableVoltage(new Integer(val));
                    } catch (DataModelException e) {
                        logger.error(String.format(
                                "outputSystem.setUpperAcceptableVoltage(%s) failed", val));
                    }
                }
                val = WebServerUtils.getNewValue(parms, "value_LowTransferVoltage");
                if (null != val) {
                    try {
                        outputSystem.setLowerAcceptableVoltage(new Integer(val));
                    } catch (DataModelException e) {
                        logger.error(String.format(
                                "outputSystem.setLowerAcceptableVoltage(%s) failed", val));
                    }
                }
                val = WebServerUtils.getNewValue(parms, "value_SupportedSensitivitySettings");
                if (null != val) {
                    try {
                        outputSystem.setSensitivitySettingByValueName(val);
                    } catch (DataModelException e) {
                        logger.error(String.format("(%s) failed", val));
                    }
                }
                val = WebServerUtils.getNewValue(parms, "value_ModelName");
                if (null != val) {
                    // The name is written with no exception handling. A failure aborts the
                    // remaining settings.
                    upsSystem.setName(val);
                }
                val = WebServerUtils.getNewValue(parms, "value_AudibleAlarm");
                if (null != val) {
                    try {
                        uiSystem.setAudibleAlarmSettingByValueName(val);
                    } catch (DataModelException e) {
                        logger.error(String.format(
                                "userInterfaceSystem.setAudibleAlarmSettingByValueName(%s) failed", val));
                    }
                }

                // Only process the PCBE Controls UPS option if it is supported
                if (upsCapabilities.isMenuReadOnlyPermanentSupported()) {
                    val = WebServerUtils.getNewValue(parms, "value_PcbeControlsUps");
                    if (null != val) {
                        try {
                            // The submitted value is not compared with the current setting; its
                            // presence alone flips the setting. This only works if the page sends
                            // this parameter only when the user changed the choice. If the value
                            // were always posted, every Apply would toggle the setting.
                            uiSystem.toggleMenuReadOnlyPermanentSetting();
                        } catch (DataModelException e) {
                            logger.error(String.format(
                                    "Setting LCD Readonly value(%s) failed", val));
                        }

                        // Wait 2 seconds after toggling the setting
                        Thread.sleep(2000);
                    }
                }

                val = WebServerUtils.getNewValue(parms, "value_LastBatteryReplacementDate");
                if (null != val) {
                    // The trailing 1 is passed straight to the date-picker conversion along with
                    // the page's resource locale. The same locale must be used when the date field
                    // is rendered, or the parse will not match.
                    Date d = WebServerUtils.convertDatePickerDateToJavaDate(val,
                                                                            loc.getResourcesLocale(),
                                                                            1);
                    try {
                        batterySystem.setLastBatteryReplacementDate(d);
                    } catch (DataModelException e) {
                        logger.error(String.format(
                                "batterySystem.setLastBatteryReplacementDate(%s) failed", val));
                    }
                }

                val = WebServerUtils.getNewValue(parms, "value_UpsOutputLoadThreshold");
                if (null != val) {
                    // This has no DataModelException handler. Any exception here, such as a
                    // non-numeric value, aborts the remaining settings and surfaces as a
                    // ServletException.
                    outputSystem.setOutputLoadThreshold(Integer.valueOf(val));
                }

                val = WebServerUtils.getNewValue(parms, "value_InternalTempExceeded");
                if (null != val) {
                    // The threshold is posted as text and parsed as a float. It is shown on the
                    // page as the integer part of the current value.
                    batterySystem.setInternalTempExceededThreshold(Float.valueOf(val));
                }

                val = WebServerUtils.getNewValue(parms, "value_InternalTempWarning");
                if (null != val) {
                    batterySystem.setInternalTempWarningThreshold(Float.valueOf(val));
                }

                // Pause before redirecting back to the page
                try {
                    // This pause gives the UPS time to apply the writes before the redirect
                    // re-reads the settings. An interrupt here is swallowed, so the redirect still
                    // happens, just sooner.
                    Thread.sleep(2500);
                } catch (InterruptedException exception) {}

                // redirect back to the configure page
                response.sendRedirect(response.encodeRedirectURL("/upspowersettings"));
            } catch (Exception e) {
                // catch exceptions, log them as error and send it
                // to the error page
                logger.error("Exception during page processing, diverting to error page: " + e);
                // Any failure while applying settings ends with this ServletException. Settings
                // written before the failure stay applied, and there is no redirect.
                throw new ServletException(e);
            }
        }
    }

    /**
     * @brief Add the form elements used to display the "Output Voltage Selection"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getOutputVoltageSelection(LocaleData loc,
                                           FormPage page,
                                           IOutputSystem outputSystem) {
        // set up the label-value pair for the "Output Voltage Selection"
        ArrayList valueList = null;
        String currentOutputVoltageSetting = null;

        try {
            valueList = outputSystem.getSupportedOutputVoltageSettingsValueNames();
            currentOutputVoltageSetting = outputSystem.getOutputVoltageSettingValueName();
        } catch (Exception e) {
            logger.error("Problem getting Output Voltage Selection data: " + e);
        }

        // If the read above failed, the list and current setting are null, and the field is still
        // added.
        LabelValuePair lvp = createLabelSelectValuePair(loc,
                                                        "new_value_SupportedOutputVoltage",
                                                        "OutputVoltage",
                                                        "Volts",
                                                        valueList,
                                                        currentOutputVoltageSetting,
                                                        true);

        // Allow htmlform.jsp to display a heading above this field
        lvp.setSubHeader(loc, "UPSPowerSettingsHeader");

        page.getLabelValuePairs().add(lvp);

        // supplement the label-value pair with the hidden input field
        // which sends the old value to the web service.
        createHiddenInputValue(page, "old_value_SupportedOutputVoltage",
                               (Value) lvp.getValues().get(0));
    }

    /**
     * @brief Add the form elements used to display the "Upper Bypass Limit"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getUpperBypassLimit(LocaleData loc, FormPage page, IBypassSystem bypassSystem) {

        // set up the label-value pair for the "Upper Bypass Limit" setting
        Integer currentUpperBypassLimit = null;
        String upperAcceptableVoltageUnits = null;
        Double upperAcceptableVoltageMin = null;
        Double upperAcceptableVoltageMax = null;

        try {
            upperAcceptableVoltageMin = bypassSystem.getUpperAcceptableVoltageMin();
            upperAcceptableVoltageMax = bypassSystem.getUpperAcceptableVoltageMax();
            upperAcceptableVoltageUnits = bypassSystem.getUpperAcceptableVoltageUnits();
            currentUpperBypassLimit = bypassSystem.getUpperAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting upper bypass limit data: " + e);
        }

        // The field is added only when the current value, units and both limits were all read. Any
        // failure hides it.
        if ((currentUpperBypassLimit != null)
        &&  (upperAcceptableVoltageUnits != null)
        &&  (upperAcceptableVoltageMin != null)
        &&  (upperAcceptableVoltageMax != null)) {

            // Max is passed before min, in that argument order. The Double limits are truncated to
            // int, so 264.9 becomes 264.
            LabelValuePair lvp = createLabelPositiveIntegerInputValuePair(
                  loc, "new_value_UpperBypassLimit", "UpperBypassLimit",
                  upperAcceptableVoltageUnits, currentUpperBypassLimit,
                  false, upperAcceptableVoltageMax.intValue(),
                  upperAcceptableVoltageMin.intValue());

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_UpperBypassLimit",(Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the "Lower Bypass Limit"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getLowerBypassLimit(LocaleData loc, FormPage page, IBypassSystem bypassSystem) {

        // set up the label-value pair for the "Lower Bypass Limit" setting
        Integer currentLowerLimit = null;
        String lowerAcceptableVoltageUnits = null;
        Double lowerAcceptableVoltageMin = null;
        Double lowerAcceptableVoltageMax = null;

        try {
            lowerAcceptableVoltageMin = bypassSystem.getLowerAcceptableVoltageMin();
            lowerAcceptableVoltageMax = bypassSystem.getLowerAcceptableVoltageMax();
            lowerAcceptableVoltageUnits = bypassSystem.getLowerAcceptableVoltageUnits();
            currentLowerLimit = bypassSystem.getLowerAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting lower bypass limit data: " + e);
        }

        if ((currentLowerLimit != null)
        &&  (lowerAcceptableVoltageUnits != null)
        &&  (lowerAcceptableVoltageMin != null)
        &&  (lowerAcceptableVoltageMax != null)) {

            LabelValuePair lvp = createLabelPositiveIntegerInputValuePair(
                  loc, "new_value_LowerBypassLimit", "LowerBypassLimit",
                  lowerAcceptableVoltageUnits, currentLowerLimit, false,
                  lowerAcceptableVoltageMax.intValue(),
                  lowerAcceptableVoltageMin.intValue());

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_LowerBypassLimit",(Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the "High Transfer Voltage"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getHighTransferVoltage(LocaleData loc, FormPage page, IOutputSystem outputSystem) {

        // set up the label-value pair for the "High Transfer Voltage" setting
        Integer upperAcceptableVoltage = null;
        String upperAcceptableVoltageUnits = null;
        Double upperAcceptableVoltageMin = null;
        Double upperAcceptableVoltageMax = null;

        try {
            upperAcceptableVoltageMin = outputSystem.getUpperAcceptableVoltageMin();
            upperAcceptableVoltageMax = outputSystem.getUpperAcceptableVoltageMax();
            upperAcceptableVoltageUnits = outputSystem.getUpperAcceptableVoltageUnits();
            upperAcceptableVoltage = outputSystem.getUpperAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting high transfer voltage data: " + e);
        }

        if ((upperAcceptableVoltage != null)
        &&  (upperAcceptableVoltageUnits != null)
        &&  (upperAcceptableVoltageMin != null)
        &&  (upperAcceptableVoltageMax != null)) {

            LabelValuePair lvp = createLabelPositiveIntegerInputValuePair(loc,
                                                             "new_value_HighTransferVoltage",
                                                             "HighTransferVoltage",
                                                             upperAcceptableVoltageUnits,
                                                             upperAcceptableVoltage,
                                                             false,
                                                             upperAcceptableVoltageMax.intValue(),
                                                             upperAcceptableVoltageMin.intValue());


            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_HighTransferVoltage",(Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the "Low Transfer Voltage"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getLowTransferVoltage(LocaleData loc,
                                       FormPage page,
                                       IOutputSystem outputSystem) {

        // set up the label-value pair for the "Low Transfer Voltage" setting
        Integer lowerAcceptableVoltage = null;
        String lowerAcceptableVoltageUnits = null;
        Double lowerAcceptableVoltageMin = null;
        Double lowerAcceptableVoltageMax = null;

        try {
            lowerAcceptableVoltageMin =
                outputSystem.getLowerAcceptableVoltageMin();
            lowerAcceptableVoltageMax =
                outputSystem.getLowerAcceptableVoltageMax();
            lowerAcceptableVoltageUnits =
                outputSystem.getLowerAcceptableVoltageUnits();
            lowerAcceptableVoltage = outputSystem.getLowerAcceptableVoltage();
        } catch (Exception e) {
            logger.error("Problem getting low transfer voltage data: " + e);
        }

        if ((lowerAcceptableVoltage != null)
        &&  (lowerAcceptableVoltageUnits != null)
        &&  (lowerAcceptableVoltageMin  != null)
        &&  (lowerAcceptableVoltageMax  != null)) {

            LabelValuePair lvp = createLabelPositiveIntegerInputValuePair(loc,
                                                          "new_value_LowTransferVoltage",
                                                          "LowTransferVoltage",
                                                          lowerAcceptableVoltageUnits,
                                                          lowerAcceptableVoltage,
                                                          false,
                                                          lowerAcceptableVoltageMax.intValue(),
                                                          lowerAcceptableVoltageMin.intValue());

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_LowTransferVoltage",(Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the "Sensitivity"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getSensitivity(LocaleData loc,
                                FormPage page,
                                IOutputSystem outputSystem) {

        // set up the label-value pair for the "Sensitivity" setting
        ArrayList valueList = null;
        String currentSensitivitySetting = null;

        try {
            valueList = outputSystem.getSupportedSensitivitySettingsValueNames();

            /* getSelectedSensitivitySettingValueName() may return null; in that case
             * try once more after a second
             */
            currentSensitivitySetting = outputSystem.getSelectedSensitivitySettingValueName();

            // The retry is only tried when there is a list to select from. It waits 1 second,
            // which delays the whole GET, and runs once.
            if ((currentSensitivitySetting == null) && (valueList != null)) {
                /* second attempt */
                logger.info("SensitivitySetting value not found, retrying...");
                Thread.sleep(1000);
                currentSensitivitySetting = outputSystem.getSelectedSensitivitySettingValueName();
            }
        } catch (Exception e) {
            logger.error("Problem getting Sensitivity Setting Selection data: " + e);
        }

        LabelValuePair lvp = null;
        boolean isLabelToBeTranslated = false;
        // When the setting still cannot be read, "Normal" is preselected. The old-value hidden
        // field then also holds "Normal", so the page sees no change unless the user picks another
        // option.
        if (currentSensitivitySetting == null && valueList != null) {
            // No current setting could be read, so preselect "Normal"
            logger.info("Setting SensitivitySetting value to Normal");
            lvp = createLabelSelectValuePair(loc,
                                             "new_value_SupportedSensitivitySettings",
                                             "new_value_SupportedSensitivitySettings",
                                             "PowerQSensitivity",
                                             null,
                                             "Normal",
                                             valueList,
                                             "Normal",
                                             true, isLabelToBeTranslated);
        } else {
            lvp = createLabelSelectValuePair(loc,
                            "new_value_SupportedSensitivitySettings",
                            "new_value_SupportedSensitivitySettings",
                            "PowerQSensitivity",
                            null,
                            "Normal",
                            valueList,
                            currentSensitivitySetting,
                            true, isLabelToBeTranslated);
        }

        page.getLabelValuePairs().add(lvp);

        // supplement the label-value pair with the hidden input field
        // which sends the old value to the web service.
        createHiddenInputValue(page, "old_value_SupportedSensitivitySettings",
                               (Value) lvp.getValues().get(0));
    }

    /**
     * @brief Add the form elements used to display the "Model Name"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getModelName(LocaleData loc, FormPage page, IUPSSystem upsSystem) {
        String name = upsSystem.getName();
        Integer maxNameLength = upsSystem.getNameMax();
        // The name is only shown when both the name and its maximum length are known. The input is
        // limited to US-ASCII characters of that length.
        if ((name != null) && (maxNameLength != null)) {
            LabelValuePair lvp =
                createLabelUSASCIIInputValuePair(loc,
                                                 "new_value_ModelName",
                                                 maxNameLength,
                                                 "ModelName",
                                                 null,
                                                 name,
                                                 false);

            // Allow htmlform.jsp to display a heading above the Model Name field
            lvp.setSubHeader(loc, "GeneralSettingsSubHeader");

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_ModelName", (Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the "Audible Alarm Settings"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getAudibleAlarm(LocaleData loc,
                  FormPage page,
                  IUserInterfaceSystem userInterfaceSystem) {
        // set up the label-value pair for the "Audible Alarm Settings"
        ArrayList valueList = null;
        String currentAudibleAlarmSetting = null;

        try {
            valueList =
                userInterfaceSystem.getAudibleAlarmSettingValueNames();
            currentAudibleAlarmSetting =
                userInterfaceSystem.getSelectedAudibleAlarmSettingValueName();
        } catch (Exception e) {
            logger.error("Problem getting Audible Alarm Setting Selection data: " + e);
        }

        // The alarm field is shown only when both the options and the current choice were read.
        if ((valueList != null) && (currentAudibleAlarmSetting != null)) {
            LabelValuePair lvp =
                createLabelSelectValuePair(loc,
                               "new_value_AudibleAlarm",
                               "AudibleAlarm",
                               null,
                               valueList,
                               currentAudibleAlarmSetting,
                               true);

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_AudibleAlarm",(Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the "Pcbe Controls"
     *        section of the form, and their default values.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getPcbeControlUps(LocaleData loc,
                                   FormPage page,
                                   IUserInterfaceSystem userInterfaceSystem,
                                   IUPSCapabilities upsCapabilities) {
        //
        // set up the label-value pair for the "Pcbe Controls" setting
        //
        ArrayList valueList = new ArrayList();
        String currentPcbeControlUpsSetting = null;
        valueList.add("Yes");
        valueList.add("No");
        try {
            // Only the Yes and No values are offered, mapped from the boolean permanent read-only
            // setting.
            currentPcbeControlUpsSetting =
                userInterfaceSystem.getMenuReadOnlyPermanentSetting()?"Yes":"No";
        } catch (Exception e) {
            logger.error("Problem getting Menu Read Only data: " + e);
        }

        // If the setting cannot be read, the field is omitted and no toggle can be posted.
        if (currentPcbeControlUpsSetting != null) {
            LabelValuePair lvp = createLabelSelectValuePair(loc,
                    "new_value_PcbeControlsUps",
                    "PcbeControlsUps",
                    null,
                    valueList,
                    currentPcbeControlUpsSetting,
                    true);

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_PcbeControlsUps",
                               (Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Create an option for each threshold and set the default
     *        based on the current threshold.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getUpsOutputLoadThresholdSelection(LocaleData loc,
                                                     FormPage page) {
        ArrayList options = new ArrayList();
        Integer threshhold = null;
        int min = 0;
        int max = 0;
        int inc = 0;

        IOutputSystem outSystem =
            (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);

        if (outSystem != null) {
            threshhold = outSystem.getUpsOutputLoadThreshold();
        }

        // When no threshold can be read, the field and its hidden old value are both omitted. The
        // post then has no value for this setting.
        if (threshhold != null) {
            Integer currentThreshhold = threshhold;

            // Get the minimum setting limit.
            try {
                // The range and step come from locale properties, falling back to 20, 100 and 5.
                // For example, 20..100 in steps of 5 gives 17 options. A step of 0 or less would
                // never end the loop below.
                min = new Integer(loc.getProperty("OutputLoadThreshold.Min"));
            } catch (NumberFormatException nfe) {
                logger.error("Problem parsing Min value read from " +
                             "property files: '" + min + "'. Defaulting to 20");
                min = 20;
            }

            // Get the maximum setting limit.
            try {
                max = new Integer(loc.getProperty("OutputLoadThreshold.Max"));
            } catch (NumberFormatException nfe) {
                logger.error("Problem parsing Min value read from " +
                             "property files: '" + max + "'. Defaulting to 100");
                max = 100;
            }

            // Get the step interval.
            try {
                inc = new Integer(loc.getProperty("OutputLoadThreshold.Step"));
            } catch (NumberFormatException nfe) {
                logger.error("Problem parsing Min value read from " +
                             "property files: '" + inc + "'. Defaulting to 5");
                inc = 5;
            }

            // Populate the threshold options.
            for (int i = min; i <= max; i += inc) {
                options.add(String.valueOf(i));
            }

            LabelValuePair lvp =
                createLabelSelectValuePair(loc,
                               "new_value_UpsOutputLoadThreshold",
                               "OutputLoadThreshold",
                               "OutputLoadThreshold.Units",
                               options,
                               String.valueOf(currentThreshhold.intValue()),
                               false);

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_UpsOutputLoadThreshold",
                                   (Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the Internal Exceeded
     *        Temperature threshold, and its default value.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getInternalTempExceeded(LocaleData loc, FormPage page) {
        Float upsInternalTempExceeded = null;
        Integer min = null;
        Integer max = null;

        IBatterySystem batSystem =
            (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);

        if (batSystem != null) {
            upsInternalTempExceeded = batSystem.getInternalTempExceededThreshold();
        }

        // Min and max come from the shared InternalTempThreshold properties. Only when parsing
        // fails do the fallbacks differ: 20 to 80 here, and 15 to 75 for the warning threshold.
        if (upsInternalTempExceeded != null) {
            // Get the minimum setting limit.
            try {
                min = new Integer(loc.getProperty("InternalTempThreshold.Min"));
            } catch (NumberFormatException nfe) {
                logger.error("Problem parsing Min value read from " +
                             "property files: '" + min + "'. Defaulting to 20");
                min = new Integer(20);
            }

            // Get the maximum setting limit.
            try {
                max = new Integer(loc.getProperty("InternalTempThreshold.Max"));
            } catch (NumberFormatException nfe) {
                logger.error("Problem parsing Min value read from " +
                             "property files: '" + max + "'. Defaulting to 80");
                max = new Integer(80);
            }

            LabelValuePair lvp =
                createLabelPositiveIntegerInputValuePair(loc,
                          "new_value_InternalTempExceeded",
                          "InternalTempThreshold",
                          "InternalTempThreshold.Units",
                          new Integer(upsInternalTempExceeded.intValue()),
                          false,
                          max,
                          min);

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_InternalTempExceeded",
                                   (Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the Internal Warning
     *        Temperature threshold, and its default value.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void getInternalTempWarning(LocaleData loc, FormPage page) {
        Float upsInternalTempWarning = null;
        Integer min = null;
        Integer max = null;

        IBatterySystem batSystem =
            (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);

        if (batSystem != null) {
            upsInternalTempWarning = batSystem.getInternalTempWarningThreshold();
        }

        if (upsInternalTempWarning != null) {
            // Get the minimum setting limit.
            try {
                // This reads the same property keys as the exceeded threshold, so both fields
                // share one range unless parsing fails.
                min = new Integer(loc.getProperty("InternalTempThreshold.Min"));
            } catch (NumberFormatException nfe) {
                logger.error("Problem parsing Min value read from " +
                             "property files: '" + min + "'. Defaulting to 15");
                min = new Integer(15);
            }

            // Get the maximum setting limit.
            try {
                max = new Integer(loc.getProperty("InternalTempThreshold.Max"));
            } catch (NumberFormatException nfe) {
                logger.error("Problem parsing Min value read from " +
                             "property files: '" + max + "'. Defaulting to 75");
                max = new Integer(75);
            }

            LabelValuePair lvp =
                createLabelPositiveIntegerInputValuePair(loc,
                          "new_value_InternalTempWarning",
                          "InternalTempWarningThreshold",
                          "InternalTempWarningThreshold.Units",
                          new Integer(upsInternalTempWarning.intValue()),
                          false,
                          max,
                          min);

            page.getLabelValuePairs().add(lvp);

            // supplement the label-value pair with the hidden input field
            // which sends the old value to the web service.
            createHiddenInputValue(page, "old_value_InternalTempWarning",
                                   (Value) lvp.getValues().get(0));
        }
    }

    /**
     * @brief Add the form elements used to display the UPS Bypass Status necessary
     *        to construct the "Bypass Status" label:value pair - which is a
     *        label:StringValue pair.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void addBypassStatusLVP(final LocaleData loc,
                                    final FormPage page,
                                    final IBypassSystem bypassSystem) {

        final String TRANSLATED_IF_RESOURCE_BUNDLE_ENTRY = "MainsInputStatus";
        final String LOC_STRING_KEY = "MainsInputStatus";

        String localizedBypassStatusString = getBypassInputStatusMessage(loc, bypassSystem);
        StringValue msg = new StringValue(TRANSLATED_IF_RESOURCE_BUNDLE_ENTRY);
        // The message is trimmed here, so a null status message would throw at this point.
        msg.setValue(localizedBypassStatusString.trim());

        LabelValuePair lvp = new LabelValuePair(loc, LOC_STRING_KEY, true, "value_InputStatus");
        lvp.getValues().add(msg);
        lvp.setSubHeader(loc, "BypassSubHeader");
        page.getLabelValuePairs().add(lvp);
    }

    /**
     * @brief Add the form elements used to display the UPS Bypass Control necessary
     *        to construct the "Select Bypass Action" label:value pair - which is a
     *        label:SelectValue pair.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void addBypassControlLVP(final LocaleData loc,
                                    final FormPage page,
                                    final IBypassSystem bypassSystem,
                                    final IUPSStatus upsStatus) {

        final String LOC_STRING_KEY = "SelectBypassAction";

        // This is reported at debug level and the control row is skipped.
        if (bypassSystem == null) {
            // Unexpected - report error and return.
            logger.debug("addBypassControlLVP() - null passed in.");
            return;
        }

        // Only one bypass action is offered, chosen from the bypass state read at page build time.
        // The list is "None" plus either Enable or Disable. It is never both, so the form cannot
        // ask to enter bypass while the UPS already reports being in it.
        final boolean upsInBypassState = upsStatus.isInAgentHsmStatus(kUPS_BYPASS_STATE);

        SelectValue sv = new SelectValue("new_" + kBypassControlName);
        // Index 0 is the "None" option added just below. Submitting the form unchanged therefore
        // sends no bypass action.
        sv.setSelectedIndex(0); // Initially none will be selected

        // Enable the "None" option
        sv.getOptionList().add(new SelectOption(loc,
                                                "Diagnostic.value.none",
                                                "Diagnostic.value.none"));
        // Allow UPS placed in bypass mode if allowed
        if (!upsInBypassState) {
            sv.getOptionList().add(new SelectOption(loc, "EnableBypass", "EnableBypass"));
        } else {
            // UPS is already in bypass - only allow it to be taken out of bypass
            sv.getOptionList().add(new SelectOption(loc, "DisableBypass", "DisableBypass"));
        }

        // The field name passed here is value_SelectBypassAction, while the select inside is named
        // "new_bypass_control".
        LabelValuePair lvp = new LabelValuePair(loc, "value_SelectBypassAction", LOC_STRING_KEY);
        lvp.getValues().add(sv);

        // add the label/value pair to the list for display
        page.getLabelValuePairs().add(lvp);

        // supplement the label-value pair with the hidden input field
        // which sends the old value to the web service.
        createHiddenInputValue(page, "old_" + kBypassControlName, (Value) lvp.getValues().get(0));
    }


    /**
     * @brief Determine the UPS Bypass input status text.
     *
     * @return Text describing the UPS Bypass Input status.
     *
     */
    private String getBypassInputStatusMessage(final LocaleData loc,
                                               final IBypassSystem bypassSystem) {

        String unknownTestResultMsg = loc.getProperty("Diagnostic.UnknownTestResult");

        // When the bypass system is null, the localized unknown-result text is returned instead of
        // the input status.
        if (bypassSystem == null) {
            logger.debug("getBypassInputStatusMessage() - bypass system is null");
            return unknownTestResultMsg;
        }

        return constructTestResultString(loc, bypassSystem.getInputStatus());
    }


    /**
     * @brief Convert the input status set (Integers) into
     *        Localized text (Strings). The Strings are appended
     *        together and returned.
     *
     * @param testResultSet - a set of test result code Integers.
     *
     * @return String - containing Localized text appended together.
     *
     */
    private String constructTestResultString(final LocaleData loc,
                                             final Set<Integer> testResultSet) {
        // For a null or empty set, the resource key itself is returned, not its localized text.
        String testResultData = "Diagnostic.UnknownTestResult";
        if ((testResultSet != null) && (testResultSet.size() > 0)) {
            // The capacity is only a starting size. The builder grows as the localized texts are
            // appended.
            final StringBuilder resultBuffer = new StringBuilder(testResultSet.size());
            for (final Integer t : testResultSet) {
                final String code = loc.getProperty("Input.status." + t);
                // Codes without an "Input.status." entry are skipped. If none match, the result is
                // empty.
                if (code != null)
                    resultBuffer.append(code).append(", ");
            }
            // Each part ends in ", ". Trimming and then dropping the last comma turns "A, B, "
            // into "A, B".
            testResultData = resultBuffer.toString().trim(); // remove trailing spaces
            if (testResultData.endsWith(",")) {
                testResultData = testResultData.substring(0, (testResultData.length() - 1));  //remove final comma
            }
        }

        return testResultData;
    }


    /**
     * @brief When the bypassControl value is set: read the value from the
     *        parameters and apply the selected action to the bypass-system.
     *
     * @param parms - the original HTTP request parameters. Only the value
     *                matching the desired "name" parameter is read and used.
     * @param bypassSystem - used to set the selected bypass system control.
     *
     */
    private void processBypassAction(Hashtable<String, String[]> parms,
                                     IBypassSystem bypassSystem) {

        // This null check is defensive. The caller only reaches this method after calling a method
        // on bypassSystem.
        if (bypassSystem == null) {
            logger.info("processBypassAction() - null passed in");
            return;
        }

        // The name read here is the bare control name, so the new value is taken from that request
        // parameter. The "new_" and "old_" prefixed names built when the page is drawn are not
        // read here. Any value other than "EnableBypass" or "DisableBypass", including the "None"
        // option, does nothing.
        final String val = WebServerUtils.getNewValue(parms, kBypassControlName);
        if (val != null) {
            logger.debug("Bypass action selected = " + val);
            if (val.equals("EnableBypass")) {
                // Enable only takes effect when the bypass input status is acceptable. Otherwise
                // the request is ignored without any message, and the page just reloads after the
                // pause.
                if (bypassSystem.isInputStatusAcceptable()) {
                    bypassSystem.setOutputIntoBypass();
                }
            } else if (val.equals("DisableBypass")) {
                bypassSystem.setOutputOutOfBypass();
            }
        }
    }


    /**
     * @brief Add the hidden elements used to supply the IsOutputSelectionReadOnly
     *        and DefaultBypassLimit to the javascript for validation.
     *
     * @param loc the LocaleData object (resource) to be displayed
     * @param page the FormPage object used to display a web page.
     */
    private void addHiddenInputs(LocaleData loc,
                                 FormPage page,
                                 IUPSCapabilities upsCapabilities) {

        // Add hidden entry showing if OUTPUT_VOLTAGE_SETTING is read only
        StringValue isVoltageSettingReadonly = new StringValue();
        // Read-only is the default and is cleared only when capabilities exist and report the
        // setting as writable.
        isVoltageSettingReadonly.setValue("true");
        if (upsCapabilities != null) {
            if (!upsCapabilities.isOutputVoltageSettingReadonly()) {
                isVoltageSettingReadonly.setValue("false");
            }
        }
        createHiddenInputValue(page, "value_IsVoltageSettingReadOnly", isVoltageSettingReadonly);

        // Add hidden entry showing default BypassLimit
        isVoltageSettingReadonly.setValue(loc, "DefaultBypassLimit");
        createHiddenInputValue(page, "value_DefaultBypassLimit", isVoltageSettingReadonly);
    }
}
