package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSHibernationSupport;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;
import com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;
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
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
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

/**
 *	Handler for the Configure Shutdown Settings Manually Page
 * 	Usage:
 * 		doGet sends this page to the client
 * 		doPost receives the data from this page
 */
public class ConfigureManually extends M11Servlet
{
    //
    //Resource file management
    //
    private final String theResourceFile="com.meldevo.m11.components.http.servlet.I18N.ConfigureManually";

    // Resource file keys (these don't change between locales - we change the values).
    private static final String kTitleOfPage="TitleOfPage";
    private static final String kHeaderBar="HeaderBar";
    private static final String kRuntimeRemainingSubHeader = "RuntimeRemainingSubHeader";
    private static final String kRuntimeThresholdLabel = "RuntimeThreshold.label";
    private static final String kRuntimeThresholdHelp = "RuntimeThreshold.help";
    private static final String kLowBatteryRuntimeLabel = "LowBatteryRuntime.label";
    private static final String kLowBatteryRuntimeHelp = "LowBatteryRuntime.help";
    private static final String kOSShutdownHeader = "ShutdownDelayHeader";
    private static final String kOSShutdownDelayLabel = "ShutdownDelay.label";
    private static final String kOSShutdownDelayHelp = "ShutdownDelay.help";
    private static final String kOSShutdownTypeLabel = "OSShutdownType.label";
    private static final String kOSShutdownTypeHelp = "OSShutdownType.help";
    private static final String kShutdown = "Shutdown";
    private static final String kHibernate = "Hibernate";
    private static final String kPowerReturnHeader = "PowerReturnHeader";
    private static final String kEnableRebootLabel = "EnableReboot.label";
    private static final String kEnableRebootHelp = "EnableReboot.help";
    private static final String kTurnOnCapacityLabel = "TurnOnCapacity.label";
    private static final String kTurnOnCapacityHelp = "TurnOnCapacity.help";
    private static final String kTurnOnDelayLabel = "TurnOnDelay.label";
    private static final String kTurnOnDelayHelp = "TurnOnDelay.help";
    private static final String kEmailSubHeader = "EmailSubHeader";
    private static final String kEnableEmail = "EnableEmail.label";
    private static final String kEnableEmailHelp = "EnableEmail.help";
    private static final String kNotificationSubHeader = "NotificationSubHeader";
    private static final String kNotifyConnectedUsers = "NotifyConnectedUsers.label";
    private static final String kNotifyConnectedUsersHelp = "NotifyConnectedUsers.help";
    private static final String kNotifyConfiguredUsers = "NotifyConfiguredUsers.label";
    private static final String kNotifyConfiguredUsersHelp = "NotifyConfiguredUsers.help";
    private static final String kEnableRepeatNotifications = "EnableRepeatNotifications.label";
    private static final String kEnableRepeatNotificationsHelp = "EnableRepeatNotifications.help";
    private static final String kRepeatNotification = "RepeatNotification.label";
    private static final String kRepeatNotificationHelp = "RepeatNotification.help";
    private static final String kCommandFileSubHeader = "CommandFileSubHeader";
    private static final String kEnableCommandFile = "EnableCommandFile.label";
    private static final String kEnableCommandFileHelp = "EnableCommandFile.help";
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
    private static final String kCharSet = "CharacterSet"; // Character set

    private final static String[] theResourceKeys = {
        kTitleOfPage,
        kHeaderBar,
        kOSShutdownHeader,
        kOSShutdownDelayLabel,
        kOSShutdownDelayHelp,
		kOSShutdownTypeLabel,
		kOSShutdownTypeHelp,
        kPowerReturnHeader,
        kEnableRebootLabel,
        kEnableRebootHelp,
        kTurnOnCapacityLabel,
        kTurnOnCapacityHelp,
        kTurnOnDelayLabel,
        kTurnOnDelayHelp,
        kRuntimeRemainingSubHeader,
        kRuntimeThresholdLabel,
        kRuntimeThresholdHelp,
        kLowBatteryRuntimeLabel,
        kLowBatteryRuntimeHelp,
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
        kPercent,
        kShutdown,
		kHibernate,
        kValueNotFound,
        kApplyButton,
        kCharSet
    };

	/**
	 * constants for htable keys
	 */
	private static final String kRuntimeRemainingControlName = "RuntimeThreshold";
	private static final String kEnableRebootControlName = "EnableReboot";
	private static final String kNotifySelect = "NotifySelect";
	private static final String kNotifyDisableValue = "Disable";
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
	 * the OID of the event that these settings pertain to
	 */
	private static final ObjectId kShutdownStartingOid = ShutdownStarting.kOid;

    /**
     * Construct a ConfigureManually Servlet
     */
    public ConfigureManually()
    {
        super();
        // This servlet is registered with security type 2 in M11Servlet.
        setServletSecurityType( 2 );
    }

