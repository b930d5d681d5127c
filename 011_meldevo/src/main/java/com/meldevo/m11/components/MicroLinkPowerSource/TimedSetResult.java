/*
 * Holds the outcome of a set that completes on another thread. The completing thread calls
 * setSuccessful(), while a caller of wasSuccessful() blocks on this object's monitor until then or
 * until its timeout expires.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.datasource.IResult;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class TimedSetResult implements  IResult {
    private static final Logger theLogger = Logger.getLogger(TimedSetResult.class);
    /**
     * Stored as the extended info when a timed wait expires before the result is set.
     */
    public static final int kErrorTimeOut = 4;
    private boolean theDoneFlag = false;
    private boolean theSuccessFlag = false;
    private Serializable theExtendedInfo = null;


    public synchronized boolean wasSuccessful() throws CommunicationException {
        return wasSuccessful(0);
    }

    public synchronized boolean wasSuccessful(long timeoutMs) throws CommunicationException {
        try {
            if ( theLogger.isDebugEnabled() ) theLogger.debug("Waiting with a timeout of "+timeoutMs+" ms");

            // A timeout of zero waits with no limit until setSuccessful() is called.
            if ( timeoutMs == 0 ) {
                while ( theDoneFlag == false )
                    wait();
            } else {
                // Remaining time is recomputed after each wake, so spurious or early wakeups keep
                // waiting. For example, with a 500 ms timeout and a wake after 200 ms, the loop
                // waits about 300 ms more.
                long endTime = System.currentTimeMillis()+timeoutMs;
                long timeRemaining = timeoutMs;
                while ( !theDoneFlag && timeRemaining > 0) {
                    wait(timeRemaining);
                    timeRemaining = endTime - System.currentTimeMillis();
                }

                // On timeout, the result is marked done and failed with kErrorTimeOut, so isDone()
                // returns true and later callers return false at once. A later setSuccessful()
                // still overwrites these fields.
                if ( !theDoneFlag ) {
                    if ( theLogger.isDebugEnabled() ) theLogger.debug("Timed out!");

                    theDoneFlag = true;
                    theSuccessFlag = false;
                    theExtendedInfo = Integer.valueOf(kErrorTimeOut);
                }
            }
            if ( theLogger.isDebugEnabled() ) theLogger.debug("Done waiting with a value of: "+theSuccessFlag);
            return theSuccessFlag;
        } catch (InterruptedException e) {
            throw new CommunicationException( 2, e );
        }
    }

    /**
     * Setting the done flag and calling notifyAll wakes every waiting caller.
     */
    public synchronized void setSuccessful(boolean val) {
        theSuccessFlag = val;
        theDoneFlag    = true;
        notifyAll();
    }

    /**
     * The info is stored first, then the call delegates; the monitor is reentrant, so the nested
     * synchronized call does not block.
     */
    public synchronized void setSuccessful(boolean successful, Serializable extendedInfo) {
        theExtendedInfo = extendedInfo;
        setSuccessful(successful);
    }

    public synchronized boolean isDone() {
        return theDoneFlag;
    }

    public synchronized Serializable getExtendedInfo() {
        return theExtendedInfo;
    }

}
