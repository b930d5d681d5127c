package com.meldevo.m11.components.Notifier;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a group notification thread used by the broadcaster.
 * An instance of this class can be configured to broadcast to all recipients or a specific list
 * or recipients. In addition, this class is designed to support both periodic and non-periodic
 * (one-shot) broadcasts.
 */

public class DelayedBroadcaster extends Thread
{
    /** log4J Logger for this class */
    private static final Logger LOGGER =
        LogManager.getLogger(DelayedBroadcaster.class);

    /** The number of milliseconds in one second. */
    private static final int kSecondsToMilliSecondsConversion = 1000;

    /** XREF:Identification_and_registry Component name */
    private static final String kComponentName = "DelayedBroadcaster";

    /** The field separator character. */
    private static final String kFieldSeparator = " ";

    /** The value placed in the to_all_or_specific field when notifications are broadcast to all
        users. */
    private static final String kAllRecipients = "ALL";

    /** The value placed in the to_all_or_specific field when notifications are broadcast to a
        specific list of users. */
    private static final String kSpecificRecipients = "SPECIFIC";

    /** The name of the producing application, used by the executables */
    private String theApplicationName = null;

    /** Flag indicating whether or not this broadcaster is running. */
    private boolean theBroadcastIsEnabled = true;

    /** Indicates whether to broadcast this notification to all recipients. */
    private boolean theNotifyAllUsers = true;

    /** A vector of Recipients used only if notifications to specific recipients must be
        broadcast. This member variable will be null if theNotifyAllUsers is set to true. */
    private Vector theRecipients = null;

    /** The number of seconds to delay before broadcasting the message. */
    private int theDelayTime = 0;

    /** The Event which caused creation of the DelayedBroadcaster. */
    private Event theEvent;

    /** The name of the executable to which this thread's broadcasts will be emitted. */
    private String theExecutable = null;

    /** The workstations' Locale. This is used by the formatter object. It is shared by all
        instances; the first constructor call sets it unless it has already been set, and
        setLocale() replaces it. */
    private static Locale theLocale = null;

    /** The frequency, in seconds, at which notifications will be sent out. If this attribute is set
        to 0, notifications will be sent out once. */
    private int thePeriodicInterval = 0;

    /** The rules object to be used when we decide whether to send the notification or not */
    private NotifierRules theNotifierRules;

    /**
     * This constructor is used when the notification is to be broadcast to all users.
     *
     * @param applicationName   Supplies the name of the producing application.
     * @param executableName    Supplies the executable to be used to emit the msg
     *                          broadcast.
     * @param delayedBroadcast  Supplies the number of seconds of inactivity after which the
     *                          message is broadcast.
     * @param periodicBroadcast Indicates how often the notifications report should be
     *                          sent to all recipients.
     * @param theEvent          Supplies the event which caused this notification to be sent
     * @param locale            Supplies the locale to use for formatting the event.
     * @param rules             Supplies a reference to the rules object (global rules to take
     *                          precedence over local setting)
     */
    public DelayedBroadcaster(String applicationName, String executableName, int delayedBroadcast,
                          int periodicBroadcast, Event theEvent, Locale locale,
                              NotifierRules rules) {
        super();

        theExecutable = executableName;
        this.theEvent = theEvent;
        theDelayTime = delayedBroadcast;
        thePeriodicInterval = periodicBroadcast;
        // The name is wrapped in double quotes so it reaches the executable as one quoted
        // argument; the quotes are part of the string, so "Ops" becomes a nine-character value
        // including both quote marks.
        theApplicationName = "\"" +  applicationName + "\"";
        // theLocale is static and shared by all instances, so only the first constructor to run
        // while it is null sets it; a later locale argument is ignored unless setLocale() is
        // called.
        if (theLocale == null) {
            theLocale = locale;
        }

        theNotifyAllUsers = true;
        theNotifierRules = rules;
    }

    /**
     * This constructor is used when the notification is to be broadcast to a specific list of
     * recipients. The periodic interval is taken from the first recipient.
     *
     * @param applicationName Supplies the name of the producing application.
     * @param executableName  Supplies the executable to be used to emit the msg
     *                        broadcast.
     * @param delayedBroadcast Supplies the number of seconds of inactivity after which the message
     *                         is broadcast.
     * @param theEvent        Supplies the event which caused this notification to be sent
     * @param recipients      Supplies the recipients for this notification
     * @param rules           Supplies a reference to the rules object (global rules to take
     *                        precedence over local setting)
     */
    public DelayedBroadcaster(String applicationName, String executableName, int delayedBroadcast,
                              Event theEvent, Vector recipients, NotifierRules rules) {
        super();

        theExecutable = executableName;
        this.theEvent = theEvent;
        theDelayTime = delayedBroadcast;
        theApplicationName = "\"" +  applicationName + "\"";

        theRecipients = recipients;
        // Only the first recipient's interval is used for the whole list, so an empty vector
        // throws NoSuchElementException here and a null vector throws NullPointerException.
        thePeriodicInterval = ((Recipient) theRecipients.firstElement()).getPeriodicInterval();

        theNotifyAllUsers = false;
        // This constructor takes no locale, so it falls back to the JVM default, and only when no
        // instance or setLocale() has set one yet.
        if (theLocale == null) {
            theLocale = Locale.getDefault();
        }

        theNotifierRules = rules;
    }

