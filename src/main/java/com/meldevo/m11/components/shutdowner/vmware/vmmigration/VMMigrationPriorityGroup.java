/*
 * Moves the powered-on virtual machines of one priority group to other hosts, as a Callable whose
 * VMMigrationResult tallies the outcome. For each VM it walks the candidate hosts and drops any
 * host named by a critical shutdown timer, reading the timers under the shared state's lock. It
 * then asks the provisioning checker whether a live move there is feasible and starts the
 * migration on the first host that passes. All tasks are started first, then awaited in order
 * while successes and failures are counted. Afterwards, also after a timeout or error, the call
 * sleeps until its thread is interrupted, so the caller decides when it returns.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmmigration;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.ShutdownTimer;
import com.meldevo.m11.components.shutdowner.vmware.VMResult;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.ArrayOfCheckResult;
import com.vmware.vim25.CheckResult;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance handles one priority's VM list, and call() runs once on a worker thread whose
 * interruption both signals a timeout and ends the final wait.
 */
public class VMMigrationPriorityGroup implements Callable<VMMigrationResult>  {

    private static final Logger logger = LogManager.getLogger(VMMigrationPriorityGroup.class);
    /**
     * May be null, in which case call() migrates nothing and goes straight to waiting for
     * interruption.
     */
    private List<VirtualMachine> virtualMachines;
    /**
     * Tried in the set's iteration order for every VM; a VM goes to the first host that no
     * critical timer lists and that passes the feasibility check.
     */
    private Set<HostSystem> targetHostList;
    /**
     * When null, every host is skipped for every VM, so no migration starts.
     */
    private ServiceInstance si;
    /**
     * Shared with other shutdown threads; its critical timer list is only read here while holding
     * its lock.
     */
    private ShutdownState theState;
    private ServiceManager services;
    /**
     * Must be set before call(), because it is unboxed when the resource pool is picked: true
     * takes the pool of the target host's parent compute resource, false keeps the VM's own pool.
     */
    @Setter
    private Boolean isCustomTargetHostsEnabled;
    /**
     * Used only in log messages.
     */
    private VMPriority priority;

    VMMigrationPriorityGroup( VMPriority priority, List<VirtualMachine> virtualMachines,
        Set<HostSystem> targetHostList, ServiceInstance si, ShutdownState theState, @NonNull ServiceManager services){
        this.priority = priority;
        this.virtualMachines = virtualMachines;
        this.targetHostList = targetHostList;
        this.si = si;
        this.theState = theState;
        this.services = services;
    }

