/*
 * Builds the wizard page where the user picks an IPv6 unicast address from the host's own
 * addresses and enters a multicast address. setupLanguage loads the localized strings into
 * instance fields, and setupForm then reads those fields while adding the header, a spacer, an
 * address select, a multicast checkbox and a multicast text input to the form. The controls appear
 * in the same order as the add calls, so moving a call moves its control. setupLanguage has to run
 * before setupForm, or the labels handed to the controls are still null.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInput;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputCheckbox;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputSelect;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.IPUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each k constant is a key suffix that setupLanguage appends to the "CfgWizard.P12MultipleIpPage"
 * prefix. The matching the-field holds the looked-up text for the locale being served, so the
 * texts are kept per instance rather than shared.
 */
public class P12MultipleIpPage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(P12MultipleIpPage.class);

    private static final String kRegisterIpv6Label = ".RegisterIpv6Label";
    private String theRegisterIpv6Label;

    private static final String kRegisterIpv6Note = ".RegisterIpv6Note";
    private String theRegisterIpv6Note;

    private static final String kRegisterIpv6Validation = ".RegisterIpv6ValidationNote";
    private String theRegisterIpv6Validation;

    private static final String kUnicastLabel = ".UnicastLabel";
    private String theUnicastLabel;

    private static final String kUnicastNote = ".UnicastNote";
    private String theUnicastNote;

    private static final String kUnicastValidation = ".UnicastValidationNote";
    private String theUnicastValidation;

    private static final String kMulticastLabel = ".MulticastLabel";
    private String theMulticastLabel;

    private static final String kMulticastNote = ".MulticastNote";
    private String theMulticastNote;

    private static final String kMulticastValidation = ".MulticastValidationNote";
    private String theMulticastValidation;

    private static final String kNetworkConfigOption3 = ".NetworkConfigOption3";
    private String theNetworkConfigOption3;

    private static final String kNetworkConfigOption4 = ".NetworkConfigOption4";
    private String theNetworkConfigOption4;

    private static final String kUnicastTooltip = ".UnicastTooltip";
    private String theUnicastTooltip;

    private static final String kMulticastTooltip = ".MulticastTooltip";
    private String theMulticastTooltip;


    public P12MultipleIpPage(ServiceManager theServices) {
        super(theServices);
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P12MultipleIpPage";
    }

    @Override
    protected String getPageName() {
        return "Select IpConfiguration";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.NETWORK_CONFIGURATION;
    }

    @Override
    protected void setupForm(Container theForm, PageContext pageContext) {
        final ApcSection unicastIPv6Section = new ApcSection();
        final ApcSection multicastIPv6Section = new ApcSection();

        final ApcSection sectionSpacer = new ApcSection();

        // The spacer section holds only a spacer; it goes between the header and the address
        // controls.
        sectionSpacer.addSpacer();

        Division ipv6Header = new Division();
        ipv6Header.setCssClass("SectionHeaderSubTitle");
        // The header text comes from the field loaded by setupLanguage; Java leaves that field
        // null until that call runs.
        ipv6Header.add(new Text(theRegisterIpv6Label));
        theForm.add(ipv6Header);

        theForm.add(sectionSpacer);

        // IPv6 section
        Division ipv6Section = new Division();
        ipv6Section.setId("IPv6");

        // Unicast options
        WizardInputSelect manualUnicast = new WizardInputSelect(Setting.UnicastAddress.toString(), theUnicastLabel, theUnicastValidation,
                theUnicastTooltip);
        // The empty first option lets the select start with no address chosen. The loop then adds
        // the textual form from getHostAddress for each local IPv6 address, so a host with two
        // IPv6 addresses gives three options.
        manualUnicast.addOption("");
        for (InetAddress inetAddr : IPUtils.getLocalhostIPv6Addresses()) {
            manualUnicast.addOption(inetAddr.getHostAddress());
        }
        theForm.add(manualUnicast);

        theForm.add(unicastIPv6Section);

        // multicast options
        WizardInputCheckbox multicastAddress = new WizardInputCheckbox("multicast", theNetworkConfigOption4, "","");
        theForm.add(multicastAddress);

        theForm.add(multicastIPv6Section);

        WizardInput wizardInput = new WizardInput(Setting.MulticastAddress.toString(), theMulticastLabel, theMulticastValidation,
                theMulticastTooltip);
        theForm.add(wizardInput);

        // Nothing is added to the "IPv6" division, so it reaches the form carrying only its id.
        theForm.add(ipv6Section);

        // The wait dialog is attached to the page itself, not to the form.
        thePage.add(createWaitDialog());
    }

    @Override
    protected void setupLanguage(Locale locale) {
        // The superclass's language setup runs first. Each field is then read from the web-server
        // resource bundle under the page prefix plus its suffix, for example
        // "CfgWizard.P12MultipleIpPage" + ".UnicastLabel".
        super.setupLanguage(locale);
        ResourceBundleWrapper res = Utils.getWebServerResourceBundle(locale);
        theRegisterIpv6Label = Utils.getResourceString(res, getI11nPrefix() + kRegisterIpv6Label);
        theRegisterIpv6Note = Utils.getResourceString(res, getI11nPrefix() + kRegisterIpv6Note);
        theRegisterIpv6Validation = Utils.getResourceString(res, getI11nPrefix() + kRegisterIpv6Validation);
        theUnicastLabel = Utils.getResourceString(res, getI11nPrefix() + kUnicastLabel);
        theUnicastNote = Utils.getResourceString(res, getI11nPrefix() + kUnicastNote);
        theUnicastValidation = Utils.getResourceString(res, getI11nPrefix() + kUnicastValidation);
        theMulticastLabel = Utils.getResourceString(res, getI11nPrefix() + kMulticastLabel);
        theMulticastNote = Utils.getResourceString(res, getI11nPrefix() + kMulticastNote);
        theMulticastValidation = Utils.getResourceString(res, getI11nPrefix() + kMulticastValidation);
        theNetworkConfigOption3 = Utils.getResourceString(res, getI11nPrefix() + kNetworkConfigOption3);
        theNetworkConfigOption4 = Utils.getResourceString(res, getI11nPrefix() + kNetworkConfigOption4);
        theUnicastTooltip = Utils.getResourceString(res, getI11nPrefix() + kUnicastTooltip);
        theMulticastTooltip = Utils.getResourceString(res, getI11nPrefix() + kMulticastTooltip);
    }
}