    /**
     * Handle Get
     * @param theRequest the servlet request
     * @param theResponse the servlet response
	 * @param theParms parameters (if any)
	 * @param theLocale the locale to write the content in
     */
    protected void doGet(HttpServletRequest theRequest,
                         HttpServletResponse theResponse,
                         Hashtable theParms,
                         LocaleData theLocale)
        throws ServletException,
               IOException
    {
        // Check request parameter (for context help)
        boolean helpModeEnabled = parameterHelp();
    
        // Set up the printwriter to display this data
        PrintWriter thePrintWriter = new PrintWriter(new OutputStreamWriter(theResponse.getOutputStream(), theLocale.getProperty(kCharSet)));

        // HTML language tag
        thePrintWriter.print( "<html lang=\"" );
        thePrintWriter.print( theLocale.getLocale().toString() );
        thePrintWriter.println( "\">" );

        // Fill in the header
        String characterset = theLocale.getProperty(kCharSet); // Character set
        WebSpec.Generator(theLocale.getProperty(kTitleOfPage), 
							thePrintWriter,
							characterset);

		// The secure page and form headers are written before any controls, so the form they open
		// wraps all the settings emitted below.
		thePrintWriter.println( (String) get(SecurePageHeader.kOid, getSessionID()) );
		thePrintWriter.println( (String) get(SecureFormHeader.kOid, theRequest.getServletPath())); 
        // Fill in the header bar
        WebSpec.HeaderBar(theLocale.getProperty(kHeaderBar), 
						  "/contexthelp?page=ProtectedSystem.htm#ConfigManually",
						  thePrintWriter);
        // Setup all of our settings.
        setupRuntimeRemainingThreshold(theLocale, helpModeEnabled, thePrintWriter);
        setupOsShutdownDelay(theLocale, helpModeEnabled, thePrintWriter);
        setupPowerReturnSettings(theLocale, helpModeEnabled, thePrintWriter);
        setupEmailFields(theLocale, helpModeEnabled, thePrintWriter);
        setupNotificationFields(theLocale, helpModeEnabled, thePrintWriter);
        setupCommandFileFields(theLocale, helpModeEnabled, thePrintWriter);
        setupEventLoggingFields(theLocale, helpModeEnabled, thePrintWriter);

        // Place apply button
        WebSpec.BlankRow(thePrintWriter);
        WebSpec.ApplyButton(theLocale.getProperty(kApplyButton), thePrintWriter);
        WebSpec.ShorterBlankRow(thePrintWriter);

        // complete the form
        thePrintWriter.println("<tr>");
        // This closes the table and form opened by the headers and controls above, so the setup
        // calls must stay between them.
        thePrintWriter.println("<td colspan=\"6\" bgcolor=\"#FFFFFF\">&nbsp;</td></tr>");
        thePrintWriter.println("</table>");
        thePrintWriter.println("</form>");
        thePrintWriter.println("</body>");
        thePrintWriter.println("</html>");
        // Closing the writer flushes the page. Without it, the buffered HTML might never reach the
        // client.
        thePrintWriter.close();
    } // doGet

    /**
     * Handle Post
     * @param theRequest the servlet request
     * @param theResponse the servlet response
	 * @param theParms parameters (if any)
	 * @param theLocale the locale to write the content in
     */
    protected void doPost(HttpServletRequest theRequest,
                          HttpServletResponse theResponse,
                          Hashtable theParms,
                          LocaleData theLocale)
        throws ServletException,
               IOException
    {
        
        // Each setting is applied independently, in this order. An exception in one step leaves
        // the earlier settings applied and skips the later ones and the redirect.
        processRuntimeRemainingThreshold(theParms);
        processLowBatteryRuntime(theParms);
        processOsShutdownDelay(theParms);
		processOsShutdownType(theParms);
        processPowerReturnSettings(theParms);
        processEmailAction(theParms);
        processNotificationAction(theParms);
        processCommandFileAction(theParms);
        processLoggingAction(theParms);
        // Redirect back to the shutdown settings page with the session authentication
		String auth = (String) get(AuthenticationFieldName.kOid);
		String sessionID = getSessionID();
		StringBuffer authstring = new StringBuffer();
		// The redirect carries the session ID under the authentication field name, so the settings
		// page can be reached without logging in again.
		authstring.append(auth).append("=");
		authstring.append(sessionID);
        String redirectTo = new StringBuffer().append("/psshutdownsettings?").append(authstring.toString()).toString();
        theResponse.sendRedirect(redirectTo);
    } // doPost

    /**
     * Get resource keys
     * @return array of Resource keys
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    /**
     * Get resource file name
     * @return name of Resource file
     */
    protected String getResourceFilename()
    {
        return theResourceFile;
    }