    /**
     * This is the thread's entry point. This method always executes
     * the same way: Wait for some period of time and then  broadcast the report. You can stop it
     * by having the caller cancel_broadcast  this broadcaster, or killing the thread.
     */
    public void run ()
    {
        // Initially, go to sleep
        try {
            // The delay is in seconds and converted to milliseconds; 5 seconds gives 5000 ms. A
            // negative delay makes sleep() throw IllegalArgumentException, which the
            // InterruptedException handler does not catch.
            sleep (theDelayTime * kSecondsToMilliSecondsConversion);

            // We have been asked to do periodic broadcasts
            if (thePeriodicInterval > 0) {
                // The int product overflows once the interval exceeds about 2,147,483 seconds,
                // which can yield a negative sleep value.
                int milliseconds = thePeriodicInterval * kSecondsToMilliSecondsConversion;
                // The flag is read on every pass, so cancelBroadcast() only takes effect after the
                // current sleep ends; interrupting the thread ends it at once through the catch
                // below.
                while (isBroadcastEnabled() == true) {
                    broadcast_message();
                    sleep (milliseconds);
                }
            }

            // We have been asked for one-shot broadcasts..
            else {
                // A broadcaster cancelled during its initial delay sends nothing.
                if (isBroadcastEnabled() == true) {
                    broadcast_message();
                }
            }
        }
        catch (InterruptedException ieException) {
            // Do nothing. Just go away.
        }
    }

    /**
     * This method causes this broadcaster to just silently stop sending broadcasts. This method
     * just  calls disableBroadcast().
     */
    public void cancelBroadcast()
    {
        disableBroadcast();
    }

    /**
     * This method returns the ID of the event which caused this thread to be created. This is a
     * utility method for the Broadcaster to use to manage a collection of threads stored in a
     * vector.
     *
     * @return The trigger ID that may be associated with this broadcaster.
     */
    public ObjectId getTriggerId()
    {
        return theEvent.getObjectId();
    }

    /**
     * This method causes this broadcaster to just silently stop sending broadcasts.
     */
    private synchronized void disableBroadcast()
    {
        theBroadcastIsEnabled = false;
    }

    /**
     * This method returns false if this broadcaster has been cancelled, true otherwise.
     *
     * @return false if this broadcaster has been cancelled, true if it is enabled.
     */
    private synchronized boolean isBroadcastEnabled()
    {
        return theBroadcastIsEnabled;
    }

    /**
     * This method uses the Formatter object to format an event to the system's locale.
     * It then calls the broadcast executable, supplying the formatted event.
     */
    private void broadcast_message()
    {
        // The rules may suppress this event; a suppressed pass still counts as a period, so a
        // periodic loop tries again after the next interval.
        if (theNotifierRules.okToNotify(theEvent)) {
            // Ok to notify, so make me last notified
            theNotifierRules.notificationOccurred(theEvent.getObjectId());

            // The event's formatter and the shared locale produce the message text, so a
            // setLocale() call between periods changes the language of later broadcasts.
            IFormatter lFormatter = theEvent.getFormatter();
            try {
                List createProcessList = new ArrayList();
                createProcessList.add(theExecutable);
                // The argument order is executable, message, application name, ALL or SPECIFIC,
                // then one argument per recipient address; the executable relies on this order.
                createProcessList.add("\"" + lFormatter.format(theEvent, theLocale) + "\"");
                createProcessList.add(theApplicationName);

                // If we are configured to broadcast to everyone, set the last argument to
                // kAll, else pass kSpecific and the list of recipients
                if (theNotifyAllUsers) {
                    createProcessList.add("\"" + kAllRecipients + "\"");
                }
                else {
                    createProcessList.add("\"" + kSpecificRecipients + "\"");
                    // The recipient vector is iterated without a lock, so changes made to it by
                    // other code while this runs can raise ConcurrentModificationException, which
                    // the general handler below logs.
                    Enumeration
                        e = theRecipients.elements();
                    while (e.hasMoreElements()) {
                        createProcessList.add(("\"" + ((Recipient) e.nextElement()).getAddress()
                                + "\""));
                    }
                }
                LOGGER.debug(createProcessList);
                try {
                    ProcessBuilder pb = new ProcessBuilder(createProcessList);
                    LOGGER.debug("Notifier command: {}", theExecutable);
                    // The process is started but never waited for, so its exit status and output
                    // are not checked and a failing executable goes unnoticed here.
                    pb.start();
                }
                catch (Exception anException) {
                    // Launch failures are logged at debug level only, and the periodic loop keeps
                    // running.
                    LOGGER.debug("Could not launch notifier executable", anException);
                }
            }

            catch (FormatterException aFormatterException) {
                LOGGER.debug("Format Exception for event: (event): {}", theEvent,
                             aFormatterException);
            }
            catch (UnsupportedLocaleException anUnsupportedLocaleException) {
                LOGGER.debug("Unsupported locale {} for event: (event): {}", theLocale, theEvent,
                             anUnsupportedLocaleException);
            }
            catch (Exception anUnknownException) {
                LOGGER.debug("General exception:", anUnknownException);
            }
        } // end if
    }

    /**
     * @param aLocale Sets the user's locale of the workstation the on
     * which  this component is running
     */
    public static void setLocale(Locale aLocale)
    {
        // This replaces the locale for every instance, including broadcasters that are already
        // running.
        theLocale = aLocale;
    }
}
