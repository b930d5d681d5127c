/*
 * Serves the page that configures what happens when the UPS turn-off sequence starts: a command
 * file to run, the time it needs to finish, and an optional notification to all recipients or to
 * one address. doGet loads localized text and lays out the form. It then resets the shared
 * controls to defaults and fills them from the values pageContext.get returns for the command,
 * delay, power-source and recipient object ids. doPost validates the posted time, swaps the
 * registered command file, stores the delay and power-off flag and rewrites the notification
 * recipient through setNotification. It then calls doGet so the response shows the stored state.
 * The controls and texts are instance fields, so each request rewrites them before rendering.
 */
package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.TurnOffUpsStartingDescriptor;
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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.events.flexEvents.shutdown.TurnOffUpsStarting;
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

public class ConfigureTurnOffUps extends M11Servlet
{
    ApcPage		thePage = new ApcPage(ServiceManager.getInstance());
    /**
     * Error-context names handed to the two command and time entries below; the time one is the
     * same string as the posted time field name.
     */
    private static final String	kCommandFileToRunError			= "CommandFileToRunError";
    private static final String	kTimeRequiredToFinishError	= "TimeRequiredToFinish";

    /**
     * Posted form field names: doPost reads the submitted values under these names and writes
     * rejected time input back under the time name.
     */
    private String thecommandFileToRunName = "CommandFileToRun";
    private String theTimeRequiredToFinishName = "TimeRequiredToFinish";
    private String theTurnOffTheUPSName = "TurnOffUPS";

    /**
     * Resource-bundle keys; setupLanguage reads each one into the matching text field below.
     */
    private String kHeadingId				  = "TurnOffUps.Heading";
    private String kSubHeadingId			= "TurnOffUps.SubHeading";
    private String kCommandFileToRunId			= "TurnOffUps.CommandFileToRun";
    private String kTimeRequiredToFinishId		= "TurnOffUps.TimeRequiredToFinish";
    private String kTurnOffTheUPSId				= "TurnOffUps.TurnOffTheUPS";
    private String kTurnOffTheUPSWarningId	= "TurnOffUps.TurnOffTheUPSWarning";
    private String kDurationWarningId				= "TurnOffUps.DurationWarning";

    /**
     * Localized texts, null until setupLanguage succeeds for their key, and kept from an earlier
     * request if a later lookup fails before reaching them.
     */
    private String	theHeadingText;
    private String	theSubHeadingText;
    private String	theCommandFileToRunText;
    private String	theTimeRequiredToFinishText;
    private String	theTurnOffTheUPSText;
    private String	theTurnOffTheUPSWarningText;
    private String	theDurationWarningText;

    /**
     * Controls are built once per servlet instance and reused by every request, so doGet and
     * refreshNotifyData reset their values each time before loading stored settings.
     */
    private ApcBoundEntry theCommandFileToRunControl 				  = new ApcBoundEntry( thecommandFileToRunName, kCommandFileToRunError );
    private ApcBoundEntry theTimeRequiredToFinishControl 			  = new ApcBoundEntry( theTimeRequiredToFinishName, kTimeRequiredToFinishError );
    private Checkbox 	  theTurnOffTheUPSControl 				= new Checkbox( theTurnOffTheUPSName );


    private String theResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";

    /**
     * Used to escape double quotes in the command path before it becomes the entry's value, e.g.
     * run "a".cmd is shown as run &quot;a&quot;.cmd.
     */
    private static final String kHtmlQuoteChar = "&quot;";
    private static final String kQuotationMarkChar = "\"";

    /**
     * Radio values for the notify group; setNotification compares the posted group value with
     * kNotifyAll to choose the all-recipients address.
     */
    private static final String	kNotifyAll  = "NotifyAll";
    private static final String	kNotifySpecificUser = "NotifySpecificUser";

    private static final String kEnableId  = "Notifier.Enable";
    private static final String kDelayId = "Notifier.Delay";
    private static final String kDelayErrorId = "Notifier.DelayError";
    private static final String kNotifyAllId  = "Notifier.All";
    private static final String kNotifySpecificUserId = "Notifier.Specific";
    private static final String kIntervalId   = "Notifier.Interval";
    private static final String kIntervalErrorId   = "Notifier.IntervalError";

