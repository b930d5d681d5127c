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
import com.meldevo.pcns.licensing.LicenseDetails;
import com.meldevo.pcns.licensing.LicensingFeatureRequestDetails;
import com.meldevo.pcns.util.CountdownTimer;
import com.flexnet.licensing.client.ICapabilityRequestOptions;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.lm.FlxException;
import com.flexnet.lm.net.Comm;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cloud Licensing Server (CLS) license details provider implementation.
 */
public class LicenseProviderCloudLicensingServer extends LicenseProvider {
	/**
	 * Passed to CountdownTimer as a count of seconds, so the second attempt waits about ten
	 * seconds after the first one fails.
	 */
	private static final long TEN_SECONDS = 10;
	protected static final Logger logger = LogManager.getLogger(LicenseProviderCloudLicensingServer.class);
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
	 * @param analyticsService
	 *            Instance to push new analytics events.
	 */
	public LicenseProviderCloudLicensingServer(@NonNull ILicensingConfigManager config, @NonNull AuthHelper authHelper,
			@NonNull ProductVersion productVersion, @NonNull ApplicationErrorHandler errorHandler,
			@NonNull Utils webServerUtils, @NonNull ILicensingUtils licensingUtils,
			@NonNull ILicensingManager licensingManager, @NonNull AnalyticsService analyticsService) {
		super(config, authHelper, productVersion, errorHandler, webServerUtils, licensingUtils, licensingManager,
				analyticsService);
	}

	@Override
	public boolean isSelectedProvider() {
		// Only one provider is active at a time; the activation method held in the config picks
		// which one.
		final ActivationMethod activationMethod = config.getActivationMethod();
		return ActivationMethod.CLS.equals(activationMethod);
	}

	@Override
	public byte[] createRequest(ILicenseManager manager, List<LicensingFeatureRequestDetails> featuresList) {
		logger.debug("createRequest() - Cloud Licensing Server with request details list, start");
		// Stays null when FlxException is caught, so callers receive null rather than an exception
		// for a request that could not be built.
		byte[] capabilityRequest = null;

		try {
			// Create a capability request in byte array format 
			final ICapabilityRequestOptions options = manager.createCapabilityRequestOptions();

			// force the capability response to always contain the identical capabilities 
			// from the request, regardless of the efficiency folding settings.
			options.forceResponse();

			// A null list still yields a valid request; updateLicenseDetails passes null to
			// refresh the current license without asking for new rights.
			if (featuresList != null) {
				featuresList
						.forEach(details -> options.addRightsId(details.getActivationId(), details.getQuantity()));

			}

			capabilityRequest = manager.generateCapabilityRequest(options);
		} catch (FlxException error) {
			logger.error("createRequest() - Cloud Licensing Server, error: {}", error);
		}
		return capabilityRequest;
	}

	@Override
	public void updateLicenseDetails() {
		logger.debug("updateLicenseDetails() - start");

		/* Update License */
		int attemptNumber = 0;
		// Two attempts in total: the first runs at once, the second after the ten second wait.
		int maxAttempts = 2; // Total attempt: 0,
		// 1
		LicenseDetails previousLicenseDetails = getLicense().orElse(null);
		// Stays null when both attempts throw, which is how the check after the loop detects that
		// the server was never reached.
		LicenseDetails updatedLicenseDetails = null;

		// Only validation and server exceptions are retried; any other runtime exception leaves
		// the loop and propagates to the caller.
		do {
			try {
				// Returns instantly for the first run, otherwise waits
				if (attemptNumber > 0) {
					new CountdownTimer(TEN_SECONDS).sleep();
				}

				attemptNumber++;

				logger.debug("updateLicenseDetails() - trying attempt: {}", attemptNumber);

				// Any attempt that throws before the break leaves updatedLicenseDetails unchanged
				// from the earlier attempt, so a later failure does not overwrite a good result.
				byte[] appToLS = createRequest(licensing.getLicenseManager(), null);

				byte[] lsToApp = sendRequestToServer(appToLS, config.getCloudLicensingServerAddress());

				processResponse(lsToApp);

				// Refresh license information
				updatedLicenseDetails = getLicense().orElse(null);

				/*
				 * A successful call to the CLS means that no exceptions were thrown, so the
				 * license details can be swapped and the loop will stop.
				 */

				break;
			} catch (LicensingValidationException error) {
				logger.error("updateLicenseDetails() - LicensingValidationException: {}", error);
			} catch (LicensingServerException error) {
				logger.error("updateLicenseDetails() - LicensingServerException: {}", error);
			}
		} while (attemptNumber < maxAttempts);

		// Null here also covers a call that succeeded but left no license, so that case is
		// reported as a connection failure as well.
		if (updatedLicenseDetails == null) {
			logToEventLog("Licensing.Exceptions.UnableConnectCls");
		} else if (previousLicenseDetails != null && !updatedLicenseDetails.getExpiryDate()
				.equals(previousLicenseDetails.getExpiryDate())) {
			// Logged only when a license existed before and its expiry date moved; a first-time
			// license produces no "updated" event.
			logToEventLog("Licensing.LicenseUpdated");
		}
		logger.debug("updateLicenseDetails() - end");

	}

