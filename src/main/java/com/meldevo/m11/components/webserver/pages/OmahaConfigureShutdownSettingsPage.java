/*
 * Builds the HTML for the shutdown settings page. Each call to toHTML first loads localized labels
 * into this object's fields through setupLanguage, then builds an ApcPage with a header and a form
 * posting to /configureshutdownsettings. The form gets a power turn-off section, a command-file
 * section and, when broadcasting is supported, a user notification section. It ends with the
 * buttons, a hidden active-accordion field and a form token. Every setting shown is read from
 * PageContext values by string key. The label fields are rewritten on every call, so the display
 * helpers depend on setupLanguage having run earlier in the same toHTML call.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Heading;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.servlets.ConfigureShutdownSettings;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Page for configuring the shutdown settings.
 */

public class OmahaConfigureShutdownSettingsPage implements HTML 
{
   private static final Logger logger = LogManager.getLogger(OmahaConfigureShutdownSettingsPage.class);

   /**
    * We maintain the active accordion between submits using this parameter.
    */
   public static final String PARAM_NAME_ACTIVE_ACCORDION = "activeAcc";

   /**
    * Resource IDs
    */
   private static final String kShutdownSettingsError = "Shutdown.ErrorText";
   /**
    * Resource-bundle keys; setupLanguage resolves each of these into the matching theXxxText field
    * for the request's locale.
    */
   private static final String kShutdownHeader = "Shutdown.Heading";
   private static final String kShutdownSubHeader = "Shutdown.SubHeading";
   private static final String kUPSShutdownHeader = "Shutdown.UPSShutdownHeader";
   private static final String kUPSShutdownTurnOffSOG =  "Shutdown.TurnOffTheSOG";
   private static final String kUPSShutdownTurnOffUPS =  "Shutdown.TurnOffTheUPS";
   private static final String kUPSShutdownTurnOffNone =  "Shutdown.TurnOffNone";	
   //the following 3 strings belong to single-turnoff
   private static final String kSingleTurnOffHeader = "AdvancedConfig.SubHeader";
   private static final String kSingleTurnOffEnable = "AdvancedConfig.TurnOffTheUPS";
   private static final String kSingleTurnOffDelay = "AdvancedConfig.TimeRequiredToFinish";
   private static final String kRunCommandHeader = "Shutdown.RunCommandHeader";
   private static final String kCmdFileToRun = "Shutdown.CommandFileToRun";
   /**
    * Key for the tooltip text passed to the command file path input.
    */
   private static final String CMD_PATH_TOOLTIP = "Shutdown.CmdPathTooltip";
   private static final String kInvalidCmdFile = "Shutdown.InvalidCommandFile";
   private static final String kExecuteCommandFileAfterHostShutdown = "Shutdown.ExecuteCommandFileAfterHostShutdown";
   private static final String kCommandDelayLabel = "Shutdown.CommandDelayLabel";
   private static final String kDurationWarning = "Shutdown.DurationWarning";
   private static final String kNotifyHeader = "Shutdown.NotifyHeader";
   private static final String kNotifyEnable = "Notifier.Enable";
   private static final String kNotifyAllUsers = "Notifier.All";
   private static final String kNotifySingleUser = "Notifier.Specific";
   private static final String kNotifyInterval = "Shutdown.NotifyInterval";
   private static final String kApplyButton = "PCNS.ApplyButton";
   private static final String kResetButton = "PCNS.UndoButton";
   private static final String kRangeValidation = "PCNS.RangeValidation";
   private static final String kRequiredField = "PCNS.RequiredField";
   private static final String kWaitTitle = "PCNS.WaitTitle";
   private static final String kWaitText = "PCNS.WaitText";
   private static final String kSecondsUnitLabel = "VMSettings.SecondsUnitLabel";
   private static final String kDurationLabel = "VMSettings.DurationLabel";
   /**
    * Distinct from kInvalidCmdFile: this key feeds theInvalidTargetFileText, which is emitted as
    * the resInvalidTargetFile span, while kInvalidCmdFile feeds resInvalidCmdFile.
    */
   private static final String INVALID_CMD_PATH= "RunCommandFile.InvalidCommandFile";

