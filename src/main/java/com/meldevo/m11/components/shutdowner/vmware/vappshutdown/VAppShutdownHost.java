/*
 * Shuts down a host's vApps one priority group at a time. For each priority the host state lists,
 * it reads the configured shutdown duration. A zero duration skips that priority; otherwise a
 * VAppShutdownPriorityGroup runs on its own executor and is given that many seconds before it is
 * interrupted. A TIMEOUT result from any group sets a flag, so one timeout event is logged after
 * the loop. The shared ShutdownState flags for the host group are then cleared.
 */
package com.meldevo.m11.components.shutdowner.vmware.vappshutdown;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.VMResult;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.pcns.ServiceManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VAppShutdownHost implements Runnable{
	
	private final static Logger logger = LogManager.getLogger(VAppShutdownHost.class);
	
	private ShutdownState theState = null;
	private VMHostState hostState = null;
	private ServiceManager services;
	/**
	 * Set by any timed-out priority and read once after the loop, so several timeouts still give a
	 * single logged event.
	 */
	private boolean bVAppShutdownTimeout = false;
	
	public VAppShutdownHost(ShutdownState theState, VMHostState hostState, @NonNull ServiceManager sm){
		this.theState = theState;
		this.hostState = hostState;
		this.services = sm;
	}

	public void run() {
		logger.debug("run() - start, host: {}", hostState.getHostSystemName());
		// Runs before the durations are read and before any priority group is started.
		services.getVAppShutdownUtils().waitIfVAppStartupInProgress(theState, hostState); 
		VMPrioritizationDurations durations = services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);
		for (VMPriority priority : hostState.getPriorities()) {  
			logger.debug("run() - priority: {}", priority);
			// The value is in seconds, because awaitTermination below uses TimeUnit.SECONDS, and
			// zero means no vApp shutdown for this priority.
			int vmShutdownDuration = services.getVmShutdownUtils().getVMShutdownDuration(durations, priority, hostState.isAdvancedMode(), hostState.getGroupIdx());
			if(vmShutdownDuration == 0) {
				logger.warn("run() - duration is 0, no VApp shutdown for priority: {}", priority);
			} else {
				ExecutorService service;
				VAppShutdownPriorityGroup vAppShutdownPriorityGroup;
				// A new single-thread executor for each priority, shut down right after submit, so
				// awaitTermination ends only when this one task returns.
				service = Executors.newSingleThreadExecutor();
				vAppShutdownPriorityGroup = new VAppShutdownPriorityGroup(theState, hostState, services);
				vAppShutdownPriorityGroup.setPriority(priority);
				Future<VMResult> future = service.submit(vAppShutdownPriorityGroup);
				service.shutdown();
				// VAppShutdownPriorityGroup.call sleeps until its thread is interrupted, so
				// awaitTermination normally uses up the whole duration and returns false.
				// shutdownNow then interrupts the task so that it returns.
				try {
					// wait for all priority groups to shutdown (so stop at priority = vm shutdown duration)
					if (!service.awaitTermination(vmShutdownDuration, TimeUnit.SECONDS)) { 
						// VM priority Groups taking too long, cancel threads
						service.shutdownNow();
						try {
							// Expect the Future.get() to return VMResult.TIMEOUT, but task might have completed, check result
							VMResult vApptimeout;
							// Blocks until the interrupted call() returns. shutdownNow interrupts
							// but does not cancel the running task, so get() yields its VMResult
							// and does not throw CancellationException.
							vApptimeout = future.get();
							if (vApptimeout != null && vApptimeout == VMResult.TIMEOUT) {
								setTimeoutDuringVAppShutdown(priority);
							}
						
						} catch (ExecutionException e) {
							logger.error("run() - ExecutionException: {}", e.getLocalizedMessage());
						}
					}
				} catch (InterruptedException e) {
					// Only logged: the loop moves on to the next priority, and the cleanup after
					// the loop still runs.
					logger.error("run() - InterruptedException: {}", e.getLocalizedMessage());
				}
				
			}
		}
		if (bVAppShutdownTimeout) {
			services.getVirtualLoggingUtils().logVAppShutdownFailedTimeoutEvent();
		}
		// Resets the group flag that VAppShutdownPriorityGroup.call tests before it computes the
		// vApp set, and empties the shared set of vApps already triggered.
		theState.clearvAppShutdownThreadRunInitiated(hostState.getGroupIdx());
		theState.clearvAppShutdownSet();
		logger.debug("run() - end");
		
	}
	
	private void setTimeoutDuringVAppShutdown(VMPriority priority) {
		logger.error("setTimeoutDuringVAppShutdown() - insufficient time to shutdown all VApps using VApp Shutdown Duration for priority: {}", priority);
		bVAppShutdownTimeout = true;
	}
	
}
