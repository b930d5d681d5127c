/*
 * Powers on the guest VMs recorded for one host, in priority order, and then gives the VMs that
 * did not come up a second try. run first reads the startup list under the address from
 * getIPFromHostName, or under the one from getFQDNFromIP if that list is empty, and passes it to
 * performVMStartUp. It then waits two minutes and passes the stored reattempt list back in.
 * performVMStartUp walks the priorities, powers each VM on through powerOnVM, waits each
 * priority's duration and collects what is left, which updateReattemptVMsInProperties saves or
 * clears. The vCSAVMStarted field is shared by both passes and decides whether the vCenter
 * post-startup tasks run.
 */
package com.meldevo.m11.components.shutdowner.vmware.startup;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.model.VMPriorityVector;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.CreateVCenterAlarm;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FaultToleranceSecondaryConfigInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStartupRunnable implements Runnable {

    private static final Logger logger = LogManager.getLogger(VMStartupRunnable.class);

    // variables to identify host, state, and vcsa vm
    private String hostName;
    private ShutdownState theState;
    /**
     * Set only by powerOnVM, after the vCenter appliance VM powers on successfully, and never
     * reset here. Once it is true, isVCSAVM treats later name matches as ordinary VMs. At the end
     * of every pass that runs while it is true, performVMStartUp runs the post-startup tasks.
     */
    boolean vCSAVMStarted = false;

    // services
    private ServiceManager services;
    private VirtualisationStatusStore virtualisationStatusStore;
    private VMWareConnection vmwareConnection;

    public VMStartupRunnable(String hostNamePar,
                             ShutdownState shutdownStatePar,
                             @NonNull ServiceManager sm) {
        this.services = sm;
        this.vmwareConnection = sm.getVmWareConnection();
        this.virtualisationStatusStore = this.services.getVirtualisationStatusStore();
        this.hostName = hostNamePar;
        this.theState = shutdownStatePar;
    }

    //main method, runnable executes following block on the thread.
    @Override
    public void run() {
        try {
            logger.debug("run() - start, host: {}", hostName);
            String hostIP = services.getVirtualConfigurationManager().getFQDNFromIP(hostName);
            String hostIPWithoutProtocol = services.getVirtualConfigurationManager().getIPFromHostName(hostName);
            int betweenVMStartupDelay = getBetweenVMStartupDelay();
            int beforeVMStartupDelay = getBeforeVMStartupDelay();
            // Records whether a first pass actually ran, so that the two-minute gap before the
            // reattempt pass is only waited in that case.
            boolean firstSetofStartupVMsCalled = false;
            // Remembers which address form found the startup list. The reattempt list is then read
            // under the same key that the first pass saved its leftovers under.
            String addressUsed = hostIPWithoutProtocol;

            // Marks the host as being in VM startup, paired with clearVMWareVMStartup at the end
            // of the try block.
            this.theState.setVMWareVMStartup(hostName);

            List<String> startupList = this.virtualisationStatusStore.getStartupVMList(hostIPWithoutProtocol);
            if (startupList == null || startupList.isEmpty()) {
                // fall back to the FQDN of the host
                logger.debug("run() - startup list is empty, trying FQDN");
                addressUsed = hostIP;
                startupList = virtualisationStatusStore.getStartupVMList(hostIP);
                if (!(startupList == null) && !startupList.isEmpty()) {
                    performVMStartUp(startupList, hostIP, beforeVMStartupDelay, betweenVMStartupDelay, false);
                    firstSetofStartupVMsCalled = true;
                }
            } else {
                performVMStartUp(startupList, hostIPWithoutProtocol, beforeVMStartupDelay, betweenVMStartupDelay, false);
                firstSetofStartupVMsCalled = true;
            }

            // This is read after the first pass, which may just have saved its leftover VMs as
            // reattempts. VMs that failed earlier in this same run therefore get their second try
            // here.
            startupList = virtualisationStatusStore.getReattemptVMStartupList(addressUsed);
            if (!(startupList == null) && !startupList.isEmpty()) {
                if (firstSetofStartupVMsCalled) {
                    TimeUnit.MINUTES.sleep(2L);
                }
                // The before-startup delay is 0 because it was already waited. isReattemptVMs true
                // selects non-prioritized priorities and makes the pass clear the reattempt list
                // instead of saving a new one.
                performVMStartUp(startupList, addressUsed, 0, betweenVMStartupDelay, true);
            }

            // host is no longer in VM startup
            this.theState.clearVMWareVMStartup(hostName);
        } catch (Exception e) {
            // Any failure, including an interruption of the two-minute sleep, ends the run here
            // and skips the steps that follow it.
            logger.error("run() - Exception: ", e);
        }

        logger.debug("run() - end");
    }

    /**
     * The value is used in seconds by powerOnVM's TimeUnit.SECONDS.sleep. In advanced mode it
     * comes from the host's own UPS setup, and a host with no setup gets 0, which turns the pause
     * off. Otherwise it comes from the global "vm_startup_delay_duration" setting.
     */
    private int getBetweenVMStartupDelay() {
        int duration = 0;
        UPSSetup hostUPSSettings = null;
        if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
            hostUPSSettings = services.getAdvancedSetupHelper().getHostUPSSetup(hostName);
            if (hostUPSSettings != null) {
                duration = hostUPSSettings.getVMSettings().getBetweenVmStartupDelay();
            }
        } else {
            duration = services.getVirtualConfigurationManager().getDurationGlobal("vm_startup_delay_duration");
        }
        logger.debug("getBetweenVMStartupDelay() - end, duration: {}", duration);
        return duration;
    }

    /**
     * Follows the same source rules as getBetweenVMStartupDelay, using "delay_before_vmstartup"
     * globally. A missing host setup in advanced mode gives 0. The value feeds the CountdownTimer
     * at the start of performVMStartUp.
     */
    private int getBeforeVMStartupDelay() {
        int duration = 0;
        UPSSetup hostUPSSettings = null;
        if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
            hostUPSSettings = services.getAdvancedSetupHelper().getHostUPSSetup(hostName);
            if (hostUPSSettings != null) {
                duration = hostUPSSettings.getVMSettings().getBeforeVmStartupDelay();
            }
        } else {
            duration = services.getVirtualConfigurationManager().getDurationGlobal("delay_before_vmstartup");
        }
        logger.debug("getBeforeVMStartupDelay() - end, duration: {}", duration);
        return duration;
    }

    /**
     * Logs at error level only when VMs are really being skipped. For an empty priority the
     * message drops to debug.
     */
    private void logPriorityDurationZero(List<String> vmsInThisPriority, VMPriority vmPriority) {
        if (!vmsInThisPriority.isEmpty()) {
            logger.error(
                "logPriorityDurationZero() - duration for priority: {} is 0, skipping startup of VMs: {}",
                vmPriority,
                vmsInThisPriority);
        } else {
            logger.debug("logPriorityDurationZero() - duration for priority: {} is 0, skipping startup", vmPriority);
        }
    }

    /**
     * Maps the VM's connection state: invalid and orphaned count as unrecoverable, while
     * inaccessible, connected, disconnected and any unknown value count as recoverable. The result
     * only decides whether performVMStartUp drops the VM from its list and from the status store.
     */
    private boolean isVmRecoverable(VirtualMachine machine) {
        int sleepForSeconds = 1;
        boolean vmRecoverable = true;
        VirtualMachineConnectionState vmConnectState = machine.getRuntime().getConnectionState();

        switch (vmConnectState) {
            case invalid:
            case orphaned:
                logger.debug("isVmRecoverable() - VM is invalid or orphaned.");
                vmRecoverable = false;
                break;
            case inaccessible:
            case connected:
            case disconnected:
                logger.debug("isVmRecoverable() - VM is inaccessible, connected or disconnected.");
                vmRecoverable = true;
                break;
            default:
                logger.warn("isVmRecoverable() - Can't determine state of VM.  Assuming it is recoverable.");
                vmRecoverable = true;
                break;
        }

        return vmRecoverable;
    }

    /**
     * When the VM's FT info is the secondary kind, builds a VirtualMachine on the same server
     * connection for the primary's reference, so that the power-on targets the primary. A VM
     * without FT info, or a primary, is returned as it is.
     */
    private VirtualMachine checkIfFaultTolerantVirtualMachine(VirtualMachine vM, ServiceInstance serviceInstance) {
        FaultToleranceConfigInfo faultToleranceConfigInfo = vM.getSummary().getConfig().getFtInfo();
        VirtualMachine faultTolerantVM = vM;

        if (faultToleranceConfigInfo instanceof FaultToleranceSecondaryConfigInfo) {
            FaultToleranceSecondaryConfigInfo secondaryVM =
                    (FaultToleranceSecondaryConfigInfo) faultToleranceConfigInfo;
            ManagedObjectReference primaryVM = secondaryVM.getPrimaryVM();
            faultTolerantVM = new VirtualMachine(serviceInstance.getServerConnection(), primaryVM);
        }
        return faultTolerantVM;
    }

    /**
     * Returns early for an empty list or an active critical event, in which case no delay is
     * waited. Otherwise it waits the before-startup delay and starts the VMs one priority at a
     * time. Each VM still listed after its priority's wait goes to vmsYetToStart, and that list is
     * saved or cleared at the end.
     */
    private void performVMStartUp(List<String> vmStartupList,
                                  String theHost,
                                  int beforeVMStartupDelay,
                                  int betweenVMStartupDelay,
                                  boolean isReattemptVMs) {

        logger.debug("performVMStartUp() - start, host: {}", theHost);
        boolean isVCSAVM = false;  // used for storing flag to control post startup actions
        String vCSAHostIP = null;  // parameter used to clear plugin critical event on vCSA host
        ServiceInstance serviceInstance = null;

        if (vmStartupList.isEmpty()) {
            logger.debug("performVMStartUp() - startupList is empty, no VMs to start");
            return;
        }

        if (theState.checkIfCriticalEventActive(theHost)) {
            logger.debug("performVMStartUp() - critical event active on host: {}", theHost);
            return;
        }

        logger.debug("performVMStartUp() - Before VM Startup sleep duration: {} ", beforeVMStartupDelay);
        CountdownTimer countdownTimer = new CountdownTimer(beforeVMStartupDelay);
        countdownTimer.sleep();

        logger.debug("performVMStartUp() - startupList: {}", vmStartupList);

        // obtain VMWare service instance
        serviceInstance = vmwareConnection.getVCenterConnection();
        // Prefers the vCenter connection and falls back to a direct connection to this host. If
        // both are null, every VM is skipped but left in its list. The priority waits still run,
        // and all VMs end up in vmsYetToStart for a reattempt.
        if (serviceInstance == null) {
            serviceInstance = vmwareConnection.getESXiHostInstance(theHost);

        }
        Vector<VMPriority> vmPriorityVector = getVMStartupPriorities(isReattemptVMs, theHost);
        VMPrioritizationDurations vmPrioritizationDurations = this.services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);
        // Collects VMs that remain after their priority's wait. VMs that were not found, were
        // already on, powered on successfully or proved unrecoverable have been removed from the
        // per-priority list by then.
        Vector<String> vmsYetToStart = new Vector<String>();

        // get the name of VM hosting vCSA
        PrioritizedVM vCSAPrioritizedVM = this.services.getVMPrioritizationUtils().checkIfVCSAVMInVMPrioritizedList();
        // get the IP of the host where vCSA VM is
        if (vCSAPrioritizedVM != null) {
            // vCSAHostIP stays null when no vCenter appliance VM is prioritized. In that case
            // performVCSAVMPostStartupTasks only logs a warning.
            vCSAHostIP = this.virtualisationStatusStore.getVcsaHost();
            logger.debug("performVMStartUp() - vCSAHostIP: {}", vCSAHostIP);
        }
        // The iterator starts at size() and uses previous(), so the vector is walked from its last
        // element to its first. For [A, B, C] the order is C, B, A.
        ListIterator<VMPriority> priorityLI = vmPriorityVector.listIterator(vmPriorityVector.size());
        while (priorityLI.hasPrevious()) { // iterate in reverse order
            VMPriority priority = priorityLI.previous();
            logger.debug("performVMStartUp() - priority: {}", priority);
            try {
                int startUpDuration = this.services.getVMPrioritizationUtils().getVMVAppStartupDuration(priority, vmPrioritizationDurations, theHost);
                List<String> vmsInPriority = this.services.getVMPrioritizationUtils().filterVMsByPriority(vmStartupList, priority);

                // A zero duration skips the whole priority. Its VMs are neither started nor added
                // to vmsYetToStart, so they are not retried either.
                if (startUpDuration == 0) {
                    logPriorityDurationZero(vmsInPriority, priority);
                    continue;
                }

                Iterator<String> vmsInPriorityLI = vmsInPriority.iterator();
                while (vmsInPriorityLI.hasNext()) {
                    try {
                        String aVMName = vmsInPriorityLI.next();

                        // The VM is left in the list without being started.
                        // updateReattemptVMsInProperties also does nothing for a locked host, so
                        // nothing is saved for it.
                        if (virtualisationStatusStore.isHostLockedForShutdown(theHost)) {
                            logger.debug("performVMStartUp() - host shutting down, not starting VMs");
                            continue;
                        }

                        if (serviceInstance == null) {
                            logger.debug("performVMStartUp() - serviceInstance is null");
                            continue;
                        }
                        VirtualMachine vM = this.services.getVirtualMachineUtils().getVirtualMachineFromVMName(serviceInstance, aVMName);
                        // A name that does not resolve is removed, so it is not queued for a
                        // reattempt.
                        if (vM == null) {
                            vmsInPriorityLI.remove();
                            continue;
                        }

                        logger.debug("performVMStartUp() - VM: {}", aVMName);

                        // if vCSA VM is in the prioritised list & current VM has same name then start it
                        if (vCSAPrioritizedVM != null) {
                            // This is recomputed for each VM only when an appliance VM is
                            // prioritized; otherwise it stays false.
                            isVCSAVM = isVCSAVM(vM, vCSAPrioritizedVM, priority);
                        }

                        // An already running VM is removed from the list. For the vCenter
                        // appliance VM, vCenter is marked online and either every vcsa key or only
                        // the VM key is removed, depending on whether HA or vCLS is disabled.
                        if (this.services.getVirtualMachineUtils().isPoweredOn(vM)) {
                            if (isVCSAVM) {
                                logger.debug("performVMStartUp() - vCSA VM is already powered on, setting vCSA Off to false");
                                vmwareConnection.setVCenterOffline(false);
                                if (!this.virtualisationStatusStore.isHAorVCLSDisabled()) {
                                    logger.debug("performVMStartUp() - removing vcsa keys");
                                    this.virtualisationStatusStore.removeVcsaKeys();
                                } else {
                                    this.virtualisationStatusStore.removeVcsaVMKey();
                                }
                            } else {
                                logger.debug("performVMStartUp() - VM is already powered on");
                            }
                            vmsInPriorityLI.remove();
                        } else if (this.services.getVirtualMachineUtils().isConnected(vM)) {
                            //Check if vM is powered off primary or secondary the pass primary to powerOnVM
                            vM = checkIfFaultTolerantVirtualMachine(vM, serviceInstance);

                            // check if the VM is still valid after trying to get Fault Tolerant VM
                            if (vM != null) {
                                // On success, powerOnVM removes the current name through this same
                                // iterator. The iterator must still be positioned on this VM when
                                // it is passed in.
                                powerOnVM(vM, serviceInstance, betweenVMStartupDelay, vmsInPriorityLI, vmsInPriority, isVCSAVM);
                            } else {
                                logger.debug("performVMStartUp() - vM is null");
                            }
                        } else {
                            // A VM that is not connected stays in the list, so the first pass
                            // queues it for a reattempt.
                            logger.error("performVMStartUp() - VM is not connected, unable to start");
                        }

                        // This runs after any power-on attempt. An invalid or orphaned VM is
                        // dropped from both the list and the status store, so it is never retried.
                        if (isVmRecoverable(vM) == false) {
                            vmsInPriorityLI.remove();
                            logger.debug("performVMStartUp() - {} is not recoverable. Removing it from the virtual status store.",
                                    aVMName);
                            this.virtualisationStatusStore.removeVM(theHost, aVMName);
                        }
                    } catch (RemoteException e) {
                        logger.error("performVMStartUp() - RemoteException: ", e);
                    } catch (Exception e) {
                        logger.error("performVMStartUp() - Exception: ", e);
                    }
                }

                logger.debug("performVMStartUp() - sleep duration: {} for priority: {}", startUpDuration, priority);
                // The priority's duration is waited even when all of its VMs started. Whatever is
                // still listed afterwards counts as not started.
                CountdownTimer priorityCountdownTimer = new CountdownTimer(startUpDuration);
                priorityCountdownTimer.sleep();
                if (!vmsInPriority.isEmpty()) {
                    vmsYetToStart.addAll(vmsInPriority);
                }
            } catch (Exception ex) {
                // A failure outside the per-VM loop, for example while reading the duration,
                // abandons this priority and continues with the next one.
                logger.warn("performVMStartUp() - For priority: {} Exception:{}", priority, ex);
            }
        }
        // at the end of vm startup, perform vCSA VM post startup operations
        if (vCSAVMStarted) {
            performVCSAVMPostStartupTasks(vCSAHostIP);
        }

        // Runs after the optional vCenter post tasks. It saves the leftover VMs on the first pass
        // and clears the reattempt list on the second.
        updateReattemptVMsInProperties(isReattemptVMs, vmsYetToStart, theHost);
        logger.debug("performVMStartUp() - end");
    }

    /**
     * Matches by name alone when the priority is null, and otherwise by both name and the
     * appliance's configured priority. A match is turned back to false once vCSAVMStarted is set,
     * so the appliance is handled as vCenter only until it has been started.
     */
    private boolean isVCSAVM(VirtualMachine vM,
                             PrioritizedVM vCSAPrioritizedVM,
                             VMPriority priority) {
        boolean isVCSAVM = false;
        logger.debug("isVCSAVM() - start");

        // if vCSA has no priority, simply check if VM matches vCSA name
        if (priority == null) {
            if (vM.getName().equals(vCSAPrioritizedVM.getVMName())) {
                isVCSAVM = true;
            }
        }
        // if any priority assigned, then vCS VM should match both the priority and be vCSA labelled
        else if (vCSAPrioritizedVM.getPriority() == priority &&
                    vM.getName().equals(vCSAPrioritizedVM.getVMName())) {
            isVCSAVM = true;
        }

        // if vCSA VM found, & is not already started, then return true
        // if vCSA VM found, & has already been started, then return false
        if (isVCSAVM) {
            if (!vCSAVMStarted) {
                logger.debug(
                    "isVCSAVM() - VM: {} matches name of vCSA VM: {}",
                    vM.getName(),
                    vCSAPrioritizedVM.getVMName());
                isVCSAVM = true;
            } else {
                logger.warn(
                    "isVCSAVM() - vCSA has *started* - VM: {} matches name of vCSA VM",
                    vM.getName());
                isVCSAVM = false;
            }
        }

        logger.debug("isVCSAVM() - end, result: {}", isVCSAVM);
        return isVCSAVM;
    }

    /**
     * Finds the host system that currently holds the VM and powers it on there, blocking in
     * waitForTask until the vSphere task finishes. With no host found, it returns at once and the
     * VM stays listed. On "success" the name is removed through the caller's iterator.
     */
    private void powerOnVM(VirtualMachine vM,
                           ServiceInstance serviceInstance,
                           int betweenVMStartupDelay,
                           Iterator<String> vmsInPriorityLI,
                           List<String> vmsInPriority,
                           boolean isVCSAVM) {
        logger.debug("powerOnVM() - start");

        HostSystem recoveryHost = this.services.getHostSystemUtils().getHostOfVirtualMachine(vM, serviceInstance);
        if (recoveryHost == null) {
            logger.debug("powerOnVM() - hostSystem is null");
            return;
        }

        performVCSAVMPreStartupTasks(isVCSAVM, vM);

        logger.debug("powerOnVM() - guest VM to be started on host: {}", recoveryHost.getName());
        try {
            Task task = vM.powerOnVM_Task(recoveryHost);
            String taskResult = task.waitForTask();

            if (taskResult.equals("success")) {
                vmsInPriorityLI.remove();
                if (isVCSAVM) {
                    // set flag that vCSA VM has started up
                    this.vCSAVMStarted = true;
                    logger.info("powerOnVM() - vCSA VM: {} successfully powered on", vM.getName());
                } else {
                    logger.info("powerOnVM() - VM: {} successfully powered on", vM.getName());
                }
            } else {
                logger.error(
                    "powerOnVM() - VM: {} failed to power on with taskResult: {}",
                    vM.getName(),
                    taskResult);
            }

            // The pause only happens when the list still has names after any removal. For example,
            // a priority with one VM that starts successfully drops to size 0, and no pause is
            // waited.
            if (betweenVMStartupDelay > 0 && vmsInPriority.size() >= 1) {
                TimeUnit.SECONDS.sleep(betweenVMStartupDelay);
            }

            // if this was vCSA VM then set VCSA offline to false & remove keys
            if (isVCSAVM) {
                // When this is the appliance, vCenter is marked online whatever the result.
                // isVCSAVM being true means vCSAVMStarted was false before this call, so here it
                // is true only if this power-on succeeded. A failed start, or HA/vCLS disabled,
                // removes only the VM key; a success otherwise removes all vcsa keys.
                vmwareConnection.setVCenterOffline(false);
                if (!this.vCSAVMStarted || (this.vCSAVMStarted && this.virtualisationStatusStore.isHAorVCLSDisabled())) {
                    this.virtualisationStatusStore.removeVcsaVMKey();
                } else {
                    this.virtualisationStatusStore.removeVcsaKeys();
                }
            }

        } catch (Exception ex) {
            // A failure here leaves the VM in the caller's list, so it counts as not started, and
            // the between-VM pause is skipped.
            logger.error("powerOnVM() - error starting Guest VM: {} - {}", vM.getName(), ex.getLocalizedMessage(), ex);
        }
        logger.debug("powerOnVM() - end");
    }

    // perform tasks to reset indicator variable that controls execution of the vCSA startup tasks
    private void performVCSAVMPreStartupTasks(boolean isVCSAVM, VirtualMachine vM) {
        // bypass these pre-startup tasks if no vCSA VM passed in
        if (!isVCSAVM) {
            // This runs before the power-on, so isPoweredOff below sees the VM's state from before
            // startup, and the startup event is only logged for an appliance that was actually
            // off.
            return;
        }
        logger.debug("performVCSAVMPreStartupTasks() - start");

        if (theState.isVcsaHostShutdown()) {
            theState.setVcsaHostShutdown(false); // return flag to false
        }

        // inform events subscribers when vCSA VM starts up
        if (this.services.getVirtualMachineUtils().isPoweredOff(vM)) {
            this.services.getVirtualLoggingUtils().logVCSAVMStartupLogEvent(vM.getName());
        }

        logger.debug("performVCSAVMPreStartupTasks() - end");
    }

    // perform tasks to reset indicator variable that controls execution of the vCSA startup tasks
    private void performVCSAVMPostStartupTasks(String vCSAHostIP) {

        logger.debug("performVCSAVMPostStartupTasks() - start");
        // Sends a "normal" UPS event through the CreateVCenterAlarm singleton for the host that
        // holds the appliance.
        if (vCSAHostIP != null) {
            logger.debug(
                "performVCSAVMPostStartupTasks() -" +
                        " ========================= NORMAL EVENT Clear critical Event ===================================");
            CreateVCenterAlarm.getInstance().createUPSCriticalEvent(
                    vCSAHostIP,
                    "normal");
        } else {
            logger.warn(
                "performVCSAVMPostStartupTasks() - VCSA_HOST not found in properties file!");
        }
        // return indicator variable back to default
        theState.setVCSARequiredForVAppStartup(false);
        logger.debug("performVCSAVMPostStartupTasks() - end");
    }

    private void updateReattemptVMsInProperties(boolean isReattemptVMs, List<String> vmsYetToStart, String theHost) {
        logger.debug("updateReattemptVMsInProperties() - start");
        // A host locked for shutdown keeps its stored lists unchanged.
        if (virtualisationStatusStore.isHostLockedForShutdown(theHost)) {
            return;
        }

        if (!isReattemptVMs) {
            // The host's stored VM list is replaced by the leftovers. An empty leftover list just
            // clears it. Leftovers from a reattempt pass are never saved, so each VM gets at most
            // one retry per run.
            this.virtualisationStatusStore.clearVMs(theHost);
            if (!vmsYetToStart.isEmpty()) {
                logger.debug("updateReattemptVMsInProperties() - saving list of re-attempt VMs");
                this.virtualisationStatusStore.saveReAttemptVMs(vmsYetToStart, theHost);
            }
        } else {
            // Remove Reattempt VMs from Properties file
            this.virtualisationStatusStore.clearReattemptVMs(theHost);
        }
    }

    private Vector<VMPriority> getVMStartupPriorities(boolean isReattemptVMs, String theHost) {
        logger.debug("getVMStartupPriorities() - start");
        Vector<VMPriority> vmPriVector;
        if (!isReattemptVMs) {
            // The first pass uses whatever the prioritization setting says, while the reattempt
            // pass always builds the vector with false. Each pass also logs its own startup event
            // for the host.
            vmPriVector =
                    new VMPriorityVector(this.services.getVMPrioritizationUtils().isVMPrioritizationEnabled())
                            .getPriorities();
            this.services.getVirtualLoggingUtils().logGuestVMStartupLogEvent(theHost);
        } else {
            vmPriVector = new VMPriorityVector(false).getPriorities();
            this.services.getVirtualLoggingUtils().logReattemptVMStartupLogEvent(theHost);
        }
        return vmPriVector;
    }
}
