/*
 * Checks for deadlocks on a fixed schedule, using one scheduler thread and the platform
 * ThreadMXBean, and reports each one found to the handler given at construction. start schedules
 * the check so that it first runs after one full period. stop shuts the scheduler down for good.
 */
package com.meldevo.pcns.deadlock;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic class to detect deadlocks and report them to the registered
 * DeadlockHandler.
 *
 */
public class DeadlockDetector {

    private static final Logger logger = LogManager.getLogger(DeadlockDetector.class);

    private final long period;
    private final TimeUnit unit;

    private final ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final DeadlockCheckRunnable deadlockCheck;

    public DeadlockDetector(final @NonNull DeadlockHandler deadlockHandler, final long period, final TimeUnit unit) {
        this.period = period;
        this.unit = unit;
        this.deadlockCheck =  new DeadlockCheckRunnable(mbean, deadlockHandler);
    }

    public void start() {
        // scheduleAtFixedRate throws IllegalArgumentException for a period of zero or less, and
        // throws RejectedExecutionException once stop has run. Calling start twice queues two
        // checks on the same thread.
        scheduler.scheduleAtFixedRate(deadlockCheck, period, period, unit);
    }

    public void stop() {
        logger.info("stop() - Request to stop deadlock detection.");
        if (!scheduler.isShutdown()) {
            logger.debug("stop() - Shutdown deadlock detector scheduler.");
            // shutdownNow interrupts a check that is running and drops the pending runs. The
            // scheduler field is final, so this detector cannot be restarted.
            scheduler.shutdownNow();
        }
        logger.debug("stop() - Complete");
    }
}
