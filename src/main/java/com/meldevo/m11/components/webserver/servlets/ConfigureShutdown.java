/*
 * Serves a settings page for shutdown behaviour and saves what is posted back. The settings are a
 * command file to run when shutdown starts and how long it needs, which power element to turn off
 * (UPS, SOG or none), and an optional notification to recipients. doGet loads localized text,
 * builds the form and fills it from values read through the PageContext. doPost writes the posted
 * values back through the same context, then calls doGet to redraw the page from the updated
 * state. The label and error text live in instance fields that setupLanguage overwrites on every
 * doGet, so any code that reads them must run after that call.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ShutdownStartingDescriptor;
import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Pair;
import com.meldevo.m11.components.webserver.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionNote;
import com.meldevo.m11.components.webserver.html.document.Link;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.ListOfNotificationRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterAllRecipientsForNotification;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * Each request builds a new set of form widgets. Only the localized text is kept in fields between
 * requests.
 */
public class ConfigureShutdown extends M11Servlet {

	private static final Logger logger = Logger.getLogger(ConfigureShutdown.class);

	private static final long serialVersionUID = 7526472295622776148L;

	/**
	 * When the command path is shown inside an HTML field value, each quotation mark is replaced
	 * by this entity so the value cannot end the attribute early.
	 */
	private static final String kHtmlQuoteChar = "&quot;";
	private static final String kQuotationMarkChar = "\"";
	
	/**
	 * Error keys. Each one is given to an ApcBoundEntry, and doPost or setNotification sets it
	 * through the context when input is rejected. The time key has the same string as the literal
	 * that doPost passes to pc.setValue.
	 */
	private static final String kCommandFileToRunError = "CommandFileToRunError";
	private static final String kTimeRequiredToFinishError = "TimeRequiredToFinish";
	private static final String kNotificationIntervalError = "NotificationIntervalError";
	/**
	 * Values of the two notify radio buttons. setNotification compares the posted Notify value
	 * with kNotifyAll to choose the recipient address.
	 */
	private static final String kNotifyAll = "NotifyAll";
	private static final String kNotifySpecificUser = "NotifySpecificUser";
	private static final String kEnableId = "Notifier.Enable";
	private static final String kDelayId = "Notifier.Delay";
	private static final String kDelayErrorId = "Notifier.DelayError";
	private static final String kNotifyAllId = "Notifier.All";
	private static final String kNotifySpecificUserId = "Notifier.Specific";
	private static final String kIntervalId = "Notifier.Interval";
	private static final String kIntervalErrorId = "Notifier.IntervalError";
	/**
	 * Form field names. The page renders widgets under these names, and setNotification reads the
	 * posted values back by the same names.
	 */
	public static final String kEnableCheckboxName = "Enable";
	public static final String kNotifyRadioButtonGroupName = "Notify";
	public static final String kDelayName = "Delay";
	public static final String kNotifySpecificUserName = "User";
	public static final String kNotifyIntervalName = "Interval";

	
	/**
	 * theTurnOffName is the shared name of the three turn-off radio buttons, so only one of them
	 * can be selected. doPost compares the posted value with the three TurnOff* values.
	 */
	private String theCommandFileToRunName = "CommandFileToRun";
	private String theTimeRequiredToFinishName = "TimeRequiredToFinish";
	private String theTurnOffName = "TurnOff";
	private String theTurnOffTheUPSName = "TurnOffUPS";
	private String theTurnOffTheSOGName = "TurnOffSOG";
	private String theTurnOffNoneName = "TurnOffNone";

	/**
	 * Keys looked up in the resource bundle by setupLanguage.
	 */
	private String kHeadingId = "Shutdown.Heading";
	private String kSubHeadingId = "Shutdown.SubHeading";

	private String kCommandFileToRunId = "Shutdown.CommandFileToRun";
	private String kTimeRequiredToFinishId = "Shutdown.TimeRequiredToFinish";
	private String kTurnOffTheSOGId = "Shutdown.TurnOffTheSOG";
	private String kTurnOffTheUPSId = "Shutdown.TurnOffTheUPS";
	private String kTurnOffNoneId = "Shutdown.TurnOffNone";
	private String kTurnOffTheUPSWarningId = "Shutdown.TurnOffTheUPSWarning";
	private String kDurationWarningId = "Shutdown.DurationWarning";
	
	/**
	 * Filled by setupLanguage. They stay null until the first successful lookup.
	 */
	private String theHeadingText;
	private String theSubHeadingText;

