package com.meldevo.lib.microlink;

/**
* Signals that an operation did not complete in time.
*/
public class TimeoutException extends Exception
{
    public TimeoutException()
    {
        super();
    }
    
    public TimeoutException(String message)
    {
        super(message);
    }
    
}
