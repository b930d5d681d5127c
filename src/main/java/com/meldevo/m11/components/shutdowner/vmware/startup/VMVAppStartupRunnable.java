/*
 * Decides whether one host is ready to have its guest VMs and vApps started and, if so, runs the
 * VM startup and the vApp startup side by side. isHostReadyForVMVAppStartup checks the host in a
 * fixed order and has side effects on the way: it clears stored VMs and vApps of hosts no longer
 * configured, takes the host out of maintenance mode and rescans its HBAs. run then puts a
 * VMStartupRunnable, plus a VAppStartupRunnable unless vCenter must come up first, on a two-thread
 * pool and waits for both.
 */
package com.meldevo.m11.components.shutdowner.vmware.startup;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMVAppStartupRunnable implements Runnable {

    private static final Logger logger = LogManager.getLogger(VMVAppStartupRunnable.class);

    private String hostName;
    private ShutdownState theState;

    private ServiceManager services;
    private VirtualisationStatusStore virtualisationStatusStore;
    private HostSystemUtils hostSystemUtils;

    public VMVAppStartupRunnable(String hostNamePar,
                                 ShutdownState theStatePar,
                                 @NonNull ServiceManager sm) {
        this.services = sm;
        this.virtualisationStatusStore = this.services.getVirtualisationStatusStore();
        this.hostName = hostNamePar;
        this.theState = theStatePar;
        this.hostSystemUtils = this.services.getHostSystemUtils();
    }

    @Override
    public void run() {
        ExecutorService executorPool;

        logger.debug("run() - start, host: {}", hostName);

        // If any readiness check fails, neither VM nor vApp startup runs for this host in this
        // call.
        if (!isHostReadyForVMVAppStartup(hostName)) {
            logger.debug("run() - host not ready for VM/vApp startup");
            return;
        }

        // Two threads are enough to run the at most two tasks at the same time.
        executorPool = Executors.newFixedThreadPool(2);
        List<Callable<Object>> runnableVMVAppThreads = new ArrayList<Callable<Object>>();

        // While the flag is set, vApp startup is left out of this run. VMStartupRunnable clears
        // the flag after starting the appliance, so the vApps wait for a later run.
        if (!this.theState.getVCSARequiredForVAppStartup()) {
            logger.debug("run() - adding host: {} for vApp startup", hostName);
            runnableVMVAppThreads.add(Executors.callable(
                    new VAppStartupRunnable(hostName, theState, this.services)));
        }

        logger.debug("run() - adding host: {} for VM startup", hostName);
        runnableVMVAppThreads.add(Executors.callable(
                new VMStartupRunnable(hostName, theState, this.services)));

        try {
            // invokeAll blocks until every task has finished, and shutdownNow then releases the
            // pool's threads.
            executorPool.invokeAll(runnableVMVAppThreads);
            executorPool.shutdownNow();
        } catch (InterruptedException e) {
            logger.error("run() - InterruptedException: ", e);
        }
        logger.debug("run() - end");
    }

    /**
     * Checks, in order, the shutdown lock, any critical event, whether the host is found, its
     * power state, maintenance mode and the startup setting. The first failing check returns
     * false.
     */
    private boolean isHostReadyForVMVAppStartup(String theHost) {
        logger.debug("isHostReadyForVMVAppStartup() - start, host: {}", theHost);

        // if host is in process of shutting down then don't start it!
        if (virtualisationStatusStore.isHostLockedForShutdown(theHost)) {
            logger.debug("isHostReadyForVMVAppStartup() - host locked");
            return false;
        }

        if (theState.checkIfCriticalEventActive(theHost)) {
            logger.debug("isHostReadyForVMVAppStartup() - critical event active on host");
            return false;
        }

        HostSystem hostSystem = hostSystemUtils.getHostSystem(theHost);

        if (hostSystem == null) {
            // A host that cannot be found and is no longer configured has its stored VMs and vApps
            // removed. A configured but unreachable host keeps them. Both cases return false.
            LinkedHashSet setupHosts = services.getVirtualConfigurationManager().getConfiguredHosts();

            if (!services.getVirtualConfigurationManager().isHostInCurrentSetup(setupHosts, theHost)) {
                virtualisationStatusStore.clearHostVMsFromPropertyFile(theHost);
                virtualisationStatusStore.clearHostVAppsFromPropertyFile(theHost);
            }

            return false;
        }

        hostSystemUtils.checkIfHostIsInInvalidState(hostSystem);

        if (!hostSystemUtils.checkIfHostIsPoweredOn(hostSystem)) {
            logger.debug("isHostReadyForVMVAppStartup() - host is powered off");
            return false;
        }

        // if host in maintenance mode - then attempt to take it out of that state
        if (hostSystem.getRuntime().isInMaintenanceMode()) {
            logger.debug("isHostReadyForVMVAppStartup() - host in Maintenance Mode, attempting to take it out");
            hostSystemUtils.getOnlineHostOutOfMaintenanceMode(theHost, true);

            // check to see if the host actually came out of MM
            if (hostSystem.getRuntime().isInMaintenanceMode()) {
                logger.debug("isHostReadyForVMVAppStartup() - host in Maintenance Mode, not ready for startup");
                return false;
            }
        }

        // check if VMVAppStartup is enabled or not
        if (!isVMVAppStartupEnabled(theHost)) {
            return false;
        }

        // The HBAs are rescanned only when every check has passed, just before the host is
        // reported ready.
        hostSystemUtils.rescanAllHba(hostSystem, theHost);
        logger.debug("isHostReadyForVMVAppStartup() - end");
        return true;
    }

    /**
     * In advanced mode the per-host setting is used, and a host without a UPS setup gets false.
     * Otherwise the global "enable_guest_vm_vapp_startup" flag decides.
     */
    private boolean isVMVAppStartupEnabled(String theHost) {
        boolean result = false;
        logger.debug("isVMVAppStartupEnabled() - start");
        UPSSetup hostUPSSettings = null;
        if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
            hostUPSSettings = services.getAdvancedSetupHelper().getHostUPSSetup(theHost);
            if (hostUPSSettings != null) {
                result = hostUPSSettings.getVMSettings().isGuestVMVappStartupEnabled();
            }
        } else {
            result = services.getVirtualConfigurationManager().getBooleanGlobal("enable_guest_vm_vapp_startup");
        }
        logger.debug("isVMVAppStartupEnabled() - end, result: {}", result);
        return result;
    }
}
