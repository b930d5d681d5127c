/*
 * Builds the web page that shows one network management card's details and, when an outlet group
 * list is present, a form for its outlet groups. toHTML first loads localized strings into
 * instance fields and takes the card from the session. The section builders then read those fields
 * and the nmc field, so both must be set before any section method runs. The details section shows
 * host name, IP address, model, configuration mode, an optional group name and a link to the
 * card's own interface. The outlet section adds an error banner, the outlet table, apply and reset
 * buttons, a hidden IP input and a form token.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.pages.tables.IpOutletTable;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Vector;

import lombok.NonNull;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rendering writes the localized strings and nmc into instance fields, so these fields hold state
 * for the current call of toHTML only.
 */
public class OmahaNMCDetailsPage implements HTML {

    // Logger for this class
    private static final Logger logger = LogManager.getLogger(OmahaNMCDetailsPage.class);

    /**
     * Context value key; when nothing is stored under it, displayOutletConfigSection returns
     * before adding anything.
     */
    public static final String VALUE_OUTLET_GROUP_LIST = "OutletGroupList";

    /**
     * Control character that getModelName replaces with a space in every model name it returns.
     */
    private static final char CTRL_A = (char)0x01;

    /*
     *  ResourceBundle keys
     */
    private static final String kUPSUnknownModelId = "Menu.UPS.UnknownModel";
    /**
     * Resource bundle keys, resolved into the text fields below by setupLanguage for the request's
     * locale.
     */
    private static final String kNMCHeader = "UPSConfiguration.NMCHeader";
    private static final String kNMCSubHeader = "UPSConfiguration.NMCSubHeader";
    private static final String kHostName = "UPSConfiguration.HostName";
    private static final String kIPAddress = "UPSConfiguration.IPAddress";
    private static final String kModelName = "UPSConfiguration.ModelName";
    private static final String kNMCInterface = "UPSConfiguration.NMCInterface";
    private static final String kLaunch = "UPSConfiguration.Launch";
    private static final String kUPSConfiguration = "UPSConfiguration.UPSConfiguration";
    private static final String kOutletHeader = "UPSConfiguration.OutletHeader";
    private static final String kOutletSubHeader = "UPSConfiguration.OutletSubHeader";
    private static final String kOutletRegError = "Configure.OutletRegistrationError";
    private static final String kOutletOffError = "Configure.OutletOffError";
    private static final String kApplyButton = "PCNS.ApplyButton";
    private static final String kResetButton = "PCNS.UndoButton";
    private static final String kWaitTitle = "PCNS.WaitTitle";
    private static final String kWaitText = "PCNS.WaitText";
    private static final String kCfgSingle = "CfgWizard.P04UpsLayoutPage.UpsConfigOption1";
    private static final String CfgRedundant = "CfgWizard.P04UpsLayoutPage.UpsConfigOption2";
    private static final String kCfgParallel = "CfgWizard.P04UpsLayoutPage.UpsConfigOption3";
    private static final String kCfgAdvanced = "CfgWizard.P04UpsLayoutPage.UpsConfigOption4";
    private static final String kUPSGroupName = "UPSConfiguration.UPSGroupName";

    /*
     *  I18N language strings
     */
    private String theUPSUnknownModelText;
    /**
     * Filled by setupLanguage at the start of each toHTML call and null before the first call.
     */
    private String theNMCHeaderText;
    private String theNMCSubHeaderText;
    private String theHostNameText;
    private String theIPAddressText;
    private String theModelNameText;
    private String theNMCInterfaceText;
    private String theLaunchText;
    private String theUpsConfigurationText;
    private String theUpsGroupNameText;
    private String theOutletHeaderText;
    private String theOutletSubHeaderText;
    private String theOutletRegErrorText;
    private String theOutletOffErrorText;
    private String theApplyButtonText;
    private String theResetButtonText;
    private String theWaitTitle;
    private String theWaitText;

    private String theCfgSingleText;
    private String theCfgRedundantText;
    private String theCfgParallelText;
    private String theCfgAdvancedText;

