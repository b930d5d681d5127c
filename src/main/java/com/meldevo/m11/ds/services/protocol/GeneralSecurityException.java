package com.meldevo.m11.ds.services.protocol;

/**
 * This exception is a catchall exception for security failures.
 */
public class GeneralSecurityException extends Exception
{
    /**
     * This is a checked exception, so callers must catch or declare it. This constructor sets no
     * message.
     */
    public GeneralSecurityException()
    {
    }

    public GeneralSecurityException(String aStringParam)
    {
        super(aStringParam);

    }
}
