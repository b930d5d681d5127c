/*
 * Static helpers that write and read the shutdown-starting notification registration through
 * PageContext object ids. setShutdownNotification takes the posted form values, first unregisters
 * every recipient for the ShutdownStarting event, and then, if notification is enabled, registers
 * either all recipients or one named user with the parsed interval.
 * getShutdownNotificationRecipient reads the recipient table keyed by that event's id string,
 * returns the first recipient, and stores the enabled state in the page value "notifyEnabled".
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.ListOfNotificationRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterAllRecipientsForNotification;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationHelper {
	private static final Logger logger = LogManager.getLogger(NotificationHelper.class);

	/**
	 * Does nothing but log when broadcast is unsupported, and changes nothing when the event's
	 * object id is null.
	 */
	public static void setShutdownNotification(PageContext aContext) {
		if (Utils.isBroadcastSupported()) {
			ObjectId emailId = ShutdownEvents.ShutdownStarting.getObjectId();
			AllRecipients recipients = null;
			// The interval defaults to 0 when it is absent or not numeric. For example, "abc" is
			// logged and becomes 0, while "30" becomes 30.
			int notificationIntervalInt = 0;
			if (emailId != null) {

				String notifyEnabled = aContext.getPostQueryValue("notifyEnabled");
				String notifyUser = aContext.getPostQueryValue("notifyUser");
				String singleUserName = aContext.getPostQueryValue("singleUserName");
				String notifyInterval = null;
				if (aContext.getPostQueryValue("notifyInterval") != null) {
					notifyInterval = aContext.getPostQueryValue("notifyInterval");
					try {
						notificationIntervalInt = (Integer.valueOf(notifyInterval)).intValue();
					} catch (NumberFormatException e) {
						logger.error(e);
						notificationIntervalInt = 0;
					}
				}

				// This unregisters all users if any are registered
				aContext.set(UnRegisterAllRecipientsForNotification.kOid, emailId);

				// Because every recipient was unregistered above, an absent notifyEnabled value
				// leaves no one registered, which turns notification off.
				if (notifyEnabled != null) {
					if (notifyUser != null && notifyUser.equals("notifyAllUsers")) {
						// recipients is always null here, so all-users registration always uses the
						// AllRecipients object id string.
						String allRecipients = (recipients == null ? AllRecipients.kOid.toString() : recipients
								.toString());
						Recipient recipient = new Recipient(allRecipients, emailId, 0, notificationIntervalInt);
						aContext.set(RegisterRecipientForNotification.kOid, recipient);
					} else {
						// Any notifyUser value other than "notifyAllUsers", including null,
						// registers singleUserName as it was posted.
						Recipient recipient = new Recipient(singleUserName, emailId, 0, notificationIntervalInt);
						aContext.set(RegisterRecipientForNotification.kOid, recipient);
					}
				}
			}
		} else {
			logger.debug("setNotification: Notification is not enabled");
		}
	}

	/**
	 * Retrieves the first shutdown notification recipient and stores whether shutdown notification is enabled in
	 * the page value "notifyEnabled".
	 * 
	 * @return The first shutdown notification recipient, or null if there is none
	 */
	public static Recipient getShutdownNotificationRecipient(PageContext aContext) {
		Recipient notify = null;
		Hashtable notifications = null;

		try {

			// A failure here is logged and handled as if no notifications exist, so the method
			// returns null and notifyEnabled becomes false.
			notifications = (Hashtable) aContext.get(ListOfNotificationRecipients.kOid);
		} catch (Exception e) {
			logger.error("Unable to get notifications", e);
		}

		Boolean cb = false;

		if (notifications != null) {
			logger.trace("notifications != null");
			String emailStrings = (new ObjectId(ShutdownEvents.ShutdownStarting.getObjectId())).toString();
			// Enabled is set as soon as the key exists. A key whose vector is null or empty
			// therefore yields true with a null recipient.
			if (notifications.containsKey(emailStrings)) {
				cb = true;
				Vector recipients = (Vector) notifications.get(emailStrings);
				if (recipients != null && recipients.size() > 0) {
					notify = (Recipient) recipients.firstElement();
				}
			}
		}

		aContext.setValue("notifyEnabled", cb);
		return notify;
	}
}