    /**
     * Set from the session on each render, and dereferenced by every helper except createButtonDiv
     * and getProtocol/getPortNumber, so those helpers run only after toHTML has found it non-null.
     */
    private NMC nmc = null;

    //  ServiceManager mainly used to get the appropriate language strings based on the current
    //  locale, but also used to retrieve ups configuration information.
    private ServiceManager services;

    public OmahaNMCDetailsPage(@NonNull ServiceManager sm) {
        this.services = sm;
    }

    /*
     * @see com.meldevo.m11.components.webserver.html.HTML#toHTML(com.meldevo.m11.components.webserver.html.PageContext)
     */
    public StringBuilder toHTML(PageContext context) {
        // Pick up the NMC data from the session and remove it so that it is not persisted there.

        setupLanguage(context.getLocale());
        // The NMC is read and then removed from the session, so it is valid for one render only. A
        // reload without a fresh "nmc_data" attribute leaves nmc null, and the NMC sections are
        // then left out of the page.
        nmc = (NMC)context.getSession().getAttribute("nmc_data");
        // The attribute is removed before any page element is built, so it is gone even if
        // rendering later fails.
        context.getSession().removeAttribute("nmc_data");

        ApcPage apcPage = new ApcPage(services);
        apcPage.addStyleSheet("styles/form.css");
        apcPage.addStyleSheet("styles/upsconfig.css");
        apcPage.addScript("scripts/navigation.js");
        apcPage.addScript("scripts/upsconfig.js");

        // The wait dialog is added whether or not a card is present, using the localized title and
        // text.
        Division division = new Division();
        division.setCssClass("waitDialog");
        division.setId("waitDialog");
        division.setTitle(theWaitTitle);
        division.add(new Text(theWaitText));
        apcPage.add(division);

        if (nmc != null) {
            displayNMCDetailsSection(context, apcPage);
            displayOutletConfigSection(context, apcPage);
        }

        return apcPage.toHTML(context);
    }

    /**
     *  displayNMCDetailsSection
     *
     * @param context
     * @param apcPage HTML page in which section is to be created.
     */
    private void displayNMCDetailsSection(PageContext context, ApcPage apcPage) {
        String theModelName;
        Division div;
        Division ldiv;
        Span span;

        // Get the model name
        theModelName = getModelName(context, nmc);

        // Add Section Information
        ApcSectionHeader apcSectionHeader = new ApcSectionHeader(theNMCHeaderText, theNMCSubHeaderText);
        // Links this header to the card-settings help topic.
        apcSectionHeader.setHelpId(ApcHelp.NMC_SETTINGS);
        apcPage.add(apcSectionHeader);

        // Create a division for this section
        div = new Division();
        div.setId("nmcdiv");
        div.setCssClass("formdiv");
        apcPage.add(div);

        // Create the nmc hostname section
        if (nmc.getHostName() != null) {
            ldiv = new Division();
            ldiv.setCssClass("labelvaluediv");
            span = new Span(theHostNameText);
            span.setCssClass("label");
            ldiv.add(span);
            span = new Span(nmc.getFqdn() != null ? nmc.getFqdn() : nmc.getHostName());
            span.setCssClass("value");
            ldiv.add(span);
            div.add(ldiv);
        }

        // Create the nmc ipaddress section
        ldiv = new Division();
        ldiv.setCssClass("labelvaluediv");
        span = new Span(theIPAddressText);
        span.setCssClass("label");
        ldiv.add(span);
        // The IP address row is added unconditionally.
        span = new Span(nmc.getIPAddress());
        span.setCssClass("value");
        ldiv.add(span);
        div.add(ldiv);

        // Create the model name section
        ldiv = new Division();
        ldiv.setCssClass("labelvaluediv");
        span = new Span(theModelNameText);
        span.setCssClass("label");
        ldiv.add(span);
        span = new Span(theModelName);
        span.setCssClass("value");
        ldiv.add(span);
        div.add(ldiv);

        // Map the ups configuration mode to its display text
        String upsConfig = services.getVirtualConfigurationManager().getUPSConfigMode();
        // Only these four exact lowercase values are translated; any other value, such as
        // "custom", is shown as it came from the manager.
        if ("single".equals(upsConfig))
            upsConfig = theCfgSingleText;
        else if ("redundant".equals(upsConfig))
            upsConfig = theCfgRedundantText;
        else if ("parallel".equals(upsConfig))
            upsConfig = theCfgParallelText;
        else if ("advanced".equals(upsConfig))
            upsConfig = theCfgAdvancedText;

        // Create the ups configuration name section
        ldiv = new Division();
        ldiv.setCssClass("labelvaluediv");
        span = new Span(theUpsConfigurationText);
        span.setCssClass("label");
        ldiv.add(span);
        span = new Span(upsConfig);
        span.setCssClass("value");
        ldiv.add(span);
        div.add(ldiv);

        //add a div to display the UPS group name, only for advanced mode

        if ("advanced".equalsIgnoreCase(services.getVirtualConfigurationManager().getUPSConfigMode()))
        {
            String nmcGroupName = (String)context.getValue("NMCGroupName");
            if (nmcGroupName != null && nmcGroupName.length() > 0)
            {
                ldiv = new Division();
                ldiv.setCssClass("labelvaluediv");
                span = new Span(theUpsGroupNameText);
                span.setCssClass("label");
                ldiv.add(span);
                // The group name comes from the context and is HTML-escaped before display; an
                // empty or missing name skips the row.
                span = new Span(StringEscapeUtils.escapeHtml4(nmcGroupName));
                span.setCssClass("value");
                ldiv.add(span);
                div.add(ldiv);
            }
        }
        // Create the NMC interface section
        ldiv = new Division();
        ldiv.setCssClass("labelvaluediv");
        span = new Span(theNMCInterfaceText);
        span.setCssClass("label");
        ldiv.add(span);
        // getNMCHref supplies the link target; the launch text, id and button style are added
        // here.
        Anchor acc = getNMCHref(context);
        acc.add(new Text(theLaunchText));
        acc.setId("nmcbutton");
        acc.setCssClass("newbutton");
        span = new Span();
        span.add(acc);
        span.setCssClass("value");
        ldiv.add(span);
        div.add(ldiv);
    }

