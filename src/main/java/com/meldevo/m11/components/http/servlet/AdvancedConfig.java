/*
 * Serves the advanced configuration page. It pairs a checkbox that turns off the UPS with a time
 * entry, and these map to one shutdown trigger for the single-power-failed event. GET loads
 * localized texts, builds the form, and prefills both controls from the current shutdown trigger
 * list. POST reads both fields and builds a binding for the event descriptor found by name in the
 * flex event list. It then adds or removes the trigger depending on the checkbox, and finally
 * calls doGet so the response is the refreshed form.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSection;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

public class AdvancedConfig extends M11Servlet{

    ApcPage thePage = new ApcPage();
 
    private static final String kTimeRequiredToFinishError  = "TimeRequiredToFinish";

    /**
     * The entry's form name, which doPost uses to read the posted time, so the two must stay
     * equal.
     */
    private String theTimeRequiredToFinishName  = kTimeRequiredToFinishError;
    /**
     * Posted name of the checkbox. doPost treats it as checked only when its value is "on".
     */
    private String theTurnOffTheUPSName         = "TurnOffUPS";
    
    private String theHeaderText;
    private String theSubHeaderText;
    private String theTimeRequiredToFinishText;
    private String theTurnOffTheUPSText;
    private String theTurnOffTheUPSWarningText1;
    private String theTurnOffTheUPSWarningText2;

    private ApcBoundEntry theTimeRequiredToFinishControl = new ApcBoundEntry(theTimeRequiredToFinishName, kTimeRequiredToFinishError);
    private Checkbox theTurnOffTheUPSControl             = new Checkbox(theTurnOffTheUPSName);

	private String    theResourceFile   = "com.meldevo.m11.components.http.I18N.OmahaUI";
	private static final String kHtmlQuoteChar = "&quot;";
	private static final String kQuotationMarkChar = "\"";
	
	private static final String  kHeaderId  = "AdvancedConfig.Header";
	private static final String  kSubHeaderId = "AdvancedConfig.SubHeader";
	private static final String  kTurnOffTheUPSId = "AdvancedConfig.TurnOffTheUPS";
	private static final String  kTurnOffTheUPSWarning1Id = "AdvancedConfig.TurnOffTheUPSWarning1";
	private static final String  kTurnOffTheUPSWarning2Id = "AdvancedConfig.TurnOffTheUPSWarning2";
	private static final String  kTimeRequiredToFinishId = "AdvancedConfig.TimeRequiredToFinish";


	private static final ObjectId  kSinglePowerFailedOid      = SinglePowerFailed.kOid;
    private static final String    kSelectedEvent             = "SinglePowerFailed";
    
    /**
     * key tracks the bundle and then each key in turn, so the trace names whatever lookup failed.
     * Texts after the failing key keep their previous values.
     */
    public void setupLanguage(Locale locale)
    {
	    String key = theResourceFile;
	    try
	    {
	      ResourceBundle bundle = ResourceBundle.getBundle(key, locale);
	      key = kHeaderId;
	      theHeaderText = bundle.getString(key);
    	  key = kSubHeaderId;
	      theSubHeaderText = bundle.getString(key);
	      key = kTimeRequiredToFinishId;
	      theTimeRequiredToFinishText = bundle.getString(key);
    	  key = kTurnOffTheUPSId;
    	  theTurnOffTheUPSText = bundle.getString(key);
    	  key = kTurnOffTheUPSWarning1Id;
    	  theTurnOffTheUPSWarningText1 = bundle.getString(key);
    	  key = kTurnOffTheUPSWarning2Id;
    	  theTurnOffTheUPSWarningText2 = bundle.getString(key);
	    }
	    catch(MissingResourceException e)
	    {
	      DEBUG.Trace("Http cannot load a needed resource called: " + key);
	      DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(e));
	    }
    }
    
    protected void init(PageContext context) throws ServletException{}

    protected void doGet(PageContext context) throws ServletException, IOException
    {   
    	ApcPage thePage = new ApcPage();
    	setupLanguage(context.getLocale());
    	ApcSectionHeader header = new ApcSectionHeader(theHeaderText, theSubHeaderText);
        header.setHelpId("AdvancedConfig");
    	thePage.add(header);
    	ApcForm form = new ApcForm("ADVANCEDCONFIG", "/AdvancedConfig");
    	ApcSection section = new ApcSection(); 
    	ApcSectionLabel slTimeRequiredToFinish = new ApcSectionLabel(theTimeRequiredToFinishText);
    	ApcSectionLabel slTurnOffTheUPS = new ApcSectionLabel(theTurnOffTheUPSText);
    	ApcStandardFont  sfTurnOffTheUPSWarning1 = new ApcStandardFont(theTurnOffTheUPSWarningText1);
    	ApcStandardFont  sfTurnOffTheUPSWarning2 = new ApcStandardFont(theTurnOffTheUPSWarningText2);
    	
		// Limits the visible width of the time entry to four characters.
		theTimeRequiredToFinishControl.getEntry().setSize("4");

		section.add(slTurnOffTheUPS, theTurnOffTheUPSControl);
		section.add(sfTurnOffTheUPSWarning1, new NonBlankSpace());
		section.add(slTimeRequiredToFinish, theTimeRequiredToFinishControl);
		section.add(sfTurnOffTheUPSWarning2, new NonBlankSpace());
		    	
    	section.addButtons();

		form.add(section);
		thePage.add(form);

		// The controls are instance fields shared between requests, so they are reset to unchecked
		// and "0" before prefilling. Without this, state from an earlier request would show.
		theTimeRequiredToFinishControl.getEntry().setValue("0");   	
		theTurnOffTheUPSControl.setCheck(false);

    	// Only the first binding whose object id equals the single-power-failed id is used, and
    	// the break stops the scan there. If none matches, the defaults stay.
    	Vector vt = (Vector) context.get(ShutdownTriggers.kOid);

    	if(vt != null)
    	{
    		for (int i = 0; i < vt.size(); i++) 
    		{
    			VariableBinding v = (VariableBinding)vt.elementAt(i);

    			if (v == null)
    			{
    				continue;
    			}

    			if (v.getObjectId().equals(kSinglePowerFailedOid))
    			{
    				theTurnOffTheUPSControl.setCheck(true);

	    			// The trigger value must be an Integer, or the cast throws. A value of 120
	    			// fills the entry with "120", and a null value leaves it empty.
	    			Integer i1 = (Integer)v.getValue();
	    			
	    			if (i1 != null)
	    			{
		    			theTimeRequiredToFinishControl.getEntry().setValue(i1.toString());
	    			}
	    			else
	    			{
		    			theTimeRequiredToFinishControl.getEntry().setValue("");
	    			}
	    			break;
    			}
    		}
    	}
    	
	    context.writeHTML(thePage);    	
    }
    
    protected void doPost(PageContext context) throws ServletException, IOException
    {
    	String timeRequiredToFinish = context.getPostQueryValue(theTimeRequiredToFinishName);
    	String turnOffTheUPS        = context.getPostQueryValue(theTurnOffTheUPSName);
   	    int    theTimeRequiredToFinish = 0;
    	VariableBinding vb = new VariableBinding();
    	vb = new VariableBinding();
        Object oh = null;
        IFlexEventDescriptor ed = null;

        // The flex event list is a Hashtable keyed by event name, and the descriptor is looked up
        // under "SinglePowerFailed".
        Hashtable evList = (Hashtable)context.get(FlexEventList.kOid);

        if(evList!= null) 
        {
            ed = (IFlexEventDescriptor)evList.get(kSelectedEvent);
        }

        // Without a descriptor the binding keeps no object id or value, and it is still passed to
        // the add or remove call below.
        if (ed != null)
        {
            vb.setObjectId(ed.getObjectId());
   	        try
   	        {
   	        	// Integer.valueOf throws NumberFormatException for text such as "abc", an empty
   	        	// string, or null, and each of these falls back to 60. "90" is stored as 90.
   	        	vb.setValue(Integer.valueOf(timeRequiredToFinish));
   	        }
   	        catch(NumberFormatException ex)
   	        {
		       	vb.setValue(Integer.valueOf("60"));   	        	
   	        }
        }
    	
    	// A checked box adds the trigger, and any other value or a missing field removes it, using
    	// the same binding. context.set returning false is only logged.
    	if (turnOffTheUPS != null && turnOffTheUPS.equals("on"))
    	{	    	
		    if(!context.set(AddShutdownTrigger.kOid,vb))
		    {
			    M11Debug.log("Add turn off on-battery UPS :error ");
			}
    	}
    	else
    	{
		    if(!context.set(RemoveShutdownTrigger.kOid,vb))
		    {
			    M11Debug.log("Remove turn off on-battery UPS :error ");
			}
    	}
    	
    	// Reuses doGet so the page shown after a post is rebuilt from the trigger list in the
    	// context.
    	doGet(context);
    }

}
