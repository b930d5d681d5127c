/*
 * Answers licensing state with fixed values and does no work. The node always reports itself as
 * set up and licensed. hasLicense, isLicensedTier, isLicenseRequired and the expiry, grace-period,
 * activation-mode and trial checks all answer false. Activation, return and response processing
 * also answer false, the license lookup is empty, the quantity is zero and the provider is null.
 */
package com.meldevo.pcns.licensing.special;

import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.licensing.LicenseDetails;
import com.meldevo.pcns.licensing.provider.LicenseProvider;

import java.util.Optional;

public class LicensingManagerSp implements ILicensingManager {
	@Override
	public void init() {
		//nothing in SP
	}

	@Override
	public void reloadProviders() {
		//nothing in SP
	}

	@Override
	public boolean hasLicense() {
		return false;
	}

	@Override
	public boolean isLicensedTier() {
		return false;
	}

	@Override
	public boolean isLicenseRequired() {
		return false;
	}

	@Override
	public boolean isInPreExpiryPeriod() {
		return false;
	}

	@Override
	public boolean isInGracePeriod() {
		return false;
	}

	@Override
	public boolean isSetup() {
		return true;
	}

	@Override
	public boolean isLicensed() {
		// This is true even though hasLicense is false, so code gated on isLicensed proceeds with
		// no license details available.
		return true;
	}

	@Override
	public boolean isLicenseExpired() {
		return false;
	}

	@Override
	public boolean hasExpiredLicense() {
		return false;
	}

	@Override
	public boolean activateLicense(String basePlanActivationId, int quantity) {
		return false;
	}

	@Override
	public boolean returnLicense() {
		return false;
	}

	@Override
	public Optional<LicenseDetails> getLicense() {

		return Optional.empty();
	}

	@Override
	public int getLicenseQuantity() {

		return 0;
	}

	@Override
	public boolean processResponse(byte[] responseData) {

		return false;
	}

	@Override
	public boolean isOnlineActivationSelected() {
		return false;
	}

	@Override
	public boolean isOfflineActivationSelected() {
		return false;
	}

	@Override
	public boolean isLLSActivationSelected() {
		return false;
	}

	@Override
	public boolean isTrialActivationSelected() {
		return false;
	}

	@Override
	public void restoreConfiguration() {
		//nothing in SP
	}

	@Override
	public boolean hasActiveTrialLicense() {
		return false;
	}

	@Override
	public boolean hasExpiredTrialLicense() {
		return false;
	}

	@Override
	public LicenseProvider getLicenseProvider() {

		return null;
	}
}
