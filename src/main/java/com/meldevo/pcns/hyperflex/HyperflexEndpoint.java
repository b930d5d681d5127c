package com.meldevo.pcns.hyperflex;

import com.meldevo.pcns.restservice.RestEndpoint;

public class HyperflexEndpoint extends RestEndpoint {

    /**
     * {host} is filled from the first URI variable passed to each request, so every call must
     * supply the host first.
     */
    public static final String BASE_URL = "https://{host}";

    /**
     * The grant type is fixed in the query string, so this endpoint always requests a password
     * grant.
     */
    public static final HyperflexEndpoint AUTH_TOKEN = new HyperflexEndpoint("/aaa/v1/auth?grant_type=password");
    public static final HyperflexEndpoint GET_CLUSTER_ID = new HyperflexEndpoint("/coreapi/v1/clusters");
    public static final HyperflexEndpoint GET_CLUSTER_HEALTH = new HyperflexEndpoint("/coreapi/v1/clusters/{ClusterUUID}/health");
    public static final HyperflexEndpoint CONTROL_CLUSTER = new HyperflexEndpoint("/coreapi/v1/clusters/{ClusterUUID}");
    /**
     * Jobs are looked up outside any cluster path, so only the job ID is needed after the host.
     */
    public static final HyperflexEndpoint GET_JOB_STATUS = new HyperflexEndpoint("/coreapi/v1/clusters/jobs/{JobID}");
    public static final HyperflexEndpoint GET_ABOUT = new HyperflexEndpoint("/coreapi/v1/clusters/{ClusterUUID}/about");

    public HyperflexEndpoint(String apiPath) {
        super(BASE_URL, apiPath);
    }
}
