package com.meldevo.pcns.deadlock;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.pcns.configservice.configurationmanagers.MemoryConfigurationManager;

import java.lang.management.ThreadInfo;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class DeadlockDetectionTest
{
    @Test
    void twoThreadsHoldingEachOthersLockAreReported() throws Exception
    {
        Object a = new Object();
        Object b = new Object();
        // Each thread takes its first lock, then waits for the other to take its own. Without the
        // latch, one thread could take both locks and no deadlock would form.
        CountDownLatch bothLocked = new CountDownLatch(2);
        Thread t1 = lockBoth("first", a, b, bothLocked);
        // The lock order is the reverse of the first thread's, which closes the cycle.
        Thread t2 = lockBoth("second", b, a, bothLocked);

        CompletableFuture<ThreadInfo[]> reported = new CompletableFuture<>();
        // The detector checks every 100 ms. complete keeps the first report, and later ones are
        // ignored.
        DeadlockDetector detector = new DeadlockDetector(reported::complete, 100, TimeUnit.MILLISECONDS);
        detector.start();
        try
        {
            Set<String> names = Stream.of(reported.get(10, TimeUnit.SECONDS))
                    .map(ThreadInfo::getThreadName).collect(Collectors.toSet());
            assertTrue(names.containsAll(Set.of("first", "second")), names.toString());
        }
        finally
        {
            detector.stop();
        }
    }

    private static Thread lockBoth(String name, Object one, Object two, CountDownLatch bothLocked)
    {
        Thread t = new Thread(() -> {
            synchronized (one)
            {
                bothLocked.countDown();
                try
                {
                    bothLocked.await();
                }
                catch (InterruptedException e)
                {
                    // An interrupt before the cycle forms lets the thread end instead of
                    // deadlocking.
                    return;
                }
                synchronized (two)
                {
                    // never reached
                }
            }
        }, name);
        // The deadlocked threads never end, so as daemons they do not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    void aConfiguredPeriodOfZeroStillLetsTheServiceStart()
    {
        MemoryConfigurationManager config = new MemoryConfigurationManager();
        config.setProperty("Deadlock", "period", 0);
        DeadlockDetectionService service = new DeadlockDetectionService(config);

        // the Spring context starts the service this way
        assertDoesNotThrow(service::afterPropertiesSet);
        service.stop();
    }
}
