/*
 * Shuts down the guest VMs of one priority on one host, as a Callable on a worker thread. It does
 * nothing when the host is in maintenance mode or powered off; otherwise it takes the host's VMs,
 * keeps those of this priority, removes special system VMs and hands the rest to a
 * VMShutdownVMList. If that route throws and the thread is not yet interrupted, it lists the VMs
 * again through a direct host connection and retries. Either way it then sleeps until interrupted,
 * so it lasts the caller's full duration, and returns TIMEOUT when a shutdown attempt reports
 * failure.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmshutdown;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.VMResult;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMShutdownPriorityGroup implements Callable<VMResult> {

    private static final Logger logger = LogManager.getLogger(VMShutdownPriorityGroup.class);
	/**
	 * Supplies the host system, its mapped name and the direct-connection host; only read here.
	 */
	private VMHostState hostState = null;
    private ServiceManager services;
    private ShutdownState theState;
	/**
	 * Used both to filter VMs and as the priority passed to the shutdown.
	 */
	private VMPriority priority;

    // Called as a thread to shutdown guest VMs

    public VMShutdownPriorityGroup(VMHostState hostState, VMPriority priority, ShutdownState theState, @NonNull ServiceManager sm) {
        this.hostState = hostState;
        this.priority = priority;
        this.services = sm;
        this.theState = theState;
    }

    /**
     * Exceptions are logged and leave the result OK; only a false return from
     * executeGuestVMShutdown on either route gives TIMEOUT.
     */
    @Override
    public VMResult call() {
    	logger.debug("call() - priority: {}", priority );

        VMResult result = VMResult.OK;

    	try {
	        // Check that the host system state is as expected, no point attempting shutdown, if the host is in a state which would
			// make it not possible to shutdown

    		var hostUtils = services.getHostSystemUtils();
    	
			// In maintenance mode or powered off nothing is shut down, but the method still falls
			// through to the wait below.
			if( hostUtils.checkIfHostIsInMaintenanceMode(hostState.getHostSystem()) ) {
				logger.debug("call() - no shutdown required, host: {} in Maintenance Mode; waiting duration anyway", hostState.getHostSystem().getName());
			} else if ( !hostUtils.checkIfHostIsPoweredOn(hostState.getHostSystem()) ) {
				logger.warn("call() - no shutdown required, host: {} powered off; waiting duration anyway", hostState.getHostSystem().getName());
			} else {
                VMShutdownVMList vmList = new VMShutdownVMList(hostState, services);
            
                boolean bSuccess = true;

                // First, try to shutdown VM via the VCenter route

                try { // Try and shutdown VM guests via VMCenter.
                    // The array, possibly null, goes to filterVMs unchanged.
                    VirtualMachine[] virtualMachines = hostUtils.getVirtualMachines(hostState.getHostSystem());
                    if (virtualMachines != null) {
                        logger.debug("call() - Found {} VMs on host {} ", virtualMachines.length, hostState.getMappedHostName() );
                    } else {
                        logger.debug("call() - Found no VMs on host {} ", hostState.getMappedHostName() );
                    }

                    // A false return is read as running out of time.
                    bSuccess = vmList.executeGuestVMShutdown(filterVMs(virtualMachines), false, priority);
                    if( !bSuccess ) {
                        result = VMResult.TIMEOUT;
                    }
                } catch( Exception ex) {
                    // Any exception on the first route, including one from listing the VMs, leads
                    // to the fallback.
                    logger.debug("call() - Exception shutting down VM via VCenter.  Will try via Host. ", ex);

                    // If that route fails, then shutdown via ESXi host

                    if( !Thread.currentThread().isInterrupted() ) { // Not timed out yet
                        logger.debug("call() - try shutdown via ESXi host instead");

                        // The VMs come through a separate connection to the host given by
                        // getConnESXiHost and pass through the same filters.
                        VirtualMachine[] allVMs = services.getVmShutdownUtils().getVMsForShutdownViaESXiHost(false, hostState.getConnESXiHost());
                        logger.debug("call() - filtering for priority {}", priority);

                        List<VirtualMachine> esxiVMs = filterVMs(allVMs);

                        try {
                            bSuccess = vmList.executeGuestVMShutdown(esxiVMs, false, priority);
                            if( !bSuccess ) {
                                result = VMResult.TIMEOUT;
                            }
                        } catch( RemoteException rex ) {
                            logger.error("call() - RemoteException shutting down via ESXi host", rex);
                        }
                    }
                }
			}
        } catch( Exception ex) {
        	logger.error("call() - Exception: ", ex);
        }

        // Wait until thread is interrupted

        try {
    	    logger.debug("run() - wait for thread to be interrupted");
            // An interrupt during the sleep ends the wait through the catch below, which clears
            // the interrupt flag.
            while( !Thread.currentThread().isInterrupted() ) {
                Thread.sleep(500);
    	    }
            logger.debug("run() - shutdown thread interrupted");
  	    } catch (InterruptedException ex) {
            // Exit if thread interrupted during sleep
        }
        
        return result;
    }

	/**
	 * Applies the priority filter, then each platform filter the configuration enables, in a fixed
	 * order, each stage taking the previous stage's output.
	 */
	private List<VirtualMachine> filterVMs(VirtualMachine[] virtualMachines) {
		// Filter out all VMs which are not of the correct priority
		List<VirtualMachine> vmsFilteredForPriority =
				services.getVMPrioritizationUtils().filterVMsByPriority(virtualMachines, priority);

		List<VirtualMachine> vmForShutdown = vmsFilteredForPriority;

		// Filter out Nutanix CVMs and AFS VMs

		if (services.getVirtualConfigurationManager().isNutanixESXi()) {
			logger.debug("filterVMs() - Filter out AFS VMs and CVMs");
			List<VirtualMachine> vmsFilteredForNutanix =
					services.getNutanixUtils().filterOutNutanixSpecialVms(vmsFilteredForPriority);
			vmForShutdown = vmsFilteredForNutanix;
		}


		// Filter out Simplivity special VMs

		if (services.getVirtualConfigurationManager().isSimplivity()) {
			List<VirtualMachine> vmsFilteredForSimplivity =
					services.getSimplivityUtils().filterOutSimplivitySpecialVMs(vmForShutdown);
			vmForShutdown = vmsFilteredForSimplivity;
		}

		// Filter out Hyperflex Controller VMs

		if (services.getVirtualConfigurationManager().isHyperflex()) {
			logger.debug("filterVMs() - Filter out Hyperflex Controller VMs");
			List<VirtualMachine> vmsFilteredForHyperflex =
					services.getHyperflexUtils().filterOutHyperflexSpecialVms(vmForShutdown);
			vmForShutdown = vmsFilteredForHyperflex;
		}

		// Filter out vxrail system VMs

		if (services.getVirtualConfigurationManager().isVxRail()) {
			logger.debug("filterVMs() - Filter out VxRail system VMs");
			List<VirtualMachine> vmsFilteredForVxRail =
					services.getVxRailUtils().filterOutVxRailSpecialVms(vmForShutdown);
			vmForShutdown = vmsFilteredForVxRail;
		}

		// vCLS VMs are removed only when detected on the cluster and the shutdown state does not
		// ask for them to be shut down.
		if (services.getVirtualConfigurationManager().hasVCLSBeenDetectedOnCluster()) {
			if (!theState.isShutdownVclsVmsSet()) {
				logger.debug("filterVMs() - Filter out VCLS VMs");
				List<VirtualMachine> vmsFilteredForVCLS = services.getVirtualMachineUtils().filterOutVCLSVms(vmForShutdown);
				vmForShutdown = vmsFilteredForVCLS;
			} else {
				logger.debug("filterVMs() - vCLS VMs need to be shut down, not filtering out VCLS VMs");
			}
		}
		// When no platform filter applies, this is the priority-filtered list itself.
		return vmForShutdown;
	}
}