    /**
     * Field names of the notification controls, read back from the post in setNotification; both
     * radio buttons share one group name, so the post carries a single notify value.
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

    private Checkbox   theEnableCheckbox   = new Checkbox(kEnableCheckboxName);
    private RadioButton theNotifyAll       = new RadioButton(kNotifyRadioButtonGroupName);
    private RadioButton theNotifySpecificUser		 = new RadioButton(kNotifyRadioButtonGroupName);
    private ApcBoundEntry  theDelay         			 = new ApcBoundEntry(kDelayName);
    private TextInput  theSpecificUser     		 = new TextInput(kNotifySpecificUserName);
    private ApcBoundEntry  theNotificationInterval = new ApcBoundEntry(kNotifyIntervalName);

/**
 * Loads every localized text from the bundle for the request locale. key is updated before each
 * lookup so the trace names the exact missing entry. A MissingResourceException stops the loading
 * at that key, leaving it and every later text with its previous value.
 */
public void setupLanguage( Locale locale )
    {
        String	key = theResourceFile;
        ResourceBundle	theResourceBundle;

        try
        {
            theResourceBundle = ResourceBundle.getBundle( key, locale );

            key = kHeadingId;
            theHeadingText 			                          = theResourceBundle.getString( key );
            key = kSubHeadingId;
            theSubHeadingText 		                        = theResourceBundle.getString( key );
            key = kCommandFileToRunId;
            theCommandFileToRunText 	                    = theResourceBundle.getString( key );
            key = kTimeRequiredToFinishId;
            theTimeRequiredToFinishText 	                = theResourceBundle.getString( key );
            key = kTurnOffTheUPSId;
            theTurnOffTheUPSText 								                = theResourceBundle.getString( key );
            key = kTurnOffTheUPSWarningId;
            theTurnOffTheUPSWarningText 								        = theResourceBundle.getString( key );
            key = kDurationWarningId;
            theDurationWarningText 								                = theResourceBundle.getString( key );


            key = kEnableId;
            theEnableText = theResourceBundle.getString( key );
            key = kDelayId;
            theDelayText = theResourceBundle.getString( key );
            key = kDelayErrorId;
            theDelayErrorText = theResourceBundle.getString( key );
            key = kNotifyAllId;
            theNotifyAllText = theResourceBundle.getString( key );
            key = kNotifySpecificUserId;
            theNotifySpecificUserText = theResourceBundle.getString( key );
            key = kIntervalId;
            theIntervalText = theResourceBundle.getString( key );
            key = kIntervalErrorId;
            theIntervalErrorText = theResourceBundle.getString( key );


        }
        catch( MissingResourceException	theException )
        {
            DEBUG.Trace( "Http cannot load a needed resource called: " + key );
            DEBUG.Log( getClass().getName(), "Malformed resource file", new StackTraceDebugModel( theException ) );
        }
    }

    /**
     * Must run after setupLanguage, because the error contexts are the texts it just loaded; it
     * also gives the two radio buttons the values the post will carry.
     */
    private void setupContexts()
    {
        theDelay.setErrorContext(theDelayErrorText);
        theNotificationInterval.setErrorContext(theIntervalErrorText);
        theNotifyAll.setValue(kNotifyAll);
        theNotifySpecificUser.setValue(kNotifySpecificUser);
    }

    protected void init( PageContext pageContext )
        throws ServletException
    {
    }

