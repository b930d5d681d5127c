package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;

/**
 * Interface for model-specific extensions to the public data cache interface
 * (IPublicDataCache) that allow updating of the values in the public data
 * cache
 */
public interface IModelDataCache extends IUpdatablePublicDataCache
{
    /**
     * Reset all value state and install data from a public data cache into the
     * device cache
     *
     * @param pd Public data cache to use
     */
    public void resetDeviceDataCache(IPublicDataCache pd);


    /**
     * Update all data from newly arrived information
     *
     * @param pd deviceDataCache
     */
    public void updateDeviceDataCache(IPublicDataCache pd);


    /**
     * Update value status for the given component
     *
     * @param oid Input component object id
     * @param valueStatus Input value status
     */
    public void updateValueStatus(ObjectId oid, int valueStatus);

}
