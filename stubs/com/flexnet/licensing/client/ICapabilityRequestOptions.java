/*
 * Stand-in for the FlexNet licensing client API (com.flexnet.*), which no registry serves.
 * It plays a licence server that always refuses: no licence is ever granted, no trial is
 * loaded, and every request to a server fails.
 */
package com.flexnet.licensing.client;

public interface ICapabilityRequestOptions
{
    void forceResponse();

    void addRightsId(String rightsId, long count);

    void addDesiredFeature(String name, String version, long count);
}
