package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.m11.components.webserver.util.SSHSettingsHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

/**
 * Renders the "Advanced SSH Settings" page based on the settings and SSH actions provided in the constructor. Also handles localization.
 */
public class AdvancedSSHSettingsPage implements HTML {
	private static final String HEADER_TEXT = "SSHSettings.SectionHeader"; //$NON-NLS-1$
	private static final String SUBHEADER_TEXT = "SSHSettings.SectionSubHeader"; //$NON-NLS-1$
	private String theHeaderText;
	private String theSubHeaderText;
	private List<SSHSettings> settings;
	private Map<String, Boolean> sshActions;
	private ServiceManager services;
	public AdvancedSSHSettingsPage(List<SSHSettings> theSettings, Map<String, Boolean> theSshActions, @NonNull ServiceManager sm) {
		settings = theSettings;
		sshActions = theSshActions;
		services = sm;
	}

	@Override
	public StringBuilder toHTML(PageContext p) {
		// The helper is built per request because it takes the request locale; the SSH actions map
		// is handed over before any panel is created from it.
		SSHSettingsHTMLHelper helper =  new SSHSettingsHTMLHelper(p.getLocale(), settings, services);
		helper.setSSHActions(sshActions);
		// Header strings are fields filled here, so they must be loaded before the section header
		// is built below.
		setupLanguage(p.getLocale());
		ApcPage thePage = new ApcPage(services);
		thePage.addStyleSheet("styles/form.css"); //$NON-NLS-1$
		thePage.addStyleSheet("styles/ssh_actions.css"); //$NON-NLS-1$
		thePage.addScript("scripts/jquery.validate.min.js"); //$NON-NLS-1$
		thePage.addScript("scripts/additional-methods.min.js"); //$NON-NLS-1$
		// Add Advanced SSH Settings Content javascript
		thePage.addScript("scripts/advanced_ssh_settings.js"); //$NON-NLS-1$
		thePage.addScript("scripts/content.js"); //$NON-NLS-1$

		// Section header
		ApcSectionHeader sectionHeader = new ApcSectionHeader(theHeaderText, theSubHeaderText);
		sectionHeader.setHelpId(ApcHelp.SSH_SETTINGS);
		thePage.add(sectionHeader);
		// Add SSH action not permitted warning.
		thePage.add(helper.createSelectedActionNotEnabledWarning());
		// The form name and id share one value; the posted path is the same endpoint this page is
		// served from.
		ApcForm theForm = new ApcForm("advancedsshsettingsForm", "/advancedsshsettings"); //$NON-NLS-1$ //$NON-NLS-2$
		theForm.setId("advancedsshsettingsForm"); //$NON-NLS-1$
		thePage.add(theForm);
		// SSH actions list panel
		theForm.add(helper.createSSHActionsListPanel(true));
		thePage.add(helper.createButtonDiv());
		thePage.add(helper.createWaitDialog());
		// If setup parameter is already set it from the request add it as an hidden by the same name
		Integer setup = (Integer) p.getValue("setup"); //$NON-NLS-1$
		if (setup != null)
			addIPHiddenInput(theForm, setup);
		// The form token is added last so it goes on the form after every other input, including
		// the hidden "setup" field.
		p.addFormToken(theForm);
		return thePage.toHTML(p);
	}

	/**
	 * Carries the "setup" value back on submit as a hidden input of that name, e.g. setup 2 posts
	 * setup=2.
	 */
	private void addIPHiddenInput(Form theForm, Integer setup) {
		Input formInput = new Input();
		formInput.setName("setup"); //$NON-NLS-1$
		formInput.setValue(setup.toString());
		formInput.setType("hidden"); //$NON-NLS-1$
		theForm.add(formInput);
	}

	/**
	 * Public so the header texts can be reloaded for another locale; toHTML calls it on every
	 * render.
	 */
	public void setupLanguage(Locale locale) {
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
		theHeaderText = Utils.getResourceString(rb, HEADER_TEXT);
		theSubHeaderText = Utils.getResourceString(rb, SUBHEADER_TEXT);
	}
}
