/*
 * Callback with one method that receives a request identifier string.
 */
package com.meldevo.m11.components.StdPowerSource;

public interface IAdapterAccessConsumer
{
    void tokenGranted(String requestIdentifier);
}
