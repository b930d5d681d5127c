/*
 * Renders the per-event user notification form with an enable checkbox, an initial delay, a choice
 * between notifying all recipients or one user (with a text input for that user), and a repeat
 * interval. refresh resets the state to defaults and then fills it from a Hashtable of recipients
 * in the PageContext, keyed by the event's object id string. toHTML loads the localized texts and
 * builds the form, which posts to /cfgnotifyusers with the event's OID in the query. theEvent must
 * be set through setEvent before either call.
 */
package com.meldevo.m11.components.webserver.pages.actions;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.ListOfNotificationRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotifyUsersAction extends Action{
    private static final Logger logger = LogManager.getLogger(NotifyUsersAction.class);
	
    /**
     * These are the two values of the Notify radio group; the first is checked when notifyAll is
     * true and the second otherwise.
     */
    public static final String kNotifyAll = "NotifyAll";
    public static final String kNotifySpecificUser = "NotifySpecificUser";

	private static final String kSectionHeaderId = "Notifier.Header"; 
	private static final String kSubSectionHeaderId = "Notifier.SubHeader"; 
    private static final String kEnableId = "Notifier.Enable";
    private static final String kDelayId = "Notifier.Delay";
    private static final String kNotifyAllId = "Notifier.All";
    private static final String kNotifySpecificUserId = "Notifier.Specific";
    private static final String kIntervalId = "Notifier.Interval";
	private static final String kEventName = "PCNS.EventNameLabel";
	private static final String kSecondsUnit = "PCNS.SecondsUnitLabel";
	private static final String kApplyButton = "PCNS.ApplyButton";
	private static final String kCancelButton = "PCNS.CancelButton";
	private static final String kRangeValidation = "PCNS.RangeValidation";
	private static final String kRequiredField = "PCNS.RequiredField";
	private static final String kWaitTitle = "PCNS.WaitTitle";
	private static final String kWaitText = "PCNS.WaitText";
	
	/**
	 * These are the form field names; kNotifySpecificUserName matches the literal "User" given to
	 * the text input in setup.
	 */
	public static final String kEnableCheckboxName = "Enable";
	public static final String kNotifyRadioButtonGroupName = "Notify";
	public static final String kDelayName = "Delay";
	public static final String kNotifySpecificUserName = "User";
	public static final String kNotifyIntervalName = "Interval";
	
	private Division thePage = new Division();
	
	private String theSectionHeaderText;
	private String theSubSectionHeaderText;
    private String theEnableText; 
    private String theDelayText;
    private String theNotifyAllText;
    private String theNotifySpecificUserText;
    private String theIntervalText;
	private String theEventNameText;
	private String theSecondsUnitLabelText;
	private String theApplyButtonText;
	private String theCancelButtonText;
	private String theRequiredFieldValidationText;
	private String theRangeValidationText;
	private String theWaitTitle;
	private String theWaitText;
	
	private String theEventName = "";
	
	/**
	 * These are package-visible defaults for a not-yet-configured event: disabled, all recipients,
	 * zero delay and zero interval. refresh overwrites them.
	 */
	Boolean notifyEnable = false;
	Boolean notifyAll = true;
	String notifyUser;
	Integer notifyDelay = 0;
	Integer notifyInterval = 0;
	
	@Override
	public void refresh(PageContext context) {
		// A recipient whose address equals this OID string stands for notifying everyone rather
		// than one named user.
		String allRecipientsOid = AllRecipients.kOid.toString();
		
		theEventName = (String)context.getValue("EventName");
		
		// All values are reset first, so no state from a previous refresh survives if the event is
		// no longer configured.
		notifyEnable = false;
		notifyAll = true;
		notifyUser = "";
		notifyDelay = 0;
		notifyInterval = 0;
		
		// The table maps an event OID string to a Vector of Recipient entries; when it is missing,
		// the defaults above stay in place.
		Hashtable listOfNotificationRecipients = (Hashtable) context.get(ListOfNotificationRecipients.kOid);
		if (listOfNotificationRecipients != null)
		{
			String oid = theEvent.getObjectId().toString();
			// The key being present enables notification on its own; if its value is null, the
			// delay, interval and recipient keep their defaults.
			if (listOfNotificationRecipients.containsKey(oid)) {
				
				notifyEnable = true;
				
				Vector vRecipient = (Vector)listOfNotificationRecipients.get(oid);
				if (vRecipient != null) {
					
					// Only the first recipient is read. An empty vector would make firstElement
					// throw NoSuchElementException.
					Recipient aRecipient = (Recipient)vRecipient.firstElement();
					// For example, an address equal to the all-recipients OID sets notifyAll to
					// true and leaves notifyUser as "". Any other address, such as "ops", turns
					// notifyAll off and becomes notifyUser.
					notifyAll = aRecipient.getAddress().equals(allRecipientsOid);
					if (!notifyAll) {
						notifyUser = aRecipient.getAddress();
					}
					notifyDelay = aRecipient.getInitialDelay();
					notifyInterval = aRecipient.getPeriodicInterval();
				}
			}
		}
	}
	
	@Override
	public StringBuilder toHTML(PageContext context) {
		setupLanguage(context.getLocale());
        setup(context);
		return thePage.toHTML(context);
	}
	
	private void setup(PageContext context) {
		Span resourceActionName = new Span(theSectionHeaderText);
		resourceActionName.setId("resActionName");
		resourceActionName.setCssClass("hidden");
		thePage.add(resourceActionName);
		
		thePage.add(createHelpSpan(ApcHelp.NOTIFY_USER_ACTION1));
		
		Division waitDialog = new Division();
		waitDialog.setCssClass("waitDialog");
		waitDialog.setId("waitDialog");
		waitDialog.setTitle(theWaitTitle);
		waitDialog.add(new Text(theWaitText));
		thePage.add(waitDialog);
		
		// The action URL carries the event's object id and Action=NotifyUsers in the query, in
		// addition to the hidden Event field added below.
		ApcForm form = new ApcForm("NotifyUsers", "/cfgnotifyusers?OID="+theEvent.getObjectId().toString()+"&Action=NotifyUsers");
		form.setId("NotifyUsers");
		thePage.add(form);
		
		Division maindiv = new Division();
		maindiv.setId("maindiv");
		maindiv.setCssClass("formdiv");           
		form.add(maindiv);
		
		maindiv.add(FormHelper.createLabelValueDiv(null, theEventNameText, theEventName, null));
		maindiv.add(FormHelper.createLabelCheckboxValueDiv("notifyEnableCheckboxDiv", theEnableText, notifyEnable, null, kEnableCheckboxName));
		
		Division divSettings = new Division();
		divSettings.setId("settingsdiv");
		maindiv.add(divSettings);
		
		// The delay input is four characters wide, is filled from notifyDelay and shows the
		// seconds unit label after it.
		divSettings.add(FormHelper.createLabelTextInputValueDiv("notifyDelayInputDiv", theDelayText, notifyDelay.toString(), null, kDelayName, null, 4, null, theSecondsUnitLabelText));
		
		divSettings.add(FormHelper.createLabelRadioButtonValueDiv(null, theNotifyAllText, kNotifyAll, notifyAll, null, kNotifyRadioButtonGroupName));
		
		// This radio is checked exactly when the first is not, so one of the two is always
		// selected.
		Division div = FormHelper.createLabelRadioButtonValueDiv(null, theNotifySpecificUserText, kNotifySpecificUser, !notifyAll, null, kNotifyRadioButtonGroupName);
		divSettings.add(div);
		
		// The user text input is placed inside the specific-user radio's division. It is 24
		// characters wide and accepts up to 128.
		Span spnUser = new Span();
		div.add(spnUser);
		
		spnUser.setCssClass("value");
		
		TextInput tInput = new TextInput("User");
		spnUser.add(tInput);
		tInput.setValue(notifyUser);
		tInput.setSize("24");
		tInput.setMaxLength("128");
		
		// The interval input follows the same layout as the delay input: four characters wide with
		// the seconds unit.
		divSettings.add(FormHelper.createLabelTextInputValueDiv("notifyIntervalInputDiv", theIntervalText, notifyInterval.toString(), null, kNotifyIntervalName, null, 4, null, theSecondsUnitLabelText));
		
		form.add(getHiddenEventNameField());
		
		// Add a token to the form to help prevent CSRF type of attacks
		context.addFormToken(form);
		
		// The validation strings are added to the page after the form and outside it.
		thePage.add(createResourceStrings());

	}
	
	/**
	 * Only the two validation texts are published, under the ids resRequiredFieldValidation and
	 * resRangeValidation inside the jsres division.
	 */
	private Division createResourceStrings() {
		Division jsres = new Division();
		jsres.setId("jsres");
		
		Span resStr = new Span(theRequiredFieldValidationText);
		resStr.setId("resRequiredFieldValidation");
		jsres.add(resStr);
		
		resStr = new Span(theRangeValidationText);
		resStr.setId("resRangeValidation");
		jsres.add(resStr);
		
		return jsres;
	}
	
	/**
	 * Each key is looked up in the web server bundle for the given locale. setup reads these
	 * fields, so this method must run first, as toHTML does.
	 */
	private void setupLanguage(Locale locale){
		ResourceBundleWrapper m11BwkResourceBundle = Utils.getWebServerResourceBundle(locale);
		
		theSectionHeaderText = Utils.getResourceString(m11BwkResourceBundle, kSectionHeaderId);
		theSubSectionHeaderText = Utils.getResourceString(m11BwkResourceBundle, kSubSectionHeaderId);
		theEnableText = Utils.getResourceString(m11BwkResourceBundle, kEnableId);
		theDelayText = Utils.getResourceString(m11BwkResourceBundle, kDelayId);
		theNotifyAllText = Utils.getResourceString(m11BwkResourceBundle, kNotifyAllId);
		theNotifySpecificUserText = Utils.getResourceString(m11BwkResourceBundle, kNotifySpecificUserId);
		theIntervalText = Utils.getResourceString(m11BwkResourceBundle, kIntervalId);
		theEventNameText = Utils.getResourceString(m11BwkResourceBundle, kEventName);
		theApplyButtonText = Utils.getResourceString(m11BwkResourceBundle, kApplyButton);
		theCancelButtonText = Utils.getResourceString(m11BwkResourceBundle, kCancelButton);
		theRequiredFieldValidationText = Utils.getResourceString(m11BwkResourceBundle, kRequiredField);
		theRangeValidationText = Utils.getResourceString(m11BwkResourceBundle, kRangeValidation);
		theSecondsUnitLabelText = Utils.getResourceString(m11BwkResourceBundle, kSecondsUnit);
		theWaitTitle = Utils.getResourceString(m11BwkResourceBundle, kWaitTitle);
		theWaitText = Utils.getResourceString(m11BwkResourceBundle, kWaitText);
	}	
}