	private String theCommandFileToRunText;
	private String theTimeRequiredToFinishText;
	private String theTurnOffTheSOGText;
	private String theTurnOffTheUPSText;
	private String theTurnOffNoneText;
	private String theTurnOffTheUPSWarningText;
	private String theDurationWarningText;

	/**
	 * Base name passed to ResourceBundle.getBundle. The bundle found depends on the request
	 * locale.
	 */
	private String theResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";

	private String theEnableText;
	private String theDelayText;
	private String theDelayErrorText;
	private String theNotifyAllText;
	private String theNotifySpecificUserText;
	private String theIntervalText;
	private String theIntervalErrorText;

	/**
	 * Looks up the bundle for the locale and reads each key in order. A missing bundle or key
	 * throws MissingResourceException, which is only logged. Every field after the failing key
	 * keeps the value from an earlier request, or null on the first one.
	 */
	public void setupLanguage(Locale locale) {

		final String rbname = theResourceFile;
	
		try {
		ResourceBundle rb = ResourceBundle.getBundle(rbname, locale);

		theHeadingText = rb.getString(kHeadingId);
		theSubHeadingText = rb.getString(kSubHeadingId);

			theCommandFileToRunText = rb.getString(kCommandFileToRunId);
			theTimeRequiredToFinishText = rb.getString(kTimeRequiredToFinishId);
			theTurnOffTheSOGText = rb.getString(kTurnOffTheSOGId);
			theTurnOffTheUPSText = rb.getString(kTurnOffTheUPSId);
			theTurnOffNoneText = rb.getString(kTurnOffNoneId);
			theTurnOffTheUPSWarningText = rb.getString(kTurnOffTheUPSWarningId);
			theDurationWarningText = rb.getString(kDurationWarningId);

			theEnableText = rb.getString(kEnableId);
			theDelayText = rb.getString(kDelayId);
			theDelayErrorText = rb.getString(kDelayErrorId);
			theNotifyAllText = rb.getString(kNotifyAllId);
			theNotifySpecificUserText = rb.getString(kNotifySpecificUserId);
			theIntervalText = rb.getString(kIntervalId);
			theIntervalErrorText = rb.getString(kIntervalErrorId);

		} catch (MissingResourceException mre) {
			logger.debug("Malformed resource file, " + mre.toString());
		}
	}

	/**
	 * Needs setupLanguage to have run first, because the two error formats come from the localized
	 * fields.
	 */
	private void setupContexts(ApcBoundEntry delayInput, ApcBoundEntry intervalInput, RadioButton allButton, RadioButton specificUserButton){
		delayInput.setErrorFormat(theDelayErrorText);
		intervalInput.setErrorFormat(theIntervalErrorText);
		allButton.setValue(kNotifyAll);
		specificUserButton.setValue(kNotifySpecificUser);
	}


	/**
	 * Nothing to prepare here, because doGet builds all widgets per request.
	 */
	protected void init(PageContext context) throws ServletException {
	}

	/**
	 * Check if notification config is enabled
	 * 
	 * @return boolean false on Windows with an OS version starting with "6.",
	 *       true otherwise
	 */
	protected boolean isNotificationEnabled() {
		boolean result = true;

		// For example, os.name "Windows 7" with os.version "6.1" gives false, which hides the
		// notification rows. Version "10.0" gives true.
		String os = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		if (os.toLowerCase().startsWith("windows") && version.startsWith("6.")) {
			result = false;
		}
		return result;
	}

