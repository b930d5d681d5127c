package com.meldevo.pcns.threadpool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadServiceTest
{
    @Test
    void submittedScheduledAndRepeatedTasksRunOnThePool() throws Exception
    {
        ThreadService pool = new ThreadService();
        CountDownLatch submitted = new CountDownLatch(1);
        CountDownLatch scheduled = new CountDownLatch(1);
        // A count of 3 means the fixed-rate task must run at least three times, so a task that ran
        // only once would fail the test.
        CountDownLatch repeated = new CountDownLatch(3);
        try
        {
            pool.submit(submitted::countDown);
            pool.schedule(scheduled::countDown, 1, TimeUnit.MILLISECONDS);
            pool.scheduleAtFixedRate(repeated::countDown, 0, 10, TimeUnit.MILLISECONDS);

            assertTrue(submitted.await(5, TimeUnit.SECONDS));
            assertTrue(scheduled.await(5, TimeUnit.SECONDS));
            assertTrue(repeated.await(5, TimeUnit.SECONDS));
        }
        finally
        {
            // This sits in finally so the repeating task is stopped even when an assertion fails.
            pool.shutdownNow();
        }
    }
}