    protected void doGet( PageContext pageContext )
        throws ServletException, IOException
    {
        // A fresh page per request; controls are added to it by reference, so the values set
        // further down still appear when it is written at the end.
        ApcPage page = new ApcPage(ServiceManager.getInstance());

        setupLanguage( pageContext.getLocale() );
        setupContexts();

        ApcSectionHeader	header = new ApcSectionHeader( theHeadingText, theSubHeadingText );
        header.setHelpId( ApcHelp.SHUTDOWN_SETTINGS );
        page.add( header );

        // Get the section to document the notification parameters
		ApcForm apcform = new ApcForm("CFGTURNOFFUPS", "/ConfigureTurnOffUps");
        ApcSection	section = new ApcSection( );

		ApcSectionLabel	theEnableLabel = new ApcSectionLabel( theEnableText);
		ApcSectionLabel	theDelayLabel = new ApcSectionLabel( theDelayText);
		ApcSectionLabel	theNotifyAllLabel = new ApcSectionLabel( theNotifyAllText);
		ApcSectionLabel	theNotifySpecificUserLabel = new ApcSectionLabel( theNotifySpecificUserText);
		ApcSectionLabel	theIntervalLabel = new ApcSectionLabel( theIntervalText);
                theNotificationInterval.getEntry().setSize("4");
		// Notification rows are left off only when the OS name starts with windows in any case and
		// the version starts with 6.; e.g. Windows with os.version 6.1 hides them, while Linux
		// with 5.15 shows them.
		String osName = new String( System.getProperty( "os.name" ) );
        String osVersion = new String( System.getProperty( "os.version" ) );
		if( (!osName.toLowerCase().startsWith("windows")) || (!osVersion.startsWith("6.")) ){
			section.add( theEnableLabel , theEnableCheckbox );
			section.add( new Pair( theNotifyAll, theNotifyAllLabel), new NonBlankSpace() );
			section.add( new Pair( theNotifySpecificUser, theNotifySpecificUserLabel), theSpecificUser );
			section.add( theIntervalLabel , theNotificationInterval );
			section.addSpacer();
			section.addSpacer();
			section.addSpacer();
		}

		ApcSectionLabel	theFileToRunLabel = new ApcSectionLabel( theCommandFileToRunText);
        ApcSectionLabel	theTimeRequiredToFinishLabel = new ApcSectionLabel( theTimeRequiredToFinishText);
        ApcSectionLabel	theTurnOffTheUPSLabel = new ApcSectionLabel( theTurnOffTheUPSText);
        ApcStandardFont theShutDownWarningFont = new ApcStandardFont(theTurnOffTheUPSWarningText);
        ApcStandardFont theShutDownDurationFont = new ApcStandardFont(theDurationWarningText);

        // Command and time rows are added on every OS, after any notification rows, followed by
        // the two warning texts and the form buttons.
        section.add( theFileToRunLabel, theCommandFileToRunControl );
        section.add( theTimeRequiredToFinishLabel, theTimeRequiredToFinishControl );
        section.add( theShutDownDurationFont,new NonBlankSpace() );
        section.add( theShutDownWarningFont,new NonBlankSpace() );
		section.addButtons();
		apcform.add(section);
        page.add(apcform);

        // default values
        theCommandFileToRunControl.getEntry().setValue( " " );
        theTimeRequiredToFinishControl.getEntry().setValue( "" );
        theTurnOffTheUPSControl.setCheck(false);

        // load values from else where in the m11
        Hashtable	theTable = (Hashtable)pageContext.get( ListOfCommandObjects.kOid );
        if ( theTable!=null)
        {
            Vector	theVector1 = (Vector)theTable.get(TurnOffUpsStarting.kOid.toString());
            if ( theVector1 != null )
            {
                CommandFile	theCommandFile = (CommandFile)theVector1.elementAt(0);
                // A stored empty path shows as an empty entry; otherwise double quotes are escaped
                // so the path survives inside the HTML value.
                if( theCommandFile.getPath().length() > 0){
                  theCommandFileToRunControl.getEntry().setValue( theCommandFile.getPath().replaceAll(kQuotationMarkChar, kHtmlQuoteChar ));
                }
                else theCommandFileToRunControl.getEntry().setValue("");
            }
        }

        // Only the first binding in the delay vector is used; its value is cast to Integer and
        // shown as text.
        Vector	theBesVector = (Vector)pageContext.get(DelayBeforeExecuting.kOid);
        if ( theBesVector!= null)
        {
            VariableBinding	theVariableBinding = (VariableBinding)theBesVector.elementAt(0);
            if ( theVariableBinding!=null)
            {
                Integer  theDelay = (Integer)theVariableBinding.getValue();
                theTimeRequiredToFinishControl.getEntry().setValue( theDelay.toString() );
            }
            else
            {
                // With no binding, an empty string is stored under the time field name in the page
                // context rather than on the entry itself.
                pageContext.setValue(theTimeRequiredToFinishName, "" );
            }
        }

        // The unchecked default stays when no flag is stored.
        Boolean  theBoolean = (Boolean)pageContext.get( TurnOffPowerSourceOnShutdown.kOid );
        if( theBoolean != null )
          theTurnOffTheUPSControl.setCheck( theBoolean );;

        // Load the notification parameters
        refreshNotifyData(pageContext);

        // Write out the page
        pageContext.writeHTML( page );
    }

