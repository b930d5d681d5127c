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
 * Shuts down the VMs on one host one priority at a time, giving each priority its configured
 * duration before moving to the next.
 */
public class VMShutdownHost implements Runnable {
	
    private static final Logger logger = LogManager.getLogger(VMShutdownHost.class);
    private ShutdownState theState = null;
    private VMHostState hostState = null;
	private boolean bVMShutdownTimeout = false;
    private ServiceManager services;
    private VirtualisationStatusStore virtualisationStatusStore;
    private VMWareConnection vmwareConnection;

    public VMShutdownHost(ShutdownState theState, VMHostState hostState, @NonNull ServiceManager sm) {
        this.theState = theState;
        this.hostState = hostState;
        this.services = sm;
        virtualisationStatusStore = services.getVirtualisationStatusStore();
        vmwareConnection = services.getVmWareConnection();
    }

	@Override
	// This implementation of run() implements the shutdown of VMs for a host.
	// It is called on for each host being shutdown.
	public void run() {

        // VM shutdown waits until any VM startup in progress on this host has finished, so the two
        // do not overlap.
        services.getVmShutdownUtils().waitIfVMStartupInProgress(theState,  hostState);
        services.getVirtualLoggingUtils().logVMShutdownEvent(hostState.getMappedHostName());

		// vm shutdown durations from config
		VMPrioritizationDurations vmShutdownDurationsFromConfig = services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);

		// For each VM priority
		for (VMPriority priority : hostState.getPriorities()) {
            logger.debug("run() - priority: {}", priority );

			// The connection is re-validated before each priority, because a shutdown in an
			// earlier priority may have taken down the server and left only the direct host
			// connection.
			checkVMShutdownServerConnection();

            if (hostState.getHostSystem() == null) {
				logger.error("run() - host is null, no VM shutdown for priority: {}", priority );
            	continue;
			}

			// Get Timer for this priority
            int priorityTimeout = services.getVmShutdownUtils().getVMShutdownDuration( vmShutdownDurationsFromConfig, priority, hostState.isAdvancedMode(), hostState.getGroupIdx() );

            // A zero duration disables the priority entirely; no group thread is started for it.
            if( priorityTimeout == 0 ) {
            	logger.debug("run() - duration is 0, no VM shutdown for priority: {}", priority );
            	continue; // Timer is zero, no VM shutdowns required for this priority level
            }

			// Shutdown VMs in priority group in parallel

            ExecutorService priorityThread = Executors.newSingleThreadExecutor();
            // The group task never returns on its own. It waits to be interrupted, so
            // awaitTermination normally runs the full timeout and shutdownNow ends it.
            Future<VMResult> priorityResult = priorityThread.submit( new VMShutdownPriorityGroup(hostState, priority, theState, services));
            priorityThread.shutdown();
            
            // Wait for timer to be exceeded, if all threads finish before then, just continue onto next priority
            
            try {
                // awaitTermination returning false is the normal path. Only then is the result
                // read and a TIMEOUT recorded.
                if( !priorityThread.awaitTermination(priorityTimeout, TimeUnit.SECONDS)) { // All threads did not finish before timeout
                    priorityThread.shutdownNow(); // Attempt to interrupt all the threads that are still waiting
                    // At this point remaining threads should exit, either because they were interrupted or when completing their task
                    try {
                    	// After shutdownNow this get returns once the group thread sees the
                    	// interrupt and exits. A TIMEOUT result marks the whole host as short of
                    	// time.
                    	VMResult result = priorityResult.get();
                        if( result != null && result == VMResult.TIMEOUT) {
                            setTimeoutDuringVMShutdown(priority);
                        }
                    } catch (ExecutionException e) {
                        logger.error("run() - ExecutionException: {}", e.getLocalizedMessage());
                    }
                }
            } catch( InterruptedException ex) {
                // If this thread is interrupted, only the current priority is abandoned. The loop
                // carries on with the next one and the interrupt flag stays cleared.
                logger.error("run() - InterruptedException: {}", ex.getLocalizedMessage());
            }      
        }
        
		// If VM shutdown timed out then log it

        if( bVMShutdownTimeout ) {
        	services.getVirtualLoggingUtils().logHostVMShutdownFailedInsufficientTimeEvent(hostState.getMappedHostName());
        }
		
		// If this is the VCSA VM, then let the shutdown coordinator know that it's safe to do the next steps
        // ( For a distributed VCSA)
        
		if( hostState.isVCSAVMShutdown() ) {
			// Marking the VCSA VM and saving its host address lets the shutdown coordinator carry
			// on without the server.
			vcsaVmShutdownTasks();
		}
		
		logger.debug("run() - end");
	}

    private void vcsaVmShutdownTasks() {
        if (vmwareConnection.validateServiceInstance()) {
            services.getVirtualLoggingUtils().logVCSAVMUngracefulShutdownEvent(hostState.getVCSAName());
        }
        
        // Signal to the shutdown coordinator that it can perform the rest of the shutdown steps.
        virtualisationStatusStore.setProperty("VCSA_VM", hostState.getVCSAName());

        // The IP already recorded in the shutdown state is preferred. Otherwise it is looked up
        // again from a revalidated host system, which may be null.
        if (theState.getIPForESXiHost(hostState.getCriticalHostName()) != null) {
            // Save the vCSA host IP address
            virtualisationStatusStore.setVcsaHost(theState.getIPForESXiHost(hostState.getCriticalHostName()), hostState.getCriticalHostName());
        } else {
            hostState.setHostSystem(services.getHostSystemUtils().getValidHostSystem(hostState.getHostSystem(), hostState.getMappedHostName()));
            if (hostState.getHostSystem() != null) {
                virtualisationStatusStore.setVcsaHost(services.getHostSystemUtils().getESXiHostIPAddress(hostState.getHostSystem()),
                        hostState.getCriticalHostName());
            } else {
                logger.warn("vcsaVmShutdownTasks() - unable to save property, vCSA Host is null");
            }
        }
    }

	// Fall back to a direct ESXi host connection if the server connection is no longer valid
	
	private void checkVMShutdownServerConnection() {
		if( !vmwareConnection.validateServiceInstance() ){
			logger.debug("checkVMShutdownServerConnection() - using ESXi Host connection");
			// The old instance is cleared first, so a failed ESXi connection leaves null rather
			// than a stale server instance.
			hostState.setServiceInstance(null);
			hostState.setServiceInstance(vmwareConnection.getESXiHostInstance(hostState.getConnESXiHost()));
			hostState.setHostSystem(services.getHostSystemUtils().getHostUsingIPOrDNSName(hostState.getServiceInstance(), hostState.getConnESXiHost()));
		} else {
			hostState.setHostSystem(services.getHostSystemUtils().getValidHostSystem(hostState.getHostSystem(), hostState.getMappedHostName()));
        }
	}
	
	private void setTimeoutDuringVMShutdown(VMPriority priority ) {
    	logger.error("setTimeoutDuringVMShutdown() - insufficient time to shutdown all VMs using VM Shutdown Duration" +
                   " for priority: {}", priority );

		bVMShutdownTimeout = true;		
	}

}
