package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.IOException;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.AuthenticationException;

import lombok.NonNull;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Application code to make various method calls to connections to Nutanix cluster to perform specific operations.
 */
public class NutanixClusterOps {

	/* Logger */
	private static final Logger logger = LogManager.getLogger(NutanixClusterOps.class);

	private NutanixConnection connection;

	private final boolean isAdvanced;
	private final int advanced_idx;

	private ServiceManager services;
	private NutanixUtils nutanixUtils = null;

	public NutanixClusterOps(NutanixConnection connection, boolean isAdvanced, int advanced_idx, @NonNull ServiceManager sm) {
		this.connection = connection;
		this.isAdvanced = isAdvanced;
		this.advanced_idx = advanced_idx;
		this.services = sm;
		this.nutanixUtils = services.getNutanixUtils();
	}

	/**
	 * Add an event to the event log based on the specified event id and arguments
	 * 
	 * @param eventID	the message id for the event
	 * @param args		the arguments for the message as a comma separated string
	 */
	public void logEvent(int eventID, String args) {
		String eventDesc = null;
		try {
			logger.debug("logEvent() - eventId: {}", eventID);
			VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(eventID, args);
			eventDesc = vff.format(null);
		} catch (FormatterException | UnsupportedLocaleException e1) {
			logger.error("logEvent() - failed to create event log message for Nutanix cluster event: {}", e1);
		}
		// If formatting fails, eventDesc is still null and that null is passed to the error
		// handler.
		services.getConfigurationManager().getApplicationErrorHandler().put(eventDesc);
	}

	/**
	 * Add an event to the event log based on the specified event id
	 * 
	 * @param eventID	the message id for the event
	 */
	public void logEvent(int eventID) {
		String eventDesc = null;
		try {
			logger.debug("logEvent() - eventId: {}", eventID);
			VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(eventID);
			eventDesc = vff.format(null);
		} catch (FormatterException | UnsupportedLocaleException e1) {
			logger.error("logEvent() - failed to create event log message for Nutanix cluster event: {}", e1);
		}
		services.getConfigurationManager().getApplicationErrorHandler().put(eventDesc);
	}

	/**
	 * Get the value of the specified setting from the general and if in advanced mode then the advanced settings
	 * 
	 * @param propertyName property to get value for
	 * @return the value of the specified setting
	 */
	protected int getDuration(String propertyName) {
		// In advanced mode, the value can come from the advanced settings at advanced_idx instead
		// of the general settings.
		return services.getNutanixUtils().getDuration(isAdvanced, advanced_idx, propertyName);
	}

	/**
	 * Get the value of the specified setting from the general and if in advanced mode then the advanced settings
	 * 
	 * @param propertyName property to get value for
	 * @return the value of the specified setting
	 */
	protected boolean getBoolean(String propertyName) {
		return services.getNutanixUtils().getBoolean(isAdvanced, advanced_idx, propertyName);
	}
	
	/**
	 * Checks that each CVM is actually shutdown
	 */
	protected void checkAllCvmsDown() {
		logger.debug("checkAllCvmsDown() - start");
		
		List<String> ips = services.getNutanixUtils().getCvmIPsFromConfig();
		ips.forEach(str -> {
			if (services.getNutanixUtils().isHostUp(str)) {
				logger.error("checkAllCvmsDown() - CVM with IP: {} should be down but still accessible", str);
			}
		});
	}

