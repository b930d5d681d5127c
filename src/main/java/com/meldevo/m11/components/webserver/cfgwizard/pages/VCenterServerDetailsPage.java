/*
 * Renders the vCenter Server details step. It registers the form, validation, vCenter and
 * certificate management assets, logs the current vCenter session out, and adds the connection
 * form from VMWareHTMLHelper plus a certificate view dialog from CertificateHTMLHelper.
 */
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
 * VCenterServerDetailsPage to take vcenter details as input from user and
 * configure pcns with vcenter.
 *
 */
public class VCenterServerDetailsPage extends CfgWizardPage {

	public VCenterServerDetailsPage(ServiceManager services) {
		super(services);
	}

	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.VCenterServerDetails";
	}

	@Override
	protected String getPageName() {
		return "vCenter Server Details";
	}

	@Override
	protected Integer getHelpId() {
		return ApcHelp.VCENTER_SERVER_SETTINGS;
	}

	@Override
	protected void setupForm(Container container, PageContext ctx) {

		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/hostdetails.css");
		thePage.addScript("scripts/jquery.validate.min.js");
		thePage.addScript("scripts/vmwareconfig.js");

		// Add javascript and css files for certificate management functionality
		thePage.addStyleSheet("styles/certmanagement.css");
		thePage.addStyleSheet("jstree/themes/default/style.min.css");

		thePage.addScript("scripts/certmanagement.js");
		thePage.addScript("scripts/additional-methods.min.js");
		thePage.addScript("scripts/content.js");
		thePage.addScript("jstree/jstree.min.js");

		//First Logout from the session
		vmwareConnection.logoutVCenterServer();
		// The helper is created per request with the request locale, so the form text follows the
		// current locale rather than one cached in fields.
		VMWareHTMLHelper view = new VMWareHTMLHelper(ctx.getLocale(), services);
		container.add(view.createVCenterServerHTML(ctx,true));

		// The certificate helper is given the unverified certificate manager, the certificate and
		// date utilities and the locale's bundle; its dialog is added to the page, outside the
		// form container.
		CertificateHTMLHelper certView = new CertificateHTMLHelper(
					services.getUnverifiedCertificateManager(), services.getCertificateUtils(), services.getDateTimeFormatUtils(),
							Utils.getWebServerResourceBundle(ctx.getLocale()));
		thePage.add(certView.createCertViewDialog());
	}

	@Override
	protected void setupLanguage(Locale locale) {
		// No page-specific strings are loaded here; the override only delegates.
		super.setupLanguage(locale);
	}
}
