package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.debug.M11Debug;

public class PowerSourceThread extends Thread {

    private IPowerSourceThreadable theThreadable;

    private long theUpdateDelay;

	// Constructor
	/**
		 * Constructor for the Threadable class, the class that will be updated periodically.
		 *
		 * @parameter theThreadableObject
		 * @parameter theSleepTime
		 * @parameter theThreadName
		 */
	public PowerSourceThread(IPowerSourceThreadable theThreadableObject, long theSleepTime, String theThreadName) {
		// Show enter/exit of method if debugging
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}

		// Initialize the member variables.
		theThreadable = theThreadableObject;
		theUpdateDelay = theSleepTime;
		// Give the thread a name for clarity in debugging
		setName(theThreadName);

		// Show enter/exit of method if debugging
		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	// Instance Methods
	/**
		 * This overriden run() method will call threadEntry() on theThreadable in a loop. After the threadable call, the
		 * thread will sleep for the given timed.
		 *
		 * @see java.lang.Runnable#run()
		 */
	public void run() {
		// Show enter/exit of method if debugging
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}

		// Primary loop
		while (!isInterrupted()) {
			// Make the given call and sleep.
			try {
				theThreadable.threadEntry();
				// Check after each object call to see if we have been interrupted
				if (!isInterrupted()) {
					sleep(theUpdateDelay);
				}
			} catch (InterruptedException theException) {
				break;
			}
		}

		// Make sure the object doesn't hang around
		theThreadable = null;
		// Show enter/exit of method if debugging
		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

}
