package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.util.Locale;

/**
 * An event notification target: an address, the event that triggers it, an initial delay and a
 * resend interval. The fields are set only in the constructors and there are no setters.
 */
public class Recipient implements Serializable
{
	/**
	 * Constructs a Recipient instance.
	 * @param anAddress the address of the recipient
	 * @param anEventToNotifyOn the event that the recipient should be notified on
	 * @param anInitialDelay the delay after an event happens that the message should be sent. Set to zero for no delay.
	 * @param aPeriodicDelay the interval in seconds on which to resend the email
	 */
	public Recipient(String anAddress, ObjectId anEventToNotifyOn, int anInitialDelay, int aPeriodicDelay)
	{
		theAddress = anAddress;
		theEventToNotifyOn = anEventToNotifyOn;
		theInitialDelay = anInitialDelay;
		// The locale is captured from the JVM default when the object is built, so later changes
		// to the default do not affect this recipient.
		theLocale = Locale.getDefault();
		thePeriodicInterval = aPeriodicDelay;
	}
	/**
	 * Constructs a Recipient instance.
	 * @param anAddress the address of the recipient
	 * @param anEventToNotifyOn the event that the recipient should be notified on
	 * @param anInitialDelay the delay after an event happens that the message should be sent. Set to zero for no delay.
	 * @param aPeriodicDelay the interval in seconds on which to resend the email
	 * @param aLocale the locale to use for the recipient
	 */
	public Recipient(String anAddress, ObjectId anEventToNotifyOn, int anInitialDelay, int aPeriodicDelay, Locale aLocale)
	{
		theAddress = anAddress;
		theEventToNotifyOn = anEventToNotifyOn;
		theInitialDelay = anInitialDelay;
		theLocale = aLocale;
		thePeriodicInterval = aPeriodicDelay;
	}
	/**
	 * gets the address of the recipient
	 * @return the address
	 */
	public String getAddress()
	{
		return theAddress;
	}
	/**
	 *  the event that the recipient should be notified on
	 * @return the ObjectID of the event
	 */
	public ObjectId getEventToNotifyOn()
	{
		return theEventToNotifyOn;
	}
	/**
	 * get the locale that the recipient is running
	 * @return the locale for the recipient
	 */
	public Locale getLocale()
	{
		return theLocale;
	}
	/**
	 * Gets the aPeriodicInterval in seconds on which to resend the email
	 * @return the aPeriodicInterval
	 */
	public int getPeriodicInterval()
	{
		return thePeriodicInterval;
	}
	/**
	 * Get the delay after an event happens that the message should be sent. A Value of zero means no delay.
	 * @return the delay in seconds after the triggering event that the email should be sent
	 */
	public int getInitialDelay()
	{
		return theInitialDelay;
	}
	/*
	 * The address of the recipient
	 */
	private String theAddress;
	/*
	 * The event which the recipient will be notified upon
	 */
	private ObjectId theEventToNotifyOn;
	/*
	 * The locale of the recipient 
	 */
	private Locale theLocale;
	/*
	 * The aPeriodicInterval in seconds on which the email should be resent
	 */
	private int thePeriodicInterval;
	/*
	 *  theInitialDelay The delay after an event happens that the message should be sent. Set to zero for no delay.
	 */
	private int theInitialDelay;
}
