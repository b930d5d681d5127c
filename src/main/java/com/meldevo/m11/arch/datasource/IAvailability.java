/*
 * Reports through one boolean whether something is available.
 */
package com.meldevo.m11.arch.datasource;

public interface IAvailability
{
    public boolean isAvailable();
}
