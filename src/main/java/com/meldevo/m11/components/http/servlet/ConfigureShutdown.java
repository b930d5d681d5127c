/*
 * Serves a form that configures what happens when a shutdown starts: a command file to run, a
 * delay before the operating-system shutdown, whether to turn off the power source, and who is
 * notified. doGet reads the current settings from the PageContext by object id, copies them into
 * controls held in instance fields, and writes the page. doPost reads the posted fields, writes
 * new settings back through pageContext.set, and then calls doGet so the reply shows what was
 * stored. setupLanguage must run before setupContexts and before any label is built, because both
 * read the localized text fields.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ShutdownStartingDescriptor;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Pair;
import com.meldevo.m11.components.http.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSection;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.powersource.control.TurnOffPowerSourceOnShutdown;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.ListOfNotificationRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterAllRecipientsForNotification;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

/** This is the servlet for setting the configuration for shutdown
 *
 */

public class ConfigureShutdown extends M11Servlet {

	ApcPage thePage = new ApcPage();

	/**
	 * Passed as the second argument of the command and time bound entries below. doGet and doPost
	 * also use kTimeRequiredToFinishError as the key under which they store a rejected time value.
	 */
	private static final String kCommandFileToRunError = "CommandFileToRunError";
	private static final String kTimeRequiredToFinishError = "TimeRequiredToFinish";
	
	/**
	 * Form field names. The same strings name the controls and are the keys doPost reads with
	 * getPostQueryValue, so a control and its post lookup must use the same string.
	 */
	private String theCommandFileToRunName = "CommandFileToRun";
	private String theTimeRequiredToFinishName = "TimeRequiredToFinish";
	private String theTurnOffTheUPSName = "TurnOffUPS";
	
	/**
	 * Keys that setupLanguage looks up in the resource bundle; the text fields below hold their
	 * localized values.
	 */
	private String kHeadingId = "Shutdown.Heading";
	private String kSubHeadingId = "Shutdown.SubHeading";
	private String kCommandFileToRunId = "Shutdown.CommandFileToRun";
	private String kTimeRequiredToFinishId = "Shutdown.TimeRequiredToFinish";
	private String kTurnOffTheUPSId = "Shutdown.TurnOffTheUPS";
	private String kTurnOffTheUPSWarningId = "Shutdown.TurnOffTheUPSWarning";
	private String kDurationWarningId = "Shutdown.DurationWarning";
	
	private String theHeadingText;
	private String theSubHeadingText;
	private String theCommandFileToRunText;
	private String theTimeRequiredToFinishText;
	private String theTurnOffTheUPSText;
	private String theTurnOffTheUPSWarningText;
	private String theDurationWarningText;
	
	/**
	 * The controls live in instance fields. doGet resets their values before filling them from the
	 * stored settings, so values left by an earlier request are overwritten.
	 */
	private ApcBoundEntry theCommandFileToRunControl = 
					new ApcBoundEntry(theCommandFileToRunName, kCommandFileToRunError);
	
	private ApcBoundEntry theTimeRequiredToFinishControl =
					new ApcBoundEntry(theTimeRequiredToFinishName, kTimeRequiredToFinishError);
					
	private Checkbox theTurnOffTheUPSControl = new Checkbox(theTurnOffTheUPSName);	
	/**
	 * Base name of the bundle that setupLanguage loads for the request's locale.
	 */
	private String theResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI";

        /**
         * Used to replace double quotes in a command path with the HTML entity before the path is
         * placed in the text entry.
         */
        private static final String kHtmlQuoteChar = "&quot;";
        private static final String kQuotationMarkChar  = "\"";