    /**
     * sets up the runtime remaining threshold option
     * @param theLocale the locale to use
     * @param theHelpModeEnabled flags if this page should be in help mode
     * @param theWriter the writer to print the configuration controls to
     */
    private void setupRuntimeRemainingThreshold(LocaleData theLocale, boolean theHelpModeEnabled, PrintWriter theWriter)
    {
        
        WebSpec.SubHeaderBar(theLocale.getProperty(kRuntimeRemainingSubHeader), theWriter);
        WebSpec.BlankRow(theWriter);

        // Runtime remaining
        Integer runtimeThreshold = (Integer) get(LowRuntimeThreshold.kOid);

        if(runtimeThreshold == null)
        {
            // When no threshold is available, the page offers 5 minutes as the selection.
            runtimeThreshold = new Integer(5);
        }

        // build the vector of runtime threshold options (2 to 59 minutes)
        Vector theSelectableOptions = new Vector(60);
        for(int i = 2; i < 60; i++)
        {
            theSelectableOptions.add(new Integer(i));
        }

        // The options start at 2 minutes, so the selected index is the threshold minus 2. For
        // example, the default of 5 gives index 3. A stored value outside 2 to 59 gives an index
        // outside the list.
        int indexOfLevel = runtimeThreshold.intValue() - 2;
        WebSpec.MakeLabelAndControl(
            theLocale.getProperty(kRuntimeThresholdLabel), 
            theLocale.getProperty(kMinutes), 
            theSelectableOptions, 
            theSelectableOptions, 
            indexOfLevel, 
            kRuntimeRemainingControlName,
            theLocale.getProperty(kRuntimeThresholdHelp),
            theHelpModeEnabled,
            theWriter);
        WebSpec.BlankRow(theWriter);

        // check for serial power supply
        Integer powerSupplyType = (Integer) get(CommunicationType.kOid);
        // Communication type 3 shows the low battery runtime in seconds, and every other type in
        // minutes. powerSupplyType is not null-checked.
        if(powerSupplyType.intValue() == 3)
        {
            // its a serial power supply, so we want the number in seconds
            printEEPROMSelectControl(theWriter, 
									 theLocale, 
									 kLowBatteryRuntimeLabel, 
									 kSeconds, 
									 kLowBatteryRuntimeHelp, 
									 theHelpModeEnabled, 
									 kValueNotFound, 
									 LowBatteryRuntime.kOid);
        }
        else	
        {
			printEEPROMSelectControl(theWriter, 
									 theLocale, 
									 kLowBatteryRuntimeLabel, 
									 kMinutes, 
									 kLowBatteryRuntimeHelp, 
									 theHelpModeEnabled, 
									 kValueNotFound, 
									 LowBatteryRuntime.kOid);
        }
        WebSpec.BlankRow(theWriter);
    }

    /**
     * sets up the OS shutdown delay option
     * @param theLocale the locale to use
     * @param theHelpModeEnabled flags if this page should be in help mode
     * @param theWriter the writer to print the configuration controls to
     */
    private void setupOsShutdownDelay(LocaleData theLocale, boolean theHelpModeEnabled, PrintWriter theWriter)
    {
		Integer hibernationSupport = (Integer) get(OSHibernationSupport.kOid);
		Integer osShutdownType = (Integer) get(OSShutdownType.kOid);
        WebSpec.SubHeaderBar(theLocale.getProperty(kOSShutdownHeader), theWriter);
        WebSpec.BlankRow(theWriter);

        // OS shutdown delay
        printEEPROMSelectControl(theWriter, 
								 theLocale, 
								 kOSShutdownDelayLabel, 
								 kSeconds, 
								 kOSShutdownDelayHelp, 
								 theHelpModeEnabled, 
								 kValueNotFound,
		 						 ShutdownDelay.kOid);
        WebSpec.BlankRow(theWriter);

		// setup the os shutdown type option
		// which chooses whether to hibernate or shutdown the computer
		Vector theDisplayOptions = new Vector();
		Vector theSelectableOptions = new Vector();
		theDisplayOptions.add(theLocale.getProperty(kShutdown));
		theSelectableOptions.add(new Integer(0).toString());
		// they won't want to hibernate if the host device does not support it
		if((hibernationSupport != null) && (osShutdownType != null))
		{
			if(hibernationSupport.intValue() == 1)
			{
            	theDisplayOptions.add(theLocale.getProperty(kHibernate));
            	theSelectableOptions.add(new Integer(1).toString());
			}
		}	
        WebSpec.MakeLabelAndControl(theLocale.getProperty(kOSShutdownTypeLabel), 
            null, 
            theDisplayOptions, 
            theSelectableOptions, 
            osShutdownType, 
            OSShutdownType.kOid.toString(),
            theLocale.getProperty(kOSShutdownTypeHelp),
            theHelpModeEnabled,
            theWriter);
        WebSpec.BlankRow(theWriter);
    }

