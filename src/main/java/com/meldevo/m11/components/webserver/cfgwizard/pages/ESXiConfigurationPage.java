/*
 * Presents the wizard step where the user chooses how the ESXi host is set up. The choice is a
 * radio group with a standalone-host option (value 1) and a vCenter Server managed option (value
 * 2). setupLanguage fills the label, note, validation text, option captions and descriptions from
 * the web server bundle under the page prefix. setupForm only reads those fields and never loads
 * them, so they must already be set by setupLanguage; otherwise the radio group receives null
 * texts.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputRadio;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Representation of a page in the configuration wizard where the user chooses the ESXi configuration type.
 * Class ESXiConfigurationPage is part of the package com.meldevo.m11.components.webserver.cfgwizard.pages
 *
 */
public class ESXiConfigurationPage extends CfgWizardPage {
	private static final Logger logger = LogManager.getLogger(ESXiConfigurationPage.class);

	/**
	 * Local member field for the page name
	 */

	private static final String kESXIConfigurationPage = "ESXiConfiguration";
	
	@Override
	protected String getPageName() {
		return kESXIConfigurationPage;
	}

	/**
	 * The resource string keys for the text of the page
	 */
	private static final String kESXiConfigLabel = ".ESXiConfigLabel";
	private String theESXiConfigLabel;
	private static final String kESXiConfigNote = ".ESXiConfigNote";
	private String theESXiConfigNote;
	private static final String kESXiConfigValidation = ".ESXiConfigValidationNote";
	private String theESXiConfigValidation;
	private static final String kESXiConfigOption1 = ".ESXiConfigOption1";
	private String theESXiConfigOption1;
	private static final String kESXiConfigOption2 = ".ESXiConfigOption2";
	private String theESXiConfigOption2;
	private static final String kESXiConfigOption3 = ".ESXiConfigOption3";
	private String theESXiConfigOption3;

	private static final String kESXiConfigStandaloneImageDescription = ".StandaloneImageDescription";
	private String theESXiConfigStandaloneImageDescription;
	private static final String kESXiConfigvCenterServerManaged = ".vCenterServerManaged";
	private String theESXiConfigvCenterServerManaged;
	
	
	public ESXiConfigurationPage(ServiceManager sm) {
		super(sm);
	}

	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.ESXiConfiguration";
	}

	@Override
	protected Integer getHelpId() {
    	return ApcHelp.VMWARE_CONFIGURATION;
	}

	@Override
	protected void setupForm(Container bodyContainer, PageContext context) {
		// Radio buttons choosing between a standalone host and a vCenter Server managed setup
		
		WizardInputRadio setup = new WizardInputRadio("ESXIConfiguration", theESXiConfigLabel, theESXiConfigValidation, theESXiConfigNote);
		
		// Values 1 and 2 are the choices the form submits; each option gets its caption, an empty
		// string and a descriptive text.
		setup.addOption(1, theESXiConfigOption1, "", theESXiConfigStandaloneImageDescription);
		setup.addOption(2, theESXiConfigOption2, "", theESXiConfigvCenterServerManaged);
		
		bodyContainer.add(setup);
		thePage.add(createWaitDialog());
    }

	@Override
	/**
	 * Get the text that will be displayed on the page for this wizard behaviour
	 * @param theLocale
	 */
	protected void setupLanguage(Locale theLocale) {
		// The base setup runs first; then this page's texts are read from a bundle looked up for
		// the same locale.
		super.setupLanguage(theLocale);
		// Local bundle: unlike the certificate pages, this page keeps only the resolved strings,
		// not the bundle itself.
		ResourceBundleWrapper resources = Utils.getWebServerResourceBundle(theLocale);
		theESXiConfigLabel = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigLabel);
		theESXiConfigNote = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigNote);
		theESXiConfigValidation = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigValidation);
		theESXiConfigOption1 = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigOption1);
		theESXiConfigOption2 = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigOption2);
		theESXiConfigOption3 = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigOption3);
		
		theESXiConfigStandaloneImageDescription = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigStandaloneImageDescription);
		theESXiConfigvCenterServerManaged = Utils.getResourceString(resources, getI11nPrefix() + kESXiConfigvCenterServerManaged);
		
	}
}
