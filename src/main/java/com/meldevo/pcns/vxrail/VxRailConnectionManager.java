/*
 * Hands out VxRail REST connections, building a fresh client and connection on each call around
 * the shared RestService.
 */
package com.meldevo.pcns.vxrail;

import com.meldevo.pcns.restservice.RestService;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class VxRailConnectionManager {

    private RestService restService;
    public VxRailConnectionManager(@NonNull RestService restService) {
        this.restService = restService;
    }

    public VxRailConnection getConnection(@NonNull VxRailDetails vxRailConfig) {
        // A null, empty or whitespace-only manager IP is rejected before any client is built;
        // credentials are not checked here.
        if(StringUtils.isBlank(vxRailConfig.getVxRailManagerIp())) {
            throw new IllegalArgumentException("Host cannot be blank");
        }

        VxRailRestClient restApiClient = new VxRailRestClient(restService, vxRailConfig);
        return new VxRailRestConnection(restApiClient, vxRailConfig);
    }
}