    /**
     * sets up the power return settings option
     * @param theLocale the locale to use
     * @param theHelpModeEnabled flags if this page should be in help mode
     * @param theWriter the writer to print the configuration controls to
     */
    private void setupPowerReturnSettings(LocaleData theLocale, boolean theHelpModeEnabled, PrintWriter theWriter)
    {
        WebSpec.SubHeaderBar(theLocale.getProperty(kPowerReturnHeader), theWriter);
        WebSpec.BlankRow(theWriter);

        // restart the UPS when power returns setting
        boolean checkedRebootSetting = false;
        Integer rebootSetting = (Integer) get(InverterShutoffType.kOid);
        if(rebootSetting != null)
        {
            if(InverterShutoffType.kUPSRestartsOnPowerReturn.equals(rebootSetting))
            {
                checkedRebootSetting = true;
            }
        }
        WebSpec.MakeLabelAndCheckBox(
            theLocale.getProperty(kEnableRebootLabel), 
            kEnableRebootControlName, 
            checkedRebootSetting, 
            theLocale.getProperty(kEnableRebootHelp), 
            theHelpModeEnabled, 
            theWriter);
        WebSpec.BlankRow(theWriter);

        // minimum return capacity
        printEEPROMSelectControl(theWriter, 
							 	 theLocale, 
							 	 kTurnOnCapacityLabel, 
							 	 kPercent, 
							 	 kTurnOnCapacityHelp, 
							 	 theHelpModeEnabled, 
							 	 kValueNotFound,
		 						 MinimumReturnCapacity.kOid);

        // turn on delay
        printEEPROMSelectControl(theWriter, 
							 	 theLocale, 
							 	 kTurnOnDelayLabel, 
							 	 kSeconds, 
							 	 kTurnOnDelayHelp, 
							 	 theHelpModeEnabled, 
							 	 kValueNotFound,
		 						 TurnOnDelay.kOid);
    }

    /**
     * sets up the notification fields
     * @param theLocale the locale to use
     * @param theHelpModeEnabled flags if this page should be in help mode
     * @param theWriter the writer to print the configuration controls to
     */
    private void setupNotificationFields(LocaleData theLocale, boolean theHelpModeEnabled, PrintWriter theWriter)
    {
        // Notifications
        BroadcastEvent theEvent = getNotificationInformation();
        
        boolean notifySelectedUsers = false;
        boolean notifyAllUsers = false;
        boolean checkedRepeatNotifications = false;
        int notificationRepeatTime = -1;
        if(theEvent != null)
        {
            // The codes match processNotificationAction: 1 = configured users, 2 = connected
            // users, 3 = both. Any other code leaves both boxes unchecked.
            switch(theEvent.getBroadcastType())
            {
                case 1: notifySelectedUsers = true; break;
                case 2: notifyAllUsers = true; break;
                case 3:
                    notifySelectedUsers = true;
                    notifyAllUsers = true;
                    break;
                default: break;
            }
            notificationRepeatTime = theEvent.getPeriodicInterval();
            // The repeat box is shown checked only for a positive interval. Otherwise the stored
            // interval, or -1 when no event exists, is still passed to the minutes and seconds
            // control.
            if(notificationRepeatTime > 0)
            {
                checkedRepeatNotifications = true;
            }
        }

        WebSpec.SubHeaderBar(theLocale.getProperty(kNotificationSubHeader), theWriter);
        WebSpec.BlankRow(theWriter);

        // Notify options
        WebSpec.MakeLabelAndCheckBox(
            theLocale.getProperty(kNotifyConnectedUsers), 
            kNotifyAllValue, 
            notifyAllUsers, 
            theLocale.getProperty(kNotifyConnectedUsersHelp), 
            theHelpModeEnabled, 
            theWriter);
        WebSpec.BlankRow(theWriter);
        WebSpec.MakeLabelAndCheckBox(
            theLocale.getProperty(kNotifyConfiguredUsers), 
            kNotifySomeValue, 
            notifySelectedUsers, 
            theLocale.getProperty(kNotifyConfiguredUsersHelp), 
            theHelpModeEnabled, 
            theWriter);
        WebSpec.BlankRow(theWriter);
        WebSpec.MakeLabelAndCheckBox(
            theLocale.getProperty(kEnableRepeatNotifications), 
            kNotifyRepeatEnable,
            checkedRepeatNotifications,
            theLocale.getProperty(kEnableRepeatNotificationsHelp),
            theHelpModeEnabled,
            theWriter);
        WebSpec.BlankRow(theWriter);
        WebSpec.MakeMinutesAndSecondsControls(
            theLocale.getProperty(kRepeatNotification),
            kNotifyRepeatInterval,
            theLocale.getProperty(kMinutesSeconds),
            notificationRepeatTime,
            theLocale.getProperty(kRepeatNotificationHelp),
            theHelpModeEnabled,
            theWriter);
        WebSpec.BlankRow(theWriter);
    }

    /**
     * sets up the email fields
     * @param theLocale the locale to use
     * @param theHelpModeEnabled flags if this page should be in help mode
     * @param theWriter the writer to print the configuration controls to
     */
    private void setupEmailFields(LocaleData theLocale, boolean theHelpModeEnabled, PrintWriter theWriter)
    {
        boolean isEnabled = isEmailEnabled();

        WebSpec.SubHeaderBar(theLocale.getProperty(kEmailSubHeader), theWriter);
        WebSpec.BlankRow(theWriter);
        WebSpec.MakeLabelAndCheckBox(
            theLocale.getProperty(kEnableEmail), 
            kEmailEnable,
            isEnabled,
            theLocale.getProperty(kEnableEmailHelp),
            theHelpModeEnabled,
            theWriter);
        WebSpec.BlankRow(theWriter);
    }

