package com.meldevo.m11.components.AliCommunication;

/**
 * Used to get the notification when
 * a asynchronous get is resolved and
 * return the results to the client.
 *
 */
public interface IGetCompleteCallBack {

    /**
     * Called on the monitor thread with the transport whose requests are filled.
     */
    public void notifyGetComplete(Object result);

}
