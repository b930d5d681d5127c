package com.valbeza.net;

import java.io.IOException;

/**
 * A web server did not answer in time.
 */
public class HTTPTimeoutException extends IOException
{
    /**
     * WebFile throws this from nextByte once its request deadline has passed.
     */
    public HTTPTimeoutException(String message)
    {
        super(message);
    }
}
