/*
 * Renders and saves the shutdown settings page: the command file run when shutdown starts, the
 * seconds to wait before the OS shutdown, whether to turn off the UPS and, where the platform
 * allows, a notification sent when shutdown starts. doGet loads the locale's text, builds a fresh
 * page, resets the controls held in instance fields to defaults and then fills them from settings
 * read through the PageContext by object id. doPost reads the posted fields by the same names,
 * replaces out-of-range or unparseable numbers while recording the rejected text under error keys,
 * and writes each setting back with context.set. It ends by calling doGet, so the page shows what
 * was just stored. Notification settings follow the same read and write path through
 * refreshNotifyData and setNotification.
 */
package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ShutdownStartingDescriptor;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Pair;
import com.meldevo.m11.components.WebServer.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.WebServer.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.WebServer.html.form.TextInput;
import com.meldevo.m11.debug.M11Debug;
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

/**
 <code>ConfigureShutdown</code> is a Servlet which collects all of the 
 information necessary to configure the command file that is run upon system 
 shutdown. It also collects the amount of time that the system must wait 
 before shutdown.  

 */
public class ConfigureShutdown extends M11Servlet
{
	ApcPage thePage = new ApcPage(ServiceManager.getInstance());

	//Error ids
	private static final String kCommandFileToRunError = "CommandFileToRunError";
	/**
	 * The error key has the same text as the data field name, so the literal
	 * "TimeRequiredToFinish" passed to context.setValue in doGet and doPost addresses this key.
	 */
	private static final String kTimeRequiredToFinishError =
		"TimeRequiredToFinish";
	private static final String kNotificationIntervalError =
		"NotificationIntervalError";

	//Data ids
	private String theCommandFileToRunName = "CommandFileToRun";
	/**
	 * Each data id is both the name given to its control and the key doPost reads back with
	 * getPostQueryValue, so page and post stay in step as long as these fields are used for both.
	 */
	private String theTimeRequiredToFinishName = "TimeRequiredToFinish";
	private String theTurnOffTheUPSName = "TurnOffUPS";

	//Static text keys
	private String kHeadingId = "Shutdown.Heading";
	private String kSubHeadingId = "Shutdown.SubHeading";

	/**
	 * Keys looked up in the resource bundle by setupLanguage; a key absent from the bundle stops
	 * the lookup of every key read after it.
	 */
	private String kCommandFileToRunId = "Shutdown.CommandFileToRun";
	private String kTimeRequiredToFinishId =
		"Shutdown.TimeRequiredToFinish";
	private String kTurnOffTheUPSId = "Shutdown.TurnOffTheUPS";
	private String kTurnOffTheUPSWarningId =
		"Shutdown.TurnOffTheUPSWarning";
	private String kDurationWarningId =
		"Shutdown.DurationWarning";

	//Strings
	private String theHeadingText;
	private String theSubHeadingText;

	private String theCommandFileToRunText;
	private String theTimeRequiredToFinishText;

	private String theTurnOffTheUPSText;
	private String theTurnOffTheUPSWarningText;
	private String theDurationWarningText;

	//Controls
	private ApcBoundEntry theCommandFileToRunControl =
		new ApcBoundEntry(theCommandFileToRunName, kCommandFileToRunError);
	/**
	 * Controls are instance fields reused on every request, so doGet overwrites each value with a
	 * default before filling it from stored settings.
	 */
	private ApcBoundEntry theTimeRequiredToFinishControl =
		new ApcBoundEntry(
			theTimeRequiredToFinishName,
			kTimeRequiredToFinishError);

	private Checkbox theTurnOffTheUPSControl =
		new Checkbox(theTurnOffTheUPSName);

	/**
	 * Bundle base name, resolved against the request locale in setupLanguage.
	 */
	private String theResourceFile =
		"com.meldevo.m11.components.WebServer.I18n.WebServer";

	/**
	 * Quotation marks in a stored command path are replaced by this entity before the path is put
	 * in the entry, so the page markup receives no raw quote character from the path.
	 */
	private static final String kHtmlQuoteChar = "&quot;";
	private static final String kQuotationMarkChar = "\"";

