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
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//**************************************************************
//  EventsActionsLinkPage
//**************************************************************
public class EventsActionsLinkPage extends M11Servlet
{
   // I18N resource filename
   private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsActionsLinkPage";

   // title of the page
   private final static String kTitleOfPage = "TitleOfPage";

   // I18N resource keys
   private final static String kEventDescriptionSubHeader = "EventDescriptionSubHeader";
   private final static String kConfigureSubHeader = "ConfigureSubHeader";
   private final static String kEmailSubHeader = "EmailSubHeader";
   private final static String kEnableEmail = "EnableEmail.label";
   private final static String kEnableEmailHelp = "EnableEmail.help";
   private final static String kNotificationSubHeader = "NotificationSubHeader";
   private final static String kNotifyConnectedUsers = "NotifyConnectedUsers.label";
   private final static String kNotifyConnectedUsersHelp = "NotifyConnectedUsers.help";
   private final static String kNotifyConfiguredUsers = "NotifyConfiguredUsers.label";
   private final static String kNotifyConfiguredUsersHelp = "NotifyConfiguredUsers.help";
   private final static String kEnableRepeatNotifications = "EnableRepeatNotifications.label";
   private final static String kEnableRepeatNotificationsHelp = "EnableRepeatNotifications.help";
   private final static String kRepeatNotification = "RepeatNotification.label";
   private final static String kRepeatNotificationHelp = "RepeatNotification.help";

   private final static String kCommandFileSubHeader = "CommandFileSubHeader";
   private final static String kEnableCommandFile = "EnableCommandFile.label";
   private final static String kEnableCommandFileHelp = "EnableCommandFile.help";
   private final static String kChooseCommandFile = "ChooseCommandFile.label";
   private final static String kChooseCommandFileOption = "ChooseCommandFile.option";
   private final static String kChooseCommandFileHelp = "ChooseCommandFile.help";
   private final static String kCommandFileDuration = "CommandFileDuration.label";
   private final static String kCommandFileDurationHelp = "CommandFileDuration.help";
   private final static String kShutdownSubHeader = "ShutdownSubHeader";
   private final static String kEnableShutdown = "EnableShutdown.label";
   private final static String kEnableShutdownHelp = "EnableShutdown.help";
   private final static String kEventLoggingSubHeader = "EventLoggingSubHeader";
   private final static String kEnableLogging = "EnableLogging.label";
   private final static String kEnableLoggingHelp = "EnableLogging.help";
   private final static String kMinutesSeconds = "MinutesSeconds";
   private final static String kUnits = ".Units";
   private final static String kMax = ".Max";
   private final static String kMin = ".Min";
   private final static String kStep = ".Step";
   private final static String kHelp = ".help";
   private final static String kConfigControl = "ConfigControl";
   private final static Integer kListControl = new Integer(0);
   private final static Integer kMinSecControl = new Integer(1);
   private final static String kOutputLoadThreshold = "OutputLoadThreshold";
   private final static String kInternalTempThreshold = "InternalTempThreshold";
   private final static String kInternalTempWarningThreshold = "InternalTempWarningThreshold";
   private final static String kTimeOnBatteryThreshold = "TimeOnBatteryThreshold";
   private final static String kCharSet = "CharacterSet";
   private final static ObjectId kHiInternalTempThresholdOid = HiInternalTempThreshold.kOid;
   private final static ObjectId kInternalTempWarningThresholdOid = InternalTempWarningThreshold.kOid;
   private final static String kApplyButton = "ApplyButton";

   // mapping of flex event objectId to:
   // corresponding threshold
   // threshold variable name
   // control type
   private final static Object [][] configMap = { 
          {OutputLoadThresholdExceeded.kOid, OutputLoadThreshold.kOid, kOutputLoadThreshold, kListControl},
          {InternalTemperatureExceeded.kOid, kHiInternalTempThresholdOid, kInternalTempThreshold, kListControl},
          {InternalTemperatureWarning.kOid, kInternalTempWarningThresholdOid, kInternalTempWarningThreshold, kListControl},
          {TimeOnBatteryThresholdExceeded.kOid, TimeOnBatteryThreshold.kOid, kTimeOnBatteryThreshold, kMinSecControl}
   };
   
   // string resource keys
   private final static String [] theResourceKeys = new String [] {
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
          kChooseCommandFileOption,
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
          
          kCharSet,};
          
   // txt field values an checkbox/button names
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
   private static final String kShutdownEnable = "ShutdownEnable";
   private static final String kLogEnable = "LogEnable";

   // keys in the http request
   private final static String kFlexEventOidKey = "oid";
   
   // true if the system is Vista or 2k8 (os.version 6.x)
   private static boolean theVistaOr2k8 = false;
   
   //**************************************************************
   //  constructor
   //**************************************************************
   public EventsActionsLinkPage()
   {
      // The meaning of security type 2 is defined by M11Servlet.
      this.setServletSecurityType(2);
      
      try
      {
		   // An os.version starting with "6." marks the Vista/2008 family. On those systems the
		   // notification section is not rendered (see doGet). Any exception while reading the
		   // property leaves the flag false.
		   String osVersion = System.getProperty("os.version");

		   if (null != osVersion && osVersion.startsWith("6."))
		   {
			   // This is a static field set from each constructor. The value depends only on the
			   // JVM, so repeating the assignment is harmless.
			   theVistaOr2k8 = true;
		   }
      } catch (Exception e) { }
   }

