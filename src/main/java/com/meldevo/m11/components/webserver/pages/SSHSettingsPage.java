/*
 * Builds the SSH settings web page from a header, a wait dialog, an error panel, a list of SSH
 * actions and an action dialog, an empty form posting to /sshsettings, and a block of localized
 * strings for the page scripts. toHTML drives everything. It first calls setupLanguage so that
 * every text field is filled, then adds the parts to an ApcPage in display order. The
 * SSHSettingsHTMLHelper builds the panels and dialogs. The helper shares this page's copy of the
 * settings list and its ServiceManager. The script files added to the page receive the localized
 * texts through the spans built by createResourceStrings.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.m11.components.webserver.util.SSHSettingsHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;

/**
 * This class builds the HTML that defines the SSH Settings Page. 
 */
public class SSHSettingsPage implements HTML {
	
	/*
	 * Action name resIds
	 */
	private static final String HEADER_TEXT			= "SSHSettings.SectionHeader"; 
	private static final String SUBHEADER_TEXT 		= "SSHSettings.SectionSubHeader"; 
	private static final String DIALOG_TITLE 		= "SSHSettings.Action.DialogTitle"; 

	/*
	 * Button resIds
	 */
	private static final String OK_LABEL			= "PCNS.OKButton";
	private static final String CLOSE_LABEL			= "PCNS.CloseButton";
	private static final String CANCEL_LABEL		= "PCNS.CancelButton";  

	/*
	 * Error resIds
	 */
	private static final String DUPLICATE_NAME_ERROR		= "SSHSettings.Action.DuplicateNameError";
	/**
	 * These PCNS keys are shared texts; NotifyUsersAction looks up the same required-field and
	 * range-validation keys.
	 */
	private static final String REQUIRED_FIELD_ERROR		= "PCNS.RequiredField";
	private static final String RANGE_VALIDATION_ERROR		= "PCNS.RangeValidation";
	private static final String CREDENTIALS_VALIDATION_ERROR	= "SSHSettings.Action.CredentialValidationError";
	private static final String INVALID_CMD_FILE_ERROR			= "SSHSettings.Action.InvalidCommandFile";
	private static final String INVALID_SSH_FILE_ERROR			= "SSHSettings.Action.InvalidSSHKeyFile";
	private static final String READ_FAIL_ERROR					= "SSHSettings.Action.ReadFail";
	private static final String CREATE_FAIL_ERROR				= "SSHSettings.Action.CreateFail";
	private static final String EDIT_FAIL_ERROR					= "SSHSettings.Action.EditFail";
	private static final String DELETE_FAIL_ERROR				= "SSHSettings.Action.DeleteFail";
	private static final String INVALID_HOSTNAME_ERROR          = "SSHSettings.Action.InvalidHost";
	private static final String INVALID_CHARACTERS              = "PCNS.InvalidCharacters";

	/*
	 * Storage for language specific texts
	 */
	private String theHeaderText;
	private String theSubHeaderText;
	private String theActionDialogTitle;
	private String theCloseButtonLabel;
	private String theOKButtonLabel;
	private String theCancelButtonLabel;
	/**
	 * Like the label texts above, these error texts stay null until setupLanguage runs. toHTML
	 * calls setupLanguage before createResourceStrings reads them.
	 */
	private String duplicateNameErrorText;
	private String requiredFieldError;
	private String rangeValidationError;
	private String credentialValidationError;
	private String invalidCommandFileError;
	private String invalidSSHKeyFileError;
	private String readFailError;
	private String createFailError;
	private String editFailError;
	private String deleteFailError;
	private String invalidHostError;
	private String invalidCharacters;
	
	/*
	 * Storage for keeping my list of settings
	 */
	private List<SSHSettings> settings;
	
