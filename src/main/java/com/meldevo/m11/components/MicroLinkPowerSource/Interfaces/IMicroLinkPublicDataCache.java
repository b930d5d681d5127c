package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;

/**
 * Interface for microlink-specific accessors and mutators to the public data
 * cache fronted by IPublicDataCache; microlink's protocol translator is able
 * (and encouraged) to use the generic IPublicDataCache interface
 */
public interface IMicroLinkPublicDataCache
{
    /**
     * Get usage data for the given component OID; this is the same interface
     * used int he protocol translator's IPublicDataCache interface used by the
     * device model's protocol translation layer
     *
     * @param oid Requested OID
     *
     * @return IUsageData Returned data value
     */
    public IUsageData getValue(String oid);


    /**
     * Get a component's access mask - read-only, write-only or read/write
     *
     * @param oid Component name to get access mask for
     *
     * @return Integer Returned access mask
     */
    public Integer getAccessMask(String oid);

}
