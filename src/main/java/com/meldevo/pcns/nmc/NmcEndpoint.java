package com.meldevo.pcns.nmc;

import com.meldevo.pcns.restservice.RestEndpoint;

/**
 * NMC REST endpoints.
 */
public class NmcEndpoint extends RestEndpoint {

    // NMC must run on https
    public static final String BASE_URL = "https://{host}:{port}";

    public NmcEndpoint(String endpoint) {
        super(BASE_URL, endpoint);
    }

    // Endpoint for VxRail Cluster Operations
    public static final NmcEndpoint HCI_SHUTDOWN_ACTION = new NmcEndpoint("/PCNS/v1/cluster_shutdown");
}
