/*
 * Builds the settings page that links an event to a shutdown with a delay. refresh looks up the
 * event's default delay, then scans the shutdown trigger bindings in the page context for one
 * bound to the event's object id and takes its delay. toHTML loads the localized labels, resolves
 * the optional threshold parameter, and calls setup to build a form that posts to /cfgshutdown
 * with the event OID. setup reads the fields refresh leaves, so without refresh the constructor's
 * disabled, zero-delay values are shown.
 */
package com.meldevo.m11.components.webserver.pages.actions;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeRemainingDescriptor;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.servlets.M11Servlet;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.omaha.IFlexParamEventDescriptor;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownAction extends Action
{
	private static final Logger logger = LogManager.getLogger(ShutdownAction.class);

	private static final String kSectionHeaderId = "Shutdown.Header";
	private static final String kSectionHeader2Id = "Shutdown.Header2";
	private static final String kSubSectionHeaderId = "Shutdown.SubHeader";
	private static final String kSubSectionHeader2Id = "Shutdown.SubHeader2";
	private static final String kEnableId = "Shutdown.Enable";
	private static final String kEnable2Id = "Shutdown.Enable2";
	private static final String kDelayId = "Shutdown.Delay";
	private static final String kDelay2Id = "Shutdown.Delay2";
	private static final String kEventName = "PCNS.EventNameLabel";
	private static final String kSecondsUnit = "PCNS.SecondsUnitLabel";
	private static final String kApplyButton = "PCNS.ApplyButton";
	private static final String kCancelButton = "PCNS.CancelButton";
	private static final String kRangeValidation = "PCNS.RangeValidation";
	private static final String kRequiredField = "PCNS.RequiredField";
	private static final String kWaitTitle = "PCNS.WaitTitle";
	private static final String kWaitText = "PCNS.WaitText";

	/**
	 * Names of the submitted form fields; the same strings are used by RunCommandFileAction.
	 */
	public static final String kEnableCheckboxName = "Enable";
	public static final String kDelayName = "Delay";

	private Division thePage = new Division();
	private String theEventName = "";
	private String theSectionHeaderText;
	private String theSectionHeader2Text;
	private String theSubSectionHeaderText;
	private String theSubSectionHeader2Text;
	private String theParamName;			//M11 gets parameter object formatter
	private String theParamValue;			//M11 gets parameter object value
	private String theParamUnits;			
	private String theEnableText;
	private String theEnable2Text;
	private String theDelayText;
	private String theDelay2Text;
	private String theEventNameText;
	private String theSecondsUnitLabelText;
	private String theApplyButtonText;
	private String theCancelButtonText;
	private String theRequiredFieldValidationText;
	private String theRangeValidationText;
	private String theWaitTitle;
	private String theWaitText;


	/**
	 * Enabled flag and delay shown on the form; the constructor starts them at false and 0, and
	 * refresh replaces both.
	 */
	private Boolean shutdownEnabled;
	private Integer shutdownDelay;

	public ShutdownAction ()
	{
		// initialize
		shutdownEnabled = false;
		shutdownDelay = 0;
	}

	//M11 method for page context
	public StringBuilder toHTML(PageContext aPageContext)
	{
		//Set up the language before creating the HTML
		setupLanguage(aPageContext.getLocale());

		//M11 gets parameter object value and format if event is parameterized type
		if (theEvent instanceof IFlexParamEventDescriptor) 
		{
			try 
			{
				IFlexParamEventDescriptor paramEventDescriptor = (IFlexParamEventDescriptor) theEvent;
				theParamName = paramEventDescriptor.getParamFormatter().format(this, aPageContext.getLocale());

				// Unlike RunCommandFileAction, every parameterized event, run-time-remaining
				// included, reads the descriptor's general parameter object.
				Object value = aPageContext.get(paramEventDescriptor.getParamObjectId());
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

	//M11 method for page context
	public void refresh(PageContext aPageContext)
	{
		// initialize
		shutdownEnabled = false;
		// The default delay is looked up by event name, so an event with a matching trigger that
		// carries no delay still shows its default.
		shutdownDelay = EventLists.getDefaultShutdownDelay(EventLists.getEventNameForObjectId(theEvent.getObjectId()));

		// keep the event name for showing on page
		theEventName = (String)aPageContext.getValue("EventName");

		// Each trigger is a VariableBinding whose object id names the event and whose value is the
		// delay; a missing list or null entries are skipped.
		Vector shutdownTriggers = (Vector) aPageContext.get (ShutdownGroup.ShutdownTriggers.getObjectId());
		if (shutdownTriggers!=null) 
		{
			for (int i=0;i<shutdownTriggers.size();i++) 
			{
				VariableBinding theShutdownTrigger = (VariableBinding) shutdownTriggers.elementAt(i);
				if (theShutdownTrigger!=null) 
				{
					// The first binding that matches enables the form; for example, a match with
					// value 120 sets the delay to 120, a null value keeps the default, and the
					// early return ignores any later matches.
					if (theShutdownTrigger.getObjectId().equals(theEvent.getObjectId())) 
					{
						shutdownEnabled = true; 
						Integer theShutdownDelay = (Integer) theShutdownTrigger.getValue();
						if (theShutdownDelay!=null) {
							shutdownDelay = theShutdownDelay;
						}
						return;
					}
				}
			}
		}
	}

	private void setup(PageContext aPageContext)
	{
		Span d = new Span(theSectionHeaderText);
		d.setId("resActionName");
		d.setCssClass("hidden");
		thePage.add(d);

		thePage.add(createHelpSpan(ApcHelp.SHUTDOWN_ACTIONS));

		String theEnableTxt = null;
		String theDelayTxt = null;

		// The label pair depends on the server group: the secondary group uses the plain Enable
		// and Delay texts, any other group the texts with the 2 suffix.
		if(M11Servlet.isSecondaryGroup()) 
		{
			theEnableTxt = theEnableText;
			theDelayTxt = theDelayText;
		} else 
		{
			theEnableTxt = theEnable2Text;
			theDelayTxt = theDelay2Text;
		}

		Division waitDialog = new Division();
		waitDialog.setCssClass("waitDialog");
		waitDialog.setId("waitDialog");
		waitDialog.setTitle(theWaitTitle);
		waitDialog.add(new Text(theWaitText));
		thePage.add(waitDialog);

		// M11 cfgService servlet takes a URI with the event OID
		ApcForm theForm = new ApcForm("Shutdown", 
				"/cfgshutdown?OID=" + theEvent.getObjectId().toString()  + "&Action=Shutdown");
		theForm.setId("Shutdown");
		thePage.add(theForm);

		// Unlike the command-file page, the error container here also gets an inline display:block
		// style.
		if(theError != null)
		{
			Division errorDiv = new Division();
			errorDiv.setId("errorcontainer");
			errorDiv.add(new Text(theError));
			errorDiv.setAttribute("style","display:block");
			errorDiv.setCssClass("ui-state-error ui-corner-all");
			theForm.add(errorDiv);
		}

		// settings area
		Division formDiv = new Division();
		formDiv.setId("maindiv");
		formDiv.setCssClass("formdiv");
		theForm.add(formDiv);

		//Event name div
		formDiv.add(FormHelper.createLabelValueDiv(null, theEventNameText, theEventName, null));

		// enable checkbox div
		formDiv.add(FormHelper.createLabelCheckboxValueDiv("shutdownEnableCheckboxDiv", theEnableTxt, shutdownEnabled, null, kEnableCheckboxName));

		// Division holding the threshold and delay inputs beneath the enable checkbox.
		Division standardLevelDiv = new Division();
		standardLevelDiv.setId("settingsdiv");
		formDiv.add(standardLevelDiv);

		//Parameter threshold input value div (M11 specific code)
		if (theEvent instanceof IFlexParamEventDescriptor) 
		{
			standardLevelDiv.add(FormHelper.createLabelTextInputValueDiv
				("paramInputDiv", theParamName, theParamValue, null, "paramValue", null, 6, null, theSecondsUnitLabelText));
		}

		// Run-time-remaining events get no delay field; all others show shutdownDelay, which is
		// the default delay unless a trigger supplied one.
		if (!(theEvent instanceof RunTimeRemainingDescriptor))
		{
			// delay seconds div (M11 specific code)
			standardLevelDiv.add(FormHelper.createLabelTextInputValueDiv
				("shutdownDelayInputDiv", theDelayTxt, shutdownDelay.toString(), null, kDelayName, null, 6, null, theSecondsUnitLabelText));
		}

		//Hidden event name form field to pass as parameter
		theForm.add(getHiddenEventNameField());

		//Add the tokens to the form to prevent direct manipulation
		aPageContext.addFormToken(theForm);

		//Create page resource strings
		thePage.add(createResourceStrings());
	}

	/**
	 * Localized validation messages placed in spans with fixed ids inside the jsres division.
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

		return resourceStrings;
	}

	//Setup the language
	private void setupLanguage(Locale aLanguage)
	{
		// Fills each label field, including both label variants chosen by setup, from the web
		// server resource bundle for the given locale.
		ResourceBundleWrapper b = Utils.getWebServerResourceBundle(aLanguage);
		theSectionHeaderText = Utils.getResourceString(b, kSectionHeaderId);
		theSectionHeader2Text = Utils.getResourceString(b, kSectionHeader2Id);
		theSubSectionHeaderText = Utils.getResourceString(b, kSubSectionHeaderId);
		theSubSectionHeader2Text = Utils.getResourceString(b, kSubSectionHeader2Id);
		theEnableText = Utils.getResourceString(b, kEnableId);
		theEnable2Text = Utils.getResourceString(b, kEnable2Id);
		theDelayText = Utils.getResourceString(b, kDelayId);
		theDelay2Text = Utils.getResourceString(b, kDelay2Id);
		theEventNameText = Utils.getResourceString(b, kEventName);
		theSecondsUnitLabelText = Utils.getResourceString(b, kSecondsUnit);
		theApplyButtonText = Utils.getResourceString(b, kApplyButton);
		theCancelButtonText = Utils.getResourceString(b, kCancelButton);
		theRequiredFieldValidationText = Utils.getResourceString(b, kRequiredField);
		theRangeValidationText = Utils.getResourceString(b, kRangeValidation);
		theWaitTitle = Utils.getResourceString(b, kWaitTitle);
		theWaitText = Utils.getResourceString(b, kWaitText);
	}
}
