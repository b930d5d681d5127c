package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.hyperflex.ClusterState;
import com.meldevo.pcns.restservice.RestResponse;

import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to provide get operation to cluster state included Uuid.
 */
@Getter
public class ClusterHealthData implements RestResponse {
    /**
     * Uuid assigned to Cluster.
     */
    private final String uuid;

    /**
     * represents cluster state.
     */
    private ClusterState state;

    /**
     * Instantiates ClusterHealthData from uuid and cluster state.
     *
     * @param uuid variable to hold uuid
     * @param stateString holds cluster state
     * @throws IllegalArgumentException if cluster state is invalid
     */
    public ClusterHealthData(@NonNull String uuid, @NonNull String stateString) throws IllegalArgumentException {

        // Blank values are rejected before valueOf, so a blank state gives the "Invalid blank
        // values" message instead of an enum lookup error.
        if (Stream.of(uuid, stateString).anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException("Invalid blank values");
        }

        this.uuid = uuid;
        // Matching ignores case and surrounding whitespace, so "online" is accepted as ONLINE.
        this.state = ClusterState.valueOf(stateString.trim().toUpperCase());
    }
}