	/**
	 * Stop the Nutanix cluster, stopping the cluster attempt is not dependent on the state of any other step.
	 * This will always do a stop-cluster for the configured time.
	 */
	public void stopCluster() {

		// The CountdownTimer is created before the stop command so that the later sleep() only
		// waits out what is left of the configured duration; the command's own run time counts
		// against it.
		int clusterStopDuration = getDuration("cluster_shutdown_duration");
		logger.info("stopCluster() - performing Nutanix cluster stop");
		CountdownTimer waiter = new CountdownTimer(clusterStopDuration, TimeUnit.SECONDS);

		logEvent(165);

		try {
			connection.stopCluster(clusterStopDuration);

			if (isClusterUp()) {
				logger.debug("stopCluster() - cluster still running after stop command was sent");
				nutanixUtils.logClusterStillRunningEvent();
			}
		} catch (ConnectException e) {
			// A ConnectException whose cause is an AuthenticationException is reported as an
			// authentication failure; any other ConnectException is reported as a connection
			// failure.
			if (e.getCause() instanceof AuthenticationException) {
				logger.debug("stopCluster() - Failed to connect to any CVM. There was an authentication failure with at least one CVM: {}", e);
				nutanixUtils.logCVMAuthFailEvent();
			} else {
				logger.debug("stopCluster() - Failed to connect to any CVM: {}", e);
				nutanixUtils.logCVMConnFailEvent();
			}
		} catch (RemoteException | IllegalStateException e) {
			logger.error("stopCluster() - failed to stop Nutanix cluster: {}", e);
			nutanixUtils.logClusterStopFailedEvent();
		}

		logger.debug("stopCluster() - waiting rest of cluster stop duration");
		// Runs whether the stop succeeded or failed, so this step always takes at least
		// cluster_shutdown_duration seconds, keeping the shutdown sequence timing fixed.
		waiter.sleep();

		logger.debug("stopCluster() - end");
	}

	/**
	 * Check if the Nutanix cluster is up.
	 * 
	 * @return true if cluster is up.
	 */
	public boolean isClusterUp() {
		logger.trace("isClusterUp() - start");
		
		// When there is no connection, this reports the cluster as down. stopCluster() therefore
		// skips its "still running" event when it cannot connect.
		if (connection.isConnected() == false) {
			logger.warn("isClusterUp() - not connected to CVM, cannot check cluster status");
			return false;
		}
		
		try {
			return connection.isClusterUp();
		} catch (RemoteException e) {
			logger.error("isClusterUp() - failed to check cluster status, error: {}", e);
		}
		
		return false;
	}

