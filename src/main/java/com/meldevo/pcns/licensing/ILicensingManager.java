/*
 * Declares the licensing service used by the rest of the product: setup and provider reload,
 * checks for license presence, expiry, grace and trial state, activating or returning a license by
 * activation ID and quantity, handling a raw byte response, and reporting which activation method
 * is selected.
 */
package com.meldevo.pcns.licensing;

import com.meldevo.pcns.licensing.provider.LicenseProvider;

import java.util.Optional;

public interface ILicensingManager {
 
    void init();

    void reloadProviders();
    
    boolean hasLicense();

    boolean isLicensedTier();

    boolean isLicenseRequired();

    boolean isInPreExpiryPeriod();

    boolean isInGracePeriod();

    boolean isSetup();

    boolean isLicensed();

    boolean isLicenseExpired();

    boolean hasExpiredLicense();

    boolean hasActiveTrialLicense();

    boolean hasExpiredTrialLicense();

    boolean activateLicense(String activationId, int quantity);

    boolean returnLicense();
   
    Optional<LicenseDetails> getLicense();

    int getLicenseQuantity();        

    boolean processResponse(byte[] response);

    boolean isOnlineActivationSelected();

    boolean isOfflineActivationSelected();

    boolean isLLSActivationSelected();
    
    boolean isTrialActivationSelected();

    void restoreConfiguration();

    LicenseProvider getLicenseProvider();
}
