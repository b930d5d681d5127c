package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * Builds the licence sections of the licensing page: the fields for a new activation id and
 * quantity, which the page script sends to the licensing REST servlet.
 */
public class LicensingHTMLHelper {

	/**
	 * Every text key is read under this prefix, so "UpdateLicense" is looked up as
	 * "Licensing.UpdateLicense".
	 */
	private static final String kIdPrefix = "Licensing.";

	private ResourceBundleWrapper bundle;

	public LicensingHTMLHelper(Locale locale, ServiceManager sm) {
		bundle = Utils.getWebServerResourceBundle(locale);
	}

	/**
	 * The section that updates the active licence with a new activation id.
	 */
	public Division addUpdateLicenseSection() {
		Division section = createActivationFields("updateLicenseDiv", "UpdateLicense");
		section.add(FormHelper.createButtonDivision("updateLicenseButton", getText("UpdateLicenseButton")));
		return section;
	}

	/**
	 * The section that activates a new licence.
	 */
	public Division addActivateNewLicenseSection() {
		Division section = createActivationFields("activateNewLicenseDiv", "ActivateNewLicense");
		section.add(FormHelper.createButtonDivision("activateLicenseButton", getText("ActivateButton")));
		return section;
	}

	/**
	 * Both sections use the same field names, activationId and quantity. Only the wrapper id and
	 * the button id tell them apart, so those ids must stay distinct when both sections are on one
	 * page.
	 */
	private Division createActivationFields(String id, String headerId) {
		Division section = new Division();
		section.setId(id);
		section.add(new Text(getText(headerId)));
		section.add(FormHelper.createInputDiv(null, getText("ActivationId"), "activationId"));
		section.add(FormHelper.createInputDiv(null, getText("Quantity"), "quantity"));
		return section;
	}

	/**
	 * Keys passed here are bare names; the prefix is added once, here.
	 */
	private String getText(String id) {
		return Utils.getResourceString(bundle, kIdPrefix + id);
	}
}
