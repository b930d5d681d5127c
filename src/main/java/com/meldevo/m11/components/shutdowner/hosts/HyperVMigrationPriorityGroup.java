/*
 * Live-migrates Hyper-V VMs with a PowerShell script, either one priority group at a time or all
 * VMs at once, and reports the outcome as application events. When prioritization is enabled, the
 * constructor takes a snapshot of the running VMs and the migration duration for each priority.
 * run walks the priorities and builds script arguments for each one. runMigration runs the script
 * asynchronously with a timeout and then waits out the rest of the group's duration. Return codes
 * are tallied in errorStatusCount during one run, and logVMMigrationEvents turns each nonzero
 * tally into one event.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HyperVMigrationPriorityGroup {

    private static final Logger logger = LogManager.getLogger(HyperVMigrationPriorityGroup.class);

    private static final String SCRIPT_NAME = ".\\psScripts\\LiveMigrateVMs.ps1";
    private static final String SCRIPT_ARG_DURATION = "-duration";
    private static final String SCRIPT_ARG_VM_NAMES = "-VMNames";

    /**
     * Extra seconds allowed beyond the script's own duration before waiting on the script times
     * out.
     */
    private static final int ADDITIONAL_WAIT_TIME = 2;

    /**
     * Per-code tallies for one run; only the five keys set in the constructor are ever counted,
     * and run resets them to zero.
     */
    private Map<Integer, Integer> errorStatusCount = new HashMap<>();
    /**
     * Maps each tallied return code to the event code logged for it; every key of errorStatusCount
     * has an entry here.
     */
    private Map<Integer, Integer> errorCodeToEventCodeMap =
            Map.of(100, 107, 117, 110, 102, 105, 116, 106, 115, 101);

    private final ServiceManager services;
    private final List<PrioritizedVM> vmList;
    private final boolean isPrioritizationEnabled;
    private final VMPrioritizationDurations durations;
    private final int unPrioritizedDuration;

    public HyperVMigrationPriorityGroup(ServiceManager services, int unPrioritizedDuration) {
    	
    	
        errorStatusCount.put(115, 0);
        errorStatusCount.put(117, 0);
        errorStatusCount.put(102, 0);
        errorStatusCount.put(116, 0);
        errorStatusCount.put(100, 0);

        this.services = services;
        // The flag is read once here, so a setting change takes effect only for a new instance.
        this.isPrioritizationEnabled = this.services.getVMPrioritizationUtils().isVMPrioritizationEnabled();
        this.unPrioritizedDuration = unPrioritizedDuration;

        if (isPrioritizationEnabled) {
            // The VM list is fetched once and reused for every priority and every run, so VMs
            // started later are not included.
            vmList = this.services.getHyperVUtils().getPrioritizationVMs();
            if (vmList.isEmpty()) {
                logger.info("HyperVMigrationPriorityGroup() - No running VMs were found");
            }
            else {
                logger.info("HyperVMigrationPriorityGroup() - Found {} running VMs", vmList.size());
            }
        }
        else {
            // Without prioritization the VMs are never filtered, so an empty list is enough.
            vmList = Collections.emptyList();
        }

        this.durations = this.services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);
    }

    public void run() {
        String psCommandArguments;
        logger.debug("run() - start");

        // Resets the tallies so a reused instance reports only this run's results.
        errorStatusCount.replaceAll((k, v) -> 0);

        if (isPrioritizationEnabled) {
            List<VMPriority> priorities = services.getVMPrioritizationUtils().getPriorities();
            // The iterator starts past the last element and walks backwards, so the last priority
            // in the list is migrated first.
            ListIterator<VMPriority> iterator = priorities.listIterator(priorities.size());


            while (iterator.hasPrevious()) {
                VMPriority priority = iterator.previous();
                logger.info("run() - running live migration for priority group: {}", priority);

                int duration = getDurationForPriority(priority);

                // A zero duration skips the group entirely: no script runs, no wait happens and no
                // code is tallied.
                if (duration == 0) {
                    logger.info("run() - duration is 0, no VM migration for priority: {}", priority);
                    continue;
                }

                psCommandArguments = generatePSScriptArgs(priority);
                runMigration(duration, psCommandArguments, priority.toString());
            }
        }
        else {
            logger.info("run() - VMPrioritization not enabled - migrating all VMs");
            psCommandArguments = generatePSScriptArgs(null);

            // Runs the script once with the constructor's duration and no VM filter.
            runMigration(unPrioritizedDuration, psCommandArguments, "unPrioritized");
        }

        logVMMigrationEvents();

    }

    private void runMigration(final int duration, final String psCommandArguments,
                              final String priorityGroupName) {
        // Started before the script so the group's total time is about duration seconds. Example:
        // a 60 s group whose script returns after 20 s then waits about 40 s more.
        CountdownTimer countdownTimer = new CountdownTimer(duration, TimeUnit.SECONDS);

        // Skip migration process if there are no VMs matching the priority group.
        if (isPrioritizationEnabled && StringUtils.isBlank(psCommandArguments)) {
            logger.debug("run() - no VMs to migrate for priority group: {}", priorityGroupName);
            incrementErrorStatusCount(117);
            logger.info("run() - waiting for the rest of the duration to elapse");
            countdownTimer.sleep();
            return;
        }

        // supplyAsync runs the script on the common fork-join pool, so the wait below can be
        // bounded with get.
        CompletableFuture<Integer> liveMigrationFuture = CompletableFuture.supplyAsync(() -> {
            logger.debug("run() - calling migration script {} with args {} for priority group {}",
                    SCRIPT_NAME, psCommandArguments, priorityGroupName);
            return services.getHyperVUtils() .executeScript(SCRIPT_NAME, psCommandArguments, duration);
        });

        try {
            // Waits up to duration plus 2 s; for example, a 30 s group waits up to 32 s. Codes
            // outside the known set are logged and dropped by incrementErrorStatusCount.
            Integer retCode =
                    liveMigrationFuture.get(duration + ADDITIONAL_WAIT_TIME, TimeUnit.SECONDS);
            logger.debug("run() - migration script returned code: {}", retCode);
            incrementErrorStatusCount(retCode);
        }
        catch (TimeoutException timeoutException) {
            logger.error("run() - timed out while migrating the Hyper-V VMs: {}",
                    timeoutException);
            // A timeout is tallied under code 100; the future is not cancelled.
            incrementErrorStatusCount(100);
        }
        catch (InterruptedException | ExecutionException exception) {
            // An interrupt or a script exception is only logged, with no code tallied, so it
            // raises no event by itself.
            logger.error("run() - failed to execute the Hyper-V migration script: {}", exception);
        }

        logger.info("run() - waiting for the rest of the duration to elapse");
        countdownTimer.sleep();
        logger.info("run() - migration completed for priority group: {}", priorityGroupName);
    }

    private int getDurationForPriority(final VMPriority priority) {
        if (!isPrioritizationEnabled) {
            // This return also covers the null priority that generatePSScriptArgs passes when
            // prioritization is off.
            return unPrioritizedDuration;
        }

        return durations.getDuration(priority);
    }

    private String generatePSScriptArgs(final VMPriority priority) {
        StringBuilder psCommandArguments = new StringBuilder();
        // Example: duration 120 and VMs A and B give " -duration 120 -VMNames \"A,B\"", with the
        // quotes written as backslash-escaped.
        psCommandArguments.append(" ").append(SCRIPT_ARG_DURATION).append(" ")
                .append(getDurationForPriority(priority));

        // If VM Prioritization is not enabled, no need to filter the VMs
        if (!isPrioritizationEnabled) {
            return psCommandArguments.toString();
        }

        /*
        * The PS command expects arguments in the following format:
        *
        * <script.ps1> -duration <duration_seconds>
        *              -VMNames \"VM1,VM2,VM3...\"
        */

        List<String> vms = services.getHyperVUtils().filterVMsByPriority(vmList, priority);
        if (!vms.isEmpty()) {
            psCommandArguments.append(" ").append(SCRIPT_ARG_VM_NAMES).append(" ")
                    .append("\\\"").append(String.join(",", vms)).append("\\\"");
        }
        else {
            // Clearing the builder makes the empty string that tells runMigration there is nothing
            // to migrate.
            psCommandArguments.setLength(0);
        }

        return psCommandArguments.toString();
    }

    private void logVMMigrationEvents() {

        // Each code seen at least once yields exactly one event, however many times it was
        // counted.
        errorStatusCount.entrySet().stream().filter(entry -> entry.getValue() > 0)
                .forEach(entry -> logApplicationEvent(errorCodeToEventCodeMap.get(entry.getKey())));

        // Event 108 is logged only when no code was tallied at all, including when every returned
        // code was outside the known set.
        if (errorStatusCount.values().stream().mapToInt(Integer::intValue).sum() == 0) {
            logApplicationEvent(108);
        }
    }

    private void logApplicationEvent(final Integer eventCode) {
        String eventDetails = null;

        try {
            VirtualizationFeaturesFormatter vmMigrationFormatter =
                    new VirtualizationFeaturesFormatter(eventCode);
            eventDetails = vmMigrationFormatter.format(null);
            services.getConfigurationManager().getApplicationErrorHandler().put(eventDetails);
        }
        catch (FormatterException | UnsupportedLocaleException exception) {
            logger.debug("unable to log event");
        }
    }

    private void incrementErrorStatusCount(final Integer statusCode) {

        // Unknown codes are rejected so the key set stays fixed and every counted code has an
        // event mapping.
        if (!errorStatusCount.containsKey(statusCode)) {
            logger.error("incrementErrorStatusCount() - unknown status code: {}", statusCode);
            return;
        }

        errorStatusCount.compute(statusCode, (k, v) -> v + 1);
    }
}