	/**
	 * The same ServiceManager goes to both the HTML helper and the ApcPage.
	 */
	private ServiceManager services;
		 
	
	/**
	 * Constructor taking the SSH settings to show.
	 * @param sshsettings list of currently defined SSH settings, may be null
	 * @param sm service manager
	 */
	public SSHSettingsPage(List<SSHSettings> sshsettings, @NonNull ServiceManager sm) {
		
		// The page always keeps its own list, so a null argument leaves it empty rather than null.
		// Adding or removing entries in the caller's list later does not change what this page
		// shows.
		this.settings = new ArrayList<>();
		
		// The Lombok @NonNull on sm makes a null ServiceManager fail at construction with a
		// NullPointerException instead of later during rendering.
		this.services = sm;
		
		if (sshsettings != null) {
			settings.addAll(sshsettings);
		}
		
	}
	
	
	@Override
	public StringBuilder toHTML(PageContext pc) {
		
		// A new helper is made on each render with the request locale, so the helper's texts
		// follow the current session language.
		SSHSettingsHTMLHelper ssht = new SSHSettingsHTMLHelper(pc.getLocale(), this.settings, this.services);
		
		// This must run before the header is built and before createResourceStrings, because both
		// read fields that are null until it runs.
		setupLanguage(pc.getLocale());

		ApcPage apc = new ApcPage(services);
		
		apc.addStyleSheet("styles/form.css");
		apc.addStyleSheet("styles/ssh_actions.css");
		// The additional-methods plugin extends jQuery Validate, so it is added after the validate
		// script.
		apc.addScript("scripts/jquery.validate.min.js");
		apc.addScript("scripts/additional-methods.min.js");
		apc.addScript("scripts/content.js");
		apc.addScript("scripts/ssh_settings.js");
		
		ApcSectionHeader header = new ApcSectionHeader(theHeaderText, theSubHeaderText);
		header.setHelpId(ApcHelp.SSH_SETTINGS);
		apc.add(header);
		
		// Parts are added in display order, with the wait dialog and error panel ahead of the
		// actions list and the dialog.
		apc.add(ssht.createWaitDialog());
		apc.add(ssht.createErrorPanel());
		apc.add(ssht.createSSHActionsListPanel(false));
		apc.add(ssht.createActionDialogHTML());
				
		// The form has no input fields of its own here; it is added to the page and then given the
		// form token below.
		ApcForm f = new ApcForm("sshsettings", "/sshsettings");
		f.setId("sshsettings");
		apc.add(f);
		
		// The string block is added after the form, as a separate part of the page.
		apc.add(createResourceStrings());
		
		// Add a token to the form to help prevent CSRF type of attacks
		pc.addFormToken(f);
		
		return apc.toHTML(pc);
	}
	
	
	/**
	 * Load strings that are language dependent into .java variables for use in the HTML etc. 
	 * @param loc Current session locale
	 */
	public void setupLanguage(Locale loc) {
		
		// This method is public, so a caller can refresh the texts for another locale without
		// rendering. Each key is looked up independently in the web server bundle for loc.
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(loc);
		
		this.theHeaderText 			= Utils.getResourceString(bundle, HEADER_TEXT);
		this.theSubHeaderText 		= Utils.getResourceString(bundle, SUBHEADER_TEXT);
		this.theActionDialogTitle 	= Utils.getResourceString(bundle, DIALOG_TITLE);
		this.theCloseButtonLabel 	= Utils.getResourceString(bundle, CLOSE_LABEL);
		this.theOKButtonLabel 	    = Utils.getResourceString(bundle, OK_LABEL);
		this.theCancelButtonLabel 	= Utils.getResourceString(bundle, CANCEL_LABEL);
				
		// Actual error messaging
		this.duplicateNameErrorText = Utils.getResourceString(bundle, DUPLICATE_NAME_ERROR);
		this.requiredFieldError		= Utils.getResourceString(bundle, REQUIRED_FIELD_ERROR);
		this.rangeValidationError	= Utils.getResourceString(bundle, RANGE_VALIDATION_ERROR);
		this.credentialValidationError	= Utils.getResourceString(bundle, CREDENTIALS_VALIDATION_ERROR);
		this.invalidCommandFileError	= Utils.getResourceString(bundle, INVALID_CMD_FILE_ERROR);
		this.invalidSSHKeyFileError		= Utils.getResourceString(bundle, INVALID_SSH_FILE_ERROR);
		this.readFailError				= Utils.getResourceString(bundle, READ_FAIL_ERROR);
		this.createFailError			= Utils.getResourceString(bundle, CREATE_FAIL_ERROR);
		this.editFailError				= Utils.getResourceString(bundle, EDIT_FAIL_ERROR);
		this.deleteFailError			= Utils.getResourceString(bundle, DELETE_FAIL_ERROR);
		this.invalidHostError			= Utils.getResourceString(bundle, INVALID_HOSTNAME_ERROR); 
		this.invalidCharacters			= Utils.getResourceString(bundle, INVALID_CHARACTERS);
	}
	
	
	/**
	 * Create the resource strings used in the JS side of things.
	 */
	private HTML createResourceStrings() {
		// Each span pairs one localized text with a fixed id under the jsres division. For
		// example, the range-validation text is published as resRangeValidation, the same id
		// NotifyUsersAction uses for its own text.
		Division div = new Division();
		div.setId("jsres");
		
		Span s = new Span(theActionDialogTitle);
		s.setId("resActionDialogTitle");
		div.add(s);
		
		s = new Span(theCloseButtonLabel);
		s.setId("resCloseButton");
		div.add(s);
		
		s = new Span(theOKButtonLabel);
		s.setId("resOKButton");
		div.add(s);
		
		s = new Span(theCancelButtonLabel);
		s.setId("resCancelButton");
		div.add(s);
		
		// The published ids do not follow the constant names: the duplicate-name text appears as
		// resActionNameInUse and the credentials text as resCredentialsGiven. The id is what the
		// page side sees.
		s = new Span(duplicateNameErrorText);
		s.setId("resActionNameInUse");
		div.add(s);

		s = new Span(requiredFieldError);
		s.setId("resRequiredField");
		div.add(s);
		
		s = new Span(rangeValidationError);
		s.setId("resRangeValidation");
		div.add(s);
		
		s = new Span(credentialValidationError);
		s.setId("resCredentialsGiven");
		div.add(s);
		
		s = new Span(invalidCommandFileError);
		s.setId("resInvalidCommandFile");
		div.add(s);
		
		s = new Span(invalidSSHKeyFileError);
		s.setId("resInvalidSSHKeyFile");
		div.add(s);
		
		s = new Span(readFailError);
		s.setId("resReadFailError");
		div.add(s);
		
		s = new Span(createFailError);
		s.setId("resCreateFailError");
		div.add(s);

		s = new Span(editFailError);
		s.setId("resEditFailError");
		div.add(s);
	
		s = new Span(deleteFailError);
		s.setId("resDeleteFailError");
		div.add(s);
		
		s = new Span(invalidHostError);
		s.setId("resInvalidHostError");
		div.add(s);
		
		s = new Span(invalidCharacters);
		s.setId("resInvalidCharacters");
		div.add(s);
		
		return div;
	}
}
