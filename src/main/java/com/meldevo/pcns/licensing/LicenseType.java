/*
 * Distinguishes trial licenses from subscriptions; LicenseDetails uses it to pick the validity
 * cutoff.
 */
package com.meldevo.pcns.licensing;

public enum LicenseType {
    SUBSCRIPTION,
    TRIAL
}
