/*
 * Lists the licensable features with the name and version each is requested under.
 */
package com.meldevo.pcns.licensing;

import lombok.Getter;

@Getter
public enum Features {
    FEATURE_VHCI("PCNS-VHCI", "5.0"),
    FEATURE_VXRAIL("PCNS-VxRail-4.5", "4.5");

    private final String featureName;
    private final String version;

    Features(String featureName, String version) {
        this.featureName = featureName;
        this.version = version;
    }

    public static boolean isFeature(final String featureName) {
        // Exact, case-sensitive comparison, so a null or differently-cased name yields false.
        for (Features feature : values()) {
            if (feature.getFeatureName().equals(featureName)) {
                return true;
            }
        }
        return false;
    }
}
