/*
 * Enumerates NMC features; VXRAIL is the only one defined.
 */
package com.meldevo.pcns.nmc.request;

public enum NmcFeature {

    VXRAIL
}