   /**
    * Localized label and message texts; they are null until setupLanguage runs, and each toHTML
    * call overwrites them for that request's locale.
    */
   private String theShutdownSettingsErrorText;
   private String theShutdownHeaderText;
   private String theShutdownSubHeaderText;
   private String theApplyButtonText;
   private String theResetButtonText;
   private String theUPSShutdownHeaderText;
   private String theUPSShutdownTurnOffSOGText;
   private String theUPSShutdownTurnOffUPSText;
   private String theUPSShutdownTurnOffNoneText;
   private String theSinglePowerFailedEnableText;
   private String theSinglePowerFailedDelayText;
   private String theSingleTurnOffHeaderText;
   private String theRunCommandHeaderText;
   private String theCmdFileToRunText;
   private String theInvalidCmdFileText;
   private String theExecuteCommandFileAfterHostShutdownText;
   private String theCommandDelayLabelText;
   private String theDurationWarningText;
   private String theNotifyHeaderText;
   private String theNotifyEnableText;
   private String theNotifyAllUsersText;
   private String theNotifySingleUserText;
   private String theNotifyIntervalLabelText;
   private String theInvalidTargetFileText;
   private String theDurationLabelText;
   private String theSecondsUnitLabelText;
   private String theRequiredFieldValidationText;
   private String theRangeValidationText;
   private String theWaitTitle;
   private String theWaitText;
   private String theCmdFilePathTooltip;

   /**
    * Handed to every ApcPage this object builds; it is not otherwise read here.
    */
   private ServiceManager services;

   public OmahaConfigureShutdownSettingsPage(@NonNull ServiceManager sm)
   {
      services = sm;
   }

   /**
    * @see com.meldevo.m11.components.webserver.html.HTML#toHTML(com.meldevo.m11.components.webserver.html.PageContext)
    */
   @Override
   public StringBuilder toHTML(PageContext context)
   {
      // Must come first, because every section built below reads the label fields this call fills
      // in.
      setupLanguage(context.getLocale());

      // The stylesheets and scripts are attached to the page itself, so they load whether or not
      // the optional notify section is rendered.
      ApcPage page = new ApcPage(services);
      page.addStyleSheet("styles/form.css");
      page.addStyleSheet("styles/shutdownsettings.css");
      page.addScript("scripts/jquery.validate.min.js");
      page.addScript("scripts/navigation.js");
      page.addScript("scripts/shutdownsettings.js");

      ApcSectionHeader header = new ApcSectionHeader(theShutdownHeaderText, theShutdownSubHeaderText);
      header.setHelpId(ApcHelp.SHUTDOWN_SETTINGS);
      page.add(header);

      // Form name "shuttownsettings" and action /configureshutdownsettings are literal values; the
      // id set next is a separate attribute.
      ApcForm form = new ApcForm("shuttownsettings", "/configureshutdownsettings");
      form.setId("shutdownsettingsform");
      page.add(form);

      // The wait dialog is added to the page, not the form, so its content is never submitted with
      // the form fields.
      Division waitDialog = new Division();
      waitDialog.setId("waitDialog");
      waitDialog.setCssClass("waitDialog");
      waitDialog.setTitle(theWaitTitle);
      waitDialog.add(new Text(theWaitText));
      page.add(waitDialog);

      // The error container is always rendered inside the form, with the same fixed localized
      // error text on every request.
      Division errorContainer = new Division();
      errorContainer.setId("errorcontainer");
      errorContainer.add(new Text(theShutdownSettingsErrorText));
      errorContainer.setCssClass("ui-state-error ui-corner-all");
      form.add(errorContainer);

      // Sections are appended to this div in a fixed order: turn-off, run command, then notify
      // when supported.
      Division mainDiv = new Division();
      mainDiv.setId("maindiv");
      mainDiv.setCssClass("formdiv");
      form.add(mainDiv);

      displayUPSTurnOffSection(context, mainDiv);
      displayRunCommandSection(context, mainDiv);

      // The context must supply is_broadcast_supported; if the value were missing, the unboxing in
      // the if would throw NullPointerException.
      Boolean isBroadcastSupported = (Boolean) context.getValue("is_broadcast_supported");
      if (isBroadcastSupported)
         displayNotifySection(context, mainDiv);

      // The suffix yields the ids applyShutdownSettings and resetShutdownSettings.
      form.add(createButtonDiv("ShutdownSettings"));

      // Hidden field that round-trips the open accordion panel: a request carrying activeAcc=2
      // re-renders with value "2", and a request without it falls back to "0".
      Input activeAccInput = new Input();
      activeAccInput.setName(PARAM_NAME_ACTIVE_ACCORDION);
      activeAccInput.setId(PARAM_NAME_ACTIVE_ACCORDION);
      activeAccInput.setType("hidden");
      String value = (String) context.getValue(PARAM_NAME_ACTIVE_ACCORDION);
      activeAccInput.setValue((value != null) ? value : "0"); //default first accordion
      form.add(activeAccInput);

      // The token is attached only after all form content has been added.
      context.addFormToken(form);

      // The resource-string division goes on the page rather than in the form, so its texts are
      // not submitted.
      page.add(createShutdownSettingsResourceStrings());

      // Serializes the whole element tree built above, using the same context.
      return page.toHTML(context);

   }

