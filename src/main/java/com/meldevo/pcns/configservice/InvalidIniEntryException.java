package com.meldevo.pcns.configservice;

/**
 * Exception thrown when an invalid entry is found in the .ini file.
 */
public class InvalidIniEntryException extends Exception
{
    /**
     * Fixed serial version so that serialized instances stay compatible when the class is
     * recompiled.
     */
    private static final long serialVersionUID = -3303807248417838181L;

    public InvalidIniEntryException()
    {
        super();
    }

    public InvalidIniEntryException(String message)
    {
        super(message);
    }

    public InvalidIniEntryException(Throwable cause)
    {
        super(cause);
    }

    public InvalidIniEntryException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
