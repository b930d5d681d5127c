package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.actions.Action;
import com.meldevo.m11.components.webserver.pages.actions.LogEventAction;
import com.meldevo.m11.components.webserver.pages.actions.NotifyUsersAction;
import com.meldevo.m11.components.webserver.pages.actions.RunCommandFileAction;
import com.meldevo.m11.components.webserver.pages.actions.ShutdownAction;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;

import java.util.Iterator;
import java.util.Vector;

import lombok.NonNull;

/**
 * DisplayEventDetailsPage uses parameters from the HTTP POST to determine which
 * event should have details displayed, and then iterates through the list of
 * IFlexEventDescriptors to find the event in question. It then instantiates the
 * proper Action object, passes it the event that we care about, and renders it.
 */
public class DisplayEventDetailsPage implements HTML {
	private String theBadActionMsg = "The action specified is not supported.";
	private String theBadParameterMsg = "Unrecognized parameters.";
	private String error = null;
	
	private ServiceManager services;
	public DisplayEventDetailsPage(String e, @NonNull ServiceManager sm) {
		error = e;
		services = sm;
	}
	public DisplayEventDetailsPage(@NonNull ServiceManager sm) {
		error = null;
		services = sm;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldevo.m11.components.webserver.html.HTML#toHTML(com.meldevo.m11.components.webserver.html.PageContext)
	 */
	@SuppressWarnings("unchecked")
	public StringBuilder toHTML(PageContext p) {
		// Both values come from the POST body; either missing leads to the bad-parameter report.
		String eventOID = p.getPostQueryValue("OID");
		String eventAction = p.getPostQueryValue("Action");
		
		// Get the IFlexEventDescriptor list. We'll look through it to find the actual
		// event we care about.
		Vector<? extends IFlexEventDescriptor> eventList = (Vector<? extends IFlexEventDescriptor>) p.get(Omaha.FlexEventList.getObjectId());
		IFlexEventDescriptor theEvent = null;
		
		// Find the "right" event, as determined by the OID.
		if (eventList != null)
		{
			Iterator<? extends IFlexEventDescriptor> itr = eventList.iterator();
			while (itr.hasNext())
			{
				IFlexEventDescriptor anEvent = itr.next();
				
				// Matches by the string form of the event's object id; the first match wins and
				// null entries are skipped.
				if ((anEvent != null) && anEvent.getObjectId().toString().equals(eventOID))
				{
					theEvent = anEvent;
					break;
				}
			}			
		}
		
		HTML theTarget = null;
		
		if ((theEvent != null) && (eventOID != null) && (eventAction != null))
		{
			// Get the event name and add it to the page context so
			// troubleshooters can see which event this is.
			try 
			{
				// Any exception while formatting the name falls back to the event's class name, so
				// the page still renders.
				String name = theEvent.getNameFormatter().format(theEvent,p.getLocale());
				p.setValue("EventName", name);
			}
			catch (Exception e)
			{
				// Normally this shouldn't happen; fall back to the class name.
				p.setValue("EventName", theEvent.getClass().toString());
			}
			
			Action theAction = null;
			
			// Now, instantiate the correct Action object.
			if (eventAction.equals("Log")) {
				theAction = new LogEventAction();
			} else if (eventAction.equals("NotifyUsers")) {
				theAction = new NotifyUsersAction();
			} else if (eventAction.equals("RunCommandFile")) {
				theAction = new RunCommandFileAction();
			} else if (eventAction.equals("Shutdown")) {
				theAction = new ShutdownAction();
			}
			
			// If we have an action to perform, then go do it.
			if (theAction != null)
			{
				// Set the event we care about
				theAction.setEvent(theEvent);
				
				// The error passed to the constructor, which may be null, is forwarded to the
				// action before refresh, so it is available when the action renders.
				theAction.setError(error);
				theAction.refresh(p);
				theTarget = theAction;
			}
			else
			{
				// Unrecognized action - error
				theTarget = OmahaStdPages.getProblemReport(p,theBadActionMsg, services);
			}			
		}
		else
		{
			// Parameters not "correct" - error
			theTarget = OmahaStdPages.getProblemReport(p,theBadParameterMsg, services);
		}
		
		// Now, complete and return.
		StringBuilder theBuffer = new StringBuilder();
		HTMLDebug.htmlComment(theBuffer,"Begin DisplayEventDetailsPage");
		// theTarget is never null here, since every branch above assigns it.
		theBuffer.append(theTarget.toHTML(p));
		HTMLDebug.htmlComment(theBuffer,"End DisplayEventDetailsPage");
		theBuffer.trimToSize();
		return theBuffer;
	}

}
