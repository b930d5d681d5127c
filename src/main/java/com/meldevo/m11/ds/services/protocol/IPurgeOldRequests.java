package com.meldevo.m11.ds.services.protocol;

/**
 * Classes that implement this interface should be tasks that need to purge old requests.
 */
public interface IPurgeOldRequests
{
    /**
     * Purges requests that have been pending too long.
     * @param aTimeoutDuration How long the request has been in the queue.
     */
    public void purgeOldRequests(long aTimeoutDuration);
}