    /**
     * The result status stays OK unless an interrupt is seen during the migration pass, which
     * makes it TIMEOUT; the counters record powered-on, migrated and failed VMs.
     */
    @Override
    public VMMigrationResult call() {
        logger.debug("call() - start, priority: {}", priority);

        VMMigrationResult vmMigrationResult = new VMMigrationResult();

        Task theTask;
        // Declared outside the try so the catch blocks can log the VMs the loop had not reached
        // yet; it stays null when the VM list is null.
        Iterator<VirtualMachine> virtualMachineIterator = null;
        
        // Attempt to migrate all VMs to the target host, if one exists, all on the same host
        
        try {
            if (virtualMachines == null) {
                logger.debug("call() - no VMs to migrate");
            } else {

                // Migrations are only collected here, not awaited, so several can run on the
                // server at once before the wait loop below.
                Vector<VMMigrationTaskDetails> theTaskList = new Vector<VMMigrationTaskDetails>();
                // Reused across hosts and VMs: set to each candidate inside the lock, then nulled
                // if a timer lists that host.
                HostSystem theTargetHostSystem = null;
                virtualMachineIterator = virtualMachines.iterator();
                while (virtualMachineIterator.hasNext()) {
                    ManagedEntity entity = virtualMachineIterator.next();
                    // Checked before each VM so an interrupt from the caller stops new migrations;
                    // the VMs left in the iterator are logged and the method returns at once,
                    // without awaiting started tasks or a further interrupt.
                    if (Thread.currentThread().isInterrupted()) { //  TimeOut setting has been set
                        logger.error("call() - VM migration timeout");
                        skipVMsAtTimeout(virtualMachineIterator, "call() - timeout, skipped migration of VM: {}");
                        vmMigrationResult.setResult(VMResult.TIMEOUT);
                        return vmMigrationResult;
                    }
                    if (!(entity instanceof VirtualMachine)) {
                        continue;
                    }

                    VirtualMachine virtualMachine = (VirtualMachine)entity;
                    // Powered-off VMs are neither counted nor migrated.
                    if (!services.getVirtualMachineUtils().isPoweredOn(virtualMachine)) {
                        logger.debug("call() - VM: {} not powered on", virtualMachine.getName());
                        continue;
                    }
                    vmMigrationResult.incrementVmsPoweredOn();

                    logger.debug("call() - attempting to migrate powered on VM: {}", virtualMachine.getName());
                    for (HostSystem hostSystem : targetHostList) {
                        logger.debug( "call() - seek Lock");
                        // The lock keeps the timer list from changing while it is scanned; only
                        // the host choice happens inside it, and the remote calls below run after
                        // it is released.
                        synchronized (theState.getCriticalShutdownTimersLock()) {
                            logger.debug( "call() - got Lock");
                            theTargetHostSystem = hostSystem;
                            // VM is to be migrated, check target host is not using VM migration, i.e. no live host shutdown in progress
                            // or the target hosts do not have any critical event.
                            for (ShutdownTimer theTimer : theState.getCriticalShutdownTimersList()) {
                                // A host is rejected if any timer lists it. With no timers at
                                // all, the host is picked.
                                if  (theTimer.getHostsToShutdown().containsKey(hostSystem.getName()) ) {
                                    theTargetHostSystem = null;
                                }
                            }
                        }
                        logger.debug( "call() - free Lock");

                        if (theTargetHostSystem == null) {
                            logger.debug( "call() - critical event(s) on target host: {}", hostSystem.getName());
                            continue;
                        }
                        logger.debug("call() - checking VM migration to target host: {}", theTargetHostSystem.getName());
                        ResourcePool rp = null;
                        if (isCustomTargetHostsEnabled) {
                            rp = ((ComputeResource) theTargetHostSystem.getParent()).getResourcePool();
                        } else {
                            rp = virtualMachine.getResourcePool();
                        }

                        // Tested per host, so a null instance makes every host of every VM be
                        // skipped rather than ending the loop.
                        if (si == null) {
                            logger.debug("call() - serviceInstance is null");
                            continue;
                        }
                        // No extra test types are requested from the checker.
                        String[] theOptions = {};

                        logger.debug("call() - check if VM migration is feasible on target host");
                        // The check runs as a server task; waitForTask blocks and can throw
                        // InterruptedException, which leads to the timeout handler below.
                        Task theCheckTask = si.getVirtualMachineProvisioningChecker().checkMigrate_Task(virtualMachine, theTargetHostSystem, rp,
                            VirtualMachinePowerState.poweredOn, theOptions);

                        Object theResult = null;
                        // A missing or unsuccessful check task leaves theResult null, and the
                        // instanceof test below then moves on to the next host.
                        if ((theCheckTask != null) && (theCheckTask.waitForTask().equals(Task.SUCCESS))) {
                            if (theCheckTask.getTaskInfo() != null) {
                                theResult = theCheckTask.getTaskInfo().getResult();
                            }
                        }

                        if (!((theResult instanceof ArrayOfCheckResult))) {
                            continue;
                        }
                        ArrayOfCheckResult theCheckResults = (ArrayOfCheckResult) theResult;
                        // Only the first result is read, since one VM was checked against one
                        // host.
                        CheckResult theCheckResult = theCheckResults.getCheckResult(0);

                        // No error means the move may go ahead; of any warnings only the first is
                        // logged.
                        if ((theCheckResult != null) && (theCheckResult.getError() == null)) {
                            if (theCheckResult.getWarning() != null) {
                                logger.warn("call() - VM migration warning message: {}", theCheckResult.getWarning()[0].getLocalizedMessage());
                            }
                            logger.debug("call() - critical VM: {} to be migrated", virtualMachine.getName());
                            // Started with high priority and the VM kept powered on; the task is
                            // added to the list and not awaited here.
                            theTask = virtualMachine.migrateVM_Task(rp, theTargetHostSystem, VirtualMachineMovePriority.highPriority,
                                    VirtualMachinePowerState.poweredOn);

                            VMMigrationTaskDetails theTaskDetails = new VMMigrationTaskDetails(theTask, virtualMachine, theTargetHostSystem);
                            theTaskList.add(theTaskDetails);
                            break; // Found valid host, as a single host is being used, no need to look further
                        }

                        // On an error the loop goes on to the next candidate host.
                        if ((theCheckResult != null) && (theCheckResult.getError() != null)) {
                            logger.error("call() - VM migration error message: {}", theCheckResult.getError()[0].getLocalizedMessage());
                        }
                    }
                }

                logger.debug("call() - all host migration tasks started, waiting for them to complete" );

                Iterator<VMMigrationTaskDetails> theTaskListIterator = theTaskList.iterator();

                // Tasks are awaited one at a time in start order. An interrupt during a wait
                // reaches the timeout handler, where the VM iterator is already used up, so no VMs
                // are logged as skipped.
                while (theTaskListIterator.hasNext()) {
                    VMMigrationTaskDetails virtualMachineMigrationTaskDetails = theTaskListIterator.next();

                    if (virtualMachineMigrationTaskDetails.theTask != null) {
                        // Any end state other than success counts as a failure, and the task's
                        // error fault is logged.
                        if (!virtualMachineMigrationTaskDetails.theTask.waitForTask().equals(Task.SUCCESS)) {
                            vmMigrationResult.incrementVmsFailed();
                            TaskInfo theTaskInfo = virtualMachineMigrationTaskDetails.theTask.getTaskInfo();
                            logger.error("call() - VM: {} failed to migrate to host: {}, because: {}",
                                virtualMachineMigrationTaskDetails.theVM.getName(), virtualMachineMigrationTaskDetails.theDestination.getName(),
                                    theTaskInfo.getError().getFault());
                        } else {
                            if (virtualMachineMigrationTaskDetails.theVM != null) {
                                vmMigrationResult.incrementVmsMigrated();
                                // The name lookup is a server call; its failure is caught so the
                                // success already counted stands.
                                try {
                                    logger.debug("call() - VM: {} successfully migrated to host: {}",
                                        virtualMachineMigrationTaskDetails.theVM.getName(), virtualMachineMigrationTaskDetails.theDestination.getName());
                                } catch (Exception ex){
                                    logger.debug("call() - VM successfully migrated to destination host but exception thrown on getName() call");
                                }
                            }
                        }
                    }
                }
            }

        }catch (InterruptedException e) {
            logger.error("call() - VM migration timeout");
            skipVMsAtTimeout(virtualMachineIterator, "call() - timeout skipped migration of VM: {}");
            // Restoring the interrupt flag lets the wait loop below end without sleeping.
            Thread.currentThread().interrupt();
            vmMigrationResult.setResult(VMResult.TIMEOUT);
        } catch (Exception ex) {
            // Other failures set no status, so the result stays OK; only the VMs not yet reached
            // are logged.
            logger.error("call() - VM migration Exception: " + ex);
            skipVMsAtTimeout(virtualMachineIterator, "call() - error skipped migration of VM: {}");
        }

        // The worker does not return on its own: it sleeps in half-second steps until the caller
        // interrupts it, then returns the counters either way.
        try { // Wait to be interrupted
            logger.debug("call() - waiting to be interrupted");
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e){
            // Thread interrupted - do nothing, method will exit
        }

        logger.debug("call() - end");
        return vmMigrationResult;
    }

    /**
     * Logs each VM the iterator has not yet returned, using the given message, and uses the
     * iterator up; a null iterator logs nothing.
     */
    private void skipVMsAtTimeout(Iterator<VirtualMachine> iterator, String message){
        while (iterator!=null && iterator.hasNext()) {
            VirtualMachine theVM = iterator.next();
            logger.error(message, theVM.getName());
        }
    }
}