	/**
	 * Build the webpage based on the entries in the request.
	 */
	protected void doGet(PageContext context) throws ServletException,
	IOException {

		// Builds the page and form, then fills the widgets from the context.
		ApcPage page = new ApcPage(services);
		ApcBoundEntry commandFileInput = new ApcBoundEntry(
				theCommandFileToRunName, kCommandFileToRunError);
		ApcBoundEntry timeRequiredInput = new ApcBoundEntry(
				theTimeRequiredToFinishName, kTimeRequiredToFinishError);
		// The three buttons share theTurnOffName to form one group. Their values are set further
		// down, after the form is assembled.
		RadioButton turnOffTheUPSButton = new RadioButton(theTurnOffName);
		RadioButton turnOffSOGButton = new RadioButton(theTurnOffName);
		RadioButton turnOffNoneButton = new RadioButton(theTurnOffName);
		Checkbox enabledCheckbox = new Checkbox(kEnableCheckboxName);
		// Both notify buttons share one group name. setupContexts gives them the values kNotifyAll
		// and kNotifySpecificUser.
		RadioButton notifyAllButton = new RadioButton(kNotifyRadioButtonGroupName);
		RadioButton notifySpecificUserButton = new RadioButton(kNotifyRadioButtonGroupName);
		ApcBoundEntry delayInput = new ApcBoundEntry(kDelayName);
		TextInput notifyUserInput = new TextInput(kNotifySpecificUserName);
		ApcBoundEntry notifyIntervalInput = new ApcBoundEntry(kNotifyIntervalName, kNotificationIntervalError);

		Link theStyle = new Link();
		theStyle.setRelationship("stylesheet");
		theStyle.setHypertextReference("styles/apc.css");
		theStyle.setMIMEType("text/css");
		page.addToHeader(theStyle);

		// This call must come before any label is built, because the labels read the text fields
		// it sets.
		setupLanguage(context.getLocale());
		setupContexts(delayInput,notifyIntervalInput, notifyAllButton, notifySpecificUserButton);

		ApcSectionHeader sh = new ApcSectionHeader(theHeadingText,
				theSubHeadingText);

		sh.setHelpId(ApcHelp.SHUTDOWN_SETTINGS);
		page.add(sh);

		ApcForm form = new ApcForm("CFGSHUTDOWN", "/ConfigureShutdown");

		ApcSection shutdownSection = new ApcSection();

		ApcSectionLabel enabledCheckboxLabel = new ApcSectionLabel(theEnableText);
		ApcSectionLabel notifyAllLabel = new ApcSectionLabel(theNotifyAllText);
		ApcSectionLabel notifySpecificUserLabel = new ApcSectionLabel(theNotifySpecificUserText);
		ApcSectionLabel notifyIntervalLabel = new ApcSectionLabel(theIntervalText);

		// The interval entry is rendered four characters wide.
		notifyIntervalInput.getEntry().setSize("4");
			
		// The notification rows are added only on systems where isNotificationEnabled is true.
		// refreshNotifyData still sets their widgets below even when they are not added.
		if(isNotificationEnabled()){			
			shutdownSection.add(enabledCheckboxLabel, enabledCheckbox);		
			shutdownSection.add(new Pair(notifyAllButton, notifyAllLabel), new NonBlankSpace());
			shutdownSection.add(new Pair(notifySpecificUserButton, notifySpecificUserLabel), notifyUserInput);
			shutdownSection.add(notifyIntervalLabel, notifyIntervalInput);		
			shutdownSection.addSpacer();	
			shutdownSection.addSpacer();	
			shutdownSection.addSpacer();	
		}
		
		ApcSectionLabel commandFileLabel = new ApcSectionLabel(
				theCommandFileToRunText);
		ApcSectionLabel timeRequiredToFinishLabel = new ApcSectionLabel(
				theTimeRequiredToFinishText);
		ApcSectionLabel turnOffTheUPSLabel = new ApcSectionLabel(
				theTurnOffTheUPSText);
		ApcSectionLabel turnOffTheSOGLabel = new ApcSectionLabel(
				theTurnOffTheSOGText);
		ApcSectionLabel turnOffNoneLabel = new ApcSectionLabel(
				theTurnOffNoneText);

		ApcSectionNote turnOffTheUPSWarning = new ApcSectionNote(
				theTurnOffTheUPSWarningText);
		ApcSectionNote durationWarning = new ApcSectionNote(
				theDurationWarningText);

		shutdownSection.add(commandFileLabel, commandFileInput);
		shutdownSection.add(timeRequiredToFinishLabel, timeRequiredInput);

		// The duration warning goes in with a null second cell, so it takes one row on its own.
		durationWarning.setVisible(true);
		shutdownSection.add(durationWarning, null);
		shutdownSection.addSpacer();
		shutdownSection.addSpacer();
		shutdownSection.addSpacer();
		// The SOG option is offered only when CfgWizardPage reports SOGs. The SOG state is read
		// further down only in that case.
		boolean hasSOGs = CfgWizardPage.hasSOGs(context);
		if (hasSOGs) {
			shutdownSection.add(new Pair(turnOffSOGButton, turnOffTheSOGLabel), null);
		}
		shutdownSection.add(new Pair(turnOffTheUPSButton, turnOffTheUPSLabel), null);
		shutdownSection.add(new Pair(turnOffNoneButton, turnOffNoneLabel), null);

		turnOffTheUPSWarning.setVisible(true);
		shutdownSection.add(turnOffTheUPSWarning, null);

		shutdownSection.addButtons();
		form.add(shutdownSection);

		page.add(form);

		// Defaults for when no command is registered: a single space for the path and an empty
		// time. doPost trims the path, so posting that space back unchanged registers nothing.
		commandFileInput.getEntry().setValue(" ");
		timeRequiredInput.getEntry().setValue("");

		turnOffTheUPSButton.setValue(theTurnOffTheUPSName);
		turnOffTheUPSButton.setCheck(false);

		turnOffSOGButton.setValue(theTurnOffTheSOGName);
		turnOffSOGButton.setCheck(false);

		turnOffNoneButton.setValue(theTurnOffNoneName);
		turnOffNoneButton.setCheck(false);

		// The table maps an event id string to a Vector of CommandFile. Only the vector for the
		// shutdown-starting event is used here.
		Hashtable allCommands = (Hashtable) context
		.get(CommandExecution.ListOfCommandObjects.getObjectId());

		Vector commandsOnEvent = null;

		if (allCommands != null) {
			// Only the first command registered for the shutdown event is shown
			commandsOnEvent = (Vector) allCommands
			.get(ShutdownEvents.ShutdownStarting.getObjectId()
					.toString());

			if (commandsOnEvent != null) {
				CommandFile registeredCommand = (CommandFile) commandsOnEvent
				.elementAt(0);
				// For example, a stored path C:\"my dir"\run.bat is shown as C:\&quot;my
				// dir&quot;\run.bat.
				if (registeredCommand.getPath().length() > 0) {
					commandFileInput.getEntry().setValue(
							registeredCommand.getPath()
							.replaceAll(kQuotationMarkChar, kHtmlQuoteChar));
				} else {
					commandFileInput.getEntry().setValue("");
				}
				// The command's periodic interval is what the time-required field shows.
				int time = registeredCommand.getPeriodicInterval();
				timeRequiredInput.getEntry().setValue(Integer.toString(time));
			}

		}
		// Get the state of the UPS element
		Boolean upsState = (Boolean)context.get(Control.TurnOffPowerSourceOnShutdown.getObjectId());
		// A missing UPS value counts as false, so the None calculation below always has a value to
		// compare.
		if (upsState != null) {
			turnOffTheUPSButton.setCheck(upsState.booleanValue());
		} else {
			upsState = Boolean.FALSE;
		}

		// Get the state of the SOG Element
		Boolean sogState = Boolean.FALSE;
		if (hasSOGs) {
			sogState = (Boolean)context.get(Control.TurnOffSOGOnShutdown.getObjectId());
			if (sogState != null) {
				turnOffSOGButton.setCheck(sogState.booleanValue());
			} else {
				sogState = Boolean.FALSE;
			}
		} 

		// The None button is true if both the UPS and SOG buttons are false
		turnOffNoneButton.setCheck(upsState.booleanValue() == false && sogState.booleanValue() == false);
		
		
		// Runs after all other widgets are set and just before the page is written, so the
		// notification widgets show the current recipient state.
		refreshNotifyData(context, enabledCheckbox, notifyAllButton, notifySpecificUserButton, notifyUserInput, delayInput, notifyIntervalInput);
		
		context.writeHTML(page);
	}