   /**
    * Renders a radio group named TurnOff with the values TurnOffNone, TurnOffUPS and, when outlet
    * groups exist, TurnOffSOG. For redundant setups it adds a single-turn-off checkbox and a delay
    * field. It requires the has_outletgroups and is_redundant context values to be present.
    */
   private void displayUPSTurnOffSection(PageContext context, Division division)
   {
      Heading heading = new Heading(3);
      heading.add(new Text(theUPSShutdownHeaderText));
      ApcHelp help = new ApcHelp();
      help.setHelpId(ApcHelp.UPS_SHUTDOWN);
      heading.add(help);
      division.add(heading);

      Division contentDiv = new Division();
      division.add(contentDiv);

      Division radioButtonsDiv = new Division();
      radioButtonsDiv.setId("upsturnoffradiobuttons");
      contentDiv.add(radioButtonsDiv);

      // Read by object id; a missing value is treated as false.
      Boolean turnOffPowerSource = (Boolean) context.get(Control.TurnOffPowerSourceOnShutdown.getObjectId());

      if (turnOffPowerSource == null)
         turnOffPowerSource = false;

      // Must be present in the context, since the if below unboxes it.
      Boolean hasOutletGroups = (Boolean) context.getValue("has_outletgroups");

      // Stays false without outlet groups, so the SOG choice is neither shown nor able to affect
      // which other radio is checked.
      Boolean turnOffSog = false;
      if (hasOutletGroups)
      {
         turnOffSog = (Boolean) context.get(Control.TurnOffSOGOnShutdown.getObjectId());

         if (turnOffSog == null)
            turnOffSog = false;
      }
      
      //neither the power source nor the outlet groups are turned off
      radioButtonsDiv.add(FormHelper.createLabelRadioButtonValueDiv(null, theUPSShutdownTurnOffNoneText,
    		  "TurnOffNone", !turnOffPowerSource && !turnOffSog, null, "TurnOff"));
      
      // Exactly one radio is checked in every case. Both false checks None; power source true with
      // SOG false checks UPS; SOG true checks SOG whatever the power source value is, so power
      // true plus SOG true checks only SOG.
      radioButtonsDiv.add(FormHelper.createLabelRadioButtonValueDiv(null, theUPSShutdownTurnOffUPSText,
            "TurnOffUPS", turnOffPowerSource && !turnOffSog, null, "TurnOff"));

      if (hasOutletGroups)
         radioButtonsDiv.add(FormHelper.createLabelRadioButtonValueDiv(null, theUPSShutdownTurnOffSOGText, "TurnOffSOG",
               turnOffSog, null, "TurnOff"));
      
      //single power failed strategy
      Boolean isRedundant = (Boolean) context.getValue("is_redundant"); 
      // Must be present in the context; the single-turn-off block is only built when it is true.
      if (isRedundant)
      {
         Division singleTurnOffDiv = new Division();
         singleTurnOffDiv.setId("singleturnoffdiv");
         contentDiv.add(singleTurnOffDiv);
         
         // The checkbox is checked whenever a trigger object exists, even if that trigger's value
         // is null.
         VariableBinding singlePowerFailedTrigger = (VariableBinding) context.getValue("single_power_failed_trigger");
         Division enableDiv = FormHelper.createLabelCheckboxValueDiv(null,
               theSinglePowerFailedEnableText, singlePowerFailedTrigger != null, null,  "SingleTurnOff", null);
         enableDiv.setId("singleTurnOffEnableDiv");
         singleTurnOffDiv.add(enableDiv);
         
         // Info icon whose title shows the single-turn-off header text as a hover tip.
         Image image = new Image("/images/Info32.png", "16px", "16px");
         image.setId("singleTurnOffInfoImg");
         image.setCssClass("infoImg");
         image.setTitle(theSingleTurnOffHeaderText);
         enableDiv.add(image);
         
         Division delayDiv = new Division();
         delayDiv.setId("singleturnOffdelaydiv");         
         singleTurnOffDiv.add(delayDiv);
         // Starts from the servlet's default and is replaced only when the trigger and its value
         // are both non-null; a trigger value of 120 renders "120".
         Integer delay = ConfigureShutdownSettings.DEFAULT_SINGLE_TURNOFF_DELAY;
         if ( singlePowerFailedTrigger!= null && singlePowerFailedTrigger.getValue()!=null)
            delay = (Integer) singlePowerFailedTrigger.getValue();
         delayDiv.add(FormHelper.createLabelTextInputValueDiv(null, theSinglePowerFailedDelayText, delay.toString(), null,
               "SingleTurnOffDelay", null, 4, null, theSecondsUnitLabelText, null));
      }
   }

