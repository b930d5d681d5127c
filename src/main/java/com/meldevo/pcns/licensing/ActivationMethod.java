/*
 * Enumerates the four ways a license can be activated, each tied to its configuration string;
 * getMethod maps a stored string back to its constant by exact, case-sensitive match.
 */
package com.meldevo.pcns.licensing;

import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum ActivationMethod {
    TRIAL("trial"),
    CLS("cloudLicensingServer"),
    OFFLINE("offline"),
    LLS("localLicensingServer");

    private final String value;
    
    ActivationMethod(final String method) {
        this.value = method;
    }

    // Falls back to CLS when no method matches the given value
    public static ActivationMethod getMethod(final String product) { 
        return Stream.of(values())
            .filter(e -> e.getValue().equals(product))
            .findFirst()
            .orElse(CLS);
    }
}