	/**
	 * Refresh data 
	 * 
	 * @param context
	 * 
	 * @param enabledCheckbox
	 * @param notifyAllButton
	 * @param notifySpecificUserButton
	 * @param notifyUserInput
	 * @param delayInput
	 * @param intervalInput
	 */
	private void refreshNotifyData(PageContext context, Checkbox enabledCheckbox, RadioButton notifyAllButton, RadioButton notifySpecificUserButton, TextInput notifyUserInput, ApcBoundEntry delayInput, ApcBoundEntry intervalInput) {
		// First resets every notification widget to defaults, then overrides them from the first
		// recipient registered for shutdown-starting, if there is one.
		logger.trace("refreshNotifyData");
		String allUsers = AllRecipients.kOid.toString();
		
		logger.trace("Clear out to some valid defaults");
		// Defaults: disabled, notify all, delay 0, interval 0. They stay in place when the lookup
		// fails or nothing is registered.
		enabledCheckbox.setCheck(false);
		notifyAllButton.setCheck(true);
		notifySpecificUserButton.setCheck(false);
		notifyUserInput.setValue("");
		delayInput.getEntry().setValue("0");
		intervalInput.getEntry().setValue("0");

		Hashtable allNotifications = null;
		// Any exception from the context lookup is logged and leaves the defaults in place.
		try {
			allNotifications = (Hashtable)context.get(ListOfNotificationRecipients.kOid);
		} catch (Exception e) {
			logger.error("Unable to get notifications", e);
		}
		if(allNotifications != null){
			logger.trace("notifications != null");
			// The key is the shutdown-starting object id wrapped in an ObjectId and turned into a
			// string.
			String key = new ObjectId(ShutdownEvents.ShutdownStarting.getObjectId()).toString();
			// Having the key is enough to check Enable, even if its vector is null.
			if(allNotifications.containsKey(key)){
				enabledCheckbox.setCheck(true);
				Vector onShutdownStarting = (Vector) allNotifications.get(key);
				if(onShutdownStarting != null){
					// Only the first recipient is shown. An address equal to the AllRecipients id
					// string means everyone; any other address is put in the user field.
					Recipient recipient = (Recipient)onShutdownStarting.firstElement();			
					boolean notifyAll = recipient.getAddress().equals(allUsers); 
					notifyAllButton.setCheck(notifyAll);
					notifySpecificUserButton.setCheck(! notifyAll);
					if(! notifyAll){
						notifyUserInput.setValue(recipient.getAddress());
					}
					String delay = String.valueOf(recipient.getInitialDelay());
					String interval = String.valueOf(recipient.getPeriodicInterval());
					delayInput.getEntry().setValue(delay);
					intervalInput.getEntry().setValue(interval);
				}
			}
		}
		
		
	}