	/**
	 * Radio values posted under the Notify group; setNotification treats only kNotifyAll as
	 * notify-all, and any other value, or none, as a specific user.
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
	 * Names of the notification controls, which setNotification reads back from the post.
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

	private Checkbox theEnableCheckbox = new Checkbox(kEnableCheckboxName);
	private RadioButton theNotifyAll =
		new RadioButton(kNotifyRadioButtonGroupName);
	private RadioButton theNotifySpecificUser =
		new RadioButton(kNotifyRadioButtonGroupName);
	private ApcBoundEntry theDelay =
		new ApcBoundEntry(kDelayName);
	private TextInput theSpecificUser =
		new TextInput(kNotifySpecificUserName);
	private ApcBoundEntry theNotificationInterval =
		new ApcBoundEntry(kNotifyIntervalName, kNotificationIntervalError);

	/**
	 * Reads the strings in order inside one try block, so a MissingResourceException leaves the
	 * failing key and every later one with its earlier value (null on first use); the error is
	 * only logged, and only in development builds.
	 */
	public void setupLanguage(Locale locale)
	{
		String resourceFile = theResourceFile;

		try
		{
			ResourceBundle staticResources =
				ResourceBundle.getBundle(resourceFile, locale);
			theHeadingText = staticResources.getString(kHeadingId);
			theSubHeadingText = staticResources.getString(kSubHeadingId);

			theCommandFileToRunText =
				staticResources.getString(kCommandFileToRunId);
			theTimeRequiredToFinishText =
				staticResources.getString(kTimeRequiredToFinishId);

			theTurnOffTheUPSText = staticResources.getString(kTurnOffTheUPSId);
			theTurnOffTheUPSWarningText =
				staticResources.getString(kTurnOffTheUPSWarningId);

			theDurationWarningText =
				staticResources.getString(kDurationWarningId);

			theEnableText =
				staticResources.getString(kEnableId);
			theDelayText =
				staticResources.getString(kDelayId);
			theDelayErrorText =
				staticResources.getString(kDelayErrorId);
			theNotifyAllText =
				staticResources.getString(kNotifyAllId);
			theNotifySpecificUserText =
				staticResources.getString(kNotifySpecificUserId);
			theIntervalText =
				staticResources.getString(kIntervalId);
			theIntervalErrorText =
				staticResources.getString(kIntervalErrorId);

		}
		catch (MissingResourceException err)
		{
			if (M11Debug.Development)
			{
				M11Debug.log(
					"Malformed resource file, " + err.toString());
			}
		}

	} // set up language

	/**
	 * Must run after setupLanguage, because the error formats come from strings it loads; the
	 * values set on the radio buttons are what the browser posts for the Notify group.
	 */
	private void setupContexts()
	{
		theDelay.setErrorFormat(theDelayErrorText);
		theNotificationInterval.setErrorFormat(theIntervalErrorText);
		theNotifyAll.setValue(kNotifyAll);
		theNotifySpecificUser.setValue(kNotifySpecificUser);
	}

	protected void init(PageContext context) throws ServletException
	{
	}

	/**
	 * Returns false only when os.name, lowercased, starts with "windows" and os.version starts
	 * with "6."; for example "Windows 7" with version "6.1" hides notification, while version
	 * "10.0" or any non-Windows name shows it. Both doGet and setNotification check it, so hidden
	 * controls are also not saved.
	 */
	protected boolean isNotificationEnabled()
	{
		boolean enabled=true;
		String operatingSystem;
		String operatingSystemVersion;

		operatingSystem = new String(System.getProperty("os.name"));
		operatingSystemVersion = new String(System.getProperty("os.version"));
		if(operatingSystem.toLowerCase().startsWith("windows"))
		{
			if((operatingSystemVersion.startsWith("6."))) // Windows 6.x releases
				enabled=false;
			else
				enabled=true;
		}
		else
			enabled=true;
		return enabled;
	}

