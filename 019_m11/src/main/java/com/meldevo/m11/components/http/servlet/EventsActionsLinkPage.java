package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.http.Utils;
import com.meldevo.m11.ds.actions.flexActions.ExecuteCommandFile;
import com.meldevo.m11.ds.actions.flexActions.Log;
import com.meldevo.m11.ds.actions.flexActions.SMTPMail;
import com.meldevo.m11.ds.actions.flexActions.SendNotification;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureWarning;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold;
import com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold;
import com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold;
import com.meldevo.m11.ds.powersource.output.OutputLoadThreshold;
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
import com.meldevo.m11.ds.services.picard.FlexEventList;
import com.meldevo.m11.ds.services.picard.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;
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
 * This class generates the web content to handle configuring the following
 * services: individual event registration with the email action, individual event
 * registration with the notification action, individual event registration with the commandFile action,
 * shutdown, and logging.  It also handles the POST requests submitted from this page.
 */
public class EventsActionsLinkPage extends M11Servlet {

    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsActionsLinkPage";
    
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kEventDescriptionSubHeader = "EventDescriptionSubHeader";
    private static final String kConfigureSubHeader = "ConfigureSubHeader";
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
    private static final String kShutdownSubHeader = "ShutdownSubHeader";
    private static final String kEnableShutdown = "EnableShutdown.label";
    private static final String kEnableShutdownHelp = "EnableShutdown.help";
    private static final String kEventLoggingSubHeader = "EventLoggingSubHeader";
    private static final String kEnableLogging = "EnableLogging.label";
    private static final String kEnableLoggingHelp = "EnableLogging.help";
    private static final String kMinutesSeconds = "MinutesSeconds";
    private static final String kUnits = ".Units";
    private static final String kMax = ".Max";
    private static final String kMin = ".Min";
    private static final String kStep = ".Step";
    private static final String kHelp = ".help";
    private static final String kConfigControl = "ConfigControl";
    /**
     * These two values tag configMap rows with the control kind and are compared with equals, so a
     * row carrying any other Integer gets no control at all.
     */
    private static final Integer kListControl = new Integer(0);
    private static final Integer kMinSecControl = new Integer(1);
    private static final String kOutputLoadThreshold = "OutputLoadThreshold";
    private static final String kInternalTempThreshold = "InternalTempThreshold";
    private static final String kInternalTempWarningThreshold = "InternalTempWarningThreshold";
    private static final String kTimeOnBatteryThreshold = "TimeOnBatteryThreshold";
    private static final String kCharSet = "CharacterSet";
    
    private static final ObjectId kHiInternalTempThresholdOid = HiInternalTempThreshold.kOid;
    private static final ObjectId kInternalTempWarningThresholdOid = InternalTempWarningThreshold.kOid;
    
    /**
     * Every key in this list must be present in theResourceKeys so that getProperty can resolve it
     * for the page.
     */
    private static final String kApplyButton = "ApplyButton";
    
    // This object maps Events to controls on the page.
    // The arrays elements are as follows:
    //	1)	the Oid of the Event,
    //	2)	the Oid of the config variable for the Event,
    //	3)	a String which is the prefix of the control resources,
    //	4)	an Integer which defines what kind of control for the
    //		Event: ListControl or MinutesSecondsControl.
    //
    private final static Object[][] configMap = 
	{
	    { OutputLoadThresholdExceeded.kOid,	OutputLoadThreshold.kOid, 
	    	kOutputLoadThreshold,				kListControl },
	    { InternalTemperatureExceeded.kOid,	kHiInternalTempThresholdOid, 
	    	kInternalTempThreshold,			kListControl },
	    { InternalTemperatureWarning.kOid,	kInternalTempWarningThresholdOid,
	    	kInternalTempWarningThreshold,	kListControl },
	    { TimeOnBatteryThresholdExceeded.kOid,	TimeOnBatteryThreshold.kOid,  
	    	kTimeOnBatteryThreshold,		kMinSecControl }
	};
	
    /**
     * Every property key the page reads is listed here. Per-threshold keys are built as prefix
     * plus suffix, so a new configMap prefix needs its suffixed keys added too.
     * TimeOnBatteryThreshold lists only the label and help keys because the minutes/seconds
     * control reads no Units, Max, Min or Step keys.
     */
    private static final String[] theResourceKeys =
    {
        kTitleOfPage,
		kEventDescriptionSubHeader,
		kConfigureSubHeader,
		kEmailSubHeader,
		kEnableEmail,
		kEnableEmailHelp,
		kNotificationSubHeader,
		kNotifyConnectedUsers,
		kNotifyConnectedUsersHelp,
		kNotifyConfiguredUsers,
		kNotifyConfiguredUsersHelp,
		kEnableRepeatNotifications,
		kEnableRepeatNotificationsHelp,
		kRepeatNotification,
		kRepeatNotificationHelp,
		kCommandFileSubHeader,
		kEnableCommandFile,
		kEnableCommandFileHelp,
		kChooseCommandFile,
		kChooseCommandFileHelp,
		kCommandFileDuration,
		kCommandFileDurationHelp,
		kShutdownSubHeader,
		kEnableShutdown,
		kEnableShutdownHelp,
		kEventLoggingSubHeader,
		kEnableLogging,
		kEnableLoggingHelp,

		kMinutesSeconds,

		kOutputLoadThreshold,
		kOutputLoadThreshold + kUnits,
		kOutputLoadThreshold + kMax,
		kOutputLoadThreshold + kMin,
		kOutputLoadThreshold + kStep,
		kOutputLoadThreshold + kHelp,

		kInternalTempThreshold,
		kInternalTempThreshold + kUnits,
		kInternalTempThreshold + kMax,
		kInternalTempThreshold + kMin,
		kInternalTempThreshold + kStep,
		kInternalTempThreshold + kHelp,

		kInternalTempWarningThreshold,
		kInternalTempWarningThreshold + kUnits,
		kInternalTempWarningThreshold + kMax,
		kInternalTempWarningThreshold + kMin,
		kInternalTempWarningThreshold + kStep,
		kInternalTempWarningThreshold + kHelp,

		kTimeOnBatteryThreshold,
		kTimeOnBatteryThreshold + kHelp,
	
		kApplyButton,
        kCharSet
	};

