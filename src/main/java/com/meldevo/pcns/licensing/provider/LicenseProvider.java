package com.meldevo.pcns.licensing.provider;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.analytics.AnalyticsService;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ProductVersion;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.licensing.Features;
import com.meldevo.pcns.licensing.ILicensingConfigManager;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.licensing.ILicensingUtils;
import com.meldevo.pcns.licensing.LicenseDetails;
import com.meldevo.pcns.licensing.LicenseType;
import com.meldevo.pcns.licensing.LicensingFeatureRequestDetails;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.flexnet.licensing.client.ICapabilityResponseData;
import com.flexnet.licensing.client.IFeature;
import com.flexnet.licensing.client.ILicenseManager;
import com.flexnet.licensing.client.ILicensing;
import com.flexnet.licensing.client.IResponseStatus;
import com.flexnet.licensing.client.LicensingFactory;
import com.flexnet.licensing.exceptions.InputTypeMismatchException;
import com.flexnet.licensing.exceptions.InsufficientDataException;
import com.flexnet.licensing.exceptions.ResponseHostIdMismatchException;
import com.flexnet.lm.FlxException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;

/**
 * Base class for all licensing providers.
 *
 */
public abstract class LicenseProvider {
	
	protected ILicensingConfigManager config;

	protected AuthHelper authHelper;
	
	protected ProductVersion productVersion;
	
	protected ApplicationErrorHandler errorHandler;
	
	protected Utils webServerUtils;
		
	protected ILicensing licensing;
	
	protected ResourceBundleWrapper bundle;
	
	protected ILicensingUtils licensingUtils;
	
	protected ILicensingManager licensingManager;

	protected String deviceId;
	
	protected static final String TRIAL_LICENSE_FILE_NAME = "license.bin";
	
	protected Path licenseFilePath;
	
	private AnalyticsService analyticsService;
	
    public static final String LICENSING_EXCEPTIONS_GENERAL_ERROR =
            "Licensing.Exceptions.GeneralError";
	
	public static final String LICENSING_EXCEPTIONS_TRIAL_ALREADY_ACTIVATED =
			"Licensing.Exceptions.TrialAlreadyActivated";
	
	public static final String LICENSING_EXCEPTIONS_TRIAL_ACTIVATION_EXPIRED =
			"Licensing.Exceptions.TrialActivationExpired";
	
    private static final String HOST_NAME = "PCNS";
    private static final String HOST_TYPE = "GSE_D_CLIENT";
    private static final Logger logger = LogManager.getLogger(LicenseProvider.class);
    
    private Pattern activationIdPattern = Pattern.compile("^[a-zA-Z0-9-]*$");

    public LicenseProvider(
			ILicensingConfigManager config,
			AuthHelper authHelper,
			ProductVersion productVersion,
			ApplicationErrorHandler errorHandler,
			Utils webServerUtils,
			ILicensingUtils licensingUtils,
			ILicensingManager licensingManager,
			AnalyticsService analyticsService) {
		
		// Resolved once against the process working directory at construction time, so later
		// changes to user.dir are not picked up by isTrialFileAvailable.
		this.licenseFilePath = Paths.get(System.getProperty("user.dir"), TRIAL_LICENSE_FILE_NAME).normalize();

		this.config = config;
		
		this.authHelper = authHelper;
		
		this.productVersion = productVersion;
		
		this.errorHandler = errorHandler;

		this.webServerUtils = webServerUtils;

		this.licensingUtils = licensingUtils;

		this.licensingManager = licensingManager;
		
		this.analyticsService = analyticsService;
		
		// Runs from the constructor before any subclass fields are initialised, so a subclass
		// override must not depend on its own fields.
		setUpLicensing();
	}
	
