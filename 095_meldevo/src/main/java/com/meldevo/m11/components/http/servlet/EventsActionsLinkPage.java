/*
 * Renders and processes the per-event "actions" page for one flex event, picked by the "oid"
 * request value and looked up in the FlexEventList table. doGet writes an HTML form with an
 * optional threshold block, then email, notification, command file, shutdown and logging sections,
 * drawing each action section only when the event's descriptor allows that action. doPost reads
 * the submitted values back and turns them into register, unregister or value-set requests through
 * set() on ObjectIds, then redirects to the events/actions list. The form field names declared
 * below are the link between the two passes, and so is the hidden "oid" field that doGet writes
 * and doPost reads back.
 */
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold;
import com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold;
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
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventsActionsLinkPage extends M11Servlet {

    /**
     * Dotted base name of the I18N property bundle that supplies every localized string this page
     * reads through theLocaleData.getProperty.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsActionsLinkPage";

    // page 'property' keys
    private static final String kTitleOfPage                   = "TitleOfPage";
    private static final String kEventDescriptionSubHeader     = "EventDescriptionSubHeader";
    private static final String kConfigureSubHeader            = "ConfigureSubHeader";
    private static final String kEmailSubHeader                = "EmailSubHeader";
    private static final String kEnableEmail                   = "EnableEmail.label";
    private static final String kEnableEmailHelp               = "EnableEmail.help";
    private static final String kNotificationSubHeader         = "NotificationSubHeader";
    private static final String kNotifyConnectedUsers          = "NotifyConnectedUsers.label";
    private static final String kNotifyConnectedUsersHelp      = "NotifyConnectedUsers.help";
    private static final String kNotifyConfiguredUsers         = "NotifyConfiguredUsers.label";
    private static final String kNotifyConfiguredUsersHelp     = "NotifyConfiguredUsers.help";
    private static final String kEnableRepeatNotifications     = "EnableRepeatNotifications.label";
    private static final String kEnableRepeatNotificationsHelp = "EnableRepeatNotifications.help";
    private static final String kRepeatNotification            = "RepeatNotification.label";
    private static final String kRepeatNotificationHelp        = "RepeatNotification.help";
    private static final String kCommandFileSubHeader          = "CommandFileSubHeader";
    private static final String kEnableCommandFile             = "EnableCommandFile.label";
    private static final String kEnableCommandFileHelp         = "EnableCommandFile.help";
    private static final String kChooseCommandFile             = "ChooseCommandFile.label";
    private static final String kChooseCommandFileHelp         = "ChooseCommandFile.help";
    private static final String kCommandFileDuration           = "CommandFileDuration.label";
    private static final String kCommandFileDurationHelp       = "CommandFileDuration.help";
    private static final String kShutdownSubHeader             = "ShutdownSubHeader";
    private static final String kEnableShutdown                = "EnableShutdown.label";
    private static final String kEnableShutdownHelp            = "EnableShutdown.help";
    private static final String kEventLoggingSubHeader         = "EventLoggingSubHeader";
    private static final String kEnableLogging                 = "EnableLogging.label";
    private static final String kEnableLoggingHelp             = "EnableLogging.help";
    private static final String kMinutesSeconds                = "MinutesSeconds";
    private static final String kUnits                         = ".Units";
    private static final String kMax                           = ".Max";
    private static final String kMin                           = ".Min";
    private static final String kStep                          = ".Step";
    private static final String kHelp                          = ".help";
    private static final String kConfigControl                 = "ConfigControl";
    /**
     * Control-type tags stored in column 3 of configMap: kListControl draws a drop-down of integer
     * steps, and kMinSecControl draws a minutes-and-seconds pair.
     */
    private static final Integer kListControl = new Integer(0);
    private static final Integer kMinSecControl = new Integer(1);
    private static final String kOutputLoadThreshold           = "OutputLoadThreshold";
    private static final String kInternalTempThreshold          = "InternalTempThreshold";
    private static final String kTimeOnBatteryThreshold        = "TimeOnBatteryThreshold";
    private static final String kCharSet                       = "CharacterSet";
    /**
     * Kept as a named constant because processConfigControl compares against it to find the one
     * configuration item that must be written as a Float, not an Integer.
     */
    private static final ObjectId kHiInternalTempThresholdOid  = HiInternalTempThreshold.kOid;
    private static final String kApplyButton                   = "ApplyButton";

    /**
     * Each row links an event to the threshold it exposes: column 0 is the event oid to match,
     * column 1 the oid of the threshold value read with get() and written with set(), column 2 the
     * resource-key prefix for its label, units, range and help, and column 3 the control type. An
     * event with no row gets no configuration block.
     */
    private static final Object[][] configMap =
         {{OutputLoadThresholdExceeded.kOid, OutputLoadThreshold.kOid, kOutputLoadThreshold, kListControl},
          {InternalTemperatureExceeded.kOid, kHiInternalTempThresholdOid, kInternalTempThreshold, kListControl},
          {TimeOnBatteryThresholdExceeded.kOid, TimeOnBatteryThreshold.kOid, kTimeOnBatteryThreshold, kMinSecControl}};

    // This String array lists all of the page 'property' keys.
    private static final String[] theResourceKeys =
       {// page properties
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
        
        // OutputLoadThreshold
    	kOutputLoadThreshold,
    	kOutputLoadThreshold + kUnits,
    	kOutputLoadThreshold + kMax,
    	kOutputLoadThreshold + kMin,
    	kOutputLoadThreshold + kStep,
    	kOutputLoadThreshold + kHelp,

        // InternalTempThreshold
    	kInternalTempThreshold,
    	kInternalTempThreshold + kUnits,
    	kInternalTempThreshold + kMax,
    	kInternalTempThreshold + kMin,
    	kInternalTempThreshold + kStep,
    	kInternalTempThreshold + kHelp,

        // TimeOnBatteryThreshold
    	kTimeOnBatteryThreshold,
    	kTimeOnBatteryThreshold + kHelp,

    	kApplyButton,
        kCharSet
       };

    // Control Names
    private static final String kNotifySelect         = "NotifySelect";
    private static final String kNotifyDisableValue   = "Disable";
    private static final String kNotifyAllValue       = "All";
    private static final String kNotifySomeValue      = "Some";
    private static final String kNotifyRepeatEnable   = "NotifyRepeatEnable";
    private static final String kNotifyRepeatInterval = "NotifyRepeatInterval";
    private static final String kEmailEnable          = "EmailEnable";
    private static final String kCommandFileEnable    = "CommandFileEnable";
    private static final String kCommandFileName      = "CommandFileName";
    private static final String kCommandFileDurationValue    = "CommandFileDuration";
    private static final String kShutdownEnable       = "ShutdownEnable";
    private static final String kLogEnable            = "LogEnable";
    /**
     * Names both the hidden form field written by doGet and the parameter getFlexEventDescriptor
     * reads, so the POST acts on the event that the page was rendered for.
     */
    private static final String kFlexEventOidKey      = "oid";

    public EventsActionsLinkPage() {
        setServletSecurityType( 2 );
    }

    /**
     * Builds the page in a fixed order: HTML head and secure headers, the form start, the hidden
     * event oid, the event name and description, then the six section builders, and finally the
     * Apply button and the closing tags.
     */
    protected void doGet ( HttpServletRequest req, HttpServletResponse resp, Hashtable urlParams, LocaleData theLocaleData ) throws ServletException, IOException {
        
        // The returned flag is passed unchanged to every label-and-control call below.
        boolean helpSymbolRendering = parameterHelp();

        // urlParams must carry the event oid under "oid"; the lookup returns null when no event in
        // FlexEventList has that oid.
        IFlexEventDescriptor flexEventDescriptor = getFlexEventDescriptor(urlParams);

        // The response writer encodes with the same CharacterSet property that is passed to
        // WebSpec.Generator below, so the declared charset and the actual bytes agree.
        PrintWriter out = new PrintWriter( new OutputStreamWriter(resp.getOutputStream(), theLocaleData.getProperty(kCharSet)) );
        out.print("<html lang=\"");
        out.print( theLocaleData.getLocale().toString() );
        out.println("\">");
        String charSet = theLocaleData.getProperty(kCharSet);
        WebSpec.Generator( theLocaleData.getProperty(kTitleOfPage), out, charSet );

        // Generate header links
        out.println( (String)get( SecurePageHeader.kOid, getSessionID() ) );

        // Begin Form
        String actionUrl = req.getServletPath();
        // The form posts back to this servlet's own path, so a submit reaches doPost here.
        out.println( (String)get( SecureFormHeader.kOid, actionUrl ) );

        // Add hidden fields
        out.print("<input type=\"hidden\" name=\"");
        out.print(kFlexEventOidKey);
        out.print("\" value=\"");
        // Carries the event identity through the round trip; doPost has no other way to know which
        // event the submitted values belong to.
        out.print(flexEventDescriptor.getObjectId().toString());
        out.println("\">");

        // Header
        WebSpec.HeaderBar( flexEventDescriptor.getName(theLocaleData.getLocale()), "/contexthelp?page=Events.htm#Actions", out );
        WebSpec.SubHeaderBar( theLocaleData.getProperty(kEventDescriptionSubHeader), out );
        WebSpec.BlankRow(out);

        // description
        WebSpec.LongAnswer( flexEventDescriptor.getDescription(theLocaleData.getLocale()), out );
        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);

        // Call order fixes the section order on the page. Each builder returns without output when
        // its action or configuration row does not apply to this event.
        setupConfigurationFields(flexEventDescriptor, theLocaleData, helpSymbolRendering, out);
        setupEmailFields(flexEventDescriptor, theLocaleData, helpSymbolRendering, out);
        setupNotificationFields(flexEventDescriptor, theLocaleData, helpSymbolRendering, out);
        setupCommandFileFields(flexEventDescriptor, theLocaleData, helpSymbolRendering, out);
        setupShutdownFields(flexEventDescriptor, theLocaleData, helpSymbolRendering, out);
        setupEventLoggingFields(flexEventDescriptor, theLocaleData, helpSymbolRendering, out);

        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);

        // Apply Button
        WebSpec.ApplyButton( theLocaleData.getProperty(kApplyButton), out );

        out.println("<tr>");
        out.println("<td colspan=\"6\" bgcolor=\"#FFFFFF\">&nbsp;</td></tr>");
        out.println("</table>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
        // Closing the PrintWriter flushes its buffered text into the response stream; without it
        // part of the page could stay unwritten.
        out.close();
    }

    /**
     * Applies the submitted form in the same section order as doGet, then always redirects, so the
     * browser ends on the list page and not on a POST result.
     */
    protected void doPost ( HttpServletRequest req, HttpServletResponse resp, Hashtable urlParams, LocaleData theLocaleData ) throws ServletException, IOException {

        IFlexEventDescriptor flexEventDescriptor = getFlexEventDescriptor(urlParams);

        processConfigControl(urlParams, flexEventDescriptor);

        processEmailAction(urlParams, flexEventDescriptor);

        // Only notification processing is gated here. The shutdown and logging handlers check
        // their own permission, and the email and command file handlers act only on what was
        // posted.
        if (flexEventDescriptor.isFlexEventActionAllowed(SendNotification.kOid))
            processNotificationAction(urlParams, flexEventDescriptor);

        processCommandFileAction(urlParams, flexEventDescriptor);

        processShutdownAction(urlParams, flexEventDescriptor);

        processLoggingAction(urlParams, flexEventDescriptor);

        // redirect back to the events/actions list page
        String sessionAuthField = (String)get( AuthenticationFieldName.kOid );
        // The redirect URL carries the session id under the session-specific authentication field
        // name, for example "/eventsactions?<field>=<id>", so the list page is reached within the
        // same session.
        String sessionId        = getSessionID();
        String nvPair = sessionAuthField + "=" + sessionId;
        resp.sendRedirect("/eventsactions?" + nvPair);
    }

    /**
     * Decodes the first "oid" value, builds an ObjectId from it and scans every descriptor in the
     * event table for an equal oid, stopping at the first match. Returns null when nothing
     * matches.
     */
    private IFlexEventDescriptor getFlexEventDescriptor(Hashtable values) {

        IFlexEventDescriptor flexEventDescriptor = null;

        // get selected event
        String [] oidStrings = (String[])values.get(kFlexEventOidKey);

        // Only the first value is used when the parameter is repeated.
        String oidString = Utils.urlDecoder(oidStrings[0]);

        // get the object identifier corresponding to the selected event
        ObjectId selectedObjectId = new ObjectId(oidString);

        Hashtable flexEvents = getEvents();

        for (Enumeration ee = flexEvents.elements(); ee.hasMoreElements();) {
            IFlexEventDescriptor fed = (IFlexEventDescriptor) ee.nextElement();
            if (selectedObjectId.equals(fed.getObjectId())) {
                flexEventDescriptor = fed;

                // found it; don't need to continue search; stop
                break;
            }
        }

        return flexEventDescriptor;
    }

    /**
     * Returns the FlexEventList value only when it is a Hashtable, and null for any other type or
     * a missing value.
     */
    private Hashtable getEvents() {

        Hashtable theEvents = null;

        Object objVal = get(FlexEventList.kOid);
        if (objVal instanceof Hashtable) {
            theEvents = (Hashtable) objVal;
        }

        return theEvents;
    }

    /**
     * Draws at most one threshold block. It finds the configMap row whose event oid equals this
     * event's, reads the current threshold with get(), and renders it either as a drop-down of
     * integer steps or as minutes-and-seconds controls, depending on the row's control tag.
     */
    private void setupConfigurationFields(IFlexEventDescriptor flexEventDescriptor, LocaleData theLocaleData, boolean helpSymbolRendering, PrintWriter out) {

        for (int i = 0; i < configMap.length; ++i) {

            // Rows that belong to other events are skipped; an event that matches no row produces
            // no output at all.
            if ((flexEventDescriptor.getObjectId()).equals((ObjectId) configMap[i][0]) == false) continue;

            String propKey = (String)configMap[i][2];
            WebSpec.SubHeaderBar( theLocaleData.getProperty(kConfigureSubHeader) + " " + theLocaleData.getProperty(propKey), out );

            WebSpec.BlankRow(out);

            // get value of configuration item
            Object configObjValue = get((ObjectId)configMap[i][1]);
            // The stored threshold may arrive as an Integer or a Float; at most one of these two
            // stays non-null, and both stay null for any other type.
            Integer intVal = null;
            Float floatVal = null;

            if (configObjValue instanceof Integer) {
                intVal = (Integer)configObjValue;
            }
            if (configObjValue instanceof Float) {
                floatVal = (Float)configObjValue;
            }

            // process differently based on control type
            if (kListControl.equals( (Integer)configMap[i][3])) {

                // get UI related parameters
                String maxStr  = theLocaleData.getProperty( propKey + kMax );
                // The range comes from the resource bundle as "<prefix>.Max", ".Min" and ".Step".
                // A value that is present but not an integer makes Integer.parseInt throw.
                String minStr  = theLocaleData.getProperty( propKey + kMin );
                String stepStr = theLocaleData.getProperty( propKey + kStep );

                // Defaults when a property is missing: max 100, min 0, step 1, which gives the 101
                // choices "0" through "100".
                int max  = (maxStr  == null) ? 100 : Integer.parseInt( maxStr );
                int min  = (minStr  == null) ?   0 : Integer.parseInt( minStr );
                int step = (stepStr == null) ?   1 : Integer.parseInt( stepStr );

                Vector values = new Vector();

                int configValue = -1; // in case it can't be found default to none selected
                int countIndex = 0;

                // The option list runs from min to max in steps. configValue records the position
                // of the option equal to the current value. Example: min 10, max 30, step 5 gives
                // "10","15","20","25","30", and a stored 20 selects index 2. A stored 22 matches
                // no option and leaves -1.
                for (int ii = min; ii <= max; ii += step) {
                    if( intVal != null && intVal.intValue() == ii) {
                        configValue = countIndex;
                    }
                    // a Float value is compared by its integer part
                    else if( floatVal != null && floatVal.intValue() == ii) {
                        // A stored Float is truncated by intValue, so 45.7 selects the "45"
                        // option.
                        configValue = countIndex;
                    }
                    String intStr = String.valueOf(ii);
                    values.add(intStr);
                    countIndex++;
                }
                // The same Vector is passed as both the displayed labels and the submitted values,
                // so each option posts its own number text.
                WebSpec.MakeLabelAndControl( theLocaleData.getProperty(propKey),
                                             theLocaleData.getProperty(propKey + kUnits),
                                             values, values, configValue,
                                             kConfigControl, theLocaleData.getProperty(propKey + kHelp),
                                             helpSymbolRendering, out);
            }
            else if (kMinSecControl.equals( (Integer)configMap[i][3] )) {
                // Minutes-and-seconds controls are drawn only when the stored value is an Integer
                // or a Float; for any other value this branch writes nothing between the blank
                // rows.
                if (intVal != null) {
                    WebSpec.MakeMinutesAndSecondsControls( theLocaleData.getProperty(propKey), kConfigControl,
                                                           theLocaleData.getProperty(kMinutesSeconds),
                                                           (intVal == null) ? 0 : intVal.intValue(),
                                                           theLocaleData.getProperty(propKey + kHelp),
                                                           helpSymbolRendering, out);
                }
                else if (floatVal != null) {
                    WebSpec.MakeMinutesAndSecondsControls( theLocaleData.getProperty(propKey), kConfigControl,
                                                           theLocaleData.getProperty(kMinutesSeconds),
                                                           (floatVal == null) ? 0 : floatVal.intValue(),
                                                           theLocaleData.getProperty(propKey + kHelp),
                                                           helpSymbolRendering, out);
                }
            }

            WebSpec.BlankRow(out);
            WebSpec.BlankRow(out);
            // Leaves the loop after the first matching row, so only one block is drawn even if
            // several rows share the event oid.
            break;
        }
    }

    /**
     * Shows the notification section only when the event allows SendNotification. The checkboxes
     * and repeat interval are pre-filled from the event's existing BroadcastEvent registration, if
     * there is one.
     */
    private void setupNotificationFields(IFlexEventDescriptor flexEventDescriptor, LocaleData theLocaleData, boolean helpSymbolRendering, PrintWriter out) {

        boolean allBroadcast  = false; // connected users only
        boolean someBroadcast = false; // configured users only
        boolean repeatNotification = false;
        int repeatInterval =-1;

        if (flexEventDescriptor.isFlexEventActionAllowed(SendNotification.kOid) == false) {

            // this flexEvent has no notification action so don't set up the notification fields
            return;
        }
        else {
            BroadcastEvent event = getNotificationInformation(flexEventDescriptor);
            if (null != event) {
                // Broadcast type codes as handled here: 1 checks the configured-users box, 2
                // checks the connected-users box, 3 checks both, and any other code leaves both
                // unchecked. processNotificationAction builds the same codes in reverse.
                switch (event.getBroadcastType()) {
                    case 1:
                        someBroadcast = true;
                        break;

                    case 2:
                        allBroadcast = true;
                        break;

                    case 3:
                        someBroadcast = true;
                        allBroadcast = true;
                        break;

                    default:
                }
                
                // A positive periodic interval means repeating is on. A zero or negative interval
                // leaves the repeat box unchecked, but the raw interval is still passed to the
                // interval control, and it stays -1 when there is no registration.
                repeatInterval = event.getPeriodicInterval();
                if (repeatInterval > 0) {
                    repeatNotification = true;
                }
            }
        }

        // Notifications Section
        WebSpec.SubHeaderBar( theLocaleData.getProperty(kNotificationSubHeader), out );
        // Checkbox names reuse the "All" and "Some" values; processNotificationAction reads the
        // posted boxes under these same names.
        WebSpec.BlankRow(out);

        // Make CHECKBOX that will notify all connected users.
        WebSpec.MakeLabelAndCheckBox( theLocaleData.getProperty(kNotifyConnectedUsers),
                                      kNotifyAllValue, allBroadcast,
                                      theLocaleData.getProperty(kNotifyConnectedUsersHelp),
                                      helpSymbolRendering, out );

        WebSpec.BlankRow(out);

        // Make CHECKBOX that will notify all configured users.
        WebSpec.MakeLabelAndCheckBox( theLocaleData.getProperty(kNotifyConfiguredUsers),
                                      kNotifySomeValue, someBroadcast,
                                      theLocaleData.getProperty(kNotifyConfiguredUsersHelp),
                                      helpSymbolRendering, out );

        WebSpec.BlankRow(out);

        WebSpec.MakeLabelAndCheckBox( theLocaleData.getProperty(kEnableRepeatNotifications),
                                      kNotifyRepeatEnable,
                                      repeatNotification, theLocaleData.getProperty(kEnableRepeatNotificationsHelp),
                                      helpSymbolRendering, out);                

        WebSpec.BlankRow(out);

        // repeat notification interval
        WebSpec.MakeMinutesAnd30SecondsControls( theLocaleData.getProperty(kRepeatNotification),
                                                 kNotifyRepeatInterval,
                                                 theLocaleData.getProperty(kMinutesSeconds), repeatInterval,
                                                 theLocaleData.getProperty(kRepeatNotificationHelp),
                                                 helpSymbolRendering, out);

        WebSpec.BlankRow(out);
    }

    /**
     * Renders the email section only for events that allow SMTPMail. The checkbox state comes from
     * whether the event's oid appears in the mailer's registration list.
     */
    private void setupEmailFields(IFlexEventDescriptor flexEventDescriptor, LocaleData theLocaleData, boolean helpSymbolRendering, PrintWriter out) {

        boolean emailEnable = false;

        if (flexEventDescriptor.isFlexEventActionAllowed(SMTPMail.kOid) == false) {

            // does not handle smtp mail flexEvent action
            return;
        }
        else {
            emailEnable = isEmailEnabled(flexEventDescriptor);
        }

        WebSpec.SubHeaderBar( theLocaleData.getProperty(kEmailSubHeader), out );
        WebSpec.BlankRow(out);

        WebSpec.MakeLabelAndCheckBox( theLocaleData.getProperty(kEnableEmail),
                                      kEmailEnable, emailEnable,
                                      theLocaleData.getProperty(kEnableEmailHelp),
                                      helpSymbolRendering, out );

        WebSpec.BlankRow(out);
    }

    /**
     * Renders the command file section only for events that allow ExecuteCommandFile. It shows an
     * enable checkbox, a file picker and a duration, pre-filled from the first command file
     * registered for this event.
     */
    private void setupCommandFileFields(IFlexEventDescriptor flexEventDescriptor, LocaleData theLocaleData, boolean helpSymbolRendering, PrintWriter out) {

        boolean commandFileEnable = false;

        // this flexEvent has no commandfile action so don't set up the commandfile fields
        if (flexEventDescriptor.isFlexEventActionAllowed(ExecuteCommandFile.kOid)) {
            // Without a registration the interval stays -1 and the file name stays null; the file
            // name drives the picker defaults below.
            int interval = -1;
            String fileName   = null;
            CommandFile cf = getCommandFileInformation( flexEventDescriptor );
            if( null != cf ) {
               commandFileEnable = true;
               interval = cf.getPeriodicInterval();
               String absolutePath = cf.getPath();
               File f = new File( absolutePath );
               // The stored path is normalised with File.getAbsolutePath. A relative path is
               // resolved against the process working directory, so the name shown and posted back
               // is absolute, and isOfferedCommandFile accepts that form too.
               fileName          = f.getAbsolutePath();
            }
            
            WebSpec.SubHeaderBar( theLocaleData.getProperty(kCommandFileSubHeader), out );
            WebSpec.BlankRow(out);
    
            WebSpec.MakeLabelAndCheckBox( theLocaleData.getProperty(kEnableCommandFile),
                                          kCommandFileEnable, commandFileEnable,
                                          theLocaleData.getProperty(kEnableCommandFileHelp),
                                          helpSymbolRendering, out );
    
            WebSpec.BlankRow(out);
            
            // Create the list of choices for what command file to execute.
            Vector commandFileValues = ( Vector )( get( CommandFileList.kOid ) );
            // A missing CommandFileList yields an empty picker, so only the placeholder or the
            // current file will be offered.
            if( null == commandFileValues ) {
                commandFileValues = new Vector();
            }
            // With no registered file, a placeholder is put first so the picker has an initial
            // entry.
            if( null == fileName ) {
                commandFileValues.add( 0,  "select command file" );
            }
            // Vector.indexOf looks for an equal element and returns -1 when none exists, including
            // the null-name case, which is then mapped to the placeholder at index 0.
            int i = commandFileValues.indexOf( fileName );
            // Example: available files [a, b] with current file c gives [a, b, c] and a selected
            // index of 2, so the registered file stays visible and selected.
            if( -1 == i && null != fileName ) {
                // show the current command file even if it isn't in the list of available files
                commandFileValues.add(fileName);
                i = commandFileValues.indexOf(fileName);
            }
            else if( -1 == i && null == fileName ) {
                i = 0;
            }
            
            // The file names serve as both labels and submitted values, so the option posted under
            // CommandFileName is the path itself.
            WebSpec.MakeLabelAndControl( theLocaleData.getProperty(kChooseCommandFile),
                                         "", commandFileValues,
                                         commandFileValues, i, kCommandFileName,
                                         theLocaleData.getProperty(kChooseCommandFileHelp),
                                         helpSymbolRendering, out);
    
            // The command file duration
            WebSpec.BlankRow(out);
            WebSpec.MakeMinutesAndSecondsControls( theLocaleData.getProperty(kCommandFileDuration),
                                                   kCommandFileDurationValue,
                                                   theLocaleData.getProperty(kMinutesSeconds), interval,
                                                   theLocaleData.getProperty(kCommandFileDurationHelp),
                                                   helpSymbolRendering, out);
    
            WebSpec.BlankRow(out);
        }
    }

    /**
     * Renders the shutdown section only for events that allow the Shutdown action. The checkbox is
     * pre-checked when the event's oid string is a key in the ShutdownTriggers list.
     */
    private void setupShutdownFields(IFlexEventDescriptor flexEventDescriptor, LocaleData theLocaleData, boolean helpSymbolRendering, PrintWriter out) {

        boolean shutdownEnable = false;

        if (flexEventDescriptor.isFlexEventActionAllowed(Shutdown.kOid) == false) {

            // does not handle shutdown flexEvent action
            return;
        }
        else {
            String objOid = flexEventDescriptor.getObjectId().toString();
            Vector triggerInfo  = (Vector)( get(ShutdownTriggers.kOid ) );
            // toHashtable turns the trigger bindings into a table keyed by oid string, which
            // reduces the membership test to a containsKey; a null list yields an empty table.
            Hashtable triggers = toHashtable( triggerInfo );
            if (null != triggers) {
                if (triggers.containsKey(objOid)) {
                    shutdownEnable = true;
                }
            }
        }

        WebSpec.SubHeaderBar( theLocaleData.getProperty(kShutdownSubHeader), out );
        WebSpec.BlankRow(out);

        WebSpec.MakeLabelAndCheckBox( theLocaleData.getProperty(kEnableShutdown),
                                      kShutdownEnable, shutdownEnable,
                                      theLocaleData.getProperty(kEnableShutdownHelp),
                                      helpSymbolRendering, out );

        WebSpec.BlankRow(out);
    }

    /**
     * Renders the logging section only for events that allow the Log action, with the checkbox
     * pre-checked when isEventLoggingEnabled finds the event in the logging list.
     */
    private void setupEventLoggingFields(IFlexEventDescriptor flexEventDescriptor, LocaleData theLocaleData, boolean helpSymbolRendering, PrintWriter out) {

        boolean logEnable = false;

        if (flexEventDescriptor.isFlexEventActionAllowed(Log.kOid) == false) {

            // does not handle event logging flexEvent action
            return;
        }
        else {
            logEnable = isEventLoggingEnabled(flexEventDescriptor);
        }

        WebSpec.SubHeaderBar( theLocaleData.getProperty(kEventLoggingSubHeader), out);
        WebSpec.BlankRow(out);

        WebSpec.MakeLabelAndCheckBox( theLocaleData.getProperty(kEnableLogging),
                                      kLogEnable, logEnable,
                                      theLocaleData.getProperty(kEnableLoggingHelp),
                                      helpSymbolRendering, out );

        WebSpec.BlankRow(out);
    }

    /**
     * Scans the Enumeration returned for EventRegistrationList and reports true as soon as an
     * element equals the event's oid; an absent list gives false.
     */
    private boolean isEmailEnabled(IFlexEventDescriptor flexEventDescriptor) {

        boolean emailEnable = false;
        Object objValue = get( EventRegistrationList.kOid );
        // The Enumeration is read once and consumed by the scan, so each call fetches a fresh one
        // through get().
        Enumeration ee = (Enumeration)objValue;

        ObjectId flexEventOid = flexEventDescriptor.getObjectId();

        ObjectId eventOid = null;
        if (null != ee) {

            while (ee.hasMoreElements()) {
                eventOid = (ObjectId) ee.nextElement();
                if (eventOid.equals(flexEventOid)) {
                    emailEnable = true;
                    break;
                }
            }
        }

        return (emailEnable);
    }

    /**
     * Converts the ListOfEventsToLog bindings to a table keyed by oid string and reports whether
     * this event's oid string is a key.
     */
    private boolean isEventLoggingEnabled(IFlexEventDescriptor flexEventDescriptor) {

        boolean logEnable = false;
        Vector eventLogInfo = (Vector)( get( ListOfEventsToLog.kOid ) );
        Hashtable logsToPerform = toHashtable( eventLogInfo );

        ObjectId flexEventOid = flexEventDescriptor.getObjectId();

        // need to search buffer for a match...
        if (null != logsToPerform) {
            if (logsToPerform.containsKey(flexEventOid.toString())) {
                logEnable = true;
            }
        }

        return (logEnable);
    }

    /**
     * ListOfCommandObjects maps an event oid string to a Vector of CommandFile objects. Only the
     * first entry is returned, so this page shows and edits one command file per event; the result
     * is null when the table or the event's entry is absent.
     */
    private CommandFile getCommandFileInformation( IFlexEventDescriptor flexEventDescriptor ) {
      CommandFile cf = null;
      Hashtable commandFiles = ( Hashtable )( get( ListOfCommandObjects.kOid ) );
      if( null != commandFiles ) {
          Vector c = ( Vector )( commandFiles.get( flexEventDescriptor.getObjectId().toString() ) );
          if( null != c ) {
              cf = ( CommandFile )( c.firstElement() );
          }
      }
      return cf;
    }

    /**
     * Walks the BroadcastEventList iterator and returns the first entry equal to a probe built
     * from the event oid alone, or null if there is none.
     */
    private BroadcastEvent getNotificationInformation( IFlexEventDescriptor flexEventDescriptor ) {
        BroadcastEvent be = null;
        Iterator b = ( Iterator )( get( BroadcastEventList.kOid ) );
        if( null != b ) {
            // Matching depends on BroadcastEvent.equals treating an entry with this oid as equal
            // to the probe, whatever its interval and type.
            BroadcastEvent targetBroadcast = new BroadcastEvent( flexEventDescriptor.getObjectId() );
            while( b.hasNext() ) {
                BroadcastEvent candidateBe = (BroadcastEvent) b.next();
                if( candidateBe.equals( targetBroadcast ) ) {
                    be = candidateBe;
                    break;
                }
            }
        }
        return be;
    }
    
    /**
     * Builds a table from a Vector of VariableBindings, keyed by each binding's oid string and
     * holding its value. A null Vector yields an empty table, so callers always get a non-null
     * result. A repeated oid keeps the last value.
     */
    private Hashtable toHashtable(Vector v) {
        Hashtable ht = new Hashtable();

        if (null != v) {
            int size = v.size();
            for (int i = 0; i < size; ++i) {
                VariableBinding vb = (VariableBinding) v.elementAt(i);
                ht.put(vb.getObjectId().toString(), vb.getValue());
            }

            return (ht);
        }
        else {
            return (ht);
        }
    }

    /**
     * Writes the submitted threshold for this event's configMap row. It handles at most one row
     * and leaves the stored value unchanged when nothing usable was posted.
     */
    private void processConfigControl(Hashtable values, IFlexEventDescriptor flexEventDescriptor) {

        for (int i = 0; i < configMap.length; ++i) {

            if ((flexEventDescriptor.getObjectId()).equals((ObjectId) configMap[i][0]) == false) continue;

            if (kListControl.equals((Integer)configMap[i][3]) == true) {

                // getNewValue returns null when the control value was not posted, and then no set
                // is made.
                String newValue = WebSpec.getNewValue(values, kConfigControl);
                if (newValue != null) {
                    try {
                        // The internal temperature threshold is written as a Float and every other
                        // list-controlled value as an Integer. A non-numeric post such as "abc"
                        // throws NumberFormatException, which the catch swallows, so the old value
                        // is kept.
                        if (((ObjectId)configMap[i][1]).equals( kHiInternalTempThresholdOid )) {
                            // Picard wants a Float object here.
                            set((ObjectId) configMap[i][1], Float.valueOf(newValue));
                        }
                        else {
                            set((ObjectId) configMap[i][1], Integer.valueOf(newValue));
                        }
                    }
                    catch (Exception ex) {
                        // ignore an invalid value
                    }
                }
            }
            else if (kMinSecControl.equals((Integer)configMap[i][3])) {
                // The minutes-and-seconds pair is combined into one Integer by
                // processMinutesAndSeconds; a null result leaves the threshold unchanged.
                Integer newValue = WebSpec.processMinutesAndSeconds(values, kConfigControl);
                if (newValue != null) {
                    set((ObjectId) configMap[i][1], newValue);
                }
            }
            break;
        }
    }

    private void processEmailAction(Hashtable values, IFlexEventDescriptor flexEventDescriptor) {

        // A null result means the email box was not part of the submit; the mail registration is
        // then left as it was.
        Boolean emailEnable = WebSpec.processCheckBox( values, kEmailEnable );


        if ( null != emailEnable ) {
            if ( emailEnable.equals(Boolean.FALSE) ) {
                // unregister for email action
                set(UnregisterForEvent.kOid, flexEventDescriptor.getObjectId());
            }
            else {
                // make sure the event is registered for email
                set(RegisterForEvent.kOid, flexEventDescriptor.getObjectId());
            }
        }
    }

    /**
     * Works out the notification settings from the submitted form, filling any missing value from
     * the old on-page state or the current registration. It then unregisters, registers, or
     * re-registers the event's BroadcastEvent, and sends no request when nothing has changed.
     */
    private void processNotificationAction(Hashtable values, IFlexEventDescriptor flexEventDescriptor) {

        // Fetched before any change so that the current registration can serve both as the
        // fallback interval and as the baseline for deciding whether to re-register.
        BroadcastEvent beInfo = getNotificationInformation( flexEventDescriptor ); 
        
        Boolean someDefault     = WebSpec.processCheckBox( values, kNotifySomeValue );
        Boolean allDefault      = WebSpec.processCheckBox( values, kNotifyAllValue );
        Boolean repeatEnableDefault  = WebSpec.processCheckBox( values, kNotifyRepeatEnable );
        Integer repeatDefault   = WebSpec.processMinutesAndSeconds( values, kNotifyRepeatInterval );

        // Make sure that the various check boxes are set in a consistent manner,
        // falling back to the values previously rendered on the page.
        
        if (null == someDefault) {
            // An unposted box falls back to its previously rendered value and then to FALSE, so
            // both box values are non-null for the equality tests further down.
            Boolean tmpCheckBox = WebSpec.getOldCheckBoxValue( values, kNotifySomeValue );
            if (null != tmpCheckBox) {
                someDefault = tmpCheckBox;
            }
            else {
                someDefault = Boolean.FALSE;
            }
        }
        
        if (null == allDefault) {
            Boolean tmpCheckBox = WebSpec.getOldCheckBoxValue( values, kNotifyAllValue );
            if (null != tmpCheckBox) {
                allDefault = tmpCheckBox;
            }
            else {
                allDefault = Boolean.FALSE;
            }
        }
        
        // An explicit unchecked repeat box forces the interval to 0 whatever was typed in the
        // interval controls.
        if (null != repeatEnableDefault) {
            if (repeatEnableDefault.equals(Boolean.FALSE)) {
                // repeat disabled; set the periodic interval to 0
                repeatDefault = new Integer(0);
            }
        }
        else {

            // No value for the repeat check box was posted.  Check against the value previously
            // rendered on the page; if the check box was already off then set the interval to
            // zero so that repeat notification stays off even if an interval was supplied.

            Boolean tmpCheckBox = WebSpec.getOldCheckBoxValue( values, kNotifyRepeatEnable );
            if (null != tmpCheckBox) {
                if (tmpCheckBox.equals(Boolean.FALSE)) {
                    if (null != repeatDefault) {
                        repeatDefault = new Integer(0);
                    }
                }
            }
        }

        // With no interval posted, a new registration gets 0 and an existing one keeps its current
        // interval.
        if (null == repeatDefault) {
            if( null == beInfo ) {
                repeatDefault = new Integer(0);
            }
            else {
                repeatDefault = new Integer( beInfo.getPeriodicInterval() );
            }
        }

        // if both someDefault and allDefault are false
        // unregister for notification
        if (someDefault.equals(Boolean.FALSE) && allDefault.equals(Boolean.FALSE)) {
            // unregister for notification if registered
            if( null != beInfo ) {
                set( UnregisterBroadcastEvent.kOid, beInfo );
            }
        }
        else {
            // make sure the flex event descriptor is registered for notification 
            ObjectId flexEventOid = flexEventDescriptor.getObjectId();
            // Broadcast type starts at 2 (connected users), becomes 3 when both boxes are checked
            // and 1 when only the configured-users box is checked. Example: "Some" true and "All"
            // false with interval 60, against an existing registration of type 1 and interval 60,
            // sends nothing.
            int periodicInterval = repeatDefault.intValue();
            int broadcastType = 2;
            if( someDefault.equals( Boolean.TRUE ) && allDefault.equals( Boolean.TRUE ) ) {
                broadcastType = 3;
            }
            else if( someDefault.equals( Boolean.TRUE ) ) {
                broadcastType = 1;
            }
            BroadcastEvent buildAndSendEvent = null;
            buildAndSendEvent = new BroadcastEvent( flexEventOid, periodicInterval, broadcastType );
            // RegisterBroadcastEvent is used for both a new and a changed registration; the built
            // event carries the oid, the interval and the type.
            if( null == beInfo ) {
                // need to register the flexevent for notification
                set( RegisterBroadcastEvent.kOid, buildAndSendEvent );
            }
            else if( ( beInfo.getPeriodicInterval() != periodicInterval ) || ( beInfo.getBroadcastType() != broadcastType ) ) {
                // settings changed; register the flexevent again
                set( RegisterBroadcastEvent.kOid, buildAndSendEvent );
            }
        }
    }

    /**
     * Resolves the posted enable flag, file name and duration against the old page state and the
     * current registration. An unchecked box unregisters the current command file; otherwise a
     * full CommandFile is registered once both a path and an interval are known.
     */
    private void processCommandFileAction(Hashtable values, IFlexEventDescriptor flexEventDescriptor) {

        Boolean commandFileEnable = WebSpec.processCheckBox( values, kCommandFileEnable );
        String commandFileName    = WebSpec.getNewValue( values, kCommandFileName ); 
        // Each of the three values may be null, meaning that control was not posted or could not
        // be parsed.
        Integer intervalValue     = WebSpec.processMinutesAndSeconds( values, kCommandFileDurationValue );
        
        // If the enable box was unchecked at the last rendering and nothing was posted for it,
        // ignore the file name and interval values.
        if( null == commandFileEnable && false == WebSpec.getOldCheckBoxValue( values, kCommandFileEnable ).booleanValue() ) {
            // The old checkbox value is only read when no enable value was posted, because of the
            // short-circuit &&; a previously unchecked box then discards the file name and
            // interval.
            commandFileName = null;
            intervalValue = null;
        }
        
        // only accept a file name that was offered on the page
        if( null != commandFileName
        &&  false == isOfferedCommandFile( commandFileName, getCommandFileInformation( flexEventDescriptor ) ) ) {
            // A posted name that is neither in the available list nor the current registration is
            // dropped, and it then cannot become the registered path.
            commandFileName = null;
        }
        
        // Nothing is sent unless at least one of the three values is still present after the
        // filtering above.
        if(  null != commandFileEnable
        ||   null != commandFileName
        ||   null != intervalValue 
           ) {
            CommandFile hubFile = getCommandFileInformation( flexEventDescriptor );

            // Only an explicit FALSE unregisters; a missing enable value with a file or interval
            // present goes on to the registration branch.
            if( null != commandFileEnable && commandFileEnable.equals( Boolean.FALSE ) ) {
                set( UnRegisterCommandToExecute.kOid, hubFile );
            }
            else {
                // compute the filePath and interval value;
                // use the registered command file for any value that wasn't posted
                String cacheFilePath = commandFileName;
                // -1 marks an unknown interval; each missing value is taken from the current
                // registration when there is one.
                int cacheInterval    = -1;
                if( null == commandFileName && null != hubFile ) {
                    cacheFilePath = hubFile.getPath();
                }
                if( null == intervalValue ) {
                    if( null != hubFile ) {
                        cacheInterval = hubFile.getPeriodicInterval();
                    }
                }
                else {
                   // we have the rendered value.  Accept it
                   cacheInterval = intervalValue.intValue();
                }
                
                // Registration needs both a path and an interval. Example: a file picked with no
                // interval posted and no prior registration leaves the interval at -1, so no
                // request is sent.
                if( null != cacheFilePath && -1 != cacheInterval ) {
                    ObjectId flexEventOid = flexEventDescriptor.getObjectId();
                    // The CommandFile is built with the chosen path, the event oid, a constant 0
                    // and the interval.
                    CommandFile commandToExecute = new CommandFile( cacheFilePath, flexEventOid, 0, cacheInterval );
                    set( RegisterCommandToExecute.kOid, commandToExecute );
                }
            }
        }
    }

    /**
     * Accepts a name when it is in CommandFileList, or when it equals the current registration's
     * stored path either raw or made absolute, matching the absolute form that doGet rendered.
     */
    private boolean isOfferedCommandFile( String fileName, CommandFile current ) {
        Vector available = ( Vector )( get( CommandFileList.kOid ) );
        if( null != available && available.contains( fileName ) ) {
            return true;
        }
        if( null != current && null != current.getPath() ) {
            String currentPath = current.getPath();
            return currentPath.equals( fileName ) || new File( currentPath ).getAbsolutePath().equals( fileName );
        }
        return false;
    }

    /**
     * Adds or removes this event's shutdown trigger from the posted checkbox, and does nothing
     * when the box was not posted.
     */
    private void processShutdownAction(Hashtable values, IFlexEventDescriptor flexEventDescriptor) {

        Boolean shutdownEnable = WebSpec.processCheckBox( values, kShutdownEnable );
        
        if (null == shutdownEnable) {
            return;
        }
        // Removal is the default; only an explicit TRUE switches the request to
        // AddShutdownTrigger.
        ObjectId command = RemoveShutdownTrigger.kOid;
        if( shutdownEnable.equals( Boolean.TRUE ) ){
            command = AddShutdownTrigger.kOid;
        }

        // The trigger is sent as a binding of the event oid to 0; the same binding form serves
        // both add and remove.
        VariableBinding vb = new VariableBinding(flexEventDescriptor.getObjectId(), new Integer(0));
        // The request is sent only when the event allows the Shutdown action, so a forged post for
        // another event kind changes nothing.
        if (flexEventDescriptor.isFlexEventActionAllowed(Shutdown.kOid) == true) {
            set(command, vb);
        }
        return;
    }

    /**
     * Registers or unregisters the event for logging from the posted checkbox, with the same
     * null-means-unchanged rule and permission gate as processShutdownAction.
     */
    private void processLoggingAction(Hashtable values, IFlexEventDescriptor flexEventDescriptor) {

        Boolean logEnable      = WebSpec.processCheckBox( values, kLogEnable );

        if (null == logEnable) {
            return;
        }
        // Unregistering is the default; only an explicit TRUE selects RegisterEventToLog.
        ObjectId command = UnRegisterEventToLog.kOid;
        if( logEnable.equals( Boolean.TRUE ) ) {
            command = RegisterEventToLog.kOid;
        }

        VariableBinding vb = new VariableBinding(flexEventDescriptor.getObjectId(), new Integer(0));

        if (flexEventDescriptor.isFlexEventActionAllowed(Log.kOid) == true) {
            set(command, vb);
        }
    }

    /**
     * Returns the fixed list of property keys this page reads, including the range keys built from
     * the threshold prefixes.
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }

    /**
     * Returns the bundle base name declared in theResourceFile.
     */
    protected String getResourceFilename() {
        return theResourceFile;
    }
}
