/*
 * Logs a deadlock at error level. It writes one banner line, then for each deadlocked thread a
 * block holding the ThreadInfo summary followed by that thread's current stack frames.
 */
package com.meldevo.pcns.deadlock;

import java.lang.management.ThreadInfo;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeadlockLogHandler implements DeadlockHandler {

    private static final Logger logger = LogManager.getLogger(DeadlockLogHandler.class);

    @Override
    public void handleDeadlock(ThreadInfo[] infos) {
        if (infos != null) {
            logger.error("Deadlock Detected!");

            // This snapshot of the live threads supplies the Thread objects, which are matched to
            // ThreadInfo entries by id.
            Map<Thread, StackTraceElement[]> allStackTraces =
                                Thread.getAllStackTraces();

            for (ThreadInfo threadInfo : infos) {
                logDeadlockedThread(allStackTraces, threadInfo);
            }
        }
    }

    private void logDeadlockedThread(Map<Thread, StackTraceElement[]> map, ThreadInfo info) {
        // A null entry, meaning a thread that has already ended, is skipped.
        if (info != null) {
            for (Thread thread: map.keySet()) {
                if (thread.getId() == info.getThreadId()) {
                    StringBuilder builder = new StringBuilder(info.toString().trim() + "\n");
                    // The stack is read again from the live thread rather than taken from the
                    // snapshot, because the passed ThreadInfo holds no frames.
                    for (StackTraceElement ste : thread.getStackTrace()) {
                        builder.append(ste.toString().trim() + "\n");
                    }

                    logger.error(builder.toString());
                }
            }
        }
    }
}
