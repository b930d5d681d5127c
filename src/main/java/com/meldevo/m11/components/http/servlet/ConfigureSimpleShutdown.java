/*
 * Renders and applies the settings that decide what happens when the shutdown-starting event
 * fires: mail registration, broadcast notice to users, a command file run before the OS shutdown,
 * and event logging. doGet reads the current state of each setting through the inherited get with
 * a service object id, then writes one form section per setting through the WebSpec helpers.
 * doPost takes the submitted fields, runs one process step per setting, each of which writes
 * changes back through set, and then redirects to the settings page. Every lookup and registration
 * is keyed on the same shutdown-starting object id.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterForEvent;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.UnRegisterEventToLog;
import com.meldevo.m11.ds.services.picard.CommandFileList;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEventList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastEvent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigureSimpleShutdown extends M11Servlet
{
	/**
	 * Resource bundle base name handed out by getResourceFilename; the localized strings behind
	 * the k-keys below are read from it through localeData.getProperty.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ConfigureSimpleShutdown";


	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kHeaderBar = "HeaderBar";

	private static final String kEmailSubHeader = "EmailSubHeader";
	private static final String kEnableEmail = "EnableEmail.label";
	private static final String kEnableEmailHelp = "EnableEmail.help";


	private static final String kNotificationSubHeader = "NotificationSubHeader";
	private static final String kNotifyConnectedUsers = "NotifyConnectedUsers.label";
	private static final String kNotifyConnectedUsersHelp = "NotifyConnectedUsers.help";
	private static final String kNotifyConfiguredUsers = "NotifyConfiguredUsers.label";
	private static final String kNotifyConfiguredUsersHelp = "NotifyConfiguredUsers.help";
	private static final String kEnableRepeatNotifications =  "EnableRepeatNotifications.label";
	private static final String kEnableRepeatNotificationsHelp = "EnableRepeatNotifications.help";
	private static final String kRepeatNotification = "RepeatNotification.label";
	private static final String kRepeatNotificationHelp = "RepeatNotification.help";

	private static final String kCommandFileSubHeader = "CommandFileSubHeader";
	private static final String kEnableCommandFile = "EnableCommandFile.label";
	private static final String kEnableCommandFileHelp =  "EnableCommandFile.help";
	private static final String kChooseCommandFile = "ChooseCommandFile.label";
	private static final String kChooseCommandFileHelp = "ChooseCommandFile.help";
	private static final String kCommandFileDuration = "CommandFileDuration.label";
	private static final String kCommandFileDurationHelp = "CommandFileDuration.help";

	private static final String kEventLoggingSubHeader = "EventLoggingSubHeader";
	private static final String kEnableLogging = "EnableLogging.label";
	private static final String kEnableLoggingHelp = "EnableLogging.help";

	private static final String kMinutesSeconds = "MinutesSeconds";
	private static final String kMinutes = "Minutes";
	private static final String kSeconds = "Seconds";

	private static final String kPercent = "Percent";

	private static final String kValueNotFound = "ValueNotFound";
	private static final String kApplyButton = "ApplyButton";
	private static final String kCharSet = "CharacterSet";



	/**
	 * Keys returned by getResourceKeys for the localized text this page reads; a key used with
	 * localeData.getProperty must have its text available there.
	 */
	private static final String[] theResourceKeys =
	{
		kTitleOfPage,
		kHeaderBar,
		kEmailSubHeader,
		kEnableEmail,
		kEnableEmailHelp,
		kNotificationSubHeader,
		kNotifyConnectedUsers,
		kNotifyConnectedUsersHelp,
		kNotifyConfiguredUsers,
		kNotifyConfiguredUsersHelp,
		kEnableRepeatNotifications,
		kRepeatNotification,
		kRepeatNotificationHelp,
		kCommandFileSubHeader,
		kEnableCommandFile,
		kEnableCommandFileHelp,
		kChooseCommandFile,
		kChooseCommandFileHelp,
		kCommandFileDuration,
		kCommandFileDurationHelp,
		kEventLoggingSubHeader,
		kEnableLogging,
		kEnableLoggingHelp,
		kMinutesSeconds,
		kMinutes,
		kSeconds,
		kApplyButton,
		kCharSet,
		kValueNotFound
	};


	// form field names

	private static final String kNotifySelect = "NotifySelect";
	private static final String kNotifyDisableValue = "Disable";
	/**
	 * These two values also serve as the field names of the connected-users and configured-users
	 * checkboxes, so the name the setup code writes is the name processNotificationAction reads
	 * back.
	 */
	private static final String kNotifyAllValue = "All";
	private static final String kNotifySomeValue = "Some";

	private static final String kNotifyRepeatEnable = "NotifyRepeatEnable";
	private static final String kNotifyRepeatInterval = "NotifyRepeatInterval";
	private static final String kEmailEnable = "EmailEnable";
	private static final String kCommandFileEnable = "CommandFileEnable";
	private static final String kCommandFileName = "CommandFileName";
	private static final String kCommandFileDurationValue = "CommandFileDuration";
	private static final String kLogEnable = "LogEnable";

	/**
	 * The one event every registration on this page concerns; the logging and command-file lists
	 * key their entries by this id's toString form, not by the id object.
	 */
	private static final ObjectId kShutdownStartingOid =
		ShutdownStarting.kOid;

	public ConfigureSimpleShutdown()
	{
		setServletSecurityType(2);
	}

	/**
	 * Writes the whole page into the response in the locale's character set: page and form
	 * headers, then the email, notification, command-file and event-logging sections in that
	 * order, the apply button, and the closing tags.
	 */
	protected void doGet( HttpServletRequest httpServletRequest,
						  HttpServletResponse httpServletResponse,
						  Hashtable extraFormFields,
						  LocaleData localeData )
	throws ServletException, IOException
	{
		boolean displayHelp = parameterHelp();

		// The writer encodes with the same locale charset that is passed to WebSpec.Generator, so
		// the bytes sent match the charset the page declares.
		PrintWriter apOut = new PrintWriter(new OutputStreamWriter(httpServletResponse.getOutputStream(), localeData.getProperty(kCharSet)));
		apOut.print("<html lang=\"");
		apOut.print(localeData.getLocale().toString());
		apOut.println("\">");

		String theCharSet = localeData.getProperty(kCharSet);
		WebSpec.Generator( localeData.getProperty(kTitleOfPage), apOut, theCharSet);

		// Send page and form headers.
		apOut.println((String)get(SecurePageHeader.kOid, getSessionID()));
		String theServletName = httpServletRequest.getServletPath();
		// The secure form header is built from this servlet's own request path, while the page
		// header is built from the current session id.
		apOut.println((String)get(SecureFormHeader.kOid, theServletName));

		WebSpec.HeaderBar(localeData.getProperty(kHeaderBar), "/contexthelp?page=SimpleSignaling.htm", apOut);

		setupEmailFields(localeData, displayHelp, apOut);
		setupNotificationFields(localeData, displayHelp, apOut);
		setupCommandFileFields(localeData, displayHelp, apOut);
		setupEventLoggingFields(localeData, displayHelp, apOut);

		WebSpec.BlankRow(apOut);

		WebSpec.ApplyButton(localeData.getProperty(kApplyButton), apOut);

		WebSpec.ShorterBlankRow(apOut);

		apOut.println("<tr>");
		apOut.println("<td colspan=\"6\" bgcolor=\"#FFFFFF\">&nbsp;</td></tr>");

		apOut.println("</table>");
		apOut.println("</form>");
		apOut.println("</body>");
		apOut.println("</html>");
		// Closing the writer flushes the buffered page into the response output stream; without it
		// the page could be cut short.
		apOut.close();

		
	}


	/**
	 * Applies the submitted form in four independent steps, each reading only its own fields from
	 * extraFormFields. The browser is then redirected with the authentication field name bound to
	 * the session id, for example "/simpleshutdownsettings?<fieldName>=<sessionId>".
	 */
	protected void doPost( HttpServletRequest httpServletRequest,
						   HttpServletResponse httpServletResponse,
						   Hashtable extraFormFields,
						   LocaleData localeData)
	throws ServletException, IOException
	{
		processEmailAction(extraFormFields);
		processNotificationAction(extraFormFields);
		processCommandFileAction(extraFormFields);
		processLoggingAction(extraFormFields);

		// After applying the change, redirect to the settings page,
		//  passing the authentication field name with the session ID.
		String theAuthenticationFieldName =
			(String)get( AuthenticationFieldName.kOid );
		String theAuthenticationFieldSession = theAuthenticationFieldName
			+ "=" + getSessionID();
		httpServletResponse.sendRedirect("/simpleshutdownsettings?"
			+ theAuthenticationFieldSession);
	}



	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}


	protected String getResourceFilename()
	{
		return theResourceFile;
	}




	/**
	 * Maps the registered broadcast type onto the two checkboxes: 1 checks configured users, 2
	 * checks connected users, and 3 checks both; other types check neither. The repeat box is
	 * checked only for an interval above zero. Example: type 3 with interval 90 checks all three
	 * boxes and passes 90 to the minutes-and-seconds control.
	 */
	private void setupNotificationFields(LocaleData localeData, boolean displayHelp, PrintWriter apOut)
	{
		BroadcastEvent theNotificationInformation = getNotificationInformation();
		boolean theSelectAll = false;
		boolean theSelectSome = false;
		boolean theRepeatNotification = false;
		// Stays -1 when no broadcast is registered for the shutdown event, and that -1 is what the
		// interval control receives.
		int theRepeatInterval = -1;

		if( null != theNotificationInformation )
		{
			int theNotificationType = theNotificationInformation.getBroadcastType();

			switch( theNotificationType )
			{
				case( 1 ):	// configured users
					theSelectSome = true;
					break;
				case( 2 ):	// connected users
					theSelectAll = true;
					break;
				case( 3 ):	// configured and connected users
					theSelectSome = true;
					theSelectAll = true;
					break;
				default:
					break;
			}

			theRepeatInterval = theNotificationInformation.getPeriodicInterval();

			if( theRepeatInterval > 0 )
			{
				theRepeatNotification = true;
			}
		}


		WebSpec.SubHeaderBar(localeData.getProperty(kNotificationSubHeader), apOut);

		WebSpec.BlankRow(apOut);

		WebSpec.MakeLabelAndCheckBox( localeData.getProperty(kNotifyConnectedUsers), kNotifyAllValue,
									theSelectAll, localeData.getProperty(kNotifyConnectedUsersHelp), displayHelp, apOut );

		WebSpec.BlankRow(apOut);

		WebSpec.MakeLabelAndCheckBox( localeData.getProperty(kNotifyConfiguredUsers), kNotifySomeValue,
									theSelectSome, localeData.getProperty(kNotifyConfiguredUsersHelp), displayHelp, apOut );

		WebSpec.BlankRow(apOut);


		WebSpec.MakeLabelAndCheckBox( localeData.getProperty(kEnableRepeatNotifications), kNotifyRepeatEnable,
									theRepeatNotification, localeData.getProperty(kEnableRepeatNotificationsHelp), displayHelp, apOut );

		WebSpec.BlankRow(apOut);

		WebSpec.MakeMinutesAndSecondsControls( localeData.getProperty(kRepeatNotification), kNotifyRepeatInterval,
											   localeData.getProperty(kMinutesSeconds), theRepeatInterval,
											   localeData.getProperty(kRepeatNotificationHelp), displayHelp, apOut );
		WebSpec.BlankRow(apOut);
	}

	/**
	 * The checkbox is checked when the shutdown event appears in the mailer's event registration
	 * list.
	 */
	private void setupEmailFields(LocaleData localeData, boolean displayHelp, PrintWriter apOut)
	{
		boolean theIsEmailEnabled = isEmailEnabled();

		WebSpec.SubHeaderBar( localeData.getProperty(kEmailSubHeader), apOut);
		WebSpec.BlankRow(apOut);

		WebSpec.MakeLabelAndCheckBox(localeData.getProperty(kEnableEmail), kEmailEnable, theIsEmailEnabled,
									 localeData.getProperty(kEnableEmailHelp), displayHelp, apOut);
		WebSpec.BlankRow(apOut);

	}

	/**
	 * Builds the command-file drop-down from CommandFileList and selects the configured file. With
	 * nothing configured, a placeholder is put at index 0 and selected. A configured path missing
	 * from the list is appended and selected. Example: list [a, b] with c configured becomes [a,
	 * b, c] with index 2 selected.
	 */
	private void setupCommandFileFields(LocaleData localeData, boolean displayHelp, PrintWriter apOut)
	{
		boolean theCommandFileEnable = false;
		CommandFile theCommandFileInformation = getCommandFileInformation();
		// Stays -1 when no command file is registered, and that -1 is what the duration control
		// receives.
		int theCommandExecutionInterval = -1;
		String theConfiguredFileName = null;

		if( null != theCommandFileInformation )
		{
			theCommandFileEnable = true;
			theCommandExecutionInterval =
				theCommandFileInformation.getPeriodicInterval();

			// use the absolute path so it can be matched against the list entries
			String fileName = theCommandFileInformation.getPath();
			// The stored path is made absolute so that it matches the entries of the selection
			// list, which indexOf compares by string equality.
			theConfiguredFileName = new File(fileName).getAbsolutePath();

		}

		WebSpec.SubHeaderBar(localeData.getProperty(kCommandFileSubHeader), apOut);
		WebSpec.BlankRow(apOut);


		WebSpec.MakeLabelAndCheckBox( localeData.getProperty(kEnableCommandFile), kCommandFileEnable,
									  theCommandFileEnable, localeData.getProperty(kEnableCommandFileHelp), displayHelp, apOut );
		WebSpec.BlankRow(apOut);

		Vector theCommandFilePathList = (Vector)get(CommandFileList.kOid);

		if( null == theCommandFilePathList )
		{
			// A missing list is replaced by an empty one so that the placeholder and
			// configured-file steps below can still add to it.
			theCommandFilePathList = new  Vector();
		}

		if( null == theConfiguredFileName )
		{
			// Inserted only when nothing is configured, so the placeholder takes index 0 and is
			// the entry selected in that case.
			theCommandFilePathList.add(0, "select command file");
		}



		// When theConfiguredFileName is null, indexOf looks for a null element and returns -1 when
		// there is none; the branch below then selects index 0.
		int theConfiguredFileNameIndex = theCommandFilePathList.indexOf(theConfiguredFileName);

		// configured file is not in the list: append it and select it
		if( -1 == theConfiguredFileNameIndex && null != theConfiguredFileName)
		{
			theCommandFilePathList.add(theConfiguredFileName);
			theConfiguredFileNameIndex = theCommandFilePathList.indexOf(theConfiguredFileName);
		}

		else if( -1 == theConfiguredFileNameIndex && null == theConfiguredFileName )
		{
			// nothing configured: select the placeholder at index 0
			theConfiguredFileNameIndex = 0;
		}

		WebSpec.MakeLabelAndControl(localeData.getProperty(kChooseCommandFile), "", theCommandFilePathList,
									theCommandFilePathList, theConfiguredFileNameIndex, kCommandFileName,
									localeData.getProperty(kChooseCommandFileHelp), displayHelp, apOut);

		WebSpec.BlankRow(apOut);

		WebSpec.MakeMinutesAndSecondsControls(localeData.getProperty(kCommandFileDuration), kCommandFileDurationValue,
											  localeData.getProperty(kMinutesSeconds), theCommandExecutionInterval,
											  localeData.getProperty(kCommandFileDurationHelp), displayHelp, apOut);
		WebSpec.BlankRow(apOut);
	}

	private void setupEventLoggingFields(LocaleData localeData, boolean displayHelp, PrintWriter apOut)
	{
		boolean theIsEventLoggingEnabled = isEventLoggingEnabled();

		WebSpec.SubHeaderBar(localeData.getProperty(kEventLoggingSubHeader), apOut);
		WebSpec.BlankRow(apOut);

		WebSpec.MakeLabelAndCheckBox( localeData.getProperty(kEnableLogging), kLogEnable,
									  theIsEventLoggingEnabled, localeData.getProperty(kEnableLoggingHelp),
									  displayHelp, apOut );
		WebSpec.BlankRow(apOut);
	}


	/**
	 * Scans the mailer's registration enumeration for the shutdown event id and stops at the first
	 * match. It returns false when the enumeration is null or holds no match.
	 */
	private boolean isEmailEnabled()
	{
		boolean theIsEmailEnabled = false;
		Enumeration theOidListToCheck = (Enumeration)get(EventRegistrationList.kOid);
		ObjectId theOid = null;

		if( null != theOidListToCheck )
		{
			while( theOidListToCheck.hasMoreElements() )
			{
				theOid = (ObjectId)theOidListToCheck.nextElement();

				if( theOid.equals(kShutdownStartingOid) )
				{
					theIsEmailEnabled = true;
					break;
				}

			}
		}

		return theIsEmailEnabled;
	}

	/**
	 * Logging counts as enabled when the shutdown id's string form is a key of the logged-events
	 * table that toHashtable builds.
	 */
	private boolean isEventLoggingEnabled()
	{
		boolean theIsEventLoggingEnabled = false;
		// toHashtable returns an empty table for a null vector, so a missing list reads as
		// disabled rather than failing.
		Hashtable theOidList = toHashtable((Vector)get(ListOfEventsToLog.kOid));


		if( (null != theOidList) && (theOidList.containsKey(kShutdownStartingOid.toString())) )
		{
			theIsEventLoggingEnabled = true;
		}

		return theIsEventLoggingEnabled;
	}


	/**
	 * The command-object table maps an event id string to a vector of CommandFile entries. Only
	 * the first entry registered for the shutdown event is used; the result is null when the table
	 * or the entry is absent.
	 */
	private CommandFile getCommandFileInformation()
	{
		CommandFile theCommandFileInformation = null;
		Hashtable theCommandInfo = (Hashtable)get(ListOfCommandObjects.kOid);

		if( null != theCommandInfo )
		{
			Vector theCommandFileVector = (Vector)theCommandInfo.get(kShutdownStartingOid.toString());

			if( null != theCommandFileVector )
			{
				theCommandFileInformation = (CommandFile)theCommandFileVector.firstElement();
			}
		}

		return theCommandFileInformation;
	}


	/**
	 * Probes the broadcaster's list with an event built from the shutdown id alone and returns the
	 * first registered entry equal to it. It returns null when the iterator is null or nothing
	 * matches; both the setup and the post handling use that null to mean "not registered".
	 */
	private BroadcastEvent getNotificationInformation()
	{
		BroadcastEvent theNotificationInfo = null;
		Iterator theNotificationIterator = (Iterator)get(BroadcastEventList.kOid);

		if( null != theNotificationIterator )
		{
			BroadcastEvent theEventToCompare =
				new BroadcastEvent(kShutdownStartingOid);
			BroadcastEvent theActiveNotificationObject = null;

			while( theNotificationIterator.hasNext() )
			{
				theActiveNotificationObject =
					(BroadcastEvent)theNotificationIterator.next();

				if( theActiveNotificationObject.equals(theEventToCompare) )
				{
					theNotificationInfo = theActiveNotificationObject;
					break;
				}
			}
		}

		return theNotificationInfo;
	}

	/**
	 * Turns a vector of VariableBinding into a table from each binding's object-id string to its
	 * value; a later binding with the same id overwrites an earlier one.
	 */
	private Hashtable toHashtable(Vector theVector)
	{
		Hashtable theNewHashtable = new Hashtable();

		if( null != theVector )
		{
			int theLength = theVector.size();

			for( int index = 0; index < theLength; ++index )
			{
				VariableBinding theVB = (VariableBinding)theVector.elementAt(index);
				theNewHashtable.put((theVB.getObjectId()).toString(), theVB.getValue());
			}
		}

		return theNewHashtable;
	}

	/**
	 * A null from processCheckBox leaves the mail registration untouched; false unregisters the
	 * shutdown event and true registers it.
	 */
	private void processEmailAction(Hashtable theFormFields)
	{

		Boolean theEnable = WebSpec.processCheckBox(theFormFields, kEmailEnable);

		if( null != theEnable )
		{
			if( theEnable.equals(Boolean.FALSE) )
			{
				set(UnregisterForEvent.kOid, kShutdownStartingOid);
			}
			else
			{
				set(RegisterForEvent.kOid, kShutdownStartingOid);
			}
		}
	}

	/**
	 * Works out both user checkboxes and the repeat interval, then registers, replaces or removes
	 * the shutdown broadcast. A checkbox with no new value falls back to its old form value, then
	 * to false. Example: configured users checked, connected users unchecked and repeat unchecked
	 * give type 1 with interval 0.
	 */
	private void processNotificationAction(Hashtable theFormFields)
	{
		BroadcastEvent theEvent = getNotificationInformation();
		int theNotifyType;
		Boolean theNotifySomeCheckBox = WebSpec.processCheckBox( theFormFields, kNotifySomeValue );
		Boolean theNotifyAllCheckBox = WebSpec.processCheckBox( theFormFields,	kNotifyAllValue	);
		Boolean theNotifyRepeatEnable = 	WebSpec.processCheckBox( theFormFields, kNotifyRepeatEnable );
		Integer theNotifyRepeatInterval = WebSpec.processMinutesAndSeconds( theFormFields, kNotifyRepeatInterval );

		// processCheckBox gives null when the field has no new value; the old value from the form
		// keeps the box's previous state instead of clearing it.
		if( null == theNotifySomeCheckBox )
		{
			Boolean theOldValue = WebSpec.getOldCheckBoxValue(theFormFields, kNotifySomeValue);

			if( null != theOldValue )
			{
				theNotifySomeCheckBox = theOldValue;
			}
			else
			{
				theNotifySomeCheckBox = Boolean.FALSE;
			}
		}


		if( null == theNotifyAllCheckBox )
		{
			Boolean theOldValue = WebSpec.getOldCheckBoxValue(theFormFields, kNotifyAllValue);


			if( null != theOldValue )
			{
				theNotifyAllCheckBox = theOldValue;
			}
			else
			{
				theNotifyAllCheckBox = Boolean.FALSE;
			}
		}

		// An explicit uncheck of repeat forces interval 0. An unchanged box whose old state was
		// unchecked forces 0 only when an interval was actually submitted, so an interval typed
		// into a disabled repeat is ignored.
		if( null != theNotifyRepeatEnable )
		{
			if( theNotifyRepeatEnable.equals(Boolean.FALSE) )
			{
				theNotifyRepeatInterval = new Integer(0);
			}
		}
		else
		{
			Boolean theRepeatEnable = WebSpec.getOldCheckBoxValue(theFormFields, kNotifyRepeatEnable);

			if( (null != theRepeatEnable) &&
				(theRepeatEnable.equals(Boolean.FALSE)) &&
				(null != theNotifyRepeatInterval) )
			{
				theNotifyRepeatInterval = new Integer(0);
			}
		}


		// With no usable interval in the form, the existing registration's interval is kept, or 0
		// when there is none. This ensures the unboxing further down never meets null.
		if( null == theNotifyRepeatInterval )
		{
			if( null == theEvent )
			{
				theNotifyRepeatInterval = new Integer(0);
			}
			else
			{
				theNotifyRepeatInterval = new Integer( theEvent.getPeriodicInterval() );
			}
		}


		//disable notification if no boxes are checked
		if( (theNotifySomeCheckBox.equals(Boolean.FALSE)) &&
			(theNotifyAllCheckBox.equals(Boolean.FALSE)) )
		{
			if( null != theEvent )
			{
				set(UnregisterBroadcastEvent.kOid, theEvent);
			}

			return;
		}



		int theValueOfRepeatInterval = theNotifyRepeatInterval;


		// Type codes match the ones setupNotificationFields decodes: both boxes give 3, configured
		// only gives 1, and connected only gives 2.
		if( (theNotifySomeCheckBox.equals(Boolean.TRUE)) &&
			(theNotifyAllCheckBox.equals(Boolean.TRUE)) )
		{
			// configured and connected users
			theNotifyType = 3;
		}

		else if( theNotifySomeCheckBox.equals(Boolean.TRUE) )
		{
			// configured users
			theNotifyType = 1;
		}

		else
		{
			// connected users
			theNotifyType = 2;
		}

		BroadcastEvent theNewEvent = null;


		theNewEvent = new BroadcastEvent(kShutdownStartingOid, theValueOfRepeatInterval, theNotifyType);


		// A registration is sent only when none exists or the interval or type differs, so
		// submitting an unchanged form causes no re-registration.
		if( null == theEvent )
		{
			set(RegisterBroadcastEvent.kOid, theNewEvent);
		}

		else if( (theEvent.getPeriodicInterval() != theValueOfRepeatInterval) ||
				 (theEvent.getBroadcastType() != theNotifyType) )
		{
			set(RegisterBroadcastEvent.kOid, theNewEvent);
		}
	}

	/**
	 * Decides whether to unregister, register or leave the shutdown command file alone. An
	 * explicit uncheck unregisters the current file and sets the OS shutdown delay to 0. Otherwise
	 * a missing name or duration is taken from the current registration. Example: enabled,
	 * "/x.cmd" chosen, no duration given, and a current interval of 120 register "/x.cmd" with 120
	 * and set the delay to 120.
	 */
	private void processCommandFileAction(Hashtable theFormFields)
	{
		Boolean theCommandFileEnable = WebSpec.processCheckBox(theFormFields, kCommandFileEnable );
		String theCommandFileName = WebSpec.getNewValue( theFormFields, kCommandFileName );
		Integer theCommandFileDuration = WebSpec.processMinutesAndSeconds( theFormFields, kCommandFileDurationValue );

		// only command files offered in the selection list are accepted
		if( (null != theCommandFileName) && !isSelectableCommandFile(theCommandFileName) )
		{
			theCommandFileName = null;
		}



		// checkbox unchanged and previously disabled: ignore name and duration
		if( (null == theCommandFileEnable) )
		{
			Boolean theOldEnableValue = WebSpec.getOldCheckBoxValue(theFormFields, kCommandFileEnable);

			if( (null != theOldEnableValue) && theOldEnableValue.equals(Boolean.FALSE) )
			{
				theCommandFileName = null;
				theCommandFileDuration = null;
			}
		}

		// Acts only if at least one of enable, name or duration is still set after the filtering
		// above.
		if( !((null == theCommandFileEnable) &&
			  (null == theCommandFileName) &&
			  (null == theCommandFileDuration)) )
		{

			CommandFile theOldInfo = getCommandFileInformation();

			if( (null != theCommandFileEnable) &&
				(theCommandFileEnable.equals(Boolean.FALSE)) )
			{
				set(UnRegisterCommandToExecute.kOid, theOldInfo );

				VariableBinding theSetForSignalExec =
				new VariableBinding(OSshutdown.kOid, new Integer(0));
				set(DelayBeforeExecuting.kOid, theSetForSignalExec);
			}

			else
			{
				String theNewCommandFileName = theCommandFileName;
				// -1 marks "duration unknown"; together with a null name it prevents the
				// registration below.
				int theNewCommandFileDuration = -1;
				CommandFile theNewCommandFileObject = null;


				if( null == theNewCommandFileName )
				{
					if( null != theOldInfo )
					{
						theNewCommandFileName = theOldInfo.getPath();
					}
				}


				if( null == theCommandFileDuration )
				{
					if( null != theOldInfo )
					{
						theNewCommandFileDuration = theOldInfo.getPeriodicInterval();
					}
				}

				else
				{
					theNewCommandFileDuration = theCommandFileDuration.intValue();
				}


				// Registration needs both a file name and a duration; when neither the form nor
				// the current registration supplies them, nothing is sent.
				if( (null != theNewCommandFileName) && (-1 != theNewCommandFileDuration ))
				{
					theNewCommandFileObject	=
						new CommandFile( theNewCommandFileName, kShutdownStartingOid, 0, theNewCommandFileDuration);

					set(RegisterCommandToExecute.kOid, theNewCommandFileObject);


					// The OS shutdown delay is set to the same duration the command file is
					// registered with.
					VariableBinding theSetForSignalExec =
						new VariableBinding(OSshutdown.kOid, new Integer(theNewCommandFileDuration));
					set(DelayBeforeExecuting.kOid, theSetForSignalExec);
				}
			}
		}
	}

	/**
	 * Accepts a name found in CommandFileList, or one equal to the configured path either as
	 * stored or in absolute form. The absolute form is needed because the drop-down shows the
	 * configured path made absolute by setupCommandFileFields.
	 */
	private boolean isSelectableCommandFile(String theFileName)
	{
		Vector theCommandFilePathList = (Vector)get(CommandFileList.kOid);

		if( (null != theCommandFilePathList) && theCommandFilePathList.contains(theFileName) )
		{
			return true;
		}

		CommandFile theConfigured = getCommandFileInformation();

		return (null != theConfigured) && (null != theConfigured.getPath()) &&
			   ( theFileName.equals(theConfigured.getPath()) ||
				 theFileName.equals(new File(theConfigured.getPath()).getAbsolutePath()) );
	}

	/**
	 * A null checkbox leaves logging unchanged; otherwise the register or unregister command is
	 * sent with a binding of the shutdown event id to 0.
	 */
	private void processLoggingAction(Hashtable theFormFields )
	{
		Boolean theEnable = WebSpec.processCheckBox(theFormFields, kLogEnable);

		if( null != theEnable )
		{
			ObjectId theCommand = UnRegisterEventToLog.kOid;

			if( theEnable.equals(Boolean.TRUE) )
			{
				theCommand = RegisterEventToLog.kOid;
			}

			set( theCommand, new VariableBinding(kShutdownStartingOid, new Integer(0)) );
		}
	}
}
