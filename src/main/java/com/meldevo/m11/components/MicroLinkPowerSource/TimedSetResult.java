/*
 * Holds a one-shot result that a waiting thread blocks on until another thread reports the outcome
 * through setSuccessful, or until a timeout marks it failed. Every method synchronizes on the
 * instance, so wait and notifyAll guard the shared done flag, success flag and extended info.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.datasource.IResult;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimedSetResult implements IResult {
	
	private static final Logger theLogger = LogManager.getLogger(TimedSetResult.class);
	
	public static final int kErrorTimeOut = 4;

	private boolean theDoneFlag = false;
	private boolean theSuccessFlag = false;
	private Serializable theExtendedInfo = null;

	public TimedSetResult() {}

	public synchronized boolean wasSuccessful() throws CommunicationException {
		// A timeout of zero means wait with no time limit.
		return wasSuccessful(0);
	}

	public synchronized boolean wasSuccessful(long aTimeout) throws CommunicationException {
		try {
			if (theLogger.isDebugEnabled()) {
				theLogger.debug("Waiting with a timeout of " + aTimeout + " ms");
			}
			if (aTimeout == 0) {
				while(!isDone()) {
					this.wait();
				}
			} else {
				long lEndTime = System.currentTimeMillis() + aTimeout;
				long lCurTimeout = aTimeout;
				while (!isDone()) {
					if (lCurTimeout > 0) {
						this.wait(lCurTimeout);
						// wait can return early, so the time left is recomputed after each wake;
						// with 1000 ms and a wake at 300 ms, the next wait is about 700 ms.
						lCurTimeout = lEndTime - System.currentTimeMillis();
					}
					else {
						break;
					}
				}
				// On timeout the result is marked done and failed, with kErrorTimeOut as its
				// extended info.
				if (!isDone()) {
					if (theLogger.isDebugEnabled()) {
						theLogger.debug("Timed out!");
					}
					theDoneFlag = true;
					theSuccessFlag = false;
					theExtendedInfo = kErrorTimeOut;
				}
			}
			if (theLogger.isDebugEnabled()) {
				theLogger.debug("Done waiting with a value of: " + theSuccessFlag);
			}
			return theSuccessFlag;
		}
		catch (InterruptedException lEx) {
			// An interrupt reaches the caller as a CommunicationException wrapping the
			// InterruptedException.
			CommunicationException lNewExp = new CommunicationException(2, lEx);
			throw lNewExp;
		}
	}

	public synchronized void setSuccessful(boolean aSuccess) {
		theSuccessFlag = aSuccess;
		theDoneFlag = true;
		this.notifyAll();
	}

	public synchronized void setSuccessful(boolean aSuccess, Serializable aExtendedInfo) {
		// The extended info is stored before setSuccessful notifies, so woken waiters can already
		// read it.
		theExtendedInfo = aExtendedInfo;
		setSuccessful(aSuccess);
	}

	public synchronized boolean isDone() {
		return theDoneFlag;
	}

	public synchronized Serializable getExtendedInfo() {
		return theExtendedInfo;
	}
}
