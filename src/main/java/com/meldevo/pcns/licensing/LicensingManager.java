/*
 * Coordinates licensing for the application by passing licence queries and actions to a
 * LicenseProvider obtained from LicenseProviderFactory. It also runs a daily job that refreshes
 * licence details and writes expiry, grace-period and expired notices to the event log. init must
 * run before any delegating method, because each one reads licenseProvider without a null check.
 * init and reloadProviders fill in missing collaborators, so the no-argument constructor works.
 * The activation method stored in LicensingConfigurationManager decides trial handling, and
 * restoreConfiguration rebuilds that setting from stored licences when the INI value is blank.
 */
package com.meldevo.pcns.licensing;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.analytics.AnalyticsService;
import com.meldevo.pcns.configservice.LicensingConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.licensing.provider.LicenseProvider;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;

public class LicensingManager implements ILicensingManager {
	private static final Logger logger = LogManager.getLogger(LicensingManager.class);

	@Setter
	@NonNull
	private ConfigurationManager configurationManager;

	@Setter
	@NonNull
	private LicensingConfigurationManager licensingConfigurationManager;

	@Setter
	@NonNull
	private LicenseProviderFactory factory;

	@Setter
	@NonNull
	private LicensingUtils licensingUtils;

	@Setter
	@NonNull
	private AnalyticsService analyticsService;

	/**
	 * Created by init from the factory and cleared by reloadProviders; every delegating method
	 * below dereferences it directly.
	 */
	@Getter
	protected LicenseProvider licenseProvider;

	@Override
	public boolean isSetup() {
		// Only these three collaborators count here; init uses a false result to fill whichever of
		// them is null.
		return (configurationManager != null && licensingConfigurationManager != null && factory != null);
	}

	public LicensingManager() {

	}

