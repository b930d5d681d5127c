package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.host.operatingSystemGroup.IsPowerOffCapable;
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
 Given the current configuration information, this servlet creates
 a web page to allow the configuration settings to be changed.
 */
public class ConfigureManually extends M11Servlet {
    
    // Set the following String for the I18N filename
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.ConfigureManually";
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kHeaderBar  = "HeaderBar";
    private static final String kRuntimeRemainingSubHeader =
        "RuntimeRemainingSubHeader";
    private static final String kRuntimeThresholdLabel =
        "RuntimeThreshold.label";
    private static final String kRuntimeThresholdHelp =
        "RuntimeThreshold.help";
    private static final String kLowBatteryRuntimeLabel =
        "LowBatteryRuntime.label";
    private static final String kLowBatteryRuntimeHelp =
        "LowBatteryRuntime.help";
    private static final String kOSShutdownHeader   = "ShutdownDelayHeader";
    private static final String kOSShutdownDelayLabel   =
        "ShutdownDelay.label";
    private static final String kOSShutdownDelayHelp   =
        "ShutdownDelay.help";
    private static final String kOSShutdownTypeLabel    =
        "OSShutdownType.label";
    private static final String kOSShutdownTypeHelp     =
        "OSShutdownType.help";
    private static final String kShutdown   = "Shutdown";
    private static final String kHibernate  = "Hibernate";
    private static final String kShutdownAndOff  = "ShutdownAndOff";
    private static final String kError      = "Error";
    private static final String kPowerReturnHeader  = "PowerReturnHeader";
    private static final String kEnableRebootLabel  = "EnableReboot.label"; 
    private static final String kEnableRebootHelp   = "EnableReboot.help";
    private static final String kTurnOnCapacityLabel =
        "TurnOnCapacity.label";
    private static final String kTurnOnCapacityHelp =
        "TurnOnCapacity.help";
    private static final String kTurnOnDelayLabel = 
        "TurnOnDelay.label";
    private static final String kTurnOnDelayHelp = 
        "TurnOnDelay.help";
    private static final String kEmailSubHeader = "EmailSubHeader";
    private static final String kEnableEmail = "EnableEmail.label";
    private static final String kEnableEmailHelp = "EnableEmail.help";
    private static final String kNotificationSubHeader =
        "NotificationSubHeader";
    private static final String kNotifyConnectedUsers =
        "NotifyConnectedUsers.label";
    private static final String kNotifyConnectedUsersHelp =
        "NotifyConnectedUsers.help";
    private static final String kNotifyConfiguredUsers =
        "NotifyConfiguredUsers.label";
    private static final String kNotifyConfiguredUsersHelp =
        "NotifyConfiguredUsers.help";
    private static final String kEnableRepeatNotifications =
        "EnableRepeatNotifications.label";
    private static final String kEnableRepeatNotificationsHelp =
        "EnableRepeatNotifications.help";
    private static final String kRepeatNotification =
        "RepeatNotification.label";
    private static final String kRepeatNotificationHelp =
        "RepeatNotification.help";
    private static final String kCommandFileSubHeader =
        "CommandFileSubHeader";
    private static final String kEnableCommandFile =
        "EnableCommandFile.label";
    private static final String kEnableCommandFileHelp =
        "EnableCommandFile.help";
    private static final String kChooseCommandFile =
        "ChooseCommandFile.label";
    private static final String kChooseCommandFileHelp =
        "ChooseCommandFile.help";
    private static final String kCommandFileDuration =
        "CommandFileDuration.label";
    private static final String kCommandFileDurationHelp =
        "CommandFileDuration.help";
    private static final String kEventLoggingSubHeader =
        "EventLoggingSubHeader";
    private static final String kEnableLogging =
        "EnableLogging.label";
    private static final String kEnableLoggingHelp =
        "EnableLogging.help";
    private static final String kMinutesSeconds = "MinutesSeconds";
    private static final String kMinutes    = "Minutes";
    private static final String kSeconds    = "Seconds";
    private static final String kPercent    = "Percent";
    private static final String kValueNotFound  = "ValueNotFound";
    private static final String kApplyButton    = "ApplyButton";
    private static final String kCharSet    = "CharacterSet";
    /**
     * Every key read through getProperty in this servlet is listed here and handed out by
     * getResourceKeys, so a new label key needs to be added to this array as well.
     */
    private static final String[] theResourceKeys = {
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
        kShutdownAndOff,
        kError,
        kValueNotFound,
        kApplyButton,
        kCharSet
    };

    /**
     The POST name for the runtime remaining threshold control.
     */
    private static final String kRuntimeRemainingControlName =
        "RuntimeThreshold";
    /**
     The POST name for the Enable Reboot check box.
     */
    private static final String kEnableRebootControlName = "EnableReboot";
    /**
     The POST name for the notify control.
     */
    private static final String kNotifySelect = "NotifySelect";
    /**
     The notify disable select value.
     */
    private static final String kNotifyDisableValue = "Disable";
    /**
     The notify all select value.
     */
    private static final String kNotifyAllValue = "All";
    /**
     The notify some select value.
     */
    private static final String kNotifySomeValue = "Some";
    /**
     The POST name for the Notification Repeat enable check box.
     */
    private static final String kNotifyRepeatEnable = "NotifyRepeatEnable";
    /**
     The POST name for the Notification repeat interval control.
     */
    private static final String kNotifyRepeatInterval =
        "NotifyRepeatInterval";
    
    /**
     The POST Name for the Email on UPS shutdown check box.
     */
    private static final String kEmailEnable = "EmailEnable";
    /**
     The POST name for the command file enable check box.
     */
    private static final String kCommandFileEnable = "CommandFileEnable";
    /**
     The POST name for the command file name.
     */
    private static final String kCommandFileName = "CommandFileName";
    /**
     The POST name for the command file repeat duration.
     */
    private static final String kCommandFileDurationValue =
        "CommandFileDuration";
    /**
     The POST name for the enable logging checkbox.
     */
    private static final String kLogEnable = "LogEnable";
    /**
     The object id for the event the M11 should monitor.
     */
    private static final ObjectId kShutdownStartingOid =
        ShutdownStarting.kOid; 
        