    /**
     *  displayOutletConfigSection
     *
     * @param context
     * @param apcPage HTML page in which section is to be created.
     */
    private void displayOutletConfigSection(PageContext context, ApcPage apcPage) {
        // Only shown when an outlet group list is available.
        if (context.getValue(VALUE_OUTLET_GROUP_LIST) == null)
            return;

        // Add Section Information
        ApcSectionHeader apcSectionHeader = new ApcSectionHeader(theOutletHeaderText, theOutletSubHeaderText);
        apcSectionHeader.setHelpId(ApcHelp.OUTLET_GROUP_REGISTRATION);
        apcPage.add(apcSectionHeader);

        // Any error banner is placed between the section header and the form.
        displayOutletRegistrationError(context, apcPage);

        // The form is posted to "/upsconfig" under the name "outletconfig".
        ApcForm form = new ApcForm("outletconfig", "/upsconfig");
        apcPage.add(form);

        IpOutletTable tbl = new IpOutletTable(context.getLocale());
        form.add(tbl);

        // The "OutletConfig" suffix yields button ids applyOutletConfig and resetOutletConfig.
        HTML buttonDiv = createButtonDiv("OutletConfig");
        form.add(buttonDiv);

        // Add the IP address of the NMC card as a hidden input.
        addIPHiddenInput(form, nmc.getIPAddress());

        // The token is attached after all of the form's inputs have been added.
        context.addFormToken(form);
    }

    /**
     * createButtonDiv Creates button div with same name for reset/apply button as the tab.
     *
     * @param tab
     * @return the button DIV
     */
    private HTML createButtonDiv(String tab) {
        Division div;
        Input input;

        // Create the div main button div container
        div = new Division();
        div.setId("buttondiv");

        // Create the apply button
        input = new Input();
        // The apply button's name stays "apply" for every tab, while the reset button's name and
        // both ids carry the tab suffix.
        input.setName("apply");
        input.setValue(theApplyButtonText);
        input.setId("apply" + tab);
        input.setType("submit");
        input.setClassName("newbutton");
        div.add(input);

        // Create the reset button
        input = new Input();
        input.setName("reset" + tab);
        input.setValue(theResetButtonText);
        input.setId("reset" + tab);
        // A reset-type input restores the form's initial values in the browser without submitting.
        input.setType("reset");
        input.setClassName("newbutton");
        div.add(input);

        return div;
    }

