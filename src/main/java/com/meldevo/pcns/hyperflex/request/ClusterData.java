package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.hyperflex.ClusterState;
import com.meldevo.pcns.restservice.RestResponse;

import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to provide get and set operation to cluster data.
 */
@Getter
public class ClusterData implements RestResponse {
    /**
     * Uuid assigned to cluster.
     */
    private final String uuid;

    /**
     * Cluster name.
     */
    private final String name;

    /**
     * Cluster state.
     */
    private ClusterState state;

    /**
     * Instantiates ClusterData from uuid, name.
     *
     * @param uuid      Variable to hold uuid assigned to cluster.
     * @param name      Variable to hold name assigned to cluster.
     */
    public ClusterData(@NonNull String uuid, @NonNull String name) throws IllegalArgumentException {
        // Both the UUID and the name must be non-blank.
        if (Stream.of(uuid, name).anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException("Invalid blank values");
        }

        this.uuid = uuid;
        this.name = name;
        // The state starts as UNKNOWN until setState is called.
        this.state = ClusterState.UNKNOWN;
    }

    /**
     * Setter method to initialize cluster state.
     *
     * @param state holds cluster state.
     * @throws IllegalArgumentException if cluster state is invalid
     */
    public void setState(String state) throws IllegalArgumentException {
        // The name is trimmed and upper-cased before lookup; a null argument throws
        // NullPointerException and an unknown name throws IllegalArgumentException.
        this.state = ClusterState.valueOf(state.trim().toUpperCase());
    }

}
