/*
 * Renders a form that lets the user turn logging of one named event on or off, and posts it to
 * "/cfglogevent". refresh takes the event name from the page context and sets the checkbox from
 * the list of events being logged. toHTML then loads the localized texts for the current locale,
 * builds the header and form, and renders the page. The checkbox and the text fields are instance
 * state that refresh and toHTML share.
 */
package com.meldevo.m11.components.http.omaha.action;

import com.meldevo.m11.components.webserver.pages.actions.Action;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSection;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

//
// Purpose:
//      Allows the user to enable/disable an event
//
public class LogEventAction extends Action
    {
    /**
     * Resource keys looked up in the OmahaUI bundle for the header, sub-header and checkbox label.
     */
    private static final String kHeaderId = "LogEventAction.Header";         
    private static final String kSubHeaderId = "LogEventAction.SubHeader";     
    private static final String  kEnableId = "LogEventAction.Enable";             


    private static final String  kResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI";

    /**
     * Form field name of the checkbox, so the posted value arrives under "Enable".
     */
    public static final String kEnableCheckboxName = "Enable";

    private  ApcPage       thePage = new ApcPage();
    private  String        theHeaderText;
    private  String        theSubHeaderText;
    private  String        theEnableText;
    private  String        theEventName = "";

    private  Checkbox      theEnableCheckbox = new Checkbox(kEnableCheckboxName);

    public  StringBuilder   toHTML(PageContext context)
        {
        // The language must be set up first because setup builds its labels from the text fields
        // filled here.
        setupLanguage(context.getLocale());
        setup();
        return(thePage.toHTML(context));
        }

    public void refresh(PageContext context)
        {
        // Initialize checkbox value
        theEnableCheckbox.setCheck(false);


        theEventName = (String)context.getValue("EventName");

        // The context holds the logged events as a Vector of VariableBinding entries, and null
        // entries are skipped.
        Vector oh = (Vector)context.get(ListOfEventsToLog.kOid);
        if(oh != null) 
            {
            for(int i = 0; i<oh.size(); i++) 
                {
                VariableBinding vb = (VariableBinding)oh.elementAt(i);
                if(vb != null) 
                    {
                    // The loop does not stop at a match, so duplicate bindings only set the check
                    // again.
                    if(theEvent.getObjectId().equals(vb.getObjectId())) 
                        {

                        theEnableCheckbox.setCheck(true);
                        // There is no need to consider the case when we can't find the event.
                        // It is ok to just send 'unchecked'
                        }
                    }
                }
            }
        }

    private void setup()
        {
        ApcForm form = new ApcForm("LogEvent","/cfglogevent");

        ApcSectionHeader section = new ApcSectionHeader(theHeaderText, theSubHeaderText);

        ApcSection       enableSection = new ApcSection();
        ApcSectionLabel  enableLabel = new ApcSectionLabel(theEnableText);

        section.setHelpId("");

        enableSection.add(enableLabel,theEnableCheckbox);
        enableSection.addButtons();
        enableSection.addSpacer();

        // The hidden event-name field goes into the form ahead of the enable section, so the name
        // is posted along with the checkbox.
        form.add(getHiddenEventNameField());

        form.add(enableSection);

        thePage.add(section);
        thePage.add(form);
        }

    private void setupLanguage(Locale locale) 
        {
        // bundleName is reused to hold each key just before its lookup. On a failure the trace
        // then names the missing key, or the bundle itself if loading failed.
        String bundleName   = kResourceFile;
        try 
            {
            ResourceBundle bundle = 
                ResourceBundle.getBundle(bundleName, locale);

            // get the text to display
            bundleName     = kHeaderId;
            theHeaderText    = bundle.getString(bundleName);

            bundleName   = kSubHeaderId;
            theSubHeaderText = bundle.getString(bundleName);

            bundleName   = kEnableId;
            theEnableText    = bundle.getString(bundleName);

        } catch (MissingResourceException mre) {
                DEBUG.Trace("Http cannot load a needed resource called: "+bundleName);
                DEBUG.Log("HTML", "Malformed resource file", new StackTraceDebugModel(mre));
        }
    }
}