    /**
     * Set up the licensing framework.
     */
	protected void setUpLicensing() {

		
		logger.debug("setUpLicensing() - start");

		try {
			
			// Every event log message in this class is looked up in this bundle, so a failure here
			// leaves bundle null for all of those lookups.
			bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
			
			// The SDK keeps trusted storage under the user home, while the trial file is looked up
			// under user.dir; these two can be different directories.
			String licensingWorkingDirectory = System.getProperty("user.home");
			
			logger.debug("setUpLicensing() - Configure licensing SDK to store files in: {}", licensingWorkingDirectory);

			// Factory accepts:             	ISV Identity String, Working Directory (for storing trusted storage, and logs).
			this.licensing = LicensingFactory.getLicensing(this.productVersion.getIdentity(), licensingWorkingDirectory);
			
			this.deviceId = licensingUtils.getDeviceId();
			
			// The custom host ID must be set before the license manager is obtained and used, so
			// that requests and responses are bound to this device ID.
			licensing.setCustomHostID(this.deviceId);
			
			// Get License Manager.
			ILicenseManager manager = licensing.getLicenseManager();

			manager.setHostName(HOST_NAME);
			manager.setHostType(HOST_TYPE);
			
		} catch (Exception e) {
			logger.error("setUpLicensing() - error: {}", e);
		}
	
		logger.debug("setUpLicensing() - end");
	}

    /**
     * Is this the selected provider object?
     * 
     * @return true if this object is the configured provider for this installation.
     */
	public abstract boolean isSelectedProvider();
	
	/**
	 * Get the latest license details available, for example check with the automatic licensing cloud service. 
	 */
	public abstract void updateLicenseDetails();
	
	/**
	 * Create the request object to send to the licensing server.
	 */
	protected abstract byte[] createRequest(ILicenseManager licenseManager, List<LicensingFeatureRequestDetails> requestDetails);

	/**
	 * Get the response data from the licensing server for the given request.
	 */
	protected abstract byte[] getResponseData(ILicenseManager licenseManager, byte[] requestData);
	
	/**
	 * Sends the request to the URL. 
	 */
	protected abstract byte[] sendRequestToServer(byte[] requestData, String url);
	
	protected abstract void handleLicensingRequests(String activationId, int quantity);
	
	

	
	public boolean hasSubscriptionLicense() {
		
		boolean subLicensePresent = getAllLicenses().stream()
				.anyMatch(l -> Features.isFeature(l.getFeatureName()) 
						&& l.isValid() 
						&& l.getType() == LicenseType.SUBSCRIPTION);

		logger.debug("hasSubscriptionLicense() - end, subscription license active: {}", subLicensePresent);

		return subLicensePresent;
	}
	
	public boolean hasActiveTrialLicense() {
		
		boolean trialLicensePresent = getAllLicenses().stream()
				.anyMatch(l -> Features.isFeature(l.getFeatureName()) 
						&& l.isValid()
						&& l.getType() == LicenseType.TRIAL);

		logger.debug("hasActiveTrialLicense() - end, trial license active: {}", trialLicensePresent);

		return trialLicensePresent;
	}
	
	public boolean hasAnyTrialLicense() {
		
		boolean isTrialEmbedded = getAllLicenses().stream()
				.anyMatch(l -> Features.isFeature(l.getFeatureName()) 
						&& l.getType() == LicenseType.TRIAL);

		logger.debug("hasAnyTrialLicense() - end, trial license active: {}", isTrialEmbedded);

		return isTrialEmbedded;
	}

	/**
	 * Return true if any license considered a trial has now expired.
	 * Will return false if there is embedded trial that is still good 
	 * was is a subscription or other VHCI license.
	 * 
	 * @return true if an installed trial license is expired
	 */
	public boolean hasExpiredTrialLicense() {
		
		boolean isExpiredTrialLicense = getAllLicenses().stream()
				.anyMatch(l -> Features.isFeature(l.getFeatureName()) 
						&& l.isValid() == false
						&& l.getType() == LicenseType.TRIAL);

		logger.debug("hasExpiredTrialLicense - end, trial license expired: {}", isExpiredTrialLicense);

		return isExpiredTrialLicense;
	}
	
	
	/**
	 * This is used to test if any license is installed on the server and we can run PCNS.
	 * 
	 * For Japanese versions, this will always return true, no matter what.
	 * 
	 * @return true if there is a license installed, or this is a Japanese build.
	 */
	public boolean isLicensed() {
		
		logger.debug("isLicensed() - start");

		// Japanese builds skip every license check and are always treated as licensed.
		if (webServerUtils.isJapanese()) {
			logger.debug("isLicensed() - Japanese build, considered as licensed, returning true");

			return true;
		}
		
		boolean licenseFound = getAllLicenses().stream()
				.anyMatch(l -> Features.isFeature(l.getFeatureName()) && l.isValid());
		
		logger.debug("isLicensed() - end, is licensed {}", licenseFound);
		
		return licenseFound;
	}

