package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaEventWizardPage;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterAllRecipientsForNotification;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;

/**
 * This class accepts the Web data for Notify 
 * the user services and initiates change tasks
 * to cause the update in the registrys.
 */
public class CfgNotifyUsers extends M11Servlet {
	private static final String kSelectedEvent = "Event";
	// upper bound for the delay and interval values
	private static final int kMaximumDelay = 2147483;

	protected void init(PageContext context) throws ServletException {
	}

	protected void doGet(PageContext context) throws ServletException,
			IOException {
	}

	//	Note, this method is just like the one in CfgRunCommandFile.
	protected void doPost(PageContext context) throws ServletException,
			IOException {
		if (setNotification(context)) {
			context.writeHTML(new OmahaEventWizardPage(ServiceManager.getInstance()));
		} else {
			context.writeHTML(OmahaStdPages.getProblemReport(context, "Cannot set logging", ServiceManager.getInstance()));
		}
	}

	/**
	 * Removes every notification registration for the selected event.
	 * If notification is enabled, the recipient, delay and interval
	 * from the web page are then registered for that event.
	 */
	private boolean setNotification(PageContext context) {
		boolean result = false;
		String user;
		IFlexEventDescriptor event = null;

		// get the event to make a notification for
		String selectedEvent = context.getPostQueryValue(kSelectedEvent);

		// get the locator for selected event
		if (selectedEvent != null) {
			Hashtable eventList = (Hashtable)context.get(FlexEventList.kOid);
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
			;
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

			// get the message interval fields,
			// make sure that they are within the correct range.
			int mInterval = 0;
			;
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

			// get the user,
			String allParam = context.getPostQueryValue("Notify");
			if (allParam != null && allParam.equals("NotifyAll")) {
				user = (new ObjectId(AllRecipients.kOid)).toString();
			} else {
				user = context.getPostQueryValue("User");
			}

			// delete all existing entries for this event
			result = context.set(
				UnRegisterAllRecipientsForNotification.kOid,
				event.getObjectId());

			// enable the notification,
			// this is indicated by the enable field on the web page has been checked.
			if (enStr != null && enStr.equals("on")) {
				Recipient recipient =
					new Recipient(
						user,
						event.getObjectId(),
						delay,
						mInterval);
				result = context.set(RegisterRecipientForNotification.kOid, recipient);
			}
		}
		return result;
	}
}
