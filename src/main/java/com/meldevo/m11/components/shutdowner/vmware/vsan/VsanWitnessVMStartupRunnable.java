/*
 * Powers on a recorded vSAN witness VM once its host is usable, then clears the record. run reads
 * the witness host name and VM name from status store properties and returns if either is missing.
 * The check prefers the vCenter connection and falls back to a direct ESXi connection to the
 * witness host. It does nothing while the host has an active critical event, has no connection, or
 * is locked for shutdown. The properties are cleared when the VM is not found, is already on, or
 * was just powered on; they stay after a lookup error, a refused or failed power-on, or a
 * disconnected VM, so a later run retries.
 */
package com.meldevo.m11.components.shutdowner.vmware.vsan;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsanWitnessVMStartupRunnable implements Runnable {
    private static final Logger logger = LogManager.getLogger(VsanWitnessVMStartupRunnable.class);
    private ShutdownState theState;
    private ServiceManager services;
    private VirtualisationStatusStore virtualisationStatusStore;
    private VMWareConnection vmwareConnection;

    public VsanWitnessVMStartupRunnable(ShutdownState theState, @NonNull ServiceManager sm) {
        this.theState = theState;
        this.services = sm;
        virtualisationStatusStore = sm.getVirtualisationStatusStore();
        vmwareConnection = sm.getVmWareConnection();
    }

    @Override
    public void run() {
        String witnessVmHostName = virtualisationStatusStore.getProperty("Witness_VM_HOST");
        if(witnessVmHostName == null) {
            return;
        }

        String witnessVmName = virtualisationStatusStore.getProperty("Witness_VM");
        if (witnessVmName == null) {
            return;
        }

        checkVsanWitnessVmStartupConditions(witnessVmHostName, witnessVmName);
    }

    private void checkVsanWitnessVmStartupConditions(String witnessVmHostName, String witnessVmName) {
        logger.debug("checkVsanWitnessVmStartupConditions() - start, Management host: {}, Witness host VM name: {}",
                witnessVmHostName, witnessVmName);

        // get connected VCenter or esxi Connection
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();

        // The ESXi connection is tried only when no vCenter connection is available.
        if (serviceInstance == null)
            serviceInstance = vmwareConnection.getESXiHostInstance(witnessVmHostName);

        // An active critical event on the witness host ends the check here and leaves both
        // properties for a later run.
        if (theState.checkIfCriticalEventActive(witnessVmHostName)) {
            return;
        }

        if (serviceInstance == null) {
            logger.debug("checkVsanWitnessVmStartupConditions() - serviceInstance is null");
            return;
        }

        if (virtualisationStatusStore.isHostLockedForShutdown(witnessVmHostName)) {
            logger.debug("checkVsanWitnessVmStartupConditions() - Management host shutting down, not starting VM");
            return;
        }

        VirtualMachine vsanWitnessVm = null;
        try {
            // A RemoteException returns without clearing the properties, so the next run tries
            // again.
            vsanWitnessVm = services.getVirtualMachineUtils().getVirtualMachineFromVMName(serviceInstance, witnessVmName);
        } catch (RemoteException ex) {
            logger.debug("checkVsanWitnessVmStartupConditions() - RemoteException: " + ex);
            return;
        }

        boolean readyForStartup = true;

        // A VM that is not found still leaves readyForStartup true, so the properties are cleared
        // and the VM is not looked up again.
        if (vsanWitnessVm == null) {
            logger.debug("checkVsanWitnessVmStartupConditions() - VM is null");

        } else if (services.getVirtualMachineUtils().isPoweredOn(vsanWitnessVm)) {
            logger.debug("checkVsanWitnessVmStartupConditions() - VM is already powered on");

        } else if (services.getVirtualMachineUtils().isConnected(vsanWitnessVm)) {
            if (!powerOnWitnessVm(vsanWitnessVm, serviceInstance)) {
                readyForStartup = false;

            } else {
                services.getVirtualLoggingUtils().logVsanWitnessVMStartupLogEvent(witnessVmName);
            }

        } else {
            logger.error("checkVsanWitnessVmStartupConditions() - VM is not connected, unable to start");
            readyForStartup = false;
        }

        if (readyForStartup) {
            virtualisationStatusStore.removeProperty("Witness_VM_HOST");
            virtualisationStatusStore.removeProperty("Witness_VM");
        }
    }

    /**
     * Powers the VM on at the host that currently runs it and waits for the task. It returns false
     * when that host cannot be resolved, when it is in maintenance mode, when the task result is
     * not "success", or when any exception is thrown.
     */
    private boolean powerOnWitnessVm(VirtualMachine witnessVm, ServiceInstance serviceInstance) {
        boolean result = false;

        HostSystem parentHost = services.getHostSystemUtils().getHostOfVirtualMachine(witnessVm,
                serviceInstance);
        if (parentHost == null) {
            logger.debug("powerOnWitnessVm() - hostSystem is null");
            return result;
        }

        if (parentHost.getRuntime().isInMaintenanceMode()) {
            logger.debug(
                    "powerOnWitnessVm() - not powering on Witness host VM as Management host is in Maintenance Mode");
            return result;
        }

        logger.info("powerOnWitnessVm() - attempting to start Witness host VM");

        try {
            // waitForTask blocks this runnable's thread until the power-on task finishes.
            String powerOnTaskResult = witnessVm.powerOnVM_Task(parentHost).waitForTask();

            if (powerOnTaskResult.equals("success")) {
                logger.info("powerOnWitnessVm() - successfully powered on");
                result = true;

            } else {
                logger.warn("powerOnWitnessVm() - failed to power on with taskResult: {}", powerOnTaskResult);
            }

        } catch (Exception ex) {
            logger.warn("powerOnWitnessVm() - Exception: {}", ex.getLocalizedMessage(), ex);
        }

        return result;
    }



}
