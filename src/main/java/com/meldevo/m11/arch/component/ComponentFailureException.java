/*
 * Defines a checked exception for component failures that carries an optional message and an
 * integer reason code, which stays kUnknownReason unless a constructor supplies one; callers read
 * it back with getReason().
 */
package com.meldevo.m11.arch.component;

/**
 * This class is the exception which is thrown when a component failure occurs.
 */
public class ComponentFailureException extends java.lang.Exception
{
    public ComponentFailureException()
    {
    }

    public ComponentFailureException(int inReason)
    {
        theReason = inReason;
    }

    public ComponentFailureException(String inMessage)
    {
        super(inMessage);
    }

    public ComponentFailureException(String inMessage, int inReason)
    {
        super(inMessage);

        theReason = inReason;
    }

    public int
    getReason()
    {
        return theReason;
    }

    public static final int kUnknownReason = 0;
    public static final int kCommunicationsLost = 1;
    public static final int kTimeout = 2;

    /**
     * Any int given is stored as is, so values other than the three named codes are kept too.
     */
    protected int theReason = kUnknownReason;
}