    /**
     Define the constructor.  Override the default security type.
     */
    public ConfigureManually() {
        // The security type is raised in the constructor so it is in force before any request
        // reaches doGet or doPost.
        setServletSecurityType(2);
    }

    /**
     Process the HTTP GET request. Read out data from the M11 to set the 
     default settings on the page.
    
     @param request The HttpServletRequest object associated with the HTTP GET operation.
     @param response The HttpServletResponse object associated with the
     HTTP GET operation.
     @param myRequestParameters A Hashtable object containing the specified Key/Value
     pairs of the request.
     @param myLocaleData A LocaleData object that contains the i18n data associated with the
     user's locale.
     @exception ServletException
     If the request cannot be processed.
     @exception IOException
     If an input or output error is detected when the servlet handles
     the GET request.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response,
        Hashtable myRequestParameters, LocaleData myLocaleData)
            throws ServletException, IOException {
        // initialize composite variable
        boolean parameterHelp = parameterHelp();
        
        // create print writer AFTER header info is set
        PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), myLocaleData.getProperty(kCharSet)));
        
        // output header info to configure page
        out.print("<html lang=\"");
        // The locale string becomes the page's lang attribute, so the browser sees the same locale
        // the labels were loaded in.
        out.print(myLocaleData.getLocale().toString());
        out.println("\">");
        String charSet = myLocaleData.getProperty(kCharSet);
        WebSpec.Generator(myLocaleData.getProperty(kTitleOfPage), out, charSet);
        // The secure page header is built from the session ID, so it must be written before any
        // form content that depends on the session.
        out.println((String)get(SecurePageHeader.kOid,
            this.getSessionID()));
        // output relative path of servlet form POSTS to
        String actionURL = request.getServletPath();
        // The form posts back to this servlet's own path, which routes the submission to doPost.
        out.println((String)get(SecureFormHeader.kOid,
            actionURL));
        // output Header Bar with within Table
        WebSpec.HeaderBar(myLocaleData.getProperty(kHeaderBar),
            "/contexthelp?page=ProtectedSystem.htm#ConfigManually", out);
        
        // set up display fields
        setupRuntimeRemainingThreshold(myLocaleData, parameterHelp, out);
        // The call order below sets the order of the sections on the page, and each section writes
        // its own sub-header and rows into the same table.
        setupOsShutdownDelay(myLocaleData, parameterHelp, out);
        setupPowerReturnSettings(myLocaleData, parameterHelp, out);
        setupEmailFields(myLocaleData, parameterHelp, out);
        setupNotificationFields(myLocaleData, parameterHelp, out);
        setupCommandFileFields(myLocaleData, parameterHelp, out);
        setupEventLoggingFields(myLocaleData, parameterHelp, out);
        
        // output page now populated with settings
        WebSpec.BlankRow(out);
        // Create Apply Button
        WebSpec.ApplyButton(myLocaleData.getProperty(kApplyButton), out);
        // create blank row
        WebSpec.ShorterBlankRow(out);
        // final white bar
        out.println("<tr>");
        // The colspan of 6 matches the width of the table the WebSpec helpers build, so the
        // closing bar spans the full row.
        out.println("<td colspan=\"6\" bgcolor=\"#FFFFFF\">&nbsp;</td></tr>");
        // ending html 
        out.println("</table>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
        // Closing the writer also closes the response output stream, so nothing may be written to
        // the response after this.
        out.close();
    }
    
    /**
     Process the HTTP POST request.  This method is called when the client
     issues an HTTP directive of POST. 
    
     @param request The HttpServletRequest object associated with the POST operation.
     @param response The HttpServletResponse object associated with the
     POST operation.
     @param myRequestParameters A Hashtable object containing the specified Key/Value
     pairs contained in the request body.
     @param myLocaleData A LocaleData object that contains the i18n data associated with the
     user's locale.
     @exception ServletException
     If the request cannot be processed.
     @exception IOException
     If an input or output error is detected when the servlet handles
     the POST request.
     */
    protected void doPost(HttpServletRequest request,  HttpServletResponse response,
        Hashtable myRequestParameters, LocaleData myLocaleData)
            throws ServletException, IOException {
        // runtime remaining threshold
        processRuntimeRemainingThreshold(myRequestParameters);
        // The low battery runtime is read back under the OID string that printEEPROMSelectControl
        // uses as the control name, so the name must stay in step with that helper.
        processLowBatteryRuntime(myRequestParameters);
        // OS shutdown delay
        processOsShutdownDelay(myRequestParameters);
        // OS shutdown type
        processOsShutdownType(myRequestParameters);
        // Power Return settings
        processPowerReturnSettings(myRequestParameters);
        // e-mail action
        processEmailAction(myRequestParameters);
        // notification action
        processNotificationAction(myRequestParameters);
        // command file action
        processCommandFileAction(myRequestParameters);
        // event logging action
        processLoggingAction(myRequestParameters);
        // create new uri to send back to server to
        String authenticationFieldName = (String)get(
            AuthenticationFieldName.kOid);
        // After the settings are applied, the browser is redirected to the settings summary page,
        // and the session ID is passed under the authentication field name so the next page stays
        // authenticated.
        String redirectURL = "/psshutdownsettings?"
            + authenticationFieldName + "=" + this.getSessionID();
        response.sendRedirect(redirectURL);
    } 
    
    /**
     Return the resource keys associated with this servlet. 
    
     @return A String[] containing the i18n resource keys associated
     with the servlet.
     */
    protected String[] getResourceKeys() {
        return(theResourceKeys);
    } 
    
