/*
 * Stand-in for the FlexNet licensing client API (com.flexnet.*), which no registry serves.
 * It plays a licence server that always refuses: no licence is ever granted, no trial is
 * loaded, and every request to a server fails.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

import java.util.List;

public interface ILicenseManager
{
    void setHostName(String name);

    void setHostType(String type);

    ICapabilityRequestOptions createCapabilityRequestOptions() throws FlxException;

    byte[] generateCapabilityRequest(ICapabilityRequestOptions options) throws FlxException;

    ICapabilityResponseData processCapabilityResponse(byte[] response) throws FlxException;

    List<IFeature> getFeaturesFromTrustedStorage(boolean includeExpired) throws FlxException;

    List<IFeature> getFeaturesFromTrials() throws FlxException;

    void addTrialLicenseSource() throws FlxException;

    Long trialIsLoaded(byte[] trialData) throws FlxException;

    void processTrial(byte[] trialData) throws FlxException;
}
