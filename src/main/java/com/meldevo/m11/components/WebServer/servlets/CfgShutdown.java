package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaEventWizardPage;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;

/**
 * This class accepts the web data for Shutdown Group and
 * initiates change tasks to cause the update in Registry.
 * 
 */
public class CfgShutdown extends M11Servlet {
	private static final String kSelectedEvent = "Event";

	protected void init(PageContext context) throws ServletException {
	}

	protected void doGet(PageContext context) throws ServletException,
			IOException {
	}

	//	Note, this method is just like the one in CfgNotifyUsers.
	// Oh, yea, and CfgRunCommandFile.
	protected void doPost(PageContext context) throws ServletException,
			IOException {
		if (setShutdown(context)) {
			context.writeHTML(new OmahaEventWizardPage(ServiceManager.getInstance()));
		} else {
			context.writeHTML(OmahaStdPages.getProblemReport(context, "Cannot set logging", ServiceManager.getInstance()));
		}
	}

	/**
	 * Get trigger and delay time from web page and perform
	 * change tasks that correspond to the user selections in
	 * Shutdown Group.
	 */
	private boolean setShutdown(PageContext context) {
		String tmp = null;
		int delay = 0;
		VariableBinding vb = new VariableBinding();
		VariableBinding delayChangeTask = new VariableBinding();
		VariableBinding triggerTarget = null;
		String eventDelay = null;
		String enStr = null;
		IFlexEventDescriptor event = null;

		// get the event that unique identifies the trigger
		String selectedEvent = context.getPostQueryValue(kSelectedEvent);

		// get the locator for that selected event, 
		// this unique identifies the trigger.
		if (selectedEvent != null) {
			Hashtable eventList =
				(Hashtable)context.get(FlexEventList.kOid);
			if (eventList != null) {
				event = (IFlexEventDescriptor)eventList.get(selectedEvent);
			}
		}

		if (event != null) {

			// get the delay fields,
			// make sure that they are within the correct range.
			eventDelay = context.getPostQueryValue("Delay");

			// get the enable/disable flag. 
			enStr = context.getPostQueryValue("Enable");

			// setup the parameters for the delay change task.
			vb.setObjectId(event.getObjectId());
			try {
				Integer tmpValue = new Integer(eventDelay);
				if (tmpValue.intValue() < 0) {
					eventDelay = "0";
					context.setValue("DelayError", eventDelay);
				} else if (
					tmpValue.intValue() > 2147483) {
					eventDelay =
						(new Integer(2147483))
							.toString();
					context.setValue("DelayError", eventDelay);
				}
				vb.setValue(new Integer(eventDelay));
			} catch (NumberFormatException e) {
				// if there is an error, make the delay 5 minutes
				vb.setValue(new Integer(5 * 60));
				context.setValue("DelayError", eventDelay);
			}
		}
		if (enStr != null && enStr.equals("on")) {
			return context.set(AddShutdownTrigger.kOid, vb);
		} else {
			return context.set(RemoveShutdownTrigger.kOid, vb);
		}
	}

}
