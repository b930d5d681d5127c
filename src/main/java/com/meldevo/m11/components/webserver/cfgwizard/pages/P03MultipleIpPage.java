/*
 * Builds the wizard page where the user picks one local IP address to register, shown as a
 * drop-down list. The list starts with an empty option, followed by one entry per address returned
 * by IPUtils.getLocalhostAddresses. setupLanguage fills the label, note and validation strings
 * from the web server resource bundle, and setupForm passes them to the select. The fields stay
 * null until setupLanguage has run.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputSelect;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.IPUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P03MultipleIpPage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(P03MultipleIpPage.class);

    private static final String kRegisterIpLabel = ".RegisterIpLabel";
    private String theRegisterIpLabel;

    private static final String kRegisterIpNote = ".RegisterIpNote";
    private String theRegisterIpNote;

    private static final String kRegisterIpValidation = ".RegisterIpValidationNote";
    private String theRegisterIpValidation;

    /**
     * Constructor.
     */
    public P03MultipleIpPage(final ServiceManager theServMgr) {
        super(theServMgr);
    }

    @Override
    protected String getPageName() {
        return "Select Ip";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.NETWORK_CONFIGURATION;
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P03MultipleIpPage";
    }

    @Override
    protected void setupForm(final Container container, final PageContext context) {
        // The select is named after Setting.RegisterIp, which is the same key P07ConfirmPage reads
        // from the session to show the chosen address.
        final WizardInputSelect nmcSelect = new WizardInputSelect(Setting.RegisterIp.toString(),
                theRegisterIpLabel, theRegisterIpValidation, theRegisterIpNote);

        // The blank entry comes first, so no address is chosen by default. On a host with no local
        // addresses it is the only option.
        nmcSelect.addOption("");

        for (final InetAddress l : IPUtils.getLocalhostAddresses()) {
            nmcSelect.addOption(l.getHostAddress());
        }

        container.add(nmcSelect);
        // The inherited previous button is enabled here so the user can step back from this page.
        prevBtn.setDisable(false);
        thePage.add(createWaitDialog());
    }

    @Override
    protected void setupLanguage(final Locale locale) {
        super.setupLanguage(locale);
        final ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
        // Each key is the page prefix plus a suffix, for example
        // "CfgWizard.P03MultipleIpPage.RegisterIpLabel".
        theRegisterIpLabel = Utils.getResourceString(rb, getI11nPrefix() + kRegisterIpLabel);
        theRegisterIpNote = Utils.getResourceString(rb, getI11nPrefix() + kRegisterIpNote);
        theRegisterIpValidation = Utils.getResourceString(rb, getI11nPrefix() + kRegisterIpValidation);
    }
}