    /**
     * addIPHiddenInput
     *
     * @param form
     * @param ipAddr
     */
    private void addIPHiddenInput(Form form, String ipAddr) {
        Input input = new Input();
        input.setName("nmcip");
        input.setValue(ipAddr);
        input.setType("hidden");
        form.add(input);
    }

    /**
     *  displayOutletRegistrationError
     */
    private void displayOutletRegistrationError(PageContext context, ApcPage apcPage) {
        Division div = new Division();
        div.setId("outlet_reg_error");
        div.setCssClass("ui-state-error ui-corner-all");
        // At most one banner appears: a registration error takes precedence, and the outlet-off
        // message is shown only when no registration error is recorded and isCurrentOutletOn
        // returns false.
        if (context.hasValue("OutletRegistrationError")) {
            div.add(new Text(theOutletRegErrorText));
            apcPage.add(div);
        } else if (!isCurrentOutletOn(context)) {
            div.add(new Text(theOutletOffErrorText));
            apcPage.add(div);
        }
    }

    /**
     *  isCurrentOutletOn
     *
     * @param context
     * @return false if any selected outlet group is off (state 0)
     */
    private boolean isCurrentOutletOn(PageContext context) {
        boolean on = true;

        // Unselected groups are ignored, and an empty group list leaves the result true; the loop
        // stops at the first selected group whose state is 0.
        for (OutletGroup outletGroup : nmc.getOutletGroups()) {
            if (outletGroup.isSelected()) {
                if (outletGroup.getState().intValue() == 0) {
                    on = false;
                    break;
                }
            }
        }

        return on;
    }

    /*
     *  Use the hostname if available. If not fallback to IP address.
     *  Get the NMC IP IPV4/IPV6
     */
    private Anchor getNMCHref(PageContext context) {
        // The FQDN is preferred; the raw IP address is used only when no FQDN is known.
        String hostAddress = nmc.getFqdn() != null ? nmc.getFqdn() : nmc.getIPAddress();
        Integer port = getPortNumber(context);

        // Determine if IPV6 address
        boolean ipV6Address = (nmc.getFqdn() == null) && (nmc.getIPAddress().indexOf(":") >= 0);

        StringBuffer nmcURL = new StringBuffer();
        nmcURL.append(getProtocol(context));
        nmcURL.append("://");
        if (ipV6Address) nmcURL.append("[");    // IP V6 requires []
        nmcURL.append(hostAddress);             // IPv4 or name (or IPv6 without [ ]
        if (ipV6Address) nmcURL.append("]");
        // With no port found, the URL carries none and the browser uses the scheme's default port.
        if (port != null) {
            nmcURL.append(":");
            nmcURL.append(port);
        }

        Anchor acc = new Anchor();
        acc.setHypertextReference(nmcURL.toString());
        // The card's interface opens in a new browser window or tab.
        acc.setTarget("_blank");

        return acc;
    }

    /*
     *  getIPAddressIndex
     */
    private Integer getIPAddressIndex(PageContext context, NMC nmc) {
        int index = 0;
        Vector<?> ipAddrList = Utils.getIPAddresses(context);
        if (ipAddrList != null) {
            for (InetAddress ipAddress : (Vector<InetAddress>)ipAddrList) {
                String ip = ipAddress.getHostAddress();
                if (nmc.getIPAddress().equals(ip)) {
                    return index;
                }
                ++index;
            }
        }

        return -1;
    }

