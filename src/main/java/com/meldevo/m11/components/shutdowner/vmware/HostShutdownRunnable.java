/*
 * Shuts down one ESXi host as a Runnable. For a vSAN host it checks that every VM is powered off
 * and tries maintenance mode once. It then combines a bounded wait for vSAN resync traffic with
 * maintenance-mode retries before powering the host off. A non-vSAN host gets one maintenance-mode
 * attempt and then the shutdown. Each attempt holds the maintenance mode lock from the
 * ShutdownState, and the HostSystem is revalidated before every use. The setters are read during
 * run, so they must be set beforehand; isShutdownResult reports the outcome afterwards.
 */
package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanSyncTraffic;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.mo.HostSystem;

import java.util.concurrent.Semaphore;

import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostShutdownRunnable implements Runnable {

	private static final Logger logger = LogManager.getLogger(HostShutdownRunnable.class);

	private HostSystem hostSystem;
	@Setter
	private boolean isVirtualHostsShutdownEnabled = false;
	@Setter
	private boolean isVsanHost = false;
	@Setter
	private int delayMaintenanceModeTimeout = 0;
	/**
	 * Stays zero until run loads it for a vSAN host. It then bounds both the maintenance-mode
	 * retry loop and the resync wait loop.
	 */
	private int retry_limit = 0;
	@Setter
	private Semaphore semaphore;
	private ShutdownState theState;
	private boolean isShutdownResult = false;
	private ServiceManager services;
	@Setter
	private boolean isVcsaHost = false;
	private int ups_setup_idx;
	private String host;

	public HostShutdownRunnable(String host, ShutdownState theState, int ups_setup_idx, @NonNull ServiceManager sm) {
		logger.debug("HostShutdownRunnable() - host: {}", host);
		this.services = sm;
		this.host = host;
		this.theState = theState;
		this.ups_setup_idx = ups_setup_idx;
	}

	@Override
	public void run() {

		logger.info("run() - start, host: {}, isVsan: {}", host, isVsanHost);

		try {

			if (isVsanHost) {

				logger.debug("run() - vSan Host");

				// get retry limit from config
				retry_limit = services.getVirtualConfigurationManager().getVsanSyncRetryLimit();

				// check if host can enter maintenance mode, then try it once
				if (isMaintenanceModeValidForHost() && !putHostIntoMaintenanceMode(false)) {

					// Maintenance Mode cannot be enabled at first, wait before we enable it
					if (new VsanSyncTraffic().isSyncTrafficActiveForHost(getValidHostSystem())) {
						// With resync active, the wait runs first and the retries follow.
						// Otherwise the retries run first, and any resync seen afterwards is still
						// waited out.
						waitIfSyncActiveOnVsanHost();
						putHostIntoMaintenanceModeWithRetry();
					} else {
						putHostIntoMaintenanceModeWithRetry();
						waitIfSyncActiveOnVsanHost();
					}

				} else {
					// Reached when the host is not valid for maintenance mode or the first attempt
					// succeeded. Either way, only the resync wait precedes shutdown, so a host
					// that failed the check is still shut down.
					waitIfSyncActiveOnVsanHost();
				}

				// all is done
				shutdownHost();

			} else {
				logger.debug("run() - non-vSan Host");

				// Passing true gives a single attempt that logs an event on failure. The shutdown
				// proceeds whatever the result.
				putHostIntoMaintenanceMode(true);
				shutdownHost();
			}

		} catch (Exception e) {
			logger.warn("run() - Exception raised during Host Shutdown: {}", e);
			// Rethrown after logging, so the calling thread sees the failure; the finally block
			// still runs first.
			throw e;

		} finally {

			// Released exactly once per run, on both the normal and the exception path, so a
			// thread acquiring permits is not left blocked by a failed host.
			if (semaphore != null) {
				logger.debug("run() - release semaphore");

				semaphore.release();
			}
			logger.debug("run() - end");
		}
	}

	/**
	 * Returns false with an error event when the host cannot be resolved, and false with an
	 * invalid event when a VM on it is still powered on.
	 */
	private boolean isMaintenanceModeValidForHost() {

		logger.debug("isMaintenanceModeValidForHost() - start, host: {}", host);

		boolean valid = true;

		if (getValidHostSystem() == null) {
			services.getVirtualLoggingUtils().logMaintenanceModeErrorEvent(host);
			valid = false;
		} else if (!services.getHostSystemUtils().areAllVMsPoweredOff(getValidHostSystem(), true)) {
			services.getVirtualLoggingUtils().logMaintenanceModeInvalidEvent(host);
			valid = false;
		}

		logger.info("isMaintenanceModeValidForHost() - end, result: {}", valid);
		return valid;
	}

	/**
	 * Try once to put the ESXi Host into maintenance mode.
	 *
	 * @return true for success, false for failure.
	 */
	private boolean putHostIntoMaintenanceMode(boolean logOnFailure) {
		return putHostIntoMaintenanceMode(0, logOnFailure);
	}

	private boolean putHostIntoMaintenanceModeWithRetry() {
		return putHostIntoMaintenanceMode(retry_limit, true);
	}

	/**
	 * The do-while always makes at least one attempt, so maxAttempts 0 or 1 gives one. With
	 * maxAttempts 3, attempts 0, 1 and 2 run, and the loop ends when ++attempt reaches 3. An
	 * exception counts as a failed attempt, and retried is false only on the first.
	 */
	private boolean putHostIntoMaintenanceMode(int maxAttempts, boolean logOnFailure) {
		logger.info("putHostIntoMaintenanceMode() - start, host: {}", host);

		HostMaintenanceMode hostMaintenanceModeInstance =
				services.getHostSystemUtils().getHostMaintenanceModeInstance(host, true, theState, ups_setup_idx, services);
		hostMaintenanceModeInstance.setVsanHost(isVsanHost);
		hostMaintenanceModeInstance.setVirtualHostsShutdownEnabled(isVirtualHostsShutdownEnabled);
		hostMaintenanceModeInstance.setDelayMaintenanceModeTimeout(delayMaintenanceModeTimeout);


		boolean success = false;
		boolean retried = false;
		int attempt = 0;
		do {
			try {
				logger.info("putHostIntoMaintenanceMode() - looking for Maintenance Mode lock, attempt: {}", attempt);
				// The lock comes from the shared ShutdownState, so runnables sharing that state
				// put hosts into maintenance mode one at a time; finally unlocks even after an
				// exception.
				theState.getMaintenanceModeLock().lock();
				logger.info("putHostIntoMaintenanceMode() - Maintenance Mode lock acquired, putting host into Mainteance Mode, attempt: {}", attempt);
				success = hostMaintenanceModeInstance.putHostIntoMaintenanceMode(getValidHostSystem(), retried);

			} catch (Exception e) {
				logger.warn("putHostIntoMaintenanceMode() - Attempt failed due to exception", e);

			} finally {
				logger.info("putHostIntoMaintenanceMode() - removing Maintenance Mode lock, attempt: {}", attempt);
				theState.getMaintenanceModeLock().unlock();
			}
			retried = true;

		} while (!success && ++attempt < maxAttempts);

		// The failure event is logged once after all attempts, not per attempt.
		if (!success && logOnFailure) {
			services.getVirtualLoggingUtils().logMaintenanceModeErrorEvent(host);
		}

		logger.debug("putHostIntoMaintenanceMode() - end, result: {}", success);
		return success;
	}

	/**
	 * Wait if data resynchronization is active.
	 */
	public void waitIfSyncActiveOnVsanHost() {

		if (getValidHostSystem() == null) {
			logger.warn("waitIfSyncActiveOnVsanHost() - hostSystem is null");
			return;
		}

		logger.debug("waitIfSyncActiveOnVsanHost() - start, host: {}", host);

		VsanSyncTraffic traffic = new VsanSyncTraffic();
		if (!traffic.isSyncTrafficActiveForHost(getValidHostSystem())) {
			logger.info("waitIfSyncActiveOnVsanHost() - data resynchronization is not active on host: {}", host);
			return;
		}

		int vsanSyncDuration = getVsanSyncDuration(host);
		// A configured duration of zero or less turns the wait off entirely.
		if (vsanSyncDuration <= 0) {
			logger.warn("waitIfSyncActiveOnVsanHost() - detected data resynchronization on host: {}, not delaying as vSAN sync duration: {}", host, vsanSyncDuration);
			return;
		}

		int retry = 0;
		boolean syncTrafficActiveForHost;
		// Sleeps for the duration, then rechecks traffic. Because retry starts at 0 and is
		// pre-incremented, retry_limit 3 allows up to three sleeps, and 0 or 1 allows one.
		do {
			services.getVirtualLoggingUtils().logVsanHostSyncDelayEvent(host);
			logger.info("waitIfSyncActiveOnVsanHost() - data resynchronization active, waiting: {} seconds - vSAN Synchronization Duration, retry: {}", vsanSyncDuration, retry);
			new CountdownTimer(vsanSyncDuration).sleep();
			syncTrafficActiveForHost = traffic.isSyncTrafficActiveForHost(getValidHostSystem());
		} while (syncTrafficActiveForHost && ++retry < retry_limit);

		if (!syncTrafficActiveForHost) {
			logger.info("waitIfSyncActiveOnVsanHost() - data resynchronization is no longer active on vSAN host: {}", host);
		} else {
			services.getVirtualLoggingUtils().logVsanHostSyncRetryLimitReachedEvent(host);
		}

		logger.debug("waitIfSyncActiveOnVsanHost() - end");
	}

	/**
	 * In advanced mode the timeout comes from the host's UPS setup group, and a missing group
	 * yields 0, which skips the wait; otherwise the configuration file value is used.
	 */
	private int getVsanSyncDuration(String hostName) {
		int syncDuration = 0;

		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {

			UPSSetup hostUPSSetup = services.getAdvancedSetupHelper().getHostUPSSetup(hostName);
			if (hostUPSSetup == null) {
				logger.warn("getVsanSyncDuration() - failed to find group for host: {}", hostName);
			} else {
				syncDuration = hostUPSSetup.getVMSettings().getVsanSyncTimeout();
			}
		} else {
			// default by config file
			syncDuration = services.getVirtualConfigurationManager().getVsanSyncDuration();
		}

		logger.debug("getVsanSyncDuration() - end, host: {}, timeout: {}", hostName, syncDuration);
		return syncDuration;
	}

	/**
	 * An unresolved host logs a failure event only if no shutdown log entries for it were found
	 * and removed. A host already powered off returns silently. isShutdownResult becomes true only
	 * after executeHostShutdown succeeds.
	 */
	private void shutdownHost() {

		logger.info("shutdownHost() - start, host: {}", host);

		if (getValidHostSystem() == null) {
			logger.debug("shutdownHost() - hostSystem is null for host: {}", host);

			if (!services.getShutdownLogger().findAndRemoveLogsByHostname(host)) {
				services.getVirtualLoggingUtils().logTargetHostShutdownFailEvent(host);
			}

			return;
		}

		if (!services.getHostSystemUtils().checkIfHostIsPoweredOn(getValidHostSystem())) {
			return;
		}

		if (isVcsaHost) {
			services.getVirtualLoggingUtils().logVCenterServerHostShutdownEvent(host);
		} else {
			services.getVirtualLoggingUtils().logTargetHostShutdownEvent(host);
		}

		if (!services.getHostSystemUtils()
				.executeHostShutdown(getValidHostSystem(), host, theState.getHostWherePCNSInstalled())) {

			// Failed to shutdown host.
			if (!services.getShutdownLogger().findAndRemoveLogsByHostname(host)) {
				services.getVirtualLoggingUtils().logTargetHostShutdownFailEvent(host);
			}

		} else {
			isShutdownResult = true;
			if (isVcsaHost) {
				// Records on the shared state that the host running vCenter was shut down.
				theState.setVcsaHostShutdown(true);
			}
		}
		logger.debug("shutdownHost() - end");
	}

	/**
	 * Stores the result back in the field, so each call hands the latest reference to
	 * getValidHostSystem for revalidation.
	 */
	private HostSystem getValidHostSystem() {
		hostSystem = services.getHostSystemUtils().getValidHostSystem(hostSystem, host);
		return hostSystem;
	}

	public boolean isShutdownResult() {
		return isShutdownResult;
	}
}
