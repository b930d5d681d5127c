package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaEventWizardPage;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;

/**
 * The class CfgRunCommandFile responds to a user's submit
 * action with a CfgRunCommandFile form and generates the
 * response page.
 *
 * The action that takes place is to register or unregister
 * a command file to be executed when the selected event occurs.
 */

public class CfgRunCommandFile extends M11Servlet {
	private static final String kSelectedEvent = "Event";
	// upper bound for the delay and interval values
	private static final int kMaximumDelay = 2147483;

	protected void init(PageContext context) throws ServletException {
	}

	protected void doGet(PageContext context) throws ServletException,
			IOException {
	}

	//	Note, this method is just like the one in CfgNotifyUsers.
	protected void doPost(PageContext context) throws ServletException,
			IOException {
		if (setRunCommandFile(context)) {
			context.writeHTML(new OmahaEventWizardPage(ServiceManager.getInstance()));
		} else {
			context.writeHTML(OmahaStdPages.getProblemReport(context, "Cannot set logging", ServiceManager.getInstance()));
		}
	}

	protected boolean setRunCommandFile(PageContext context) {
		boolean result = false;
		IFlexEventDescriptor event = null;
		Hashtable eventList = new Hashtable();

		// get the event to run the command for
		String selectedEvent = context.getPostQueryValue(kSelectedEvent);

		// get the locator for selected event
		if (selectedEvent != null) {
			eventList = (Hashtable)context.get(FlexEventList.kOid);
			if (eventList != null) {
				event = (IFlexEventDescriptor)eventList.get(selectedEvent);
			}
		}
		if (event != null) {

			// get the enable/disable flag. 
			String enStr = context.getPostQueryValue("Enable");

			// get the delay fields,
			// make sure that they are within the correct range.
			int delay = 0;
			String eventDelay = context.getPostQueryValue("Delay");
			try {
				delay = (Integer.valueOf(eventDelay)).intValue();
				if (delay < 0) {
					delay = 0;
				} else if (delay > kMaximumDelay) {
					delay = kMaximumDelay;
				}
			} catch (NumberFormatException e) {
				// do nothing
			}

			// get the run command interval fields,
			// make sure that they are within the correct range.
			int mInterval = 0;
			String eventMsgInterval = context.getPostQueryValue("Interval");
			try {
				mInterval = (Integer.valueOf(eventMsgInterval)).intValue();
				if (mInterval < 0) {
					mInterval = 0;
				} else if (mInterval > kMaximumDelay) {
					mInterval = kMaximumDelay;
				}
			} catch (NumberFormatException e) {
				// do nothing
			}

			// get the filename field,

			String fileName = context.getPostQueryValue("Command");

			ObjectId oid;
			if (enStr != null
				&& enStr.equalsIgnoreCase("on")
				&& fileName != null
				&& fileName.length() > 0) {
				// enable the run command in file, 
				oid = RegisterCommandToExecute.kOid;
			} else {
				// disable it when the enable field is not checked or no file is given.
				oid = UnRegisterCommandToExecute.kOid;
			}

			CommandFile command =
				new CommandFile(fileName, event.getObjectId(), delay, mInterval);
			result = context.set(oid, command);
			if (result) {
				if (M11Debug.Development)
					M11Debug.log("Set run command file for: " + event.getObjectId().toString());
			} else {
				if (M11Debug.Development)
					M11Debug.log("Cannot set run command file for: " + event.getObjectId().toString());
			}

		}
		return result;
	}
}
