/*
 * Checked exception for transport communication failures, carrying an optional message and cause
 * through the four standard Exception constructors.
 */
package com.meldevo.m11.components.stdpowersource;

public class TransportCommException extends Exception
{
    private static final long serialVersionUID = -7278195525395610883L;

    public TransportCommException()
    {
        super();
    }
    public TransportCommException( String message )
    {
        super( message );
    }
    public TransportCommException( String message, Throwable cause )
    {
        super( message, cause );
    }
    public TransportCommException( Throwable cause )
    {
        super( cause );
    }
}