	public LicensingManager(@NonNull ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	/**
	 * Runs daily at midnight; the actual work starts after a random delay of up to
	 * 40 minutes.
	 */
	@Scheduled(cron = "0 0 0 * * *")
	public void scheduledCheckForUpdatedLicense() {
		logger.debug("scheduledCheckForUpdatedLicense() - start");
		// Picks a delay below 40 minutes, since Math.random() is in [0,1): for example, 0.5 gives
		// 0.5*40*60*1000 = 1,200,000 ms, which is 20 minutes, and the cast to long drops any
		// fraction.
		Executor executor = CompletableFuture.delayedExecutor((long) (Math.random() * 40 * 60 * 1000),
				TimeUnit.MILLISECONDS);
		// The task runs on the delayed executor, so the scheduler thread returns at once; if
		// dailyScheduledTasks throws, the future completes exceptionally and the end message from
		// thenRun is not logged.
		CompletableFuture.runAsync(() -> dailyScheduledTasks(), executor)
				.thenRun(() -> logger.debug("scheduledCheckForUpdatedLicense() - end"));
	}

	private void dailyScheduledTasks() {
		// init comes first so that licenseProvider exists before isLicensedTier dereferences it.
		init();
		if (!isLicensedTier()) {
			logger.debug("scheduledCheckForUpdatedLicense() - no license required - end");
			return;
		}
		if (licenseProvider.shouldCheckForUpdatedLicense()) {
			// A failed update is only logged, so the expiry and grace-period checks below still
			// run on the details the provider already holds.
			try {
				logger.debug("scheduledCheckForUpdatedLicense() - Checking for updated license details");
				licenseProvider.updateLicenseDetails();
			} catch (Exception e) {
				logger.debug("scheduledCheckForUpdatedLicense() - error{}", e);
			}
		}
		// Branch order matters: a licence in its pre-expiry period is never handled as being in
		// grace, and the expired notice is written only when neither period applies and the
		// licence is not valid.
		if (isInPreExpiryPeriod()) {
			logDaysRemainingTillExpiration();
			// logic for trial activation
			LicenseDetails details = getLicense().get();
			// Analytics records a trial expiry only on a run where the trial shows exactly 0 days
			// left; 1 or -1 days do not trigger it.
			if (isTrialActivationSelected() && details.getNumberOfDaysTillLicenseExpires() == 0) {
				// trial license expired
				analyticsService.doTrialLicenseExpired();
			}
		} else if (licenseProvider.isInGracePeriod()) {
			logDaysRemainingInGracePeriod();
		} else if (!isLicensed()) {
			licenseProvider.logLicenseExpiredToEventLog();
		}
	}

	@Override
	public void reloadProviders() {
		// Clearing the provider forces init to ask the factory again, while the other
		// collaborators are kept.
		licenseProvider = null;
		init();
	}

	@Override
	public void init() {
		logger.debug("init()- start");

		// Missing collaborators are only filled with defaults; ones injected through the setters
		// are never replaced.
		if (!isSetup()) {
			if (configurationManager == null) {
				configurationManager = ServiceManager.getInstance().getConfigurationManager();
			}
			if (licensingConfigurationManager == null) {
				licensingConfigurationManager = new LicensingConfigurationManager();
			}
			if (factory == null) {
				factory = new LicenseProviderFactory();
			}
		}

		if (licenseProvider == null) {
			licenseProvider = factory.getLicenseProvider();
		}
		logger.debug("init()- end");
	}

	@Override
	public boolean isLicensed() {
		return licenseProvider.isLicensed();
	}
	
	@Override
	public boolean hasActiveTrialLicense() {
		return licenseProvider.hasActiveTrialLicense();
	}
	
	@Override
	public boolean hasExpiredTrialLicense() {
		return licenseProvider.hasExpiredTrialLicense();
	}

	@Override
	public boolean isLicensedTier() {
		return licenseProvider.isLicensedTier();
	}
	
	@Override
	public boolean isLicenseRequired() {
		// True only for a licensed tier without a valid licence; outside a licensed tier the
		// result is false whatever the licence state.
		return (licenseProvider.isLicensedTier() && !licenseProvider.isLicensed());
	}

	@Override
	public boolean hasLicense() {
		return licenseProvider.hasLicense();
	}

	@Override
	public boolean isLicenseExpired() {
		// A licensed tier with no licence at all also counts as expired.
		return isLicensedTier() && (hasExpiredLicense()  || !hasLicense());
	}

	@Override
	public boolean hasExpiredLicense() {
		// An absent licence gives false instead of failing on Optional.get.
		boolean inGracePeriod = getLicense().isPresent() ? getLicense().get().isInGracePeriod() : false;
		
		// && binds tighter than ||, so this reads (hasLicense && inGracePeriod) || (hasLicense &&
		// !isLicensed); without a licence the result is false.
		return hasLicense() && inGracePeriod || hasLicense() && !isLicensed();
	}

	@Override
	public boolean isInPreExpiryPeriod() {
		Optional<LicenseDetails> license = getLicense();
		if (license.isPresent()) {
			return license.get().isInPreExpiryPeriod();
		}
		return false;
	}

	@Override
	public boolean isInGracePeriod() {
		Optional<LicenseDetails> license = getLicense();
		if (license.isPresent()) {
			return license.get().isInGracePeriod();
		}
		return false;
	}

	@Override
	public boolean activateLicense(String activationId, int quantity) {
		return licenseProvider.activateLicense(activationId, quantity);
	}

	@Override
	public boolean returnLicense() {
		return licenseProvider.returnLicense();
	}

	@Override
	public Optional<LicenseDetails> getLicense() {
		return licenseProvider.getLicense();
	}

	@Override
	public int getLicenseQuantity() {
		return licenseProvider.getLicenseQuantity();
	}

	@Override
	public boolean processResponse(byte[] response) {
		return licenseProvider.processResponse(response);
	}

	@Override
	public boolean isOnlineActivationSelected() {
		// Each of the four selection checks compares the configured activation method with one
		// ActivationMethod constant.
		return licensingConfigurationManager.getActivationMethod().equals(ActivationMethod.CLS);
	}

	@Override
	public boolean isOfflineActivationSelected() {
		return licensingConfigurationManager.getActivationMethod().equals(ActivationMethod.OFFLINE);
	}

	@Override
	public boolean isLLSActivationSelected() {
		return licensingConfigurationManager.getActivationMethod().equals(ActivationMethod.LLS);
	}

	@Override
	public boolean isTrialActivationSelected() {
		return licensingConfigurationManager.getActivationMethod().equals(ActivationMethod.TRIAL);
	}

	/**
	 * Logs the days remaining in the grace period to the event log on the first
	 * day of the grace period, on every 7th remaining day, and on each of the last
	 * 3 days.
	 */
	private void logDaysRemainingInGracePeriod() {
		logger.debug("logDaysRemainingInGracePeriod() - start");
		if (!getLicense().isPresent()) {
			logger.debug("logDaysRemainingInGracePeriod() - no license present");
			logger.debug("logDaysRemainingInGracePeriod() - end");
			return;
		}
		LicenseDetails details = getLicense().get();
		long numberOfDaysInGracePeriod = details.getNumberOfDaysInGracePeriod();
		long numberOfDaysTillEndOfGracePeriod = details.getNumberOfDaysTillEndOfGracePeriod();
		logger.debug("logDaysRemainingInGracePeriod() - grace period duration {}", numberOfDaysInGracePeriod);
		logger.debug("logDaysRemainingInGracePeriod() - days remaining in gracePeriod {}",
				numberOfDaysTillEndOfGracePeriod);

		// With a 30-day grace period, notices go out at 29 remaining days (first day), then 28,
		// 21, 14 and 7, then 3, 2 and 1, and at 0 through the multiple-of-7 branch.
		if (numberOfDaysTillEndOfGracePeriod == numberOfDaysInGracePeriod - 1) {
			licenseProvider.logDaysRemainingInGracePeriodToEventLog(numberOfDaysTillEndOfGracePeriod);

		} else if ((numberOfDaysTillEndOfGracePeriod % 7 == 0)) {
			licenseProvider.logDaysRemainingInGracePeriodToEventLog(numberOfDaysTillEndOfGracePeriod);
		} else if ((numberOfDaysTillEndOfGracePeriod <= 3 && numberOfDaysTillEndOfGracePeriod >= 0)) {
			licenseProvider.logDaysRemainingInGracePeriodToEventLog(numberOfDaysTillEndOfGracePeriod);
		} 
		logger.debug("logDaysRemainingInGracePeriod() - end");
	}

	/**
	 * Logs the days remaining till expiration to the event log: every day for a
	 * trial activation, otherwise on the first day of the 60 day pre expiry
	 * period, on every 7th remaining day, and on each of the last 3 days.
	 */
	private void logDaysRemainingTillExpiration() {
		logger.debug("logDaysRemainingTillExpiration() - start");
		if (!getLicense().isPresent()) {
			logger.debug("logDaysRemainingTillExpiration() - no license present");
			logger.debug("logDaysRemainingTillExpiration() - end");
			return;
		}
		LicenseDetails details = getLicense().get();
		Objects.requireNonNull(details);
		// Fixed length used only to spot the first pre-expiry day, where 59 days remaining matches
		// 60 - 1.
		long preExpiryPeriodDays = 60;
		long numberOfDaysTillLicenseExpires = details.getNumberOfDaysTillLicenseExpires();
		logger.debug("logDaysRemainingTillExpiration() - days remaining till expiration {}",
				numberOfDaysTillLicenseExpires);

		// Trial activations log on every run and skip the filtering below; other methods log at
		// 59, 56, 49, … 7, 3, 2, 1 and 0 days left, so 45 days logs nothing.
		if (isTrialActivationSelected()) {
			licenseProvider.logDaysRemainingTillLicenseExpiresToEventLog(numberOfDaysTillLicenseExpires);
		} else if ((numberOfDaysTillLicenseExpires == preExpiryPeriodDays - 1)) {
			licenseProvider.logDaysRemainingTillLicenseExpiresToEventLog(numberOfDaysTillLicenseExpires);
		} else if (numberOfDaysTillLicenseExpires % 7 == 0) {
			licenseProvider.logDaysRemainingTillLicenseExpiresToEventLog(numberOfDaysTillLicenseExpires);
		} else if ((numberOfDaysTillLicenseExpires <= 3 && numberOfDaysTillLicenseExpires >= 0)) {
			licenseProvider.logDaysRemainingTillLicenseExpiresToEventLog(numberOfDaysTillLicenseExpires);
		}
		logger.debug("logDaysRemainingTillExpiration() - end");
	}

	@Override
	public void restoreConfiguration() {
		// Fetched before the blank check, but used only when the INI activation method is blank,
		// so a configured method is left untouched.
		List<LicenseDetails> allLicenses = licenseProvider.getAllLicenses();
		// Only check if ini value is an empty or null string
		if (StringUtils
				.isBlank(configurationManager.getString("Licensing", "licensingActivationMethod"))) {
			Optional<LicenseDetails> trialLicense = allLicenses.stream()
					.filter(license -> license.getType() == LicenseType.TRIAL && license.isValid()).findFirst();
			Optional<LicenseDetails> subscriptionLicense = allLicenses.stream()
					.filter(license -> license.getType() == LicenseType.SUBSCRIPTION && license.isValid()).findFirst();
			// The subscription check runs after the trial check, so when both a valid trial and a
			// valid subscription exist, the method ends as CLS.
			if (trialLicense.isPresent()) {
				licensingConfigurationManager.setActivationMethod(ActivationMethod.TRIAL);
			}
			if (subscriptionLicense.isPresent()) {
				licensingConfigurationManager.setActivationMethod(ActivationMethod.CLS);
				LicenseDetails details = subscriptionLicense.get();
				// setQuantityIni writes only when the node-count key already exists in the INI.
				licensingUtils.setQuantityIni(details.getQuantity());
			}
		}
	}
}