	/**
	 * Stop the AFS on Nutanix cluster.
	 * 
	 * This method will do a connect and shutdown.
	 */
	public void stopAfs() {
		
		// consider if this step is enabled
		if (getBoolean("afs_shutdown_enable") == false) {
			logger.debug("stopAfs() - skipping stop AFS");
			return;
		}

		int maxTime = getDuration("afs_shutdown_duration");
		logger.info("stopAfs() - performing Nutanix AFS stop");
		CountdownTimer waiter = new CountdownTimer(maxTime, TimeUnit.SECONDS);

		logEvent(151);

		// The AFS stop runs on a separate thread so that the get() below can bound it by
		// afs_shutdown_duration; on timeout the task is not cancelled and may keep running.
		CompletableFuture<Void> stopAsync = CompletableFuture.runAsync(() -> {
			NutanixConnection conn;
			try {
				// A fresh cluster connection is opened for AFS instead of reusing the connection
				// field, and it is connected and disconnected here. If stopAfs() throws,
				// disconnect() is skipped.
				conn = getClusterConnection();

				conn.connect();
				conn.stopAfs();
				conn.disconnect();
			} catch (RemoteException e) {
				logger.error("stopAfs() - failed to stop Nutanix AFS: {}", e);
				// Wrapping in CompletionException makes get() throw ExecutionException, and the
				// root cause is then used below to choose which event is logged.
				throw new CompletionException(e);
			} catch (IllegalArgumentException | IOException e) {
				logger.error("stopAfs() - failure with connection to stop Nutanix AFS: {}", e);
				throw new CompletionException(e);
			}
		});

		try {
			stopAsync.get(maxTime, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			logger.error("stopAfs() - timed out while trying to stop Nutanix AFS: {}", e);
			nutanixUtils.logAFSStopTimeoutEvent();
		} catch (ExecutionException e) {
			
			// getRootCause walks the whole cause chain, so an AuthenticationException nested
			// inside a RemoteException or IOException is still reported as an authentication
			// failure. The order of these checks matters: the authentication check must come
			// before the RemoteException and IOException checks.
			Throwable causeException = ExceptionUtils.getRootCause(e);
			if (causeException instanceof AuthenticationException) {
				logger.error("stopAfs() - authentication error when stopping Nutanix AFS: {}", e);
				nutanixUtils.logClusterAuthFailEvent(null);
			} else if (causeException instanceof RemoteException) {
				logger.error("stopAfs() - command failure when stopping Nutanix AFS: {}", e);
				nutanixUtils.logAFSCommandFailedEvent();
			} else if (causeException instanceof IOException) {
				logger.error("stopAfs() - connection failure when stopping Nutanix AFS: {}", e);
				nutanixUtils.logClusterConnectionFailEvent(null);
			} else {
				logger.error("stopAfs() - failed to stop Nutanix AFS: {}", e);
				nutanixUtils.logAFSForceStopFailedEvent();
			}
		} catch (InterruptedException e) {
			logger.error("stopAfs() - failed to stop Nutanix AFS: {}", e);
			nutanixUtils.logAFSForceStopFailedEvent();
		}

		logger.debug("stopAfs() - waiting rest of AFS stop duration");
		waiter.sleep();

		logger.debug("stopAfs() - end");
	}

	/**
	 * Check if the Nutanix AFS on the cluster is active.
	 * 
	 * @return true if the AFS on the Nutanix cluster is active.
	 */
	public boolean isAfsActive() {
		logger.trace("isAfsActive() - start");
		
		try {
			return connection.isAfsActive();
		} catch (RemoteException e) {
			logger.error("AfsStatus() - failed to check AFS status, error: {}", e);
		}

		return false;
	}

	/**
	 * Shutdown the CVMs using the existing nutanix cluster connections
	 */
	public void shutdownCvms() {

		int cvmShutDuration = getDuration("cvm_shutdown_duration");
		logger.info("shutdownCvms() - performing Nutanix CVM shutdown");
		CountdownTimer waiter = new CountdownTimer(cvmShutDuration, TimeUnit.SECONDS);

		logEvent(170);

		// CVM shutdown is expected to drop the SSH session, so a RemoteException from inside the
		// task is only logged at debug level and does not fail the step.
		CompletableFuture<Void> cvmAsyncShutdown = CompletableFuture.runAsync(() -> {
			try {
				connection.shutdownAllCvms(cvmShutDuration);
			} catch (RemoteException e) {
				// there is no real way to check full completion of this step, it is expected that no SSH session will be available during shutdown
				logger.debug("shutdownCvms() - failed to shut down Nutanix CVMs. No SSH session available is expected as CVM should have closed connection, error: {}", e);
			}
		});

		try {
			cvmAsyncShutdown.get(cvmShutDuration, TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			// A timeout is the normal outcome here, because the CVMs go down before the command
			// can report back.
			logger.debug("shutdownCvms() - timed out, as expected, while trying to shut down Nutanix CVMs");
		} catch (InterruptedException | ExecutionException e) {
			logger.error("shutdownCvms() - failed to shut down Nutanix CVMs: {}", e);
		}

		logger.debug("shutdownCvms() - waiting rest of CVM shutdown duration");
		waiter.sleep();
		
		// This runs only after the full CVM shutdown duration has passed. A CVM that still answers
		// is only logged; it does not make the step fail.
		checkAllCvmsDown();

		logger.debug("shutdownCvms() - end");
	}

	/**
	 * Check for an ongoing PD replication, only abort if there is one.
	 * If the abort fails it will continue anyway.
	 */
	public void abortActiveReplications() {
		logger.debug("abortActiveReplications() - start");

		// do check if this step is valid
		if (getBoolean("ongoing_replication_abort_delay_enable") == false) {
			logger.debug("abortActiveReplications() - skipping abort of Protection Domain replications");
			return;
		}

		try {
			// A RemoteException from this status check skips both the wait and the abort, and logs
			// a force-abort event instead.
			if (isReplicationOngoing() == false) {
				logger.debug("abortActiveReplications() - no active replication detected, skipping abort of Protection Domain replications");
				logPDReplNoneOngoing();
				return;
			}
			logger.debug("abortActiveReplications() - waiting for running Protection Domain replications to finish");
			logPDReplInProgress();
			
			try {
				// If this wait is interrupted, the abort below is still sent. The thread's
				// interrupt flag is not restored here.
				TimeUnit.SECONDS.sleep(getDuration("ongoing_replication_abort_delay_duration"));
			} catch (InterruptedException e) {
				logger.error("abortActiveReplications() - wait for Protection Domain replications to finish interrupted: {}", e);
				nutanixUtils.logPDReplForceAbortEvent();
			}
				
			logger.debug("abortActiveReplications() - aborting ongoing Protection Domain replications");
			logEvent(155);

			int abortCommandDuration = getDuration("ongoing_replication_abort_command_duration");
			try {
				connection.abortPDReplications(abortCommandDuration);
			} catch (RemoteException e) {
				logger.error("abortActiveReplications() - failed to abort ongoing Protection Domains replications: {}", e);
				nutanixUtils.logPDReplAbortSomeFailedEvent();
			}

			try {
				// This second status check is only logged; a replication still running after the
				// abort does not make the step fail.
				boolean stillReplicating = isReplicationOngoing();
				logger.debug("abortActiveReplications() - after PD replication abort, any PD replication ongoing: {}", stillReplicating);
			} catch (RemoteException e) {
				logger.error("abortActiveReplications() - failed to retrieve PD replication status, error: {}", e);
			}
		} catch (RemoteException e) {
			logger.error("abortActiveReplications() - failed to retrieve Protection Domains replication status: {}", e);
			nutanixUtils.logPDReplForceAbortEvent();
			return;
		}

		logger.debug("abortActiveReplications() - end");
	}

	protected void logPDReplNoneOngoing() {
		services.getVirtualLoggingUtils().logNutanixPDReplNoneOngoingEvent();
	}

	protected void logPDReplInProgress() {
		services.getVirtualLoggingUtils().logNutanixPDInProgressEvent();
	}

	/**
	 * Check the Nutanix Protection Domains to see if any replication is ongoing.
	 * 
	 * @return true, if there is at least one PD replication in progress
	 * 
	 * @throws RemoteException on errors
	 */
	private boolean isReplicationOngoing() throws RemoteException {
		return connection.isReplicationActive();
	}

	/**
	 * Disable the Metro Availability for an ongoing replications
	 */
	public void disableMetroAvailability() {
		
		if(getBoolean("metro_availability_disable") == false) {
			logger.debug("disableMetroAvailability() - skipping disabling Metro Availability");
			return;
		}

		logger.info("disableMetroAvailability() - disabling Nutanix Protection Domains Metro Availability");

		logEvent(160); 

		try {
			connection.disablePDMetro();
		} catch (RemoteException e) {
			logger.error("disableMetroAvailability() - failed to disable Protection Domains Metro Availability: {}", e);
			nutanixUtils.logPDMetroDisableFailedEvent();
		}

		logger.debug("disableMetroAvailability() - end");
	}

	/**
	 * Re-enable the Metro Availability for ongoing replications
	 */
	public void enableMetroAvailability() {
		
		if(getBoolean("metro_availability_re-enable") == false) {
			logger.debug("enableMetroAvailability() - skipping enabling Metro Availability");
			return;
		}
		
		logger.debug("enableMetroAvailability() - start");

		try {
			// The re-enable event is logged before the Metro PD list is read, so it is also logged
			// when the list turns out to be empty and nothing is enabled.
			logEvent(162); 
			
			List<String> metroPds = connection.getMetroPds();
			if (metroPds.isEmpty()) {
				logger.debug("enableMetroAvailability() - no protection domain configuration found to re-enable Metro availability for");
				return;
			}

			logger.info("enableMetroAvailability() - enabling Nutanix Protection Domains Metro Availability for: {}", metroPds);
			connection.enablePDMetro(metroPds);
		} catch (RemoteException e) {
			logger.error("enableMetroAvailability() - failed to enable Protection Domains Metro Availability: {}", e);
			nutanixUtils.logPDMetroEnableFailedEvent();
		}

		logger.debug("enableMetroAvailability() - end");
	}

	/**
	 * Start the Nutanix Cluster.
	 * 
	 * @throws IllegalStateException if cluster start failed
	 */
	public void startCluster() throws IllegalStateException {
		logger.info("startCluster() - performing Nutanix cluster start");
		int clusterStartMaxTime = getDuration("cluster_startup_duration");
		// Created before the start command, so the sleep below waits only for whatever is left of
		// cluster_startup_duration. The cluster state is checked only after that full wait.
		CountdownTimer waiter = new CountdownTimer(clusterStartMaxTime, TimeUnit.SECONDS);

		logEvent(167);

		try {
			connection.startCluster();
		} catch (RemoteException | IllegalStateException e) {
			logger.error("startCluster() - failed to start Nutanix cluster: {}", e);
			nutanixUtils.logClusterStartFailedEvent();
			// A failed start command throws at once, without waiting out the start duration.
			throw new IllegalStateException("Failed to start cluster", e);
		}

		logger.debug("startCluster() - waiting rest of cluster start duration");
		waiter.sleep();
		logger.debug("startCluster() - cluster start step completed");

		if (isClusterUp() == false) {
			logger.error("startCluster() - cluster still not up after successful command and start up duration expired");
			nutanixUtils.logClusterStartTimeoutEvent();
			throw new IllegalStateException("Failed to start cluster");
		}

		logger.debug("startCluster() - end");
	}

	/**
	 * Start the AFS, the code will wait for the started duration.
	 * 
	 * This will always wait for whole duration time, as there is currently no way to confirm if the service is up yet or not.
	 * 
	 * @throws IllegalStateException if AFS start failed.
	 */
	public void startAFS() throws IllegalStateException {
		if (getBoolean("afs_startup_enable") == false) {
			logger.debug("startAFS() - skipping, not enabled in configuration");
			return;
		}

		logger.info("startAFS() - start");

		boolean success = false;

		int maxTime = getDuration("afs_startup_duration");

		CountdownTimer waiter = new CountdownTimer(maxTime, TimeUnit.SECONDS);

		logEvent(153);

		CompletableFuture<Void> startAFsAsync = CompletableFuture.runAsync(() -> {
			try {
				connection.startAfs(maxTime);
			} catch (RemoteException | IllegalStateException e) {
				throw new CompletionException("Nutanix AFS start failed", e);
			}
		});

		try {
			// success is set only when the start task finishes within afs_startup_duration. A
			// timeout or failure still waits out the rest of the duration before throwing.
			startAFsAsync.get(maxTime, TimeUnit.SECONDS);
			success = true;
			logger.debug("startAFS() - AFS start command sent");
		} catch (java.util.concurrent.TimeoutException e) {
			logger.error("startAFS() - timed out while trying to start AFS");
		} catch (InterruptedException | ExecutionException e) {
			logger.error("startAFS() - failed to start AFS: {}", e);
		}

		logger.debug("startAFS() - waiting rest of AFS start duration");
		waiter.sleep();

		logger.debug("startAFS() - AFS start step completed");

		// A failure is reported only after the full wait has run, so callers always spend
		// afs_startup_duration seconds in this step.
		if (success == false) {
			

			logEvent(154);

			throw new IllegalStateException("Failed to start AFS");
		}

		logger.debug("startAFS() - end");
	}

	protected NutanixConnection getClusterConnection() throws IllegalArgumentException, IOException {
		return NutanixService.getInstance().getClusterConnection();
	}

	/**
	 * Disconnect the connection to the Nutanix Cluster.
	 */
	public void disconnect() {
		try {
			connection.disconnect();
		} catch (RemoteException e) {
		}

		// The connection is set to null even if disconnect() fails. After this call, any method
		// that uses the connection will throw NullPointerException.
		connection = null;
	}
}
