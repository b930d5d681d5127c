package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * Interface for protocol translator's client around whom PS exists The PS will
 * notify its client using this interface to notify client to update its models
 * with new values.
 * For UPS, thsi interface represents time to update all models; for CI-connected
 * models, this is time to force full model resynch; for microlink, this is a
 * time to invoke PS' dataChangeNotify method for each changed value
 */
public interface IProtocolTranslatorClient
{
    /**
     * Update data for all models
     *
     * @param pd Input (filtered device mapping) public data cache
     */
    public void updateData(IPublicDataCache pd);

}
