/*
 * Result type of HyperflexConnection.getClusterState for a given cluster UUID.
 */
package com.meldevo.pcns.hyperflex;

public enum ClusterState {
    ONLINE, OFFLINE, UNKNOWN;
}
