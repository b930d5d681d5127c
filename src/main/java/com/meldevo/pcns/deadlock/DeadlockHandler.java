package com.meldevo.pcns.deadlock;

import java.lang.management.ThreadInfo;

/**
 * Generic interface to define behavior when deadlock is encountered.
 *
 */
public interface DeadlockHandler {

    /**
     * infos may hold null entries for threads that ended between detection and lookup.
     */
    public void handleDeadlock(ThreadInfo[] infos);
}