	public int getLicenseQuantity() {

		Optional<LicenseDetails> license = getLicense();
		
		int quantity = 0;

		if (license.isPresent()) {
			
			quantity = license.get().getQuantity();
		}
		
		logger.debug("getLicenseQuantity() - quantity {}", quantity);

		return quantity;
	}

	/**
	 * Indicates whether any protected PCNS license is installed on the system.  This includes installed licenses that have expired.
	 * If you need to know whether PCNS is properly licensed and protected PCNS feature will work, use isLicensed()
	 * 
	 * For the Japanese Tier/version of PCNS, this will alaways return true.  There is no licensing on this version.
	 * 
	 * @return true if any PCNS or VHCI license is installed on this system, even if it has expired.
	 */
	public boolean hasLicense() {

		if (webServerUtils.isJapanese()) {
			logger.debug("hasLicensed() - Japanese build, considered as licensed, returning true");

			return true;
		}

		boolean licenseInstalled = getAllLicenses().stream()
				.anyMatch(l -> Features.isFeature(l.getFeatureName()));
		
		logger.debug("hasLicense() - license found {}", licenseInstalled);

		return licenseInstalled;
	}
	
	
	/**
	 * Check if the current protected PCNS feature is in it`s grace period.
	 * 
	 * Note, that if the feature is already past it`s grace period, this will return FALSE, 
	 * not true.
	 * 
	 * @return true if the feature is in it`s grace period
	 */
	public boolean isInGracePeriod() {
		
		Optional<LicenseDetails> license = getLicense();

		boolean inGracePeriod = false;
		
		if (license.isPresent()) {
			
			inGracePeriod = license.get().isInGracePeriod();
		}
		
		return inGracePeriod;
	}
	
	public boolean shouldCheckForUpdatedLicense() {
		
		logger.debug("shouldCheckForNewLicense() - start");

		boolean shouldCheck = false;
		
		List<LicenseDetails> licenses = getAllLicenses();
		
		// Should pretty much always have a license...
		if (licenses != null && !licenses.isEmpty()) {
			
			for (LicenseDetails license : licenses) {
				
				// Only licenses whose names are product features are considered; the first one
				// that asks for a check is enough.
				if (Features.isFeature(license.getFeatureName()) && license.shouldCheckForUpdatedLicense()) {
					
					logger.debug("shouldCheckForNewLicense() - License is about to expire, check new details");
					
					shouldCheck = true;
					
					break;
				} 
			}
		}
		
		
		if (shouldCheck == false) {
			logger.debug("shouldCheckForNewLicense() - no valid license found");
		}
		
		return shouldCheck;
	}