	/**
	 * Apply the posted settings and rebuild the page.
	 */
	protected void doPost(PageContext pc) throws ServletException, IOException {

		// Steps run in order: parse the time, clear old commands, register the new one, set the
		// turn-off flags, set the notification, then redraw.
		logger.debug("ConfigureShutdown Posting");
		
		
		CommandFile shutdownCommandFile = null;

		String commandPath = pc.getPostQueryValue(theCommandFileToRunName);
		String timeRequiredToFinish = pc
		.getPostQueryValue(theTimeRequiredToFinishName);
		// Posted value of the turn-off radio group. It is compared with theTurnOffTheUPSName and
		// theTurnOffTheSOGName below.
		String upsGroupStatus = pc.getPostQueryValue(theTurnOffName);

		// Trim the command path value
		if (commandPath != null)
			commandPath = commandPath.trim();

		// Stays 0 when the time field is blank or cannot be parsed.
		Integer time = 0;

		try {
			if (timeRequiredToFinish != null
					&& !timeRequiredToFinish.isEmpty())
				time = Integer.valueOf(timeRequiredToFinish);

			// The accepted range is 0 to 1800 inclusive. For example, 2000 or -1 is stored under
			// the time error key so the bound entry can show it.
			if (time.intValue() < 0)
				pc.setValue("TimeRequiredToFinish", time.toString());
			else if (time.intValue() > 1800)
				pc.setValue("TimeRequiredToFinish", time.toString());

		} catch (NumberFormatException nfe) {
			// For example, "abc" is stored under the error key as entered, and time stays 0.
			pc.setValue("TimeRequiredToFinish", timeRequiredToFinish
					.toString());

		} catch (NullPointerException npe) {
			pc.setValue("TimeRequiredToFinish", "PCNS Internal Error");

		}

		Hashtable allCommands = (Hashtable) pc
		.get(CommandExecution.ListOfCommandObjects.getObjectId());

		// Every command now bound to shutdown-starting is unregistered first. As a result, the
		// only command this post registers is the one from the path field.
		if (allCommands != null) {
			Vector commandsToUnSchedule = (Vector) allCommands
			.get(ShutdownEvents.ShutdownStarting.getObjectId()
					.toString());
			if (commandsToUnSchedule != null) {
				// Unregister every command currently bound to the shutdown event
				Enumeration sdEnum = commandsToUnSchedule.elements();
				while (sdEnum.hasMoreElements()) {
					CommandFile sdcf = (CommandFile) sdEnum
					.nextElement();

					if (sdcf != null)
						pc.set(CommandExecution.UnRegisterCommandToExecute
								.getObjectId(), sdcf);

				}

			}
		}

		// An empty or whitespace-only path leaves the event with no command, because the earlier
		// ones were already unregistered.
		if (commandPath != null && !commandPath.isEmpty()) {
			shutdownCommandFile = new CommandFile(commandPath,
					ShutdownEvents.ShutdownStarting.getObjectId(), 0, time);
			pc.set(CommandExecution.RegisterCommandToExecute.getObjectId(),
					shutdownCommandFile);
		}

		Boolean turnOffTheUPSBool = null;

		// The UPS flag is true only when the posted group value is TurnOffUPS.
		if (upsGroupStatus.equals(theTurnOffTheUPSName))
			turnOffTheUPSBool = Boolean.valueOf(true);
		else
			turnOffTheUPSBool = Boolean.valueOf(false);

		pc.set(Control.TurnOffPowerSourceOnShutdown.getObjectId(), turnOffTheUPSBool);

		Boolean turnOffSOGBool = null;

		// The SOG flag is true only for TurnOffSOG. Posting TurnOffNone sets both flags false.
		if (upsGroupStatus.equals(theTurnOffTheSOGName))
			turnOffSOGBool = Boolean.valueOf(true);
		else
			turnOffSOGBool = Boolean.valueOf(false);

		pc.set(Control.TurnOffSOGOnShutdown.getObjectId(), turnOffSOGBool);

		// Runs before doGet so that the redrawn page reads the updated recipients.
		setNotification(pc);
		
		// doGet re-reads every value from the context, so the page shows what was actually stored.
		doGet(pc); // regen the page
	}


