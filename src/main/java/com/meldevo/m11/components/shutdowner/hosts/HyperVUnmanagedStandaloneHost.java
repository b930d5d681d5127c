/*
 * Carries a standalone Hyper-V host through a power event and back. initialize waits until no VM
 * startup is in progress, then locks localhost for shutdown. vMTasks runs the guest VM shutdown
 * priority group under the static VMLock, and pcnsOSShutdown shuts down the OS; both act only when
 * a HyperV unmanaged virtualization shutdown applies. performStartup sets the startup flag in
 * ShutdownState that initialize polls, runs the PowerShell startup script once or once per
 * priority group, may retry once after two minutes, and always releases the localhost lock.
 * Settings come from the ups_setup_idx-indexed advanced configuration or the global one.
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
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HyperVUnmanagedStandaloneHost extends StandardHost {
    private static final Logger logger = LogManager.getLogger(HyperVUnmanagedStandaloneHost.class);
    /**
     * Relative path with Windows separators, so it resolves against the process working directory;
     * initialize creates the file only when it is missing.
     */
    private static final String logFile = ".\\psScripts\\powershellDebug.log";
    /**
     * Run through executeScript with arguments that start with the startup delay and a "false"
     * (first pass) or "true" (retry pass) flag, optionally followed by -startupVMNames.
     */
    private static final String vmStartupScript = ".\\psScripts\\startvm.ps1";
    /**
     * Set anew at the start of every performStartup call, so a configuration change takes effect
     * on the next startup.
     */
    private boolean isPrioritizationEnabled;
    /**
     * Overwritten by each generatePSScriptArgs call; it holds only the most recent fetch.
     */
    private List<PrioritizedVM> vmList;
    /**
     * Read here and again at the start of runVMPrioritizationStartup, so per-priority timeouts
     * reflect the configuration at startup time rather than at construction.
     */
    private VMPrioritizationDurations durations;
    /**
     * Both durations stay 0 until performStartup finds startup enabled; they are reused by every
     * script call in that run.
     */
    private int vmStartupDuration = 0;
    private int vmStartupDelayDuration = 0;

    /**
     * Static, so one lock is shared by every instance and only one thread at a time can run
     * vMTasks.
     */
    protected static Object VMLock = new Object();

    public HyperVUnmanagedStandaloneHost(ServiceManager services) {
        super(services);
        durations = services.getVMPrioritizationUtils()
                            .readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);
    }

    /**
     * Waits for any running HyperV virtualization startup to finish and locks the local host for shutdown before
     * the standard initialisation. Creates the powershell log file when a HyperV unmanaged virtualization shutdown
     * is to be performed.
     */
    @Override
    public void initialize(IEventConsumer eventConsumer, IDataSource dataSource, Event triggerEvent, ShutdownState theState,
                    IPermanentStorage permanentStorage) {
        logger.debug("initialize");

        // A null trigger skips both the wait and the localhost lock, but standard initialisation
        // below still runs.
        if (triggerEvent != null) {
            if (theState.isHypervVirtualizationStartupInProgress()) {
                // Fallback text posted if the formatter throws; both formatter exceptions are
                // swallowed so the notification is always posted.
                String errorString = "Hyperv_VirtualizationStartupInProgress";

                try {
                    errorString = (new VirtualizationFeaturesFormatter(Integer.valueOf(86))).format(null);
                } catch (FormatterException ex) {
                } catch (UnsupportedLocaleException ex) {
                }

                services.getConfigurationManager().getApplicationErrorHandler().put(errorString);

                // Polls once a second with no timeout, and interruption is ignored. It can only
                // end when performStartup clears the flag in its finally block.
                while (theState.isHypervVirtualizationStartupInProgress()) {
                    try {
                        // Sleep until startup is complete.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Released only in performStartup's finally block, which clears localhost again.
            this.virtualisationStatusStore.lockHostForShutdown("localhost");
        }

        super.initialize(eventConsumer, dataSource, triggerEvent, theState, permanentStorage);

        // Log file creation depends on the same check that gates vMTasks and pcnsOSShutdown.
        if (isPerformHyperVUnmanagedVirtShutdown()) {
            try {
                // Create powershell log file if it doesn't exist.
                File file = new File(logFile);

                boolean result = false;

                if (!file.exists()) {
                    result = file.createNewFile();
                }

                if (!result) {
                    logger.debug("initialize() - Failed to create log file.");
                }
            } catch (IOException ex) {
                logger.debug("initialize() - Error creating log file ", ex);
            }
        }
    }

    /**
     * Runs the VM shutdown under the VM lock, only when a HyperV unmanaged virtualization shutdown is to be
     * performed.
     */
    @Override
    public void vMTasks() {
        logger.debug("vmTasks");

        // The shutdown check is made inside the lock, so a second caller waits and then
        // re-evaluates the condition.
        synchronized (VMLock) {
            logger.debug("vmTasks: Got Lock");

            // Figure out if we are doing a Virtualization Only shutdown.
            if (!isPerformHyperVUnmanagedVirtShutdown()) {
                logger.debug("no Virtualisation Shutdown needed");
                return;
            }

            VMShutdown();
        }
    }

    /**
     * Runs the HyperV shutdown priority group when guest VM shutdown is enabled in the configuration.
     */
    protected void VMShutdown() {
        logger.debug("VMShutdown");

        int flashEventCritical = 0;
        boolean vm_enable = false;
        int vm_duration = 0;

        // Settings follow the trigger: an AdvancedGroupEvent reads the ups_setup_idx entries,
        // anything else reads global ones. The duration is read only when enabled, otherwise it
        // stays 0.
        if (theTriggerEvent instanceof AdvancedGroupEvent) {
            vm_enable = services.getVirtualConfigurationManager()
                                .getBooleanAdvanced(ups_setup_idx, "enable_guest_vm_vapp_shutdown");

            if (vm_enable) {
                vm_duration = services.getVirtualConfigurationManager()
                                      .getDurationAdvanced(ups_setup_idx, "guest_vm_vapp_shutdown_duration");
            }
        } else {
            vm_enable = services.getVirtualConfigurationManager()
                                .getBooleanGlobal("enable_guest_vm_vapp_shutdown");

            if (vm_enable) {
                vm_duration = services.getVirtualConfigurationManager()
                                      .getDurationGlobal("guest_vm_vapp_shutdown_duration");
            }
        }

        try {
            if (vm_enable) {
                // A formatter exception thrown here is caught below, so neither the key reset nor
                // the priority group runs in that case.
                String errorString = (new VirtualizationFeaturesFormatter(Integer.valueOf(81))).format(null);
                services.getConfigurationManager().getApplicationErrorHandler().put(errorString);

                // Keys are reset before the priority group starts; the group's run is called
                // directly and completes on this thread before VMShutdown returns.
                this.virtualisationStatusStore.initialiseHypervKeys();

                (new HyperVShutdownPriorityGroup(services, vm_duration)).run();

            } else {
                logger.debug("VM Shutdown is disabled");
            }
        } catch (Exception ex) {
            logger.error("Failed to execute Virtualization operations ", ex);
        } finally {
        }
    }

    /**
     * Clears the local host from the hosts to shut down and performs the OS shutdown only when a HyperV unmanaged
     * virtualization shutdown is to be performed.
     */
    @Override
    public void pcnsOSShutdown() {
        // Done before the check, so localhost leaves the hosts-to-shutdown set even when no OS
        // shutdown follows.
        theState.clearHostsToShutdown("localhost");

        // Figure out if we are doing a Virtualization Only shutdown.
        if (!isPerformHyperVUnmanagedVirtShutdown()) {
            logger.debug("no Virtualisation Shutdown needed");
            return;
        } else {
            super.doOSShutdown();
        }
    }

    /**
     * Starts guest VMs after power returns. It may be skipped or cut short by a renewed critical
     * state. The localhost shutdown lock is always released at the end.
     */
    @Override
    public void performStartup(PreConditionsSynchronizer preConditionsSync) {
        try {
            logger.debug("performStartup");

            boolean enable = false;

            // Decides between the per-priority path and the single-script path for this run.
            isPrioritizationEnabled = services.getVMPrioritizationUtils()
                                                         .isVMPrioritizationEnabled();

            logger.debug("performStartup isPrioritizationEnabled=" + isPrioritizationEnabled);

            // Mode is chosen by the advanced setup helper here, whereas VMShutdown chooses by the
            // trigger event type.
            if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
                enable = services.getVirtualConfigurationManager()
                                 .getBooleanAdvanced(ups_setup_idx, "enable_guest_vm_vapp_startup");

                if (enable) {
                    vmStartupDuration = services.getVirtualConfigurationManager()
                                                    .getDurationAdvanced(ups_setup_idx, "guest_vm_vapp_startup_duration");
                    vmStartupDelayDuration = services.getVirtualConfigurationManager()
                            .getDurationAdvanced(ups_setup_idx, "vm_startup_delay_duration");
                }
            } else {
                enable = services.getVirtualConfigurationManager()
                                 .getBooleanGlobal("enable_guest_vm_vapp_startup");

                if (enable) {
                    vmStartupDuration = services.getVirtualConfigurationManager()
                                                    .getDurationGlobal("guest_vm_vapp_startup_duration");
                    vmStartupDelayDuration = services.getVirtualConfigurationManager()
                                                    .getDurationGlobal("vm_startup_delay_duration");
                }
            }

            logger.debug("Check if startup is required: enabled=" + enable);

            // Check if Virtualization Startup needs to be done
            if (enable) {
                // These lists matter only on the non-prioritized path, where both being blank
                // skips the script.
                String clusVmList = virtualisationStatusStore
                                .getProperty("ClusterVMList");

                String nonClusVmList = virtualisationStatusStore.getProperty("NonClusterVMList");

                try {
                    logger.debug("do startup");

                    // Cleared in the inner finally, so the wait loop in initialize ends even if
                    // the script or retry throws.
                    theState.setHypervVirtualizationStartup();

                    if (isPrioritizationEnabled){
                        logger.debug("performStartup - vm prioritization enabled");

                        try {
                            // show notification on WebUI.
                            String errorString = (new VirtualizationFeaturesFormatter(Integer.valueOf(82))).format(null);
                            services.getConfigurationManager().getApplicationErrorHandler().put(errorString);

                        } catch (FormatterException ex) {

                        } catch (UnsupportedLocaleException ex) {

                        }

                        runVMPrioritizationStartup();
                    } else {
                        // Null and whitespace-only values both count as empty: for null and "  "
                        // no script is run.
                        if ((clusVmList == null || clusVmList.trim().equals("")) && (nonClusVmList == null || nonClusVmList.trim().equals(""))) {
                            logger.debug("No startup entries in file");
                        } else {
                            try {
                                // show notification on WebUI.
                                String errorString = (new VirtualizationFeaturesFormatter(Integer.valueOf(82))).format(null);
                                services.getConfigurationManager().getApplicationErrorHandler().put(errorString);

                            } catch (FormatterException ex) {

                            } catch(UnsupportedLocaleException ex){

                            }

                            logger.debug("run startup script:"+ vmStartupScript);

                            // With a delay of 30 the arguments are "30 false", and
                            // vmStartupDuration is passed as the timeout. A non-zero return is
                            // logged as executed, zero as failed.
                            int led = services.getHyperVUtils().executeScript(vmStartupScript,
                                            Integer.toString(vmStartupDelayDuration) + " false", vmStartupDuration);

                            if (led != 0) {
                                logger.debug("VM Start task executed");
                            } else {
                                logger.debug("VM Start task failed");
                            }
                        }
                    }

                    // The retry lists are checked after either path; if either list is non-blank,
                    // a retry pass follows.
                    clusVmList = virtualisationStatusStore
                            .getProperty("Retry_ClusterVMList");

                    nonClusVmList = virtualisationStatusStore
                            .getProperty("Retry_NonClusterVMList");

                    // Check for reattempts
                    if ((clusVmList != null && !clusVmList.trim().equals(""))
                            || (nonClusVmList != null && !nonClusVmList.trim().equals(""))) {
                        logger.debug("Reattempts needed");

                        // Only wait for a re-attempt if the host is not critical.
                        if (theState.getCriticalShutdownTimersCount() != 0) {
                            logger.info("Host is critical again, not re-attempting startup");
                        } else {
                            logger.info("Wait 2 minutes before re-attempt");

                            // Blocks this thread for two minutes. The startup flag stays set
                            // throughout, so initialize keeps waiting.
                            CountdownTimer timer = new CountdownTimer(2, TimeUnit.MINUTES);
                            timer.sleep();
                        }

                        // Re-check the critical state after waiting
                        if (theState.getCriticalShutdownTimersCount() != 0) {
                            logger.info("Host is critical again, not re-attempting startup");
                        } else {
                            try {
                                // show notification on WebUI.
                                String errorString = (new VirtualizationFeaturesFormatter(Integer.valueOf(94))).format(null);
                                services.getConfigurationManager().getApplicationErrorHandler().put(errorString);

                            } catch (FormatterException ex) {

                            } catch(UnsupportedLocaleException ex){

                            }

                            logger.debug("run startup script:"+ vmStartupScript);

                            // Retry pass: same delay and timeout with the "true" flag, e.g. "30
                            // true". It carries no VM names, even on the prioritized path.
                            int led = services.getHyperVUtils().executeScript(vmStartupScript,
                                            Integer.toString(vmStartupDelayDuration) + " true", vmStartupDuration);

                            if (led != 0) {
                                logger.debug("VM Start task executed");
                            } else {
                                logger.debug("VM Start task failed");
                            }
                        }
                    } else {
                        logger.debug("No Reattempts needed");
                    }
                } finally {
                    theState.clearHypervVirtualizationStartup();
                }
            }

        } catch (Exception ex) {
            logger.error("Error during startup", ex);
        } finally {
            // Runs even when startup is disabled or fails, so the lock taken in initialize is released.
            virtualisationStatusStore.clearHostForShutdown("localhost");
        }

        logger.debug("performStartup() - end");
    }

    private void runVMPrioritizationStartup(){
        logger.debug("runVMPrioritizationStartup() - start");

        // Reloaded so each group's timeout reflects the current configuration.
        durations = services.getVMPrioritizationUtils()
                            .readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);

        List<VMPriority> priorities = services.getVMPrioritizationUtils()
                                              .getPriorities();

        // Start priority groups in reverse order of the priority list.
        ListIterator<VMPriority> prioritiesIterator = priorities.listIterator(priorities.size());

        while (prioritiesIterator.hasPrevious()) {
            VMPriority priority = prioritiesIterator.previous();

            logger.info("runVMPrioritizationStartup() - running startup for priority group: {}", priority);

            int timeoutInMin = getDurationForPriority(priority);
            // A zero duration disables the group; otherwise the value becomes the script timeout.
            if (timeoutInMin == 0) {
                logger.info("runVMPrioritizationStartup() - duration is 0, no VM startup for priority: {}", priority);
                continue;
            }

            // A group with no matching VMs yields empty arguments, and the script is still called
            // with them.
            String psScriptArgs = generatePSScriptArgs(priority);

            // The return value is not checked, so a failed group does not stop later groups.
            services.getHyperVUtils().executeScript(vmStartupScript, psScriptArgs, timeoutInMin );
        }
    }

    private int getDurationForPriority(VMPriority priority) {
        return durations.getDuration(priority);
    }

    private String generatePSScriptArgs(VMPriority priority){
        // The VM list is fetched again for every priority group rather than once per startup.
        vmList = services.getHyperVUtils()
                             .getPrioritizationVMs();

        List<String> vmNames = services.getHyperVUtils()
                                       .filterVMsByPriority(vmList, priority);

        if (!vmNames.isEmpty()) {
            // For delay 30 and names vm1, vm2 this yields 30 false  -startupVMNames \"vm1,vm2\",
            // with two spaces before the option and backslash-escaped quotes around the
            // comma-joined names.
            return Integer.toString(vmStartupDelayDuration) + " false " +
                    " -startupVMNames " + "\\\"" + String.join(",", vmNames) + "\\\"";
        }

        return "";
    }
}
