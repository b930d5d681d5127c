/*
 * Operations the REST client can post to start or stop a cluster.
 */
package com.meldevo.pcns.hyperflex;

public enum ClusterOperation {
    START, STOP
}
