package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.omaha.flexeventdescriptors.TurnOffUpsStartingDescriptor;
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
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.services.CapabilitiesGroup;
import com.meldevo.m11.ds.services.ShutdownerletGroup;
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
 * Configure the command to run and the notification when the UPS is turned off.
 * <p>
 
 *  The ConfigureTurnOffUps provides a GET page and a POST result.
 */
public class ConfigureTurnOffUps extends M11Servlet
{
   private static final long      serialVersionUID           = 7526472295622776147L;

   private static final Logger    logger                     = Logger.getLogger(ConfigureTurnOffUps.class);

   /**
    * These are the error context keys of the bound entries. doPost stores rejected input under the
    * time field's name so that the redrawn page can show it.
    */
   private static final String    kCommandFileToRunError     = "CommandFileToRunError";
   private static final String    kTimeRequiredToFinishError = "TimeRequiredToFinish";
   private static final String    kHtmlQuoteChar             = "&quot;";
   private static final String    kQuotationMarkChar         = "\"";

   private static final String    kNotifyAll                 = "NotifyAll";
   private static final String    kNotifySpecificUser        = "NotifySpecificUser";

   private static final String    kEnableId                  =
                                                                "Notifier.Enable";
   private static final String    kDelayId                   =
                                                                "Notifier.Delay";
   private static final String    kDelayErrorId              =
                                                                "Notifier.DelayError";
   private static final String    kNotifyAllId               =
                                                                "Notifier.All";
   private static final String    kNotifySpecificUserId      =
                                                                "Notifier.Specific";
   private static final String    kIntervalId                =
                                                                "Notifier.Interval";
   private static final String    kIntervalErrorId           =
                                                                "Notifier.IntervalError";

   // Names of the notifier form fields
   public static final String     kEnableCheckboxName        = "Enable";
   /**
    * Both radio buttons share this group name, so the form posts only one of the two values,
    * kNotifyAll or kNotifySpecificUser.
    */
   public static final String     kNotifyRadioButtonGroupName = "Notify";
   public static final String     kDelayName                 = "Delay";
   public static final String     kNotifySpecificUserName    = "User";
   public static final String     kNotifyIntervalName        = "Interval";

   /**
    * These field names are used both to build the controls in doGet and to read the posted values
    * in doPost. Renaming one side alone breaks the round trip.
    */
   private String                 theCommandFileToRunName    =
                                                                "CommandFileToRun";
   private String                 theTimeRequiredToFinishName =
                                                                "TimeRequiredToFinish";
   private String                 theTurnOffTheUPSName       =
                                                                "TurnOffUPS";

   private String                 kHeadingId                 =
                                                                "TurnOffUps.Heading";
   private String                 kSubHeadingId              =
                                                                "TurnOffUps.SubHeading";
   private String                 kCommandFileToRunId        =
                                                                "TurnOffUps.CommandFileToRun";
   private String                 kTimeRequiredToFinishId    =
                                                                "TurnOffUps.TimeRequiredToFinish";
   private String                 kTurnOffTheUPSId           =
                                                                "TurnOffUps.TurnOffTheUPS";
   private String                 kTurnOffTheUPSWarningId    =
                                                                "TurnOffUps.TurnOffTheUPSWarning";
   private String                 kDurationWarningId =
                                                                "TurnOffUps.DurationWarning";

   private String                 theHeadingText;
   private String                 theSubHeadingText;
   private String                 theCommandFileToRunText;
   private String                 theTimeRequiredToFinishText;
   private String                 theTurnOffTheUPSText;
   private String                 theTurnOffTheUPSWarningText;
   private String                 theDurationWarningText;

   /* For Notifier Resource */
   private String                 theResourceFile            = "com.meldevo.m11.components.WebServer.I18n.WebServer";
   private String                 theEnableText;
   private String                 theDelayText;
   private String                 theDelayErrorText;
   private String                 theNotifyAllText;
   private String                 theNotifySpecificUserText;
   private String                 theIntervalText;
   private String                 theIntervalErrorText;

