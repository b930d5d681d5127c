/*
 * Callback that KeepAliveTimer calls whenever its 120-second wait runs out uninterrupted.
 */
package com.meldevo.m11.components.StdPowerSource;

public interface IKeepAliveClient
{
    public void keepAliveTimerExpired();
}
