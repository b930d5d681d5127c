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
import com.meldevo.pcns.licensing.LicensingFeatureRequestDetails;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.flexnet.licensing.client.ICapabilityRequestOptions;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.lm.FlxException;
import com.flexnet.lm.net.Comm;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Local Licensing Server (LLS) license details provider implementation.
 */
public class LicenseProviderLocalLicensingServer extends LicenseProvider {
	private static final Logger logger = LogManager.getLogger(LicenseProviderLocalLicensingServer.class);

	/**
	 * Supplies the SSL socket factory applied to every LLS connection.
	 */
	private TrustStoreManager trustStoreManager;

	/**
	 * @param config
	 *            {@link ILicensingConfigManager} Configuration manager instance
	 *            for the licensing component.
	 * @param authHelper
	 *            {@link AuthHelper} Authentication helper for the licensing
	 *            component.
	 * @param productVersion
	 *            {@link ProductVersion} Product version helper for the
	 *            licensing component.
	 * @param errorHandler
	 *            {@link ApplicationErrorHandler} Manages log files, report
	 *            error/status messages to the event log and perform analytics
	 *            logging.
	 * @param webServerUtils
	 *            {@link Utils} Global web server utility class.
	 * @param licensingUtils
	 *            {@link ILicensingUtils} Global utility class for the licensing
	 *            component.
	 * @param licensingManager
	 *            Licensing manager instance.
	 * @param trustStoreManager
	 *            Provides the SSL socket factory for the server connection.
	 * @param analyticsService
	 *            Instance to push new analytics events.
	 */
	public LicenseProviderLocalLicensingServer(@NonNull ILicensingConfigManager config,
			@NonNull AuthHelper authHelper, @NonNull ProductVersion productVersion,
			@NonNull ApplicationErrorHandler errorHandler, @NonNull Utils webServerUtils,
			@NonNull ILicensingUtils licensingUtils, @NonNull ILicensingManager licensingManager, 
			@NonNull TrustStoreManager trustStoreManager, @NonNull AnalyticsService analyticsService) {
		super(config, authHelper, productVersion, errorHandler, webServerUtils, licensingUtils, licensingManager,
				analyticsService);
		this.trustStoreManager = trustStoreManager;
	}

	@Override
	public boolean isSelectedProvider() {
		final ActivationMethod activationMethod = config.getActivationMethod();
		return ActivationMethod.LLS.equals(activationMethod);
	}

	@Override
	public byte[] createRequest(ILicenseManager manager, List<LicensingFeatureRequestDetails> featuresList) {
		logger.debug("createRequest() - Local Licensing Server Start");
		byte[] capabilityRequest = null;
		try {
			// Create a capability request in byte array format 
			final ICapabilityRequestOptions options = manager.createCapabilityRequestOptions();

			// force the capability response to always contain the identical
			// capabilities from the request, regardless of the efficiency
			// folding settings.
			options.forceResponse();

			if (featuresList != null) {

				// LLS requests name features by name, version and count, whereas CLS and offline
				// requests use activation IDs.
				featuresList.forEach(details -> options.addDesiredFeature(details.getFeatureName(),
						details.getFeatureVersion(), details.getQuantity()));

			}

			capabilityRequest = manager.generateCapabilityRequest(options);
		} catch (FlxException error) {
			logger.error("createRequest() - Local Licensing Server Error: {}", error);
		}
		return capabilityRequest;
	}

