/*
 * Configuration wizard page for the CEIP choice: it shows a message, a label and a checkbox named
 * CEIPEnabled, pre-checked from the analytics service. setupForm builds the form from the texts
 * that setupLanguage loads, so setupLanguage has to run first. The page name, text key prefix and
 * help id are supplied to the base class through the overridden getters.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CEIPPage extends CfgWizardPage
{

	private static final Logger logger = LogManager.getLogger(CEIPPage.class);

	private static final String kCEIPMsg = ".CEIPMessage";
	private static final String kEnableCEIPLabel = ".EnableCEIPLabel";

	private String theCEIPMsg;
	private String theEnableCEIPLabel;

	public CEIPPage(ServiceManager services)
	{
		super(services);
	}

	protected String getPageName()
	{
		return "CEIP";
	}

	protected String getI11nPrefix()
	{
		return "CfgWizard.CEIPPage";
	}

	protected Integer getHelpId()
	{
		return ApcHelp.CEIP;
	}

	@Override
	protected void setupForm(Container form, PageContext context)
	{
		logger.debug("setupForm() - start");

		Division ceip = new Division();
		ceip.setId("CEIP");

		Division msgDiv = new Division();
		msgDiv.add(new Text(theCEIPMsg));
		ceip.add(msgDiv);

		Division ceipEnabledLabel = new Division();
		ceipEnabledLabel.add(new Text(theEnableCEIPLabel));
		ceip.add(ceipEnabledLabel);

		Input ceipEnabledValue = new Checkbox();
		ceipEnabledValue.setId("CEIPEnabled");
		// Checked unless the service reports exactly FALSE, so a null answer also leaves the box
		// checked.
		ceipEnabledValue.setCheck(!Boolean.FALSE.equals(services.getAnalyticsService().isCEIPEnabled()));

		ceipEnabledValue.setName("CEIPEnabled");
		ceip.add(ceipEnabledValue);

		form.add(ceip);

		// the previous button is disabled on this page
		prevBtn.setDisable(true);

		logger.debug("setupForm() - end");
	}

	protected void setupLanguage(Locale locale)
	{
		super.setupLanguage(locale);
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);
		// Keys are the page prefix plus the suffix, e.g. CfgWizard.CEIPPage.CEIPMessage, after
		// super.setupLanguage has run for the same locale.
		theCEIPMsg = Utils.getResourceString(bundle, getI11nPrefix() + kCEIPMsg);
		theEnableCEIPLabel = Utils.getResourceString(bundle, getI11nPrefix() + kEnableCEIPLabel);
	}
}
