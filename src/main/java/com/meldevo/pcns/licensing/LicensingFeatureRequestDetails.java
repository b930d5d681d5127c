/*
 * Carries one licensing request, named by feature and version or by activation ID, plus a
 * quantity; fields the chosen constructor skips stay null.
 */
package com.meldevo.pcns.licensing;

import lombok.Data;
import lombok.NonNull;

@Data
public class LicensingFeatureRequestDetails {
    private String featureName;
    private String featureVersion;
    private String activationId;
    private int quantity;
    
    /**
     * Leaves every field null or zero, to be filled through the generated setters.
     */
    public LicensingFeatureRequestDetails() {
    }

    public LicensingFeatureRequestDetails(
        @NonNull String featureName,
        @NonNull String version,        
        int quantity
        ) {
        this.featureName = featureName;
        this.featureVersion = version;
        this.quantity = quantity;
    }

    public LicensingFeatureRequestDetails(
        @NonNull String activationId,    
        int quantity
        ) {
        this.activationId = activationId;
        this.quantity = quantity;
    }
}
