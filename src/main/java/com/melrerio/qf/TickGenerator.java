/*
 * Sleeps for the tick rate in milliseconds, then calls tick on each registered service in
 * registration order. registerService, unRegisterService and the tick sweep all hold
 * theLockObject, so a service added or removed during a sweep waits until that sweep ends.
 */
package com.melrerio.qf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TickGenerator implements Runnable {

    private static final Logger theLogger = LogManager.getLogger(TickGenerator.class);

    private List theList;
    private Object theLockObject = new Object();
    private int theTickRate = 0;

    public TickGenerator(int p_tickrate){
        theList = new ArrayList();
        theTickRate = p_tickrate;
    }

    public void registerService(QFJService p_service){
        synchronized (theLockObject) {
            theList.add(p_service);
        }
    }
    public void unRegisterService(QFJService p_service){
        synchronized (theLockObject) {
            theList.remove(p_service);
        }
    }

    @Override
    public void run() {
        QFJService eachService;
        while(true) {
            try {
                // The sleep is outside the lock, so services can register or unregister during the
                // wait; each period is the tick rate plus the time spent in tick calls.
                Thread.sleep(theTickRate);
                synchronized (theLockObject) {
                    for (Iterator iterator = theList.iterator(); iterator.hasNext(); ) {
                        eachService = (QFJService) iterator.next();
                        // registerService adds whatever it is given, including null, so null
                        // entries are skipped here.
                        if (eachService != null) {
                            eachService.tick();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is the only way out of this loop, and it ends the ticking for good.
                theLogger.error(e);
                break;
            }
        }
    }
}
