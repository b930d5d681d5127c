package com.valbeza.lang;

import com.valbeza.runtime.OS;

import java.util.Date;
import java.util.Hashtable;

public class TimeSharer {

    static Hashtable lastYieldTimes = new Hashtable();

    static final int MinYieldTime = 50; // in milliseconds

    private TimeSharer() { }

    public static void yield() {
        if (OS.isMac()) {
            // on a mac, only yield if at least MinYieldTime has passed since this thread's last yield
            String threadID = Thread.currentThread().toString();
            Date now = new Date();
            Date lastYield = (Date)lastYieldTimes.get(threadID);

            // A thread with no recorded yield always yields. After a yield at 1000 ms, the next
            // one is allowed only from 1050 ms.
            if (lastYield == null || ((lastYield.getTime() + MinYieldTime) <= now.getTime())) {
                Thread.yield();
                lastYieldTimes.put(threadID, new Date());
            }
        }
        else {
            Thread.yield();
        }
    }
}
