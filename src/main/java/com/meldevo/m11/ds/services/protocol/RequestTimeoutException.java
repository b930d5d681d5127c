package com.meldevo.m11.ds.services.protocol;

/**
 * This exception is used for timeouts.
 */
public class RequestTimeoutException extends Exception
{
    /**
     * This is a checked exception, so callers must catch or declare it. This constructor sets no
     * message.
     */
    public RequestTimeoutException()
    {
    }

    public RequestTimeoutException(String aStringParam)
    {
        super(aStringParam);

    }
}