    /**
     Return the i18n resource file name as a String. 
    
     @return A String containing the i18n resource filename.
     */
    protected String getResourceFilename() {
        return(theResourceFile);
    } 
    
    /**
     Display the area where users set up the battery runtime remaining
     threshold and the runtime remaining for a low battery shutdown.
     @param myLocaleData contains the locale-specific strings.
     @param writer the print writer to output to.
     @param isContextSensitiveHelpEnabled a boolean to indicate if there is context
     sensitive help available.
     */
    private void setupRuntimeRemainingThreshold(LocaleData myLocaleData,
        boolean isContextSensitiveHelpEnabled, PrintWriter writer) {
        // create subheading
        WebSpec.SubHeaderBar(myLocaleData.getProperty(kRuntimeRemainingSubHeader),
            writer);
        // The threshold is read from the device. If it is absent, 5 minutes is shown so the select
        // still has a valid default.
        WebSpec.BlankRow(writer);
        // get current value
        Integer runtimeRemainingThreshold = (Integer)
            get(LowRuntimeThreshold.kOid);
        // check for Not Present
        if (null == runtimeRemainingThreshold) {
            // assume runtime is 5 in case not found
            runtimeRemainingThreshold = new Integer(5);
        } 
        // create ChoiceControl of 2-59 to specify minutes
        Vector values = new Vector(60);
        // 2 minutes is minimum, so start with 2
        for (int i = 2 ; i < 60 ; i++) {
            // The list holds 2 through 59, which is 58 entries. Entry i sits at index i - 2.
            values.add(new Integer(i));
        } 
        // set current value to current runtime less the 2 offset
        int defaultSelection = runtimeRemainingThreshold.intValue() - 2;
        // print minutes control
        WebSpec.MakeLabelAndControl(
            myLocaleData.getProperty(kRuntimeThresholdLabel),
            myLocaleData.getProperty(kMinutes), values, values, defaultSelection, 
            kRuntimeRemainingControlName, 
            myLocaleData.getProperty(kRuntimeThresholdHelp),
            isContextSensitiveHelpEnabled, writer);
        WebSpec.BlankRow(writer);
        // get the communications type
        int communicationsType = 
            ((Integer)get(CommunicationType.kOid)).intValue();
        
        // check to determine whether we should print out the low battery
        // threshold in the guise of seconds rather than minutes
        if (communicationsType == 3) {
            
            // print LowBatteryRuntime control
            printEEPROMSelectControl(writer, myLocaleData, kLowBatteryRuntimeLabel,
                kSeconds, kLowBatteryRuntimeHelp,
                isContextSensitiveHelpEnabled, kValueNotFound, LowBatteryRuntime.kOid);
        
        } else {
        
            // print LowBatteryRuntime control
            printEEPROMSelectControl(writer, myLocaleData, kLowBatteryRuntimeLabel,
                kMinutes, kLowBatteryRuntimeHelp,
                isContextSensitiveHelpEnabled, kValueNotFound, LowBatteryRuntime.kOid);        
        
        }
        
        // Only the unit label differs between the two branches. Type 3 shows the same
        // LowBatteryRuntime value in seconds, and all other types show it in minutes.
        WebSpec.BlankRow(writer);
    } 
    