	/**
	 * Activate a new licensing key on the system.  This currently only supports connected licenses, like
	 * licensing via CVC Cloud or lOCS (Local Operations Center Software).
	 * 
	 * Embedded (disconnected) trials are installed another way.
	 */
	public boolean activateLicense(String activationId, int quantity) {

		logger.debug("activateLicense() - start");

		boolean olass = licensingManager.isOfflineActivationSelected();

		// a trial counts as previously activated unless there is no trial license and the trial file exists
		boolean previousTrialLicenseActivated = true;
		if (!hasAnyTrialLicense() && isTrialFileAvailable()) {

			previousTrialLicenseActivated = false;
		}

		// Captured before the request so that a blank value afterwards can separate a new
		// subscription from a renewal.
		String previousLicenseActivationId = authHelper.getLicensingActivationId();
		
		handleLicensingRequests(activationId, quantity);
		
		boolean licensed = isLicensed();	
		
		
		// The activation ID and quantity are stored only after a successful activation, so a
		// failed attempt keeps the earlier stored values.
		if (licensed && StringUtils.isNotBlank(activationId)) {

			logger.debug("activateLicense() - Setting License Activation ID, quantity and device ID");
			
			authHelper.setLicensingActivationId(activationId);

			licensingUtils.setQuantityIni(quantity);		
		}
		
		// check if trial license used previously is used for subscription activation
		// then send CEIP event as Trial to subscription license activation
		if (!olass && licensed && StringUtils.isNotBlank(activationId)
				&& StringUtils.isBlank(previousLicenseActivationId)) {

			if (previousTrialLicenseActivated) {

				analyticsService.doSubscriptionLicenseActivatedPreviousTrialActivated();
				logger.debug("activateLicense() - CEIP event sent - Subscription license - Previous Trial");
				
			} else if (StringUtils.isNotBlank(activationId)){

				analyticsService.doSubscriptionLicenseActivatedNoPreviousTrial();
				logger.debug("activateLicense() - CEIP event sent - Subscription License - No Trial");
				
			}
		}

		if (!olass && licensed && StringUtils.isNotBlank(previousLicenseActivationId)) {

			analyticsService.doRenewalSubscriptionLicenseActivated();
			logger.debug("activateLicense() - CEIP event sent - Renewal license");

		}

		logger.debug("activateLicense() - end, is licensed: {}", licensed);

		return licensed;
	}
	
	/**
	 * Return any CVC Cloud or lOCS licenses that are sessionized back to thte pool.  This is how 
	 * sessionized subscription/connected licenses are returned in a graceful manner so they can be 
	 * used somewhere else.
	 */
	public boolean returnLicense() {

		logger.debug("returnLicense() - start");

		boolean licensed = false;
		
		String licenseActivationId = authHelper.getLicensingActivationId();

		// Read before the return request, because afterwards the quantity would be 0 and the event
		// log needs the number that was returned.
		int oldLicenseQuantity = getLicenseQuantity();
		
		// Send licensing request to Capability License Server.  The method depends on the provider.  
		// The connected provider will send requests over the internet to CLS, the disconnected 
		// will use offline responses that activation IDs can be entered on the Licensing Panel.
		handleLicensingRequests(licenseActivationId, 0);

		licensed = hasSubscriptionLicense();
		
		// The stored ID is removed only when no subscription license is left. If the return fails,
		// the ID is kept so the return can be tried again.
		if (!licensed) {

			logger.debug("returnLicense() - Removing License Activation ID");
			
			authHelper.removeLicensingActivationId();
			
			logLicensesReturnedToEventLog(oldLicenseQuantity);
		}
		
		logger.debug("returnLicense() - end, isLicensed: {}", licensed);

		return licensed;
	}

	protected void addRequestDetailsForReturningOldActivationID(String licenseActivationCode, List<LicensingFeatureRequestDetails> requests) {
		
		String oldLicenseActivationID = authHelper.getLicensingActivationId();
	
		// An earlier, different activation ID is added with quantity 0 so it is given back while
		// the new one is activated. Re-sending the same ID is skipped so that this entry does not
		// set the new request to zero.
		if (StringUtils.isNotBlank(oldLicenseActivationID) && !oldLicenseActivationID.equals(licenseActivationCode)) {
		
			logger.debug("handleLicensingRequests() - expired license, adding former activation ID to return it");
			
			LicensingFeatureRequestDetails reqDetails = new LicensingFeatureRequestDetails(oldLicenseActivationID, 0);
			
			requests.add(reqDetails);
		}
	}