	protected void doGet(PageContext context) throws
		ServletException, IOException
	{
		// A new page is built on each request, so content added by one request is not carried into
		// the next.
		ApcPage localThePage = new ApcPage(ServiceManager.getInstance());

		//Setup for this page 
		setupLanguage(context.getLocale());
		// Language must load first: setupContexts and every label below use the strings it sets.
		setupContexts();

		ApcSectionHeader heading =
			new ApcSectionHeader(theHeadingText, theSubHeadingText);
		heading.setHelpId(ApcHelp.SHUTDOWN_SETTINGS);
		localThePage.add(heading);

		// The form submits to "/ConfigureShutdown" under the field names above, which doPost
		// reads.
		ApcForm form = new ApcForm("CFGSHUTDOWN", "/ConfigureShutdown");
		ApcSection section = new ApcSection();
		ApcSectionLabel enableLabel = new ApcSectionLabel( theEnableText );
		ApcSectionLabel delayLabel = new ApcSectionLabel( theDelayText );
		ApcSectionLabel notifyAllLabel = new ApcSectionLabel( theNotifyAllText );
		ApcSectionLabel notifySpecificUserLabel = 
			new ApcSectionLabel( theNotifySpecificUserText );
		ApcSectionLabel intervalLabel = 
			new ApcSectionLabel( theIntervalText );

		theNotificationInterval.getEntry().setSize("4"); 

		// Hide notification support where it is not available
		if (isNotificationEnabled())
		{
			// Each row pairs a label with a control; the notify-all row puts a non-breaking filler
			// in the control column, while the specific-user row puts the user text box there.
			section.add( enableLabel, theEnableCheckbox );
			section.add( new Pair (theNotifyAll, notifyAllLabel),
					new NonBlankSpace() );
			section.add( new Pair (theNotifySpecificUser, 
						notifySpecificUserLabel),
					theSpecificUser );
			section.add( intervalLabel, theNotificationInterval );
			// Three spacers separate the notification rows from the shutdown rows below them.
			section.addSpacer();
			section.addSpacer();
			section.addSpacer();
		}

		ApcSectionLabel commandFileToRunLabel =
			new ApcSectionLabel(theCommandFileToRunText);
		ApcSectionLabel timeRequiredToFinishLabel =
			new ApcSectionLabel(theTimeRequiredToFinishText);
		ApcSectionLabel turnOffTheUPSLabel =
		new ApcSectionLabel(theTurnOffTheUPSText);
		ApcStandardFont turnOffTheUPSWarning =
			new ApcStandardFont(theTurnOffTheUPSWarningText);
		ApcStandardFont durationWarning =
			new ApcStandardFont(theDurationWarningText);

		section.add(commandFileToRunLabel, theCommandFileToRunControl);
		section.add(timeRequiredToFinishLabel, theTimeRequiredToFinishControl);
		section.add(durationWarning, new NonBlankSpace());
		section.add(new Pair (theTurnOffTheUPSControl, turnOffTheUPSLabel),
				new NonBlankSpace());
		section.add(turnOffTheUPSWarning, new NonBlankSpace());
		section.addButtons();

		form.add(section);
		localThePage.add(form);

		// Defaults are set after the controls are placed and before stored values are read; the
		// command file default is a single space, the same value doPost stores when the field is
		// posted empty.
		theCommandFileToRunControl.getEntry().setValue(" ");
		theTimeRequiredToFinishControl.getEntry().setValue("");

		theTurnOffTheUPSControl.setCheck(false);

		VariableBinding vb;
		// The command list is a table keyed by the string form of an event's object id, each value
		// a Vector of CommandFile entries.
		Hashtable commandListData =
			(Hashtable) context.get(ListOfCommandObjects.kOid);

		//Show the command file registered for shutdown, if one is set up
		if (commandListData != null)
		{
			Vector cfgs =
				(Vector) commandListData.get(ShutdownStarting.kOid.toString());
			if (cfgs != null)
			{
				// Only the first command file registered for the shutdown-starting event is shown.
				// A stored path of "C:\My Files\run.bat" inside quotation marks is shown as
				// &quot;C:\My Files\run.bat&quot;.
				CommandFile cmd = (CommandFile) cfgs.elementAt(0);
				if (cmd.getPath().length() > 0)
				{
					theCommandFileToRunControl.getEntry().setValue(
						cmd.getPath().replaceAll(
							kQuotationMarkChar,
							kHtmlQuoteChar));
				}
				else
				{
					theCommandFileToRunControl.getEntry().setValue("");
				}
			}
		}

		// The wait time comes from the first VariableBinding's Integer value; a stored 30 is shown
		// as "30".
		Vector delayBeforeList = (Vector) context.get(DelayBeforeExecuting.kOid);
		if (delayBeforeList != null)
		{
			vb = (VariableBinding) delayBeforeList.elementAt(0);
			if (vb != null)
			{
				Integer delayBeforeShutdown = (Integer) vb.getValue();
				theTimeRequiredToFinishControl.getEntry().setValue(
					delayBeforeShutdown.toString());
			}
			else
			{
				// With no binding, an empty string is recorded under the TimeRequiredToFinish key
				// while the entry keeps its empty default.
				context.setValue("TimeRequiredToFinish", "");
			}
		}

		//context.get() returns a java Object, Boolean is an object containing a boolean.
		Boolean isTurnOffTheUPSSelected =
			(Boolean) context.get(TurnOffPowerSourceOnShutdown.kOid);
		// Only a stored value changes the checkbox; otherwise it stays unchecked from the default
		// above.
		if (isTurnOffTheUPSSelected != null)
		{
			theTurnOffTheUPSControl.setCheck(isTurnOffTheUPSSelected);
		}
		
		// Notification controls are reset and filled last, after every shutdown control.
		refreshNotifyData( context );

		context.writeHTML(localThePage);
	}

