package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.util.Locale;

/** An object representing a notification recipient.
 */
public class Recipient implements Serializable {


    /** Address of the recipient. */
    private String   theAddress;

    /** This recipient is to be notified of events of this ID.
     */
    private ObjectId theEventToNotifyOn;

    /** Locale of the recipient. This is the one gotten
     * from Locale.getDefault() unless one is given.
     */
    private Locale   theLocale;

    /** A recipient might need to sepcify what delay he is
     *  interested in for the event he is registering upon.
     */
    private int      theInitialDelay;


    /** Indicates the time interval between two consecutive notifications
     * in case they are supposed to be repeated.
     */
    private int      thePeriodicInterval;

    /**
     *
     * Creates a new notification recipient with the given locale.
     *
     */
    public Recipient(String anAddress, ObjectId anEvent, int anInitialDelay, int anInterval, Locale aLocale) {
        // The given locale is stored as is; a null here is kept and not replaced by the default.
        theAddress=anAddress;
        theEventToNotifyOn=anEvent;
        theInitialDelay=anInitialDelay;
        theLocale=aLocale;
        thePeriodicInterval=anInterval;
    }

    /**
     * Same as the constructor above, but the locale is taken from Locale.getDefault() at the
     * moment of construction.
     */
    public Recipient(String anAddress, ObjectId anEvent, int anInitialDelay, int anInterval) {
	theAddress=anAddress;
	theEventToNotifyOn=anEvent;
	theInitialDelay=anInitialDelay;
	// Read once here, so a later change of the default locale does not affect this recipient.
	theLocale=Locale.getDefault();
	thePeriodicInterval=anInterval;
}

    public String getAddress(){
        return theAddress;
    }

    public ObjectId getEventToNotifyOn() {
        return theEventToNotifyOn;
    }

    public Locale getLocale() {
        return theLocale;
    }

    /**
     * Returned unchanged from construction; no range is checked for either the interval or the
     * initial delay.
     */
    public int getPeriodicInterval() {
        return thePeriodicInterval;
    }

    public int getInitialDelay() {
        return theInitialDelay;
    }

}
