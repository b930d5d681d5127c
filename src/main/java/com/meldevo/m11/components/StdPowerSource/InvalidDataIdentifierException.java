package com.meldevo.m11.components.StdPowerSource;

/**
 * Checked exception with an optional message.
 */
public class InvalidDataIdentifierException extends Exception
{
    /**
     * Constructor
     */
    public InvalidDataIdentifierException()
    {
        super();
    }
    /**
     *  Constructor with string describing the Exception
     *
     * @param s The String to be shown as a description of the exception.
     */
    public InvalidDataIdentifierException( String s )
    {
        super( s );
    }
}
