/*
 * Handles the event wizard's run-command form by looking up the posted event in the event table
 * held by the page context. It parses the posted delay and interval, then registers the posted
 * command to run for that event, or unregisters it. doPost shows the wizard page when the data
 * service accepts the binding, or a problem report otherwise.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.omaha.OmahaEventWizardPage;
import com.meldevo.m11.components.http.omaha.OmahaStdPages;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;

/**
 * Implements servlet ::= m11_context/CfgRunCommandFile
 * and registers the command/events in CommandExecution
 */
public class CfgRunCommandFile extends M11Servlet
{

	private static final String kSelectedEvent = "Event";


	protected void init(PageContext context) throws ServletException
	{
	}


	protected void doGet(PageContext context) throws ServletException, IOException
	{

	}


	protected void doPost(PageContext context) throws ServletException, IOException
	{
		if (setRunCommandFile(context))
			context.writeHTML(new OmahaEventWizardPage());
		else
			// you can not set the module !?!
			context.writeHTML(OmahaStdPages.GetProblemReport("Cannot set logging"));
	}


	protected boolean setRunCommandFile(PageContext context)
	{
		boolean result = false;


		IFlexEventDescriptor event_descriptor = null;
		// The empty table is only a starting value. It is replaced by the context's event table
		// whenever an Event id was posted.
		Hashtable events = new Hashtable();

		String event_oid = context.getPostQueryValue(kSelectedEvent);
		if (event_oid != null)
		{
			events = (Hashtable) context.get(FlexEventList.kOid);
			if (events != null) event_descriptor = (IFlexEventDescriptor) events.get(event_oid);
		}
		if (event_descriptor != null)
		{
			// get the settings from the webpage
			String check_box = context.getPostQueryValue("Enable");
			String delay = context.getPostQueryValue("Delay");
			String interval = context.getPostQueryValue("Interval");
			String command = context.getPostQueryValue("Command");

			// clean up the inputs
			int delay2;
			try
			{
				// A missing or non-numeric Delay throws NumberFormatException and becomes 0. The
				// same applies to Interval below.
				delay2 = Integer.valueOf(delay).intValue();
			}
			catch (NumberFormatException e)
			{
				delay2 = 0;
			}

			int interval2;
			try
			{
				interval2 = Integer.valueOf(interval).intValue();
			}
			catch (NumberFormatException e)
			{
				interval2 = 0;
			}

			// decide if to register or unregister


			ObjectId oidToUse;
			// Registering needs Enable equal to "on" in any letter case and a non-empty command.
			// For example, Enable "ON" with a blank command unregisters.
			if (check_box != null && check_box.equalsIgnoreCase("on") && command != null && command.length() > 0)
			{
				// the user wants to run a command when the event triggers
				oidToUse = RegisterCommandToExecute.kOid;
			}
			else
			{
				// UN-register the command to run at event trigger
				oidToUse = UnRegisterCommandToExecute.kOid;
			}
		
			// Both branches send the same binding, built from the posted command, event id, delay
			// and interval. Only the target id differs.
			CommandFile binding = new CommandFile(command, event_descriptor.getObjectId(), delay2, interval2);
			result = context.set(oidToUse, binding );
			if (result)
				DEBUG.Trace("Set run command file for: " + event_descriptor.getObjectId().toString());
			else
				DEBUG.Trace("Cannot set run command file for: " + event_descriptor.getObjectId().toString());
		}
		// False when no event was found, because no set call was made.
		return result;
	}
}
