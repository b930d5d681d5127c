package com.meldevo.m11.arch.datasource;

import com.meldevo.m11.arch.CommunicationException;

import java.io.Serializable;

/**
 * This class acts as the return value associated with a SET operation on data
 * objects. It acts as the container for extended information and the status
 * flag for the SET operation.
 */
public class SetResult implements IResult
{
    public SetResult()
    {
    }

    public synchronized Serializable getExtendedInfo()
    {
        return theExtendedInfo;
    }

    public synchronized boolean isDone()
    {
        return theDoneFlag;
    }

    public synchronized void setSuccessful(boolean successful)
    {
        theSuccessFlag = successful;
        theDoneFlag = true;
        notifyAll();
    }

    /**
     * The extended info is stored before completion is signalled, so waiters see it.
     */
    public synchronized void setSuccessful(boolean successful, Serializable success)
    {
        theExtendedInfo = success;

        setSuccessful(successful);
    }

    public synchronized boolean
    wasSuccessful() throws CommunicationException
    {
        boolean theResult = false;

        try
        {
            // Blocks until either setSuccessful overload runs; loops against spurious wakeups.
            while (theDoneFlag == false)
            {
                wait();
            }

            theResult = theSuccessFlag;
        }
        catch (InterruptedException anException)
        {
            // An interrupt is reported as a communication failure with code 2.
            throw new CommunicationException(2);
        }

        return theResult;
    }

    private boolean theDoneFlag = false;
    private boolean theSuccessFlag = false;

    private Serializable theExtendedInfo = null;
}