	/**
	 * Gets the latest info from the License Server and updates the license
	 * details.
	 */
	@Override
	public void updateLicenseDetails() {
		logger.debug("updateLicenseDetails() - start");

		byte[] lsToApp = null;

		final List<LicensingFeatureRequestDetails> featureRequestDetails = new ArrayList<>();

		// The request asks again for every feature held now, at the same quantity, so the response
		// shows whether the server still grants them.
		final List<LicenseDetails> licenses = getAllLicenses();
		// Read before the request, so a change caused by processing the response can be detected
		// in the catch block.
		final int previousLicenseQuantity = getLicenseQuantity();

		// Prepare existing features which are currently available for the
		// License Server request
		licenses.forEach(details -> featureRequestDetails.add(new LicensingFeatureRequestDetails(
				details.getFeatureName(), details.getVersion(), details.getQuantity())));

		// Contact the License Server to check if the licenses have changed
		try {
			// The URL argument true is passed to getLLSURL here and in getResponseData, so both
			// paths build the same address.
			lsToApp = sendRequestToServer(
					createRequest(licensing.getLicenseManager(), featureRequestDetails),
					licensingUtils.getLLSURL(true));

			// Establishes the license and returns the license details
			processResponse(lsToApp);
		} catch (LicensingValidationException | LicensingServerException error) {
			// Check if the license quantity changed on the License Server
			final int currentLicenseQuantity = getLicenseQuantity();
			// A failed call can still change the license quantity; a drop is reported as licenses
			// removed on the LLS before the error is rethrown.
			if (previousLicenseQuantity != currentLicenseQuantity) {
				logger.debug(
						"updateLicenseDetails() - License quantity changed, was: {}, is now: "
								+ "{}, check LLS configuration for changes",
						previousLicenseQuantity, currentLicenseQuantity);
				logLLSLicensesRemoved();
			}
			logger.error("updateLicenseDetails() - error: {}", error);
			throw error;

		}

		logger.debug("updateLicenseDetails() - end");

	}

	@Override
	protected byte[] getResponseData(ILicenseManager manager, byte[] appToLS) {
		return sendRequestToServer(appToLS, licensingUtils.getLLSURL(true));
	}

	/**
	 * Sends a request to the Local Licensing Server.
	 *
	 * @param llsMessage
	 *            Local Licensing Server request to be sent
	 * @param serverAddress
	 *            Address of local licensing server
	 * @return Local Licensing Server's response
	 */
	@Override
	protected byte[] sendRequestToServer(byte[] llsMessage, String serverAddress) {
		logger.debug("sendRequestToServer() - LLS, start");
		byte[] lsResponse = null;
		Comm myComm = null;
		try {
			// HTTP instance and send the appToLS request to the License Server.
			myComm = Comm.getHttpInstance(serverAddress);
			
			// A new socket factory is built for each call, so a change to the trust store takes
			// effect on the next request.
			myComm.setSSLSocketFactory(trustStoreManager.makeSSLSocketFactory());
			
			lsResponse = myComm.sendBinaryMessage(llsMessage);
			logger.debug("sendRequestToServer() - Connection Successful to the Local Licensing Server");
		} catch (FlxException error) {
			logger.error("sendRequestToServer() - LLS, error: {} (caused by: {})", error, error.getCause());

			final String errorMessage = Utils.getResourceString(bundle, "Licensing.Exceptions.UnableConnectLls");

			logUnableToConnectToLlsEventLog();
			throw new LicensingServerException(errorMessage, error);
		}
		logger.debug("sendRequestToServer() - LLS, end");
		return lsResponse;
	}

	@Override
	public boolean shouldCheckForUpdatedLicense() {
		// Without any installed license there is nothing to recheck on the LLS, so periodic update
		// checks are skipped.
		return !getAllLicenses().isEmpty();
	}

	@Override
	protected void handleLicensingRequests(String activationId, int featureQty) {
		logger.debug("handleLicensingRequests() - start");

		byte[] appToServer = null;
		byte[] serverToApp = null;
		try {
			final ILicenseManager manager = licensing.getLicenseManager();
			final List<LicensingFeatureRequestDetails> featureRequestDetailsList = new ArrayList<>();

			// add each known feature
			for (Features feature : Features.values()) {
				featureRequestDetailsList.add(new LicensingFeatureRequestDetails(feature.getFeatureName(),
						feature.getVersion(), featureQty));
			}

			// store device Id in config for future use
			authHelper.setLicensingDeviceId(deviceId);

			appToServer = createRequest(manager, featureRequestDetailsList);

			serverToApp = getResponseData(manager, appToServer);

			processResponse(serverToApp);
		} catch (LicensingValidationException | LicensingServerException error) {
			logger.error("handleLicensingRequests() - error: {}", error.getMessage());
			throw error;
		}
		logger.debug("handleLicensingRequests() - end");
	}

	/**
	 * Log an event when current installed licenses were removed on LLS.
	 */
	public void logLLSLicensesRemoved() {
		logToEventLog("Licensing.LLSLicensesRemoved");
	}
}
