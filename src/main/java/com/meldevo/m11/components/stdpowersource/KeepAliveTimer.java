/*
 * Watchdog thread that calls the client's keepAliveTimerExpired whenever a full timeout passes
 * without stillRunning. stillRunning interrupts the current sleep, which restarts the wait. The
 * loop runs until the synchronizer reports the stopped state; with a null synchronizer it ends
 * after the first wait.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;

public class KeepAliveTimer extends Thread {
    /**
     * Static, so setTimeout changes the wait for every instance from its next sleep on; the
     * default 120000 ms is two minutes.
     */
    private static int kPatientIsDeadTimeout = 120000;

    private IKeepAliveClient theClient;
    private M11ComponentSynchronizer theSynchronizer;

    public KeepAliveTimer(IKeepAliveClient aClient,
                          M11ComponentSynchronizer aSynchronizer) {
        super();

        theClient = aClient;
        theSynchronizer = aSynchronizer;
    }

    public void stillRunning() {
        // If the thread is not sleeping at that moment, the interrupt status stays set and the
        // next sleep throws at once, so the reset still takes effect.
        interrupt();
    }

    @Override
    public void run() {
        try {
            // not interrupted for n-seconds or more
            sleep(kPatientIsDeadTimeout);
            theClient.keepAliveTimerExpired();
        } catch (InterruptedException e) {

        }
        // Keep checking until the synchronizer reaches state 1
        while (theSynchronizer != null
                && theSynchronizer.getState() != M11ComponentSynchronizer.kStoppedState) {
            try {
                sleep(kPatientIsDeadTimeout);
                theClient.keepAliveTimerExpired();
            } catch (InterruptedException e) {
                int intVal = 1;
                intVal++;
            }

        }
    }

    public static void setTimeout(int aTimeout) {
        kPatientIsDeadTimeout = aTimeout;
    }
}
