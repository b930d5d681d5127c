package com.meldevo.m11.components.LegacyConsoleCommunication;

/**
 * Implement this class to receive notification when a get completes. 
 */
public interface IGetCompleteCallBack
{
    /**
     * Called with the composite request whose get has finished.
     */
    void notifyGetComplete(CompositeRequest request);
}
