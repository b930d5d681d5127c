/*
 * Stand-in for the FlexNet licensing client API (com.flexnet.*), which no registry serves.
 * It plays a licence server that always refuses: no licence is ever granted, no trial is
 * loaded, and every request to a server fails.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

import java.util.ArrayList;
import java.util.List;

class RefusingLicensing implements ILicensing, ILicenseManager
{
    @Override
    public void setCustomHostID(String hostId)
    {
    }

    @Override
    public ILicenseManager getLicenseManager()
    {
        return this;
    }

    @Override
    public void setHostName(String name)
    {
    }

    @Override
    public void setHostType(String type)
    {
    }

    @Override
    public ICapabilityRequestOptions createCapabilityRequestOptions()
    {
        return new ICapabilityRequestOptions()
        {
            @Override
            public void forceResponse()
            {
            }

            @Override
            public void addRightsId(String rightsId, long count)
            {
            }

            @Override
            public void addDesiredFeature(String name, String version, long count)
            {
            }
        };
    }

    @Override
    public byte[] generateCapabilityRequest(ICapabilityRequestOptions options)
    {
        return new byte[0];
    }

    @Override
    public ICapabilityResponseData processCapabilityResponse(byte[] response) throws FlxException
    {
        throw new FlxException("No licence server response is accepted");
    }

    @Override
    public List<IFeature> getFeaturesFromTrustedStorage(boolean includeExpired)
    {
        return new ArrayList<>();
    }

    @Override
    public List<IFeature> getFeaturesFromTrials()
    {
        return new ArrayList<>();
    }

    @Override
    public void addTrialLicenseSource()
    {
    }

    @Override
    public Long trialIsLoaded(byte[] trialData)
    {
        return null;
    }

    @Override
    public void processTrial(byte[] trialData) throws FlxException
    {
        throw new FlxException("The trial was refused");
    }
}