	/**
	 * Set the configuration correponding to the selections on the page
	 * 
	 * @param context
	 *            The <code>PageContext</code> object containing the post
	 *            request data
	 */
	private boolean setNotification(PageContext context) {
		// Stays false when notification is disabled on this system. Otherwise it holds the result
		// of the last context.set call.
		boolean result = false;
		if (isNotificationEnabled()) {
			IFlexEventDescriptor descriptor = new ShutdownStartingDescriptor();
			if (descriptor != null) {
				String enable = context.getPostQueryValue(kEnableCheckboxName);
				// Delay is parsed from this constant, so every recipient registered here gets an
				// initial delay of 0.
				String delayString = "0";
				String notifyAll = context.getPostQueryValue(kNotifyRadioButtonGroupName);
				String user = context.getPostQueryValue(kNotifySpecificUserName);
				String intervalString = context.getPostQueryValue(kNotifyIntervalName);

				int delay = 0;
				try {
					delay = Integer.valueOf(delayString);
				} catch (NumberFormatException nfe) {
					delay = 0;
				}
				
				int interval = 0;
				try {
					// A missing field gives a null string, which Integer.valueOf rejects with
					// NumberFormatException. For example, "15" gives 15, while "-5", "abc" or a
					// missing value store the raw input under the interval error key and use 0.
					interval = Integer.valueOf(intervalString);
					if( interval < 0){
						 logger.debug("Set Notification < 0 key:" + kNotificationIntervalError + " Value:" + intervalString);
						 context.setValue(kNotificationIntervalError, intervalString);
						 interval = 0;
					}
				} catch (NumberFormatException e) {
					 logger.debug("Set Notification NumberFormatException key:" + kNotificationIntervalError + " Value:" + intervalString);
					 context.setValue(kNotificationIntervalError, intervalString);
					 interval = 0;
				}

				// All recipients for the descriptor are removed first. Leaving Enable unchecked
				// therefore clears the notification.
				result = context.set(UnRegisterAllRecipientsForNotification.kOid, descriptor.getObjectId());
				// register a recipient only when the enable checkbox is on
				if (enable != null &&enable.equals("on")) {							
					Recipient recipient;
					// Choosing notify-all uses the AllRecipients id string as the address. Any
					// other choice uses the posted user field, which may be empty or null.
					if (notifyAll != null && notifyAll.equals(kNotifyAll)) {
						String AllUsers = AllRecipients.kOid.toString(); 
						recipient = new Recipient(AllUsers, descriptor.getObjectId(), delay, interval);
					} else {
						recipient = new Recipient(user, descriptor.getObjectId(), delay, interval);
					}			
					result = context.set(RegisterRecipientForNotification.kOid, recipient);
				}
			}
		}// else - Notification is not enabled
		else{
			logger.debug("setNotification: Notification is not enabled");
		}

		return result;
	}
}
