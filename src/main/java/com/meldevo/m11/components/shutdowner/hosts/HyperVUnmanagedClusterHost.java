/*
 * Adds cluster handling to the unmanaged Hyper-V standalone host by running PowerShell scripts
 * through HyperVUtils and reading their integer exit codes. On shutdown, initialize suspends the
 * node. vMTasks then migrates and shuts down VMs under the inherited VMLock, and pcnsOSShutdown
 * optionally stops the cluster before the inherited OS shutdown. On startup, performStartup
 * optionally starts the cluster and resumes the node before handing over to the inherited startup.
 * The ShutdownState resume-host flag links the two phases: a successful suspend clears it and a
 * successful resume sets it, so the node is resumed once. Most steps post a formatted event
 * message to the application error handler.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class takes care of performing Operations
 * which Is Unmanaged Hyper-V Cluster Host.
 */

public class HyperVUnmanagedClusterHost extends
        HyperVUnmanagedStandaloneHost {
    private static final Logger logger = LogManager
            .getLogger(HyperVUnmanagedClusterHost.class);

    /**
     * The script paths are relative, so they resolve against the process working directory; the
     * result of executeScript is the script's exit code, which the methods below compare against
     * fixed values.
     */
    private final static String suspendScript = ".\\psScripts\\suspend-host.ps1";
    private final static String resumeScript = ".\\psScripts\\Resume-host.ps1";

    private final static String stopClusterScript = ".\\psScripts\\Stop-cluster.ps1";
    private final static String startClusterScript = ".\\psScripts\\Start-cluster.ps1";

    /**
     * isClusterServiceInstalled and isClusterServiceRunning both run this script, but each reads a
     * different exit code from it.
     */
    private final static String clusterTestScript = ".\\psScripts\\clustertest.ps1";

    public HyperVUnmanagedClusterHost(ServiceManager manager) {
        super(manager);
    }

    @Override
    public void initialize(IEventConsumer eventConsumer, IDataSource dataSource, Event theTriggerEvent,
                           ShutdownState theState, IPermanentStorage aShutdownerPermanentStorage) {
        logger.debug("initialize");
        // The parent is initialized first; the cluster steps below run only when there is a
        // trigger event.
        super.initialize(eventConsumer, dataSource,theTriggerEvent,theState,aShutdownerPermanentStorage);
        if ((theTriggerEvent != null)) {
            // Because of short-circuit evaluation, the cluster test script does not run at all
            // when virtualization shutdown is off; each call to isClusterServiceRunning starts a
            // new script run.
            if(this.isPerformHyperVUnmanagedVirtShutdown() && isClusterServiceRunning()) {
                try {
                    VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                            Integer.valueOf(83));
                    String eventMsg = vff.format(null);
                    services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                }catch( FormatterException | UnsupportedLocaleException e) {
                    logger.debug("unable to log msg");
                }
                logger.debug("Suspending Host");

                // Suspend, resume and the cluster test pass -1 as the duration, while the stop and
                // start scripts pass a configured duration.
                int result = services.getHyperVUtils().executeScript(suspendScript, null, -1);
                if( result == 1) {
                    logger.debug("Host status changed to paused");
                    // Clearing the flag makes a later performStartup run the resume script for
                    // this node; if suspend fails, the flag is left as it was.
                    theState.clearResumeHostCompleted();
                }
                else {
                    logger.debug("Unabled to put the host in paused state");
                    try {
                        VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                                Integer.valueOf(103));
                        String eventMsg = vff.format(null);
                        services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                    }catch( FormatterException | UnsupportedLocaleException e) {
                        logger.debug("unable to log msg");
                    }

                }
            }
            else {
                logger.debug("Cluster not running - Cluster Service is not suspended");
            }
        }
    }

    /**
     * Migrates the powered on VMs, then shuts the VMs down.
     */
    @Override
    public void vMTasks() {
        logger.debug("vmTasks");
        // Holding VMLock makes migration and shutdown one step with respect to other code that
        // synchronizes on the same inherited lock.
        synchronized (VMLock) {
            logger.debug("vmTasks: Got Lock");
            if (!this.isPerformHyperVUnmanagedVirtShutdown()) {
                logger.debug("no Virtualisation Shutdown needed");
                return;
            }
            // Migration finishes before VMShutdown starts, because vmMigrate runs its migration
            // group on this thread.
            vmMigrate();
            super.VMShutdown();
        }
    } // vmTask

    public void vmMigrate() {
        logger.debug("vmMigrate");
        int migrationDurationInSeconds = 0;
        boolean isMigrationEnable = false;
        // An advanced group event reads the settings for this UPS setup at ups_setup_idx; any
        // other trigger, including null, reads the global settings. The duration stays 0 when
        // migration is off.
        if (theTriggerEvent instanceof AdvancedGroupEvent) {
            isMigrationEnable = services.getVirtualConfigurationManager().getBooleanAdvanced(ups_setup_idx, "enable_guest_vm_migration");
            if (isMigrationEnable) {
                migrationDurationInSeconds = services.getVirtualConfigurationManager().getDurationAdvanced(ups_setup_idx, "guest_vm_migration_duration");
            }
        } else {
            isMigrationEnable = services.getVirtualConfigurationManager().getBooleanGlobal("enable_guest_vm_migration");
            if (isMigrationEnable) {
                migrationDurationInSeconds = services.getVirtualConfigurationManager().getDurationGlobal("guest_vm_migration_duration");
            }
        }

        if (isMigrationEnable) {
            try {
                VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                        Integer.valueOf(80));
                String eventMsg = vff.format(null);
                services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
            }catch( FormatterException | UnsupportedLocaleException e) {
                logger.debug("unable to log event");
            }
            // run() executes on the calling thread, so vmMigrate returns only after the migration
            // group has finished.
            final HyperVMigrationPriorityGroup runnable = new HyperVMigrationPriorityGroup(services, migrationDurationInSeconds);
            runnable.run();
        } else {
            logger.debug("Live Migration is disabled");
        }
    } //vmMigrate

    @Override
    public void pcnsOSShutdown() {
        // These unlock steps run before the virtualization check, so they happen even when no
        // virtualization shutdown is done; hosts that the configuration marks as critical stay
        // locked.
        theState.clearHostsToShutdown("localhost");
        for (String hostname : virtualHostsToShutdown) {
            if (!services.getVirtualConfigurationManager().isCriticalHost(theState, hostname)) {
                this.virtualisationStatusStore.unlockHostForShutdown(hostname);
            }
        }
        if(!this.isPerformHyperVUnmanagedVirtShutdown()) {
            logger.debug("no Virtualisation Shutdown needed");
            return;
        }


        // The cluster is stopped before the OS shutdown, and the stop result is not checked here,
        // so a failed stop does not prevent the OS shutdown.
        if(services.getVirtualConfigurationManager().getBooleanGlobal("enable_hvstopcluster")) {
            this.stopCluster();
        }

        super.doOSShutdown();
    }

    @Override
    public void performStartup(PreConditionsSynchronizer preConditionsSynchronizer) {
        logger.debug("performStartup");
        String eventMsg = "";

        // The cluster is started first, so the running check below sees its new state.
        if(services.getVirtualConfigurationManager().getBooleanGlobal("enable_hvstopcluster")) {
            this.startCluster();
        }

        // The resume script runs only when the flag is unset; if it is already set, because a
        // suspend never cleared it or a resume already succeeded, no script runs and startup goes
        // on.
        if(isClusterServiceRunning()) {
            //Resume the cluster host
            if(!(this.theState.isResumeHostCompleted())) {
                logger.debug("Resuming cluster host");
                int result = services.getHyperVUtils().executeScript(resumeScript, null, -1);

                // Resume results 1, 101 and 109 count as success here, while resumeClusterNode
                // accepts only 1.
                if( result == 1 || result == 101 || result == 109) {
                    logger.debug("Host status changed to UP");
                    try {
                        // exit code 109 resumes the host without logging the event
                        if(!(result == 109) ) {
                            VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                                    Integer.valueOf(84));
                            eventMsg = vff.format(null);
                            services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                        }
                    }catch( FormatterException | UnsupportedLocaleException e) {
                    }

                    theState.setResumeHostCompleted();

                }else {
                    try {
                        VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                                Integer.valueOf(85));
                        eventMsg = vff.format(null);
                        services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                    }catch( FormatterException | UnsupportedLocaleException e) {
                    }
                    logger.debug("Unabled to resume the host, cannot start VMs");
                    // Returning here skips super.performStartup, so no VMs are started while the
                    // node could not be resumed; the flag stays unset, so the next startup tries
                    // again.
                    return;
                }
            }
        }
        else {
            logger.debug("Cluster not running - Cluster node not resumed");
        }

        super.performStartup(preConditionsSynchronizer);
    }

    /**
     * Resumes the node only when the cluster service runs and the flag is unset. Only exit code 1
     * sets the flag, and events are posted only when the formatted message is not blank. For
     * example, status 109 leaves the flag unset and posts message 104.
     */
    private void resumeClusterNode() {
        if(!(isClusterServiceRunning())) {
            logger.debug("resumeClusterNode - Cluster service is not running.  No resume Cluster Node");
            return;
        }

        if(!(theState.isResumeHostCompleted())) {
            int resumeStatus = services.getHyperVUtils().executeScript(resumeScript, null, -1);

            if( resumeStatus == 1) {
                theState.setResumeHostCompleted();

                try {
                    VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                            Integer.valueOf(84));
                    String eventMsg = vff.format(null);
                    if (eventMsg != null && !eventMsg.trim().equals("")) {
                        services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                    }
                }catch (Exception e) {
                    logger.error("Cannot log event ", e);
                }
            }
            else {
                try {
                    VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                            Integer.valueOf(104));
                    String eventMsg = vff.format(null);
                    if (eventMsg != null && !eventMsg.trim().equals("")) {
                        services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                    }
                }catch (Exception e) {
                    logger.error("Cannot log event ", e);
                }
            }
        }
    }

    /**
     * The cluster is checked first, so a stopped cluster gets neither an event nor a script run;
     * exit code 101 is the only success, and any other code posts message 113.
     */
    private void stopCluster() {
        int stopClusterResult;
        logger.warn("HyperV Unmanaged Cluster Host:  Stopping Cluster.");
        if(!(isClusterServiceRunning())) {
            logger.debug("Cluster is not Running no need to stop");
            return;
        }

        try {
            VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                    Integer.valueOf(112));
            String eventMsg = vff.format(null);
            if (eventMsg != null && !eventMsg.trim().equals("")) {
                services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
            }
        }catch (Exception e) {
            logger.error("Cannot log event ", e);
        }

        // The configured stop duration is passed to executeScript along with the script path.
        int stopClusterDuration = services.getVirtualConfigurationManager().getDurationGlobal("hvstopcluster_duration");
        stopClusterResult = services.getHyperVUtils().executeScript(stopClusterScript, null, stopClusterDuration);
        if (stopClusterResult == 101) {
            logger.info("Stop Cluster Succeeded");
        } else {
            try {
                VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                        Integer.valueOf(113));
                String eventMsg = vff.format(null);
                if (eventMsg != null && !eventMsg.trim().equals("")) {
                    services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                }
            } catch (Exception e) {
                logger.error("Cannot log event ", e);
            }
        }
    }

    /**
     * Unlike stopCluster, this method makes no running check, so the start script runs whenever
     * the setting is on; 101 is success, and any other code posts message 115.
     */
    private void startCluster() {
        logger.warn("HyperV Unmanaged Cluster Host:  Starting Cluster.");

        try {
            VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                    Integer.valueOf(114));
            String eventMsg = vff.format(null);
            if (eventMsg != null && !eventMsg.trim().equals("")) {
                services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
            }
        }catch (Exception e) {
            logger.error("Cannot log event ", e);
        }

        int startClusterDuration = services.getVirtualConfigurationManager().getDurationGlobal("hvstartcluster_duration");
        int startClusterResult = services.getHyperVUtils().executeScript(startClusterScript, null, startClusterDuration);
        if (startClusterResult == 101) {
            logger.info("Cluster Start Succeeded");
        } else {
            try {
                VirtualizationFeaturesFormatter vff = new VirtualizationFeaturesFormatter(
                        Integer.valueOf(115));
                String eventMsg = vff.format(null);
                if (eventMsg != null && !eventMsg.trim().equals("")) {
                    services.getConfigurationManager().getApplicationErrorHandler().put(eventMsg);
                }
            } catch (Exception e) {
                logger.error("Cannot log event ", e);
            }
        }
    }

    /**
     * Any exit code other than 120 counts as installed, including codes from a run that failed.
     * The method is static and uses ServiceManager.getInstance() rather than the inherited
     * services, so it can be called without a host instance.
     */
    public static boolean isClusterServiceInstalled() {
        ServiceManager servicemanager = ServiceManager.getInstance();
        // exit code 120: cluster service not installed
        if (servicemanager.getHyperVUtils().executeScript(clusterTestScript, null, -1) == 120) {
            return false;
        }
        return true;
    }

    /**
     * Only 101 counts as running; every other code, including 120, returns false. Each call runs
     * the test script again, so repeated checks cost one script run each.
     */
    public static boolean isClusterServiceRunning(){
        ServiceManager servicemanager = ServiceManager.getInstance();
        // exit code 101: cluster service running
        if (servicemanager.getHyperVUtils().executeScript(clusterTestScript, null, -1) == 101) {
            return true;
        }
        return false;
    }
} // class HyperVUnmanagedClusterHost
