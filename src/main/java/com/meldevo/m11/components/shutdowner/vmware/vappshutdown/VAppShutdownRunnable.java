/*
 * Runs a host's vApp shutdown once per priority, in the order of hostState's priorities, each in
 * its own single-thread executor bounded by that priority's configured duration in seconds. A
 * TIMEOUT result from any priority marks the run, and one failure event is logged after the loop.
 * At the end, the group's run-initiated flag and the shared vApp shutdown set in ShutdownState are
 * cleared, so the next run computes its vApps again.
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

/**
 * 
 * @see java.lang.Runnable
 *
 * Runs the VApp shutdown of a host for each of its priorities, each bounded
 * by the configured shutdown duration.
 */

public class VAppShutdownRunnable implements Runnable {

	private static final Logger logger = LogManager.getLogger(VAppShutdownRunnable.class);

	private ServiceManager services = null;

	private ShutdownState theState = null;
	private VMHostState hostState = null;
	/**
	 * Set by any priority that reports TIMEOUT and read only after the loop, so the timeout event
	 * is logged at most once per run.
	 */
	private boolean bVAppShutdownTimeout = false;

	/**
	 * Constructor for the class {@link VAppShutdownRunnable}
	 * 
	 * @param theState {@link ShutdownState}
	 *  
	 * @param hostState {@link VMHostState}
	 * 
	 * @param sm {@link ServiceManager}
	 */
	public VAppShutdownRunnable(
			ShutdownState theState,
			VMHostState hostState,
			@NonNull ServiceManager sm) {
		super();
		this.theState = theState;
		this.hostState = hostState;
		this.services = sm;
	}

	@Override
	public void run() {
		logger.debug("run() - start, host: {}", hostState.getHostSystemName());

		services.getVAppShutdownUtils().waitIfVAppStartupInProgress(theState, hostState); 
		VMPrioritizationDurations vmPrioritizationDurations = services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);
		for (VMPriority priority : hostState.getPriorities()) {
			logger.debug("run() - priority: {}", priority);
			int duration = services.getVmShutdownUtils().getVMShutdownDuration(vmPrioritizationDurations, priority, hostState.isAdvancedMode(), hostState.getGroupIdx());
			
			// Skip priorities without a shutdown duration
			if (duration == 0) {
				logger.warn("run() - duration is 0, no VApp shutdown for priority: {}", priority);
				continue;
			}
			
			// A fresh executor per priority gives each priority its own thread and time bound;
			// calling shutdown right after submit lets awaitTermination return as soon as the
			// callable ends.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			VAppShutdownCallable vAppShutdownCallable = new VAppShutdownCallable(theState, hostState, services);
			vAppShutdownCallable.setPriority(priority);

			Future<VMResult> vmResultFuture = executor.submit(vAppShutdownCallable);
			executor.shutdown();	

			try { 
				// The callable sleeps until it is interrupted, so this normally waits the full
				// duration; shutdownNow then interrupts it, which ends its wait loop so it returns
				// its result.
				if (!executor.awaitTermination(duration, TimeUnit.SECONDS)) {
					executor.shutdownNow();
					VMResult vmResult;
					try {
						// Blocks until the interrupted callable returns; an exception thrown
						// inside call arrives here as an ExecutionException.
						vmResult = vmResultFuture.get();
						if (vmResult != null && vmResult == VMResult.TIMEOUT) {
							setTimeoutDuringVAppShutdown(priority);
						}
					} catch (ExecutionException e) {
						logger.error("run() - ExecutionException: {}", e.getLocalizedMessage());
					}
				} 
			} catch (InterruptedException e) { 
				// The loop then goes on to the next priority.
				logger.error("run() - InterruptedException: {}", e.getLocalizedMessage());
			}
		}
		
		if (bVAppShutdownTimeout) {
			services.getVirtualLoggingUtils().logVAppShutdownFailedTimeoutEvent();
		}

		// Clearing this flag lets the next run's first callable for this group compute the vApps
		// to shut down again.
		theState.clearvAppShutdownThreadRunInitiated(hostState.getGroupIdx());
		// Clear the vApp shutdown set only after all priorities have been processed
		theState.clearvAppShutdownSet();

		logger.debug("run() - end");
	}



	/**
	 * Set the state for vmShutdownTimeout if timeout has occurred during
	 * VApp Shutdown.
	 * 
	 * @param priority - {@link VMPriority}
	 */
	private void setTimeoutDuringVAppShutdown(VMPriority priority) {
		logger.error("setTimeoutDuringVAppShutdown() - insufficient time to shutdown all VApps using VApp Shutdown Duration for priority: {}", priority);
		bVAppShutdownTimeout = true;
	}
}