   /**
    * Renders the command file path, its duration field, an optional invalid-file marker and an
    * optional after-shutdown delay block, all read from context values.
    */
   private void displayRunCommandSection(PageContext context, Division division)
   {
      Heading heading = new Heading(3);
      heading.add(new Text(theRunCommandHeaderText));

      ApcHelp help = new ApcHelp();
      help.setHelpId(ApcHelp.RUN_COMMAND);
      heading.add(help);

      division.add(heading);

      Division contentDiv = new Division();
      division.add(contentDiv);

      // Defaults used when the context has no cmdfile entry: an empty path and interval 0.
      Integer periodicInterval = 0;
      String cmdFilePath = "";

      CommandFile cmdFile = (CommandFile) context.getValue("cmdfile");

      if (cmdFile != null)
      {
         // A command file with a null path keeps the empty-string default, so the text input never
         // receives null from here.
         if (cmdFile.getPath() != null)
            cmdFilePath = cmdFile.getPath();

         periodicInterval = cmdFile.getPeriodicInterval();
      }

      contentDiv.add(FormHelper.createLabelTextInputValueDiv("cmdFilePathDiv", theCmdFileToRunText, cmdFilePath, null,
            "cmdFilePath", "cmdfilepath", 255, 40, null, theCmdFilePathTooltip));

      // The duration field shows the command file's periodic interval in seconds, with the
      // duration warning icon appended to the same div.
      Division durationDiv = FormHelper.createLabelTextInputValueDiv("cmdFileDurationDiv", theDurationLabelText,
            periodicInterval.toString(), null, "CmdFileDuration", null, 6, null, theSecondsUnitLabelText, null);
      contentDiv.add(durationDiv);

      // append image to the duration div
      Image image = new Image("/images/Info32.png", "16px", "16px");
      image.setId("durationWarningImg");
      image.setCssClass("infoImg");
      image.setTitle(theDurationWarningText);
      durationDiv.add(image);

      // A missing flag counts as false. When the flag is true, an empty div with id
      // cmdfile_invalid is added; its presence is the only signal, since it holds no text.
      Boolean cmdFileInvalid = (Boolean) context.getValue("cmdfile_invalid");
      if (cmdFileInvalid != null && cmdFileInvalid)
      {
         Division invalidDiv = new Division();
         invalidDiv.setId("cmdfile_invalid");
         contentDiv.add(invalidDiv);
      }

      // Any non-null value, true or false, renders the checkbox and delay field with that state; a
      // missing value leaves the whole block out.
      Boolean executeAfterShutdown = (Boolean) context.getValue("executeCommandFileAfterHostShutdown");
      if (executeAfterShutdown != null)
      {
         Division delayDiv = new Division();
         contentDiv.add(delayDiv);
         delayDiv.setId("cmfFileDelayDiv");

         delayDiv.add(FormHelper.createLabelCheckboxValueDiv(null, theExecuteCommandFileAfterHostShutdownText,
               executeAfterShutdown, "cmdFileDelayCheckbox", "executeCommandFileAfterHostShutdown"));

         // A missing delay is shown as 0.
         Integer cmdFileDelay = (Integer) context.getValue("cmdFileDelay");
         if (cmdFileDelay == null)
            cmdFileDelay = 0;

         delayDiv.add(FormHelper.createLabelTextInputValueDiv("cmdfiledelayDiv", theCommandDelayLabelText, cmdFileDelay
               .toString(), null, "cmdFileDelay", null, 6, null, theSecondsUnitLabelText));
      }

   }

