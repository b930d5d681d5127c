package com.meldevo.m11.components.omaha;

import com.meldevo.pcns.ServiceManager;

/**
 * Writes a message of the configuration message bundle to the event log, through the
 * application error handler: the key names the message, the arguments fill its placeholders.
 */
public class LogUtils
{
    /**
     * The arguments are passed on as one array, in order, to fill the message's placeholders.
     */
    public static void logMessage(String aKey, Object... theArguments)
    {
        ServiceManager.getInstance().getApplicationErrorHandler().put(aKey, theArguments);
    }
}
