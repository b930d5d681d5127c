/*
 * Holds an executable string, the ObjectId of an event, an initial delay and a periodic interval;
 * the fields are set only by the constructor and read back through getters.
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

public class Command
{
	private String theExecutable;
	private ObjectId theEventToNotifyOn;
	private int theInitialDelay;
	private int thePeriodicInterval;

	/**
	 * Arguments are stored as given, unchecked; aPeriodicDelay becomes the periodic interval, and
	 * no time unit is fixed here.
	 */
	public Command(String anExecutable, ObjectId anEventToNotifyOn, int anInitialDelay, int aPeriodicDelay)
	{
		theExecutable = anExecutable;
		theEventToNotifyOn = anEventToNotifyOn;
		theInitialDelay = anInitialDelay;
		thePeriodicInterval = aPeriodicDelay;
	}

	/**
	 * @return the theExecutable
	 */
	public String getExecutable()
	{
		return theExecutable;
	}

	/**
	 * @return the theEventToNotifyOn
	 */
	public ObjectId getEventToNotifyOn()
	{
		return theEventToNotifyOn;
	}

	/**
	 * @return the thePeriodicInterval
	 */
	public int getPeriodicInterval()
	{
		return thePeriodicInterval;
	}

	/**
	 * @return the theInitialDelay
	 */
	public int getInitialDelay()
	{
		return theInitialDelay;
	}

}
