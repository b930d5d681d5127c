/*
 * Checked exception type with an optional message; both constructors are package-private.
 */
package com.meldevo.m11.components.StdPowerSource;

public class TransportCommException extends Exception
{
    TransportCommException()
    {
    }

    TransportCommException(String message)
    {
        super(message);
    }
}