   //**************************************************************
   //  doGet
   //**************************************************************
   protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable params, LocaleData ld)
         throws ServletException, IOException
   {

      // This clears a "nohelp" flag in the session before the page is rendered, so the help links
      // are enabled for this page.
      request.getSession().setAttribute("nohelp", Boolean.valueOf(false));

      boolean help = this.parameterHelp();
      // The event must exist in FlexEventList. If the oid is unknown, this returns null and
      // rendering fails at the first event access below.
      IFlexEventDescriptor event = getFlexEventDescriptor(params);
      
      // finish rendering the HTML
      PrintWriter pw = response.getWriter();

      WebSpec.Doctype(pw);

      pw.print("<html lang=\"");
      pw.print(ld.getResourcesLocale().toString());
      pw.println("\">");
      WebSpec.Generator(ld.getProperty(kTitleOfPage), pw, getCharacterEncoding(request));

      // form header; the form is submitted to doPost
      printFormHeader(response, request.getServletPath(), pw);
      
      // The event oid is carried as a hidden field so that doPost can find the same event through
      // getFlexEventDescriptor.
      pw.print("<input type=\"hidden\" name=\"");
      pw.print(kFlexEventOidKey);
      pw.print("\" value=\"");
      pw.print(event.getObjectId().toString());
      pw.println("\">");
      
      WebSpec.HeaderBar(event.getName(ld.getLocale()), "/contexthelp?page=Events.htm#Actions", pw);

      // sub header
      WebSpec.SubHeaderBar(ld.getProperty(kEventDescriptionSubHeader), pw);
      
      WebSpec.BlankRow(pw);
      WebSpec.LongAnswer(event.getDescription(ld.getLocale()), pw);
      WebSpec.BlankRow(pw);
      WebSpec.BlankRow(pw);

      setupConfigurationFields(event, ld, help, pw);
      
      setupEmailFields(event, ld, help, pw);
      
      // The notification section is left out on Vista/2008. doPost then skips
      // processNotificationAction, so any existing notification is left as it is.
      if (!theVistaOr2k8)
      {
         setupNotificationFields(event, ld, help, pw);
         
      }
      
      setupCommandFileFields(event, ld, help, pw);
      
      setupShutdownFields(event, ld, help, pw);
      
      setupEventLoggingFields(event, ld, help, pw);
      
      WebSpec.BlankRow(pw);
      WebSpec.BlankRow(pw);

      // apply button
      WebSpec.ApplyButton(ld.getProperty(kApplyButton), pw);
      
      pw.println("<tr>");
      pw.println("<td colspan=\"6\" bgcolor=\"#FFFFFF\">&nbsp;</td></tr>");
      pw.println("</table>");
      pw.println("</form>");
      pw.println("</body>");
      pw.println("</html>");

      pw.close();
   }

   //**************************************************************
   //  doPost
   //**************************************************************
   protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable params, LocaleData ld)
         throws ServletException, IOException
   {
      // The order of the processing steps does not matter to each other: each one reads its own
      // request fields and sets separate M11 variables.
      IFlexEventDescriptor event = getFlexEventDescriptor(params);

      processConfigControl(params, event);

      processEmailAction(params, event);

      if (!theVistaOr2k8 && event.isFlexEventActionAllowed(SendNotification.kOid))
      {
         processNotificationAction(params, event);
      }

      processCommandFileAction(params, event);
      
      processShutdownAction(params, event);
      
      processLoggingAction(params, event);
      
      // redirect
      response.sendRedirect(response.encodeRedirectURL("/eventsactions"));
   }
   
   //**************************************************************
   //  getResourceKeys
   //**************************************************************
   protected String [] getResourceKeys()
   {
      return theResourceKeys;
   }

   //**************************************************************
   //  getResourceFilename
   //**************************************************************
   protected String getResourceFilename()
   {
      return theResourceFile;
   }

   //**************************************************************
   //  getFlexEventDescriptor
   //**************************************************************
   private IFlexEventDescriptor getFlexEventDescriptor(Hashtable params)
   {
      IFlexEventDescriptor event = null;
      
      // get oid
      String [] oids = (String [])params.get(kFlexEventOidKey);
      // This takes only the first "oid" value. A missing parameter throws here, because params.get
      // returns null.
      String oidStr = Utils.urlDecoder(oids[0]);
      ObjectId eventOid = new ObjectId(oidStr);
      
      // get flex event list 
      Hashtable events = getEvents();
      
      // find the event with this oid
      for (Enumeration e = events.elements(); e.hasMoreElements();)
      {
         IFlexEventDescriptor eventTmp = (IFlexEventDescriptor) e.nextElement();

         // This is a linear search by ObjectId equality; the keys of the Hashtable are not used.
         if (eventOid.equals(eventTmp.getObjectId()) )
         {
            event = eventTmp;
            break;
         }
      }
      
      return event;
   }

   //**************************************************************
   //  getEvents 
   //**************************************************************
   private Hashtable getEvents()
   {
      Hashtable events = null;
      // Anything other than a Hashtable yields null, and the caller then fails on the enumeration.
      Object obj = get(FlexEventList.kOid);
      
      if (obj instanceof Hashtable)
      {
         events = (Hashtable) obj;
      }
      return events;
   }
   
   //**************************************************************
   //  setupConfigurationFields
   //**************************************************************
   private void setupConfigurationFields(IFlexEventDescriptor event, LocaleData ld, boolean help, PrintWriter pw)
   {
      // configMap rows are matched on column 0, and only the first matching row is rendered (break
      // below). Events with no row get no configuration section.
      for (int i = 0; i < configMap.length; i++)
      {
         if (event.getObjectId().equals((ObjectId)configMap[i][0]))
         {
            String prop = (String)configMap[i][2];
            
            // header title
            WebSpec.SubHeaderBar(ld.getProperty(kConfigureSubHeader) + " " + ld.getProperty(prop), pw);
            
            // vertical blank space
            WebSpec.BlankRow(pw);
            
            // get varible
            Object variable = get((ObjectId)configMap[i][1]);
            Integer intVar = null;
            Float floatVar = null;
            
            // The threshold variable may be an Integer or a Float, and both are compared through
            // their int value. For example, a Float of 45.7 selects the option "45".
            if (variable instanceof Integer)
            {
               intVar = (Integer) variable;
            }
            
            if (variable instanceof Float)
            {
               floatVar = (Float) variable;
            }
            
            if (kListControl.equals((Integer)configMap[i][3]))
            {
               // default values -- if string passed as null - constructor for Integer will throw exception
               final int defaultMax = 100;
               final int defaultMin = 0;
               final int defaultStep = 1;

               // get threshold values from resource bundle
               String maxStr = ld.getProperty(prop + kMax);
               String minStr = ld.getProperty(prop + kMin);
               String stepStr = ld.getProperty(prop + kStep);
               
               // Missing bounds default to 0..100 by 1. A bound that is present but not numeric
               // throws NumberFormatException from doGet.
               int max = (maxStr == null? defaultMax : Integer.parseInt(maxStr));
               int min = (minStr == null? defaultMin : Integer.parseInt(minStr));
               int step = (stepStr == null? defaultStep : Integer.parseInt(stepStr));
               
               Vector values = new Vector();
               int selected = -1;
               int j = 0;
               // This builds the options min, min+step, … up to max inclusive. For example, min 5,
               // max 15, step 5 gives "5","10","15". A current value not on this grid leaves
               // selected at -1. A step of 0 or less never ends the loop.
               for (int k = min; k <= max; k += step, j++)
               {
                  if (intVar != null && intVar.intValue() == k)
                  {
                     selected = j;
                  }
                  else if (floatVar != null && floatVar.intValue() == k)
                  {
                     selected = j;
                  }
                  
                  values.add(String.valueOf(k));
               }

               WebSpec.MakeLabelAndControl(
                     ld.getProperty(prop),                        // label
                     ld.getProperty(prop + kUnits),               // units
                     values,                                      // options
                     values,                                      // values
                     selected,                                    // selected option
                     kConfigControl,                              // variable name
                     ld.getProperty(prop + kHelp),                // help message
                     help,                                        // help on -true/off-false
                     pw                                           // output stream
                     );            }
            else if (kMinSecControl.equals((Integer)configMap[i][3]))
            {
               // Only an Integer or a Float variable produces a control. Any other type renders
               // just the header and blank rows. The null checks inside each branch are always
               // false at that point.
               if (intVar != null)
                  WebSpec.MakeMinutesAndSecondsControls(
                        ld.getProperty(prop),                        // label   
                        kConfigControl,                              // variable name
                        ld.getProperty(kMinutesSeconds),             // units for minutes and seconds
                        intVar == null? 0 : intVar.intValue(),       // seconds
                        ld.getProperty(prop + kHelp),                // help message
                        help,                                        // help on -true/off-false
                        pw);                                         // output stream
               else if (floatVar != null)
                  WebSpec.MakeMinutesAndSecondsControls(
                        ld.getProperty(prop),                        // label
                        kConfigControl,                              // variable name
                        ld.getProperty(kMinutesSeconds),             // units for minutes and seconds
                        floatVar == null? 0 : floatVar.intValue(),   // seconds
                        ld.getProperty(prop + kHelp),                // help message
                        help,                                        // help on -true/off-false
                        pw);                                         // output stream
            }
            
            WebSpec.BlankRow(pw);
            WebSpec.BlankRow(pw);
            break;
         }
      }
   }
   
   //**************************************************************
   //  setupNotificationFields
   //
   //  sets up GUI fields for veiwing and changing notifications
   //  allowed for a given flex event
   //**************************************************************
   private void setupNotificationFields(IFlexEventDescriptor event, LocaleData ld, boolean help, PrintWriter pw)
   {
      if (event.isFlexEventActionAllowed(SendNotification.kOid))
      {
         // get notification information from M11 for this event
         BroadcastEvent broadcastEvent = getNotificationInformation(event);
         
         // values to populate the page with
         int type = 0;
         boolean sendToAll = false;
         boolean sendToSome = false;
         boolean repeatEnabled = false;
         int repeatInterval = -1;
         
         if (null != broadcastEvent)
         {
            type = broadcastEvent.getBroadcastType();
            
            switch (type)
            {
            case 1:   // configured users only
               sendToSome = true;
               break;
               
            case 2:   // connected users only
               sendToAll = true;
               break;
               
            case 3:   // connected and configured users
               sendToSome = true;
               sendToAll = true;
               break;
               
            default:
               // do nothing
            }
            
            repeatInterval = broadcastEvent.getPeriodicInterval();
            
            if (repeatInterval > 0)
               repeatEnabled = true;
         }
         
         // notification header section
         // sub header
         WebSpec.SubHeaderBar(ld.getProperty(kNotificationSubHeader),
               pw);
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // send to all
         WebSpec.MakeLabelAndCheckBox(
               ld.getProperty(kNotifyConnectedUsers),  // label that appears on the web page
               kNotifyAllValue,                        // name of the html check box
               sendToAll,                              // is the check boxed check or not
               ld.getProperty(kNotifyConnectedUsersHelp),
               help,                                   // help on -true/off-false
               pw);                                    // output stream

         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // send to some
         boolean disableCheckBox = false;
         // On systems whose name starts with "wind" or "netware" the "configured users" box is
         // always enabled. Elsewhere it is disabled only under a ja_JP default locale when it is
         // currently unchecked, so it can be cleared but not newly set there.
         String os = (System.getProperty("os.name")).toLowerCase();
         
         if ((os.indexOf("wind") == 0) || (os.indexOf("netware") == 0))
        	 disableCheckBox = false;
         else if (Locale.getDefault().toString().compareToIgnoreCase("JA_JP") == 0)
	     	   disableCheckBox = !sendToSome;
         
         WebSpec.MakeLabelAndCheckBox(ld.getProperty(kNotifyConfiguredUsers),  // label that appears on the web page
               kNotifySomeValue,                       // name of the html check box
               sendToSome,                             // is the check boxed check or not
               ld.getProperty(kNotifyConfiguredUsersHelp),
               help,                                   // help on -true/off-false
               pw,                                     // output stream
               disableCheckBox);                       // is the check box disabled or not
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // repeat enabled
         WebSpec.MakeLabelAndCheckBox(
               ld.getProperty(kEnableRepeatNotifications),      // label that appears on the web page
               kNotifyRepeatEnable,                             // name of the html check box
               repeatEnabled,                                   // is the check boxed check or not
               ld.getProperty(kEnableRepeatNotificationsHelp),
               help,                                            // help on -true/off-false
               pw);                                             // output stream
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // repeat interval
         WebSpec.MakeMinutesAnd30SecondsControls(
               ld.getProperty(kRepeatNotification),   // label 
               kNotifyRepeatInterval,                 // variable name
               ld.getProperty(kMinutesSeconds),       // units for minutes and seconds
               repeatInterval,                        // notification repeat interval
               ld.getProperty(kRepeatNotificationHelp),
               help,                                  // help on -true/off-false
               pw);                                   // output stream  
         
         // vertical blank space
         WebSpec.BlankRow(pw);
      }
   }

   //**************************************************************
   //  setupEmailFields
   //
   //  sets up GUI fields for veiwing and changing email-ability
   //  of a given flex event
   //**************************************************************
   private void setupEmailFields(IFlexEventDescriptor event, LocaleData ld, boolean help, PrintWriter pw)
   {
      if (event.isFlexEventActionAllowed(SMTPMail.kOid))
      {
         // get email information from M11 for this event
         boolean emailEnabled = isEmailEnabled(event);
         
         // sub header
         WebSpec.SubHeaderBar(ld.getProperty(kEmailSubHeader), pw);
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         WebSpec.MakeLabelAndCheckBox(
               ld.getProperty(kEnableEmail),          // label that appears on the web page
               kEmailEnable,                          // name of the html check box
               emailEnabled,                          // is the check boxed check or not
               ld.getProperty(kEnableEmailHelp),
               help,                                  // help on -true/off-false
               pw);                                   // output stream
      
         // vertical blank space
         WebSpec.BlankRow(pw);
      }   
   }
   
   //**************************************************************
   //  setupCommandFileFields
   //
   //  sets up GUI fields for veiwing and changing command file
   //  settings for a given flex event
   //**************************************************************
   private void setupCommandFileFields(IFlexEventDescriptor event, LocaleData ld, boolean help, PrintWriter pw)
   {
      if (event.isFlexEventActionAllowed(ExecuteCommandFile.kOid))
      {
         // get command file information for this event from M11
         boolean commandFileEnabled = false;
         CommandFile cmdFile = getCommandFileInformation(event);
         int duration = -1;
         String commandFile = null;
         
         if (null != cmdFile)
         {
            commandFileEnabled = true;
            duration = cmdFile.getPeriodicInterval();
            String path = cmdFile.getPath();
            // The path is shown in absolute form. isListedCommandFile accepts that form back on
            // post.
            File aFile = new File(path);
            commandFile = aFile.getAbsolutePath();
         }
         
         // sub header
         WebSpec.SubHeaderBar(ld.getProperty(kCommandFileSubHeader), pw);
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // Enable command file 
         WebSpec.MakeLabelAndCheckBox(
               ld.getProperty(kEnableCommandFile),    // label that appears on the web page
               kCommandFileEnable,                    // name of the html check box
               commandFileEnabled,                    // is the check boxed check or not
               ld.getProperty(kEnableCommandFileHelp),
               help,                                  // help on -true/off-false
               pw);                                   // output stream
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // command file name
         Vector values = (Vector)get(CommandFileList.kOid);
         
         // CommandFileList is also used to validate posts in isListedCommandFile. The placeholder
         // and the registered file added here are extra entries only for display.
         if (null == values)
         {
            values = new Vector();
         }
         // When no file is registered, the localized "choose" option goes first and is selected.
         // This makes the index 0 default below point at it.
         if (null == commandFile)
         {
            values.add(0, ld.getProperty(kChooseCommandFileOption));
         }
         int selected = values.indexOf(commandFile);

         // A registered file outside the list is appended, so the current setting stays visible
         // and selectable.
         if (-1 == selected && null != commandFile)
         {
            values.add(commandFile);
            selected = values.indexOf(commandFile);
         }
         else if (-1 == selected && null == commandFile)
         {
            selected = 0;
         }
         
         WebSpec.MakeLabelAndControl(
               ld.getProperty(kChooseCommandFile),     // label
               "",                                     // units
               values,                                 // options
               values,                                 // values
               selected,                               // selected option
               kCommandFileName,                       // variable name
               ld.getProperty(kChooseCommandFileHelp), // help message
               help,                                   // help on -true/off-false
               pw                                      // output stream
         );
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // command duration 
         WebSpec.MakeMinutesAndSecondsControls(
               ld.getProperty(kCommandFileDuration),                 // label for minutes and seconds
               kCommandFileDurationValue,                            // variable name
               ld.getProperty(kMinutesSeconds),                      // units for minutes and second
               duration,                                             // seconds
               ld.getProperty(kCommandFileDurationHelp),             // help message
               help,                                                 // help on -true/off-false
               pw);                                                  // output stream

         // vertical blank space
         WebSpec.BlankRow(pw);   
      }
   }
   
   //**************************************************************
   //  setupShutdownFields
   //
   //  sets up GUI fields for veriwing and changing shutdown
   //  settings for a given flex event
   //**************************************************************
   private void setupShutdownFields(IFlexEventDescriptor event, LocaleData ld, boolean help, PrintWriter pw)
   {
      if (event.isFlexEventActionAllowed(Shutdown.kOid))
      {
         // get shutdown information for this event from M11
         boolean shutdownEnabled = false;
         String eventOid = event.getObjectId().toString();
         // toHashtable never returns null, so this check always passes. An event counts as enabled
         // when its oid string is a key among the trigger bindings.
         Hashtable shutdownObjects = toHashtable((Vector)get(ShutdownTriggers.kOid));
         if (null != shutdownObjects)
         {
            if (shutdownObjects.containsKey(eventOid))
            {
               shutdownEnabled = true;
            }  
         }
         
         // sub header
         WebSpec.SubHeaderBar(ld.getProperty(kShutdownSubHeader), pw);
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // Enable shutdown
         WebSpec.MakeLabelAndCheckBox(
               ld.getProperty(kEnableShutdown),
               kShutdownEnable,
               shutdownEnabled,
               ld.getProperty(kEnableShutdownHelp),
               help,
               pw);

         // vertical blank space
         WebSpec.BlankRow(pw);   
      }
   }
   
   //**************************************************************
   //  setupEventLoggingfields
   //    
   //  sets up GUI fields for veriwing and changing event logging
   //  settings for a given flex event
   //**************************************************************
   private void setupEventLoggingFields(IFlexEventDescriptor event, LocaleData ld, boolean help, PrintWriter pw)
   {
      if (event.isFlexEventActionAllowed(Log.kOid))
      {
         // get event logging information for this event from M11
         boolean loggingEnabled = isEventLoggingEnabled(event);
         
         // sub header
         WebSpec.SubHeaderBar(ld.getProperty(kEventLoggingSubHeader), pw);
         
         // vertical blank space
         WebSpec.BlankRow(pw);
         
         // Enable Logging
         WebSpec.MakeLabelAndCheckBox(
               ld.getProperty(kEnableLogging),
               kLogEnable,
               loggingEnabled,
               ld.getProperty(kEnableLoggingHelp),
               help,
               pw);
         
         // vertical blank space
         WebSpec.BlankRow(pw);   
      }
   }
   
   //**************************************************************
   //  isEmailEnabled
   //
   //  returns true if email is enabled for the flex event 
   //  described by the argument event - use false otherwise
   //**************************************************************
   private boolean isEmailEnabled(IFlexEventDescriptor event)
   {
      boolean emailEnabled = false;
      // EventRegistrationList is read as an Enumeration of event ObjectIds, so it can be walked
      // only once per call.
      Enumeration eventRegistrations = (Enumeration)get(EventRegistrationList.kOid);      
      ObjectId eventOid = event.getObjectId();
      ObjectId tmpOid = null;
      
      if (null != eventRegistrations)
      {
         
         while(eventRegistrations.hasMoreElements())
         {
            tmpOid = (ObjectId) eventRegistrations.nextElement();
            
            if (tmpOid.equals(eventOid))
            {
               emailEnabled = true;
               break;
            }
         }
      }
      
      return emailEnabled;
   }
   
   //**************************************************************
   //  isEventLoggingEnabled
   //
   //  returns true if event logging is enabled for the flex event 
   //  described by the argument event - returns false otherwise
   //**************************************************************
   private boolean isEventLoggingEnabled(IFlexEventDescriptor event)
   {
      boolean loggingEnabled = false;
      Hashtable loggedEvents = toHashtable((Vector)get(ListOfEventsToLog.kOid));      
      ObjectId eventOid = event.getObjectId();
      
      if (null != loggedEvents)
      {
         // The keys are oid strings, made by toHashtable from each binding's ObjectId.
         if (loggedEvents.containsKey(eventOid.toString()))
            loggingEnabled = true;
      }
      
      return loggingEnabled;
   }
   
   //**************************************************************
   //  getCommandFileInformation
   //    
   //  returns null if the command file is disabled for the  
   //  specified flex event --otherwise the command file object
   //  is then returned
   //**************************************************************
   private CommandFile getCommandFileInformation(IFlexEventDescriptor event)
   {
      CommandFile cmdFile = null;
      Hashtable listOfCmdFiles = (Hashtable)get(ListOfCommandObjects.kOid);
      
      if (null != listOfCmdFiles)
      {
         Vector cmdFiles = (Vector)listOfCmdFiles.get(event.getObjectId().toString());
         if (null != cmdFiles)
         {
            // use the first command file registered for the event
            cmdFile = (CommandFile)cmdFiles.firstElement();
         }
      }
      
      return cmdFile;
   }
   
   //**************************************************************
   //  getNotificationInformation
   //
   //  returns the Broadcast event object with the values set to 
   //  the notification information that was retrieved from M11,
   //  or null if there is none for this event
   //**************************************************************
   private BroadcastEvent getNotificationInformation(IFlexEventDescriptor event)
   {
      BroadcastEvent tmpEvent = null;
      BroadcastEvent broadcastEvent = null;
      
      Iterator broadcastList = (Iterator)get(BroadcastEventList.kOid);
      
      if (null != broadcastList)
      {
         
         ObjectId eventOid = event.getObjectId();
         // The match relies on BroadcastEvent.equals with a probe built from the event oid alone.
         BroadcastEvent searchEvent = new BroadcastEvent(eventOid);
         
         while (broadcastList.hasNext())
         {
            tmpEvent = (BroadcastEvent) broadcastList.next();
            
            if (tmpEvent.equals(searchEvent))
            {
               broadcastEvent = tmpEvent;
               break;
            }
         }
      }
      
      return broadcastEvent;
   }
   
   //**************************************************************
   //  toHashtable
   //    
   //  Converts objects in a Vector of VariableBindings to 
   //        Hashtable[ObjectId.toString()] = Object
   //**************************************************************
   private Hashtable toHashtable(Vector list)
   {
      Hashtable table = new Hashtable();
      
      if (null != list)
      {
         VariableBinding var = null;
         
         // Every element must be a VariableBinding, or the cast throws. Duplicate oids keep the
         // last value.
         for (int i = 0, n = list.size(); i < n; i++)
         {
            var = (VariableBinding) list.elementAt(i);
            table.put(var.getObjectId().toString(), var.getValue());
         }
      }
      
      return table;
   }
   
   //**************************************************************
   //  processConfigControl
   //**************************************************************
   private void processConfigControl(Hashtable params, IFlexEventDescriptor event)
   {
      for (int i = 0; i < configMap.length; i++)
      {
         if (event.getObjectId().equals((ObjectId)configMap[i][0]))
         {
            if (kListControl.equals((Integer)configMap[i][3]))
            {
               // The list value is parsed according to its target. The two temperature thresholds
               // are stored as Float and the others as Integer. Parse or set failures are dropped
               // silently.
               String str = WebSpec.getNewValue(params, kConfigControl);
               
               try
               {
                  if (null != str)
                  {   
                     if (((ObjectId)configMap[i][1]).equals(kHiInternalTempThresholdOid) ||
                           ((ObjectId)configMap[i][1]).equals(kInternalTempWarningThresholdOid))
                     {
                        set((ObjectId)configMap[i][1], new Float(str));
                     }
                     else
                     {
                        set((ObjectId)configMap[i][1], new Integer(str));
                     }
                  }
               }
               catch (Exception e)
               {
                  // quietly ignore exceptions - value could not be parsed
                  // or the variable could not be set
               }
            }
            else if (kMinSecControl.equals((Integer)configMap[i][3]))
            {
               // A null from processMinutesAndSeconds means no new value was submitted, and the
               // threshold is left unchanged.
               Integer sec = WebSpec.processMinutesAndSeconds(params, kConfigControl);
               
               if (null != sec)
               {
                  set((ObjectId)configMap[i][1], sec);
               }
            }
            
            break;
         }
      }
   }

   //**************************************************************
   //  processEmailAction 
   //
   //  Modifies M11 so that emails are sent if their corresponding 
   //  event occurs if the argument event has the EmailActionType
   //  action
   //**************************************************************
   private void processEmailAction(Hashtable params, IFlexEventDescriptor event)
   {
      Boolean emailEnable = WebSpec.processCheckBox(params, kEmailEnable);
            
      // A null from processCheckBox means the box did not change, so email registration is left as
      // it is. Register and Unregister take the event ObjectId itself.
      if (null != emailEnable)
      {
         if (emailEnable.equals(Boolean.FALSE))
         {
            // disable email
            set(UnregisterForEvent.kOid, event.getObjectId());
         }
         else
         {
            // enable email
            set(RegisterForEvent.kOid, event.getObjectId());
         }
      }
   }
   
   //**************************************************************
   //  processNotificationAction
   //
   //  notifies any user if their corresponding event occurs if 
   //  the argument event has the notification action
   //**************************************************************
   private void processNotificationAction(Hashtable params, IFlexEventDescriptor event)
   {
      // get notification information from M11 for this event
      BroadcastEvent broadcastEvent = getNotificationInformation(event);
      
      Boolean some = WebSpec.processCheckBox(params, kNotifySomeValue);
      Boolean all = WebSpec.processCheckBox(params, kNotifyAllValue);
      Boolean repeatEnabled = WebSpec.processCheckBox(params, kNotifyRepeatEnable);
      Integer repeatInterval = WebSpec.processMinutesAndSeconds(params, kNotifyRepeatInterval);
      
      // get current values of the notification fields if required
      // if an item is not loaded or changes then it's value will be null, otherwise
      // it will need to be set to whatever was set before this page was reloaded
      // otherwise the null value implies that the value is to
      // become false, when in reality, we don't want to change it.
      if (null == some)
      {
         some = WebSpec.getOldCheckBoxValue(params, kNotifySomeValue);
         
         if (null == some)
         {
            some = Boolean.FALSE;
         }
      }
      
      if (null == all)
      {
         all = WebSpec.getOldCheckBoxValue(params, kNotifyAllValue);
         
         if (null == all)
         {
            all = Boolean.FALSE;            
         }
      }
      
      // An explicit unchecking of repeat forces the interval to 0, whatever interval was submitted
      // alongside it.
      if (null != repeatEnabled)
      {
         if (repeatEnabled.equals(Boolean.FALSE))
         {
            repeatInterval = new Integer(0);
         }
      }
      else
      {
         // repeat interval has been loaded - if repeat notifications are off
         // then set the repeat interval to be zero
         // otherwise leave it alone - unless it has been set
         // by processMinutesAndSecondMethod above
         repeatEnabled = WebSpec.getOldCheckBoxValue(
               params, kNotifyRepeatEnable);
         
         // If the repeat box did not change and was previously off, a newly submitted interval is
         // still replaced by 0. This means the interval alone cannot switch repeating on.
         if (null != repeatEnabled        &&
             repeatEnabled.equals(Boolean.FALSE) &&
             null != repeatInterval )
         {
            repeatInterval = new Integer(0);
         } 
      }
      
      // With no submitted interval, the current interval is kept; a new notification starts at 0,
      // meaning no repeat.
      if (null == repeatInterval)
      {
            // no new repeat interval was submitted - keep the current
            // value, or use zero if there is no notification yet
            if (null == broadcastEvent)
            {
               repeatInterval = new Integer(0);
            }
            else
            {
               repeatInterval = broadcastEvent.getPeriodicInterval();
            }
      }

      // With neither recipient box set, the notification is unregistered, but only if one exists.
      // Registering a blank one is never done.
      if (some.equals(Boolean.FALSE) &&
          all.equals(Boolean.FALSE))
      {
         // if the mib object broadcastEvent was disabled there
         // is not need to update notification settings
         if (null != broadcastEvent)
         {
            set(UnregisterBroadcastEvent.kOid, broadcastEvent);
         }
      }
      else
      {
         // notification was set enabled
         ObjectId eventOid = event.getObjectId();
         // This relies on auto-unboxing. repeatInterval is non-null at this point because of the
         // fallback above.
         int periodicInterval = repeatInterval;
         // broadcast type: 1 = configured users, 2 = connected users, 3 = both
         int broadcastType = 2;
         
         if (some.equals(Boolean.TRUE) && all.equals(Boolean.TRUE))
         {
            broadcastType = 3;
         }
         else if (some.equals(Boolean.TRUE))
         {
            broadcastType = 1;
         }
         
         BroadcastEvent tmpEvent =
            new BroadcastEvent (
                  eventOid,                           // event oid
                  periodicInterval,                   // event priode
                  broadcastType                       // broadcast list type
                  );
         
         // determine if the request to update the value
         // is really neccessary
         if (null == broadcastEvent)
         {
            // the broadcast event did not exist -- create it with the 
            // required values
            // Set + Register
            set(RegisterBroadcastEvent.kOid, tmpEvent);
         }
         else if (broadcastEvent.getPeriodicInterval() != periodicInterval ||
                  broadcastEvent.getBroadcastType() != broadcastType)
         {
            set(RegisterBroadcastEvent.kOid, tmpEvent);
         }
      }
   }
   
   //**************************************************************
   //  processCommandFileAction(Hashtable params, IFlexEventDescriptor event)
   //
   // 
   //**************************************************************
   private void processCommandFileAction(Hashtable params, IFlexEventDescriptor event)
   {
      Boolean newCmdFileState = WebSpec.processCheckBox(params, kCommandFileEnable);
      String path = WebSpec.getNewValue(params, kCommandFileName);
      Integer duration = WebSpec.processMinutesAndSeconds(params, kCommandFileDurationValue);

      // A missing new value for the command-file checkbox together with an old value of unchecked
      // means the section stayed disabled, so any submitted path or duration is dropped and
      // nothing is registered. This relies on getOldCheckBoxValue returning a non-null Boolean
      // whenever the checkbox field is absent.
      if ( (null == newCmdFileState) && (WebSpec.getOldCheckBoxValue(params, kCommandFileEnable).equals(Boolean.FALSE)) )
      {
         // reset the values to nulls so the call to M11 is not done
         path = null;
         duration = null;
      }
      
      // M11 is touched only when at least one command-file field carries a new value; with all
      // three null the current registration is left exactly as it is.
      if ((null != newCmdFileState) || (null != path) || (null != duration))
      {
         CommandFile cmdFileObj = getCommandFileInformation(event);
         
         // only command files offered on the page may be registered
         if (null != path && !isListedCommandFile(path, cmdFileObj))
         {
            path = null;
         }
         
         // Unchecking passes the current CommandFile to unregister, which may be null when none is
         // registered.
         if (null != newCmdFileState && newCmdFileState.equals(Boolean.FALSE))
         {
            // disable command file execution
            set(UnRegisterCommandToExecute.kOid, cmdFileObj);
         }
         else
         {
            // register the command file, taking the path and duration
            // from the existing command file where none was submitted
            String cpath = path;
            // A time of -1 marks "no duration known". Registration is skipped unless both a path
            // and a duration come from the request or the existing command file.
            int time = -1;
            
            if (null == path && null != cmdFileObj)
            {
               cpath = cmdFileObj.getPath();
            }
            
            if (null == duration)
            {
               if (null != cmdFileObj)
                     time = cmdFileObj.getPeriodicInterval();
            }
            else
            {
               time = duration.intValue();
            }
            
            if ((null != cpath) && (-1 != time))
            {
               ObjectId eventOid = event.getObjectId();
               // The third constructor argument is always 0 here; the duration goes in the fourth,
               // as seconds from processMinutesAndSeconds.
               CommandFile cmdFile = new CommandFile(cpath, eventOid, 0, time);
               set(RegisterCommandToExecute.kOid, cmdFile);
            }
         }
      }  
   }
   
   //**************************************************************
   //  isListedCommandFile
   //
   //  returns true if the path is one of the available command
   //  files or the command file already registered for the event
   //**************************************************************
   private boolean isListedCommandFile(String path, CommandFile cmdFileObj)
   {
      Vector files = (Vector)get(CommandFileList.kOid);
      
      if (null != files && files.contains(path))
      {
         return true;
      }
      
      if (null != cmdFileObj && null != cmdFileObj.getPath())
      {
         String current = cmdFileObj.getPath();
         // The page shows the registered file as an absolute path (see setupCommandFileFields), so
         // both the stored path and its absolute form must be accepted. Otherwise re-submitting an
         // unchanged relative path would be rejected.
         return path.equals(current) || path.equals(new File(current).getAbsolutePath());
      }
      
      return false;
   }
   
   //**************************************************************
   //  processShutdownAction
   //
   //**************************************************************
   private void processShutdownAction(Hashtable params, IFlexEventDescriptor event)
   {
      Boolean newShutdownState = WebSpec.processCheckBox(params, kShutdownEnable);
      
      // The binding value 0 is a constant. Only the event oid in the binding identifies the
      // trigger. The set happens only when the event allows the shutdown action, even if the box
      // was posted.
      if (null != newShutdownState)
      {
         ObjectId setState = RemoveShutdownTrigger.kOid;
         
         if (newShutdownState.equals(Boolean.TRUE))
         {
            setState = AddShutdownTrigger.kOid;
         }
         
         // make shutdown variable binding 
         ObjectId eventOid = event.getObjectId();
         VariableBinding var = new VariableBinding(eventOid, new Integer(0));
         
         // only do it if the event supports shutdown action
         if (event.isFlexEventActionAllowed(Shutdown.kOid))
         {
            set(setState, var);
         }
      }
   }

   //**************************************************************
   //  processLoggingAction(Hashtable params, IFlexEventDescriptor event)
   //
   //**************************************************************
   private void processLoggingAction(Hashtable params, IFlexEventDescriptor event)
   {
      Boolean newUpdateLoggingState = WebSpec.processCheckBox(params, kLogEnable);
      
      // As with shutdown, a null value leaves logging as it is. A change is applied only when the
      // event allows the Log action.
      if (null != newUpdateLoggingState)
      {
         ObjectId setState = UnRegisterEventToLog.kOid;
         
         if (newUpdateLoggingState.equals(Boolean.TRUE))
         {
            setState = RegisterEventToLog.kOid;
         }
        
         // make variable binding
         ObjectId eventOid = event.getObjectId();
         VariableBinding var = new VariableBinding(eventOid, new Integer(0));
         
         // only do it if the event supports the logging action
         if (event.isFlexEventActionAllowed(Log.kOid))
         {
            set(setState, var);
         }
      }
   }
}