   /**
    * Load the texts of the page from the resource bundle based upon the
    * spec'd locale.
    */
   public void setupLanguage(Locale locale)
   {
      // The key holds the name of the last lookup tried, so the log names the bundle or the exact
      // missing key. The first missing key stops loading, and the texts after it keep their
      // earlier values, which are null on a first call.
      String key = theResourceFile;

      try
      {
         ResourceBundle resource = ResourceBundle.getBundle(key, locale);

         key = kHeadingId;
         theHeadingText = resource.getString(key);

         key = kSubHeadingId;
         theSubHeadingText = resource.getString(key);

         key = kCommandFileToRunId;
         theCommandFileToRunText = resource.getString(key);

         key = kTimeRequiredToFinishId;
         theTimeRequiredToFinishText = resource.getString(key);

         key = kTurnOffTheUPSId;
         theTurnOffTheUPSText = resource.getString(key);

         key = kTurnOffTheUPSWarningId;
         theTurnOffTheUPSWarningText = resource.getString(key);

         key = kDurationWarningId;
         theDurationWarningText = resource.getString(key);

         // For notifier section
         key = kEnableId;
         theEnableText = resource.getString(key);

         key = kDelayId;
         theDelayText = resource.getString(key);

         key = kDelayErrorId;
         theDelayErrorText = resource.getString(key);

         key = kNotifyAllId;
         theNotifyAllText = resource.getString(key);

         key = kNotifySpecificUserId;
         theNotifySpecificUserText = resource.getString(key);

         key = kIntervalId;
         theIntervalText = resource.getString(key);

         key = kIntervalErrorId;
         theIntervalErrorText = resource.getString(key);

      } catch (MissingResourceException e)
      {
         logger.error("Http cannot load a needed resource called: " + key, e);
      }
   }

   /**
    * Initialize the servlet. The servlet will be retrieved from the pool with
    * the service context but no request or response.
    * <p>
    * 
    * @param context A reference to the servlet context.
    * @exception javax.servlet.ServletException Initialization error.
    */
   protected void init(PageContext context) throws ServletException
   {
   }