    /**
     * sets up the command file fields
     * @param theLocale the locale to use
     * @param theHelpModeEnabled flags if this page should be in help mode
     * @param theWriter the writer to print the configuration controls to
     */
    private void setupCommandFileFields(LocaleData theLocale, boolean theHelpModeEnabled, PrintWriter theWriter)
    {
        boolean commandFileEnabled = false;
        // command file
        CommandFile commandFileInfo = getCommandFileInformation();
        int commandFileDelay = -1; 
        String commandFilePath = null;
        if(commandFileInfo != null)
        {
            commandFileEnabled = true;
            commandFileDelay = commandFileInfo.getPeriodicInterval();
            String unformattedCommandFilePath = commandFileInfo.getPath();
            File theCommandFile = new File(unformattedCommandFilePath);
            commandFilePath = theCommandFile.getAbsolutePath();
        }
        WebSpec.SubHeaderBar(theLocale.getProperty(kCommandFileSubHeader), theWriter);
        WebSpec.BlankRow(theWriter);
        WebSpec.MakeLabelAndCheckBox(
            theLocale.getProperty(kEnableCommandFile), 
            kCommandFileEnable, 
            commandFileEnabled, 
            theLocale.getProperty(kEnableCommandFileHelp), 
            theHelpModeEnabled, 
            theWriter);
        WebSpec.BlankRow(theWriter);
        Vector theDisplayValues = (Vector) get(CommandFileList.kOid);
        if(theDisplayValues == null)
        {
            theDisplayValues = new Vector();
        }
        // throw a please select message if commandFilePath is null so we have no file.
        // otherwise just bring it up in the list of files (just make sure it's there!)
        if(commandFilePath == null)
        {
            theDisplayValues.add(0, "select command file");
        }
        int currentSelectionIndex = theDisplayValues.indexOf(commandFilePath);
        // A configured file that is not in the offered list is appended, so the current setting
        // can still be shown as selected.
        if(-1 == currentSelectionIndex && commandFilePath != null)
        {
            theDisplayValues.add(commandFilePath);
            currentSelectionIndex = theDisplayValues.indexOf(commandFilePath);
        }
        else if(-1 == currentSelectionIndex && commandFilePath == null)
        {
            currentSelectionIndex = 0;
        }
        WebSpec.MakeLabelAndControl(theLocale.getProperty(kChooseCommandFile),
            "",
            theDisplayValues,
            theDisplayValues,
            currentSelectionIndex,
            kCommandFileName,
            theLocale.getProperty(kChooseCommandFileHelp),
            theHelpModeEnabled,
            theWriter);
        WebSpec.BlankRow(theWriter);
        WebSpec.MakeMinutesAndSecondsControls(
            theLocale.getProperty(kCommandFileDuration),
            kCommandFileDurationValue,
            theLocale.getProperty(kMinutesSeconds),
            commandFileDelay,
            theLocale.getProperty(kCommandFileDurationHelp),
            theHelpModeEnabled,
            theWriter);
        WebSpec.BlankRow(theWriter);
    }

    /**
     * sets up the event logging fields
     * @param theLocale the locale to use
     * @param theHelpModeEnabled flags if this page should be in help mode
     * @param theWriter the writer to print the configuration controls to
     */
    private void setupEventLoggingFields(LocaleData theLocale, boolean theHelpModeEnabled, PrintWriter theWriter)
    {
        // Event Logging
        boolean shutoffLoggingEnabled = isEventLoggingEnabled();

        WebSpec.SubHeaderBar(theLocale.getProperty(kEventLoggingSubHeader), theWriter);
        WebSpec.BlankRow(theWriter);
        WebSpec.MakeLabelAndCheckBox(
            theLocale.getProperty(kEnableLogging), 
            kLogEnable, 
            shutoffLoggingEnabled, 
            theLocale.getProperty(kEnableLoggingHelp), 
            theHelpModeEnabled, 
            theWriter);
        WebSpec.BlankRow(theWriter);
    }

    /**
     * returns if email to users is enabled for shutoff events
     * @return true if and only if email to users is enabled for shutoff events
     */
    private boolean isEmailEnabled()
    {
        boolean isEnabled = false;
        Enumeration currentObjIds = (Enumeration) get(EventRegistrationList.kOid);
        ObjectId currentObjId = null;
        if(currentObjIds != null)
        {
            while(currentObjIds.hasMoreElements())
            {
                currentObjId = (ObjectId) currentObjIds.nextElement();
                if(currentObjId.equals(kShutdownStartingOid))
                {
                    isEnabled = true;
                    break;
                }
            }
        }
        return isEnabled;
    }

