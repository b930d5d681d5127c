package com.valbeza.io;

/**
 * The installer's error log, errors.log, shared by all its classes.
 */
public class ErrorLog extends Log
{
    private static ErrorLog errorLog;

    private ErrorLog()
    {
        super("errors");
    }

    /**
     * Synchronized so that concurrent first calls create one log, which all callers then share.
     */
    public static synchronized Log getLog()
    {
        if (errorLog == null) {
            errorLog = new ErrorLog();
        }
        return errorLog;
    }
}
