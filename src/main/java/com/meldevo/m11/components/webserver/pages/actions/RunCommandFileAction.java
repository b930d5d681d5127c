/*
 * Builds the settings page that attaches a command file to an event. refresh looks up the command
 * list in the page context and takes the first command stored under the event's object id. From
 * it, refresh fills the enabled flag, the initial delay and the path, and records in the context
 * whether UserFilePathValidator rejected the path. toHTML then loads the localized labels,
 * resolves the optional threshold parameter, and calls setup to build a form that posts to
 * /cfgruncmdfile with the event OID. setup reads the fields and the context flag that refresh
 * leaves, so refresh should run first for stored settings to appear.
 */
package com.meldevo.m11.components.webserver.pages.actions;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeRemainingDescriptor;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.omaha.IFlexParamEventDescriptor;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunCommandFileAction extends Action
{
	private static final Logger logger = LogManager.getLogger(RunCommandFileAction.class);

	private static final String kRunCommandFileError = "RunCommandFile.ErrorText";
	private static final String kSectionHeaderId = "RunCommandFile.Header";
	private static final String kSubSectionHeaderId = "RunCommandFile.SubHeader";
	private static final String kEnableId = "RunCommandFile.EnableCommand";
	private static final String kCommandId = "RunCommandFile.RunCommand";
	private static final String CMD_PATH_TOOLTIP = "RunCommandFile.CmdPathTooltip";

	private static final String kDelayId = "RunCommandFile.Delay";
	private static final String kIntervalId = "RunCommandFile.AllottedTime";
	private static final String kSecondsUnit = "RunCommandFile.SecondsUnitLabel";
	private static final String kInvalidCmdFile = "RunCommandFile.InvalidCommandFile";

	private static final String kEventName= "PCNS.EventNameLabel";
	private static final String kApplyButton = "PCNS.ApplyButton";
	private static final String kCancelButton = "PCNS.CancelButton";
	private static final String kRangeValidation = "PCNS.RangeValidation";
	private static final String kRequiredField = "PCNS.RequiredField";
	private static final String kWaitTitle = "PCNS.WaitTitle";
	private static final String kWaitText = "PCNS.WaitText";

	/**
	 * Context key and element id shared by refresh and setup: refresh stores a Boolean under it,
	 * true when the path is rejected, and setup reuses the same string as the id of a hidden
	 * marker division.
	 */
	private static final String VALUE_INVALID_CMDFILE = "cmdfile_invalid";

	/**
	 * Names of the submitted form fields; the Enable and Delay names are the same strings
	 * ShutdownAction uses.
	 */
	public static final String kEnableCheckboxName = "Enable";
	public static final String kCommandName = "cmdFilePath";
	public static final String kDelayName = "Delay";
	public static final String kIntervalName = "Interval";

	/**
	 * Root container that setup appends to and toHTML renders; it is created once per instance.
	 */
	private Division thePage = new Division();
	private String theEventName = "";						

	private String theSectionHeaderText;
	private String theSubSectionHeaderText;
	private String theEventNameText;
	private String theEnableText;
	private String theCommandText;
	private String theCmdFilePathTooltip;
	private String theDelayText;
	private String theIntervalText;
	private String theParamName;			//M11 gets parameter object formatter
	private String theParamValue;			//M11 gets parameter object value

	/**
	 * Page state that refresh resets to disabled, zero delay and empty path, then overwrites when
	 * a command is configured for the event.
	 */
	private Boolean cmdFileEnabled = false;
	private Integer cmdFileDelay = 0;
	private String cmdFilePath = "";

	private String theSecondsUnitLabelText;
	private String theApplyButtonText;
	private String theCancelButtonText;
	private String theRequiredFieldValidationText;
	private String theRangeValidationText;
	private String theInvalidCmdFileText;
	private String theRunCommandFileErrorText;
	private String theWaitTitle;
	private String theWaitText;

	public void refresh(PageContext aPageContext)
	{
		// initialize
		cmdFileEnabled = false;
		cmdFileDelay = 0;
		cmdFilePath = "";

		// keep the event name for showing on page
		theEventName = (String)aPageContext.getValue("EventName");

		// The lookup key starts as the event's own object id.
		ObjectId oid = theEvent.getObjectId();
		// Run-time-remaining events keep their command under the separate RunTimeRemainingCmdFile
		// id, so the key is swapped before the lookup; every other event uses its own id.
		if (oid.equals(RuntimeVerifierEvents.RunTimeRemaining.getObjectId())) 
		{
			// it is a special case that uses both events 
			oid = RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId();
		}
		// The command list maps the string form of an object id to a Vector of CommandFile
		// entries; when the context holds no list, or no entry for this key, the defaults set
		// above stay in place.
		Hashtable cmdList = (Hashtable)(aPageContext.get(CommandExecution.ListOfCommandObjects.getObjectId()));
		if (cmdList != null)
		{
			Vector commands = (Vector)cmdList.get(oid.toString());
			if (commands != null)
			{
				// we found a command for the event

				// only the first command is used
				CommandFile cmd = (CommandFile)commands.firstElement();
				if (cmd != null)
				{
					cmdFileEnabled = true;
					cmdFileDelay = cmd.getInitialDelay();
					cmdFilePath = cmd.getPath();

					// Stores true when the validator rejects the path, so setup can add the
					// invalid-path marker; when no command is found nothing is stored and setup
					// later reads null.
					aPageContext.setValue(VALUE_INVALID_CMDFILE,  
							!(new UserFilePathValidator().isValid(cmdFilePath, true)));
				}
			}
		}
	}

	/**
	 * setupLanguage must run first because setup reads the label fields it fills.
	 */
	public StringBuilder toHTML(PageContext aPageContext)
	{
		//Set up the language before creating the HTML
		setupLanguage(aPageContext.getLocale());

		//Get param object value and format if event is parameterized type
		if (theEvent instanceof IFlexParamEventDescriptor) 
		{
			try 
			{
				IFlexParamEventDescriptor paramEventDescriptor = (IFlexParamEventDescriptor) theEvent;
				// The parameter label comes from the descriptor's formatter in the page locale.
				theParamName = paramEventDescriptor.getParamFormatter().format(this, aPageContext.getLocale());

				Object value = null;
				// Run-time-remaining events read the threshold tied to the command file rather
				// than the descriptor's general parameter object.
				if (theEvent instanceof RunTimeRemainingDescriptor)
				{
					value = aPageContext.get
							(((RunTimeRemainingDescriptor)paramEventDescriptor).getCmdFileThresholdParamObjectId());
				}
				else
				{
					value = aPageContext.get(paramEventDescriptor.getParamObjectId());
				}
				// Only String and Integer values are shown; any other type, or null, leaves
				// theParamValue unchanged, which is null until first set.
				if(value instanceof String) 
				{
					theParamValue = (String)value;
				} else if (value instanceof Integer) 
				{
					theParamValue = ((Integer)value).toString();
				}

			} catch (FormatterException fe) 
			{
				// A formatting or locale failure is only logged; the page is still built, possibly
				// with the parameter label or value unset.
				logger.error(fe);
			} catch (UnsupportedLocaleException ule) 
			{
				logger.error(ule);
			}
		}

		setup(aPageContext);
		return (thePage.toHTML(aPageContext));
	}

	private void setup(PageContext aPageContext)
	{
		Span d = new Span(theSectionHeaderText);
		d.setId("resActionName");
		d.setCssClass("hidden");
		thePage.add(d);

		thePage.add(createHelpSpan(ApcHelp.RUN_COMMAND_FILE_ACTION1));

		Division waitDialog = new Division();
		waitDialog.setCssClass("waitDialog");
		waitDialog.setId("waitDialog");
		waitDialog.setTitle(theWaitTitle);
		waitDialog.add(new Text(theWaitText));
		thePage.add(waitDialog);

		// M11 cfgService servlet takes a URI with the event OID
		ApcForm theForm = new ApcForm("RunCommandFile", 
				"/cfgruncmdfile?OID=" + theEvent.getObjectId().toString()  + "&Action=RunCommandFile");
		theForm.setId("RunCommandFile");
		thePage.add(theForm);

		// When an error was recorded, it is shown at the top of the form inside the error
		// container.
		if(theError != null)
		{
			Division errorDiv = new Division();
			errorDiv.setId("errorcontainer");
			errorDiv.add(new Text(theError));
			errorDiv.setCssClass("ui-state-error ui-corner-all");
			theForm.add(errorDiv);
		}

		// settings area
		Division formDiv = new Division();
		formDiv.setId("maindiv");
		formDiv.setCssClass("formdiv");
		theForm.add(formDiv);

		// event name div
		formDiv.add(FormHelper.createLabelValueDiv(null, theEventNameText, theEventName, null));

		// enable checkbox div
		formDiv.add(FormHelper.createLabelCheckboxValueDiv("cmdFileEnableCheckboxDiv", theEnableText, cmdFileEnabled, null, kEnableCheckboxName));

		// Division holding the threshold, delay and path inputs beneath the enable checkbox.
		Division standardLevelDiv = new Division();
		standardLevelDiv.setId("settingsdiv");
		formDiv.add(standardLevelDiv);

		// M11 specific code
		if (theEvent instanceof IFlexParamEventDescriptor) 
		{
			// parameter threshold input value div
			standardLevelDiv.add(FormHelper.createLabelTextInputValueDiv
				("paramInputDiv", theParamName, theParamValue, null, "paramValue", null, 6, null, theSecondsUnitLabelText));
		}

		// Run-time-remaining events get no delay field; all others show the cmdFileDelay from
		// refresh, 0 when no command exists.
		if (!(theEvent instanceof RunTimeRemainingDescriptor))
		{
			// delay seconds div
			standardLevelDiv.add(FormHelper.createLabelTextInputValueDiv
				("cmdFileDelayInputDiv", theDelayText, cmdFileDelay.toString(), null, kDelayName, null, 6, null, theSecondsUnitLabelText));
		}

		// The path field carries the validcmd marker and the path tooltip, and shows the stored
		// path or an empty string.
		standardLevelDiv.add(FormHelper.createLabelTextInputValueDiv
				("cmdFilePathInputDiv", theCommandText, cmdFilePath, null, kCommandName, "validcmd", 255, 40, null, theCmdFilePathTooltip));

		// good is true when the path failed validation; null, meaning refresh found no command,
		// adds no marker.
		Boolean good = ((Boolean)aPageContext.getValue(VALUE_INVALID_CMDFILE));
		if (good != null && good) 
		{
			// hidden marker div: the command file path failed validation
			Division invalidCommandDiv = new Division();
			invalidCommandDiv.setId(VALUE_INVALID_CMDFILE);
			invalidCommandDiv.setCssClass("hidden");
			standardLevelDiv.add(invalidCommandDiv);
		}

		// Hidden event name form field to pass as parameter
		theForm.add(getHiddenEventNameField());

		//Add the tokens to the form to prevent direct manipulation
		aPageContext.addFormToken(theForm);

		//Create page resource strings
		thePage.add(createResourceStrings());
	}

	/**
	 * Localized validation messages placed in spans with fixed ids inside the jsres division,
	 * including the invalid-path text that ShutdownAction does not add.
	 */
	private Division createResourceStrings()
	{
		Division resourceStrings = new Division();
		resourceStrings.setId("jsres");

		Span s = new Span(theRequiredFieldValidationText);
		s.setId("resRequiredFieldValidation");
		resourceStrings.add(s);

		s = new Span(theRangeValidationText);
		s.setId("resRangeValidation");
		resourceStrings.add(s);

		// message shown for an invalid command file
		s = new Span(theInvalidCmdFileText);
		s.setId("resInvalidCmdFile");
		resourceStrings.add(s);

		return resourceStrings;
	}

	/**
	 * Fills each label field from the web server resource bundle for the given locale, on every
	 * toHTML call.
	 */
	private void setupLanguage(Locale aLanguage)
	{
		ResourceBundleWrapper b = Utils.getWebServerResourceBundle(aLanguage);
		theSectionHeaderText = Utils.getResourceString(b, kSectionHeaderId);
		theSubSectionHeaderText = Utils.getResourceString(b, kSubSectionHeaderId);
		theEnableText = Utils.getResourceString(b, kEnableId);
		theCommandText = Utils.getResourceString(b, kCommandId);
		theCmdFilePathTooltip = Utils.getResourceString(b, CMD_PATH_TOOLTIP);
		theDelayText = Utils.getResourceString(b, kDelayId);
		theIntervalText = Utils.getResourceString(b, kIntervalId);
		theEventNameText = Utils.getResourceString(b, kEventName);

		theSecondsUnitLabelText = Utils.getResourceString(b, kSecondsUnit);
		theApplyButtonText = Utils.getResourceString(b, kApplyButton);
		theCancelButtonText = Utils.getResourceString(b, kCancelButton);
		theInvalidCmdFileText = Utils.getResourceString(b, kInvalidCmdFile);
		theRequiredFieldValidationText = Utils.getResourceString(b, kRequiredField);
		theRangeValidationText = Utils.getResourceString(b, kRangeValidation);
		theRunCommandFileErrorText = Utils.getResourceString(b, kRunCommandFileError);
		theWaitTitle = Utils.getResourceString(b, kWaitTitle);
		theWaitText = Utils.getResourceString(b, kWaitText);
	}
}
