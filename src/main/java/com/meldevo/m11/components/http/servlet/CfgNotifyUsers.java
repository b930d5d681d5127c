/*
 * Handles the event wizard's notification form by looking up the posted event in the event table
 * held by the page context. It then clears every notification recipient for that event and, when
 * Enable is checked, registers one recipient with the posted delay and interval. doPost shows the
 * wizard page again on success, or a problem report otherwise.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.omaha.OmahaEventWizardPage;
import com.meldevo.m11.components.http.omaha.OmahaStdPages;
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
 *  Configures which users are notified for a selected event.
 */
public class CfgNotifyUsers extends M11Servlet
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
		if (setNotification(context))
			context.writeHTML(new OmahaEventWizardPage());
		else
			// you can not set the module !?!
			context.writeHTML(OmahaStdPages.GetProblemReport("Cannot set logging"));
	}


	/**
	 *  Register event and notification strategy
	 */
	private boolean setNotification(PageContext context)
	{
		// Stays false when no event is posted or it is not in the table, so doPost shows the
		// problem report.
		boolean result = false;
		IFlexEventDescriptor event_descriptor = null;
		Hashtable events = null;

		// obtain selected event oid
		String event_oid = context.getPostQueryValue(kSelectedEvent);
		if (event_oid != null)
		{
			events = (Hashtable) context.get(FlexEventList.kOid);
			if (events != null) event_descriptor = (IFlexEventDescriptor) events.get(event_oid);
		}
		if (event_descriptor != null)
		{
			// user input
			String check_box = context.getPostQueryValue("Enable");
			String delay_str = context.getPostQueryValue("Delay");
			String notify_who = context.getPostQueryValue("Notify");
			String user = context.getPostQueryValue("User");
			String interval_str = context.getPostQueryValue("Interval");
			int delay;
			try
			{
				// Integer.valueOf throws NumberFormatException for a missing field as well as for
				// text such as "" or "5s", so each of these gives a delay of 0.
				delay = Integer.valueOf(delay_str).intValue();
			}
			catch (NumberFormatException e)
			{
				delay = 0;
			}

			int interval;
			try
			{
				// Same fallback as delay: a missing or non-numeric interval becomes 0.
				interval = Integer.valueOf(interval_str).intValue();
			}
			catch (NumberFormatException e)
			{
				interval = 0;
			}
			// clear notification for this event
			result = context.set(UnRegisterAllRecipientsForNotification.kOid, event_descriptor.getObjectId());

			// register the recipients for this event
			if (check_box != null && check_box.equals("on"))
			{
				// The clear call above runs on every post that finds the event. With Enable
				// unchecked, that call alone decides the result.
				ObjectId recipient = new ObjectId(AllRecipients.kOid);
				Recipient recipient_binding;

				// "NotifyAll" registers the AllRecipients id, in string form, as the recipient
				// name. Any other choice uses the posted User field as it is.
				if (notify_who != null && notify_who.equals("NotifyAll"))
				{
					recipient_binding = new Recipient(recipient.toString(), event_descriptor.getObjectId(), delay, interval);
				}
				else
				{
					recipient_binding = new Recipient(user, event_descriptor.getObjectId(), delay, interval);
				}
				// This overwrites the result of the clear call, so with Enable checked only the
				// registration outcome reaches doPost.
				result = context.set(RegisterRecipientForNotification.kOid, recipient_binding);
			}
		}

		return result;
	}
}
