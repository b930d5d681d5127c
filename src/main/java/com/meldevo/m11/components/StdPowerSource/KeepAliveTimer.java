/*
 * Watchdog thread that calls its client each time 120 seconds pass without a stillRunning call.
 * Each stillRunning interrupts the current sleep, so the wait starts over. It keeps waiting until
 * the synchronizer reaches its stopped state, which is checked only after each wait ends.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;

public class KeepAliveTimer extends Thread
{
    private static final int kPatientIsDeadTimeout = 120 * 1000; // 120 seconds

    private IKeepAliveClient theClient;

    private M11ComponentSynchronizer theSynchronizer;
    /**
     * Constructor
     *
     * @param client
     * @param synch
     */
    public KeepAliveTimer(IKeepAliveClient client, M11ComponentSynchronizer synch)
    {
        theClient = client;
        theSynchronizer = synch;
    }
    /**
     * Method stillRunning
     *
     */
    public void stillRunning()
    {
        // Interrupting restarts the wait; with no call within 120 s, the client is notified.
        this.interrupt();
    }
    /**
     * Method run
     *
     */
    public void run()
    {
        try
        {
            Thread.sleep(kPatientIsDeadTimeout);
            theClient.keepAliveTimerExpired();
        }
        catch (InterruptedException e)
        {
        }
        int i = 1;
        // keeps restarting the timeout until the synchronizer reaches state 1
        while ((theSynchronizer != null) &&
               (theSynchronizer.getState() != M11ComponentSynchronizer.kStoppedState))
        {
            try
            {
                Thread.sleep(kPatientIsDeadTimeout);
                theClient.keepAliveTimerExpired();
            }
            catch (InterruptedException e)
            {
                i++;
            }
        }
    }
}
