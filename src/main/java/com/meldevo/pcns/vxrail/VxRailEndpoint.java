/*
 * Builds VxRail REST endpoints from a relative path and a fixed HTTPS base whose {host} part stays
 * a placeholder.
 */
package com.meldevo.pcns.vxrail;

import com.meldevo.pcns.restservice.RestEndpoint;

public class VxRailEndpoint extends RestEndpoint {

    public static final String BASE_URL = "https://{host}";

    public static final VxRailEndpoint SYSTEM_VERSION = new VxRailEndpoint("/rest/vxm/v1/system");

    public VxRailEndpoint(String relativePath) {
        super(BASE_URL, relativePath);
    }
}