	/**
	 * Process a response from the licensing server.
	 * 
	 * @param responseData
	 * @throws LicensingValidationException
	 */
	public boolean processResponse(byte[] responseData)	throws LicensingValidationException {

		logger.trace("processResponseData() - start");
		
		List<IFeature> purchased = new ArrayList<IFeature>();

		ILicenseManager manager = licensing.getLicenseManager();
		
		// These three values are captured before the response is applied, so the event log
		// afterwards can tell a first activation apart from a quantity change.
		boolean wasLicensedBefore = hasSubscriptionLicense();
		boolean licensedBefore = isLicensed();
		int quantity = getLicenseQuantity();

		try {

			// Null or empty response data skips all SDK processing; the method then only re-checks
			// licensing and may still log activation or quantity events from state that was
			// already present.
			if (responseData != null && responseData.length > 0) {

				ICapabilityResponseData response = manager.processCapabilityResponse(responseData);

				List<IResponseStatus> statuses = response.getResponseStatus();

				// Each status code that maps to a known failure throws from inside the lambda, so
				// the first such status ends processing and no features are read. Any other code
				// is only logged and processing goes on.
				statuses.forEach(status -> {

					
					long code = status.getCode();

					if (code == 5) {

						logger.error("processResponseData() - license expired");
						
						String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.Expired");
						
						logLicenseExpiredToEventLog();

						throw new LicensingValidationException(msg);

					} else if (code == 14) {
						
						logger.error("processResponseData() - license quantity exceeded");
						
						String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.QuantityExceeded");
						
						logQuantityExceededToEventLog();

						throw new LicensingValidationException(msg);

					} else if (code == 1) {
						
						logger.error("processResponseData() - invalid activation ID");
						
						String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.InvalidActivationID");
						
						logInvalidActivationIdToEventLog();

						throw new LicensingValidationException(msg);

					} else if (code == 7) {
						
						logger.error("processResponseData() - license quantity exceeded on LLS");
						
						String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.QuantityExceeded");
						
						logQuantityExceededToEventLog();
						
						throw new LicensingValidationException(msg);

					} else if (code == 15) {
						
						logger.error("processResponseData() - no Licenses available on LLS");
						
						String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.NoLicensesOnLLS");
						
						logNoLicensesOnLLSToEventLog();

						throw new LicensingValidationException(msg);
					}

					logger.debug("processResponseData() - Error, response code is: {}", code);
				});

				
				logger.trace("processResponseData() - processing response");
				
				List<IFeature> features = response.getFeatures();

				if (!features.isEmpty()) {

					logger.trace("processResponseData() - number of features found: {}", features.size());

					
					// If we are not a valid feature, throw exception.
					boolean noValidFeaturePresent = features.stream().noneMatch(f -> Features.isFeature(f.getName()));
					
					if (noValidFeaturePresent) {
					
						String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.IncorrectProduct");
						
						throw new LicensingValidationException(msg);
					}
					
				} else if (features.isEmpty() && licensedBefore == false){
					
					logger.error("processResponseData() - no features found in the response");

					String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.Expired");
					
					logLicenseExpiredToEventLog();

					throw new LicensingValidationException(msg);

				} 
			}

		} catch (InsufficientDataException | InputTypeMismatchException | ResponseHostIdMismatchException e) {
			logger.error("processResponseData() - Response is invalid, error: {}", e);

			String msg = Utils.getResourceString(bundle, "Licensing.Exceptions.InvalidResponse");

			throw new LicensingValidationException(msg);

		} catch (FlxException e) {
			logger.error("processResponseData() - Flx Exception: error: {}", e);

		} catch (LicensingValidationException licensingValidationException) {

			throw licensingValidationException;

		} catch (Exception e) {
			logger.error("processResponseData() - Response is invalid, error: {}", e);

			String msg = Utils.getResourceString(bundle, LICENSING_EXCEPTIONS_GENERAL_ERROR);

			logGenericErrorToEventLog();

			throw new LicensingValidationException(msg);
		}

		boolean isNowLicensed = isLicensed();

		// A first activation is judged by the earlier subscription state, while the quantity
		// branch needs any valid license; an already valid trial turned into a subscription
		// therefore logs as activated, not updated.
		if (isNowLicensed && !wasLicensedBefore) {
			
			logLicensesActivatedToEventLog(getLicenseQuantity());
			
		} else if (isNowLicensed && (quantity != getLicenseQuantity())) {
			
			logLicensesUpdatedToEventLog(getLicenseQuantity());
		}
		
		logger.trace("processResponseData() - end");

		return isNowLicensed;
	}
	
