/*
 * Restarts a Nutanix cluster running on ESXi hosts after a shutdown. It powers on the controller
 * VMs through vCenter or through each host's own ESXi connection, waits a configured time, and
 * checks that the controller VMs answer and that no shutdown lock or critical event is active. It
 * then connects to the first configured controller VM to start the cluster, metro availability and
 * file services. Without vCenter, the file service VMs are powered on host by host and their
 * cluster is started through the first VM that reports a guest IP, all within a configured
 * duration. The fields connection and nutanixClusterOps hold per-run state: setUpCvmConnection
 * sets the first, setUpClusterOps builds the second from it, and both are cleared at the end of a
 * successful run.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NutanixEsxiStartupHandler {
	private static final Logger logger = LogManager.getLogger(NutanixEsxiStartupHandler.class);

	/**
	 * Shared shutdown state, read for active critical events and for whether a cluster stop is in
	 * progress.
	 */
	private ShutdownState theState;
	/**
	 * Assigned by setUpCvmConnection and used by setUpClusterOps, so that order is required; set
	 * back to null once startup finishes.
	 */
	private NutanixConnection connection;
	private boolean isAdvancedMode;
	/**
	 * Together with isAdvancedMode, selects which configuration entries getBoolean and getDuration
	 * read.
	 */
	private int ups_setup_idx;
	private String clusterIp;
	private NutanixClusterOps nutanixClusterOps;
	private ServiceManager services;
	/**
	 * Host names checked in powerOnCVMs; if any is locked for shutdown or unhealthy, the whole CVM
	 * power-on is aborted.
	 */
	private Set<String> virtualHostsToShutdown;
	private VMWareConnection vmwareConnection;

	public NutanixEsxiStartupHandler(Set<String> virtualHostsToShutdown, ShutdownState theState, boolean isAdvancedMode,
			int ups_setup_idx, @NonNull ServiceManager sm) {
		this.services = sm;
		this.vmwareConnection = sm.getVmWareConnection();
		this.virtualHostsToShutdown = virtualHostsToShutdown;
		this.theState = theState;
		this.isAdvancedMode = isAdvancedMode;
		this.ups_setup_idx = ups_setup_idx;
		this.clusterIp = services.getNutanixUtils().getClusterIp();
	}

	/**
	 * Every abort condition throws IllegalStateException before clearNutanixClusterStopped runs.
	 * This leaves the stopped flag set, so the next call does not take the early return. The lock
	 * and critical-event checks run twice, before powering on the CVMs and again after the wait,
	 * because either can change during the sleep.
	 */
	public void performNutanixStartup() throws IllegalStateException {
		// Proceeds if the cluster is marked stopped, or if the cluster IP is unlocked for
		// shutdown. For example, stopped=false with unlocked=true still runs the startup; it
		// returns only when both are false.
		if (!services.getVirtualisationStatusStore().isNutanixClusterStopped()
				&& !services.getVirtualisationStatusStore().isHostUnlockedForShutdown(clusterIp)) {
			logger.debug("performNutanixStartup() - skipping Nutanix startup, cluster already started");
			return;
		}

		logger.info("performNutanixStartup() - performing Nutanix ESXi startup operations");

		if (services.getNutanixUtils().isClusterLocked(isAdvancedMode)) {
			logger.debug("performNutanixStartup() - not performing start up, cluster is locked for shutdown");
			throw new IllegalStateException("Cluster is locked for shutdown, cannot perform startup");
		}
		if (services.getNutanixUtils().hasClusterActiveCriticalEvent(isAdvancedMode, theState)) {
			logger.debug("performNutanixStartup() - not performing start up, cluster has active critical event");
			throw new IllegalStateException("Cluster has active critical event, cannot perform startup");
		}

		// CVM power-on is optional; when it is disabled, the wait and the reachability and lock
		// checks below still run.
		if (services.getNutanixUtils().getBoolean(isAdvancedMode, ups_setup_idx, "cvm_startup_enable")) {
			try {
				powerOnCVMs();
			} catch (IllegalStateException e) {
				logger.error("performNutanixStartup() - unable to start CVMs for cluster: {}", clusterIp);
				throw e;
			}
		} else {
			logger.debug("performNutanixStartup() - CVM startup not enabled");
		}

		// The wait happens whether or not CVMs were powered on. An interrupt is only logged, and
		// the checks continue with whatever time has passed.
		int duration = services.getNutanixUtils().getDuration(isAdvancedMode, ups_setup_idx, "cvm_startup_duration");
		try {
			services.getNutanixUtils().logCvmStartupWaitEvent(clusterIp);
			TimeUnit.SECONDS.sleep(duration);
		} catch (InterruptedException e) {
			logger.warn("performNutanixStartup() - failed to wait for CVM start up: {}", e);
		}

		// After the wait, retrieve the CVM IPs from the config
		List<String> cvmIPsFromConfig = services.getNutanixUtils().getCvmIPsFromConfig();
		logger.debug("performNutanixStartup() - checking if following CVMs: {} are up", cvmIPsFromConfig);
		if (!services.getNutanixUtils().isAllHostsUp(cvmIPsFromConfig)) {
			logger.debug("performNutanixStartup() - not all CVMs are back online yet");
			throw new IllegalStateException("Not all CVM back online");
		}

		// And check if the situation on the cluster still is the same
		if (services.getNutanixUtils().isClusterLocked(isAdvancedMode)) {
			logger.debug("performNutanixStartup() - not performing start up, cluster is locked for shutdown");
			throw new IllegalStateException("Cluster locked for shutdown, cannot start cluster.");
		}
		if (services.getNutanixUtils().hasClusterActiveCriticalEvent(isAdvancedMode, theState)) {
			logger.debug("performNutanixStartup() - not performing start up, cluster has active critical event");
			throw new IllegalStateException("Cluster has active critical event, cannot start cluster.");
		}

		// There is no fallback to other CVMs; if this one cannot be reached, setUpCvmConnection
		// throws and the startup aborts.
		String cvmIp = cvmIPsFromConfig.get(0);
		logger.debug("performNutanixStartup() - trying to connect to CVM: {}", cvmIp);
		setUpCvmConnection(cvmIp);
		setUpClusterOps();

		// A stop still in progress in the shared state aborts the startup even after the CVMs were
		// powered on and connected to.
		if (theState.isNutanixClusterStopInProgress()) {
			logger.debug("performNutanixStartup() - cluster stop in progress, cannot start cluster");
			throw new IllegalStateException("Cluster currently stopping, cannot start cluster");
		}

		// startCluster runs only if the cluster is not up yet; its failure is rethrown with the
		// original exception as cause.
		if (!nutanixClusterOps.isClusterUp()) {
			try {
				nutanixClusterOps.startCluster();
			} catch (IllegalStateException e) {
				throw new IllegalStateException("Failed to start cluster", e);
			}
		} else {
			logger.debug("performNutanixStartup() - cluster already started, skipping cluster start up");
		}
		// Logged in both branches, after a fresh start as well as when the cluster was already up.
		services.getNutanixUtils().logClusterAlreadyUpEvent(clusterIp);

		nutanixClusterOps.enableMetroAvailability();

		// Whether vCenter is connected decides the file service path. Without it, the VMs are
		// powered on per ESXi host; with it, NutanixClusterOps.startAFS is used, and its failure
		// is logged and ignored.
		if (vmwareConnection.getVCenterConnection() == null) {
			startAfsWithoutVCSA();
		} else {

			try {
				nutanixClusterOps.startAFS();
			} catch (IllegalStateException e) {
				logger.debug("performNutanixStartup() - Nutanix AFS did not start, continuing start up!");
			}
		}

		logger.debug("performNutanixStartup() - disconnecting from CVM: {}", cvmIp);
		try {
			connection.disconnect();
		} catch (RemoteException e) {
			// Does not matter if this fails, disconnect can throw an error if the session
			// has timed out on the cluster side
			logger.debug("performNutanixStartup() - disconnect failed, session might be timed out by now: {}", e);
		}
		// Clearing both fields makes the next run build a new connection and ops object instead of
		// reusing a disconnected one.
		connection = null;
		nutanixClusterOps = null;

		// Reached only when none of the checks above threw, so the cluster is marked stopped again
		// only after a complete startup.
		services.getVirtualisationStatusStore().clearNutanixClusterStopped();

		logger.debug("performNutanixStartup() - end");
	}

	/**
	 * An IllegalArgumentException or IOException becomes an IllegalStateException without a cause,
	 * so only the log holds the original error. The field is assigned before connect(), so after a
	 * failure it may hold an unconnected object.
	 */
	private void setUpCvmConnection(String cvmIp) throws IllegalStateException {
		logger.debug("setUpCvmConnection() - start, CVM: {}", cvmIp);
		try {
			connection = NutanixService.getInstance().getCvmNutanixConnection(cvmIp);
			connection.connect();
			logger.debug("setUpCvmConnection() - successfully connected to CVM: {}: {}", cvmIp,
					connection.isConnected());
		} catch (IllegalArgumentException | IOException e) {
			logger.error("setUpCvmConnection() - unable to connect to the Nutanix CVM: {}, error: {}", cvmIp, e);
			throw new IllegalStateException("Failed to connect to CVM");
		}
	}

	/**
	 * Must run after setUpCvmConnection has succeeded, since the ops object is built on the
	 * current connection.
	 */
	private void setUpClusterOps() {
		nutanixClusterOps = new NutanixClusterOps(connection, isAdvancedMode, ups_setup_idx, services);
	}

	/**
	 * For each configured host, the vCenter connection is preferred and the host's own ESXi
	 * instance is the fallback. A throw inside the forEach lambda ends the loop and propagates to
	 * performNutanixStartup, so later hosts are not handled. A return only skips the current host.
	 */
	private void powerOnCVMs() throws IllegalStateException {
		logger.debug("powerOnCVMs() - start");
		services.getNutanixUtils().getNutanixHostIpsFromConfig(isAdvancedMode).forEach(hostIp -> {

			ServiceInstance vCenterConnection = vmwareConnection.getVCenterConnection();
			if (vCenterConnection == null) {
				vCenterConnection = vmwareConnection.getESXiHostInstance(hostIp);
			}

			if (vCenterConnection == null) {
				throw new IllegalStateException("Unable to connect to VCenter");

			} else {
				// A host with no recorded CVM name is skipped without error.
				String cvmName = services.getVirtualisationStatusStore().getCvmName(hostIp);
				if (cvmName == null) {
					logger.debug("powerOnCVMs() - no CVM name retrieved for host: {}", hostIp);
					return;
				}
				
				
				// The lock and health checks cover every entry of virtualHostsToShutdown, not just
				// the current host, and repeat for each configured host. With an empty set,
				// neither check can fail.
				Predicate<String> virtualHostShutdownPredicate = vh -> services.getVirtualisationStatusStore()
						.isHostLockedForShutdown(vh);
				if (virtualHostsToShutdown.stream().anyMatch(virtualHostShutdownPredicate)) {
					logger.debug("powerOnCVMs() - hosts shutting down, not starting CVM: {}", cvmName);
					throw new IllegalStateException("Hosts are shutting down");
				}
				Predicate<String> virtualHostUpPredicate = vh -> !services.getHostSystemUtils().isHostHealthy(vh);
				if (virtualHostsToShutdown.stream().anyMatch(virtualHostUpPredicate)) {
					logger.debug("powerOnCVMs() - not all hosts are healthy, not starting CVMs");
					throw new IllegalStateException("Hosts not all healthy");
				}

				logger.debug("powerOnCVMs() - retrieved CVM name: {} for host: {}", cvmName, hostIp);
				VirtualMachine vmachine = null;
				try {
					// Every lookup error is logged and leaves vmachine null, so the host is
					// skipped below rather than aborting the whole power-on.
					vmachine = services.getVirtualMachineUtils().getVirtualMachineFromVMName(vCenterConnection, cvmName);

				} catch (InvalidProperty e) {
					logger.error("powerOnCVMs() - InvalidProperty: ", e);
				} catch (RuntimeFault e) {
					logger.error("powerOnCVMs() - RuntimeFault: ", e);
				} catch (RemoteException e) {
					logger.error("powerOnCVMs() - RemoteException: ", e);
				} catch (Exception e) {
					logger.error("powerOnCVMs() - Exception: ", e);
				}

				if (vmachine == null) {
					logger.debug("powerOnCVMs() - no virtual machine found for CVM: {}", cvmName);
					return;
				}

				// Unlike a missing VM, a missing host system aborts the whole power-on.
				HostSystem host = services.getHostSystemUtils().getHostOfVirtualMachine(vmachine, vCenterConnection);
				if (host == null) {
					logger.error("powerOnCVMs() - hostSystem is null for CVM: {}", vmachine.getName());
					throw new IllegalStateException("Host system is null");
				}

				// canCvmPowerOn can itself throw, which also aborts the loop.
				if (canCvmPowerOn(vmachine, hostIp)) {

					logger.debug("powerOnCVMs() - CVM to be started on host: {}", host.getName());
					try {
						services.getVirtualLoggingUtils().logNutanixCVMStartupLogEvent(vmachine.getName());
						// waitForTask blocks until the vSphere task ends. Only a "success" result
						// clears the CVM record; other results and exceptions are only logged,
						// leaving it to the later reachability check in performNutanixStartup.
						String taskResult = vmachine.powerOnVM_Task(host).waitForTask();
						if (taskResult.equals("success")) {
							logger.info("powerOnCVMs() - CVM: {} successfully powered on", vmachine.getName());
							services.getVirtualisationStatusStore().clearCvm(hostIp);
						} else {
							logger.error("powerOnCVMs() - CVM: {} failed to power on with taskResult: {}",
									vmachine.getName(), taskResult);
						}
					} catch (Exception e) {
						logger.error("powerOnCVMs() - error starting CVM: {} - {}", vmachine.getName(), e);
					}
				} else {
					logger.debug("powerOnCVMs() - skipping CVM: {}", vmachine.getName());
				}
			}
		});
		logger.debug("powerOnCVMs() - end");
	}

	/**
	 * The enable flag is read per setup, but the duration is global. The timer starts before any
	 * work, so the final sleep waits out what remains: with 600 seconds configured and the attempt
	 * ending after 200, about 400 more seconds pass. A timed-out attempt leaves nothing to wait
	 * for.
	 */
	private void startAfsWithoutVCSA() {

		if (!services.getNutanixUtils().getBoolean(isAdvancedMode, ups_setup_idx, "afs_startup_enable")) {
			logger.debug("startAfsWithoutVCSA() - skipping start AFS");
			return;
		}

		int durationGlobal = services.getVirtualConfigurationManager()
				.getDurationGlobal("afs_startup_duration");
		logger.info("startAfsWithoutVCSA() - performing Nutanix AFS start");

		CountdownTimer afs_startup_duration_timer = new CountdownTimer(durationGlobal, TimeUnit.SECONDS);
		services.getVirtualLoggingUtils().logNutanixAfsStartEvent();
		// A dedicated single thread lets the attempt be abandoned: shutdownNow interrupts it, and
		// getAfsVmConn turns an interrupted sleep into a CompletionException that ends the task.
		ExecutorService afsExecutor = Executors.newSingleThreadExecutor();
		CompletableFuture<Void> startAfs = CompletableFuture.runAsync(() -> {
			Map<String, VirtualMachine> machines = powerOnAfsVMs();
			// Any exception thrown inside the task, including the wrapped RemoteException below,
			// reaches get as an ExecutionException.
			NutanixConnection afsVmConnection = getAfsVmConn(machines);
			try {
				afsVmConnection.startAfsCluster(durationGlobal);
			} catch (RemoteException e) {
				logger.error("startAfsWithoutVCSA() - failed to start Nutanix AFS: {}", e);
				throw new CompletionException(e);
			}
			try {
				afsVmConnection.disconnect();
			} catch (RemoteException e) {
				// Does not matter if this fails, disconnect can throw an error if the session
				// has timed out on the cluster side
				logger.error("startAfsWithoutVCSA() - failed to disconnect from Nutanix AFS VM: {}", e);
			}
		}, afsExecutor);
		try {
			// Timeouts and failures are only logged and reported as an event; the overall startup
			// continues.
			startAfs.get(durationGlobal, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			logger.error("startAfsWithoutVCSA() - timed out while trying to start Nutanix AFS: {}", e);
			services.getVirtualLoggingUtils().logNutanixAfsStartFailedEvent();
		} catch (InterruptedException | CompletionException | ExecutionException e) {
			logger.error("startAfsWithoutVCSA() - failed to start Nutanix AFS: {}", e);
			services.getVirtualLoggingUtils().logNutanixAfsStartFailedEvent();
		}
		// Runs whatever the outcome; after a timeout it interrupts the task that is still polling
		// or powering on VMs.
		afsExecutor.shutdownNow();
		logger.debug("startAfsWithoutVCSA() - waiting rest of AFS start duration");
		// Sleep the remaining AFS start duration
		afs_startup_duration_timer.sleep();
		logger.debug("startAfsWithoutVCSA() - end");

	}

	/**
	 * Uses each configured host's ESXi instance directly, never vCenter, and tries every
	 * configured file service VM name on it. The map is keyed by VM name and gets an entry only
	 * when the power-on task succeeds and the VM reads poweredOn. For example, with hosts A and B
	 * and names fs1 and fs2, if fs1 starts on A, then B is only searched for fs2. A name that
	 * failed on one host is tried again on the next.
	 */
	private Map<String, VirtualMachine> powerOnAfsVMs() {
		logger.debug("powerOnAfsVMs() - start");

		List<String> nutanixHostIps = services.getNutanixUtils().getNutanixHostIpsFromConfig(isAdvancedMode);
		List<String> afsVmNames = services.getNutanixUtils().getAfsVmsFromConfig();
		Map<String, VirtualMachine> poweredOnVMs = new HashMap<>();
		logger.debug("powerOnAfsVMs() - retrieved AFS VM names: {}", afsVmNames);
		nutanixHostIps.forEach(hostIp -> {

			// A host that cannot be reached is skipped, and its VMs can still be found on other
			// hosts.
			final ServiceInstance vCenterConnection = vmwareConnection.getESXiHostInstance(hostIp);
			if (vCenterConnection == null) {
				logger.error("powerOnAfsVMs() - Unable to connect to ESXi host {}", hostIp);
				return;
			}

			afsVmNames.forEach(afsVm -> {
				HostSystem host;
				VirtualMachine vmachine = null;
				if (poweredOnVMs.keySet().contains(afsVm)) {
					/*
					 * VM with this name is already powered on, take no further action for it.
					 */
					return;
				}
				try {
					logger.debug("powerOnAfsVms() - looking for AFS VM {} on host {}", afsVm, hostIp);
					vmachine = services.getVirtualMachineUtils().getVirtualMachineFromVMName(vCenterConnection, afsVm);
				} catch (InvalidProperty e) {
					// No logging, another host might have the VM
				} catch (RuntimeFault e) {
					logger.error("powerOnAfsVMs() - RuntimeFault: ", e);
				} catch (RemoteException e) {
					logger.error("powerOnAfsVMs() - RemoteException: ", e);
				} catch (Exception e) {
					logger.error("powerOnAfsVMs() - Exception: ", e);
				}

				if (vmachine == null) {
					logger.debug("powerOnAfsVms() - failed to retrieve AFS VM {} for host {}", afsVm, hostIp);
					return;
				}

				host = services.getHostSystemUtils().getHostOfVirtualMachine(vmachine, vCenterConnection);
				if (host == null) {
					logger.error("powerOnAfsVMs() - hostSystem is null for AFS VM: {}", afsVm);
					return;
				}

				String taskResult;
				try {
					logger.debug("powerOnAfsVMs() - attempting to power on AFS VM {}", afsVm);
					taskResult = vmachine.powerOnVM_Task(host).waitForTask();
					if (taskResult.equals("success")) {
						// The power state is checked too, because a successful task alone is not
						// taken as proof that the VM is running.
						if (vmachine.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) {
							logger.info("powerOnAfsVMs() - AFS VM: {} successfully powered on", afsVm);
							poweredOnVMs.put(afsVm, vmachine);
						} else {
							// Although the resultcode is success, it still has not started (yet), treat this as a failure
							logger.error("powerOnAfsVMs() - AFS VM: {} failed to power on still in powered on state", afsVm);
						}
					} else {
						logger.error("powerOnAfsVMs() - AFS VM: {} failed to power on with taskResult: {}", afsVm,
								taskResult);
					}
				} catch (Exception e) {
					logger.error("powerOnAfsVMs() - error powering on AFS VM: {} - {}", afsVm, e);
				}

			});
		});
		logger.debug("powerOnAfsVMs() - end, powered on AFS VMs: {}", poweredOnVMs);
		return poweredOnVMs;

	}

	/*
	 * Helper method to get a NutanixConnection object to the AFS VMs on the Nutanix
	 * cluster
	 */
	private NutanixConnection getAfsVmConn(Map<String, VirtualMachine> afsVms) {

		// Periodically retrieve the AFS VM static IP to connect
		boolean noAfsVmStartedYet = true;
		// Stays null only while no guest IP has been seen; the loop below does not exit normally
		// until it is set.
		String firstAfsVmIpString = null;
		int sleepInSeconds = 3; // Check every three seconds
		NutanixConnection afsNutanixConnection = null;

		// Polls every 3 seconds with no upper bound; the loop ends only when a VM reports a
		// non-blank guest IP, or through interruption when the caller's executor is shut down. With
		// an empty map it never ends on its own, so the caller's timeout is the real limit.
		while (noAfsVmStartedYet) {

			try {
				TimeUnit.SECONDS.sleep(sleepInSeconds);
			} catch (InterruptedException ie) {
				logger.error("getAfsVmConn() - interrupted while waiting for AFS VM Ip to be retrieved");
				throw new CompletionException(ie);
			}

			// Each round scans the whole map and takes the first non-blank guest IP. HashMap
			// iteration order decides which VM wins when several already have addresses.
			for (String vmName : afsVms.keySet()) {
				var vm = afsVms.get(vmName);
				if (vm == null) {
					logger.debug("getAfsVmConn() - retrieved NULL as AFS VM, trying next AFS VM");
					continue;
				}
				String ipString = vm.getGuest().getIpAddress();
				if (!StringUtils.isBlank(ipString)) {
					// Break if we found a non blank IP
					logger.debug("getAfsVmConn() - retrieved IP address {} for AFS VM {}", ipString, vmName);
					noAfsVmStartedYet = false;
					firstAfsVmIpString = ipString;
					break;
				}
			}

		}

		// Create AFS Nutanix connection and connect
		try {
			// Connection errors are logged at debug level only; the method then returns null, and
			// it also returns null when the connection reports it is not connected.
			afsNutanixConnection = NutanixService.getInstance().getCvmNutanixConnection(firstAfsVmIpString);
			afsNutanixConnection.connect();
			logger.debug("getAfsVmConn() - succesfully connected to AFS VM with IP {}", firstAfsVmIpString);
		} catch (IllegalArgumentException | IOException e) {
			logger.debug("getAfsVmConn() - failed to connect to AFS VM with IP {}, error: {}", firstAfsVmIpString, e);
		}
		if (afsNutanixConnection != null && afsNutanixConnection.isConnected()) {
			return afsNutanixConnection;
		}
		return null;
	}

	/**
	 * There are three outcomes. An already running CVM has its record cleared and returns false,
	 * so it is skipped as done. A disconnected CVM throws, which aborts powerOnCVMs and the whole
	 * startup. Otherwise it returns true and the CVM is powered on.
	 */
	private boolean canCvmPowerOn(VirtualMachine vmachine, String hostIp) {
		if (services.getVirtualMachineUtils().isPoweredOn(vmachine)) {
			logger.debug("canCvmPowerOn() - CVM: {} is already powered on", vmachine.getName());
			services.getVirtualisationStatusStore().clearCvm(hostIp);
			return false;
		}
		if (!services.getVirtualMachineUtils().isConnected(vmachine)) {
			/*
			 * Further startup impossible in this case. The host needs user action before we
			 * can start the CVM. Fail
			 */
			logger.error("canCvmPowerOn() - CVM: {} is not connected, unable to start", vmachine.getName());
			throw new IllegalStateException("CVM not connected,cannot be powered on");
		}
		return true;
	}
}
