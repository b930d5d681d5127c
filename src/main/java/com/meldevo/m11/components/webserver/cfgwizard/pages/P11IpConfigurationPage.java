/*
 * Builds the wizard page that asks which IP protocol to use for the UPS network configuration.
 * setupForm adds a note holding the localized label, then a spacer, then a radio input named after
 * Setting.UpsNetworkConfig. The input offers option 1 when the host has local IPv4 addresses and
 * option 2 when it has local IPv6 addresses. The texts come from setupLanguage.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputRadio;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionNote;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.IPUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P11IpConfigurationPage extends CfgWizardPage {

	private static final Logger logger = LogManager.getLogger(P11IpConfigurationPage.class);
	private static final String kNetworkConfigLabel = ".NetworkConfigLabel";
	/**
	 * The localized fields are filled by setupLanguage and read by setupForm when the note and
	 * radio options are built.
	 */
	private String theNetworkConfigLabel;

	private static final String kNetworkConfigNote = ".NetworkConfigNote";
	private String theNetworkConfigNote;

	private static final String kNetworkConfigValidation = ".NetworkConfigValidationNote";
	private String theNetworkConfigValidation;

	private static final String kNetworkConfigOption1 = ".NetworkConfigOption1";
	private String theNetworkConfigOption1;

	private static final String kNetworkConfigOption2 = ".NetworkConfigOption2";
	private String theNetworkConfigOption2;

	public P11IpConfigurationPage(ServiceManager serviceManager) {
		super(serviceManager);
	}

	@Override
	protected String getPageName() {
		return "Select Network Configuration";
	}

	@Override
	protected Integer getHelpId() {
		return ApcHelp.NETWORK_CONFIGURATION;
	}

	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.P11IpConfigurationPage";
	}

	@Override
	protected void setupForm(Container container, PageContext pageContext) {

		ApcSection section = new ApcSection();

		// Set the page description.

		ApcSectionNote apcNote = new ApcSectionNote(theNetworkConfigLabel);
		apcNote.setVisible(true);
		// The inline style removes the note's border, so the label reads as a page description
		// rather than a boxed note.
		apcNote.setStyle("border: 0;");

		section.add(apcNote, null);

		section.addSpacer();

		// Offer IPv4 and/or IPv6 depending on the local addresses available
		WizardInputRadio radioInput = new WizardInputRadio(Setting.UpsNetworkConfig.toString(), "",
				theNetworkConfigValidation, theNetworkConfigNote);

		// Each address set decides its own option. A dual-stack host gets both options. If both
		// sets are null or empty, the radio input has no options at all.
		Set<?> setV6 = IPUtils.getLocalhostIPv6Addresses();
		Set<?> setV4 = IPUtils.getLocalhostAddresses();
		if (setV4 != null && !setV4.isEmpty()) {
			// The first argument tells the options apart: 1 stands for IPv4 and 2 for IPv6, with
			// the localized texts as their labels.
			radioInput.addOption(1, theNetworkConfigOption1, "", "");
		}
		if (setV6 != null && !setV6.isEmpty()) {
			radioInput.addOption(2, theNetworkConfigOption2, "", "");
		}

		section.add(radioInput, null);

		container.add(section);
		thePage.add(createWaitDialog());
	}

	@Override
	protected void setupLanguage(Locale locale) {
		super.setupLanguage(locale);
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);

		// Each key is the page prefix plus a suffix. For example, kNetworkConfigOption1 gives
		// "CfgWizard.P11IpConfigurationPage.NetworkConfigOption1".
		theNetworkConfigLabel = Utils.getResourceString(rb, getI11nPrefix() + kNetworkConfigLabel);
		theNetworkConfigNote = Utils.getResourceString(rb, getI11nPrefix() + kNetworkConfigNote);
		theNetworkConfigValidation = Utils.getResourceString(rb, getI11nPrefix() + kNetworkConfigValidation);
		theNetworkConfigOption1 = Utils.getResourceString(rb, getI11nPrefix() + kNetworkConfigOption1);
		theNetworkConfigOption2 = Utils.getResourceString(rb, getI11nPrefix() + kNetworkConfigOption2);
	}

}
