package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.omaha.OmahaEventWizardPage;
import com.meldevo.m11.components.http.omaha.OmahaStdPages;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.UnRegisterEventToLog;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;

/**
 *  Enables or disables logging of a selected event.
 */
public class CfgLogEvent extends M11Servlet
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
		if (setLogEvent(context))
			context.writeHTML(new OmahaEventWizardPage());
		else
			// you can not set the module !?!
			context.writeHTML(OmahaStdPages.GetProblemReport("Cannot set logging"));
	}


	/**
	 *  Registers or unregisters logging for the selected event.
	 */
	private boolean setLogEvent(PageContext context)
	{
		boolean result;
		int i;
		VariableBinding param = new VariableBinding();
		IFlexEventDescriptor event_descriptor = null;

		// the 'Event' parameter is the event object id associated with the event we want to log
		String event_oid = context.getPostQueryValue(kSelectedEvent);
		if (event_oid != null)
		{
			Hashtable events = (Hashtable) context.get(FlexEventList.kOid);
			if (events != null)
			{
				event_descriptor = (IFlexEventDescriptor) events.get(event_oid);
				DEBUG.Trace("Got the event_descriptor");
			}
		}
		if (event_descriptor != null)
		{
			param.setObjectId(event_descriptor.getObjectId());
			// in this case the value of the VariableBinding does not matter
			param.setValue(new Integer(0));
		}

		// decide if we want to register or to UN-register
		String check_box = context.getPostQueryValue("Enable");
		if (check_box != null && check_box.equals("on"))
		{
			result = context.set(RegisterEventToLog.kOid, param);
			if (!result)
			{
				DEBUG.Trace("Cannot register the oid: " + event_descriptor.getObjectId().toString());
			}
		}
		else
		{
			result = context.set(UnRegisterEventToLog.kOid, param);
			if (!result)
			{
				DEBUG.Trace("Cannot UN-register the oid: " + event_descriptor.getObjectId().toString());
			}
		}
		return result;
	}
}
