package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.MicroLinkPowerSource.EventQueue;
import com.meldevo.m11.components.MicroLinkPowerSource.GetRequestRunner;
import org.junit.jupiter.api.Test;

/**
 * The MicroLink power source's poll runner and event queue, stopped while suspended (the device
 * was lost and the source stops them): the thread ends, and does not stay to take the polls and
 * events of the next start.
 */
class MicroLinkQueueStopTest
{
    /** Whether the thread of that name, once it waits, has ended 2 s after aStop ran. */
    static boolean endsWhenStopped(String aName, Runnable aStop) throws InterruptedException
    {
        Thread waiting = null;
        // Looks up to 500 times, 10 ms apart (about 5 s), for the named thread.
        for (int i = 0; i < 500 && waiting == null; i++)
        {
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                // Only a waiting thread is taken, so the stop runs while the thread is suspended,
                // which is the case under test.
                if (t.getName().equals(aName) && t.getState() == Thread.State.WAITING) waiting = t;
            }
            Thread.sleep(10);
        }
        assertNotNull(waiting);
        aStop.run();
        waiting.join(2000);
        return !waiting.isAlive();
    }

    @Test
    void pollRunnerStoppedWhileSuspendedEnds() throws Exception
    {
        GetRequestRunner runner = new GetRequestRunner(null, null);
        // Suspended before it starts, so the thread waits from its first run.
        runner.suspend();
        runner.start();
        assertTrue(endsWhenStopped("GetRequestRunner", runner::stop));
    }

    @Test
    void eventQueueStoppedWhileSuspendedEnds() throws Exception
    {
        EventQueue queue = new EventQueue(null);
        queue.suspend();
        queue.start();
        assertTrue(endsWhenStopped("PowerSource EventQ", queue::stop));
    }
}
