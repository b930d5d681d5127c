/*
 * Sends logging calls to M11Debug, giving info, debug and error each a fixed severity and catching
 * any RuntimeException the log call throws, so a failed log never reaches the caller. getLogger
 * hands every caller one shared instance.
 */
package com.meldevo.lib.microlink;

import com.meldevo.m11.debug.M11Debug;

public class Logger {

    static private Logger theInstance = null;

    private Logger() {
    } // Force users of this class to use the factory

    /**
     * The class argument is ignored; the first call creates the instance and each later call
     * returns that same one.
     */
    static public Logger getLogger(@SuppressWarnings("rawtypes") Class theClass) {
        if (theInstance == null) {
            theInstance = new Logger();
        }

        return theInstance;
    }

    /**
     * Info output is gated by the verbose flag, while debug output is gated by the development
     * flag.
     */
    public boolean isInfoEnabled() {
        return M11Debug.Verbose;
    }

    public void info(String theMessage) {
        try {
            M11Debug.log(M11Debug.kSeverityInvocations, theMessage);
        }
        catch (RuntimeException e) {
        }
    }

    public boolean isDebugEnabled() {
        return M11Debug.Development;
    }

    public void debug(String theMessage) {
        try {
            M11Debug.log(M11Debug.kSeverityDevelopment, theMessage);
        }
        catch (RuntimeException e) {
        }
    }

    public void error(String theMessage) {
        try {
            M11Debug.log(M11Debug.kSeverityCritical, theMessage);
        }
        catch (RuntimeException e) {
        }
    }

    public void error(Exception theException) {
        try {
         M11Debug.log(theException);
        }
        catch (RuntimeException e) {
        }
    }

    /**
     * The exception is joined through its toString, so no stack trace is logged, and no severity
     * is passed, unlike the message-only overloads.
     */
    public void error(String theMessage, Exception theException) {
        try {
            M11Debug.log(theMessage + " Exception: " + theException);
        }
        catch (RuntimeException e) {
        }
    }

    public void error(String theMessage, Throwable theThrowable) {
        try {
            M11Debug.log(theMessage + " Exception: " + theThrowable);
        }
        catch (RuntimeException e) {
        }
    }
}