   /**
    * Renders the notify checkbox, the all-users or single-user radio group named notifyUser with
    * its user name input, and the repeat interval field.
    */
   private void displayNotifySection(PageContext context, Division division)
   {
      // A missing value is treated as false, meaning notification disabled.
      Boolean notifyEnabled = (Boolean) context.getValue("notifyEnabled");
      if (notifyEnabled == null)
         notifyEnabled = false;
      
      // Defaults shown when notification is disabled or has no recipient: interval 0, all users,
      // empty user name.
      Integer interval = 0;
      String singleUserName = "";
      boolean allUsers = true;
      // The recipient is only consulted when notification is enabled, so a stored recipient is
      // ignored while disabled.
      if (notifyEnabled)
      {
         Recipient recipient = (Recipient) context.getValue("recipient");
         if (recipient != null)
         {
            interval = recipient.getPeriodicInterval();
            // An address equal to the AllRecipients object id string selects all users; any other
            // address is shown as the single user's name.
            allUsers = recipient.getAddress().equals(AllRecipients.kOid.toString());
            
            if (!allUsers)
               singleUserName = recipient.getAddress();
         }
      }
      
      //notify heading
      Heading heading = new Heading(3);
      heading.add(new Text(theNotifyHeaderText));

      ApcHelp help = new ApcHelp();
      help.setHelpId(ApcHelp.NOTIFY_USER_ACTION1);
      heading.add(help);

      division.add(heading);

      Division contentDiv = new Division();
      division.add(contentDiv);        
      
      // The checkbox reflects notifyEnabled and submits under the same name.
      contentDiv.add(FormHelper.createLabelCheckboxValueDiv("notifyEnableDiv", theNotifyEnableText, notifyEnabled, "notifyenablecheckbox", 
            "notifyEnabled", null));
      
      Division notifySettingsDiv = new Division();
      contentDiv.add(notifySettingsDiv);
      notifySettingsDiv.setId("notifysettings");
      
      // The two radios share the name notifyUser and get opposite checked states, so exactly one
      // is selected.
      notifySettingsDiv.add(FormHelper.createLabelRadioButtonValueDiv(null, theNotifyAllUsersText, "notifyAllUsers", allUsers,
            null, "notifyUser"));
      
      Division singleUserDiv = FormHelper.createLabelRadioButtonValueDiv(null, theNotifySingleUserText, "notifySingleUser",
            !allUsers, null, "notifyUser");
      notifySettingsDiv.add(singleUserDiv);
      
      // The user name input goes into a value span inside the single-user radio's div, so it is
      // rendered within that option.
      Span span = new Span();
      singleUserDiv.add(span);
      span.setCssClass("value");
      TextInput singleUserInput = new TextInput("singleUserName");
      span.add(singleUserInput);
      singleUserInput.setValue(singleUserName);
      singleUserInput.setSize("24");
      singleUserInput.setMaxLength("128");
      
      // The repeat interval is the recipient's periodic interval, or 0 under the defaults above.
      notifySettingsDiv.add(FormHelper.createLabelTextInputValueDiv("repeatIntervalDiv", theNotifyIntervalLabelText, interval.toString(),
            null, "notifyInterval", null, 4, null, theSecondsUnitLabelText, null));
   }

   /**
    * Only the reset button's name carries the suffix. With s = "ShutdownSettings", apply gets name
    * "apply" and id applyShutdownSettings, while reset gets both name and id
    * resetShutdownSettings.
    */
   private HTML createButtonDiv(String s)
   {
      Division division = new Division();
      division.setId("buttondiv");

      Input input = new Input();
      input.setName("apply");
      input.setValue(theApplyButtonText);
      input.setId("apply" + s);
      input.setType("submit");
      input.setClassName("newbutton");
      division.add(input);

      input = new Input();
      input.setName("reset" + s);
      input.setValue(theResetButtonText);
      input.setId("reset" + s);
      // A reset-type input returns the form fields to their rendered values in the browser without
      // submitting anything.
      input.setType("reset");
      input.setClassName("newbutton");
      division.add(input);

      return division;
   }

