/*
 * Starts guest VMs, and vApps when the shared state allows it, on one VMware host, but only after
 * the host passes a chain of readiness checks. run() first asks isHostReadyForVMVAppStartup, which
 * rejects hosts that are locked for shutdown, have an active critical event, cannot be found, are
 * powered off, are in maintenance mode, have startup disabled or lack HA state. The accepted
 * startup tasks then run on a small thread pool, and run() waits for them to finish.
 */
package com.meldevo.m11.components.Shutdowner.VMware;

import com.meldevo.m11.components.Shutdowner.ShutdownState;
import com.meldevo.m11.components.Shutdowner.VAppStartupRunnable;
import com.meldevo.m11.components.Shutdowner.VMStartupRunnable;
import com.meldevo.m11.components.WebServer.model.UPSSetup;
import com.meldevo.m11.components.WebServer.util.AdvancedSetupHelper;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMVAppStartupRunnable implements Runnable {
	private final static Logger logger = LogManager.getLogger(VMVAppStartupRunnable.class);
	private String hostName;
	private ShutdownState theState;

	public VMVAppStartupRunnable(String hostName, ShutdownState theState) {
		this.hostName = hostName;
		this.theState = theState;
	}

	@Override
	public void run() {
		logger.debug("run() - start, host: {}", hostName);
		if (!isHostReadyForVMVAppStartup(hostName)) {
			logger.debug("run() - host not ready for VM/vApp startup");
			return;
		}
		// The pool has two threads, so vApp startup and VM startup run at the same time when both
		// are queued.
		ExecutorService service = Executors.newFixedThreadPool(2);
		List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
		// vApp startup is queued only when the shared state does not require the VCSA for it;
		// otherwise only the VM startup task runs.
		if (!theState.getVCSARequiredForVAppStartup()) {
			logger.debug("run() - adding host: {} for vApp startup", hostName);
			callables.add(Executors.callable(new VAppStartupRunnable(hostName, theState)));
		}
		logger.debug("run() - adding host: {} for VM startup", hostName);
		callables.add(Executors.callable(new VMStartupRunnable(hostName, theState)));
		try {
			// invokeAll blocks until every queued task has completed, so run() returns only after
			// startup work ends.
			service.invokeAll(callables);
			service.shutdownNow();
		} catch (InterruptedException ex) {
			logger.error("run() - InterruptedException: ", ex);
		}
		logger.debug("run() - end");
	}

	private boolean isHostReadyForVMVAppStartup(String hostName) {
		logger.debug("isHostReadyForVMVAppStartup() - start, host: {}", hostName);
		if (VirtualisationStatusStore.getInstance()
				.isHostLockedForShutdown(hostName)) {
			logger.debug("isHostReadyForVMVAppStartup() - host locked");
			return false;
		} else if (theState.checkIfCriticalEventActive(hostName)) {
			logger.debug("isHostReadyForVMVAppStartup() - critical event active on host");
			return false;
		}
		HostSystem hostSystem = VMWareUtils.getHostSystem(hostName);
		// If the host cannot be looked up and is no longer among the configured hosts, its saved
		// VM and vApp entries are removed from the property file. The method returns false in both
		// cases.
		if (hostSystem == null) {
			LinkedHashSet<String> configuredHosts = VirtualizationUtils.getConfiguredHosts();
			if (!VirtualizationUtils.isHostInCurrentSetup(configuredHosts, hostName)) {
				VirtualisationStatusStore.getInstance()
						.clearHostVMsFromPropertyFile(hostName);
				VirtualisationStatusStore.getInstance()
						.clearHostVAppsFromPropertyFile(hostName);
			}
			return false;
		}
		VMWareUtils.checkIfHostIsInInvalidState(hostSystem);
		if (!VMWareUtils.checkIfHostIsPoweredOn(hostSystem)) {
			logger.debug("isHostReadyForVMVAppStartup() - host is powered off");
			return false;
		} else if (hostSystem.getRuntime()
				.isInMaintenanceMode()) {
			logger.debug("isHostReadyForVMVAppStartup() - host in Maintenance Mode");
			return false;
		} else if (!isVMVAppStartupEnabled(hostName)) {
			return false;
		} else if (!VMWareUtils.checkHostHAStateAvailable(hostName)) {
			logger.debug(
					"isHostReadyForVMVAppStartup() - host HA State not initialized, not performing VM/vApp startup");
			return false;
		}
		// The HBA rescan is a side effect of a successful check, so it happens before any startup
		// task is created.
		VMWareUtils.rescanAllHba(hostSystem, hostName);
		logger.debug("isHostReadyForVMVAppStartup() - end");
		return true;
	}

	private boolean isVMVAppStartupEnabled(String hostName) {
		boolean isVMVAppStartupEnabled = false;
		logger.debug("isVMVAppStartupEnabled() - start");
		UPSSetup upsSetup = null;
		// In advanced mode the per-host UPS setup decides, and a host with no setup stays
		// disabled. Otherwise one global flag applies to every host.
		if (AdvancedSetupHelper.isAdvancedShutdownMode()) {
			upsSetup = AdvancedSetupHelper.getHostUPSSetup(hostName);
			if (upsSetup != null) {
				isVMVAppStartupEnabled = upsSetup.getVMSettings()
						.isGuestVMVappStartupEnabled();
			}
		} else {
			isVMVAppStartupEnabled = VirtualizationUtils.getBooleanGlobal("enable_guest_vm_vapp_startup");
		}
		logger.debug("isVMVAppStartupEnabled() - end, result: {}", isVMVAppStartupEnabled);
		return isVMVAppStartupEnabled;
	}

}
