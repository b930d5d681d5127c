/*
 * Powers on one VM for a named host and returns whether that worked. The steps run in a fixed
 * order: the host's shutdown lock in the status store, then a connection to the ESXi host, then a
 * health check of the VM's host. If any of these fails, call returns false without logging a
 * startup-failure event. A VM that is already powered on counts as started. After a start, or if
 * the VM was already on, the VM is removed from the status store. A failed task or a
 * RemoteException logs a startup failure. Other exceptions propagate from call.
 */
package com.meldevo.m11.components.webserver.util.virtualization.simplivity;

import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VirtualMachineUtils;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.concurrent.Callable;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A workable unit of the functionality to power on OVCs from a node reporting healthy.
 * 
 */
public class PowerOnOvcCallable implements Callable<Boolean> {
	
	private static final Logger logger = LogManager.getLogger(PowerOnOvcCallable.class);
	
	private String host;
	private VirtualMachine vm;
	private VirtualizationLoggingUtils virtualizationLoggingUtils;
	private HostSystemUtils hostSystemUtils;
	private VirtualMachineUtils vmUtils;
	private VirtualisationStatusStore virtualisationStatusStore;
	private VMWareConnection vmwareConnection;
	
	/**
	 * 
	 * @param vmUtils
	 * @param hostSystemUtils
	 * @param virtualizationLoggingUtils
	 * @param host the host (HE) name that we're reporting as healthy
	 * @param vm the virtual machine that needs to be powered on
	 * @param virtStore
	 * @param vmwareConnection
	 * @throws IllegalArgumentException if any parameter is {@code null} or the supplied {@code host} is blank.
	 */
	public PowerOnOvcCallable(@NonNull VirtualMachineUtils vmUtils, 
							  @NonNull HostSystemUtils hostSystemUtils, 
							  @NonNull VirtualizationLoggingUtils virtualizationLoggingUtils, 
							  @NonNull String host, 
							  @NonNull VirtualMachine vm,
							  @NonNull VirtualisationStatusStore virtStore,
							  @NonNull VMWareConnection vmwareConnection) {
		// Lombok's @NonNull checks run before this line, so only non-null values reach it.
		// Whitespace-only names such as "  " are also rejected here.
		if (StringUtils.isBlank(host)) {
			throw new IllegalArgumentException("A blank host won't get you anywhere!");
		}

		this.virtualizationLoggingUtils = virtualizationLoggingUtils;
		this.host = host;
		this.vm = vm;
		this.hostSystemUtils = hostSystemUtils;
		this.vmUtils = vmUtils;
		this.virtualisationStatusStore = virtStore;
		this.vmwareConnection = vmwareConnection;
	}
	

	@Override
	public Boolean call() throws Exception {
		logger.debug("call() - Starting VM: {}", vm.getName());
		// Only the two failure branches below set this to false. The early returns skip it and
		// give false directly.
		boolean succeeded = true;
		try {
				// Checked before any connection is opened, so a host being shut down is never
				// contacted.
				if (virtualisationStatusStore.isHostLockedForShutdown(host)) {
					logger.debug("Host: {} is locked for shutdown.  OVC startup is not appropriate.", host);
					return false;
				}
				
				ServiceInstance esXiHostInstance = vmwareConnection.getESXiHostInstance(hostSystemUtils.getESXIConnStr(null, host));
				if (esXiHostInstance == null) {
					logger.warn("Failed to contact remote host.  Can't proceed with OVC startup.");
					return false;
				}
				
				// This host is also passed as the target of the power-on request below.
				HostSystem hostOfVirtualMachine = hostSystemUtils.getHostOfVirtualMachine(vm, esXiHostInstance);
				if (!hostSystemUtils.isHostHealthy(hostOfVirtualMachine, host, true)) { 
					logger.debug("Host: {} is not healthy.  OVC startup is not appropriate.", host);
					return false;
				}
				
				// Defaults to "success", so a VM that is already running skips the power-on and is
				// still removed from the store.
				String powerOnResult = "success";
				
				if (vmUtils.isPoweredOff(vm)) {
					virtualizationLoggingUtils.logSimplivityOVCStartupEvent(vm.getName());
					logger.debug("VM is powered off.  Requesting power on for {}.", vm.getName());
					
					// waitForTask blocks until the task ends and returns its state string. Any
					// value other than "success", such as "error", takes the failure branch below.
					powerOnResult = vm.powerOnVM_Task(hostOfVirtualMachine).waitForTask();
					logger.debug("VM power on result: {}", powerOnResult);
				}
				
				if ("success".equals(powerOnResult)) {
					logger.debug("Removing {} from virtualisation status store.", vm.getName());
					// Removal happens only on success, so a VM that failed to start stays in the
					// store for a later attempt.
					virtualisationStatusStore.removeVM(host, vm.getName());
				} else {
					logger.debug("Power on request failed for {}.", vm.getName());
					virtualizationLoggingUtils.logSimplivityOVCStartupFailed(vm.getName());
					succeeded = false;
				}
		} catch (RemoteException e) {
			logger.debug("Power on OVC: {}, was not successful: {}", vm.getName(), e);
			virtualizationLoggingUtils.logSimplivityOVCStartupFailed(vm.getName());
			succeeded = false;
		}
		return succeeded;
	}

}