    /**
     * returns if event logging is enabled for shutoff events
     * @return true if and only if event logging is enabled for shutoff events
     */
    private boolean isEventLoggingEnabled()
    {
        boolean isEnabled = false;
        // toHashtable keys the bindings by OID string, so membership is tested with the string
        // form of the shutdown event OID.
        Hashtable theObjIds = toHashtable((Vector) get(ListOfEventsToLog.kOid));
        if(theObjIds != null)
        {
            if(theObjIds.containsKey(kShutdownStartingOid.toString()))
            {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    /**
     * return the command file information for shutoff
     * returns null if not configured
     * @return CommandFile representing the configured command file, or null if none
     */
    private CommandFile getCommandFileInformation()
    {
        CommandFile theFile = null;
        Hashtable theCommandFiles = (Hashtable) get(ListOfCommandObjects.kOid);
        if(theCommandFiles != null)
        {
            Vector theOids = (Vector) theCommandFiles.get(kShutdownStartingOid.toString());
            if(theOids != null)
            {
                // Only the first command file registered for the shutdown event is shown and
                // edited. This fails if the vector stored for the event is empty.
                theFile = (CommandFile) theOids.firstElement();
            }
        }
        return theFile;
    }

    /**
     * returns the information about the notifications set up for
     * shutoff that are configured
     * @return the BroadcastEvent representing broadcast information configured, or null if none
     */
    private BroadcastEvent getNotificationInformation()
    {
        BroadcastEvent theEvent = null;
        Iterator theRegisteredEvents = (Iterator) get(BroadcastEventList.kOid);
        if(theRegisteredEvents != null)
        {
            // The matching event is found with BroadcastEvent.equals against a probe built only
            // from the shutdown event OID. This relies on equals comparing that OID and not the
            // interval or type.
            BroadcastEvent compare = new BroadcastEvent(kShutdownStartingOid);
            BroadcastEvent current = null;
            while(theRegisteredEvents.hasNext())
            {
                current = (BroadcastEvent) theRegisteredEvents.next();
                if(current.equals(compare))
                {
                    theEvent = current;
                    break;
                }
            }
        }
        return theEvent;
    }

    /**
     * generates a hashtable from a vector of variable bindings.  Keys are the oids
     * @param theBindings the vector of VariableBindings to convert
     * @return the Hashtable of the given bindings
     */
    private Hashtable toHashtable(Vector theBindings)
    {
        Hashtable theData = new Hashtable();
        int totalBindings = 0;
        VariableBinding current = null;
        
        if(theBindings != null)
        {
            totalBindings = theBindings.size();
            for(int i = 0; i < totalBindings; i++)
            {
                current = (VariableBinding) theBindings.elementAt(i);
                // For a duplicate OID, the later binding overwrites the earlier one. A null value
                // would make Hashtable.put throw.
                theData.put(current.getObjectId().toString(), current.getValue());
            }
        }
        return theData;
    }

    /**
     * changes the UPS runtime remaining threshold if there is a new setting
     * @param theNewValues hashtable of potential new configured values
     */
    private void processRuntimeRemainingThreshold(Hashtable theNewValues)
    {
        String newValue = null;
        Integer valueToUse = null;
        newValue = WebSpec.getNewValue(theNewValues, kRuntimeRemainingControlName);
        if(newValue != null)
        {
            // new Integer throws NumberFormatException if the posted value is not an integer, so a
            // bad value aborts the post before any later setting is applied.
            valueToUse = new Integer(newValue);
            set(LowRuntimeThreshold.kOid, valueToUse);
        }
    }

    /**
     * changes the low battery runtime if there is a new value set
     * @param theNewValues the hashtable of potential new configured values set by the user
     */
    private void processLowBatteryRuntime(Hashtable theNewValues)
    {
        String newValue = null;
        // These controls are keyed by the OID string. The posted string is passed to set without
        // conversion, unlike the runtime threshold, which is converted to an Integer first.
        newValue = WebSpec.getNewValue(theNewValues, LowBatteryRuntime.kOid.toString());
        if(newValue != null)
        {
            set(LowBatteryRuntime.kOid, newValue);
        }
    }

    /**
     * changes the OS Shutdown Delay if there is a new value set
     * @param theNewValues the hashtable of potential new configured values set by the user
     */
    private void processOsShutdownDelay(Hashtable theNewValues)
    {
        String newValue = null;
        newValue = WebSpec.getNewValue(theNewValues, ShutdownDelay.kOid.toString());
        if(newValue != null)
        {
            // Shut down delay is a simple number. Set it.
            set (ShutdownDelay.kOid, newValue);
        }
    }

	/**
     * changes the OSShutdownType value if there is a new value set
	 * @param theNewValues the hashtable of potentially new configured values from the user
	 */
	private void processOsShutdownType(Hashtable theNewValues)
	{
		String newValue = null;
		newValue = WebSpec.getNewValue(theNewValues, OSShutdownType.kOid.toString());
		if(newValue != null)
		{
            // This field is an enumerated integer; the string value is set as is.
            set(OSShutdownType.kOid, newValue);
		}
	}

    /**
     * changes settings for power return if they differ from the current settings
     * @param theNewValues hashtable of potential new configured values from the user
     */
    private void processPowerReturnSettings(Hashtable theNewValues)
    {
        // reboot setting
        Integer valueToUse = null;
        // A null result means the box carried no decision in this post, and the reboot setting is
        // then left unchanged. Unchecked maps to the UPS staying off, and checked maps to a
        // restart on power return.
        Boolean valueSelected = WebSpec.processCheckBox(theNewValues, kEnableRebootControlName);
        if(valueSelected != null)
        {
            valueToUse = InverterShutoffType.kUPSRestartsOnPowerReturn;
            if(valueSelected.equals(Boolean.FALSE))
            {
                valueToUse = InverterShutoffType.kUPSRemainsOff;
            }
            set(InverterShutoffType.kOid, valueToUse);
        }

        // minimum return capacity and turn on delay
        String newMinimumCapacity = null;
        newMinimumCapacity = WebSpec.getNewValue(theNewValues, MinimumReturnCapacity.kOid.toString());
        String newTurnOnDelay = null;
        newTurnOnDelay = WebSpec.getNewValue(theNewValues, TurnOnDelay.kOid.toString());
        if(newMinimumCapacity != null)
        {
            set(MinimumReturnCapacity.kOid, newMinimumCapacity);
        }
        if(newTurnOnDelay != null)
        {
            set(TurnOnDelay.kOid, newTurnOnDelay);
        }
    }

    /**
     * changes dispositions for email to users upon shutoff so that the change takes effect
     * @param theNewValues hashtable of new values from the user
     */
    private void processEmailAction(Hashtable theNewValues)
    {
        Boolean newSetting = WebSpec.processCheckBox(theNewValues, kEmailEnable);
        if(newSetting != null)
        {
            if(newSetting.equals(Boolean.FALSE))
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
     * changes disposition for notification to the configured users upon event of shutoff
     * so that the change takes effect
     * @param theNewValues hashtable of potential new values from the user regarding users notification
     */
    private void processNotificationAction(Hashtable theNewValues)
    {
        BroadcastEvent oldNotificationParameters = getNotificationInformation();

        int broadcastType = 2;
        int periodicInterval = -1;
        Boolean someConfiguredNotify = WebSpec.processCheckBox(theNewValues, kNotifySomeValue);
        Boolean allNotify = WebSpec.processCheckBox(theNewValues, kNotifyAllValue);
        Boolean checkedRepeatNotifications = WebSpec.processCheckBox(theNewValues, kNotifyRepeatEnable);
        Integer notificationRepeatTime = WebSpec.processMinutesAndSeconds(theNewValues, kNotifyRepeatInterval);

        // fall back to the previous check box values and guard against nulls
        if(someConfiguredNotify == null)
        {
            // A check box absent from the post falls back to its previous value, and then to
            // unchecked, so later equals calls never see null.
            someConfiguredNotify = WebSpec.getOldCheckBoxValue(theNewValues, kNotifySomeValue);
            if(someConfiguredNotify == null)
            {
                someConfiguredNotify = Boolean.FALSE;
            }
        }
        if(allNotify == null)
        {
            allNotify = WebSpec.getOldCheckBoxValue(theNewValues, kNotifyAllValue);
            if(allNotify == null)
            {
                allNotify = Boolean.FALSE;
            }
        }
        if(checkedRepeatNotifications == null)
        {
            checkedRepeatNotifications = WebSpec.getOldCheckBoxValue(theNewValues, kNotifyRepeatEnable);
            // When the repeat box is absent from the post but was previously unchecked, a posted
            // interval is forced to 0 so that no repeat is configured.
            if(checkedRepeatNotifications != null && checkedRepeatNotifications.equals(Boolean.FALSE)
               && notificationRepeatTime != null)
            {
                notificationRepeatTime = new Integer(0);
            }
        }
        else
        {
            // An unchecked repeat box overrides any interval typed in the minutes and seconds
            // fields. A repeat interval of 0 means no repeated notification.
            if(checkedRepeatNotifications.equals(Boolean.FALSE))
            {
                notificationRepeatTime = new Integer(0);
            }
        }
        // With no interval posted, the current event's interval is kept. If no event is registered
        // yet, the interval becomes 0.
        if(notificationRepeatTime == null)
        {
            if(oldNotificationParameters == null)
            {
                notificationRepeatTime = new Integer(0);
            }
            else
            {
                notificationRepeatTime = new Integer((int) oldNotificationParameters.getPeriodicInterval());
            }
        }
        // generate this event for firing
        if(someConfiguredNotify.equals(Boolean.FALSE) && allNotify.equals(Boolean.FALSE))
        {
            if(oldNotificationParameters != null)
            {
                set(UnregisterBroadcastEvent.kOid, oldNotificationParameters);
            }
            return; // don't create an event for firing
        }
        periodicInterval = notificationRepeatTime.intValue();
        broadcastType = 2;

        // broadcast type: 1 = configured users, 2 = connected users, 3 = both
        if(someConfiguredNotify.equals(Boolean.TRUE) && allNotify.equals(Boolean.TRUE))
        {
            broadcastType = 3;
        }
        else if(someConfiguredNotify.equals(Boolean.TRUE))
        {
            broadcastType = 1;    
        }

        BroadcastEvent newNotificationParameters = null;
        newNotificationParameters = new BroadcastEvent(kShutdownStartingOid, periodicInterval, broadcastType);
        // An existing registration is replaced only when the interval or the broadcast type
        // actually differs, so an unchanged form issues no set.
        if(oldNotificationParameters == null)
        {
            set(RegisterBroadcastEvent.kOid, newNotificationParameters);
        }
        else
        {
            // make sure there are some real, valid changes before executing anything
            if(oldNotificationParameters.getPeriodicInterval() != periodicInterval ||
               oldNotificationParameters.getBroadcastType() != broadcastType)
            {    
                set(RegisterBroadcastEvent.kOid, newNotificationParameters);
            }
        }
    }

    /**
     * applies configuration changes relative to the command file for execution upon an event
     * of shutoff
     * @param theNewValues hashtable of new values set by the user
     */     
    private void processCommandFileAction(Hashtable theNewValues)
    {
        // Check File name
        Boolean allowCommandFileExecution = WebSpec.processCheckBox(theNewValues, kCommandFileEnable);
        String commandFileLocation = WebSpec.getNewValue(theNewValues, kCommandFileName);
        // The posted path is accepted only if the page could have offered it: a listed command
        // file, or the currently configured one. Any other value is dropped, as if no file had
        // been chosen.
        if(commandFileLocation != null && !isSelectableCommandFile(commandFileLocation))
        {
            // only the files offered on the page can be chosen
            commandFileLocation = null;
        }
        Integer commandFileDuration = WebSpec.processMinutesAndSeconds(theNewValues, kCommandFileDurationValue);
        if(allowCommandFileExecution == null)
        {
            Boolean oldEnableCommandFileExecution = WebSpec.getOldCheckBoxValue(theNewValues, kCommandFileEnable);
            // This dereferences the old value with no null check, so the form must always carry
            // the prior state of the enable box when the box itself is absent.
            if(oldEnableCommandFileExecution.equals(Boolean.FALSE))
            {
                // Execution stays disabled, so ignore the other command file values
                commandFileLocation = null;
                commandFileDuration = null;
            }
        }

        // Any change to the enable box, the file or the duration triggers an update. If none of
        // the three arrived, or execution stays disabled, the command file registration is left as
        // it is.
        if((allowCommandFileExecution != null) ||
           (commandFileLocation != null) ||
           (commandFileDuration != null))
        {
            CommandFile oldCommandFile = getCommandFileInformation();
            CommandFile theCommandFile = null;

            VariableBinding theDelayBinding = null;

            // Disabling unregisters the current command file and resets the delay before executing
            // to 0. If no command file is configured, oldCommandFile may be null here.
            if(allowCommandFileExecution != null && allowCommandFileExecution.equals(Boolean.FALSE))
            {    
                set(UnRegisterCommandToExecute.kOid, oldCommandFile);

                // Set the delay before executing to 0 too, because the user has disabled
                // the command file execution 
                theDelayBinding = new VariableBinding(OSshutdown.kOid, new Integer(0));
                set(DelayBeforeExecuting.kOid, theDelayBinding);
            }
            else
            {    
                // fall back to the current command file settings for missing values
                int newInterval = -1;
                // Values missing from the post fall back to the current command file, so changing
                // only the duration keeps the existing path.
                String newPath = commandFileLocation;

                if(newPath == null)
                {
                    if(oldCommandFile != null)
                    {
                        newPath = oldCommandFile.getPath();
                    }
                }
                if(commandFileDuration == null)
                {
                    if(oldCommandFile != null)
                    {
                        newInterval = oldCommandFile.getPeriodicInterval();
                    }
                }
                else
                {
                    newInterval = commandFileDuration.intValue();
                }
                // A registration needs both a path and an interval. With no posted duration and no
                // existing command file, newInterval stays at -1 and nothing is registered.
                if(newPath != null && -1 != newInterval)
                {    
                    // the command file is re-registered whether or not it changed
                    theCommandFile = new CommandFile(newPath, kShutdownStartingOid, 0, newInterval);
                    set(RegisterCommandToExecute.kOid, theCommandFile);

                    // Set the delay before executing to the command file duration
                    theDelayBinding = new VariableBinding(OSshutdown.kOid, new Integer(newInterval));
                    set(DelayBeforeExecuting.kOid, theDelayBinding);
                }
            }
        }
    }

    /**
     * returns if the given path is one of the command files offered on the page
     * @param thePath the command file path chosen by the user
     * @return true if the path is in the command file list or is the currently configured file
     */
    private boolean isSelectableCommandFile(String thePath)
    {
        Vector theCommandFiles = (Vector) get(CommandFileList.kOid);
        if(theCommandFiles != null && theCommandFiles.contains(thePath))
        {
            return true;
        }
        CommandFile currentFile = getCommandFileInformation();
        if(currentFile != null && currentFile.getPath() != null)
        {
            // The configured path is accepted both as stored and in absolute form, because the
            // page displays it through File.getAbsolutePath.
            return thePath.equals(currentFile.getPath()) ||
                   thePath.equals(new File(currentFile.getPath()).getAbsolutePath());
        }
        return false;
    }

    /**
     * applies configuration changes relative the logging upon an event of shutoff
     * @param theNewValues hashtable of new values set by the user
     */
    private void processLoggingAction(Hashtable theNewValues)
    {
        Boolean loggingEnabled = WebSpec.processCheckBox(theNewValues, kLogEnable);
        if(loggingEnabled != null)
        {
            ObjectId theEventToUse = UnRegisterEventToLog.kOid;
            if(loggingEnabled.equals(Boolean.TRUE))
            {
                theEventToUse = RegisterEventToLog.kOid;
            }
            set(theEventToUse, new VariableBinding(kShutdownStartingOid, new Integer(0)));
        }
    }
}