    /**
     * Resets the notification controls to disabled, notify-all, an empty user and a zero delay and
     * interval. It then overrides them when the recipient table has an entry keyed by the turn-off
     * event's object-id string.
     */
    private void refreshNotifyData( PageContext pageContext)
    {
        // Set the need values
        String theAllRecipientsObjectId = new ObjectId(AllRecipients.kOid).toString();
        theEnableCheckbox.setCheck(false);
        theNotifyAll.setCheck(true);
        theNotifySpecificUser.setCheck(false);
        theSpecificUser.setValue("");
        theDelay.getEntry().setValue("0");
        theNotificationInterval.getEntry().setValue("0");

        Hashtable	theMainTable = (Hashtable)pageContext.get( ListOfNotificationRecipients.kOid );
        if ( theMainTable!=null)
        {
            // Set the enable checkbox
            String theFlexTypeObjectId = new ObjectId(TurnOffUpsStarting.kOid).toString();
            // The key being present is enough to mark notification as enabled, even before the
            // recipient vector is checked.
            if( theMainTable.containsKey(theFlexTypeObjectId)   == true)
            {
                theEnableCheckbox.setCheck(true);

                Vector theVector = (Vector)theMainTable.get(theFlexTypeObjectId);
                if ( theVector != null )
                {
                    // Only the first recipient is read; setNotification registers a single
                    // recipient per event, after clearing the list.
                    Recipient theRecipient = (Recipient)theVector.firstElement();

                    // Determine if the user is the default recipient or specific
                    boolean theAllRecipientsFlag = theRecipient.getAddress().equals(theAllRecipientsObjectId);
                    theNotifyAll.setCheck(theAllRecipientsFlag);
                    theNotifySpecificUser.setCheck(!theAllRecipientsFlag);

                    // If specific, then set the user's address
                    if(!theAllRecipientsFlag)
                    {
                        theSpecificUser.setValue(theRecipient.getAddress());
                    }

                    // Set the delay and interval
                    String theDelayStr = String.valueOf(theRecipient.getInitialDelay());
                    String theIntervalStr = String.valueOf(theRecipient.getPeriodicInterval());
                    theDelay.getEntry().setValue(theDelayStr);
                    theNotificationInterval.getEntry().setValue(theIntervalStr);
                }
            }
        }
    }

