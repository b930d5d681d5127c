/*
 * Shuts down the VMs of one ESXi host in priority order, then records vCSA details if the vCSA VM
 * was among them. For each priority the loop first repairs the connection and host system held in
 * the shared hostState. It then runs a VMShutdownPriorityGroup on its own single-thread executor
 * and waits at most that priority's configured duration in seconds. A group that overruns and
 * returns TIMEOUT sets a flag, which yields one insufficient-time event after all priorities are
 * done.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmshutdown;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.VMResult;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread runnable task to schedule the shutdown of VMs on an ESXi Host.
 *
 */
public class VMShutdownRunnable implements Runnable {

	private static final Logger logger = LogManager.getLogger(VMShutdownRunnable.class);

	private ShutdownState theState = null;
	private VMHostState hostState = null;

	/**
	 * Set by setTimeoutDuringVMShutdown when any priority group runs out of time; it is read once
	 * after the loop, so the insufficient-time event is logged at most once per run.
	 */
	private boolean bVMShutdownTimeout = false;
	private ServiceManager services;

	/**
	 * Constructor
	 * 
	 * @param theState ShutdownState
	 * @param hostState state of the ESXi Host whose VMs are shut down
	 * @param sm ServiceManager
	 */
	public VMShutdownRunnable(ShutdownState theState, VMHostState hostState, @NonNull ServiceManager sm) {
		this.theState = theState;
		this.hostState = hostState;
		this.services = sm;
	}

	@Override
	public void run() {
		 services.getVmShutdownUtils().waitIfVMStartupInProgress(theState, hostState);

		services.getVirtualLoggingUtils().logVMShutdownEvent(hostState.getMappedHostName());

		VMPrioritizationDurations vmShutdownDurations = services.getVMPrioritizationUtils()
				.readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);

		//iterate through all the configured priorities
		for (VMPriority priority : hostState.getPriorities()) {
			logger.debug("run() - priority: {}", priority);
			// Runs before the null check because it may replace the host system; if the vCenter
			// connection no longer validates, the host is looked up through a direct ESXi
			// connection instead.
			checkVMShutdownServerConnection();

			if (hostState.getHostSystem() == null) {
				logger.error("run() - host is null, no VM shutdown for priority: {}", priority);
				continue;
			}

			//determine the timeout value
			int duration = services.getVmShutdownUtils().getVMShutdownDuration(vmShutdownDurations, priority, hostState.isAdvancedMode(), hostState.getGroupIdx());
			// A duration of 0 seconds skips the priority entirely, without starting a thread.
			if (duration == 0) {
				logger.debug("run() - duration is 0, no VM shutdown for priority: {}", priority);
				continue;
			}

			ExecutorService vmShutDownthreadExecutor = Executors.newSingleThreadExecutor();

			VMShutdownPriorityGroup vmShutDownthreadTask = new VMShutdownPriorityGroup(hostState, priority, theState, services);

			Future<VMResult> status = vmShutDownthreadExecutor.submit(vmShutDownthreadTask);
			// Accepts no further tasks but lets the submitted one finish, so awaitTermination
			// below returns true as soon as the group task ends.
			vmShutDownthreadExecutor.shutdown();

			try {
				// Waits up to duration seconds. For example, with 120 a group still running after
				// 120 s takes the branch below, while one done sooner moves straight to the next
				// priority without its result being read.
				if (!vmShutDownthreadExecutor.awaitTermination(duration, TimeUnit.SECONDS)) {
					// Interrupts the running group task; status.get() then blocks until the task
					// returns and hands back its result.
					vmShutDownthreadExecutor.shutdownNow();

					try {
						VMResult result = status.get();
						if (result != null) {
							if (result == VMResult.TIMEOUT) {
								// Only a TIMEOUT result marks the run as short of time; a null
								// result or any other value is ignored.
								setTimeoutDuringVMShutdown(priority);
							}
						}
					} catch (ExecutionException e) {
						logger.error("run() - ExecutionException: {}", e.getLocalizedMessage());
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends only the wait for this priority, and the loop goes on with the
				// next one.
				logger.error("run() - InterruptedException: {}", e.getLocalizedMessage());
			}
		} //next priority

		if (bVMShutdownTimeout) {
			services.getVirtualLoggingUtils().logHostVMShutdownFailedInsufficientTimeEvent(hostState.getMappedHostName());
		}

		// record the vCSA details when the vCSA VM is being shut down
		if (hostState.isVCSAVMShutdown()) {
			vcsaVmShutdownTasks();
		}

		logger.debug("run() - end");
	}

	private void vcsaVmShutdownTasks() {
		// If the connection still validates after the vCSA VM has been shut down, an
		// ungraceful-shutdown event is logged for it.
		if (services.getHostSystemUtils().getVMWareConnection().validateServiceInstance()) {
			services.getVirtualLoggingUtils().logVCSAVMUngracefulShutdownEvent(hostState.getVCSAName());
		}

		services.getVirtualisationStatusStore().setProperty("VCSA_VM", hostState.getVCSAName());

		// Prefers the IP already known for the critical host. Otherwise the host system is
		// refreshed and its own IP is stored under the critical host name.
		if (theState.getIPForESXiHost(hostState.getCriticalHostName()) != null) {
			services.getVirtualisationStatusStore().setVcsaHost(theState.getIPForESXiHost(hostState.getCriticalHostName()), hostState.getCriticalHostName());
		} else {
			//refresh the host system and take its IP address
			hostState.setHostSystem(services.getHostSystemUtils().getValidHostSystem(hostState.getHostSystem(), hostState.getMappedHostName()));
			if (hostState.getHostSystem() != null) {
				services.getVirtualisationStatusStore().setVcsaHost(
						services.getHostSystemUtils().getESXiHostIPAddress(hostState.getHostSystem()), hostState.getCriticalHostName());
			} else {
				logger.warn("vcsaVmShutdownTasks() - unable to save property, vCSA Host is null");
			}
		}
	}

	private void checkVMShutdownServerConnection() {
		VMWareConnection connection = services.getHostSystemUtils().getVMWareConnection();
		
		//check that the connection is valid else use the ESXi Host connection
		if (connection.validateServiceInstance() == false) {
			logger.debug("checkVMShutdownServerConnection() - using ESXi Host connection");
			// Clears the old instance before the direct ESXi instance is requested and the host is
			// looked up through it.
			hostState.setServiceInstance(null);
			hostState.setServiceInstance(connection.getESXiHostInstance(hostState.getConnESXiHost()));
			hostState.setHostSystem(services.getHostSystemUtils().getHostUsingIPOrDNSName(hostState.getServiceInstance(), hostState.getConnESXiHost()));
		} else {
			//refresh the host system for the mapped host name
			hostState.setHostSystem(services.getHostSystemUtils().getValidHostSystem(hostState.getHostSystem(), hostState.getMappedHostName()));
		}
	}

	private void setTimeoutDuringVMShutdown(VMPriority priority) {
		logger.error("setTimeoutDuringVMShutdown() - insufficient time to shutdown all VMs using VM Shutdown Duration for priority: {}", priority);
		bVMShutdownTimeout = true;
	}
}