    /**
     * Return all licenses that can be valid.
     */
	public List<LicenseDetails> getAllLicenses() {
		
		logger.debug("getAllLicenses() - start");
		
		List<LicenseDetails> licenses = new ArrayList<>();

		// licensing stays null when setUpLicensing failed, because that method catches every
		// exception. Every query then sees no licenses instead of throwing.
		if (licensing == null) {
			
			logger.warn("getAllLicenses() - License Manager not initialised.  Can't tell what licenses we have.");
			
			return licenses;
		}
		
		ILicenseManager manager = licensing.getLicenseManager();

		List<IFeature> trustedFeatures = null;
		List<IFeature> trialFeatures = null;
		
		// If the trusted storage call throws, both lists stay null and the method returns an empty
		// list, which every has/is check below treats as unlicensed.
		try {
			trustedFeatures = manager.getFeaturesFromTrustedStorage(false);
			trialFeatures = manager.getFeaturesFromTrials();
		} catch (FlxException e) {
			
			logger.error("getAllLicenses() - error: {}", e);
		}
		
		
		// Starts out as an immutable empty list, so it is only used as the source for addAll and
		// is never modified itself.
		List<LicenseDetails> addedLicenses = Collections.emptyList();
		
		// If there`s a trusted feature, use that with a Subscription License Type
		if (trustedFeatures != null && !trustedFeatures.isEmpty()) {
			logFeatureList(trustedFeatures,LicenseType.SUBSCRIPTION);
			addedLicenses = convertFeaturesToLicenses(trustedFeatures, LicenseType.SUBSCRIPTION);

		// Oh no, it`s not trusted.  Must be a trial license.
		} else if (trialFeatures != null && !trialFeatures.isEmpty()) {
			logFeatureList(trialFeatures,LicenseType.TRIAL);
			addedLicenses = convertFeaturesToLicenses(trialFeatures, LicenseType.TRIAL);
		}

		logger.debug("getAllLicenses() - licenses added: {}", addedLicenses);
		
		licenses.addAll(addedLicenses);
		
		logger.debug("getAllLicenses() - end, number of features found: {}", licenses.size());

		return licenses;
	}

	/**
	 * Log features from a License Manager feature list.
	 */
	private void logFeatureList(@NonNull List<IFeature> features, @NonNull LicenseType licenseType) {
		
		logger.debug("logFeatureList() - Logging features for LicenseType.{}", licenseType.name());
		
		logger.debug("logFeatureList() - List size: {}", features.size());
		
		for (IFeature feature : features) {
			
			logger.debug("logFeatureList(): Feature: {}", feature);
			
		}
		
	}

	/**
	 * Convert a list of features to a list of license details with a given license type.
	 */
	protected List<LicenseDetails> convertFeaturesToLicenses(@NonNull List<IFeature> features, @NonNull LicenseType type) {
		
		List<LicenseDetails> licenses = Collections.emptyList();
		
		// Subscriptions use the entitlement expiration and trials use the plain expiration.
		// Features whose names are not product features are dropped here, so callers only ever see
		// known features.
		licenses = features
				.stream()
				.filter(f -> Features.isFeature(f.getName()))
				.map(f -> new LicenseDetails(
						type, 
						f.getName(), 
						f.getStartDate(), 
						type == LicenseType.SUBSCRIPTION ? f.getEntitlementExpiration() : f.getExpiration(), 
						f.getFinalExpiration(), 
						(int) f.getCount(), 
						f.getVersion()))
				.collect(Collectors.toList());
		
		return licenses;
	}

	public Optional<LicenseDetails> getLicense(String featureName) {
		
		logger.debug("getLicense() - start  {}", featureName);

		List<LicenseDetails> licenses = getAllLicenses();
		
		// findAny is used, so if several licenses share a name it is not defined which one is
		// returned.
		return licenses.stream().filter(f -> f.isNamed(featureName)).findAny();
	}
	