    /**
     * Handles the form submission and then re-renders through doGet. Validation does not block
     * saving: invalid time input is written back under the field name via setValue, and 10 is
     * stored in its place.
     */
    protected void doPost( PageContext pageContext )
        throws ServletException, IOException
    {
        DEBUG.Trace("ConfigureTurnOffUps Posting");

        boolean	somethingNotValid = false;
        String theCommandFileToRun = pageContext.getPostQueryValue( thecommandFileToRunName );
        String theTimeRequiredToFinish =pageContext.getPostQueryValue( theTimeRequiredToFinishName );
        String theTurnOffUPS =pageContext.getPostQueryValue( theTurnOffTheUPSName );

        // An absent or empty path becomes a single space, so a CommandFile is still registered
        // with a non-empty path.
        if( theCommandFileToRun == null ||  theCommandFileToRun.length() <= 0 )
        {
            theCommandFileToRun = " ";
        }

        Integer theInteger = new Integer(0);
        //verify that time required is a number greater then 0
        try
        {
            // Trace: "30" passes unchanged. "0" or "-5" sets the flag, records that value and
            // stores 10. "abc" or a missing field throws NumberFormatException, records the raw
            // text (empty if missing) and stores 10.
            theInteger = new Integer( theTimeRequiredToFinish );
            if( theInteger.intValue() <= 0 )
            {
                somethingNotValid = true;
                pageContext.setValue( theTimeRequiredToFinishName, theInteger.toString() );
                theTimeRequiredToFinish = "10";
            }
        }
        catch( NumberFormatException theException )
        {
            somethingNotValid = true;
            pageContext.setValue( theTimeRequiredToFinishName, theTimeRequiredToFinish == null ? "" : theTimeRequiredToFinish );
            theTimeRequiredToFinish = "10";
        }

        //verify that a time is there
        if( theTimeRequiredToFinish == null ||  theTimeRequiredToFinish.length() <= 0 )
        {
            somethingNotValid = true;
            pageContext.setValue( theTimeRequiredToFinishName, theTimeRequiredToFinish.toString() );
            theTimeRequiredToFinish = "10";
        }

        //first Remove the old stuff

        Hashtable	theTable = (Hashtable)pageContext.get( ListOfCommandObjects.kOid );

        if ( theTable!=null)
        {
            Vector	theVector1 = (Vector)theTable.get(TurnOffUpsStarting.kOid.toString());

            if ( theVector1 != null )
            {
                Enumeration    theEnumOfCommands = theVector1.elements();
                CommandFile theCommandFile;

                while( theEnumOfCommands.hasMoreElements())
                {
                    theCommandFile = (CommandFile)theEnumOfCommands.nextElement();

                    if( theCommandFile != null )
                    {
                        pageContext.set( UnRegisterCommandToExecute.kOid, theCommandFile );
                    }
                }
            }
        }

        // now register for the event
        CommandFile   theCommandFile = new CommandFile( theCommandFileToRun, TurnOffUpsStarting.kOid ,0,0);

        // Registers the posted path, or the single-space placeholder, against the turn-off event.
        pageContext.set( RegisterCommandToExecute.kOid,   theCommandFile );

        // Parsing cannot fail here, because the string is now either a positive integer or 10.
        theInteger = new Integer(theTimeRequiredToFinish);
        // The delay is bound to the OS shutdown object id and stored as the delay before
        // executing.
        VariableBinding theVariableBinding = new VariableBinding( OSshutdown.kOid,theInteger);
        pageContext.set( DelayBeforeExecuting.kOid, theVariableBinding );

        theVariableBinding = null;
        // The turn-off flag is stored as true on every post.
        Boolean  theUPSflag   = new Boolean(true);
        pageContext.set( TurnOffPowerSourceOnShutdown.kOid, theUPSflag );

        // now the flex stuff


        boolean result = setNotification(pageContext);
        // Re-renders with the stored values so the response shows what was saved.
        doGet( pageContext );
    }

/**
 * Rebuilds the notification for the turn-off event. It clears all recipients, then registers one
 * recipient when the enable checkbox was posted as on. It returns the result of the last
 * pageContext.set call it made.
 */
private boolean setNotification( PageContext pageContext )
 {
     boolean result = false;
     // Now set the notification information

     IFlexEventDescriptor descriptor = null;
     descriptor = new TurnOffUpsStartingDescriptor();

     String delay = null;
     int iDelay;
     String notifyAll = null;
     String toWhom = null;
     String interval = null;
     int iInterval;

     if(descriptor != null)
     {
         // Extract the parameters
         String enableCheckbox = pageContext.getPostQueryValue(kEnableCheckboxName);
         // The delay is fixed at 0 rather than read from the post, so every registered recipient
         // gets an initial delay of 0.
         delay = "0";
         notifyAll = pageContext.getPostQueryValue(kNotifyRadioButtonGroupName);
         toWhom = pageContext.getPostQueryValue(kNotifySpecificUserName);
         interval = pageContext.getPostQueryValue(kNotifyIntervalName);

         // Convert them to integers
         try
         {
             iDelay = (Integer.valueOf(delay)).intValue();
         }
         catch (NumberFormatException nfe)
         {
             iDelay = 0;
         }
         try
         {
             // A missing or non-numeric interval falls back to 0; Integer.valueOf with null also
             // throws NumberFormatException.
             iInterval = (Integer.valueOf(interval)).intValue();
         }
         catch (NumberFormatException nfe)
         {
             iInterval = 0;
         }

         // Clear the list of recipients for this event
         result = pageContext.set(UnRegisterAllRecipientsForNotification.kOid,
                                  descriptor.getObjectId());

         // Set the value if the enable checkbox is selected
         if(enableCheckbox != null &&
            enableCheckbox.equals("on"))
         {
             Recipient recipient;
             String recipientString = new ObjectId(AllRecipients.kOid).toString();
             // The all-recipients object-id string becomes the address when the notify-all radio
             // was chosen; otherwise the posted user text is used as given, including when the
             // radio group was absent.
             if(notifyAll != null &&
                notifyAll.equals(kNotifyAll))
             {
                 recipient = new Recipient(recipientString,
                                           descriptor.getObjectId(),
                                           iDelay,
                                           iInterval);
             }
             else
             {
                 recipient = new Recipient(toWhom,
                                           descriptor.getObjectId(),
                                           iDelay,
                                           iInterval);
             }
             result = pageContext.set(RegisterRecipientForNotification.kOid, recipient);
         }
     }

     return result;
     }
 }
