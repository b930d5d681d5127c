/*
 * Renders the virtual machine settings page. toHTML loads localized strings and queries the
 * virtualization manager for the host type (Hyper-V, ESXi, Nutanix AHV, managed host) and for
 * advanced shutdown mode. Those flags choose the stylesheets, scripts, header texts and help
 * topic. Settings content comes from a VMSettings value in the page context and is rendered by
 * VMSettingsHTMLHelper into a form posting to "/vmsettings" or "/individualvmsettings". Hidden
 * inputs carry the setup value and the open accordion index back with the submission. setIsGlobal
 * must be called before toHTML, because isGlobal steers both the form action and the host-map
 * library choice.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.VMSettingsHTMLHelper;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

public class OmahaVMSettingsPage implements HTML
{
    /**
     * Both the name and the element id of the hidden input that holds the open accordion panel
     * index; its value is read from the page context and echoed back.
     */
    public static final String PARAM_NAME_ACTIVE_ACCORDION = "activeAcc";
    /**
     * The error text comes from the "Shutdown." key group rather than "VMSettings.".
     */
    private static final String kVMSettingsError = "Shutdown.ErrorText";
    private static final String kVMSettingsHeader = "VMSettings.VMSettingsHeader";
    private static final String kSCVMMSettingsHeader = "VMSettings.SCVMMSettingsHeader";
    private static final String kVMSettingsSubHeader = "VMSettings.VMSettingsSubHeader";
    private static final String kSCVMMSettingsSubHeader = "VMSettings.SCVMMSettingsSubHeader";

    private static final String kApplyButton = "PCNS.ApplyButton";
    private static final String kResetButton = "PCNS.UndoButton";

    private static final String kWaitTitle = "PCNS.WaitTitle";
    private static final String kWaitText = "PCNS.WaitText";

    private String theVMSettingsErrorText;
    private String theVMSettingsHeaderText;
    private String theSCVMMSettingsHeaderText;
    private String theVMSettingsSubHeaderText;
    private String theSCVMMSettingsSubHeaderText;

    private String theApplyButtonText;
    private String theResetButtonText;

    private String theWaitTitle;
    private String theWaitText;

    /**
     * Defaults to true. true selects the "/vmsettings" action and, for a managed ESXi host in
     * advanced shutdown mode, leaves out the host-map libraries.
     */
    private boolean isGlobal = true;

    /** The link to services* */
    private ServiceManager services;

    /**
     * Instantiates a new omaha VM Settings page.
     *
     * @param sm
     *            - the service manager.
     */
    public OmahaVMSettingsPage(@NonNull final ServiceManager sm)
    {

        services = sm;
    }

    @Override
    public StringBuilder toHTML(final PageContext context)
    {
        setupLanguage(context.getLocale());
        ApcPage page = new ApcPage(services);

        // The host type and shutdown mode are queried afresh on each render, so a configuration
        // change shows on the next page load.
        boolean isHyperV = services.getVirtualConfigurationManager().isHyperV();
        boolean isESXi = services.getVirtualConfigurationManager().isESXi();
        boolean isSCVMM = services.getVirtualConfigurationManager().isManagedHost();
        boolean isAdvancedShutdown = services.getAdvancedSetupHelper().isAdvancedShutdownMode();
        boolean isNutanixHost = services.getVirtualConfigurationManager().isNutanixAHV();

        /*
         *  When is the hostmap libraries needed:
         *  1.  HyperV that are not managed by SCVMM
         *  2.  ESXi that are managed by a vcenter and are not globally enforcing
         *
         *  Else when is the libraries NOT necessary:
         *  1.  Monitor Mode (no virt manager function) ESXi
         *  2.  Monitor Mode (no virt manager function) Nutanix
         *  3.  ESXi managed by vcenter that are globally enforcing
         */
        boolean needHostMapLibraries =  (isHyperV && !isSCVMM) || (isESXi && isSCVMM && (!isAdvancedShutdown || !isGlobal));

        // Examples of needHostMapLibraries: unmanaged Hyper-V gives true; managed ESXi, advanced
        // mode, global gives false; the same host with isGlobal false gives true; unmanaged ESXi
        // and Nutanix give false.
        page.addStyleSheet("styles/form.css");

        // Host-map resources are added in three separate checks so each lands at a fixed spot: its
        // styles between form.css and vmsettings.css, jstree before the validation script, and
        // customtargethost.js last.
        if (needHostMapLibraries)
        {
            page.addStyleSheet("jstree/themes/default/style.min.css");
            page.addStyleSheet("styles/hostmap.css");
            
        }

        page.addStyleSheet("styles/vmsettings.css");

        if (needHostMapLibraries)
        {
            page.addScript("jstree/jstree.min.js");
        }
        page.addScript("scripts/jquery.validate.min.js");
        page.addScript("scripts/navigation.js");

        page.addScript("scripts/vmsettings.js");

        if (needHostMapLibraries)
        {
            page.addScript("scripts/customtargethost.js");
        }

        String localSettingsHeader = theVMSettingsHeaderText;
        String localSettingsSubHeader = theVMSettingsSubHeaderText;

        // Only SCVMM-managed Hyper-V swaps in the SCVMM header texts; a managed ESXi host keeps
        // the general VM header.
        if (isHyperV && isSCVMM)
        {
            localSettingsHeader = theSCVMMSettingsHeaderText;
            localSettingsSubHeader = theSCVMMSettingsSubHeaderText;
        }

        ApcSectionHeader header = new ApcSectionHeader(localSettingsHeader, localSettingsSubHeader);

        // ESXi is tested first, so its help topic wins if several flags are set. A host matching
        // none of the three types gets no help id.
        if (isESXi)
        {
            header.setHelpId(ApcHelp.VIRTUALIZATION_SETTINGS);
        }
        else if (isHyperV)
        {
            if (isSCVMM)
            {
                header.setHelpId(ApcHelp.SCVMM_CONFIGURATION_SCVMM_VIRTUALIZATION_SETTINGS);
            }
            else // Independent Hyper-V
            {
                header.setHelpId(ApcHelp.HYPER_V_VIRTUALIZATION_SETTINGS);
            }
        }
        else if (isNutanixHost)
        {
            header.setHelpId(ApcHelp.NUTANIX_VIRTUALIZATION_SETTINGS);
        }
        page.add(header);

        ApcForm form;
        if (isGlobal)
        {
            // Both branches use the same form name "shuttownsettings"; only the action path
            // differs.
            form = new ApcForm("shuttownsettings", "/vmsettings");
        }
        else
        {
            form = new ApcForm("shuttownsettings", "/individualvmsettings");
        }
        form.setId("vmsettingsform");
        page.add(form);

        // wait dialog
        Division div = new Division();
        div.setId("waitDialog");
        div.setCssClass("waitDialog");
        div.setTitle(theWaitTitle);
        div.add(new Text(theWaitText));
        page.add(div);

        // The error container is added to the form before any settings content, so it precedes the
        // fields in the markup.
        Division error = new Division();
        error.setId("errorcontainer");
        error.add(new Text(theVMSettingsErrorText));
        error.setCssClass("ui-state-error ui-corner-all");
        form.add(error);

        // Both values are null when absent from the context; a value of another type would fail
        // these casts with ClassCastException.
        VMSettings settings = (VMSettings) context.getValue("vm_settings");
        Integer setupParam = (Integer) context.getValue("setup");

        // Without settings, the form holds only the error container, the optional setup input, the
        // buttons and the accordion input.
        if (settings != null)
        {
            VMSettingsHTMLHelper helper = new VMSettingsHTMLHelper(context.getLocale(), services);
            // Hyper-V content goes into a "settingsDiv" wrapper built by createVMSettingsWaitHTML.
            // Other hosts render straight into the form and also receive the locale and
            // setupParam.
            if (isHyperV)
            {
                Division vmWait = new Division();
                vmWait.setId("settingsDiv");
                helper.createVMSettingsWaitHTML(vmWait, settings, false, isGlobal, isSCVMM);
                form.add(vmWait);
            }
            else
            {
                helper.createVMSettingsHTML(form, settings, false, false, isGlobal, false, context.getLocale(),
                        setupParam);
            }
        }

        // The setup value is echoed as a hidden field, so it is posted back with the form.
        if (setupParam != null)
        {
            addIPHiddenInput(form, setupParam);
        }

        // Buttons
        form.add(createButtonDiv("VMSettings"));

        // Accordion active parameter
        Input activeTabInput = new Input();
        activeTabInput.setName(PARAM_NAME_ACTIVE_ACCORDION);
        activeTabInput.setId(PARAM_NAME_ACTIVE_ACCORDION);
        activeTabInput.setType("hidden");
        String activeTabValue = (String) context.getValue(PARAM_NAME_ACTIVE_ACCORDION);
        // A missing value defaults to "0", the index of the first accordion panel.
        if (activeTabValue == null)
        {
            activeTabValue = "0";
        }
        activeTabInput.setValue(activeTabValue);
        form.add(activeTabInput);

        // The token is attached after all inputs are on the form.
        context.addFormToken(form);

        return page.toHTML(context);
    }

    /**
     * @param form
     *            - the form to add the input to
     * @param setupParam
     *            - the setup value
     */
    private void addIPHiddenInput(final Form form, final Integer setupParam)
    {
        // The caller only invokes this when setupParam is non-null, so toString cannot fail here.
        Input ip = new Input();
        ip.setName("setup");
        ip.setId("setup");
        ip.setValue(setupParam.toString());
        ip.setType("hidden");
        form.add(ip);
    }

    /**
     * Creates a button div
     * <p>
     * @param formName
     *            - form name
     * @return div
     */
    private HTML createButtonDiv(final String formName)
    {
        // Builds a submit button named "apply" and a reset button named after formName. For
        // "VMSettings", their ids are "applyVMSettings" and "resetVMSettings", and the reset
        // button is also named "resetVMSettings".
        Division buttonDiv = new Division();
        buttonDiv.setId("buttondiv");

        Input apply = new Input();
        apply.setName("apply");
        apply.setValue(theApplyButtonText);
        apply.setId("apply" + formName);
        apply.setType("submit");
        apply.setClassName("newbutton");
        buttonDiv.add(apply);

        Input cancel = new Input();
        cancel.setName("reset" + formName);
        cancel.setValue(theResetButtonText);
        cancel.setId("reset" + formName);
        cancel.setType("reset");
        cancel.setClassName("newbutton");
        buttonDiv.add(cancel);

        return buttonDiv;
    }

    /**
     * Setups the language.
     * <p>
     * @param locale
     *            the locale
     */
    private void setupLanguage(final Locale locale)
    {
        // All nine text fields are reloaded from the locale's bundle on every render, replacing
        // values from any earlier call.
        ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
        theVMSettingsHeaderText = Utils.getResourceString(rb, kVMSettingsHeader);
        theSCVMMSettingsHeaderText = Utils.getResourceString(rb, kSCVMMSettingsHeader);
        theVMSettingsSubHeaderText = Utils.getResourceString(rb, kVMSettingsSubHeader);
        theSCVMMSettingsSubHeaderText = Utils.getResourceString(rb, kSCVMMSettingsSubHeader);

        theVMSettingsErrorText = Utils.getResourceString(rb, kVMSettingsError);

        theApplyButtonText = Utils.getResourceString(rb, kApplyButton);
        theResetButtonText = Utils.getResourceString(rb, kResetButton);

        theWaitTitle = Utils.getResourceString(rb, kWaitTitle);
        theWaitText = Utils.getResourceString(rb, kWaitText);
    }

    /**
     * Sets the is global.
     *
     * @param newIsGlobal
     *            the new is global
     */
    public void setIsGlobal(final boolean newIsGlobal)
    {
        // Only affects toHTML calls made after this setter.
        isGlobal = newIsGlobal;
    }
}