   /**
    * Emits the validation and invalid-file messages as spans with fixed ids, so client code can
    * read the localized texts from the page.
    */
   private Division createShutdownSettingsResourceStrings()
   {
      Division division = new Division();
      division.setId("jsres");

      Span span = new Span(theRequiredFieldValidationText);
      span.setId("resRequiredFieldValidation");
      division.add(span);

      span = new Span(theRangeValidationText);
      span.setId("resRangeValidation");
      division.add(span);

      span = new Span(theInvalidCmdFileText);
      span.setId("resInvalidCmdFile");
      division.add(span);
      
      span = new Span(theInvalidTargetFileText);
      span.setId("resInvalidTargetFile");
      division.add(span);
      
      return division;
   }

   /**
    * Fetches the web server bundle for the locale and resolves every key into its field. Every
    * field read by the rendering methods is assigned here.
    */
   private void setupLanguage(Locale locale)
   {
      ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);

      theShutdownHeaderText = Utils.getResourceString(rb, kShutdownHeader);
      theShutdownSubHeaderText = Utils.getResourceString(rb, kShutdownSubHeader);
      theUPSShutdownHeaderText = Utils.getResourceString(rb, kUPSShutdownHeader);
      theUPSShutdownTurnOffSOGText = Utils.getResourceString(rb, kUPSShutdownTurnOffSOG);
      theUPSShutdownTurnOffUPSText = Utils.getResourceString(rb, kUPSShutdownTurnOffUPS);
      theUPSShutdownTurnOffNoneText = Utils.getResourceString(rb, kUPSShutdownTurnOffNone);
      theSinglePowerFailedEnableText = Utils.getResourceString(rb, kSingleTurnOffEnable);
      theSinglePowerFailedDelayText = Utils.getResourceString(rb, kSingleTurnOffDelay);
      theSingleTurnOffHeaderText = Utils.getResourceString(rb, kSingleTurnOffHeader);
      theRunCommandHeaderText = Utils.getResourceString(rb, kRunCommandHeader);
      theCmdFileToRunText = Utils.getResourceString(rb, kCmdFileToRun);
      theCmdFilePathTooltip = Utils.getResourceString(rb, CMD_PATH_TOOLTIP);
      theInvalidCmdFileText = Utils.getResourceString(rb, kInvalidCmdFile);
      theExecuteCommandFileAfterHostShutdownText = Utils.getResourceString(rb, kExecuteCommandFileAfterHostShutdown);
      theCommandDelayLabelText = Utils.getResourceString(rb, kCommandDelayLabel);
      theDurationWarningText = Utils.getResourceString(rb, kDurationWarning);
      theNotifyHeaderText = Utils.getResourceString(rb, kNotifyHeader);
      theNotifyEnableText = Utils.getResourceString(rb, kNotifyEnable);
      theNotifyAllUsersText = Utils.getResourceString(rb, kNotifyAllUsers);
      theNotifySingleUserText = Utils.getResourceString(rb, kNotifySingleUser);
      theNotifyIntervalLabelText = Utils.getResourceString(rb, kNotifyInterval);
      theSecondsUnitLabelText = Utils.getResourceString(rb, kSecondsUnitLabel);
      theDurationLabelText = Utils.getResourceString(rb, kDurationLabel);
      theShutdownSettingsErrorText = Utils.getResourceString(rb, kShutdownSettingsError);
      theApplyButtonText = Utils.getResourceString(rb, kApplyButton);
      theResetButtonText = Utils.getResourceString(rb, kResetButton);
      theRequiredFieldValidationText = Utils.getResourceString(rb, kRequiredField);
      theRangeValidationText = Utils.getResourceString(rb, kRangeValidation);
      theWaitTitle = Utils.getResourceString(rb, kWaitTitle);
      theWaitText = Utils.getResourceString(rb, kWaitText);      
      // The target-file message comes from the RunCommandFile key, not the Shutdown one used for
      // theInvalidCmdFileText.
      theInvalidTargetFileText = Utils.getResourceString(rb, INVALID_CMD_PATH);
   }
}
