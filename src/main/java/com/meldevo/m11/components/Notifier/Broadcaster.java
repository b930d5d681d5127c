package com.meldevo.m11.components.Notifier;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The Broadcaster class is the main controller to send notification
 * messages to configured recipients. This class is a trigger consumer
 * which means that triggers from detected events will cause
 * the Broadcaster to send a notification message to the appropriate recipients.
 * The Broadcaster will also cancel notification delivery upon receiving 
 * a triggerCancel from a trigger producing class.
 *
 */
@SuppressWarnings("unchecked")
public class Broadcaster implements ITriggerConsumer {
  // The ALL_RECIPIENTS string is a special addressName that represents
  // all the recipients at the server in their subscription XML.
  private final static String kAllRecipients =
    new ObjectId(AllRecipients.kOid).toString();

  // List of Delayed Broadcaster objects that are presently operational to send
  // messages to recipients based on the timer.
  private Vector theDelayedBroadcasters;

  // Application name used in error messages
  private String  theApplicationName;

  //  Command to execute to send the notification out.
  private String  theExecutable;

  // Contains the state information for all the events that we care about
  // broadcasting such as last time it was broadcast, what were the timers, etc
  private NotifierRules theNotifierRules;

  // Contains a Hashtable of recipient address names per event.
  // Each object name has a Vector of addresses that associated with them
  private Hashtable theRecipients;

  /** Public constructor for the Broadcaster class
  *
  *  @param applicationName - String used in error messages. Generally it is
  *                           the application name.
  *  @param executable - Shell command or executable name that will be launched
  *                      when the timers are triggered.
  *  @param notifierRules - State information for all the events that we care about
  *                         broadcasting some of the state information is last time
  *                         broadcasted, timers, etc.
  */
  public Broadcaster(String applicationName,
                     String executable,
                     NotifierRules notifierRules) {
    theApplicationName = applicationName;
    theExecutable = executable;
    theDelayedBroadcasters = new Vector();
    theRecipients = new Hashtable();
    theNotifierRules = notifierRules;
  }

  /** Public method called to trigger the broadcasting.
   *  This call may be immediate or wait based on the configuration as 
   *  specified by the passed parameter (delay). The NotifierRules are
   *  told that the event occurred.
  *
  *  @param event - The event that occurred, used as the key to read the
  *          list of recipients.
  *  @param delay - Number of seconds until the broadcaster triggers
  *                 the a broadcast msg to the recipient(s).
  */
  public void triggerOccurred(Event event, int delay) {
    // The rules are told of the event before any broadcaster is created, so okToNotify in the
    // broadcaster threads sees this occurrence.
    theNotifierRules.eventOccurred(event.getObjectId());
    broadcastNow(event, delay);
  }

  /** Public method used to cancel a broadcast
   *  @param event - The event that occurred, used as the key to read the
  *          list of recipients.
   */
  public synchronized void triggerCanceled(Event event) {
    // Cancellation only disables and interrupts broadcasters already running; a later trigger for
    // the same event starts new ones.
    cancelBroadcast(event.getObjectId());
  }

  /** Adds a recipient to the list of recipients
   *
   * @param message - should contain a Recipient out of the
   *        messagebroadcastgroup component
   */
  public void addRecipient(Recipient message) throws NullPointerException {

    if(message == null)
      throw new NullPointerException();

    // The key is the string form of the event ObjectId, the same form broadcastNow and
    // getRecipients look up.
    String event = message.getEventToNotifyOn().toString();

    //  First clean up via delete and then re-add in order to avoid duplicates
    removeRecipient(message);
    //Get the list of messages for this event
    Vector eventsList =
      (Vector)theRecipients.get(event.toString());
    //  Create one if one did not exist
    if (eventsList == null) {
      // A new list is only created for an event seen for the first time; afterwards the existing
      // list is changed in place.
      eventsList = new Vector();
    }
    //  Add the new message to the list for this event
    eventsList.addElement(message);

    //  Store the new list of recipients for this event
    theRecipients.put(event.toString(), eventsList);
  }

  /** Removes the Message recipient from the list.
   *  @param message - should contain a Recipient out of the messagebroadcastgroup 
 *                   component will be removed only if the address is clearly
 *                   equals using the operator .equals.
   */
  public void removeRecipient(Recipient message) {
    //  Verify that the passed information is good
    if (message == null) {
      throw new NullPointerException();
    }
    //  Perform comparison lookup to determine which to remove and then remove it
    removeASingleRecipient(message);
  }

  /** Gets the list of recipients for the selected event
   *
   *  @param eventId - Contains the objectId to look up the list of recipients
   *
   *  @return List of recipients for that event
   */
  public Vector getRecipients(ObjectId eventId) {
    // Returns the live list, not a copy, or null when no recipient was ever added for this event.
    return (Vector)theRecipients.get(eventId.toString());
  }

  /** Gets the Hashtable of all the recipients. Returns a clone of the
 *  theRecipients hashtable.
   *
   *  @return Lists of recipients keyed by event
   */
  public Hashtable getAllRecipients() {
    // The clone is shallow: the recipient lists inside are the same Vectors the broadcaster keeps
    // changing.
    return (Hashtable)theRecipients.clone();
  }

