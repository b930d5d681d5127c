package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.omaha.OmahaEventWizardPage;
import com.meldevo.m11.components.http.omaha.OmahaStdPages;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;

/**
 *  Configures a shutdown trigger for a selected event.
 */
public class CfgShutdown extends M11Servlet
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
		if (setShutdown(context))
			context.writeHTML(new OmahaEventWizardPage());
		else
			// you can not set the module !?!
			context.writeHTML(OmahaStdPages.GetProblemReport("Cannot set logging"));
	}


	/**
	 * Adds or removes a shutdown trigger for a given event using ds.services.shutdownGroup
	 */
	private boolean setShutdown(PageContext context)
	{
		boolean result;
		int i;
		VariableBinding bp = new VariableBinding();
		VariableBinding param = new VariableBinding();
		IFlexEventDescriptor event_descriptor = null;
		Hashtable events = null;
		String check_box = null;

		// obtain selected event oid
		String event_oid = context.getPostQueryValue(kSelectedEvent);
		if (event_oid != null)
		{
			events = (Hashtable) context.get(FlexEventList.kOid);
			if (events != null) event_descriptor = (IFlexEventDescriptor) events.get(event_oid);
		}

		if (event_descriptor != null)
		{
			// get the form data
			String delay_str = context.getPostQueryValue("Delay");
			// decide if we want to register or to UN-register
			check_box = context.getPostQueryValue("Enable");

			param.setObjectId(event_descriptor.getObjectId());


			Integer delay;
			try
			{
				delay = new Integer(delay_str);
			}
			catch (NumberFormatException e)
			{
				delay = new Integer(300);
				// set the field with the incorrect value
				context.setValue("DelayError", delay_str);
			}
			param.setValue(delay);
		}


		if (check_box != null && check_box.equals("on"))
		{
			result = context.set(AddShutdownTrigger.kOid, param);
		}
		else
		{
			result = context.set(RemoveShutdownTrigger.kOid, param);
		}
		return result;
	}
}
