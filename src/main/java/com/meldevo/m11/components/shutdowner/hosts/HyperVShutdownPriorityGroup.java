package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible to perform the prioritized shutdown of VMs, one
 * priority group after another. This class will use APIs provided by
 * {@code HyperVUtils} to perform shutdown for all VMs of each priority.
 */
public class HyperVShutdownPriorityGroup {
    private static final Logger logger = LogManager.getLogger(HyperVShutdownPriorityGroup.class);

    /**
     * Script path to initiate the VM shutdown for a single priority group.
     */
    private static final String VM_SHUTDOWN_SCRIPT = ".\\psScripts\\shutdownvm.ps1";

    /**
     * Additional wait time in seconds to wait for the Shutdown task to complete.
     */
    private static final int ADDITIONAL_WAIT_TIME = 2;

    private ServiceManager services;

    /**
     * Contains all the Prioritized VMs of the host.
     */
    private List<PrioritizedVM> vmList;
    private boolean isPrioritizationEnabled;

    /**
     * Shutdown Durations of all the VM Priorities.
     */
    private VMPrioritizationDurations durations;

    /**
     * Duration to be used if VM prioritization is not enabled for the host.
     */
    private int unPrioritizedDuration;

    @Setter
    private CountDownLatch latch;

    /**
     * Creates an instance of HyperVShutdownPriorityGroup class.
     *
     * @param services              instance of the ServiceManager class
     * @param unPrioritizedDuration Duration to be used if VM prioritization is not
     *                              enabled for the host
     */
    public HyperVShutdownPriorityGroup(ServiceManager services, int unPrioritizedDuration) {
        this.services = services;
        // Prioritization is read once at construction; a later settings change does not affect
        // this instance.
        this.isPrioritizationEnabled = this.services.getVMPrioritizationUtils().isVMPrioritizationEnabled();
        this.unPrioritizedDuration = unPrioritizedDuration;

        if (isPrioritizationEnabled) {
            vmList = this.services.getHyperVUtils().getPrioritizationVMs();
            if (vmList.isEmpty()) {
                logger.info("HyperVShutdownPriorityGroup() - No running VMs were found");
            } else {
                logger.info("HyperVShutdownPriorityGroup() - Found {} running VMs", vmList.size());
            }
        } else {
            // Without prioritization no VM list is kept; the script is called with null args and
            // decides which VMs to shut down.
            vmList = new ArrayList<>();
        }

        this.durations = this.services.getVMPrioritizationUtils()
                .readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);
    }

    /**
     * Runs the shutdown for all priorities of VMs of the machine, in the order
     * returned by the VM prioritization utilities.
     */
    public void run() {
        logger.debug("run() - start");

        if (isPrioritizationEnabled) {
            for (VMPriority priority : services.getVMPrioritizationUtils().getPriorities()) {
                logger.info("run() - running shutdown for priority group: {}", priority);

                // Each group's duration is read from configuration; a zero duration skips the
                // group entirely, with no script and no wait.
                int durationForPriority = getDurationForPriority(priority);
                if (durationForPriority == 0) {
                    logger.info("run() - duration is 0, no VM shutdown for priority: {}", priority);
                    continue;
                }

                // Groups run strictly one after another, since runShutdown blocks for the group's
                // full duration.
                runShutdown(durationForPriority, generatePSScriptArgs(priority), priority.toString(), latch);
            }
        } else {
            logger.info("run() - VMPrioritization not enabled - running shutdown for all VMs");
            runShutdown(unPrioritizedDuration, null, "unPrioritized", latch);
        }
    }

    /**
     * Shutdown of the provided VMs initiated using the shutdown script.
     *
     * @param duration  Time in seconds provided for the shutdown. This mechanism
     *                  respects the time based waiting.
     * @param args      Argument(s) to be passed to the shutdown script.
     *                  <b>NOTE</b>: Ensure the provided args version for
     *                  compatibility with the shutdown script.
     * @param groupName Identifier for the shutdown happening.
     * @param latch     counted down once the shutdown script has finished, may be null
     */
    private void runShutdown(int duration, String args, String groupName, CountDownLatch latch) {
        // The timer starts before the script runs, so the final sleep only waits out what the
        // script left of the duration; a group always takes at least its configured duration.
        CountdownTimer timer = new CountdownTimer(duration, TimeUnit.SECONDS);

        // a prioritized group without VMs only waits out its duration
        if (isPrioritizationEnabled && StringUtils.isBlank(args)) {
            logger.debug("run() - no VMs to shut down for priority group: {}", groupName);
            logger.info("run() - waiting for the rest of the shutdown duration to elapse");
            timer.sleep();
            return;
        }

        // The script runs on the common pool so the caller can stop waiting after duration plus
        // the extra seconds while the script keeps running.
        CompletableFuture<Integer> vmShutdownTask = CompletableFuture.supplyAsync(() -> {
            logger.debug("run() - calling shutdown script {} with args {} for priority group {}", VM_SHUTDOWN_SCRIPT,
                    args, groupName);
            int result = services.getHyperVUtils().executeScript(VM_SHUTDOWN_SCRIPT, args, duration);
            // The latch is counted down only when the script returns; a script that never returns
            // leaves the latch untouched even after this method gives up waiting.
            if (latch != null) {
                latch.countDown();
            }
            return result;
        });

        try {
            // Two extra seconds are allowed past the script's own duration. Example: duration 30
            // waits up to 32 seconds for the result.
            int result = vmShutdownTask.get(duration + ADDITIONAL_WAIT_TIME, TimeUnit.SECONDS);
            // A non-zero exit code is treated as success here, the reverse of the usual process
            // convention.
            boolean isShutdownSuccessful = (result != 0);

            if (isShutdownSuccessful) {
                logger.info("run() - shutdown task completed for priority group: {}", groupName);
            } else {
                logger.error("run() - shutdown task not completed for priority group: {}", groupName);
            }
        } catch (TimeoutException e) {
            logger.error("run() - timed out while shutting down the Hyper-V VMs: {}", e);
        } catch (InterruptedException | ExecutionException e) {
            logger.error("run() - failed to execute the Hyper-V shutdown script: {}", e);
        }

        logger.info("run() - waiting for the rest of the shutdown duration to elapse");

        timer.sleep();
        logger.info("run() - shutdown completed for priority group: {}", groupName);
    }

    private int getDurationForPriority(VMPriority priority) {
        if (!isPrioritizationEnabled) {
            return unPrioritizedDuration;
        } else {
            return durations.getDuration(priority);
        }
    }

    private String generatePSScriptArgs(VMPriority priority) {
        if (!isPrioritizationEnabled) {
            return null;
        }

        List<String> vmNames = services.getHyperVUtils().filterVMsByPriority(vmList, priority);
        if (!vmNames.isEmpty()) {
            // The escaped quotes keep the comma-joined names as one script argument. Example: VMs
            // a and b give -shutdownVMNames \"a,b\".
            return " -shutdownVMNames \\\"" + String.join(",", vmNames) + "\\\"";
        } else {
            return "";
        }

    }

}
