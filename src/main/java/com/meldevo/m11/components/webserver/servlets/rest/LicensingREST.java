/*
 * Drives license activation over REST. POST stores the chosen activation method and proxy
 * settings, reloads the providers, then tries to activate with the given activation ID and
 * quantity. GET reports whether a license is active and whether a trial counts as deployed, and
 * DELETE returns the license. POST and DELETE need a valid form token, though DELETE also proceeds
 * when forced is set; a failed check answers 401. Activation and return failures go back in an
 * errorMessage key of the JSON reply instead of being thrown.
 */
package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.licensing.ActivationMethod;
import com.meldevo.pcns.licensing.ILicensingConfigManager;
import com.meldevo.pcns.licensing.ILicensingUtils;
import com.meldevo.pcns.licensing.provider.LicenseProvider;
import com.meldevo.pcns.licensing.provider.LicensingServerException;
import com.meldevo.pcns.licensing.provider.LicensingValidationException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensingREST extends RESTServlet {
	private static final long serialVersionUID = -9185406120065862415L;
	private static final String TRIAL_DEPLOYED = "trialDeployed";
	private static final String IS_ACTIVATED = "isActivated";
	private static final String ACTIVATION_METHOD = "activationMethod";
	private static final String ACTIVATION_ID = "activationId";
	private static final String QUANTITY = "quantity";
	/**
	 * Proxy parameters are read only in updateProxyConfig; the username and password go to
	 * AuthHelper, not to the config manager.
	 */
	private static final String PROXY_ADDRESS = "proxyAddress";
	private static final String PROXY_PORT = "proxyPort";
	private static final String PROXY_USERNAME = "proxyUsername";
	private static final String PROXY_PASSWORD = "proxyPassword";
	private static final Logger logger = LogManager.getLogger(LicensingREST.class);

	/**
	 * Constructor
	 * 
	 * @param sm
	 *            Service Manager
	 */
	public LicensingREST(ServiceManager sm) {
		super(sm);
	}

	@Override
	protected synchronized void doPost(PageContext context) throws ServletException, IOException {
		logger.debug("doPost() - start");
		try {
			if (this.verifyFormToken(context, false)) {
				createLicense(context);
			} else {
				context.getResponse().sendError(401);
			}
		} catch (IOException e) {
			logger.debug("doPost() - unable to create license, error: {}", e);
		}

		logger.debug("doPost() - end");
	}

	/**
	 * Handles POST request to create license.
	 * 
	 * @param context
	 *            the request context
	 */
	private void createLicense(PageContext context){
		try {
			HttpServletRequest request = context.getRequest();
			HttpServletResponse response = context.getResponse();
			response.setContentType("application/json");

			ILicensingConfigManager licensingConfigManager = services.getLicensingConfigManager();
			ILicensingUtils licensingUtils = services.getLicensingUtils();
			AuthHelper authHelper = services.getAuthHelper();

			// get parameters
			ActivationMethod activationMethod = ActivationMethod.getMethod(request.getParameter(ACTIVATION_METHOD));
			String activationId = request.getParameter(ACTIVATION_ID);
			String quantity = request.getParameter(QUANTITY);
			String proxyAddress = request.getParameter(PROXY_ADDRESS);
			String proxyPortStr = request.getParameter(PROXY_PORT);

			// parse quantity
			int quantityNum = licensingUtils.getQuantityFromParameter(quantity);

			// Settings are written before the provider reload and activation comes after it.
			// Moving activation earlier would run it with the previous method and proxy.
			licensingConfigManager.setActivationMethod(activationMethod);
			logger.debug("createLicense() - activationMethod: {}", activationMethod);
			updateProxyConfig(request, licensingConfigManager, authHelper, proxyAddress, proxyPortStr);

			// reload providers once the configuration has been updated
			licensingManager.reloadProviders();
			logger.debug("createLicense() - activationMethod: {}", activationMethod.getValue());
			sendActivatedResponse(response, activationId, quantityNum);
		} catch (JSONException | IOException e) {
			// Failures are logged here and not rethrown to doPost.
			logger.error(e);
		}
	}

	private void updateProxyConfig(HttpServletRequest request, ILicensingConfigManager licensingConfigManager, AuthHelper authHelper,
			String proxyAddress, String proxyPortStr) {
		// create/edit/remove new proxy details
		if (StringUtils.isBlank(proxyAddress) || !NumberUtils.isCreatable(proxyPortStr)) {
			licensingConfigManager.clearProxyDetails();
			authHelper.removeLicensingProxyUsername();
			authHelper.removeLicensingProxyPassword();
		} else {
			String proxyUsername = request.getParameter(PROXY_USERNAME);
			String proxyPassword = request.getParameter(PROXY_PASSWORD);
			licensingConfigManager.setProxyAddress(proxyAddress);
			licensingConfigManager.setProxyPort(NumberUtils.createInteger(proxyPortStr));

			// username and password must be set together
			if (StringUtils.isNotBlank(proxyUsername) && StringUtils.isNotBlank(proxyPassword)) {
				authHelper.setLicensingProxyUsername(proxyUsername);
				authHelper.setLicensingProxyPassword(proxyPassword);
			} else if (StringUtils.isBlank(proxyUsername) && StringUtils.isBlank(proxyPassword)) {
				authHelper.removeLicensingProxyUsername();
				authHelper.removeLicensingProxyPassword();
			}
		}
	}

	private void sendActivatedResponse(HttpServletResponse response, String activationId, int quantityNum)
			throws IOException {
		JSONObject json = new JSONObject();

		try {
			// The boolean from activateLicense becomes isActivated. A validation or server
			// exception forces it to false and adds its message, and the finally block writes and
			// closes the reply on every path.
			boolean isActivated = licensingManager.activateLicense(activationId, quantityNum);
			json.put(IS_ACTIVATED, isActivated);
		} catch (LicensingValidationException | LicensingServerException e) {
			json.put("errorMessage", e.getMessage());
			json.put(IS_ACTIVATED, false);
		} finally {
			response.getWriter().print(json);
			response.getWriter().close();
		}
	}

	@Override
	protected synchronized void doGet(PageContext context) throws ServletException, IOException {
		logger.debug("doGet() - start");

		try {
			HttpServletResponse response = context.getResponse();
			response.setContentType("application/json");
			JSONObject json = new JSONObject();

			licensingManager.init();
			json.put(IS_ACTIVATED, licensingManager.isLicensed());

			LicenseProvider licenseProvider = licensingManager.getLicenseProvider();
			// True when any trial license exists or when no trial file is available. For example,
			// no trial license with a trial file present gives false.
			json.put(TRIAL_DEPLOYED,
					(licenseProvider.hasAnyTrialLicense() || !licenseProvider.isTrialFileAvailable()));

			response.getWriter().print(json);
			response.getWriter().close();
		} catch (JSONException | IOException e) {
			logger.error(e);
		}

		logger.debug("doGet() - end");
	}

	@Override
	protected void doDelete(PageContext context, boolean forced) throws ServletException, IOException {
		logger.debug("doDelete() - start");
		try {
			// verifyFormToken is still evaluated first, and forced only lets the delete go ahead
			// when that check fails.
			if (verifyFormToken(context, false) || forced) {
				deleteLicense(context);
			} else {
				context.getResponse().sendError(401);
			}
		} catch (IOException e) {
			logger.debug("doDelete() - failed to return license, error: {}", e);
		}

		logger.debug("doDelete() - end");
	}

	/**
	 * Handles DELETE request to return license
	 * 
	 * @param context
	 *            the request context
	 */
	private void deleteLicense(PageContext context) {
		try {
			HttpServletResponse response = context.getResponse();
			response.setContentType("application/json");

			licensingManager.init();
			JSONObject json = new JSONObject();
			// On success the body is {} with the default status; on a LicensingServerException it
			// carries errorMessage with status 409.
			returnLicense(json, response);

			response.getWriter().print(json);
			response.getWriter().close();
		} catch (IOException e) {
			logger.error("deleteLicense() - failed to delete license, error: {}", e);
		}
	}

	private void returnLicense(JSONObject json, HttpServletResponse response) {
		try {
			licensingManager.returnLicense();
		} catch (LicensingServerException e) {
			json.put("errorMessage", e.getMessage());
			// The status is set here, before deleteLicense prints the body, because a status
			// change after the response is committed has no effect.
			response.setStatus(HttpServletResponse.SC_CONFLICT);
		}
	}
}