	/**
	 * Resets the notification controls to defaults (disabled, notify all, no user, delay and
	 * interval 0) and, when a recipient is registered for the shutdown-starting event, replaces
	 * them with that recipient's settings.
	 */
	private void refreshNotifyData(PageContext context)
	{
		ObjectId allRecipientsOid;

		allRecipientsOid = new ObjectId( AllRecipients.kOid );

		theEnableCheckbox.setCheck(false);
		
		theNotifyAll.setCheck(true);
		theNotifySpecificUser.setCheck(false);
		theSpecificUser.setValue("");
		
		theDelay.getEntry().setValue("0");
		theNotificationInterval.getEntry().setValue("0");

		Hashtable notificationRecipientsTable =
			(Hashtable) context.get(ListOfNotificationRecipients.kOid);

		if (notificationRecipientsTable != null)
		{
			// The key is the string form of the shutdown-starting object id; its presence alone
			// checks the Enable box.
			String strOid = new ObjectId(ShutdownStarting.kOid).toString();
			if( notificationRecipientsTable.containsKey( strOid ) )
			{
				theEnableCheckbox.setCheck(true);
				
				Vector notificationList =
					(Vector) notificationRecipientsTable.get(strOid);

				if( notificationList != null )
				{
					boolean checkNotifyAll = false;
					// The first recipient decides the radio choice: an address equal to the
					// all-recipients object id string selects notify-all, and any other address
					// selects a specific user and fills the user box with it.
					Recipient recipient = (Recipient) notificationList.firstElement();
					checkNotifyAll = 
						recipient.getAddress().equals( 
								allRecipientsOid.toString() );
					theNotifyAll.setCheck( checkNotifyAll );
					theNotifySpecificUser.setCheck( !checkNotifyAll );
					if( !checkNotifyAll )
					{
						theSpecificUser.setValue( recipient.getAddress() );
					}
					
					// Delay and interval are shown as decimal text, so a recipient with interval
					// 60 shows "60".
					String delay = String.valueOf( 
							recipient.getInitialDelay() );
					String interval = String.valueOf( 
							recipient.getPeriodicInterval() );
							
					theDelay.getEntry().setValue( delay );
					theNotificationInterval.getEntry().setValue( interval );
				}
			}
		}
	}

