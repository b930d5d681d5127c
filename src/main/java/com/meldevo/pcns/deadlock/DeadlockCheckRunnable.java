/*
 * Runs one deadlock check. It asks the thread bean for deadlocked threads and, only when some
 * exist, passes their ThreadInfo array to the handler. Each run is independent, so a scheduler can
 * call it repeatedly.
 */
package com.meldevo.pcns.deadlock;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runnable task that checks for deadlock.
 *
 */
public class DeadlockCheckRunnable implements Runnable {

    private static final Logger logger = LogManager.getLogger(DeadlockCheckRunnable.class);
    private ThreadMXBean threadMxBean;
    private DeadlockHandler deadlockHandler;

    public DeadlockCheckRunnable(@NonNull ThreadMXBean threadMxBean, @NonNull DeadlockHandler deadlockHandler) {
        this.threadMxBean = threadMxBean;
        this.deadlockHandler = deadlockHandler;
    }

    @Override
    public void run() {
        logger.debug("Running Deadlock Detection ...");
        // findDeadlockedThreads returns null, not an empty array, when no thread is deadlocked.
        long[] deadlockedIds = threadMxBean.findDeadlockedThreads();
        if (deadlockedIds != null) {
            // Entries for threads that ended after detection come back null, and these ThreadInfo
            // objects carry no stack trace.
            ThreadInfo[] threadInfo = threadMxBean.getThreadInfo(deadlockedIds);
            deadlockHandler.handleDeadlock(threadInfo);
        }
    }
}
