package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.restservice.RestResponse;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to provide get and set operation to cluster about data.
 */
@Getter
public class ClusterAboutData implements RestResponse {
    /**
     * Uuid assigned to Cluster.
     */
    private final String uuid;

    /**
     * represents product version.
     */
    @Setter
    private String productVersion;

    /**
     * Instantiates ClusterAboutData from uuid.
     *
     * @param uuid variable to hold uuid assigned to cluster.
     */
    public ClusterAboutData(@NonNull String uuid) {
        // A blank UUID is rejected; the product version may still be left unset, and so null.
        if (StringUtils.isBlank(uuid)) {
            throw new IllegalArgumentException("Invalid blank values");
        }

        this.uuid = uuid;
    }
}
