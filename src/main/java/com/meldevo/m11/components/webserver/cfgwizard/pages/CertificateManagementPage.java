/*
 * Builds the wizard's certificate management step. Each form setup loads the web server resource
 * bundle for the request's locale and disables the Previous and Cancel buttons. It then attaches
 * the styles and scripts that the certificate tree and form validation use. Finally it hands the
 * page body to a CertificateHTMLHelper, which adds an empty-certificate panel, a certificate list
 * container and a certificate view dialog. The helper is built from the resources field, so
 * setupLanguage has to run before the helper is created.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.trustmanagement.CertificateHTMLHelper;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

/**
 * Representation of a page in the configuration wizard for Certificate Management.
 * Class CertificateManagementPage is part of the package
 * com.meldevo.m11.components.webserver.cfgwizard.pages
 */
public class CertificateManagementPage extends CfgWizardPage {
	/**
	 * The typical resource string prefix for this type of page.
	 */
	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.CertificateManagementPage";
	}

	@Override
	protected String getPageName() {
		return this.getClass().getName();
	}

	@Override
	protected Integer getHelpId() {
		return ApcHelp.SSL_CERT_MANAGEMENT;
	}

	/**
	 * Bundle passed to the certificate helper; it is set only by setupLanguage, so it is null
	 * until that runs and afterwards holds the bundle for the last locale applied.
	 */
	private ResourceBundleWrapper resources;

	public CertificateManagementPage(@NonNull ServiceManager sm) {
		super(sm);
	}

	@Override
	protected void setupForm(Container bodyContainer, PageContext context) {
		// Called here so that resources matches the request's locale before the helper below is
		// constructed with it.
		setupLanguage(context.getLocale());

		// Next is left enabled on this step, unlike the host certificate page, which disables it
		// as well.
		prevBtn.setDisable(true);
		cancelBtn.setDisable(true);

		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/certmanagement.css");
		thePage.addStyleSheet("jstree/themes/default/style.min.css");

		thePage.addScript("scripts/jquery.validate.min.js");
		thePage.addScript("scripts/certmanagement.js");
		thePage.addScript("scripts/additional-methods.min.js");
		thePage.addScript("scripts/content.js");
		thePage.addScript("jstree/jstree.min.js");

		thePage.add(createWaitDialog());

		CertificateHTMLHelper helper = new CertificateHTMLHelper(
				services.getUnverifiedCertificateManager(),
				services.getCertificateUtils(),
				services.getDateTimeFormatUtils(),
				resources);

		helper.addEmptyCertPanel(bodyContainer);
		helper.addCertificateListContainer(bodyContainer);
		thePage.add(helper.createCertViewDialog());
	}

	@Override
	protected void setupLanguage(Locale theLocale) {
		super.setupLanguage(theLocale);
		this.resources = Utils.getWebServerResourceBundle(theLocale);
	}

}