	/**
	 * The VHCI license takes priority over VxRail; if both are installed, quantity and grace
	 * period come only from VHCI.
	 */
	public Optional<LicenseDetails> getLicense() {
		
		// we check for VHCI license always first
		Optional<LicenseDetails> vhci = getLicense(Features.FEATURE_VHCI.getFeatureName());
		
		if (vhci.isPresent()) {
			return vhci; 
		}
		
		// if VX Rail license present, we return it
		Optional<LicenseDetails> vxrail = getLicense(Features.FEATURE_VXRAIL.getFeatureName());
		
		if (vxrail.isPresent()) {
			return vxrail;
		}
		
		return Optional.empty();
	}
	
    /**
     * Allows only ASCII letters, digits and hyphens. Because of the * the empty string also
     * matches, and a null argument throws NullPointerException from the matcher.
     */
    protected boolean validateActivationId(String licenseActivationId) {

        Matcher matcher = activationIdPattern.matcher(licenseActivationId);
        return matcher.matches();
	}

	public void logDaysRemainingInGracePeriodToEventLog(double daysRemainingInGracePeriod) {
		
		String time = MessageFormat.format(Utils.getResourceString(bundle, 
				"Licensing.DaysRemainingInGracePeriod"), 
				daysRemainingInGracePeriod);
		
		errorHandler.put(time);
	}
	
	public void logDaysRemainingTillLicenseExpiresToEventLog(double daysRemainingTillLicenseExpires) {
		
		String time = MessageFormat.format(Utils.getResourceString(bundle, 
				"Licensing.DaysRemainingTillExpiration"), 
				daysRemainingTillLicenseExpires);
		
		errorHandler.put(time);
	}

	private void logLicensesActivatedToEventLog(int quantity) {
		
		String msg = MessageFormat.format(Utils.getResourceString(bundle, 
				"Licensing.Events.Activated"), 
				quantity);
		
		errorHandler.put(msg);
	}
	
	private void logLicensesUpdatedToEventLog(int quantity) {
                    
		String msg = MessageFormat.format(Utils.getResourceString(bundle, 
				"Licensing.Events.QuantityUpdated"), 
				quantity);
		
		errorHandler.put(msg);
	}
	
	private void logLicensesReturnedToEventLog(int quantity) {
		
		String msg = MessageFormat.format(Utils.getResourceString(bundle, 
				"Licensing.Events.Returned"), 
				quantity);
		
		errorHandler.put(msg);
	}
	
	public void logLicenseExpiredToEventLog() {
		
		logToEventLog("Licensing.ExpiredMessage");
	}
	
	private void logQuantityExceededToEventLog() {
		
		logToEventLog("Licensing.Exceptions.QuantityExceeded");
	}
	
	private void logNoLicensesOnLLSToEventLog() {
		
		logToEventLog("Licensing.Exceptions.NoLicensesOnLLS");
	}
	
	private void logInvalidActivationIdToEventLog() {
		
		logToEventLog("Licensing.Exceptions.InvalidActivationID");
	}
	
	private void logGenericErrorToEventLog() {
		
		logToEventLog(LICENSING_EXCEPTIONS_GENERAL_ERROR);

	}
	
	public void logUnableToConnectToClsEventLog() {
		
		logToEventLog("Licensing.Exceptions.UnableConnectCls");

	}
	
	public void logUnableToConnectToLlsEventLog() {
		
		logToEventLog("Licensing.Exceptions.UnableConnectLls");

	}
	
	public void logToEventLog(String key) {
		
		String eventLogMessage = Utils.getResourceString(bundle, key);

		errorHandler.put(eventLogMessage);
	}

	public boolean isLicensedTier() {
		
		return licensingUtils.isLicensedTier();
	}


	/**
	 * As trials are still manually installed like and unembedded DCR, we determine a trial by 
	 * looking for it`s unique file in the working directory.
	 */
	public boolean isTrialFileAvailable() {

		File licenseFile = licenseFilePath.toFile();

		boolean isAvailable = licenseFile.exists() && licenseFile.canRead();

		logger.debug("isTrialFileAvailable() - Available: {}", isAvailable);

		return isAvailable;
	}
}