   /**
    * Service a get request. The context has acquired the resources to generate
    * the response.
    * <p>
    * 
    * @param context A reference to the servlet context.
    * @exception javax.servlet.ServletException Initialization error.
    * @exception java.io.IOException IO error.
    */
   protected void doGet(PageContext context) throws ServletException,
                                            IOException
   {
      ApcPage page = new ApcPage(services);
      ApcBoundEntry commandfiletorun = new ApcBoundEntry(
                                                         theCommandFileToRunName,
                                                         kCommandFileToRunError);
      ApcBoundEntry timerequiredtofinish = new ApcBoundEntry(
                                                             theTimeRequiredToFinishName,
                                                             kTimeRequiredToFinishError);
      Checkbox turnoffpowersource = new Checkbox(theTurnOffTheUPSName);

      // The following section was added for the Notifying users function
      Checkbox theNotifierEnable = new Checkbox(kEnableCheckboxName);
      RadioButton theNotifyAllRadioButton = new RadioButton(
                                                            kNotifyRadioButtonGroupName);

      RadioButton theSpecificUserRadioButton = new RadioButton(
                                                               kNotifyRadioButtonGroupName);
      ApcBoundEntry theDelayEntry = new ApcBoundEntry(kDelayName);
      TextInput theNotifySpecificUserEntry = new TextInput(
                                                           kNotifySpecificUserName);
      ApcBoundEntry theIntervalEntry = new ApcBoundEntry(kNotifyIntervalName);

      setupLanguage(context.getLocale());
      theDelayEntry.setErrorContext(theDelayErrorText);
      theIntervalEntry.setErrorContext(theIntervalErrorText);
      theNotifyAllRadioButton.setValue(kNotifyAll);
      theSpecificUserRadioButton.setValue(kNotifySpecificUser);

      // layout section header
      ApcSectionHeader sectionheader = null;

      sectionheader = new ApcSectionHeader(theHeadingText, theSubHeadingText);
      sectionheader.setHelpId(ApcHelp.SHUTDOWN_SETTINGS);

      page.add(sectionheader);

      ApcForm theForm = new ApcForm("CFGTURNOFFUPS", "/ConfigureTurnOffUps");
      ApcSection section = new ApcSection();

      ApcSectionLabel enableNotifierLabel = new ApcSectionLabel(theEnableText);
      ApcSectionLabel notifyAllLabel = new ApcSectionLabel(theNotifyAllText);
      ApcSectionLabel notifySpecificUserLabel = new ApcSectionLabel(
                                                                    theNotifySpecificUserText);
      ApcSectionLabel intervalLabel = new ApcSectionLabel(theIntervalText);

      // The interval field is four characters wide.
      theIntervalEntry.getEntry().setSize("4");

      String osName = System.getProperty("os.name");
      String osVersion = System.getProperty("os.version");
      // The notifier section is not shown on Windows with OS version 6.x
      if (!osName.toLowerCase().startsWith("windows") || !osVersion.startsWith("6."))
      {
         section.add(enableNotifierLabel, theNotifierEnable);
         section.add(new Pair(theNotifyAllRadioButton, notifyAllLabel),
               new NonBlankSpace());
         section.add(new Pair(theSpecificUserRadioButton,
               notifySpecificUserLabel), theNotifySpecificUserEntry);
         section.add(intervalLabel, theIntervalEntry);
         section.addSpacer();
         section.addSpacer();
         section.addSpacer();
      }

      ApcSectionLabel commandToRunLabel = new ApcSectionLabel(
                                                              theCommandFileToRunText);
      ApcSectionLabel timeRequiredToFinishLabel = new ApcSectionLabel(
                                                                      theTimeRequiredToFinishText);
      ApcStandardFont UPSWarningText = new ApcStandardFont(
                                                           theTurnOffTheUPSWarningText);
      ApcStandardFont durationWarningText = new ApcStandardFont(
                                                                theDurationWarningText);

      // added warning text next to all of the above
      section.add(commandToRunLabel, commandfiletorun);
      section.add(timeRequiredToFinishLabel, timerequiredtofinish);
      section.add(durationWarningText, new NonBlankSpace());
      section.add(UPSWarningText, new NonBlankSpace());
      section.addButtons();
      theForm.add(section);
      page.add(theForm);

      // refresh the current data into the form

      // set the default values
      commandfiletorun.getEntry().setValue(" ");
      timerequiredtofinish.getEntry().setValue("");
      turnoffpowersource.setCheck(false);

      // Get the current registered command to execute for the turn off UPS
      // event
      Hashtable<String, Vector<CommandFile>> tempbuffH = null;
      Vector<CommandFile> tempbuffV = null;

      // The map is keyed by the event's ObjectId string, and each value lists the CommandFile
      // objects registered for that event.
      tempbuffH = (Hashtable<String, Vector<CommandFile>>)context.get(CommandExecution.ListOfCommandObjects.getObjectId());
      if (tempbuffH != null)
      {
         // get the registered files to run at the turn off UPS event
         tempbuffV = tempbuffH.get(ShutdownEvents.TurnOffUpsStarting.getObjectId().toString());
         if (tempbuffV != null)
         {
            // get the value for the one registered file to run at the event
            CommandFile elementData = tempbuffV.elementAt(0);
            // Double quotes become &quot; so a path such as C:\"my app"\run.bat cannot end the
            // quoted value attribute in the generated HTML.
            if (elementData.getPath().length() > 0)
            {
               // set value in page, replace quotation marks with the string
               // kHtmlQuoteChar
               commandfiletorun.getEntry().setValue(
                                                    elementData.getPath().replaceAll(
                                                                                     kQuotationMarkChar,
                                                                                     kHtmlQuoteChar));
            } else
            {
               // set value empty in page, there is no file registered
               commandfiletorun.getEntry().setValue("");
            }
         }
      }

      // Get the delay before executing in seconds
      Object timerequiredtofinishO;
      VariableBinding timerequiredtofinishT;
      Integer timerequiredtofinishtime;

      timerequiredtofinishO = (Vector<VariableBinding>)context.get(ShutdownerletGroup.DelayBeforeExecuting.getObjectId());

      if (timerequiredtofinishO != null)
      {
         // Only the first binding in the vector is read, and its value must be an Integer or the
         // cast fails.
         if (null != (timerequiredtofinishT = (VariableBinding) (((Vector) timerequiredtofinishO).elementAt(0))))
         {
            Integer elementData;

            // get the delay value from the binding
            timerequiredtofinishtime = (Integer) (timerequiredtofinishT.getValue());

            elementData = timerequiredtofinishtime;
            // set value in page
            timerequiredtofinish.getEntry().setValue(elementData.toString());

         } else
         {
            // the equivalent to null here
            context.setValue(theTimeRequiredToFinishName, "");
         }
      }

      // get the turnOffPowerSourceOnShutdown flag
      Boolean turnOffPowerSourceOnShutdownO;
      turnOffPowerSourceOnShutdownO = (Boolean)context.get(Control.TurnOffPowerSourceOnShutdown
                                                                  .getObjectId());

      if (turnOffPowerSourceOnShutdownO != null)
      {
         turnoffpowersource.setCheck(turnOffPowerSourceOnShutdownO);
      }

      // This runs even when the notifier controls were not added to the section, so they are
      // filled but not rendered.
      refreshNotifyData(context, theNotifierEnable, theNotifyAllRadioButton,
            theSpecificUserRadioButton, theNotifySpecificUserEntry,
            theDelayEntry, theIntervalEntry);

      // Write the page
      context.writeHTML(page);
   }

