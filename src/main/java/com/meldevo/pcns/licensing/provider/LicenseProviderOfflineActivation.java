/*
 * Offline activation: builds a capability request from the activation ID and writes it as a binary
 * file under the configured license file directory, where it can be carried to the activation
 * server by hand. handleLicensingRequests validates the ID, stores the device and activation IDs,
 * then calls createRequest, which sets the shared static file name and path before generating and
 * writing the request. Nothing here reaches a server: the send, response and update methods do no
 * work, so processResponse is never called on this path.
 */
package com.meldevo.pcns.licensing.provider;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.analytics.AnalyticsService;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ProductVersion;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.licensing.ActivationMethod;
import com.meldevo.pcns.licensing.ILicensingConfigManager;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.licensing.ILicensingUtils;
import com.meldevo.pcns.licensing.LicensingFeatureRequestDetails;
import com.flexnet.licensing.client.ICapabilityRequestOptions;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.lm.FlxException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Offline activation: writes the capability request to a file in the license
 * file directory instead of sending it to a server.
 */
public class LicenseProviderOfflineActivation extends LicenseProvider {
	protected static final Logger logger = LogManager.getLogger(LicenseProviderOfflineActivation.class);
	/**
	 * Static, so every instance shares the last name built by setCapabilityFilePath; the getter
	 * returns null until createRequest has run once.
	 */
	@Getter
	private static String capabilityFileName;
	@Getter
	private static final String capabilityFileExtension = ".bin";
	@Getter
	private static String capabilityFilePath;

	public LicenseProviderOfflineActivation(@NonNull final ILicensingConfigManager config, @NonNull final AuthHelper authHelper,
			@NonNull final ProductVersion productVersion, @NonNull final ApplicationErrorHandler errorHandler,
			@NonNull final Utils webServerUtils, @NonNull final ILicensingUtils licensingUtils,
			@NonNull final ILicensingManager licensingManager, @NonNull final AnalyticsService analyticsService) {
		super(config, authHelper, productVersion, errorHandler, webServerUtils, licensingUtils, licensingManager,
				analyticsService);
	}

	@Override
	public boolean isSelectedProvider() {
		final ActivationMethod activationMethod = config.getActivationMethod();
		return ActivationMethod.OFFLINE.equals(activationMethod);
	}

	/**
	 * Left empty because there is no server to poll for updated license details in this mode.
	 */
	@Override
	public void updateLicenseDetails() {
		// No online activation support
	}

	@Override
	protected byte[] createRequest(ILicenseManager manager, List<LicensingFeatureRequestDetails> featuresList) {
		logger.debug("createRequest() - Offline Activation Start");
		byte[] capabilityRequest = null;

		// Must run before createRequestFile, which reads the static path; e.g. a license file path
		// "/opt/lic" and device ID "ABC" give "/opt/lic/request_ABC.bin".
		setCapabilityFilePath();

		try {
			// Create a capability request in byte array format
			final ICapabilityRequestOptions options = manager.createCapabilityRequestOptions();

			// force the capability response to always contain the identical capabilities
			// from the request, regardless of the efficiency folding settings.
			options.forceResponse();

			if (featuresList != null) {
				featuresList
						.forEach(details -> options.addRightsId(details.getActivationId(), details.getQuantity()));
			}
			// If this throws FlxException, the file is not written and null is returned.
			capabilityRequest = manager.generateCapabilityRequest(options);

			// A failed write is only logged inside createRequestFile, so the caller still receives
			// the generated bytes.
			createRequestFile(capabilityRequest);
		} catch (final FlxException error) {
			logger.error("createRequest() - Offline Activation, error: {}", error);
		}
		return capabilityRequest;
	}

	private void setCapabilityFilePath() {
		capabilityFileName = new StringBuilder().append("request_").append(licensingUtils.getDeviceId())
				.append(capabilityFileExtension).toString();
		capabilityFilePath = new StringBuilder().append(config.getLicenseFilePath()).append(File.separator)
				.append(capabilityFileName).toString();
	}

	/**
	 * Creates capability file in binary format.
	 *
	 * @param buf
	 *            capability request to write
	 */
	private static void createRequestFile(final byte[] buf) {
		File file = null;
		file = new File(capabilityFilePath);
		// Creates the file or overwrites an existing one, and closes the stream even when the
		// write fails.
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
			outputStream.write(buf);
			logger.debug("createRequestFile() - File Created");
		} catch (final Exception error) {
			logger.error("createRequestFile() - Offline Activation, error: {} ", error);
		}
	}

	/**
	 * Returns null because the response arrives later as a file rather than over the network.
	 */
	@Override
	protected byte[] getResponseData(ILicenseManager manager, byte[] appToLS) {
		// No response data, Request Generated
		return null;
	}

	@Override
	protected byte[] sendRequestToServer(byte[] byteMessage, String serverAddress) {
		// Don't send to server, Request Generated
		return null;
	}

	@Override
	protected void handleLicensingRequests(String activationId, int featureQty) {
		logger.debug("handleLicensingRequests() - start");

		try {
			final ILicenseManager manager = licensing.getLicenseManager();
			final List<LicensingFeatureRequestDetails> featureRequestDetailsList = new ArrayList<>();

			if (!validateActivationId(activationId)) {
				final String errorMessage = Utils.getResourceString(bundle,
						"Licensing.Exceptions.IncorrectActivationIdFormat");

				throw new LicensingValidationException(errorMessage);
			}
			// Any details added here come before the new activation ID in the request list.
			addRequestDetailsForReturningOldActivationID(activationId, featureRequestDetailsList);
			featureRequestDetailsList.add(new LicensingFeatureRequestDetails(activationId, featureQty));

			// Store deviceId to config for future use.
			authHelper.setLicensingDeviceId(deviceId);
			// Both IDs are saved before the request is generated, so they are kept even if request
			// generation then fails.
			authHelper.setLicensingActivationId(activationId);
			createRequest(manager, featureRequestDetailsList);

		} catch (final LicensingValidationException error) {
			logger.error("handleLicensingRequests() - error: {}", error.getMessage());
			throw error;
		}
		logger.debug("handleLicensingRequests() - end");
	}
}