  /** Cancels the broadcast group for a particular event
   *
   *  @param eventId - Event to cancel the broadcast group
   */
  public void cancelBroadcast(ObjectId eventId) {
    // Finished broadcasters are never removed from theDelayedBroadcasters, so this loop also
    // visits threads that have already ended.
    Enumeration vectorEntries = theDelayedBroadcasters.elements();
    while (vectorEntries.hasMoreElements())
    {
      DelayedBroadcaster delayedBroadcast =
        (DelayedBroadcaster)vectorEntries.nextElement();
      if (delayedBroadcast.getTriggerId().equals(eventId)) {
        // Disabling first makes a periodic loop stop even if the interrupt arrives while it is not
        // sleeping.
        delayedBroadcast.cancelBroadcast();
        delayedBroadcast.interrupt();
      }
    }
  }

  /** Perform the broadcast immediately
   *
   *  @param event - contains the event to lookup with the list of recipients to
   *               broadcast to
   *  @param delay - Number of seconds until the broadcaster triggers the
   *               broadcast recipient(s).
   */
  public void broadcastNow(Event event, int delay) {
    // Get the list of recipients from the event name
    Vector eventRecipients =
      (Vector)theRecipients.get(event.getObjectId().toString());
    if (eventRecipients == null) {
      return;
    }

    // The last recipient addressed to all recipients, if any
    Recipient allUsersRecipient = null;
    // Recipients that are addressed individually
    Vector theIndividualUsers = new Vector();
    // An event that has no recipient list returns above; an empty list
    // sends nothing.
    for (int i = 0 ; i < eventRecipients.size(); i++) {
      Recipient tmpRecipient = (Recipient)eventRecipients.elementAt(i);
      if (tmpRecipient.getAddress().equals(kAllRecipients)) {
        // If several recipients use the all-recipients address, only the last one's periodic
        // interval is used.
        allUsersRecipient = tmpRecipient;
      } else {
        theIndividualUsers.addElement(tmpRecipient);
      }
    }
    // Handles case for if broadcast to all recipients
    if (allUsersRecipient != null)
    {
      // Create a new DelayedBroadcaster
      DelayedBroadcaster delayedBroadcast =
        new DelayedBroadcaster(theApplicationName,
                               theExecutable,
                               delay,
                               allUsersRecipient.getPeriodicInterval(),
                               event,
                               Locale.getDefault(),
                               theNotifierRules);
      // Kick the DelayedBroadcaster off on its own to handle sending messages
      // based on the timer
      theDelayedBroadcasters.addElement(delayedBroadcast);
      // One broadcaster thread is started per call, so repeated triggers before a cancel send
      // overlapping notifications.
      delayedBroadcast.start();
    }

    // Broadcast to only specified recipients
    if (theIndividualUsers.size() > 0)
    {
      // Create new Delayed broadcaster
      DelayedBroadcaster delayedBroadcast =
        new DelayedBroadcaster(theApplicationName,
                               theExecutable,
                               delay,
                               event,
                               theIndividualUsers,
                               theNotifierRules);
      // Kick the DelayedBroadcaster off on its own to handle sending messages
      // based on the timer
      theDelayedBroadcasters.addElement(delayedBroadcast);
      // Individual recipients share one thread, which takes its periodic interval from the first
      // recipient in the list.
      delayedBroadcast.start();
    }
  }

  /** Stops the Broadcaster object from sending all messages
   */
  public void stop() {
    Enumeration elEvents = theRecipients.elements();
    while (elEvents.hasMoreElements())
    {
      Vector recipients = (Vector)elEvents.nextElement();
      // Lists whose recipients were all removed stay in the table empty
      if (recipients.isEmpty()) {
        continue;
      }
      // All recipients in a list share one event, so the first one gives the event id to cancel.
      cancelBroadcast(((Recipient)recipients.firstElement()).getEventToNotifyOn());
    }
  }

  /** Removes all Recipients for a particular eventID from the list of recipients
   *
   *  @param eventId - ObjectId where to remove the recipients list
   */
  public void removeAllRecipients(ObjectId eventId) {
    // Only the stored list is dropped; broadcasters already running for this event keep going
    // until canceled.
    theRecipients.remove(eventId.toString());
  }

  /** Removes the recipients of the same event whose address equals the
   *  address of the passed recipient
   *
   *  @param single_recipient - Recipient whose address is to be removed
   */
  public void removeASingleRecipient(Recipient single_recipient) {

    // Removal matches on address alone, within the list for the recipient's event.
    String event = single_recipient.getEventToNotifyOn().toString();

    //Get the list of messages for this event
    Vector eventsList =
      (Vector)theRecipients.get(event.toString());

    if (eventsList != null) {

    //Iterate through all the users
    Enumeration vectorEntries = eventsList.elements();
        String address = single_recipient.getAddress();
    while (vectorEntries.hasMoreElements()) {

      Recipient message = (Recipient)vectorEntries.nextElement();
      if (message.getAddress().equals(address)) {
        // Removing while enumerating a Vector can skip the element after each removed one, so
        // back-to-back duplicates may survive one pass.
        eventsList.removeElement(message);
      }
    }
    //put it back in.
    theRecipients.put(event.toString(), eventsList);
  }
  }
}
