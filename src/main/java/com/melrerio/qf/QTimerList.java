/*
 * Counts down every armed timer once per tick and posts its timeout event to its active object
 * when the count reaches zero. addTimer and tick both hold tickLock, so the list is never changed
 * while tick walks it. Timers are only ever added here, never removed, so a disarmed timer stays
 * in the list and is skipped.
 */
package com.melrerio.qf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QTimerList {

    private static final Logger theLogger = LogManager.getLogger(QTimerList.class);

    private List theTimerList;
    /**
     * Guards theTimerList, which is shared by addTimer and tick.
     */
    private Object tickLock = new Object();

    public QTimerList(){
        theTimerList = new ArrayList();
    }

    void tick(){
        synchronized (tickLock) {
            int count = 0;
            QTimer eachTimer;
            for (Iterator iterator = theTimerList.iterator(); iterator.hasNext(); ) {
                eachTimer = (QTimer) iterator.next();
                // Only armed timers are counted and decremented, so count is the position among
                // armed timers, used only in the debug message.
                if (eachTimer.isArmed()) {
                    count++;
                    long counter = eachTimer.getCounter();
                    counter--;
                    eachTimer.setCounter(counter);
                    // A timer armed with counter 3 fires on the third tick; with interval 5 it is
                    // then reloaded to 5 and fires every fifth tick after that.
                    if (counter == 0) {
                        if (theLogger.isDebugEnabled()) {
                            theLogger.debug(count + ") FIRE QTIMER(" + eachTimer.getTimeoutEvent().getSignal() + "):" + eachTimer.getCounter());
                        }
                        // periodic timers are reloaded, one-shot timers are disarmed
                        long interval = eachTimer.getInterval();
                        if (interval > 0) {
                            eachTimer.setCounter(interval);
                        } else {
                            eachTimer.disarm();
                        }
                        // The event is posted after the reload or disarm, so the timer's state is
                        // already settled for the next tick.
                        QAssert.assertTrue(eachTimer.getActiveObject().enqueue(eachTimer.getTimeoutEvent()));
                    } else {
                        if (theLogger.isDebugEnabled()) {
                        }
                    }
                }
            }
        }
    }
    public void addTimer(QTimer p_timer){
        synchronized (tickLock) {
            theTimerList.add(p_timer);
        }
    }

}
