/*
 * Posts a checkSmartEventStatus event to the given consumer every 30 seconds until its thread is
 * interrupted during the sleep.
 */
package com.meldevo.m11.components.SmartEventHandler;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.ds.events.internalEvents.checkSmartEventStatus;

public class SmartEventTimer implements Runnable {

    private static final int kDelay = 30000;
    private boolean theExitFlag;
    private IEventConsumer theEventBus;

    public SmartEventTimer(IEventConsumer a_eventBus) {
        theEventBus = a_eventBus;
    }

    public void run() {
        // The flag is set only in the catch below, so nothing else ends the loop.
        while (!theExitFlag) {
            try {
                Thread.sleep(kDelay);
                theEventBus.update(new Event(checkSmartEventStatus.kOid));
            } catch (InterruptedException e) {
                // Interrupted by the owner's stop(); leave the loop so the thread exits.
                theExitFlag = true;
            }
        }
    }
}