   /**
    * Refresh the notifier data
    * 
    * @param context
    * @param theNotifierEnable
    * @param theNotifyAllRadioButton
    * @param theSpecificUserRadioButton
    * @param theNotifySpecificUserEntry
    * @param theDelayEntry
    * @param theIntervalEntry
    */
   private void refreshNotifyData(final PageContext context,
         Checkbox theNotifierEnable,
         RadioButton theNotifyAllRadioButton,
         RadioButton theSpecificUserRadioButton,
         TextInput theNotifySpecificUserEntry, ApcBoundEntry theDelayEntry,
         ApcBoundEntry theIntervalEntry)
   {
      final String notifyAllOid = AllRecipients.kOid.toString();

      // The defaults are set first, so a missing map, a missing event key or a null vector leaves
      // the form as disabled, notify-all, with 0 for delay and interval.
      theNotifierEnable.setCheck(false);
      theNotifyAllRadioButton.setCheck(true);
      theSpecificUserRadioButton.setCheck(false);
      theNotifySpecificUserEntry.setValue("");
      theDelayEntry.getEntry().setValue("0");
      theIntervalEntry.getEntry().setValue("0");

      @SuppressWarnings("unchecked")
      final Hashtable<String, Vector<Recipient>> notifierMap = (Hashtable<String, Vector<Recipient>>)context.get(ListOfNotificationRecipients.kOid);
      if (notifierMap != null)
      {
         // The key is built from a new ObjectId wrapping the event id, then turned into a string,
         // to match the keys of the recipient map.
         final String oid = (new ObjectId(ShutdownEvents.TurnOffUpsStarting.getObjectId())).toString();

         // Having the event key alone turns the checkbox on, even if the recipient vector is null.
         if (notifierMap.containsKey(oid))
         {
            theNotifierEnable.setCheck(true);

            final Vector<Recipient> buffervector = notifierMap.get(oid);
            if (buffervector != null)
            {
               // Only the first recipient is shown. firstElement throws NoSuchElementException on
               // an empty vector.
               final Recipient recipient = buffervector.firstElement();
               // A recipient whose address equals the AllRecipients oid string means notify all.
               // Any other address is taken as the specific user and shown in the text field.
               final boolean isNotifyAll = recipient.getAddress().equals(notifyAllOid);
               theNotifyAllRadioButton.setCheck(isNotifyAll);
               theSpecificUserRadioButton.setCheck(!isNotifyAll);
               if (!isNotifyAll)
               {
                  theNotifySpecificUserEntry.setValue(recipient.getAddress());
               }

               final String delayString = String.valueOf(recipient.getInitialDelay());
               final String intervalString = String.valueOf(recipient.getPeriodicInterval());
               theDelayEntry.getEntry().setValue(delayString);
               theIntervalEntry.getEntry().setValue(intervalString);
            }
         }
      }
   }