	/**
	 * Values of the two Notify radio buttons. setNotification treats any posted Notify value other
	 * than kNotifyAll, or no value at all, as a specific user.
	 */
	private static final String kNotifyAll = "NotifyAll";
	private static final String kNotifySpecificUser =
				   	   "NotifySpecificUser";
	private static final String kEnableId = "Notifier.Enable";
	private static final String kDelayId = "Notifier.Delay";
	private static final String kDelayErrorId = "Notifier.DelayError";
	private static final String kNotifyAllId = "Notifier.All";
	private static final String kNotifySpecificUserId = "Notifier.Specific";
	private static final String kIntervalId = "Notifier.Interval";
	private static final String kIntervalErrorId = "Notifier.IntervalError";
	/**
	 * Public field names for the notification controls; setNotification reads the post under these
	 * same names.
	 */
	public static final String kEnableCheckboxName = "Enable";
	public static final String kNotifyRadioButtonGroupName = "Notify";
	public static final String kDelayName = "Delay";
	public static final String kNotifySpecificUserName = "User";
	public static final String kNotifyIntervalName = "Interval";

	private String theEnableText;
	private String theDelayText;
	private String theDelayErrorText;
	private String theNotifyAllText;
	private String theNotifySpecificUserText;
	private String theIntervalText;
	private String theIntervalErrorText;

	private Checkbox theEnableCheckbox =
					new Checkbox(kEnableCheckboxName);
	private RadioButton theNotifyAll =
					new RadioButton(kNotifyRadioButtonGroupName);
	private RadioButton theNotifySpecificUser =
					new RadioButton(kNotifyRadioButtonGroupName);
	private ApcBoundEntry theDelay =
					new ApcBoundEntry(kDelayName);
	private TextInput theSpecificUser =
					new TextInput(kNotifySpecificUserName);
	private ApcBoundEntry theNotificationInterval =
					new ApcBoundEntry(kNotifyIntervalName);

