/*
 * Outcome values for a REST connection.
 */
package com.meldevo.pcns.restservice;

public enum RestConnectionStatus {
    OK, UNAUTHORIZED, UNAVAILABLE, CERTIFICATE_UNTRUSTED;
}