   /**
    * Service a post request. The context has acquired the resources to generate
    * the response.
    * <p>
    * 
    * @param context A reference to the servlet context.
    * @exception javax.servlet.ServletException Initialization error.
    * @exception java.io.IOException IO error.
    */
   @SuppressWarnings("boxing")
   protected void doPost(PageContext context) throws ServletException,
                                             IOException
   {
      String commandfiletorun;
      String timerequiredtofinish;

      commandfiletorun = context.getPostQueryValue(theCommandFileToRunName);
      timerequiredtofinish = context.getPostQueryValue(theTimeRequiredToFinishName);
      if (commandfiletorun != null)
      {
         commandfiletorun = commandfiletorun.trim();
      }

      // temp integer value during conversion
      Integer tempbufI = 0;

      // convert to integer and check
      try
      {
         // Integer.valueOf throws NumberFormatException for null, for "", for surrounding spaces
         // such as " 5" and for values outside the int range such as "3000000000". Each of these
         // lands in the catch below and is replaced by "10".
         tempbufI = Integer.valueOf(timerequiredtofinish);

         // Zero and negative delays are rejected. For "-5", the text "-5" is kept under the error
         // key so the redrawn page can show it, and 10 seconds is saved instead.
         if (tempbufI <= 0)
         {
            // not a valid number put up error message and fix to default
            context.setValue(theTimeRequiredToFinishName, tempbufI.toString());
            timerequiredtofinish = "10";
         }
      } catch (NumberFormatException e)
      {
         // Something un-numeric within the string...fix to default
         context.setValue(theTimeRequiredToFinishName,
               timerequiredtofinish != null ? timerequiredtofinish : "");
         timerequiredtofinish = "10";
      } catch (NullPointerException e)
      {
         // report the error and fix to default
         context.setValue(theTimeRequiredToFinishName, "PCNS Internal Error");
         timerequiredtofinish = "10";
      }

      if (timerequiredtofinish == null)
      {
         // no value given
         context.setValue(theTimeRequiredToFinishName, "");

         // Set to default
         timerequiredtofinish = "10";
      } else if (timerequiredtofinish.length() <= 0)
      {
         // string is of length 0 therefore not a number
         context.setValue(theTimeRequiredToFinishName, "");

         // Set to default
         timerequiredtofinish = "10";
      }

      // Get the current registered command to execute for the turn off UPS
      // event
      Hashtable<String, Vector<CommandFile>> tempbuffH = null;
      Vector<CommandFile> tempbuffV = null;

      tempbuffH = (Hashtable<String, Vector<CommandFile>>)context.get(CommandExecution.ListOfCommandObjects.getObjectId());
      if (tempbuffH != null)
      {
         // get the registered files to run at the turn off UPS event
         tempbuffV = tempbuffH.get(ShutdownEvents.TurnOffUpsStarting.getObjectId().toString());
         if (tempbuffV != null)
         {
            // UnRegister the current commands one by one
            CommandFile oldelementData;
            // Every command currently registered for the turn-off event is unregistered before the
            // new one is registered, skipping null entries. An empty command field therefore
            // leaves the event with no command.
            for (Enumeration<CommandFile> elements = tempbuffV.elements(); elements.hasMoreElements();)
            {
               oldelementData = elements.nextElement();
               if (null != oldelementData)
               {
                  context.set(CommandExecution.UnRegisterCommandToExecute.getObjectId(),
                        oldelementData);
               }
            }
         }
      }

      // Register the new command to execute
      CommandFile elementData;

      // Do nothing when commandfiletorun is missing or empty, else set it
      if (commandfiletorun != null && !commandfiletorun.isEmpty())
      {
         // since there is something in the commandfiletorun string field we
         // need to register it with the ID of our current event

         // create the command file
         elementData = new CommandFile(commandfiletorun,
               ShutdownEvents.TurnOffUpsStarting.getObjectId(), 0, 0);

         // put it in the pagecontext
         context.set(CommandExecution.RegisterCommandToExecute.getObjectId(),
               elementData);
      }

      // put the duration back in the page context output
      VariableBinding delayBeforeShutdown;
      Integer delayBeforeShutdownTime;

      // convert timerequiredtofinish back to integer
      delayBeforeShutdownTime = Integer.valueOf(timerequiredtofinish);

      // put it in the variablebinding
      delayBeforeShutdown = new VariableBinding(
                                                CapabilitiesGroup.OSshutdown.getObjectId(),
                                                delayBeforeShutdownTime);

      // put in the page context
      context.set(ShutdownerletGroup.DelayBeforeExecuting.getObjectId(),
            delayBeforeShutdown);

      // set turn off power source on shutdown
      Boolean turnOffPowerSourceOnShutdownBoolean;

      // always turn off the power source on shutdown
      turnOffPowerSourceOnShutdownBoolean = true;

      // The stored flag is always true. No posted form value is read for it.
      context.set(Control.TurnOffPowerSourceOnShutdown.getObjectId(),
            turnOffPowerSourceOnShutdownBoolean);

      // Notification settings are saved after the command and delay, and their result is not
      // checked.
      setNotification(context);

      // Redraw the Get
      doGet(context);
   }

