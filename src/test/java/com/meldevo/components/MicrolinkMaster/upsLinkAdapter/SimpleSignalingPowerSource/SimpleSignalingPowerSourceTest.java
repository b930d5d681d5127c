/*
 * Checks that the simple signaling adapter reports a UPS once it starts communicating, and reports
 * it again after being told the device stopped responding. The factory is given a dynamic proxy,
 * so every UPS call that returns boolean gives false and every other call gives null.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SimpleSignalingPowerSource;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.PowerSource.ISimpleSignalingUPS;
import com.meldevo.m11.components.PowerSource.SimpleSignalingUPSFactory;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The simple signaling adapter finds its UPS (a stand-in whose port opens) and, when the UPS
 * stops responding, detects it again.
 */
class SimpleSignalingPowerSourceTest
{
    @Test
    void aUpsThatStopsRespondingIsDetectedAgain() throws Exception
    {
        SimpleSignalingUPSFactory.INSTANCE.setSimpleSignalingUPS((ISimpleSignalingUPS) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { ISimpleSignalingUPS.class },
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Each detection releases one permit, so each tryAcquire below waits, for at most five
        // seconds, for a separate detection.
        Semaphore detected = new Semaphore(0);
        SimpleSignalingPowerSource source = new SimpleSignalingPowerSource();
        source.startCommunicating(detected::release);
        assertTrue(detected.tryAcquire(5, TimeUnit.SECONDS), "first detection");

        // The preemptive timeout makes a blocking deviceNotResponding fail the test instead of
        // hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), source::deviceNotResponding);
        assertTrue(detected.tryAcquire(5, TimeUnit.SECONDS), "detection after the UPS stopped responding");
        source.stopCommunicating();
    }
}
