/*
 * Turns NMC connection details into an NmcRestConnection by wrapping the one shared RestService in
 * a new NmcRestClient on each call.
 */
package com.meldevo.pcns.nmc;

import com.meldevo.pcns.nmc.request.NmcDetails;
import com.meldevo.pcns.restservice.RestService;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NmcConnectionManager {
    private static final Logger logger = LogManager.getLogger(NmcConnectionManager.class);

    private RestService restService;

    public NmcConnectionManager(@NonNull RestService restService) {
        this.restService = restService;
    }

    public NmcRestConnection getConnection(@NonNull NmcDetails nmcDetails) {
        logger.debug("getConnection() - start {}", nmcDetails);

        // Only the IP is validated here; a null, empty or whitespace-only one is rejected before
        // any client or REST template is built.
        if (StringUtils.isBlank(nmcDetails.getNmcIp())) {
            throw new IllegalArgumentException("Nmc IP cannot be blank");
        }
        NmcRestClient nmcRestClient = new NmcRestClient(restService, nmcDetails);
        return new NmcRestConnection(nmcRestClient);

    }
}
