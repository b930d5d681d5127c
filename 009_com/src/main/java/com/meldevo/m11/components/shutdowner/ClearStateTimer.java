package com.meldevo.m11.components.Shutdowner;

import org.apache.log4j.Logger;

/**
 * This thread, once started, will hold the shutdownstate for some time frame, then clear the shutdownstate.
 */
public class ClearStateTimer extends Thread {
	private static final Logger logger = Logger.getLogger(ClearStateTimer.class);

	private ShutdownState theState;
	// number of seconds to hold the shutdown state in place
	private int theDelayTime;
	
	/**
	 * @param theState
	 * @param delayTime  (in seconds)
	 */
	ClearStateTimer(ShutdownState theState, int delayTime)
	{
		this.theState = theState;
		this.theDelayTime = delayTime;
	}

	@Override
	public void run()
	{
		// The point here is to wait for delayTime seconds then clear the final shutdown state.
		logger.info("clear final shutdown "+theDelayTime);
		try {
			// Seconds to milliseconds, e.g. 5 gives 5000; an interrupt only ends the wait early,
			// the state is still cleared.
			sleep(1000*theDelayTime);
		}
		catch (Exception ignore) {};
		// Final shutdown is cleared before in-progress, so both flags end up false once the delay
		// has passed.
		theState.clearFinalShutdown();
		theState.clearShutdownInProgress();
		logger.info("clear final shutdown exit");
	}
	
}
