/*
 * Activates a trial license on the local host. handleLicensingRequests reads a license.bin file
 * from the working directory and asks the licensing SDK whether that trial is already loaded. If
 * it is not, the SDK processes it; the file is then deleted and a valid trial feature is
 * confirmed. The request, response and send hooks return empty arrays because there is no server
 * exchange, and updating is refused. setUpLicensing registers the trial source on the shared
 * licensing field, which the later SDK calls use.
 */
package com.meldevo.pcns.licensing.provider;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.analytics.AnalyticsService;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ProductVersion;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.licensing.ActivationMethod;
import com.meldevo.pcns.licensing.Features;
import com.meldevo.pcns.licensing.ILicensingConfigManager;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.licensing.ILicensingUtils;
import com.meldevo.pcns.licensing.LicenseDetails;
import com.meldevo.pcns.licensing.LicenseType;
import com.meldevo.pcns.licensing.LicensingFeatureRequestDetails;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.lm.FlxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrialLicenseProvider extends LicenseProvider  {

	private static final Logger logger = LogManager.getLogger(TrialLicenseProvider.class);

	/**
	 * Held here so handleLicensingRequests can report each fresh trial activation.
	 */
	private AnalyticsService analyticsService;

	public TrialLicenseProvider(
			ILicensingConfigManager config,
			AuthHelper authHelper,
			ProductVersion productVersion,
			ApplicationErrorHandler errorHandler,
			Utils utils,
			ILicensingUtils licensingUtils,
			ILicensingManager licensingManager,
			AnalyticsService analyticsService) {

		super(config, authHelper, productVersion, errorHandler, utils, licensingUtils, licensingManager, analyticsService);

		this.analyticsService = analyticsService;
	}

	@Override
	protected void setUpLicensing() {
		// Base setup runs first; the trial source is only added to whatever licensing instance it
		// leaves in place.
		super.setUpLicensing();

		if (licensing != null) {

			try {
				//Add the trial license source
				logger.debug("setUpLicensing() - Attempting to add a Trial License Source to the Licensing SDK.");
				// An SDK failure here is logged, not rethrown, so setup still completes without a
				// trial source.
				licensing.getLicenseManager().addTrialLicenseSource();
			} catch (com.flexnet.lm.FlxException e) {
				logger.error("setUpLicensing() - error: {}", e);
			}
		} else {
			logger.warn("setUpLicensing() - Failed to add Trial License Source to Licensing SDK, as it is null");
		}
	}

	@Override
	public boolean isSelectedProvider() {
		ActivationMethod activationMethod = config.getActivationMethod();
		// Comparing from the constant side means a null activation method yields false instead of
		// throwing.
		return ActivationMethod.TRIAL.equals(activationMethod);
	}

	@Override
	public boolean shouldCheckForUpdatedLicense () {
		// Trial License provider should not check for changes.
		return false;
	}

	@Override
	public void updateLicenseDetails() {
		// This always throws, so callers that honour shouldCheckForUpdatedLicense returning false
		// never reach it.
		throw new IllegalStateException("Trial license provider does not permit license updating.");
	}

	@Override
	protected byte[] createRequest(ILicenseManager licenseManager, List<LicensingFeatureRequestDetails> featureRequests) {
		// Trial License provider does not need to create a request, it's on-host licensing.
		return new byte[0];
	}

	@Override
	protected byte[] getResponseData(ILicenseManager licenseManager, byte[] responseData){
		// Trial License provider does not need to get a response, it's on-host licensing.
		return new byte[0];
	}

	@Override
	protected byte[] sendRequestToServer(byte[] requestData, String serverUrl) {
		// Trial License provider does not need to send any request, it's on-host licensing.
		return new byte[0];
	}

	@Override
	protected void handleLicensingRequests(String activationId, int quantity) {

		//Get the license.bin file from the current working directory
		Path licenseLocation = Paths.get(System.getProperty("user.dir"), "license.bin").normalize();
		File licenseFile = licenseLocation.toFile();
		logger.debug("handleLicensingRequests() - Expecting to find license data in file: {}", licenseFile.getAbsolutePath());
		byte[] licenseData = null;

		//If the file doesn't exist, we're done...
		if (!licenseFile.exists()) {
			//Interpret this as the trial having already been activated
			logger.info("handleLicensingRequests() - Trial license file not found in install folder.");
			throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.TrialAlreadyActivated"));
		}

		//Sanity check the file itself
		if (!licenseFile.canRead()) {
			logger.error("handleLicensingRequests() - Trial license file can't be read: {}", licenseLocation.toAbsolutePath());
			throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.GeneralError"));
		}

		//File exists - try to load it
		try {
			// The whole file is read at once; a zero-length file gets past this step and is
			// rejected by the empty-buffer check below.
			licenseData = Files.readAllBytes(licenseLocation);
			logger.debug("handleLicensingRequests() - Buffer is empty: {}",ArrayUtils.isEmpty(licenseData));
		} catch (IOException e) {
			logger.error("handleLicensingRequests() - Failed to load trial license file: {}, due to: {}", licenseLocation.toAbsolutePath(), e);
			throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.GeneralError"));
		}

		//Sanity check the buffer
		if (ArrayUtils.isEmpty(licenseData)) {
			logger.error("handleLicensingRequests() - Empty buffer read from trial file.");
			throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.GeneralError"));
		}

		//Load the buffer and attempt to process the trial
		Long timeLeftSeconds = null;
		try {
			// The code treats null as not yet loaded and a number as seconds remaining. For
			// example, 0 means elapsed and is rejected, while 3600 means an hour is left and flow
			// goes straight to deleting the file.
			timeLeftSeconds = licensing.getLicenseManager().trialIsLoaded(licenseData);

		} catch (FlxException e) {
			logger.error("handleLicensingRequests() - Failed to check if trial is already activated: {}",e);
			throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.GeneralError"));
		}

		if (timeLeftSeconds != null) {
			//The trial is already loaded and running
			logger.debug("handleLicensingRequests() - Trial license has already been activated.  Lifetime remaining (seconds): {}", timeLeftSeconds);

			//Check if the trial has elapsed
			if (timeLeftSeconds == 0) {
				logger.warn("handleLicensingRequests() - Trial license has expired. Activation not permitted.");
				throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.TrialAlreadyActivated"));
			}

		} else {
			try {
				//Process the trial license data
				licensing.getLicenseManager().processTrial(licenseData);
				//Store the current device ID
				authHelper.setLicensingDeviceId(licensingUtils.getDeviceId());
				logTrialActivatedToEventLog();
				logger.info("handleLicensingRequests() - Trial license activated.");

				// Analytics is reported only for a fresh activation, not when the trial was
				// already loaded.
				analyticsService.doTrialLicenseActivated();

			} catch (FlxException e) {
				logger.error("handleLicensingRequests() - Failed to add trial license: {}", e);
				throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.GeneralError"));
			}
		}

		//Attempt to delete the trial file, don't fail if it can't be deleted
		try {
			// Once the file is gone, a later call takes the missing-file branch and reports the
			// trial as already activated; a failed delete is only logged.
			Files.delete(licenseLocation);
		} catch (IOException e) {
			logger.warn("handleLicensingRequests() - Failed to delete the license file: {}",e);
		}

		//Make sure the trial is still active
		if (!isTrialLicensed()) {
			logger.warn("handleLicensingRequests() - Trial license is either elapsed or expired.");
			throw new LicensingValidationException(Utils.getResourceString(bundle, "Licensing.Exceptions.TrialActivationExpired"));
		}
	}

	/**
	 * True when at least one trial feature has a recognised Features name and is valid; SDK errors
	 * are logged at debug level and count as not licensed.
	 */
	private boolean isTrialLicensed() {

		boolean trialLicensed = false;

		try {
			List<LicenseDetails> features = convertFeaturesToLicenses(licensing.getLicenseManager().getFeaturesFromTrials(), LicenseType.TRIAL);
			trialLicensed = features.stream()
					.anyMatch(f -> Features.isFeature(f.getFeatureName()) && f.isValid());
		} catch (FlxException e) {
			logger.debug("isTrialLicensed() - Can't determine if a trial license is available: {}", e);
		}

		return trialLicensed;
	}

	private void logTrialActivatedToEventLog() {
		logToEventLog("Licensing.Events.TrialActivated");
	}

	@Override
	public void logDaysRemainingTillLicenseExpiresToEventLog(double daysRemaining) {
		final String pattern = Utils.getResourceString(bundle, "Licensing.Events.TrialDaysRemaining");
		// The day count is substituted into the localized pattern's placeholders before the text
		// is queued on errorHandler.
		final String eventDescription  = MessageFormat.format(pattern, daysRemaining);

		errorHandler.put(eventDescription);
	}

	@Override
	public void logLicenseExpiredToEventLog () {
		logToEventLog("Licensing.Events.TrialExpired");
	}


}
