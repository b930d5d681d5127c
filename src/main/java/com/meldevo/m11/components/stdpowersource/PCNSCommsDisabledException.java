package com.meldevo.m11.components.stdpowersource;

import java.io.IOException;

/**
 *
 * PCNSCommsDisabledException is thrown when communications on the PowerSource
 * Component has been disabled.
 *
 */
public class PCNSCommsDisabledException extends IOException {
    /**
     * Detected in NMCComms as the cause of a TransportCommException during the challenge fetch.
     */
    public PCNSCommsDisabledException() {
    }
}
