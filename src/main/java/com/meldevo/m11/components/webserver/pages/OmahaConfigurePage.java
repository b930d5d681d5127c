package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.cfgwizard.pages.LoginPage;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import lombok.NonNull;

/**
 * The page of /configure: the user name, authentication phrase and SSL setting shared with the
 * Network Management Card, in the fields that the Configure servlet reads back.
 */
public class OmahaConfigurePage implements HTML {

	private static final String kHeader = "Configure.Header";
	private static final String kSubHeader = "Configure.SubHeader";
	private static final String kUserName = "Configure.UserName";
	private static final String kAuthenticationKey = "Configure.AuthenticationKey";
	private static final String kPassPhrase = "Configure.AuthenticationPhrase";
	private static final String kSSLEnabled = "Configure.SSLEnabled";
	private static final String kInvalidValue = "Configure.InvalidValue";
	private static final String kApplyButton = "PCNS.ApplyButton";

	private ServiceManager services;

	public OmahaConfigurePage(@NonNull ServiceManager sm) {
		services = sm;
	}

	@Override
	public StringBuilder toHTML(PageContext pc) {
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(pc.getLocale());
		ApcPage page = new ApcPage(services);
		page.addStyleSheet("styles/form.css");
		ApcSectionHeader header = new ApcSectionHeader(Utils.getResourceString(bundle, kHeader),
				Utils.getResourceString(bundle, kSubHeader));
		header.setHelpId(ApcHelp.INTRODUCTION1);
		page.add(header);

		// The action "/configure" and the field names below have to match what the Configure
		// servlet reads, or the post is not applied.
		ApcForm form = new ApcForm("Configure", "/configure");
		form.setId("configureForm");
		// a value the servlet refused comes back under the field's name with "Error" appended
		for (String field : new String[] { "AuthenticationKeyUserName", "AuthenticationKey", "MD5PassPhrase" }) {
			// Error divisions are added before any input, so every refused field is listed at the
			// top of the form, in this fixed order.
			if (pc.hasValue(field + "Error")) {
				form.add(FormHelper.createErrorDivision(field + "Error", Utils.getResourceString(bundle, kInvalidValue), "error"));
			}
		}
		form.add(FormHelper.createInputDiv(pc.stringValue("AuthenticationKeyUserName"),
				Utils.getResourceString(bundle, kUserName), "AuthenticationKeyUserName"));
		// a blank key keeps the stored one
		form.add(FormHelper.createPasswordDiv(Utils.getResourceString(bundle, kAuthenticationKey), "AuthenticationKey"));
		// the phrase is never written out: the placeholder posted back unchanged keeps it
		form.add(FormHelper.createLabelTextInputValueDiv(null, Utils.getResourceString(bundle, kPassPhrase),
				LoginPage.theHiddenPhrase, null, "MD5PassPhrase", null, 255, 34, null, true));
		// parseBoolean gives false for a missing value and for anything but "true" in any case, so
		// HTTP is selected unless SSL is stored as enabled.
		boolean sslEnabled = Boolean.parseBoolean(pc.stringValue("SSLEnabledFlag"));
		// Both radio buttons share the name "SSLEnabledFlag", so the browser posts exactly one of
		// "true" or "false".
		form.add(FormHelper.createLabelRadioButtonValueDiv("SSLEnabledTrue", Utils.getResourceString(bundle, kSSLEnabled),
				"true", sslEnabled, "SSLEnabledFlagTrue", "SSLEnabledFlag"));
		form.add(FormHelper.createLabelRadioButtonValueDiv("SSLEnabledFalse", "HTTP", "false", !sslEnabled,
				"SSLEnabledFlagFalse", "SSLEnabledFlag"));

		Input apply = new Input();
		apply.setName("apply");
		apply.setType("submit");
		apply.setValue(Utils.getResourceString(bundle, kApplyButton));
		form.add(apply);
		pc.addFormToken(form);
		page.add(form);
		return page.toHTML(pc);
	}
}