    /**
     *  getModelName
     */
    private String getModelName(PageContext context, NMC nmc) {
        String modelName = theUPSUnknownModelText;
        Vector<?> vector;
        Object objVal;

        String upsConfiguration = services.getVirtualConfigurationManager().getUPSConfigMode();
        // A single-UPS setup reads the one ModelName value; every other mode indexes ModelNameList
        // by the card's position in the IP address list.
        if ("single".equals(upsConfiguration)) {
            // Single UPS: use the ModelName object.
            objVal = context.get(Identification.ModelName.getObjectId());
            if (objVal == null)
                modelName = theUPSUnknownModelText;
            else
                modelName = (String)objVal;
        } else {
            // Otherwise look up the model name by the NMC's position in the IP address list.
            int ipIndex = getIPAddressIndex(context, nmc);
            objVal = context.get(Identification.ModelNameList.getObjectId());
            // The unknown-model text remains when the list is missing, the card is not found, or
            // the index is past the end, for example index 1 in a one-element list.
            if ((objVal != null) && (ipIndex != -1)) {
                vector = (Vector<?>)objVal;
                if (vector.size() > ipIndex) {
                    modelName = vector.get(ipIndex).toString();
                    // toString on a stored null entry can yield the string "null", which is
                    // treated the same as no model.
                    if ((modelName == null) || modelName.equals("null")) {
                        modelName = theUPSUnknownModelText;
                    }
                }
            }
        }

        // Applied on every path, including the unknown-model text.
        modelName = modelName.replace(CTRL_A, ' ');
        return modelName;
    }

    /**
     *  getProtocol
     */
    private String getProtocol(PageContext context) {
        String protocol;

        // Falls back to "http" when the context has no protocol value.
        protocol = (String)context.get(TCPIPCommunication.Protocol.getObjectId());
        if (protocol == null) {
            protocol = "http";
        }
        return protocol;
    }

    /**
     *  getPortNumber
     */
    private Integer getPortNumber(PageContext context) {
        Integer number = null;

        Object obj = context.get(TCPIPCommunication.DataRequestPort.getObjectId());
        // The port may be stored as a Vector, whose first element is used and which gives null
        // when empty, or as a single value cast directly to Integer.
        if (obj instanceof Vector<?>) {
            if (((Vector<?>)obj).size() > 0) {
                number = (Integer)((Vector<?>)obj).elementAt(0);
            }
        } else {
            number = (Integer)obj;
        }

        return number;
    }

    /**
     *  setupLanguage
     *
     * @param locale
     */
    private void setupLanguage(Locale locale) {
        // Every text field read by the section builders is set here, so this must run before any
        // of them on each render.
        ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
        theUPSUnknownModelText = Utils.getResourceString(rb, kUPSUnknownModelId);
        theNMCHeaderText = Utils.getResourceString(rb, kNMCHeader);
        theNMCSubHeaderText = Utils.getResourceString(rb, kNMCSubHeader);
        theHostNameText = Utils.getResourceString(rb, kHostName);
        theIPAddressText = Utils.getResourceString(rb, kIPAddress);
        theModelNameText = Utils.getResourceString(rb, kModelName);
        theNMCInterfaceText = Utils.getResourceString(rb, kNMCInterface);
        theLaunchText = Utils.getResourceString(rb, kLaunch);
        theUpsConfigurationText = Utils.getResourceString(rb, kUPSConfiguration);
        theOutletHeaderText = Utils.getResourceString(rb, kOutletHeader);
        theOutletSubHeaderText = Utils.getResourceString(rb, kOutletSubHeader);
        theOutletRegErrorText = Utils.getResourceString(rb, kOutletRegError);
        theOutletOffErrorText = Utils.getResourceString(rb, kOutletOffError);
        theApplyButtonText = Utils.getResourceString(rb, kApplyButton);
        theResetButtonText = Utils.getResourceString(rb, kResetButton);
        theWaitTitle = Utils.getResourceString(rb, kWaitTitle);
        theWaitText = Utils.getResourceString(rb, kWaitText);
        theUpsGroupNameText = Utils.getResourceString(rb, kUPSGroupName);
        theCfgSingleText = Utils.getResourceString(rb, kCfgSingle);
        theCfgRedundantText = Utils.getResourceString(rb, CfgRedundant);
        theCfgParallelText = Utils.getResourceString(rb, kCfgParallel);
        theCfgAdvancedText = Utils.getResourceString(rb, kCfgAdvanced);
    }
}