   /**
    * set notification
    * 
    * @param context
    * @return true if success, otherwise false.
    */
   private boolean setNotification(final PageContext context)
   {
      boolean ret = false;

      IFlexEventDescriptor descriptor = new TurnOffUpsStartingDescriptor();
      Object elementData = null;
      if (descriptor != null)
      {
         final String isNotifyEnable = context.getPostQueryValue(kEnableCheckboxName);
         // The delay is fixed at zero and the posted Delay field is never read, so every
         // registered recipient gets an initial delay of 0.
         final String delayString = "0";
         final String notifyTypeString = context.getPostQueryValue(kNotifyRadioButtonGroupName);
         final String userString = context.getPostQueryValue(kNotifySpecificUserName);
         final String intervalString = context.getPostQueryValue(kNotifyIntervalName);

         int delayValue;
         int intervalValue;

         try
         {
            delayValue = Integer.valueOf(delayString);
         } catch (final NumberFormatException e)
         {
            delayValue = 0;
         }

         try
         {
            // When the notifier section is not on the page, for example on Windows with OS version
            // 6.x, this field is not posted. Integer.valueOf(null) then throws
            // NumberFormatException, so the interval becomes 0.
            intervalValue = Integer.valueOf(intervalString);
         } catch (final NumberFormatException e)
         {
            intervalValue = 0;
         }

         // All recipients for this event are removed before any new one is added. So unchecking
         // Enable leaves the event with no recipients, and at most one recipient is registered
         // from this page.
         ret = context.set(UnRegisterAllRecipientsForNotification.kOid,
               descriptor.getObjectId());

         // Only the posted value "on" counts as enabled. A missing value, as with an unchecked
         // box, leaves the recipients unregistered.
         if (isNotifyEnable != null && isNotifyEnable.equals("on"))
         {
            Recipient recipient;
            final String notifyAllOid = AllRecipients.kOid.toString();

            // Any notify type other than kNotifyAll, including a missing one, registers the posted
            // user string as the address. That string can be null when the field is absent.
            if (notifyTypeString != null && notifyTypeString.equals(kNotifyAll))
            {
               recipient = new Recipient(notifyAllOid, descriptor.getObjectId(), delayValue,
                     intervalValue);
            } else
            {
               recipient = new Recipient(userString, descriptor.getObjectId(), delayValue,
                     intervalValue);
            }
            ret = context.set(RegisterRecipientForNotification.kOid, recipient);

         }
      }

      // This holds the result of the last set call only: the register call when notifying is
      // enabled, otherwise the unregister call.
      return ret;
   }
}
