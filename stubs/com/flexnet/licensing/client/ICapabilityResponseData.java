/*
 * Stand-in for the FlexNet licensing client API (com.flexnet.*), which no registry serves.
 * It plays a licence server that always refuses: no licence is ever granted, no trial is
 * loaded, and every request to a server fails.
 */
package com.flexnet.licensing.client;

import java.util.List;

public interface ICapabilityResponseData
{
    List<IResponseStatus> getResponseStatus();

    List<IFeature> getFeatures();
}