	/**
	 * Loads every label and error text for the given locale. resourceFileName first holds the
	 * bundle name and is then overwritten with each key just before its lookup, so the trace in
	 * the catch names the bundle or key that was missing. One missing key stops the loading: the
	 * texts after it keep their earlier values, which are null if they were never loaded.
	 */
	public void setupLanguage(Locale language) {
		String resourceFileName = theResourceFile;
                
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(
									   resourceFileName,
								           language);
			
			resourceFileName = kHeadingId;
			theHeadingText = bundle.getString(resourceFileName);

			resourceFileName = kSubHeadingId;
			theSubHeadingText = bundle.getString(resourceFileName);

			resourceFileName = kCommandFileToRunId;
			theCommandFileToRunText = bundle.getString(resourceFileName);

			resourceFileName =  kTimeRequiredToFinishId;
			theTimeRequiredToFinishText = bundle.getString(resourceFileName);

			resourceFileName = kTurnOffTheUPSId;
			theTurnOffTheUPSText = bundle.getString(resourceFileName);

			resourceFileName = kTurnOffTheUPSWarningId;
			theTurnOffTheUPSWarningText = bundle.getString(resourceFileName);

			resourceFileName = kDurationWarningId;
			theDurationWarningText = bundle.getString(resourceFileName);

			resourceFileName = kEnableId;
			theEnableText = bundle.getString(resourceFileName);
			
			resourceFileName = kDelayId;
			theDelayText = bundle.getString(resourceFileName);
			
			resourceFileName = kDelayErrorId;
			theDelayErrorText = bundle.getString(resourceFileName);
						
			resourceFileName = kNotifyAllId;
			theNotifyAllText = bundle.getString(resourceFileName);
			
			resourceFileName = kNotifySpecificUserId;
			theNotifySpecificUserText = bundle.getString(resourceFileName);
						
			resourceFileName = kIntervalId;
			theIntervalText = bundle.getString(resourceFileName);
			
			resourceFileName = kIntervalErrorId;
			theIntervalErrorText = bundle.getString(resourceFileName);
			
		}
		catch (MissingResourceException ex) {
			DEBUG.Trace(  "Http cannot load a needed resource called: "
			            + resourceFileName);
			DEBUG.Log(  this.getClass().getName()
				  , "Malformed resource file"
				  , new StackTraceDebugModel(ex));
		}
	}
	/**
	 * Gives the delay and interval entries their localized error texts and sets the radio values
	 * that setNotification compares against. It reads fields filled by setupLanguage, so it must
	 * run after that method.
	 */
	private void setupContexts() {

		theDelay.setErrorContext(theDelayErrorText);
		theNotificationInterval.setErrorContext(theIntervalErrorText);

		theNotifyAll.setValue(kNotifyAll);
		theNotifySpecificUser.setValue(kNotifySpecificUser);
	}
	
	protected void init(PageContext pageContext) throws ServletException 
	{

	}

	/**
	 * Builds the page in this order: a header, then one form section holding the notification
	 * rows, the shutdown rows and the buttons. Control values are set after the controls are added
	 * to the section. They still appear in the output because the page is written only at the end,
	 * by writeHTML.
	 */
	protected void doGet( PageContext pageContext )
		throws ServletException, IOException
	{
		ApcPage apcPage = new ApcPage();
		setupLanguage(pageContext.getLocale());
		setupContexts();
		
		ApcSectionHeader apcSectionHeader = new ApcSectionHeader(
							theHeadingText, theSubHeadingText);
		apcSectionHeader.setHelpId("ConfigShutdown");
		apcPage.add(apcSectionHeader);

		ApcForm apcForm = new ApcForm("CFGSHUTDOWN", "/ConfigureShutdown"); 
		ApcSection apcSection = new ApcSection();

		ApcSectionLabel apcSectionLabelEnable = new ApcSectionLabel(theEnableText);
		ApcSectionLabel apcSectionLabelDelay = new ApcSectionLabel(theDelayText);
		ApcSectionLabel apcSectionLabelNotifyAll = new ApcSectionLabel(theNotifyAllText);
		ApcSectionLabel apcSectionLabelNotifyUser =
			new ApcSectionLabel(theNotifySpecificUserText);
		ApcSectionLabel apcSectionLabelNotifAgain = new ApcSectionLabel(theIntervalText);

		theNotificationInterval.getEntry().setSize("4");


		apcSection.add(apcSectionLabelEnable, theEnableCheckbox);
		apcSection.add(new Pair(theNotifyAll, apcSectionLabelNotifyAll),
				new NonBlankSpace());
		apcSection.add(new Pair(theNotifySpecificUser, apcSectionLabelNotifyUser),
				theSpecificUser);
		apcSection.add(apcSectionLabelNotifAgain, theNotificationInterval);
		apcSection.addSpacer();
		apcSection.addSpacer();
		apcSection.addSpacer();


		ApcSectionLabel  apcLabelCommandfileToRun = 
				new ApcSectionLabel(theCommandFileToRunText);
				
		ApcSectionLabel  apcLabelTimeRequiredToFinish = 
				new ApcSectionLabel(theTimeRequiredToFinishText);
				
		ApcSectionLabel  apcLabelTurnOffInitiallyTheUPS = 
				new ApcSectionLabel(theTurnOffTheUPSText);
				
		ApcStandardFont apcFontTurnOffInitiallyTheUPSWarning = 
				new ApcStandardFont(theTurnOffTheUPSWarningText);
				
		ApcStandardFont apcFontDurationWarning = 
				new ApcStandardFont(theDurationWarningText);
				
		apcSection.add(apcLabelCommandfileToRun, theCommandFileToRunControl);
		apcSection.add(apcLabelTimeRequiredToFinish,theTimeRequiredToFinishControl);
		apcSection.add(apcFontDurationWarning,new NonBlankSpace());
		apcSection.add(new Pair(theTurnOffTheUPSControl,apcLabelTurnOffInitiallyTheUPS),
				new NonBlankSpace());
		apcSection.add(apcFontTurnOffInitiallyTheUPSWarning,new NonBlankSpace());

		apcSection.addButtons();
		apcForm.add(apcSection);
		apcPage.add(apcForm);
		
		// Defaults shown when no setting is stored: a single space as the command path, an empty
		// time and an unchecked power-off box.
		theCommandFileToRunControl.getEntry().setValue(" ");
		theTimeRequiredToFinishControl.getEntry().setValue("");
		theTurnOffTheUPSControl.setCheck(false);

		// this will set up the initial condition at the start
		Hashtable commandHash = (Hashtable) 
              pageContext.get(ListOfCommandObjects.kOid);

		// Commands are keyed by the ShutdownStarting id in string form, and only the first command
		// in that vector is shown.
		if (commandHash != null) {
			Vector vectorOfCommands = (Vector) commandHash.get(ShutdownStarting.kOid.toString());
			if (vectorOfCommands != null) {
				CommandFile theFile = (CommandFile) vectorOfCommands.elementAt(0);
				
				// Double quotes become &quot; so the path stays intact inside the entry's value.
				// For example, run "a b".bat is shown as run &quot;a b&quot;.bat.
				if (theFile.getPath().length() > 0) {
                                   theCommandFileToRunControl.getEntry().setValue(theFile.getPath().replaceAll(
                                         kQuotationMarkChar,kHtmlQuoteChar));
				}
				else {	
					theCommandFileToRunControl.getEntry().setValue("");
				}
			}
		}
		
		// The stored delay is a VariableBinding in the first vector element, and its value is an
		// Integer. When that binding is null, the time error key is set to an empty string
		// instead.
		Vector vectorOfDelays =(Vector)
                      pageContext.get(DelayBeforeExecuting.kOid);
         
		if (vectorOfDelays != null) {
			VariableBinding theBinding = (VariableBinding) vectorOfDelays.elementAt(0);
			
			if (theBinding != null) {
				Integer theDelay = (Integer) theBinding.getValue();
				theTimeRequiredToFinishControl.getEntry().setValue(theDelay.toString());
			}
			else {
				pageContext.setValue(kTimeRequiredToFinishError,"");
			}
		}
		
		Boolean theTurnOffTheUPSInitially = (Boolean) 
              pageContext.get(TurnOffPowerSourceOnShutdown.kOid);
              
		// The power-off box stays unchecked when no flag is stored.
		if (theTurnOffTheUPSInitially != null) {
			theTurnOffTheUPSControl.setCheck(theTurnOffTheUPSInitially);
		}

		// The notification controls are filled last, from the stored recipient list.
		refreshNotifyData(pageContext);

		pageContext.writeHTML(apcPage);
	}

	/**
	 * Resets the notification controls to their defaults: disabled, notify all, no user, and delay
	 * and interval of 0. If a recipient entry exists for ShutdownStarting, it checks the enable
	 * box and then copies the address, delay and interval of the first recipient.
	 */
	private void refreshNotifyData(PageContext pageContext) {
		ObjectId allRecipients = new ObjectId(AllRecipients.kOid);
		String allRecipientsStringForm = allRecipients.toString();

		theEnableCheckbox.setCheck(false);
		theNotifyAll.setCheck(true);
		theNotifySpecificUser.setCheck(false);
		theSpecificUser.setValue("");
		theDelay.getEntry().setValue("0");
		theNotificationInterval.getEntry().setValue("0");
		
		Hashtable recipientList = (Hashtable)
                      pageContext.get(ListOfNotificationRecipients.kOid);
                      
		if (recipientList != null) {
			ObjectId shutdownId = new ObjectId(ShutdownStarting.kOid);
			String shutdownIdString = shutdownId.toString();
			
			if (recipientList.containsKey(shutdownIdString)) {
				theEnableCheckbox.setCheck(true);
			
				Vector recipientVector = (Vector) recipientList.get(shutdownIdString);
				
				if (recipientVector != null) {
					Recipient   recipient = (Recipient)recipientVector.firstElement();

					
					// An address equal to the AllRecipients id string means notify everyone, and
					// any other address is shown as the specific user. Exactly one of the two
					// radio buttons ends up checked.
					boolean isAllRecipients =
						recipient.getAddress().equals(allRecipientsStringForm);
						
					theNotifyAll.setCheck(isAllRecipients);
					theNotifySpecificUser.setCheck(!isAllRecipients);
					
					if (false == isAllRecipients) {
						theSpecificUser.setValue(recipient.getAddress());
					}
					
					String delay = String.valueOf(recipient.getInitialDelay());
					String interval = String.valueOf(recipient.getPeriodicInterval());
					theDelay.getEntry().setValue(delay);
					theNotificationInterval.getEntry().setValue(interval);
}
			}
		}
	}

	/**
	 * Applies the posted settings in a fixed order. It checks the inputs, unregisters the commands
	 * stored for ShutdownStarting, registers the new one, stores the delay and the power-off flag,
	 * and replaces the notification recipients. It then redraws with doGet so the page shows the
	 * stored state.
	 */
	protected void doPost( PageContext pageContext )
		throws ServletException, IOException
	{
	   DEBUG.Trace( "ConfigureShutdown Posting");


		boolean turnOffTheUPSBatteries = false;
		String theCommandFile = pageContext.getPostQueryValue(theCommandFileToRunName);
		String theTimeRequiredToFinish = pageContext.getPostQueryValue(theTimeRequiredToFinishName);
		String theTurnOffTheUPS = pageContext.getPostQueryValue(theTurnOffTheUPSName);
		Boolean shutdownFlag = null;
		CommandFile commandFileRegistered;
		VariableBinding theVB;
		Integer delay;
		
		// A missing or empty command path is replaced by a single space, the same placeholder
		// doGet shows by default.
		if ((theCommandFile != null) && (theCommandFile.length() > 0)) {
                       
		}
		else {
			theCommandFile = " ";
		}

		delay = new Integer(0);
		
		// A time that parses but is not positive is kept and flagged under the error key. Text
		// that does not parse is flagged and replaced by "10". For example, "0" flags "0" and
		// later stores 0, while "abc" flags "abc" and later stores 10.
		try {
                 delay = new Integer(theTimeRequiredToFinish);
                 
				if ( delay.intValue() > 0 ) {
				}
				else   {								
					 pageContext.setValue(kTimeRequiredToFinishError,delay.toString());
				}
		 }

		catch (NumberFormatException ex) { // set up notification of the problem
                pageContext.setValue(kTimeRequiredToFinishError,theTimeRequiredToFinish.toString());
                int timeRequiredToFinish = 1;
                theTimeRequiredToFinish = "10";
		 }

		if ((theTimeRequiredToFinish != null) && (theTimeRequiredToFinish.length() > 0)) {

		}

		else { // set up to be 10 by default and notify of the state.
								
                pageContext.setValue(kTimeRequiredToFinishError,theTimeRequiredToFinish.toString());
                int timeRequiredToFinish = 1;
                theTimeRequiredToFinish = "10";
		}

		// unregister the commands currently registered for shutdown
		Hashtable commandHash = (Hashtable) 
			pageContext.get(ListOfCommandObjects.kOid);

		// Each non-null command in the vector stored for ShutdownStarting is passed to
		// UnRegisterCommandToExecute before the new one is registered; null entries are skipped.
		if (commandHash != null) {
			Vector vectorOfCommands = (Vector) commandHash.get(ShutdownStarting.kOid.toString());

			if (vectorOfCommands != null)  {
				CommandFile commandFile;
				Enumeration e = vectorOfCommands.elements();

				while (e.hasMoreElements()) {
					commandFile = (CommandFile) e.nextElement();
					if (commandFile != null) {
						pageContext.set ( UnRegisterCommandToExecute.kOid,
							   	     	     commandFile );
					}
				}
			}
		}

		// The new command is tied to the ShutdownStarting event id, with both trailing numeric
		// arguments set to zero.
		commandFileRegistered =
			new CommandFile (theCommandFile, ShutdownStarting.kOid, 0, 0);
			
		pageContext.set (RegisterCommandToExecute.kOid, commandFileRegistered );

		// Parses the time again; by now it holds either the posted number or "10". The value is
		// bound to the OSshutdown id and stored under DelayBeforeExecuting, which doGet reads
		// back.
		delay = new Integer(theTimeRequiredToFinish);	

		theVB = 
			new VariableBinding(OSshutdown.kOid, delay );

		pageContext.set(DelayBeforeExecuting.kOid, theVB);

		shutdownFlag = null;

		// A browser posts a checkbox only when it is checked, so the flag is true exactly when the
		// TurnOffUPS field is present, whatever its value.
		if (theTurnOffTheUPS != null) {
			shutdownFlag = new Boolean(true);
		}
		else {
			shutdownFlag = new Boolean(false);
		}
		
		pageContext.set(TurnOffPowerSourceOnShutdown.kOid,shutdownFlag);

		// Notification settings are applied before doGet, so the redrawn page reflects them.
		setNotification(pageContext);
		doGet(pageContext);
	}
	
	/**
	 * Replaces the recipients for the shutdown-starting event with the posted choice and returns
	 * the result of the last pageContext.set call. All recipients for the descriptor's object id
	 * are unregistered first. A new recipient is registered only when the Enable box posts "on",
	 * so an unchecked box leaves no recipient.
	 */
	private boolean setNotification(PageContext pageContext) {
		boolean isChanged = false;
		String theDelayAsString = null;
		IFlexEventDescriptor 
                      flexEventDescriptor = new ShutdownStartingDescriptor();
                      
		int theDelayAsInteger = 0;
		int theIntervalAsInteger = 0;

		if ( null != flexEventDescriptor ) {
			String enableExportCheckboxValue  =
					       pageContext.getPostQueryValue(
							kEnableCheckboxName);

			String notifyType =
					       pageContext.getPostQueryValue(
							kNotifyRadioButtonGroupName);

			theDelayAsString = "0";
			String specificUserName =
					       pageContext.getPostQueryValue(
							kNotifySpecificUserName);
			String intervalName =
					       pageContext.getPostQueryValue(
							kNotifyIntervalName);

			try {
				theDelayAsInteger = Integer.valueOf(theDelayAsString);
				
			}
			catch (NumberFormatException ex) {
				theDelayAsInteger = 0;
			}			
			// A missing or non-numeric interval becomes 0; for example, "15" gives 15 and "x"
			// gives 0.
			try {
				theIntervalAsInteger = Integer.valueOf(intervalName);
			}
			catch (NumberFormatException ex) {
				theIntervalAsInteger = 0;
			}

			isChanged =
				pageContext.set(
				             UnRegisterAllRecipientsForNotification.kOid,
				             flexEventDescriptor.getObjectId() );

			if (		(null == enableExportCheckboxValue)
					||	(false == enableExportCheckboxValue.equals("on") )
				) {
			} else {
				Recipient theRecipient;
				ObjectId allRecipients =
					new ObjectId(AllRecipients.kOid);
				String allRecipientsStringForm =
					allRecipients.toString();

				// When Notify is NotifyAll, the recipient address is the AllRecipients id string,
				// the form refreshNotifyData recognizes as everyone. Otherwise, including when no
				// radio value is posted, the posted user name is used.
				if (		(null == notifyType)
						||	(false == notifyType.equals(kNotifyAll))
					) {
					theRecipient =
						new Recipient(	  specificUserName
								, flexEventDescriptor.getObjectId()
								, theDelayAsInteger
								, theIntervalAsInteger );
					;
				} else {
					theRecipient =
						new Recipient(allRecipientsStringForm
								, flexEventDescriptor.getObjectId()
								, theDelayAsInteger
								, theIntervalAsInteger );
				}
				isChanged =
					pageContext.set(
				        		RegisterRecipientForNotification.kOid
				    			, theRecipient );
			}
		}
		return isChanged;
	}
}
