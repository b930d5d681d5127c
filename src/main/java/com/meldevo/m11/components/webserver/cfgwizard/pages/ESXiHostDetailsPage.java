package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.VMWareHTMLHelper;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.trustmanagement.CertificateHTMLHelper;

import java.util.Locale;

/**
 * ESXiHostDetailsPage is the page where users enter name, ip address, protocol and port of the ESXi host.
 * Class ESXiHostDetailsPage is part of the package com.meldevo.m11.components.webserver.cfgwizard.pages
 *
 */
public class ESXiHostDetailsPage extends CfgWizardPage {
	/**
	 * Constructor
	 * @param sm Reference to the ServiceManager
	 */
	public ESXiHostDetailsPage(ServiceManager sm) {
		super(sm);
	}

	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.ESXiHostDetails";
	}

	@Override
	protected String getPageName() {
		return "ESXi Host Details";
	}

	@Override
	protected Integer getHelpId() {
    	return ApcHelp.STANDALONE_HOST_DETAILS_PAGE;
	}

	@Override
	protected void setupForm(Container bodyContainer, PageContext context) {
		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/hostdetails.css");
		thePage.addStyleSheet("jstree/themes/default/style.min.css");

		thePage.addScript("scripts/vmwareconfig.js");
        thePage.addScript("scripts/jquery.validate.min.js");
        thePage.addScript("scripts/certmanagement.js");
        thePage.addScript("scripts/additional-methods.min.js");
        thePage.addScript("scripts/content.js");
        thePage.addScript("jstree/jstree.min.js");

        //Add the input fields for the host
		bodyContainer.add(
				new VMWareHTMLHelper(context.getLocale(), services).createESXiHostHTML(context, true));
		//Add helper to populate the cert modal
		 CertificateHTMLHelper helper = new CertificateHTMLHelper(
                services.getUnverifiedCertificateManager(),
                services.getCertificateUtils(),
                services.getDateTimeFormatUtils(),
                Utils.getWebServerResourceBundle(context.getLocale()));

        thePage.add(helper.createCertViewDialog());
	}

	@Override
	protected void setupLanguage(Locale theLocale) {
		// Adds nothing to the inherited behaviour.
		super.setupLanguage(theLocale);
	}
}
