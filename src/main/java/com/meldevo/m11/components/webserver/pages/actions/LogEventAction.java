/*
 * Renders a small form that switches on or off whether one event is written to the event log.
 * refresh reads the event name and the list of logged events from the PageContext. It sets
 * logEnabled when an entry's object id matches the current event's. toHTML then loads the
 * localized texts and builds the page from that state. The form posts to /cfglogevent and carries
 * an Enable checkbox and the hidden Event field inherited from Action. setEvent must be called
 * before refresh, because refresh reads the event's object id.
 */
package com.meldevo.m11.components.webserver.pages.actions;

import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogEventAction extends Action {
    private static final Logger logger = LogManager.getLogger(LogEventAction.class);
    
    private static final String kHeaderId = "LogEventAction.Header";
    private static final String kSubHeaderId = "LogEventAction.SubHeader";
    private static final String kEnableId = "LogEventAction.Enable";
    private static final String kApplyButton = "PCNS.ApplyButton";
    private static final String kCancelButton = "PCNS.CancelButton";
    private static final String kEventName = "PCNS.EventNameLabel";
	private static final String kWaitTitle = "PCNS.WaitTitle";
	private static final String kWaitText = "PCNS.WaitText";

    /**
     * This value is used as the form field name of the enable checkbox in setup.
     */
    public static final String kEnableCheckboxName = "Enable";
    
    /**
     * This container is created once per instance, and setup appends its children to it each time
     * toHTML runs.
     */
    private Division thePage = new Division();
    
    private String theHeaderText;
    private String theSubHeaderText;
    private String theEnableText;
    private String theApplyButtonText;
    private String theCancelButtonText;
    private String theEventNameText;
	private String theWaitTitle;
	private String theWaitText;
    
    private String theEventName = "";
    
    /**
     * Logging is shown as off until refresh finds the event in the logged list.
     */
    private Boolean logEnabled = false;

	@Override
	public StringBuilder toHTML(PageContext context) {
		setupLanguage(context.getLocale());
        setup(context);
		return thePage.toHTML(context);
	}
	
	@Override
	public void refresh(PageContext context) {
		
		// The flag is reset first, so a match found in an earlier refresh does not carry over when
		// the event is no longer listed.
		logEnabled = false;
		theEventName = (String)context.getValue("EventName");
		
		Vector listOfEventsToLog = (Vector) context.get(EventLoggingGroup.ListOfEventsToLog.getObjectId());
		// If the context has no list, logging stays off. For example, with three bindings where
		// the second matches, the flag becomes true and the loop stops there.
		if (listOfEventsToLog != null) {
			for (int i=0; i < listOfEventsToLog.size(); i++)
			{
				VariableBinding vb = (VariableBinding) listOfEventsToLog.elementAt(i);
				// Null entries are skipped. theEvent must already be set through setEvent, or this
				// comparison fails.
				if (vb != null && theEvent.getObjectId().equals(vb.getObjectId())) {
					logEnabled = true;
					break;
				}
			}
		}
	}
	
	private void setup(PageContext context) {
		Span resourceActionName = new Span(theHeaderText);
		resourceActionName.setId("resActionName");
		resourceActionName.setCssClass("hidden");
		thePage.add(resourceActionName);
		
        // The help anchor is wrapped in a hidden span with the ids helpUrl and aHelpUrl.
        thePage.add(createHelpSpan(ApcHelp.VIEWING_THE_EVENT_LOG1));

		Division waitDialog = new Division();
		waitDialog.setCssClass("waitDialog");
		waitDialog.setId("waitDialog");
		waitDialog.setTitle(theWaitTitle);
		waitDialog.add(new Text(theWaitText));
		thePage.add(waitDialog);

		ApcForm form = new ApcForm("LogEvent", "/cfglogevent");
		form.setId("Log");
		thePage.add(form);
		
		Division div = new Division();
		div.setId("maindiv");
		div.setCssClass("formdiv");           
		form.add(div);
		
		div.add(FormHelper.createLabelValueDiv(null, theEventNameText, theEventName, null));
		// The checkbox is pre-checked from the logEnabled value computed in refresh.
		div.add(FormHelper.createLabelCheckboxValueDiv("logEnableCheckboxDiv", theEnableText, logEnabled, null, kEnableCheckboxName));

        // The hidden Event field holds the event's HTML id set by setEvent, so the submitted form
        // names the event it concerns.
        form.add(getHiddenEventNameField());

		// Add a token to the form to help prevent CSRF type of attacks
		context.addFormToken(form);
	}
	
	private void setupLanguage(Locale locale){
		ResourceBundleWrapper m11BwkResourceBundle = Utils.getWebServerResourceBundle(locale);
		
		theHeaderText = Utils.getResourceString(m11BwkResourceBundle, kHeaderId);
		theSubHeaderText = Utils.getResourceString(m11BwkResourceBundle, kSubHeaderId);
		theEnableText = Utils.getResourceString(m11BwkResourceBundle, kEnableId);
		theApplyButtonText = Utils.getResourceString(m11BwkResourceBundle, kApplyButton);
		theCancelButtonText = Utils.getResourceString(m11BwkResourceBundle, kCancelButton);
		theEventNameText = Utils.getResourceString(m11BwkResourceBundle, kEventName);
		theWaitTitle = Utils.getResourceString(m11BwkResourceBundle, kWaitTitle);
		theWaitText = Utils.getResourceString(m11BwkResourceBundle, kWaitText);
	}   

}
