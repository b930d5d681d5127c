package com.meldevo.m11.components.LegacyConsoleCommunication;

/**
 * Implement this class to receive notification when a request completes. 
 */
public interface IRequestCompleteCallBack
{
    /**
     * Called with the composite request that has finished.
     */
    void notifyRequestComplete(CompositeRequest request);
}
