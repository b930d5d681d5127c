/*
 * Builds the certificate management step shown during host configuration. Like the general
 * certificate page, it loads the locale bundle, adds the certificate styles plus the validation
 * and tree scripts, and has CertificateHTMLHelper add an empty-certificate panel, a certificate
 * list container and a view dialog. Unlike that page, it disables Previous, Cancel and Next alike.
 * setupForm calls setupLanguage first because the helper is built from the resources field that
 * this call sets.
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
 * Class HostCertificateManagementPage is part of the package
 * com.meldevo.m11.components.webserver.cfgwizard.pages
 */
public class HostCertificateManagementPage extends CfgWizardPage {
	/**
	 * The typical resource string prefix for this type of page.
	 */
	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.HostCertificateManagementPage";
	}

	@Override
	protected String getPageName() {
		// Uses the fully qualified class name as the page name, so it differs from
		// CertificateManagementPage's name even though both pages share the same help id.
		return this.getClass().getName();
	}

	@Override
	protected Integer getHelpId() {
		return ApcHelp.SSL_CERT_MANAGEMENT;
	}

	/**
	 * Set only by setupLanguage; it is null until that runs.
	 */
	private ResourceBundleWrapper resources;

	public HostCertificateManagementPage(@NonNull ServiceManager sm) {
		super(sm);
	}

	@Override
	protected void setupForm(Container bodyContainer, PageContext context) {
		setupLanguage(context.getLocale());

		prevBtn.setDisable(true);
		cancelBtn.setDisable(true);
		// All three navigation buttons are disabled here, Next included, whereas the general
		// certificate page leaves Next enabled.
		nextBtn.setDisable(true);

		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/certmanagement.css");
		thePage.addStyleSheet("jstree/themes/default/style.min.css");

		thePage.addScript("scripts/jquery.validate.min.js");
		thePage.addScript("scripts/certmanagement.js");
		thePage.addScript("scripts/additional-methods.min.js");
		thePage.addScript("scripts/content.js");
		thePage.addScript("jstree/jstree.min.js");

		// The wait dialog goes onto the page itself rather than the body, alongside the
		// certificate view dialog added further down.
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
