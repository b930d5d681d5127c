package com.meldevo.m11.arch.datasource;

import com.meldevo.m11.arch.CommunicationException;

/**
 * This class acts as the return value associated with a GET operation on data objects.
 * It acts as the container for data retrieved and the status flag for the GET operation.
 */
public class GetResult implements IResult
{
    public GetResult()
    {
    }

    /** NON-JAVADOC -- COMMENT STYLE
     * This method waits until the result is ready and returns the value
     * associated with the get operation. In the event of an error, a
     * CommunicationException is thrown.
     * private <p>
     *
     * @return Object
     */
    public synchronized Object
    getValue() throws CommunicationException
    {
        Object theResult = null;

        try
        {
            // Loops to guard against spurious wakeups; blocks until setValue or setError is
            // called.
            while (theReadyFlag == false)
            {
                wait();
            }

            if (theErrorFlag == true)
            {
                // Once setError is called, every later getValue throws, even if a value was set.
                throw new CommunicationException();
            }

            theResult = this.theResult;
        }
        catch (InterruptedException anException)
        {
            // An interrupt is reported as a communication failure with code 2, and the interrupted
            // status is not restored.
            throw new CommunicationException(2);
        }

        return theResult;
    }

    /**
     * Returns true if an error occurred during the 'get' operation.
     *
     * @return boolean
     */
    public synchronized boolean
    hasError()
    {
        return theErrorFlag;
    }

    /** NON-JAVADOC -- COMMENT STYLE
     * This method returns the state of the result. It returns true if the
     * result has been set to a value or to an error. In the event that
     * the result is not ready this method will return false.
     * private <p>
     *
     * @return boolean
     */
    public synchronized boolean
    isReady()
    {
        return theReadyFlag;
    }

    /**
     * Marks the result ready so waiting callers wake up and see the error.
     */
    public synchronized void
    setError()
    {
        theErrorFlag = true;
        theReadyFlag = true;
        notifyAll();
    }

    public synchronized void
    setValue(Object value)
    {
        // The value must be stored before the ready flag is set so a woken waiter reads it.
        theResult = value;
        theReadyFlag = true;
        notifyAll();
    }

    private boolean theReadyFlag = false;
    private boolean theErrorFlag = false;

    private Object theResult = null;
}
