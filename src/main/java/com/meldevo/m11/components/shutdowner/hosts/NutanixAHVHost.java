/*
 * Drives the shutdown and later restart of a Nutanix AHV cluster for the host-shutdown flow it
 * extends. When not starting up, initialize opens a cluster connection and builds a
 * cluster-operations helper. vMTasks locks the target hosts and stops user VMs, and
 * performClusterStopOps stops Files, replications, the cluster and then the CVMs. hostShutdown
 * then powers off each AHV host, and cleanUp unlocks the hosts and drops the connection. During
 * startup the connection points at the first configured CVM to start the cluster and Files, then
 * is replaced by a cluster connection to start user VMs. The connection and nutanixClusterOps
 * fields are shared by all steps, and the helper is rebuilt whenever the connection changes.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.shutdowner.NutanixClusterOps;
import com.meldevo.m11.components.shutdowner.NutanixUvmHandler;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.AuthenticationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NutanixAHVHost extends StandardHost {

	private static final Logger logger = LogManager.getLogger(NutanixAHVHost.class);

	/**
	 * Points at the cluster during shutdown and at one CVM during part of startup; cleanUp and
	 * disconnectCvmConnection reset it to null, and executeHostShutdown checks it for null.
	 */
	private NutanixConnection connection = null;
	/**
	 * Holds the connection that was current when it was built, so setUpClusterOps must run again
	 * after the connection is replaced.
	 */
	private NutanixClusterOps nutanixClusterOps = null;
	/**
	 * Used only when logging events; read in initialize outside startup and read again in
	 * performStartup.
	 */
	private String clusterIp = null;
	private boolean isAdvancedMode = false;
	private NutanixUtils nutanixUtils = null;

	public NutanixAHVHost(ServiceManager theServices) {
		super(theServices);
		nutanixUtils = theServices.getNutanixUtils();
	}

	@Override
	public void initialize(IEventConsumer ec, IDataSource ds, Event details, ShutdownState shutdownState, IPermanentStorage store) {

		super.initialize(ec, ds, details, shutdownState, store);
		// Cached before the helper is built, because getNutanixClusterOps passes this flag to it.
		isAdvancedMode = isAdvancedMode();
		// No cluster connection is opened on the startup path; performStartup opens its own CVM
		// connection later.
		if (!performingStartup) {
			setUpClusterConnection();
			setUpClusterOps();
			clusterIp = nutanixUtils.getClusterIp();
		}
		logger.debug("initialize() - end");
	}

	private boolean isAdvancedMode() {
		return services.getAdvancedSetupHelper().isAdvancedShutdownMode();
	}

	/**
	 * Failures are only logged. If getClusterConnection throws, the field keeps its previous
	 * value; if connect throws, it holds an unconnected object.
	 */
	private void setUpClusterConnection() {
		try {
			connection = getClusterConnection();
			connection.connect();
		} catch (IllegalArgumentException | IOException e) {
			logger.error("setUpClusterConnection() - unable to connect to the Nutanix cluster, error: {}", e);
		}

	}

	protected NutanixConnection getClusterConnection() throws IllegalArgumentException, IOException {
		return NutanixService.getInstance().getClusterConnection();
	}

	/**
	 * Unlike the cluster variant, a failure here is rethrown as IllegalStateException, and
	 * performStartup does not catch it.
	 */
	private void setUpCvmConnection(String cvmIp) throws IllegalStateException {
		try {
			connection = getCvmConnection(cvmIp);
			connection.connect();
			logger.debug("setUpCvmConnection() - successfully connected to {}: {}", cvmIp, connection.isConnected());
		} catch (IllegalArgumentException | IOException e) {
			logger.error("setUpCvmConnection() - unable to connect to the Nutanix CVM {}, error: {}", cvmIp, e);
			throw new IllegalStateException("Failed to connect to CVM");
		}
	}

	protected NutanixConnection getCvmConnection(String cvmIp) throws IllegalArgumentException, IOException {
		return NutanixService.getInstance().getCvmNutanixConnection(cvmIp);
	}

	protected NutanixClusterOps getNutanixClusterOps() {
		return new NutanixClusterOps(connection, isAdvancedMode, ups_setup_idx, services);
	}

	private void setUpClusterOps() {
		nutanixClusterOps = getNutanixClusterOps();
	}

	/**
	 * A new handler is created on each call, bound to whatever connection is current at that
	 * moment.
	 */
	protected NutanixUvmHandler getNutanixUvmHandler() {
		return new NutanixUvmHandler(theState, connection, ups_setup_idx, services);
	}

	@Override
	public void performClusterStopOps() {
		logger.debug("performClusterStopOps() - start");

		if (virtualHostsToShutdown != null && !virtualHostsToShutdown.isEmpty()) {

			// The function returns before setting the stop flag, so a down cluster leaves the
			// shared state untouched and only logs a failure event.
			if (!nutanixClusterOps.isClusterUp()) {
				logger.debug("performClusterStopOps() - Nutanix cluster is not up, cannot perform any cluster operations");
				nutanixUtils.logClusterStopOpsFailEvent(clusterIp);
				return;
			}

			// performStartup refuses to start the cluster while this flag is set. It is cleared
			// below even when a step throws, because the catch swallows every exception.
			theState.setNutanixClusterStop();

			logger.info("performClusterStopOps() - performing Nutanix cluster operations");

			try {

				// Files, replications and the cluster are stopped before the CVMs are shut down.
				nutanixClusterOps.stopAfs();
				nutanixClusterOps.abortActiveReplications();
				nutanixClusterOps.stopCluster();

				if (nutanixUtils.isCvmStartupEnabled(isAdvancedMode, ups_setup_idx) && theState.isNutanixCvmStartInProgress()) {
					try {
						// The polling loop runs on the common pool, and get bounds the wait by the
						// configured duration in seconds. With a duration of 300, shutdown waits
						// at most 300 s and then shuts the CVMs down anyway.
						CompletableFuture.runAsync(() -> waitIfCVMStartupInProgress()).get(nutanixUtils.getCvmStartupDuration(isAdvancedMode, ups_setup_idx), TimeUnit.SECONDS);
					} catch (InterruptedException | ExecutionException e) {
						logger.debug("performClusterStopOps() - failed to wait for CVM startup to finish");
					} catch (TimeoutException e) {
						logger.debug("performClusterStopOps() - timed out waiting for CVM startup to finish, continue with shutdown");
					}
				}

				nutanixClusterOps.shutdownCvms();
				// Recorded only when every step succeeded; performStartup clears this marker once
				// the cluster is back.
				virtualisationStatusStore.setNutanixClusterStopped();
			} catch (Exception e) {
				logger.error("performClusterStopOps() - failed to execute cluster stop operations, error: {}", e);
			}

			theState.clearNutanixClusterStop();
		}
	}

	@Override
	public void vMTasks() {
		logger.debug("vMTasks() - start");

		if (virtualHostsToShutdown != null && !virtualHostsToShutdown.isEmpty()) {

			// Every target host is locked before user VMs stop, and cleanUp unlocks them after
			// hostShutdown.
			virtualHostsToShutdown.stream().forEach(nutanixHostIp -> virtualisationStatusStore.lockHostForShutdown(nutanixHostIp));

			// stop all user VMs
			// TODO: check if VMs need to be operated on in any particular order
			getNutanixUvmHandler().stopAllUVMs();

			logger.debug("vMTasks() - end");
		}

	}

	/**
	 * Logs the in-progress event once, then checks the shared state every second until the CVM
	 * start flag clears.
	 */
	private void waitIfCVMStartupInProgress() {
		logger.debug("waitIfCVMStartupInProgress() - start");
		if (theState.isNutanixCvmStartInProgress()) {
			nutanixUtils.logCvmStartupInProgressEvent(clusterIp);
			while (theState.isNutanixCvmStartInProgress()) {
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
		logger.debug("waitIfCVMStartupInProgress() - end");
	}

	@Override
	public void hostShutdown() {
		logger.debug("hostShutdown() - start");

		if (nutanixUtils.isAhvHostShutdownDisabled()) {
			logger.debug("hostShutdown() - AHV host shutdown disabled, skipping AHV host shutdown");
			return;
		}

		if (virtualHostsToShutdown != null) {

			for (String hostIp : virtualHostsToShutdown) {
				// A null entry ends the loop, so entries after it are skipped.
				if (hostIp == null) {
					break;
				} else {
					logger.debug("hostShutdown() - checking host: {}", hostIp);
					String localhostIp = services.getVirtualConfigurationManager().getLocalHostIP();
					// The host running this software is recorded in the state and is not shut
					// down. The loop also ends here, so hosts listed after it are not shut down
					// either.
					if (StringUtils.equalsIgnoreCase(localhostIp, hostIp)) {
						logger.debug("hostShutdown() - PCNS is installed on this host: {}, skipping shutdown", hostIp);
						theState.setHostWherePCNSInstalled(hostIp);
						break;
					}
				}
				executeHostShutdown(hostIp);
			}
		}

		logger.debug("hostShutdown() - host shutdown completed");

		// Runs even when the host list is null, so the connection is always released at the end.
		cleanUp();
	}

	private void executeHostShutdown(String hostIp) {

		logger.info("executeHostShutdown() - start, host: {}", hostIp);

		services.getVirtualLoggingUtils().logTargetHostShutdownEvent(hostIp);

		// A failed setUpClusterConnection can leave this null; the host is then reported as failed
		// without any call.
		if (connection == null) {
			logger.error("executeHostShutdown() - no connection to the Nutanix cluster, cannot shut down AHV host: {}", hostIp);
			services.getVirtualLoggingUtils().logTargetHostShutdownFailEvent(hostIp);
			return;
		}

		try {
			connection.shutdownAHV(hostIp);
		} catch (IllegalStateException e) {
			// host possibly shut down already?
			logger.error("executeHostShutdown() - failed to shut down AHV host: {}, error: {}", hostIp, e);
			// Log best possible event
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			// The root cause picks the event: credential errors and unknown hosts get their own
			// event numbers, and anything else gets the generic failure event.
			if (rootCause instanceof AuthenticationException) {
				// PCNS .91.229 - UPS shutdown failed due to incorrect username or password for <Host/Server IP address>.
				services.getShutdownLogger().sendSingleEventToEventLog(hostIp, 229);
			} else if (rootCause instanceof UnknownHostException) {
				// PCNS.91.230 - UPS shutdown failed: host unknown for <Host/Server IP address>
				services.getShutdownLogger().sendSingleEventToEventLog(hostIp, 230);
			} else {
				services.getVirtualLoggingUtils().logTargetHostShutdownFailEvent(hostIp);
			}
		} catch (RemoteException e) {
			// do nothing, a remote exception is most likely because host closed the connection and is shutting down
			logger.debug("executeHostShutdown() - Exception while shutting down the AHV host: {}. Most likely ok as host closed connection, error: {}", hostIp, e);
		}

		logger.info("executeHostShutdown() - end");

	}

	private void cleanUp() {
		logger.debug("cleanUp() - all AHV steps performed, disconnecting connections, unlocking hosts for shutdown");

		if (virtualHostsToShutdown != null) {
			virtualHostsToShutdown.stream().forEach(nutanixHostIp -> virtualisationStatusStore.unlockHostForShutdown(nutanixHostIp));
		}

		// The helper is dropped together with the connection it wraps.
		nutanixClusterOps = null;
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (RemoteException e) {
				// already disconnected, can ignore error
			}
		}
		connection = null;

		logger.debug("cleanUp() - end");
	}

	/**
	 * Does the same teardown as cleanUp but leaves host locks alone; performStartup uses it on
	 * each early return after the CVM connection is opened.
	 */
	private void disconnectCvmConnection() {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (RemoteException e) {
				logger.debug("disconnectCvmConnection() - disconnect failed, session might be timed out by now: {}", e);
			}
		}
		connection = null;
		nutanixClusterOps = null;
	}

	@Override
	public void performStartup(PreConditionsSynchronizer preConditionsSynchronizer) {

		logger.debug("performStartup() - start");

		// All three guards return before any connection is opened, so no teardown is needed here.
		if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {
			logger.debug("performStartup() - no hosts to wait for");
			return;
		}

		if (nutanixUtils.isClusterLocked(isAdvancedMode)) {
			logger.debug("performStartup() - not performing start up, cluster is locked for shutdown");
			return;
		}

		if (nutanixUtils.hasClusterActiveCriticalEvent(isAdvancedMode, theState)) {
			logger.debug("performStartup() - not performing start up, cluster has active critical event");
			return;
		}

		// Check if CVM start up enabled
		if (!nutanixUtils.isCvmStartupEnabled(isAdvancedMode, ups_setup_idx)) {
			logger.debug("performStartup() - skipping Nutanix startup, CVM startup not enabled");
			return;
		}

		// Check if all AHV hosts are back online, otherwise do nothing
		List<String> hostIps = nutanixUtils.getNutanixHostIpsFromConfig(isAdvancedMode);
		logger.info("performStartup() - hosts: {}", hostIps);
		// Nothing more happens until every configured host answers.
		if (!nutanixUtils.isAllHostsUp(hostIps)) {
			logger.debug("performStartup() - not all AHV hosts are back online yet");
			return;
		}

		// we know all hosts are online, unlock all for shutdown
		hostIps.forEach(nutanixHostIp -> virtualisationStatusStore.clearHostForShutdown(nutanixHostIp));

		// Check if all CVMs are online
		int cvmStartDuration = nutanixUtils.getCvmStartupDuration(isAdvancedMode, ups_setup_idx);

		List<String> cvmIps = nutanixUtils.getCvmIPsFromConfig();
		logger.debug("performStartup() - checking if CVMs:{} are up", cvmIps);

		if (!nutanixUtils.isAllHostsUp(cvmIps)) {
			logger.debug("performStartup() - not all CVMs are back online yet");
			return;
		}

		// if all CVMs are back online, check if all CVMs running, if not, run cvm start command on just 1
		String cvmIp = cvmIps.get(0);

		logger.debug("performStartup() - trying to connect to CVM: {}", cvmIp);
		// Only the first CVM is used. The helper is rebuilt so that the cluster checks and
		// commands below go through this CVM.
		setUpCvmConnection(cvmIp);
		setUpClusterOps();

		boolean isClusterUp = nutanixClusterOps.isClusterUp();
		logger.debug("performStartup() - Cluster is already up: {}", isClusterUp);

		if (!isClusterUp) {
			try {
				nutanixUtils.logCvmStartupWaitEvent(clusterIp);
				// Blocks for the full configured duration. For example, 300 means a five-minute
				// pause before the checks continue.
				TimeUnit.SECONDS.sleep(cvmStartDuration);
			} catch (InterruptedException e) {
				logger.warn("performStartup() - failed to wait for CVM start up: {}", e);
			}
		}

		boolean isAfsActive = false;
		// Files state is only queried when the cluster was already up. Otherwise isAfsActive stays
		// false and a Files start is attempted later.
		if (isClusterUp) {
			// Check if Nutanix Files is started, if it is, we can assume UVMs are started, so skip
			isAfsActive = nutanixClusterOps.isAfsActive();
			logger.debug("performStartup() - AFS is Active: {}", isAfsActive);

			if (isAfsActive && !nutanixUtils.isUvmStartupEnabled(isAdvancedMode, ups_setup_idx)) {
				logger.debug("performStartup() - AFS is active and User VM start up not enabled, end perform startup");
				disconnectCvmConnection();
				return;
			}
		}

		//  before start actions, we re-check if cluster is locked for shutdown
		if (nutanixUtils.isClusterLocked(isAdvancedMode)) {
			logger.debug("performStartup() - not performing start up, cluster is locked for shutdown");
			disconnectCvmConnection();
			return;
		}

		//  check if cluster has active critical event
		if (nutanixUtils.hasClusterActiveCriticalEvent(isAdvancedMode, theState)) {
			logger.debug("performStartup() - not performing start up, cluster has active critical event");
			disconnectCvmConnection();
			return;
		}

		// Read here because initialize skips this on the startup path and later events need it.
		clusterIp = nutanixUtils.getClusterIp();

		// Now we know CVMs are up and running
		if (theState.isNutanixClusterStopInProgress()) {
			logger.debug("performStartup() - cluster stop in progress, cannot start cluster");
			disconnectCvmConnection();
			return;
		}

		if (!isClusterUp) {
			try {
				// A failed start ends startup: the stopped marker stays set and user VMs are not
				// started.
				nutanixClusterOps.startCluster();
			} catch (IllegalStateException e) {
				// failed to start cluster
				disconnectCvmConnection();
				return;
			}
		} else {
			logger.debug("performStartup() - cluster already started, skipping cluster start up");
		}

		// Logged both after a successful start and when the cluster was already up.
		nutanixUtils.logClusterAlreadyUpEvent(clusterIp);

		if (!isAfsActive) {
			try {
				// A Files start failure is tolerated, and startup continues.
				nutanixClusterOps.startAFS();
			} catch (IllegalStateException e) {
				logger.debug("performStartup() - Nutanix AFS did not start, continuing start up!");
				//  continue anyway
			}
		}

		// disconnect from the connection that was for executing CVM commands
		logger.debug("performStartup() - disconnecting from CVM: {}", cvmIp);
		try {
			connection.disconnect();
		} catch (RemoteException e) {
			// session might be timed out by now, ignore
			logger.debug("performStartup() - disconnect failed, session might be timed out by now: {}", e);
		}

		connection = null;
		nutanixClusterOps = null;

		logger.debug("performStartup() - connecting to cluster");
		// User VM work runs over a cluster connection instead of the CVM one; connection errors
		// here are only logged.
		setUpClusterConnection();
		setUpClusterOps();

		// Cleared before the user VM check, so the marker is reset even when user VM startup is
		// disabled.
		virtualisationStatusStore.clearNutanixClusterStopped();

		if (!nutanixUtils.isUvmStartupEnabled(isAdvancedMode, ups_setup_idx)) {
			logger.debug("performStartup() - User VM start up not enabled, skipping UVM start");
			return;
		}

		// Starts user VMs for the same host list that the shutdown path targeted.
		getNutanixUvmHandler().startUpUvms(virtualHostsToShutdown);

		logger.debug("performStartup() - end");
	}

}