	/**
	 * Saves the posted settings in a fixed order (command file, wait time, UPS switch,
	 * notification) and then renders the page again through doGet.
	 */
	protected void doPost(PageContext context) throws
		ServletException, IOException
	{
		if (M11Debug.Development)
			M11Debug.log("ConfigureShutdown Posting");
		
		boolean badData = false;
		String strCommandFile =
			context.getPostQueryValue(theCommandFileToRunName);
		String strTimeRequiredToFinish =
			context.getPostQueryValue(theTimeRequiredToFinishName);
		String strTurnOffTheUPS =
			context.getPostQueryValue(theTurnOffTheUPSName);

		// A missing or empty command file becomes a single space, matching the default doGet
		// shows.
		if (strCommandFile == null || strCommandFile.length() <= 0)
			strCommandFile = " ";

		// The wait time must lie between 0 and 1800: "-5" saves "0" and "2500" saves "1800", and
		// in both cases the posted number is recorded under the TimeRequiredToFinish key.
		Integer integerTimeRequiredToFinish = new Integer(0);
		try
		{
			integerTimeRequiredToFinish = new Integer(strTimeRequiredToFinish);
			if (integerTimeRequiredToFinish.intValue() < 0)
			{
				strTimeRequiredToFinish = "0";
				context.setValue(
					"TimeRequiredToFinish",
					integerTimeRequiredToFinish.toString());
				badData = true;
			}
			else if (integerTimeRequiredToFinish.intValue() > 1800)
			{
				strTimeRequiredToFinish = "1800";
				context.setValue(
					"TimeRequiredToFinish",
					integerTimeRequiredToFinish.toString());
				badData = true;
			}
		}
		catch (NumberFormatException ex)
		{
			// Text that does not parse, such as "abc" or an empty field, is recorded under the
			// same key, and 10 is saved instead.
			context.setValue(
				"TimeRequiredToFinish",
				strTimeRequiredToFinish.toString());
			badData = true;
			strTimeRequiredToFinish = "10";
		}
		if (strTimeRequiredToFinish == null
			|| strTimeRequiredToFinish.length() <= 0)
		{
			context.setValue(
				"TimeRequiredToFinish",
				strTimeRequiredToFinish.toString());
			badData = true;
			strTimeRequiredToFinish = "10";
		}
		
		CommandFile cfg;
		// Each command file registered for the shutdown-starting event is unregistered before the
		// new one is registered, so this servlet's earlier registrations do not remain beside it.
		Hashtable commandListData =
			(Hashtable) context.get(ListOfCommandObjects.kOid);

		if (commandListData != null)
		{
			Vector cfgs =
				(Vector) commandListData.get(ShutdownStarting.kOid.toString());
			if (cfgs != null)
			{
				Enumeration e = cfgs.elements();

				while (e.hasMoreElements())
				{
					// Null entries in the list are skipped rather than sent to the unregister
					// call.
					cfg = (CommandFile) e.nextElement();
					if (cfg != null)
					{
						context.set(UnRegisterCommandToExecute.kOid, cfg);
					}
				}
			}
		}

		//Setup the command file object
		cfg = new CommandFile(strCommandFile, ShutdownStarting.kOid, 0, 0);

		//register the command file with the service;
		context.set(RegisterCommandToExecute.kOid, cfg);

		//Turn the time to finish entry into an integer.
		Integer integerDelay = new Integer(strTimeRequiredToFinish);

		//Save the value.
		VariableBinding vb;
		// By this point the wait text is "0", "1800", "10" or a posted value within 0 to 1800, so
		// the parse above succeeds; a posted "45" saves 45 under the OS shutdown object id.
		vb = new VariableBinding(OSshutdown.kOid, integerDelay);
		context.set(DelayBeforeExecuting.kOid, vb);

		Boolean boolTurnOffTheUPSChecked = null;

		// Browsers send a checkbox field only when it is checked, so the presence of the field
		// alone means true, whatever its value.
		if (strTurnOffTheUPS != null)
		{
			boolTurnOffTheUPSChecked = new Boolean(true);
		}
		else
		{
			boolTurnOffTheUPSChecked = new Boolean(false);
		}

		context.set(
			TurnOffPowerSourceOnShutdown.kOid,
			boolTurnOffTheUPSChecked);

		// Notification is saved before doGet, so the re-rendered page reads the new registrations.
		setNotification( context );
		
		doGet(context);
	}
	