    // these correspond to the names of the form fields on the page
    private static final String kNotifySelect = "NotifySelect";
    /**
     * These field values must match the checkbox names written by setupNotificationFields, since
     * processNotificationAction reads the same names back.
     */
    private static final String kNotifyDisableValue = "Disable";
    private static final String kNotifyAllValue = "All";
    private static final String kNotifySomeValue = "Some";
    private static final String kNotifyRepeatEnable = "NotifyRepeatEnable";
    private static final String kNotifyRepeatInterval = "NotifyRepeatInterval";
	private static final String kEmailEnable = "EmailEnable";
	private static final String kCommandFileEnable = "CommandFileEnable";
	private static final String kCommandFileName = "CommandFileName";
	private static final String kCommandFileDurationValue = "CommandFileDuration";
	
	private static final String kShutdownEnable = "ShutdownEnable";
	private static final String kLogEnable = "LogEnable";
	
    private static final String kFlexEventOidKey = "oid";
	
    /**
     * Create a new EventsActionsLinkPage object.
     */
    public EventsActionsLinkPage() {
    	super();
    	// The page uses security type 2 from M11Servlet.
    	setServletSecurityType(2);
    }

    /**
     * Handles all GET requests from the web client when in the Event Description page.
     *
     * @param request the user's request.
     * @param response the response to be sent to the client.
     * @param parmTable all the parameters received on the request
     * @param theLocale the locale for the response.
     */
    protected void doGet( HttpServletRequest request, HttpServletResponse response, Hashtable parmTable, LocaleData theLocale ) 
    	throws ServletException, IOException
    {
    	// When parameterHelp returns true every control is written read-only.
    	boolean readOnly = parameterHelp();
    	IFlexEventDescriptor flexEventDescriptor = getFlexEventDescriptor( parmTable );
    	
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), theLocale.getProperty(kCharSet)));
    	{
		out.print( "<html lang=\"" );
		out.print( theLocale.getLocale().toString() );
		out.println( "\">" );
		// Get the charset defined in the locale resource.
		String charset = theLocale.getProperty( kCharSet );
		WebSpec.Generator( theLocale.getProperty( kTitleOfPage ), out, charset );
		// The session header and the form header must be written before any input field so that
		// the hidden oid and the controls fall inside the form. The form header is built for this
		// servlet's own path, which is where the POST comes back.
		String pageAuthenticationFieldText = (String) get(SecurePageHeader.kOid, getSessionID());
		out.println( pageAuthenticationFieldText );	
		// Make the form
        String name = request.getServletPath();
        String formAuthenticationFieldText = (String) get( SecureFormHeader.kOid, name );
        out.println( formAuthenticationFieldText );
        
        // Make the hidden oid field so we know which of the Events the user
        // is interested in
        out.print( "<input type=\"hidden\" name=\"" );
        out.print( kFlexEventOidKey );
        out.print( "\" value=\"" );
        // doPost and getFlexEventDescriptor read this hidden field to tell which event the
        // submission is for.
        out.print( flexEventDescriptor.getObjectId().toString() );
        out.println( "\">" );
			
		// Put up the header
		WebSpec.HeaderBar( flexEventDescriptor.getName( theLocale.getLocale() ), "/contexthelp?page=Events.htm#Actions", out );
		
		// Make the description subheader
		WebSpec.SubHeaderBar( theLocale.getProperty( kEventDescriptionSubHeader ), out );
		
		// Put up a blank row
		WebSpec.BlankRow(out);
		
		// Put up the description text
		WebSpec.LongAnswer( flexEventDescriptor.getDescription( theLocale.getLocale() ), out );
		
		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);
		
		// Print the configuration fields
		setupConfigurationFields( flexEventDescriptor, theLocale, readOnly, out );
		
        // Print the email event registration fields if they are supported
            setupEmailFields( flexEventDescriptor, theLocale, readOnly, out);
		// Print the notification fields if they are supported
			setupNotificationFields( flexEventDescriptor, theLocale, readOnly, out );
		// Print the command file fields if they are supported
			setupCommandFileFields( flexEventDescriptor, theLocale, readOnly, out );
		// Print the shutdown fields if they are supported
            setupShutdownFields( flexEventDescriptor, theLocale, readOnly, out );
        // Print the event logging fields if they are supported
            setupEventLoggingFields( flexEventDescriptor, theLocale, readOnly, out );
		
		// Put up a blank row
		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);
		
		// Put up the Apply button
		WebSpec.ApplyButton( theLocale.getProperty( kApplyButton ), out );
		
		out.println( "<tr>" );
		out.println( "<td colspan=\"6\" bgcolor=\"#FFFFFF\">&nbsp;</td></tr>" );
	
		// close the page in the stream
		out.println( "</table>" );
		out.println( "</form>" );
		out.println( "</body>" );
		out.println( "</html>" );
    	out.close();
    }
    }
    
    /**
     * Handle all POST requests from the page.  Applies the submitted settings
     * for the Event and redirects to the events/actions page.
     * 
     * @param request the user's request.
     * @param response the response to be sent to the client.
     * @param parmTable all the parameters received on the request
     * @param theLocale the locale for the response.
     */
    protected void doPost( HttpServletRequest request, HttpServletResponse response, Hashtable parmTable, LocaleData theLocale ) 
    	throws ServletException, IOException 
    {
        IFlexEventDescriptor flexEventDescriptor = getFlexEventDescriptor( parmTable );
        
		// Each processor reads only its own fields from parmTable and writes its own variables, so
		// the order only changes the order of the set calls.
		processConfigControl( parmTable, flexEventDescriptor );
        processEmailAction( parmTable, flexEventDescriptor );
		if ( flexEventDescriptor.isFlexEventActionAllowed( SendNotification.kOid ) )
			processNotificationAction( parmTable, flexEventDescriptor );
		processCommandFileAction( parmTable, flexEventDescriptor );
		processShutdownAction( parmTable, flexEventDescriptor );
        processLoggingAction( parmTable, flexEventDescriptor );
        
        // Redirect to the events/actions page.
        String authenticationFieldName = (String) get( AuthenticationFieldName.kOid );
        String sessionID = authenticationFieldName + "=" + getSessionID();
        // The session id goes into the redirect query under the authentication field name so that
        // the events/actions page keeps the same session.
        response.sendRedirect("/eventsactions?" + sessionID);
    }

    protected String[] getResourceKeys() {
        return theResourceKeys;
    }

    protected String getResourceFilename() {
        return theResourceFile;
    }
    
    private IFlexEventDescriptor getFlexEventDescriptor( Hashtable parmTable ) {
        // Get the flexEventOid from the parmTable
        String encodedOidString = ((String[]) ( parmTable.get( kFlexEventOidKey ) ))[0];
        String oidString = Utils.urlDecoder(encodedOidString);
        ObjectId flexEventOid = new ObjectId( oidString );
        // Get the list of events
        Hashtable eventsList = getEvents();
        // Find the descriptor matching the submitted oid
        Enumeration values = eventsList.elements();
        
        // Returns null when no event matches the oid or when the event list is not a Hashtable;
        // callers dereference the result without a check, so an unknown oid fails on first use.
        IFlexEventDescriptor flexEventDescriptor = null;
        IFlexEventDescriptor candidateDescriptor = null;
        while ( values.hasMoreElements() ) {
            candidateDescriptor = (IFlexEventDescriptor) values.nextElement();
            if ( flexEventOid.equals( candidateDescriptor.getObjectId() ) ) {
                flexEventDescriptor = candidateDescriptor;
                break;
            }
        }
        return flexEventDescriptor;
    }
    
    private Hashtable getEvents()
    {
        Hashtable flexEvents = null;
        Object eventsObj = get(FlexEventList.kOid);
    	// Anything other than a Hashtable yields null, which getFlexEventDescriptor then passes to
    	// elements().
    	if (eventsObj instanceof Hashtable){
    		flexEvents = (Hashtable) eventsObj;
    	}
    	return flexEvents;
    } 

    /**
     * Takes the passed in PrintWriter and prints the HTML for the
     * fields relating to the Event's configuration.
     *
     * @param flexEventDescriptor the descriptor of the Event that is
     *        being set up.
     * @param theLocale the locale for the response.
     * @param readOnly if true, this is just for help
     * @param out the PrintWriter to be added to.
     */
    private void setupConfigurationFields( IFlexEventDescriptor flexEventDescriptor,
	    LocaleData theLocale, boolean readOnly, PrintWriter out )
    {
    	// At most one configMap row matches an event, and the break below stops the scan after it.
    	// Events with no row get no configuration section.
    	for ( int i = 0; i < configMap.length; i++ ) {
    	    ObjectId eventOid = flexEventDescriptor.getObjectId();
    	    ObjectId mapOid = (ObjectId) configMap[i][0];

    	    if ( eventOid.equals( mapOid ) ) {
				String prefix = (String) configMap[i][2];
    	    	// Create the subheading based on the passed flexEventDescriptor
    	    	String subHeading = theLocale.getProperty( kConfigureSubHeader ) + " " + theLocale.getProperty( prefix );
    	    	// Print the subheading
    	    	WebSpec.SubHeaderBar( subHeading, out );
    	    	// Print a blank row
    	    	WebSpec.BlankRow( out );
    	    	// Determine the current value of this config variable
    	    	Object obj = get( (ObjectId) configMap[i][1] );
                // The value may be either an Integer or a Float
                Integer currentVal = null;
                Float currentValFraction = null;
                if (obj instanceof Integer) {
                    currentVal = (Integer) obj;
                }
                if (obj instanceof Float){
                    currentValFraction = (Float) obj;
                }
				// Stays -1 when the current value is not on the generated list, for example when
				// it is off the step grid or outside min..max.
				int selectedIndex = -1;
				
	    	    // Set up the control appropriately
	    	    if ( kListControl.equals( (Integer) configMap[i][3] ) ) {
				
					int max;
					int min;
					int step;
	    	    	// Determine max,min,step of config control
					String maxStr = theLocale.getProperty( prefix + kMax  );
					// Missing locale limits fall back to 0..100 in steps of 1. A present but
					// non-numeric value throws NumberFormatException while the page is being
					// written.
					if ( maxStr == null ) {
						max = 100;
					} else {
						max = Integer.parseInt( maxStr );
					}
					
					// Get min
					String minStr = theLocale.getProperty( prefix + kMin );
					if ( minStr == null ) {
						min = 0;
					} else {
						min = Integer.parseInt( minStr );
					}
					
					// Get step
					String stepStr = theLocale.getProperty( prefix + kStep );
					if ( stepStr == null ) {
						step = 1;
					} else {
						step = Integer.parseInt( stepStr );
					}
					
	    	    	Vector valueList = new Vector();
	    	    	// The list runs from min to max inclusive in steps of step, so with the
	    	    	// defaults 0, 100 and 1 it holds the 101 values "0" through "100". With min
	    	    	// 10, max 25 and step 5 it holds "10", "15", "20", "25", and 25 sits at
	    	    	// arrayIndex 3. A step of 0 or less never reaches max and loops forever.
	    	    	int index = min;
					int arrayIndex = 0;
	    	    	while ( index <= max ) {
	    	    	    // Figure out the currently selected value for the list control
	    	    	    if ( currentVal != null && ( currentVal.intValue() == index ) ) {
	    	    	    	selectedIndex = arrayIndex;
	    	    	    }
                        else
                        // Could have been a Float, convert to Integer
                        if ( currentValFraction != null && ( currentValFraction.intValue() == index ) ) {
                            selectedIndex = arrayIndex;
                        }

	    	    	    // Add the index to the list of values
	    	    	    valueList.add( String.valueOf(index) );
	    	    	    // Increment the index
	    	    	    index += step;
						arrayIndex++;
	    	    	}
	    	    	
	    	    	WebSpec.MakeLabelAndControl
	    	    	( theLocale.getProperty( prefix ), 
	    	    	  theLocale.getProperty( prefix + kUnits ),
	    	    	  valueList,
	    	    	  valueList,
	    	    	  selectedIndex,
	    	    	  kConfigControl,
	    	    	  theLocale.getProperty( prefix + kHelp ),
	    	    	  readOnly,
	    	    	  out );	    
	    	    } else if ( kMinSecControl.equals( (Integer) configMap[i][3] ) ) {
                    
                    // The minutes/seconds control is written only when the current value is an
                    // Integer or a Float. For any other value, including null, only the subheading
                    // and blank rows appear, so no kConfigControl field is posted.
                    if (currentVal != null){
                        WebSpec.MakeMinutesAndSecondsControls(
                            theLocale.getProperty(prefix),
                            kConfigControl,
                            theLocale.getProperty(kMinutesSeconds),
                            (currentVal == null) ? 0 : currentVal.intValue(),
                            theLocale.getProperty(prefix + kHelp),
                            readOnly,
                            out );
                    }
                    else if (currentValFraction != null){

                        WebSpec.MakeMinutesAndSecondsControls(
                            theLocale.getProperty(prefix),
                            kConfigControl,
                            theLocale.getProperty(kMinutesSeconds),
                            (currentValFraction == null) ? 0 : currentValFraction.intValue(),
                            theLocale.getProperty(prefix + kHelp),
                            readOnly,
                            out );
                    }
    	    	}
				// Put up a blank row
				WebSpec.BlankRow(out);
				// Put up a blank row
				WebSpec.BlankRow(out);
	    	    break;
    		}
    	}
    }


    /**
     * Takes the passed in PrintWriter and prints the HTML for the
     * fields relating to the Event's notification and how to configure them
     *
     * @param flexEventDescriptor the descriptor of the Event that is
     *        being set up.
     * @param theLocale the locale for the response.
     * @param readOnly if true, this is just for help
     * @param out the PrintWriter to be added to.
     */
    private void setupNotificationFields( IFlexEventDescriptor flexEventDescriptor, LocaleData theLocale, boolean readOnly, PrintWriter out )
    {
        // Check to see if the notification action is allowed
        if ( flexEventDescriptor.isFlexEventActionAllowed( SendNotification.kOid ) )
        {
			BroadcastEvent bcast = getNotificationInformation( flexEventDescriptor );
			boolean someChecked = false;
			boolean allChecked = false;
			boolean repeatEnabled = false;
			int duration = -1;
			
			if ( null != bcast )
			{
				// broadcast types: 1 = configured users, 2 = connected users, 3 = both
				switch ( bcast.getBroadcastType() )
				{
					case 2:
						allChecked = true;
						break;
					case 3:
						someChecked = allChecked = true;
						break;
					case 1:
						someChecked = true;
						break;
						
					default:
						break;
				}
				// An interval greater than zero means repeating is on. A stored 0 shows the repeat
				// box unchecked but still passes 0 to the time control, and -1 is passed when
				// nothing is registered.
				duration = bcast.getPeriodicInterval();
				if ( duration > 0 ) {
					repeatEnabled = true;
				}
			}
                
			// Create the subheading
			String subHeading = theLocale.getProperty( kNotificationSubHeader );
			WebSpec.SubHeaderBar(subHeading, out );
			WebSpec.BlankRow( out );
			
			// Make the checkbox for sending notifications to all connected users
			WebSpec.MakeLabelAndCheckBox(
					theLocale.getProperty( kNotifyConnectedUsers ),
					kNotifyAllValue,
					allChecked,
					theLocale.getProperty( kNotifyConnectedUsersHelp ),
					readOnly,
					out );
					
			WebSpec.BlankRow(out);
					
			// Make the checkbox for sending notifications to configured users
			WebSpec.MakeLabelAndCheckBox(
					theLocale.getProperty( kNotifyConfiguredUsers ),
					kNotifySomeValue,
					someChecked,
					theLocale.getProperty( kNotifyConfiguredUsersHelp ),
					readOnly,
					out );
					
			WebSpec.BlankRow(out);
			
			// Make the periodic notification enable/disable checkbox
			WebSpec.MakeLabelAndCheckBox(
					theLocale.getProperty( kEnableRepeatNotifications ),
					kNotifyRepeatEnable,
					repeatEnabled,
					theLocale.getProperty( kEnableRepeatNotificationsHelp ),
					readOnly,
					out );
			
			WebSpec.BlankRow(out);
			
			// Make the time control for how long between repeats
			WebSpec.MakeMinutesAnd30SecondsControls(
					theLocale.getProperty( kRepeatNotification ),
					kNotifyRepeatInterval,
					theLocale.getProperty( kMinutesSeconds ),
					duration,
					theLocale.getProperty( kRepeatNotificationHelp ),
					readOnly,
					out );
			
			WebSpec.BlankRow(out);
			
        }
    }
	
    /**
     * Takes the passed in PrintWriter and prints the HTML for the
     * fields relating to the Event's EMAIL action
     *
     * @param flexEventDescriptor the descriptor of the Event that is
     *        being set up.
     * @param theLocale the locale for the response.
     * @param readOnly if true, this is just for help
     * @param out the PrintWriter to be added to.
     */
    private void setupEmailFields( IFlexEventDescriptor flexEventDescriptor, LocaleData theLocale, boolean readOnly,
			PrintWriter out )
    {
        // Check to see if the email action is allowed
        if ( flexEventDescriptor.isFlexEventActionAllowed( SMTPMail.kOid ) ) {
			boolean registered = isEmailEnabled( flexEventDescriptor);
				
            // Create the subheading based on the passed flexEventDescriptor
            String subHeading = theLocale.getProperty( kEmailSubHeader );
            // Print the subheading
            WebSpec.SubHeaderBar(subHeading, out );
            // Print a blank row
            WebSpec.BlankRow(out);
			
			// Make the first row: the enable/disable email checkbox
            WebSpec.MakeLabelAndCheckBox
			( theLocale.getProperty( kEnableEmail ),
					kEmailEnable,
					registered,
					theLocale.getProperty( kEnableEmailHelp ),
					readOnly,
					out );
			WebSpec.BlankRow(out);
        }
    }

    /**
     * Takes the passed in PrintWriter and prints the HTML for the
     * fields relating to the Event's COMMANDFILE action
     *
     * @param flexEventDescriptor the descriptor of the Event that is
     *        being set up.
     * @param theLocale the locale for the response.
     * @param readOnly if true, this is just for help
     * @param out the PrintWriter to be added to.
     */
    private void setupCommandFileFields( IFlexEventDescriptor flexEventDescriptor, LocaleData theLocale, boolean readOnly,
		PrintWriter out )
    {
        // Check to see if the command file action is allowed
        if ( flexEventDescriptor.isFlexEventActionAllowed( ExecuteCommandFile.kOid ) )
        {
			boolean checked = false;
			String eventIDStr = flexEventDescriptor.getObjectId().toString();
			String currentFileName = null;
			int currentDuration = -1;
			CommandFile commandFile = getCommandFileInformation( flexEventDescriptor );
			if ( null != commandFile )
			{
				currentDuration = commandFile.getPeriodicInterval();
				String commandFilePath = commandFile.getPath();
				File theCommandFile = new File( commandFilePath );
				checked = true;
				// The absolute path is shown so that it matches the absolute-path comparison in
				// isListedCommandFile.
				currentFileName = theCommandFile.getAbsolutePath();
			}
				
			// Create the subheading
			String subHeading = theLocale.getProperty( kCommandFileSubHeader );
			WebSpec.SubHeaderBar( subHeading, out );
			WebSpec.BlankRow( out );
			// Make the enable command file checkbox
			WebSpec.MakeLabelAndCheckBox(
					theLocale.getProperty( kEnableCommandFile ),
					kCommandFileEnable,
					checked,
					theLocale.getProperty( kEnableCommandFileHelp ),
					readOnly,
					out );
			WebSpec.BlankRow(out);
				
			// Make the command file dropdown box
			Vector commandFiles = (Vector) get( CommandFileList.kOid );
			if ( null == commandFiles )
			{
				commandFiles = new Vector();
			}
			else
			{
				commandFiles = new Vector( commandFiles );
			}
			
			boolean isValue = null != currentFileName;
			if ( !isValue )
			{
				// With no registered file, a placeholder goes at index 0 and is selected. Only
				// the local copy of the list is changed, so the shared list stays as it was.
				commandFiles.add( 0, "select command file" );
			}
			int index = commandFiles.indexOf( currentFileName );
			if ( -1 == index && isValue )
			{
				// A registered file that is not on the offered list is appended so that it can
				// still be shown as selected.
				commandFiles.add( currentFileName );
				index = commandFiles.indexOf( currentFileName );
			}
			else if ( -1 == index && !isValue )
			{
				index = 0;
			}
				
			WebSpec.MakeLabelAndControl(
					theLocale.getProperty( kChooseCommandFile ),
					"",
					commandFiles,
					commandFiles,
					index,
					kCommandFileName,
					theLocale.getProperty( kChooseCommandFileHelp ),
					readOnly,
					out );
			WebSpec.BlankRow(out);
				
			// Make the command duration control
			WebSpec.MakeMinutesAndSecondsControls(
					theLocale.getProperty( kCommandFileDuration ),
					kCommandFileDurationValue,
					theLocale.getProperty( kMinutesSeconds ),
					currentDuration,
					theLocale.getProperty( kCommandFileDurationHelp ),
					readOnly,
					out );
			
			WebSpec.BlankRow( out );
        }
    }



    /**
     * Takes the passed in PrintWriter and prints the HTML for the
     * fields relating to the Event's SHUTDOWN action
     *
     * @param flexEventDescriptor the descriptor of the Event that is
     *        being set up.
     * @param theLocale the locale for the response.
     * @param readOnly if true, this is just for help
     * @param out the PrintWriter to be added to.
     */
    private void setupShutdownFields( IFlexEventDescriptor flexEventDescriptor,
    LocaleData theLocale, boolean readOnly, PrintWriter out )
    {
        // Check to see if the shutdown action is allowed
        if ( flexEventDescriptor.isFlexEventActionAllowed( Shutdown.kOid ) )
        {
			boolean checked = false;
			String eventIDStr = flexEventDescriptor.getObjectId().toString();
			Hashtable shutdownTriggers = toHashtable( (Vector) get( ShutdownTriggers.kOid ) );
			
			if ( null != shutdownTriggers && shutdownTriggers.containsKey( eventIDStr ) )
			{
				checked = true;
			}
				
			// Create the subheading
			String subHeading = theLocale.getProperty( kShutdownSubHeader );
			WebSpec.SubHeaderBar(subHeading, out );
			WebSpec.BlankRow(out);
			// Make the first row: the enable/disable shutdown checkbox
			WebSpec.MakeLabelAndCheckBox(
					theLocale.getProperty( kEnableShutdown ),
					kShutdownEnable,
					checked,
					theLocale.getProperty( kEnableShutdownHelp ),
					readOnly,
					out );
			WebSpec.BlankRow( out );
        }
    }




    /**
     * Takes the passed in PrintWriter and prints the HTML for the
     * fields relating to the Event's EVENTLOGGING action
     *
     * @param flexEventDescriptor the descriptor of the Event that is
     *        being set up.
     * @param theLocale the locale for the response.
     * @param readOnly if true, this is just for help
     * @param out the PrintWriter to be added to.
     */
    private void setupEventLoggingFields( IFlexEventDescriptor flexEventDescriptor, LocaleData theLocale, boolean readOnly, PrintWriter out )
    {
        // Check to see if the logging action is allowed
        if ( flexEventDescriptor.isFlexEventActionAllowed( Log.kOid ) )
        {
			boolean registered = isEventLoggingEnabled( flexEventDescriptor );
                
            // Create the subheading based on the passed flexEventDescriptor
            String subHeading = theLocale.getProperty( kEventLoggingSubHeader );
            // Print the subheading
            WebSpec.SubHeaderBar(subHeading, out );
            // Print a blank row
            WebSpec.BlankRow(out);
            // Make the first row: the enable/disable logging checkbox
            WebSpec.MakeLabelAndCheckBox
			( theLocale.getProperty( kEnableLogging ),
					kLogEnable,
					registered,
					theLocale.getProperty( kEnableLoggingHelp ),
					readOnly,
					out );
            WebSpec.BlankRow(out);
        }
    }

    /**
     * Determines if the EMAIL action is enabled for the provided flexEvent
     * @param flexEventDescriptor the flexEvent that we are investigating.
     * @return true if enabled, else false.
     */
	private boolean isEmailEnabled( IFlexEventDescriptor flexEventDescriptor ) {
		// query for the list of registered flexEvent ids
		boolean registered = false;
        Enumeration e = (Enumeration) get( EventRegistrationList.kOid );
		
        ObjectId eventOid = flexEventDescriptor.getObjectId();
		ObjectId registeredOid = null;
        if ( null != e ) {
            while ( e.hasMoreElements() ) {
                registeredOid = (ObjectId) e.nextElement();
                if ( registeredOid.equals( eventOid ) ) {
					registered = true;
                    break;
                }
            }
        }
		return registered;
	}
    
    /**
     * Determines if the EVENTLOGGING action is enabled for the provided flexEvent
     * @param flexEventDescriptor the flexEvent that we are investigating.
     * @return true if enabled, else false.
     */
	private boolean isEventLoggingEnabled( IFlexEventDescriptor flexEventDescriptor )
	{
		// query for the list of logged flexEvent ids
		Hashtable loggedEvents = toHashtable( (Vector) get( ListOfEventsToLog.kOid ) );
		boolean registered = false;
		ObjectId eventOid = flexEventDescriptor.getObjectId();
       	if ( null != loggedEvents )
        {
            if ( loggedEvents.containsKey( eventOid.toString() ) )
				registered = true;
        }
		return registered;
	}

    /**
     * Uses the synchronous get method to acquire the command file information
     * for the provided flexEvent.  This pulls the table of commands, looks up the
     * vector of commands registered under the flexEvent's key, and uses only the
     * first one.
     * @param flexEventDescriptor the flexEvent that we interested in.
     * @return the CommandFile associated with the first command file registered to the
     * flexEvent.
     */
	private CommandFile getCommandFileInformation( IFlexEventDescriptor flexEventDescriptor )
	{
		CommandFile commandFile = null;
		Hashtable commandFileTable = (Hashtable) get( ListOfCommandObjects.kOid );
		if ( null != commandFileTable )
		{
			Vector commandFileVector = (Vector) commandFileTable.get( flexEventDescriptor.getObjectId().toString() );
			if ( null != commandFileVector )
			{
				// Only the first registered command file is used. firstElement throws if the
				// Vector is empty.
				commandFile = (CommandFile) commandFileVector.firstElement();
			}
		}
		return commandFile;
	}

    /**
     * Gets the BroadcastEvent information for the provided IFlexEventDescriptor
     * @param flexEventDescriptor the IFlexEventDescriptor that is being investigated.
     * @return a BroadcastEvent containing the periodic interval and enumeration describing
     * what kind of broadcast message will be sent for this event.
     */
	private BroadcastEvent getNotificationInformation( IFlexEventDescriptor flexEventDescriptor )
	{
		BroadcastEvent bcast = null;
		Iterator bCastEvents = (Iterator) get( BroadcastEventList.kOid );
		if ( null != bCastEvents )
		{
			ObjectId eventOid = flexEventDescriptor.getObjectId();
			BroadcastEvent searchItem = new BroadcastEvent( eventOid );
			boolean found = false;
			BroadcastEvent candidate = null;
			while ( !found && bCastEvents.hasNext() )
			{
				candidate = (BroadcastEvent) bCastEvents.next();
				// Matching relies on BroadcastEvent.equals against a probe built from the event
				// oid alone.
				if ( candidate.equals( searchItem ) )
				{
					bcast = candidate;
					found = true;
				}
			}
		}
		return bcast;
	}
        
	
	private Hashtable toHashtable( Vector list )
	{
		Hashtable hash = new Hashtable();
		if ( null != list )
		{
			int size = list.size();
			VariableBinding binding = null;
			for ( int i = 0; i < size; i++ )
			{
				binding = (VariableBinding) list.elementAt( i );
				// Keys are the binding oid as a string, so lookups must use ObjectId.toString(),
				// not the ObjectId itself.
				hash.put( binding.getObjectId().toString(), binding.getValue() );
			}
		}
		return hash;
	}
	
    /**
     * Iterates through the configMap initializer for an entry matching the
     * FlexEvent of interest, and sets the appropriate configuration.
     * @param parmTable the table that contains the value for the control.
     * @param flexEventDescriptor the flexEvent that we are interested in updating the
     * configuration for.
     */
    private void processConfigControl( Hashtable parmTable, IFlexEventDescriptor flexEventDescriptor )
    {
		for ( int i = 0; i < configMap.length; i++ ) 
		{
			if ( flexEventDescriptor.getObjectId().equals( (ObjectId) configMap[i][0] ) ) 
			{
				if ( kListControl.equals( (Integer) configMap[i][3] ) ) 
				{
					String value = WebSpec.getNewValue( parmTable, kConfigControl );
					if ( value != null ) {
						try {
							// The two temperature thresholds are stored as Float and every other
							// list-controlled value as Integer. This matches the Integer-or-Float
							// handling in setupConfigurationFields, and a new entry in configMap
							// needs the same decision.
							if (((ObjectId) configMap[i][1]).equals(kHiInternalTempThresholdOid) ||
                                ((ObjectId) configMap[i][1]).equals(kInternalTempWarningThresholdOid) ) {
                                       set( (ObjectId) configMap[i][1], Float.valueOf( value ) );
                            }else{
						        set( (ObjectId) configMap[i][1], Integer.valueOf( value ) );
                            }
						} catch ( Exception e ) {
							// values that cannot be parsed or set are ignored
						}
					}
				} else if ( kMinSecControl.equals( (Integer) configMap[i][3] ) ) 
				{
					// Only a non-null result is written, so a form without the control leaves the
					// stored value unchanged.
					Integer seconds = WebSpec.processMinutesAndSeconds( parmTable, kConfigControl );
					if ( seconds != null ) {
						set( (ObjectId) configMap[i][1], seconds );
					}
				}
				break;
			}
		}
    }


    /**
     * This method registers the specific FlexEvent for which the email action was selected.
     * 
     * @param thePropertiesList the parmTable being handled
     * @param flexEventDescriptor the flexEvent that we are interested in registering.
     */
	private void processEmailAction(Hashtable thePropertiesList, IFlexEventDescriptor flexEventDescriptor){
			Boolean isEmailEnable = WebSpec.processCheckBox( thePropertiesList, kEmailEnable );
			
			if ( null != isEmailEnable ) {
				if ( isEmailEnable.equals( Boolean.FALSE ) ) {
					set(UnregisterForEvent.kOid, flexEventDescriptor.getObjectId());
				} else {
					set(RegisterForEvent.kOid, flexEventDescriptor.getObjectId());
				}
			}
	}
	
    /**
     * This method registers the specific FlexEvent for which the notification action was requested.
     * This method determines what kind of notification message will be sent, and at
     * what interval.
     * 
     * @param thePropertiesList the parmTable being handled
     * @param flexEventDescriptor the flexEvent that we are interested in updating the
     * notification settings for.
     */
	private void processNotificationAction( Hashtable thePropertiesList, IFlexEventDescriptor flexEventDescriptor )
	{
			// get the existing value for this FlexEvent
			BroadcastEvent item = getNotificationInformation( flexEventDescriptor );
			
			// now get all the parameters
			Boolean some = WebSpec.processCheckBox( thePropertiesList, kNotifySomeValue );
			Boolean all = WebSpec.processCheckBox( thePropertiesList, kNotifyAllValue );
			Boolean repeatOn = WebSpec.processCheckBox( thePropertiesList, kNotifyRepeatEnable );
			
			Integer periodSecs = WebSpec.processMinutesAndSeconds( thePropertiesList, kNotifyRepeatInterval );
			
			// if the checkbox was not submitted, fall back to its old value,
			// or unchecked if there is none
			if ( null == some )
			{
				// A checkbox that is absent from the submission keeps its old form value, and an
				// unchecked box is never posted. Unchecking a box therefore depends on the
				// old-value field that WebSpec writes, and when that field is missing the box
				// counts as unchecked.
				Boolean oldValue = WebSpec.getOldCheckBoxValue( thePropertiesList, kNotifySomeValue );
				if ( null != oldValue ) {
					some = oldValue;
				} else {
					some = Boolean.FALSE;
				}
			}
			
			// repeat the same old thing for this checkbox
			if ( null == all ) {
				Boolean oldValue = WebSpec.getOldCheckBoxValue( thePropertiesList, kNotifyAllValue );
				if ( null != oldValue ) {
					all = oldValue;
				} else {
					all = Boolean.FALSE;
				}
			}
				
			// if this checkbox was submitted by a user action,
			// then it can say whether to set the value of this parameter to zero
			if ( null != repeatOn ) {
				// Turning repeat off forces the period to 0, whatever interval was submitted.
				if ( repeatOn.equals( Boolean.FALSE ) ) {
					periodSecs = new Integer( 0 );
				}
			} else {
				// if it was not submitted, then we look at the
				// old value for the checkbox.  if it was off,
				// then we turn off the duration
				Boolean oldValue = WebSpec.getOldCheckBoxValue( thePropertiesList, kNotifyRepeatEnable );
				// When the repeat box was not posted and was off before, a submitted interval is
				// dropped and the period is set to 0.
				if ( null != oldValue && oldValue.equals( Boolean.FALSE ) && null != periodSecs ) {
					periodSecs = new Integer( 0 );
				}
			}
			
			// if no value for the duration was supplied,
			// and the flexEvent did not previously have a period,
			// then use the 0 value
			if ( null == periodSecs ) {
				// With no interval submitted, a new registration gets 0 and an existing one keeps
				// its stored interval.
				if ( null == item ) {
					periodSecs = new Integer( 0 );
				} else {
                    // use the existing value for the period
					periodSecs = new Integer( item.getPeriodicInterval() );
				}
			}
			
			// if the user checked neither type,
			// then get rid of the notification if it exists, and move on
			if ( some.equals( Boolean.FALSE ) && all.equals( Boolean.FALSE ) ) {
				// Clearing both recipient boxes unregisters an existing notification. If none
				// exists, nothing is written.
				if ( null != item ) {
					set( UnregisterBroadcastEvent.kOid, item );
				}
			} else {
				// determine message type based on the checked boxes:
				// 1 = configured users, 2 = connected users, 3 = both
				ObjectId eoid = flexEventDescriptor.getObjectId();
				
				
				int interval = periodSecs.intValue();
				// Type 2 means connected users only, 1 means configured users only, and 3 means
				// both. Example: some true and all false gives 1.
				int messageType = 2;
				if ( some.equals( Boolean.TRUE ) && all.equals( Boolean.TRUE ) ) {
					messageType = 3;
				} else if ( some.equals( Boolean.TRUE ) ) {
					messageType = 1;
				}


				// if we got to here, this is either a new registration,
				// or a modification
				BroadcastEvent recipient = new BroadcastEvent( eoid, interval, messageType );
				// check the state of the notification.
				if ( null == item ) {
					// if the item was not already registered,
					// then we are registering it now.
					set(RegisterBroadcastEvent.kOid, recipient );
				} else {
					// now see if anything has been modified
					if ( item.getPeriodicInterval() != interval || item.getBroadcastType() != messageType ) {
						set(RegisterBroadcastEvent.kOid, recipient );
					}
				}
			}
	}

    /**
     * This method handles configuration of the ExecuteCommandFile action for the specified FlexEvent
     * 
     * @param thePropertiesList the parmTable being handled
     * @param flexEventDescriptor the flexEvent that is being considered.
     */
	private void processCommandFileAction( Hashtable thePropertiesList, IFlexEventDescriptor flexEventDescriptor )
	{
			Boolean isCommandFileEnable = WebSpec.processCheckBox( thePropertiesList, kCommandFileEnable );
			String commandFileName = WebSpec.getNewValue( thePropertiesList, kCommandFileName );
			Integer commandFileDuration = WebSpec.processMinutesAndSeconds( thePropertiesList, kCommandFileDurationValue );
			
			// if the checkbox was not submitted and was previously off,
			// then set the duration and fileName to null
			if ( null == isCommandFileEnable && Boolean.FALSE.equals( WebSpec.getOldCheckBoxValue( thePropertiesList, kCommandFileEnable ) ) ) {
				commandFileName = null;
				commandFileDuration = null;
			}
			
			if ( null != isCommandFileEnable || null != commandFileName || null != commandFileDuration ) {
				// for use below this block
				CommandFile existingCommandFile = getCommandFileInformation( flexEventDescriptor );
				if ( null != isCommandFileEnable && isCommandFileEnable.equals( Boolean.FALSE ) ) {
					/* in this block, unregister the command object
					For commands, the logic is to remove it if it's there.
					*/
					set( UnRegisterCommandToExecute.kOid, existingCommandFile );
				} else {
					// take the value supplied to us, or use the old
					// value if not supplied.
					String nuFileName = commandFileName;
					int duration = -1;
					// A file name that is neither on the offered list nor the currently registered
					// file is dropped, and the registered path is used in its place. Only offered
					// or already registered files can therefore be registered.
					if ( null != nuFileName && !isListedCommandFile( nuFileName, existingCommandFile ) ) {
						nuFileName = null;
					}
					if ( null == nuFileName && null != existingCommandFile ) {
						nuFileName = existingCommandFile.getPath();
					}
					if ( null == commandFileDuration ) {
						if ( null != existingCommandFile ) {
							duration = existingCommandFile.getPeriodicInterval();
						}
					} else {
						duration = commandFileDuration.intValue();
					}
					
					// A file name and a known duration are both required. A new registration
					// posted without a duration, where duration stays -1, registers nothing.
					if ( null != nuFileName && -1 != duration ) {
						ObjectId eoid = flexEventDescriptor.getObjectId();
						CommandFile nuCommandFile = new CommandFile( nuFileName, eoid, 0, duration );
						set( RegisterCommandToExecute.kOid, nuCommandFile );
					}
				}
			}
	}

    /**
     * Determines whether the file name is one offered in the command file list
     * or the command file currently registered for the flexEvent.
     * @param fileName the submitted command file name.
     * @param existingCommandFile the command file currently registered, or null.
     * @return true if the file name may be registered, else false.
     */
	private boolean isListedCommandFile( String fileName, CommandFile existingCommandFile )
	{
		Vector commandFiles = (Vector) get( CommandFileList.kOid );
		if ( null != commandFiles && commandFiles.contains( fileName ) ) {
			return true;
		}
		if ( null != existingCommandFile && null != existingCommandFile.getPath() ) {
			String path = existingCommandFile.getPath();
			// Both the stored path and its absolute form are accepted because the page offers the
			// absolute path for a registered file.
			return fileName.equals( path ) || fileName.equals( new File( path ).getAbsolutePath() );
		}
		return false;
	}

    /**
     * Handles requests involving the Shutdown action for the specified FlexEvent
     * @param hashtable the parmTable being handled
     * @param flexEventDescriptor the flexEvent that is being considered.
     */
	private void processShutdownAction( Hashtable hashtable, IFlexEventDescriptor flexEventDescriptor ) {
			Boolean isShutdownEnable = WebSpec.processCheckBox( hashtable, kShutdownEnable );
			if ( null != isShutdownEnable ) {
				ObjectId shutdownOid = RemoveShutdownTrigger.kOid;
				if ( isShutdownEnable.equals( Boolean.TRUE ) ) {
					shutdownOid = AddShutdownTrigger.kOid;
				}
				// Only the oid in the binding matters to the trigger; the value exists just to
				// fill the binding.
				Object o = new Integer(0); // dummy placeholder required for VariableBinding
				VariableBinding vb = new VariableBinding( flexEventDescriptor.getObjectId(), o );
				// The allowed check is repeated here so that a posted field cannot add a trigger
				// for an event that does not offer the shutdown action.
				if ( flexEventDescriptor.isFlexEventActionAllowed( Shutdown.kOid))
					set ( shutdownOid, vb );
			}

	}

    /**
     * Processes a form submission in order to configure the EVENTLOGGING state for this
     * FlexEvent.
     * @param hashtable the request parmTable.
     * @param flexEventDescriptor the flexEvent to be configured.
     */
    private void processLoggingAction( Hashtable hashtable, IFlexEventDescriptor flexEventDescriptor ) {
        Boolean isLoggingEnable = WebSpec.processCheckBox( hashtable, kLogEnable );

        if ( null != isLoggingEnable ) {
            ObjectId loggingOid = UnRegisterEventToLog.kOid;
            if ( isLoggingEnable.equals( Boolean.TRUE ) ) {
                loggingOid = RegisterEventToLog.kOid;
            }
            Object o = new Integer(0); // dummy placeholder required for VariableBinding
            VariableBinding vb = new VariableBinding( flexEventDescriptor.getObjectId(), o );
            // As with shutdown, a posted field is applied only when the event allows the log
            // action.
            if ( flexEventDescriptor.isFlexEventActionAllowed( Log.kOid) )
                set ( loggingOid, vb );
        }
    }

}