    /**
     Display the area where users set up the parameters for the operating
     system shutdown.  The table shows the delay time at the top and
     which of the possible actions the OS will take on a shut down
     condition.  The actions offered depend on the reported capabilities.
     @param myLocaleData contains the locale-specific strings.
     @param writer the print writer to output to.
     @param isContextSensitiveHelpEnabled a boolean to indicate if there is context
     sensitive help available.
     */
    private void setupOsShutdownDelay(LocaleData myLocaleData,
        boolean isContextSensitiveHelpEnabled, PrintWriter writer) {
        // get the capabilities of the version
        Integer isHibernationSupported =
            (Integer)get(OSHibernationSupport.kOid);
        // These capability values control which shutdown actions the user is offered below.
        Boolean isShutDownSupported = 
            (Boolean)get(IsPowerOffCapable.kOid);
        // get the current settings for these options available
        Integer osShutDownType = (Integer)get(OSShutdownType.kOid);
        
        // create OS Shutdown header
        WebSpec.SubHeaderBar(myLocaleData.getProperty(kOSShutdownHeader),
            writer);
        WebSpec.BlankRow(writer);
        // print OS Shutdown Delay controls
        printEEPROMSelectControl(writer, myLocaleData, kOSShutdownDelayLabel,
            kSeconds, kOSShutdownDelayHelp,
            isContextSensitiveHelpEnabled, kValueNotFound, ShutdownDelay.kOid);
        WebSpec.BlankRow(writer);
        // create dynamic list depending on capabilities
        Vector dataToDisplayVector = new Vector();
        Vector valuesToReturnVector = new Vector();
        // Choices are offered only when the device reports all three values. Otherwise a single
        // error entry with value "0" is shown, so the form still submits something parseable.
        if ((isHibernationSupported != null) &&
            (osShutDownType != null) && (isShutDownSupported != null) ) {
            // shutdown always supported
            dataToDisplayVector.add(
                myLocaleData.getProperty(kShutdown));
            // The submitted values are "0" for shutdown, "1" for hibernate and "2" for shutdown
            // with power off. processOsShutdownType stores the chosen string unchanged, so these
            // codes must match what OSShutdownType expects.
            valuesToReturnVector.add(new Integer(0).toString());
            // hibernation
            if (isHibernationSupported.intValue() == 1) {
                dataToDisplayVector.add(
                    myLocaleData.getProperty(kHibernate));
                valuesToReturnVector.add(new Integer(1).toString());
            }            
            // shut down with power off
            if (isShutDownSupported) {
                dataToDisplayVector.add(
                    myLocaleData.getProperty(kShutdownAndOff));
                valuesToReturnVector.add(new Integer(2).toString());
            } 
        } else {
            // no capabilities returned - error
            dataToDisplayVector.add(
                myLocaleData.getProperty(kError));
            valuesToReturnVector.add(new Integer(0).toString());
        }
        // the control is named after OSShutdownType.kOid for validation
        WebSpec.MakeLabelAndControlWithValidation(
            myLocaleData.getProperty(kOSShutdownTypeLabel), null, dataToDisplayVector,
            valuesToReturnVector, osShutDownType,
            OSShutdownType.kOid.toString(),
            myLocaleData.getProperty(kOSShutdownTypeHelp),
            isContextSensitiveHelpEnabled,
            writer);
        WebSpec.BlankRow(writer);
            
    } 
    
    
    /**
     Display the area where the user can set the parameters associated
     with the power return settings.  This includes turn on capacity,
     turn on delay, and restart configuration.
     @param myLocaleData contains the locale-specific strings.
     @param writer the print writer to output to.
     @param isHelpEnabled a boolean to indicate if there is context
     sensitive help available.
     */
    private void setupPowerReturnSettings(LocaleData myLocaleData,
        boolean isHelpEnabled, PrintWriter writer) {
        // create Power Return Header
        WebSpec.SubHeaderBar(myLocaleData.getProperty(kPowerReturnHeader),
            writer);
        WebSpec.BlankRow(writer);
        // enable restart on power return
        boolean restartOnReturn = false;
        Integer restartOptions = (Integer)get(InverterShutoffType.kOid);
        // The box is checked only when the stored shutoff type equals kUPSRestartsOnPowerReturn. A
        // missing value or any other type leaves it unchecked.
        if ((null != restartOptions)) {
            // restart only if the UPS restarts on power return
            if (InverterShutoffType.kUPSRestartsOnPowerReturn.
                    equals(restartOptions)) {
                restartOnReturn = true;
            }
        }
        // enable reboot
        WebSpec.MakeLabelAndCheckBox(
            myLocaleData.getProperty(kEnableRebootLabel),
            kEnableRebootControlName,
            restartOnReturn,
            myLocaleData.getProperty(kEnableRebootHelp),
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
        
        // turn on capacity
        printEEPROMSelectControl(writer, myLocaleData, kTurnOnCapacityLabel,
            kPercent, kTurnOnCapacityHelp,
            isHelpEnabled, kValueNotFound, MinimumReturnCapacity.kOid);
        // turn on delay
        printEEPROMSelectControl(writer, myLocaleData, kTurnOnDelayLabel,
            kSeconds, kTurnOnDelayHelp,
            isHelpEnabled, kValueNotFound, TurnOnDelay.kOid);
    }
    
    /**
     Create the part of the document that sets up the notification 
     configuration.
     @param myLocaleData contains the locale-specific strings.
     @param writer the print writer to output to.
     @param isHelpEnabled a boolean to indicate if there is context
     sensitive help available.
     */
    private void setupNotificationFields(LocaleData myLocaleData,
        boolean isHelpEnabled, PrintWriter writer) {
        // check for existing configuration for this info
        BroadcastEvent bcast = getNotificationInformation();
        // check local variables
        boolean notifyClients = false;
        boolean notifyLan = false;
        boolean notifyPeriodic = false;
        // An interval of -1 means no broadcast is configured. It is handed to the
        // minutes-and-seconds control as the value to show in that case.
        int notifyRepeatInterval = -1;
        if (null != bcast) {
            int bcastType = bcast.getBroadcastType();
            // The broadcast type codes are 1 for LAN users, 2 for connected clients and 3 for
            // both. processNotificationAction writes these same codes back, so both places must
            // change together.
            switch (bcastType) {
            case 1: // send to network computers
                notifyLan = true;
                break;
            case 2: // notify clients
                notifyClients = true;
                break;
            case 3: // both
                notifyLan = true;
                notifyClients = true;
                break;
            default :
                break;
            }
            notifyRepeatInterval = bcast.getPeriodicInterval();
            // Only a positive interval counts as repeating, so a stored 0 leaves the repeat box
            // unchecked.
            if (notifyRepeatInterval > 0) {
                notifyPeriodic = true;
            }
        }
        // create subheading
        WebSpec.SubHeaderBar(
            myLocaleData.getProperty(kNotificationSubHeader), writer);
        WebSpec.BlankRow(writer);
        // notify connected clients
        WebSpec.MakeLabelAndCheckBox(
            myLocaleData.getProperty(kNotifyConnectedUsers), kNotifyAllValue,
            notifyClients, myLocaleData.getProperty(kNotifyConnectedUsersHelp), 
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
        // notify configured users check box
        WebSpec.MakeLabelAndCheckBox(
            myLocaleData.getProperty(kNotifyConfiguredUsers), kNotifySomeValue,
            notifyLan, myLocaleData.getProperty(kNotifyConfiguredUsersHelp),
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
        // create checkbox for repeat notification portion of it
        WebSpec.MakeLabelAndCheckBox(
           myLocaleData.getProperty(kEnableRepeatNotifications),
           kNotifyRepeatEnable, notifyPeriodic,
           myLocaleData.getProperty(kEnableRepeatNotificationsHelp),
           isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
        WebSpec.MakeMinutesAndSecondsControls(
            myLocaleData.getProperty(kRepeatNotification), kNotifyRepeatInterval,
            myLocaleData.getProperty(kMinutesSeconds), notifyRepeatInterval,
            myLocaleData.getProperty(kRepeatNotificationHelp),
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
    }
    /**
     Create the part of the document that sets up the e-mail account
     configuration.
     @param myLocaleData contains the locale-specific strings.
     @param writer the print writer to output to.
     @param isHelpEnabled a boolean to indicate if there is context
     sensitive help available.
     */
    private void setupEmailFields(LocaleData myLocaleData,
        boolean isHelpEnabled, PrintWriter writer) {
        // E-mail counts as enabled only when the shutdown-starting event is among the registered
        // e-mail events.
        boolean enableEmail = isEmailEnabled();
        // create subheading
        WebSpec.SubHeaderBar(myLocaleData.getProperty(kEmailSubHeader),
            writer);
        WebSpec.BlankRow(writer);
        // enable email
        WebSpec.MakeLabelAndCheckBox(
            myLocaleData.getProperty(kEnableEmail), kEmailEnable,
            enableEmail, myLocaleData.getProperty(kEnableEmailHelp),
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
    }
    
    /**
     Create the part of the document that sets up the command file
     execution configuration.
     @param myLocaleData contains the locale-specific strings.
     @param writer the print writer to output to.
     @param isHelpEnabled a boolean to indicate if there is context
     sensitive help available.
     */
    private void setupCommandFileFields(LocaleData myLocaleData,
        boolean isHelpEnabled, PrintWriter writer) {
        // check for existing configuration for this info
        boolean commandFileEnabled = false;
        CommandFile commandFile = getCommandFileInformation();
        // An interval of -1 and a null name mean no command file is registered for the shutdown
        // event.
        int commandFileInterval = -1;
        String commandFileName = null;
        // check local variables
        if (null != commandFile) {
            commandFileEnabled = true;
            // get the period time to execute
            commandFileInterval = commandFile.getPeriodicInterval();
            // use a file object to remove extraneous slashes
            String canFileName = commandFile.getPath();
            // set the object value to the command file name
            commandFileName = new File(canFileName).getAbsolutePath();
        }
        // create subheading
        WebSpec.SubHeaderBar(myLocaleData.getProperty(kCommandFileSubHeader),
            writer);
        WebSpec.BlankRow(writer);
        // command file checkbox
        WebSpec.MakeLabelAndCheckBox(
            myLocaleData.getProperty(kEnableCommandFile), kCommandFileEnable,
            commandFileEnabled,
            myLocaleData.getProperty(kEnableCommandFileHelp),
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
        // command file choice
        Vector commandFileVector = (Vector) get(CommandFileList.kOid);
        if (null == commandFileVector) {
            // if nothing on the list show only what we have
            commandFileVector = new Vector();
        } 
        // no command file configured yet
        if (null == commandFileName) {
            // place prompt at the front of the vector
            commandFileVector.add(0, "select command file");
        } 
        // A configured file that is not in the device's list is appended, so the current setting
        // is still shown and selected.
        int indexOfChoice = commandFileVector.indexOf(commandFileName);
        if ((-1 == indexOfChoice) && (null != commandFileName)) {
            // not found - add to the list
            commandFileVector.add(commandFileName);
            // find newly added file name
            indexOfChoice = commandFileVector.indexOf(commandFileName);
        } else if ((-1 == indexOfChoice) && (null == commandFileName)) {
            // The prompt was inserted at index 0, so index 0 selects it.
            indexOfChoice = 0;
        }
        // The same vector supplies both the labels and the submitted values, so the submitted
        // value is the path text itself.
        WebSpec.MakeLabelAndControl(
            myLocaleData.getProperty(kChooseCommandFile), "", commandFileVector,
            commandFileVector, indexOfChoice, kCommandFileName,
            myLocaleData.getProperty(kChooseCommandFileHelp), isHelpEnabled,
            writer);
        WebSpec.BlankRow(writer);
        // command file duration
        WebSpec.MakeMinutesAndSecondsControls(
            myLocaleData.getProperty(kCommandFileDuration),
            kCommandFileDurationValue,
            myLocaleData.getProperty(kMinutesSeconds), commandFileInterval,
            myLocaleData.getProperty(kCommandFileDurationHelp),
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
    } 
    
    /**
     Create the part of the document that sets up the event logging
     configuration.
     @param myLocaleData contains the locale-specific strings.
     @param writer the print writer to output to.
     @param isHelpEnabled a boolean to indicate if there is context
     sensitive help available.
     */
    private void setupEventLoggingFields(LocaleData myLocaleData,
        boolean isHelpEnabled, PrintWriter writer) {
        boolean enableLogging = isEventLoggingEnabled();
        // create subheading
        WebSpec.SubHeaderBar(myLocaleData.getProperty(kEventLoggingSubHeader),
            writer);
        WebSpec.BlankRow(writer);
        // enable logging
        WebSpec.MakeLabelAndCheckBox(
            myLocaleData.getProperty(kEnableLogging), kLogEnable,
            enableLogging, myLocaleData.getProperty(kEnableLoggingHelp),
            isHelpEnabled, writer);
        WebSpec.BlankRow(writer);
    }
    
    /**
     Return boolean based on whether e-mail is enabled.
     @return <CODE>true</CODE> if configured and <CODE>false</CODE>
     if it is not.
     */
    private boolean isEmailEnabled() {
        boolean isRegistered = false;
        // get the value whose format is an Enumeration of ObjectId
        // containing the registered events
        Enumeration registeredEmails = (Enumeration)
            get(EventRegistrationList.kOid);
        // initialize element
        ObjectId anEvent = null;
        if (null != registeredEmails) {
            // compare each of the email events to our test oid
            while (registeredEmails.hasMoreElements()) {
                // The enumeration is consumed by this loop, so it cannot be walked a second time.
                anEvent = (ObjectId)registeredEmails.nextElement();
                // compare this against shutdown oid
                if (anEvent.equals(kShutdownStartingOid)) {
                    // found
                    isRegistered = true;
                    break;
                }
            }
        }
        // return result
        return(isRegistered);
    }
    
    /**
     Return boolean based on whether Event Logging is enabled.
     @return
     <CODE>true</CODE> if configured and <CODE>false</CODE>
     if it is not.
     */
    private boolean isEventLoggingEnabled() {
        boolean isRegistered = false;
        // get the value whose format is an Vector of Variable Bindings
        Hashtable registeredEvents = toHashtable(
            (Vector)get(ListOfEventsToLog.kOid));
        // look for registered event
        if (null != registeredEvents) {
            // The table is keyed by OID strings, as built by toHashtable, so the lookup key must
            // be a string and not an ObjectId.
            Object keyObject = kShutdownStartingOid.toString();
            if (registeredEvents.containsKey(keyObject)) {
                // found
                isRegistered = true;
            }
        }
        // return result
        return(isRegistered);
    }
    
    /**
     Return command file object used for the creation of the command
     file information.
     @return The command to execute on an UPS shutdown condition.
     */
    private CommandFile getCommandFileInformation() {
        CommandFile theFile = null;
        // get the value whose format is an hashtable keyed on
        // shut down item with a vector of command files as the value
        Hashtable registeredItems = (Hashtable)
            get(ListOfCommandObjects.kOid);
        if (null != registeredItems) {
            // shutdown key
            Object shutdownKey = kShutdownStartingOid.toString();
            // look for command files on the list
            Vector commands = (Vector)registeredItems.get(shutdownKey);
            if (null != commands) {
                // use first command file
                theFile = (CommandFile)commands.firstElement();
            }
        }
        // return result
        return(theFile);
    }
    
    /**
     Get broadcast event object to determine where to send the notification
     and at what periodic interval.
     @return The broadcast event object if found or <CODE>null</CODE>.
     */
    private BroadcastEvent getNotificationInformation() {
        BroadcastEvent theResult = null;
        // get the value from the oid in format of iteration
        // get listing of registered notification groups
        Iterator bcastIterator = (Iterator) get(BroadcastEventList.kOid);
        if (null != bcastIterator) {
            // initialize object looking for broadcast events based on oid
            BroadcastEvent bcast = new BroadcastEvent(kShutdownStartingOid);
            while (bcastIterator.hasNext()) {
                BroadcastEvent next = (BroadcastEvent) bcastIterator.next();
                if (next.equals(bcast)) {
                    // found
                    theResult = next;
                    break;
                }
            }
        }
        return(theResult);
    }
    
    /**
     This method returns a Hashtable constructed from a Vector of
     VariableBindings.
     */
    private Hashtable toHashtable(Vector whatToConvert)
        {            
        Hashtable regEvents = new Hashtable();
        if (null != whatToConvert)
            {
            // iterate through the vector to place into hashtable format
            int numberOfVBs = whatToConvert.size();
            for (int i = 0; i < numberOfVBs; i++)
                {
                // get Variable Binding from vector
                VariableBinding vb = (VariableBinding)whatToConvert.elementAt(i);
                // If two bindings share an OID, the later one overwrites the earlier entry.
                regEvents.put(vb.getObjectId().toString(), vb.getValue());                    
                } // end for each VB
            } // end if a Vector

        return regEvents;
        }
    
    /**
     Process the user-specified runtime remaining threshold.
     */
    private void processRuntimeRemainingThreshold(Hashtable params) {
        // get runtime remaining
        String runtimeRemaining = WebSpec.getNewValue(params,
            kRuntimeRemainingControlName);
        if (null != runtimeRemaining) {
            // create integer to store the runtime remaining value
            Integer runtimeRemainingThreshold = new Integer(runtimeRemaining);
            // update object
            set(LowRuntimeThreshold.kOid, runtimeRemainingThreshold);
        }
    }
    
    /**
     Process the user-specified low battery threshold value.
     */
    private void processLowBatteryRuntime(Hashtable params) {
        // get the new low battery threshold settings.
        String newLowBatteryThresholdString = WebSpec.getNewValue(params,
            LowBatteryRuntime.kOid.toString());
        if (null != newLowBatteryThresholdString) {
            // set the new low battery threshold.
            set(LowBatteryRuntime.kOid, newLowBatteryThresholdString);
        }
    }
    
    /**
     Process the user-specified OS shutdown delay value.
     */
    private void processOsShutdownDelay(Hashtable params) {
        // get the new OS shutdown delay settings.
        String newOsShutdownDelayString = WebSpec.getNewValue(params,
            ShutdownDelay.kOid.toString());
        if (null != newOsShutdownDelayString) {
            // set the new OS shutdown delay.
            set(ShutdownDelay.kOid, newOsShutdownDelayString);
        }
    }
    
    /**
     Process the user-specified OS shutdown type. This value determines
     whether the OS shuts down, hibernates, or shuts down and powers off.
     */
    private void processOsShutdownType(Hashtable params) {
        // get the new OS shutdown type desc.
        String shutdownTypeString = WebSpec.getNewValue(params,
            OSShutdownType.kOid.toString());
        if (null != shutdownTypeString) {
            // set the new OS shutdown type.
            set(OSShutdownType.kOid, shutdownTypeString);
        }
    }
    
    /**
     Process the results from the Power Return Settings choices. The
     following OIDs are set here:
     <DL>
     <DT>InverterShutoffType.kOid For the Restart/no restart choice
     <DT>MinimumReturnCapacity.kOid For the Turn on capacity choice
     <DT>TurnOnDelay.kOid For the Turn on delay choice
     </DL>
     */
    private void processPowerReturnSettings(Hashtable params) {
        // check restart on power return enable
        Boolean isEnabled = WebSpec.processCheckBox(params,
            kEnableRebootControlName);
        // A null result means the check box is not treated as changed, so the stored shutoff type
        // is left as it is.
        if (null != isEnabled) {
            Integer restartConfiguration =
                InverterShutoffType.kUPSRestartsOnPowerReturn;
            if (isEnabled.equals(Boolean.FALSE)) {
                restartConfiguration =
                    InverterShutoffType.kUPSRemainsOff;
            }
            set(InverterShutoffType.kOid, restartConfiguration);
        }
        // get the Power Return new settings
        String minReturnCapacity = WebSpec.getNewValue(params,
            MinimumReturnCapacity.kOid.toString());
        String turnOnDelay = WebSpec.getNewValue(params,
            TurnOnDelay.kOid.toString());
        // Each power return value is written only when a new value was submitted. An unchanged
        // field leaves the device setting untouched.
        if (null != minReturnCapacity) {
            set(MinimumReturnCapacity.kOid,
                minReturnCapacity);
        }
        if (null != turnOnDelay) {
            set(TurnOnDelay.kOid, turnOnDelay);
        }
    }
    /**
     Update the OID for email on UPS shutdown condition.  This is only
     performed if there is a change from the stored values for the check
     box. Accordingly, only if there is a user-specified change is there
     an action taken.
     */
    private void processEmailAction(Hashtable params) {
        // check whether email is enabled or not for registration
        Boolean isEnabled = WebSpec.processCheckBox(params, kEmailEnable);
        // A null result means the check box is unchanged, so no register or unregister request is
        // sent.
        if (null != isEnabled) {
            // user has changed. respond according to this information
            if (isEnabled.equals(Boolean.FALSE)) {
                // requested off. 
                set(UnregisterForEvent.kOid, kShutdownStartingOid);
             } else {
                // user wants email enabled. Register.
                set(RegisterForEvent.kOid, kShutdownStartingOid);
            }
        }
    }
    
    /**
     Update the notification actions. These are:
     <DL>
     <DT>Notify Connected Clients
     <DT>Notify Configured LAN Users
     <DT>Change the Notification duration
     </DL>
     <P>
     The broadcast event is only registered again if it is new or
     differs from the existing configuration.
     */
    private void processNotificationAction(Hashtable params) {
        // get existing notification information
        BroadcastEvent existingBcast = getNotificationInformation();
        // Clients-only (2) is the starting value. It is replaced below whenever any notification
        // is enabled.
        int bcastType = 2;
        // check notification enabling checkbox & repeat check box
        Boolean isSomeNotification = WebSpec.processCheckBox(params,
            kNotifySomeValue);
        Boolean isAllNotification = WebSpec.processCheckBox(params,
            kNotifyAllValue);
        Boolean isRepeatEnabled = WebSpec.processCheckBox(params,
            kNotifyRepeatEnable);
        Integer durationOfNotify = WebSpec.processMinutesAndSeconds(params, 
            kNotifyRepeatInterval);
        // populate values for actual settings based on existing configuration
        // and current settings if the checkbox generates a null to note no
        // change
        if (null == isSomeNotification) {
            Boolean oldSomeNotificationCheckBox =
                WebSpec.getOldCheckBoxValue(params, kNotifySomeValue);
            if (null != oldSomeNotificationCheckBox) {
                // unchanged - keep the old value
                isSomeNotification = oldSomeNotificationCheckBox;
            } else {
                // assume box is now unchecked
                isSomeNotification = Boolean.FALSE;
            }
        }
        if (null == isAllNotification) {
            Boolean oldAllNotificationCheckBox =
                WebSpec.getOldCheckBoxValue(params, kNotifyAllValue);
            if (null != oldAllNotificationCheckBox) {
                // unchanged - keep the old value
                isAllNotification = oldAllNotificationCheckBox;
            } else {
                // assume box is now unchecked
                isAllNotification = Boolean.FALSE;
            }
        }
        // Turning repeat off forces the interval to 0, which setupNotificationFields reads back as
        // not repeating.
        if (null != isRepeatEnabled) {
            if (isRepeatEnabled.equals(Boolean.FALSE)) {
                // zero out the notify repeat duration
                durationOfNotify = new Integer(0);
            }
        } else {
            // user possibly modified the select box 
            // get old value
            Boolean oldRepeatCheckBox =
                WebSpec.getOldCheckBoxValue(params, kNotifyRepeatEnable);
            // If the repeat box is unchanged and was off, a newly submitted interval is still
            // forced to 0. This keeps repeat disabled.
            if ((null !=  oldRepeatCheckBox) &&
                (oldRepeatCheckBox.equals(Boolean.FALSE)) &&
                (null != durationOfNotify)) {
                // zero out the repeat duration based on check box setting
                durationOfNotify = new Integer(0);
            }
        }
        // set values to 0 if null
        if (null == durationOfNotify) {
           // check whether we have an existing value
            if (null == existingBcast) {
                // use zero
                durationOfNotify = new Integer(0);
            } else {
                // use existing value
                durationOfNotify = new Integer(
                    existingBcast.getPeriodicInterval());
            }
        }
        // If everything is disabled - cancel the notification event
        if (isSomeNotification.equals(Boolean.FALSE) &&
            (isAllNotification.equals(Boolean.FALSE))) {
            // unregister
            if (null != existingBcast) {
                set(UnregisterBroadcastEvent.kOid, existingBcast);
            }
        } else {
            // determine broadcast type
            if ((isSomeNotification.equals(Boolean.TRUE)) &&
                (isAllNotification.equals(Boolean.TRUE))) {
                // These codes match the switch in setupNotificationFields: 3 for both, 1 for LAN
                // users and 2 for connected clients.
                bcastType = 3; // both
            } else if (isSomeNotification.equals(Boolean.TRUE)) {
                bcastType = 1; // lan
            } else {
                bcastType = 2; // clients
            }
            // enabled. check to see whether anything has changed.   
            BroadcastEvent proposedBcastEvent = new BroadcastEvent(kShutdownStartingOid,
                durationOfNotify.intValue(), bcastType);
            // valid but first check against existing values
            if (null == existingBcast) {
                // no existing broadcast - register
                set(RegisterBroadcastEvent.kOid, proposedBcastEvent);
            } else {
                // check duration
                int existingInterval = existingBcast.getPeriodicInterval();
                int proposedInterval = durationOfNotify.intValue();
                int existingBcastTypeInt = existingBcast.getBroadcastType();
                // The event is registered again only when the interval or type differs, so an
                // unchanged form sends nothing.
                if ((existingInterval != proposedInterval) ||
                    (existingBcastTypeInt != bcastType)) {
                    // need to register as the configuration changed
                    set(RegisterBroadcastEvent.kOid, proposedBcastEvent);
                }
            }
        }
    }
    
    /**
     Process any changes associated with the command file.
     */
    private void processCommandFileAction(Hashtable params) {
        // command file check box value
        Boolean commandFile = WebSpec.processCheckBox(params,
            kCommandFileEnable);
        String newFileNameString = WebSpec.getNewValue(params, kCommandFileName);
        // only command files offered on the page may be registered
        if ((null != newFileNameString) &&
            !isListedCommandFile(newFileNameString)) {
            newFileNameString = null;
        }
        Integer newFileDuration = WebSpec.processMinutesAndSeconds(params,
            kCommandFileDurationValue);
        // check to see if user unchecked
        if ((null == commandFile) && 
            (WebSpec.getOldCheckBoxValue(params, kCommandFileEnable).
                equals(Boolean.FALSE))) {
            // nullify all other fields
            newFileNameString = null;
            newFileDuration = null;
        }
        // check whether anything changed
        if ((null == commandFile) && (null == newFileNameString) &&
            (null == newFileDuration)) {
            // no change
        } else {
            // get existing command file information
            CommandFile existingFile = getCommandFileInformation();
            // process change now based on existing enablement and
            // new values
            if ((null != commandFile) && (commandFile.equals(Boolean.FALSE))) {
                // disable
                set(UnRegisterCommandToExecute.kOid, existingFile);
            } else {
                // create new command to register - all values must be present
                // start with proposed name 
                String theProposedCommandFileName = newFileNameString;
                // check against existing  name if no proposal
                if ((null == theProposedCommandFileName) &&
                    (null != existingFile)) {
                    // Missing parts are filled in from the existing registration, so changing only
                    // the duration keeps the current file.
                    theProposedCommandFileName = existingFile.getPath();
                }
                // get duration
                int theProposedDuration = -1;
                if (null == newFileDuration) {
                    // check existing
                    if (null != existingFile) { 
                        theProposedDuration = existingFile.getPeriodicInterval();
                    } 
                } else {
                    // use new
                    theProposedDuration = newFileDuration.intValue();
                }
                // check name and duration for validation
                if ((null != theProposedCommandFileName) &&
                    (-1 != theProposedDuration)) {
                    // valid values - register command file
                    // get initial delay
                    int initialDelay = 0;
                    // The existing initial delay is carried over, and a new registration starts at
                    // 0.
                    if (null != existingFile) {
                        initialDelay = existingFile.getInitialDelay();
                    }
                    // create command file object
                    CommandFile theProposedFile = new CommandFile(
                        theProposedCommandFileName, kShutdownStartingOid,
                        initialDelay, theProposedDuration);
                    // register for command file to execute
                    set(RegisterCommandToExecute.kOid, theProposedFile);
                    // change shutdown delay to coincide with command file
                    // check the shutdown delay - increase if less than the 
                    // combination of the initial delay plus periodic time
                    // to execute.  assume no change
                    // first get object value
                    VariableBinding shutdownDelayVb = new
                        VariableBinding(OSshutdown.kOid, null);
                    // get actual value 
                    Integer shutdownValue = (Integer)get(
                        DelayBeforeExecuting.kOid, shutdownDelayVb);          
                    if (null != shutdownValue) {
                        int theShutdownDelayValue = shutdownValue.intValue(); 
                        // The shutdown delay is raised so the OS shutdown does not start before
                        // the command file's delay and duration have elapsed. For example, an
                        // initial delay of 30 and a duration of 120 raise a 60 second shutdown
                        // delay to 150. A delay already 150 or more is left alone.
                        if (theShutdownDelayValue < 
                            (theProposedDuration + initialDelay)) {
                            int delta = theProposedDuration + initialDelay;
                            shutdownDelayVb = 
                            new VariableBinding(OSshutdown.kOid, new
                                Integer(delta));
                            set(DelayBeforeExecuting.kOid, shutdownDelayVb);
                        }
                    }
                }
            }
        }
        // end process command file change
    } 
    /**
     Return whether the given name is one of the command files offered
     for selection: an entry of the command file list or the currently
     configured command file.
     */
    private boolean isListedCommandFile(String fileName) {
        Vector commandFileVector = (Vector) get(CommandFileList.kOid);
        if ((null != commandFileVector) &&
            commandFileVector.contains(fileName)) {
            // A name from the device's command file list is accepted directly.
            return true;
        }
        CommandFile existingFile = getCommandFileInformation();
        // The configured file is accepted in either its stored path or the absolute form shown on
        // the page.
        return (null != existingFile) && (null != existingFile.getPath()) &&
            (fileName.equals(existingFile.getPath()) ||
            fileName.equals(new File(existingFile.getPath()).getAbsolutePath()));
    }
    /**
     Update log settings. Basically enable or disable existing checkbox.
     */
    private void processLoggingAction(Hashtable params) {
        // get log settings
        Boolean loggingEnable = WebSpec.processCheckBox(params, kLogEnable);
        // process setting
        if (null != loggingEnable) {
            // user has changed. respond according to this information
            ObjectId anOid = UnRegisterEventToLog.kOid;
            // The check box state selects between the register and unregister OIDs. Both are sent
            // the same binding for the shutdown event.
            if (loggingEnable.equals(Boolean.TRUE)) {
                anOid = RegisterEventToLog.kOid;
            }
            // create variable bindings object to set
            VariableBinding vb = new VariableBinding(kShutdownStartingOid,
                    new Integer(0));
            // register or unregister the event
            set(anOid, vb);
        }
    }
} // end ConfigureManually