	/**
	 * When notification is available, removes every recipient for the shutdown-starting event and,
	 * if Enable was posted as "on", registers one recipient: the all-recipients address or the
	 * user text as posted. It returns the result of the last context.set, or false when
	 * notification is unavailable.
	 */
	private boolean setNotification( PageContext context )
	{
		IFlexEventDescriptor eventDescriptor;
		boolean status = false;
		ObjectId allRecipientsOid;
		
		if ( isNotificationEnabled() )
		{
			allRecipientsOid = null;
			eventDescriptor = null;
			
			// Get watched object identifier 
			eventDescriptor = new ShutdownStartingDescriptor();
			
			// Get notification recipient address
			allRecipientsOid = new ObjectId( AllRecipients.kOid );
			
			if( eventDescriptor != null )
			{
				String enable = context.getPostQueryValue( kEnableCheckboxName );
				String strDelay = "0";
				String notifyType = 
						context.getPostQueryValue( kNotifyRadioButtonGroupName );
				String user =
						context.getPostQueryValue( kNotifySpecificUserName );
				String strInterval =
						context.getPostQueryValue( kNotifyIntervalName );
				int delay = 0;
				int interval = 0;
				
				try
				{
					delay = Integer.valueOf( strDelay );
				}
				catch( NumberFormatException ex )
				{
					delay = 0;
				}
	
				try
				{
					// Integer.valueOf throws NumberFormatException for null as well as for bad
					// text, so a missing interval field takes the catch path; "-3" records "-3"
					// under the interval error key and uses 0.
					interval = Integer.valueOf( strInterval );
					if( interval < 0 )
					{
						if ( M11Debug.Development )
							M11Debug.log( M11Debug.kSeverityDevelopment,
									this.getClass().getName(),
									"Set Notification < 0 key:" +
									kNotificationIntervalError +
									" Value:" + strInterval );
						context.setValue( kNotificationIntervalError,
								strInterval );
						interval = 0;
					}
				}
				catch( NumberFormatException ex )
				{
					if ( M11Debug.Development )
						M11Debug.log( M11Debug.kSeverityDevelopment,
								this.getClass().getName(),
								"Set Notification NumberFormatException key:" +
								kNotificationIntervalError +
								" Value:" + strInterval );
					context.setValue( kNotificationIntervalError,
							strInterval );
					interval = 0;
				}
				
				// Recipients are removed before any registration, so an unchecked Enable box ends
				// with no recipient registered by this call.
				status = context.set( 
						UnRegisterAllRecipientsForNotification.kOid,
						eventDescriptor.getObjectId() );
				
				// Only the exact posted value "on" counts as enabled; any other value, or none,
				// leaves notification off.
				if( enable != null && enable.equals( "on" ) )
				{
					Recipient recipient;
					
					if( notifyType != null && 
						notifyType.equals( kNotifyAll ) )
					{
						// The notify-all address is the string form of the all-recipients object
						// id, the same string refreshNotifyData compares against when choosing the
						// radio button.
						recipient = 
							new Recipient( allRecipientsOid.toString(),
									eventDescriptor.getObjectId(),
									delay,
									interval );
					}
					else
					{
						// Any Notify value other than kNotifyAll, including none, falls here and
						// registers the user text exactly as posted.
						recipient =
							new Recipient( user,
									eventDescriptor.getObjectId(),
									delay,
									interval );
					}
					status = context.set( RegisterRecipientForNotification.kOid,
							recipient );
				}
			}
		}
		else
		{
			if( M11Debug.Development )
			{
				M11Debug.log( M11Debug.kSeverityDevelopment, 
						this.getClass().getName(),
						"setNotification: Notification is not enabled" ); 
			}
		}
		
		return status;
	}
}