	@Override
	protected byte[] getResponseData(ILicenseManager manager, byte[] appToLS) {
		// The manager argument is not used; the CLS address always comes from the config.
		return sendRequestToServer(appToLS, config.getCloudLicensingServerAddress());
	}

	/**
	 * Handles the communication with the cloud licensing server
	 * 
	 * @param clsMessage
	 *            License Server request to be sent
	 * @param serverAddress
	 *            Address of cloud licensing server
	 * @return Cloud Licensing Server's response
	 */
	@Override
	protected byte[] sendRequestToServer(byte[] clsMessage, String serverAddress) {
		logger.debug("sendRequestToServer() - CLS, start, uri: {}", serverAddress);
		byte[] clsResponse = null;

		try {
			// Create http instance and send the Message to the server
			clsResponse = getHttpInstance(serverAddress).sendBinaryMessage(clsMessage);
		} catch (FlxException error) {
			logger.error("sendRequestToServer() - CLS, error: {} (caused by: {})", error, error.getCause());
			// Always true in this class, so every FlxException becomes a LicensingServerException
			// after the event log entry is written.
			if (this instanceof LicenseProviderCloudLicensingServer) {
				final String errorMessage = Utils.getResourceString(bundle, "Licensing.Exceptions.UnableConnectCls");

				logUnableToConnectToClsEventLog();
				throw new LicensingServerException(errorMessage, error);
			}

		}
		logger.debug("sendRequestToServer() - CLS, end");
		return clsResponse;
	}

	private Comm getHttpInstance(String address) throws FlxException {
		String proxyUsername = null;
		String proxyPassword = null;
		Comm myComm = null;
		String proxyAddress = config.getProxyAddress();
		int proxyPort = config.getProxyPort();

		// Blank credentials are turned into null so that the proxy is used without authentication
		// instead of with empty strings.
		proxyUsername = StringUtils
				.defaultIfBlank(authHelper.getLicensingProxyUsername(), null);
		proxyPassword = StringUtils
				.defaultIfBlank(authHelper.getLicensingProxyPassword(), null);
		// create http instance
		if (StringUtils.isNotBlank(proxyAddress) && proxyPort != 0) {
			myComm = Comm.getHttpInstance(address, proxyAddress, proxyPort, proxyUsername, proxyPassword);
		} else {
			myComm = Comm.getHttpInstance(address);
		}
		return myComm;
	}

	@Override
	protected void handleLicensingRequests(String activationId, int featureQty) {
		logger.debug("handleLicensingRequests() - start");

		byte[] appToServer = null;
		byte[] serverToApp = null;

		try {
			final ILicenseManager manager = licensing.getLicenseManager();
			final List<LicensingFeatureRequestDetails> featureRequestDetailsList = new ArrayList<>();

			// The ID is checked before any state changes, so a malformed ID never reaches the
			// device ID store or the server.
			if (!validateActivationId(activationId)) {
				final String errorMessage = Utils.getResourceString(bundle,
						"Licensing.Exceptions.IncorrectActivationIdFormat");

				throw new LicensingValidationException(errorMessage);
			}
			// Any return entries for the old activation ID are added ahead of the new request in
			// the same capability request.
			addRequestDetailsForReturningOldActivationID(activationId, featureRequestDetailsList);
			featureRequestDetailsList.add(new LicensingFeatureRequestDetails(activationId, featureQty));

			// store device Id in config for future use
			authHelper.setLicensingDeviceId(deviceId);

			appToServer = createRequest(manager, featureRequestDetailsList);

			serverToApp = getResponseData(manager, appToServer);

			processResponse(serverToApp);
		} catch (LicensingValidationException | LicensingServerException error) {
			logger.error("handleLicensingRequests() - error: {}", error.getMessage());
			// Both exception types are logged with their message only and rethrown unchanged for
			// the caller to report.
			throw error;
		}
		logger.debug("handleLicensingRequests() - end");
	}

}
