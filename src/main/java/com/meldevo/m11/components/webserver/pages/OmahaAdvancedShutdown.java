/*
 * Builds the advanced shutdown settings page as HTML for one request. toHTML first loads localized
 * strings into instance fields through setupLanguage. It then assembles an ApcPage with a section
 * header and a wait dialog, plus a form. The form holds an error container, a heading and settings
 * division for each UPS setup group in the page context, an optional notification section, the
 * helper's resource-string table, apply and reset buttons, a hidden accordion-index field and the
 * form token. The translated strings live in instance fields that each call overwrites, so
 * setupLanguage must run before any builder reads them, and concurrent calls on one instance share
 * those fields.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Heading;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHTMLHelper;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.List;
import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmahaAdvancedShutdown implements HTML {

	private static final Logger logger = LogManager.getLogger(OmahaAdvancedShutdown.class);
	
    //=============================================
	// ACCORDION ACTIVE CHILD PARAMETER
	public static final String PARAM_NAME_ACTIVE_ACCORDION = "activeAcc";
	// NOTE: This is duplicated on page and is in generated HTML
	
	// Translatable Strings
	
	private static final String kShutdownHeader = "AdvancedShutdown.Heading";
	private static final String kShutdownSubHeader = "AdvancedShutdown.SubHeading";
	private static final String kShutdownSettingsError = "Shutdown.ErrorText";
	
	/**
	 * Resource-bundle keys used only by displayNotifySection, resolved into the matching
	 * "the...Text" fields by setupLanguage.
	 */
	private static final String kNotifyHeader = "Shutdown.NotifyHeader";
	private static final String kNotifyEnable = "Notifier.Enable";
	private static final String kNotifyAllUsers = "Notifier.All";
	private static final String kNotifySingleUser = "Notifier.Specific";
	private static final String kNotifyInterval = "Shutdown.NotifyInterval";

	private static final String kSecondsUnitLabel = "VMSettings.SecondsUnitLabel";
	
    private static final String kApplyButton = "PCNS.ApplyButton";
    private static final String kResetButton = "PCNS.UndoButton";
    private static final String kRangeValidation = "PCNS.RangeValidation";
    private static final String kRequiredField = "PCNS.RequiredField";
    private static final String kWaitTitle = "PCNS.WaitTitle";
    private static final String kWaitText = "PCNS.WaitText";

	// Translated Strings
	
	private String theShutdownHeaderText;
	/**
	 * Translated strings are set by setupLanguage on every toHTML call and hold the values for the
	 * locale of the latest call.
	 */
	private String theShutdownSubHeaderText;
	private String theShutdownSettingsErrorText;

	private String theNotifyHeaderText;
	private String theNotifyEnableText;
	private String theNotifyAllUsersText;
	private String theNotifySingleUserText;
	private String theNotifyIntervalLabelText;
	private String theSecondsUnitLabelText;
	
	private String theRequiredFieldValidationText;
	private String theRangeValidationText;
    private String theApplyButtonText;
    private String theResetButtonText;
    private String theWaitTitle;
    private String theWaitText;
	
	/**
	 * Passed on to ApcPage and AdvancedSetupHTMLHelper. Neither is built without it.
	 */
	private ServiceManager services;

    //=====================================
	// CONSTRUCTORS
	
	public OmahaAdvancedShutdown(@NonNull ServiceManager sm) {
		// Lombok's @NonNull makes this constructor throw NullPointerException when sm is null, so
		// services is never null afterwards.
		services = sm;
	}

	//=====================================
	// CONTENT
	
	@SuppressWarnings("boxing")
	@Override
	public StringBuilder toHTML(PageContext pc) {
		
        // Must come first, because the header, wait dialog, error text, notification section and
        // buttons all read the fields it fills.
        setupLanguage(pc.getLocale());
        
		ApcPage page = new ApcPage(services);
		
		page.addStyleSheet("styles/form.css");
		page.addStyleSheet("styles/groupscfg.css");
		
		page.addScript("scripts/jquery.validate.min.js");
		page.addScript("scripts/navigation.js");
        page.addScript("scripts/groupscfg.js");
		
		// Header
		ApcSectionHeader header = new ApcSectionHeader(theShutdownHeaderText, theShutdownSubHeaderText);
		header.setHelpId(ApcHelp.ADVANCED_SHUTDOWN_SETTINGS);
		page.add(header);
		
		// Prepare the Form
		ApcForm uform = new ApcForm("shuttownsettings", "/advancedshutdown");
        // The form posts back to /advancedshutdown. Only what is added to uform, including the
        // hidden accordion field and the token, is submitted.
        uform.setId("shutdownsettingsform");
        page.add(uform);
        
        // Shutdown wait dialog
		Division waitDiv = new Division();
		// The wait dialog is added to the page, not the form, so none of its content is posted.
		waitDiv.setId("waitDialog");
		waitDiv.setCssClass("waitDialog");
		waitDiv.setTitle(theWaitTitle);
		waitDiv.add(new Text(theWaitText));
		page.add(waitDiv);
		
		// Error Text used by validation
		Division errContainer = new Division();
		// The error container sits inside the form, ahead of the settings division, and carries
		// the localized settings error text.
		errContainer.setId("errorcontainer");
		errContainer.add(new Text(theShutdownSettingsErrorText));
		errContainer.setCssClass("ui-state-error ui-corner-all");
        uform.add(errContainer);
        
        // Main Div
        Division div = new Division();
        div.setId("maindiv");
        div.setCssClass("formdiv");
        uform.add(div);

        // The Shutdown Settings
        AdvancedSetupHTMLHelper helper = new AdvancedSetupHTMLHelper(pc.getLocale(), services); 
        
        // Adds one heading and one settings division per UPS setup group, in list order.
        displayUPSSetupGroups(pc, helper, div);
        
		// Notifications
		if((Boolean) pc.getValue("is_broadcast_supported")) {
	        // Only added when the page context flag is_broadcast_supported is true.
	        displayNotifySection(pc, div);
		}

		// String table
		uform.add(helper.createResourceStrings());
		
        // BOTTOM BUTTONS
        uform.add(createButtonDiv("ShutdownSettings"));
        
		// PARAMS
        Input activeAcc = new Input();
        activeAcc.setName(PARAM_NAME_ACTIVE_ACCORDION);
        activeAcc.setId(PARAM_NAME_ACTIVE_ACCORDION);
        activeAcc.setType("hidden");
        // The active accordion index comes back from the page context as a string. When it is
        // absent, the hidden field is written with the value "0".
        String activeChildIndex = (String)pc.getValue(PARAM_NAME_ACTIVE_ACCORDION);
		activeAcc.setValue(activeChildIndex != null ? activeChildIndex : "0");
        uform.add(activeAcc);		
		
        // TOKEN
        pc.addFormToken(uform);
        
        // SAVE PAGE
		return page.toHTML(pc);
	}
	
	/**
	 * Reads the "setupgroups" list from the page context. For each group it adds an h3 heading
	 * holding an icon span and the escaped group name, then the helper's shutdown division for
	 * that group. A null list only logs at debug level and adds nothing.
	 */
	private void displayUPSSetupGroups(PageContext pc, AdvancedSetupHTMLHelper helper, Division div) {

		List<UPSSetup> setupGroups = (List<UPSSetup>) pc.getValue("setupgroups");

		int groupIndex = 0;
		String GROUP_STYLE = "UPSSetupGroup";
		String SINGLE_STYLE = "UPSSetupSingle";

		if (setupGroups != null) {
			for (UPSSetup group : setupGroups) {
				Heading theHeader = new Heading(3);
				
				div.add(theHeader);
                
				Span theIcon = new Span();
				// The icon class reflects the group size. A total of 2 UPS gives UPSSetupGroup,
				// while 1 or 0 gives UPSSetupSingle.
				theIcon.setCssClass((group.getTotalNumberOfUPS() > 1) ? GROUP_STYLE : SINGLE_STYLE);
                theHeader.add(theIcon);
                
				theHeader.add(new Text(group.getNameEsc()));

				// Add Shutdown settings information
				div.add((Division) helper.createGroupShutdownDiv(pc, group, groupIndex));

				// The running index gives the helper 0 for the first group, 1 for the second, and
				// so on, matching list order.
				groupIndex++;
			}
		}
		else {
			logger.debug("no UPS Setup groups to display...");
		}
	}

	/**
	 * Works out the enabled flag, repeat interval and target user from the page context. It then
	 * adds a heading with a help button, an enable checkbox, an all-users/specific-user radio pair
	 * with a name box, and a repeat interval field.
	 */
	private void displayNotifySection(PageContext pc,
			Division div) {

		// Notifier
		
		Boolean isEnabled = (Boolean) pc.getValue("notifyEnabled");
		if (isEnabled == null) {
			// A missing notifyEnabled value is treated as disabled.
			isEnabled = false;
		}
		
		// Repeat interval - default is zero (--)
		
		Integer repeatInterval = 0;
		
		String singleUserName = "";
		boolean allUsers = true;
		
		// When notifications are disabled or no recipient is in the context, the defaults stay as
		// they are: interval 0, all users selected, and an empty name.
		if(isEnabled) {
			Recipient notifier = (Recipient)pc.getValue("recipient");
			if(notifier != null) {
				repeatInterval = notifier.getPeriodicInterval();
				// The recipient means all users only when its address equals the string form of
				// AllRecipients.kOid. Any other address is taken as the single user name and shown
				// in the text box.
				allUsers = notifier.getAddress().equals(AllRecipients.kOid.toString());
				if(!allUsers) {
					singleUserName = notifier.getAddress();
				}
			}
		}
		
		// Header
		
		Heading head = new Heading(3);
		head.add(new Text(theNotifyHeaderText));
		ApcHelp helpBtn = new ApcHelp();
		helpBtn.setHelpId(ApcHelp.NOTIFY_USER_ACTION1);
		head.add(helpBtn);
		div.add(head);
		
        Division theDiv = new Division();
        div.add(theDiv);

		// Enable notifications
		theDiv.add(FormHelper.createLabelCheckboxValueDiv("notifyEnableDiv", theNotifyEnableText, isEnabled, "notifyenablecheckbox", "notifyEnabled", null));

		// Specific / All
		Division subDiv = new Division();
		theDiv.add(subDiv);
		subDiv.setId("notifysettings");
		
		// All users
		
		subDiv.add(FormHelper.createLabelRadioButtonValueDiv(null, theNotifyAllUsersText, "notifyAllUsers", allUsers, null, "notifyUser"));
		
		// Specific user
		
        Division innerDiv = FormHelper.createLabelRadioButtonValueDiv(null, theNotifySingleUserText, "notifySingleUser", !allUsers, null, "notifyUser");
        // Both radio buttons share the group name notifyUser, so the browser keeps only one
        // selected. They are checked from allUsers and its negation.
        subDiv.add(innerDiv);

		Span valSpan = new Span();
        innerDiv.add(valSpan);
		valSpan.setCssClass("value");
		
		// The specific-user name box is placed in a value span inside that radio row and is posted
		// as singleUserName.
		TextInput input = new TextInput("singleUserName");
        valSpan.add(input);

		input.setValue(singleUserName);
        input.setSize("24");
        // The box shows 24 characters and accepts at most 128.
        input.setMaxLength("128");

		// Interval

		subDiv.add(
				FormHelper.createLabelTextInputValueDiv("repeatIntervalDiv", theNotifyIntervalLabelText,
						repeatInterval.toString(), null,
						"notifyInterval" ,
						null, 
						// is always 4 characters!
						Integer.valueOf(4),
						null, theSecondsUnitLabelText, null));
	}

    /**
     * Builds the shared button row. The submit button is always named "apply" and given the id
     * "apply" plus the suffix, while the reset button uses "reset" plus the suffix for both name
     * and id. With "ShutdownSettings" this gives applyShutdownSettings and resetShutdownSettings.
     */
    private HTML createButtonDiv(String suffix) {
        Division buttondiv = new Division();
        buttondiv.setId("buttondiv");
        
        Input but = new Input();
        but.setName("apply");
        but.setValue(theApplyButtonText);
        but.setId("apply" + suffix);
        but.setType("submit");
        but.setClassName("newbutton");
        buttondiv.add(but);

        but = new Input();
        but.setName("reset" + suffix);
        but.setValue(theResetButtonText);
        but.setId("reset" + suffix);
        but.setType("reset");
        but.setClassName("newbutton");
        buttondiv.add(but);
        
        return buttondiv;
    }

	/**
	 * Fetches the web server bundle for the locale and resolves every key into its field,
	 * replacing any values from an earlier call.
	 */
	private void setupLanguage(Locale locale) {
		
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);
        theShutdownHeaderText = Utils.getResourceString(bundle, kShutdownHeader);
        theShutdownSubHeaderText = Utils.getResourceString(bundle, kShutdownSubHeader);
        theShutdownSettingsErrorText = Utils.getResourceString(bundle, kShutdownSettingsError);
        
        theNotifyHeaderText = Utils.getResourceString(bundle, kNotifyHeader);
		theNotifyEnableText = Utils.getResourceString(bundle, kNotifyEnable);
		theNotifyAllUsersText = Utils.getResourceString(bundle, kNotifyAllUsers);
		theNotifySingleUserText = Utils.getResourceString(bundle, kNotifySingleUser);
		theNotifyIntervalLabelText = Utils.getResourceString(bundle, kNotifyInterval);
        theSecondsUnitLabelText = Utils.getResourceString(bundle, kSecondsUnitLabel);

		theRequiredFieldValidationText = Utils.getResourceString(bundle, kRequiredField);
		theRangeValidationText = Utils.getResourceString(bundle, kRangeValidation);
		theApplyButtonText = Utils.getResourceString(bundle, kApplyButton);
		theResetButtonText = Utils.getResourceString(bundle, kResetButton);

		theWaitTitle = Utils.getResourceString(bundle, kWaitTitle);
		theWaitText = Utils.getResourceString(bundle, kWaitText);
	}

}
