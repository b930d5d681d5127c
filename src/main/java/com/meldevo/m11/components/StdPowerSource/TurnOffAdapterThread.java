/*
 * Runs on its own thread to request an adapter access token from the secure transport's control
 * set, waiting a randomized time before each attempt. When the CI item reports access granted, the
 * set's CS item is passed to the access consumer through tokenGranted. The power source component
 * is checked before and after every wait, so a turn-off that is already pending ends the polling
 * without a request. A finished flag is set on exit, and isFinished reports it to callers.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.debug.DEBUG;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Polls the adapter for an access token until it is granted, kMaxRetries + 1 attempts are made, or
 * the power source is found to be turning off already.
 */
public class TurnOffAdapterThread extends Thread
{
    /**
     * Only this CI value ends the loop as a grant; any other string, including one left over from
     * an earlier attempt, leads to another try.
     */
    private static final String kAccessGranted = "0";

    /**
     * Together with kWaitForAccessRange, this gives a wait of 4, 5 or 6 whole seconds, because the
     * cast truncates Math.random() * 3 to 0, 1 or 2. For example, a random of 0.9 gives (4 + 2) *
     * 1000 = 6000 ms. The value is chosen once per thread and reused for every attempt.
     */
    private static final int kWaitForAccessBase = 4;

    private static final int kWaitForAccessRange = 3;

    private static final int kMaxRetries = 2;

    private static final int kMillisecsPerSec = 1000;

    private static final String kIpSeparator = ".";

    private IAdapterAccessConsumer theAdapterAccessConsumer;

    private SecureHttpTransportAdapter theDataSource;

    private boolean theFinished = false;

    private PowerSourceComponent thePowerSourceComponent;

    private int theWaitTime = 0;

    TurnOffAdapterThread(SecureHttpTransportAdapter dataSource,
                         IAdapterAccessConsumer adapterAccessConsumer,
                         PowerSourceComponent thePowerSourceComponent)
    {
        theDataSource = dataSource;
        theAdapterAccessConsumer = adapterAccessConsumer;
        this.thePowerSourceComponent = thePowerSourceComponent;

        // Sleep is passed to Thread.sleep in milliseconds, so the wait in seconds is converted.
        theWaitTime = (kWaitForAccessBase + (int) (Math.random() * kWaitForAccessRange))
            * kMillisecsPerSec;

    }

    /**
     * The component is asked on each call, so a turn-off that begins during a sleep is seen at the
     * next check.
     */
    private boolean isPowerSourceTurningOff()
    {
        return thePowerSourceComponent.isTurnOffPending();
    }

    public void run()
    {
        String ci = new String();
        int retryCount = 0;
        Hashtable controlItems = null;

        // The tag combines the host address with a random number and prefixes every trace line of
        // this run, so lines from separate runs can be told apart.
        int randomizer = (int) (Math.random() * 1000);
        InetAddress upsHost = thePowerSourceComponent.getNMCAddress();
        String tag = new StringBuffer(upsHost.toString()).append("|")
            .append(Integer.toString(randomizer)).toString();

        DEBUG.Trace(new StringBuffer(tag).append(" Turn off thread started (")
            .append(Integer.toString(theWaitTime)).append(")").toString());

        try
        {
            // A null ci from the control set throws NullPointerException on the next test. The
            // outer catch ends the thread with a log.
            while (!ci.equals(kAccessGranted) && (retryCount <= kMaxRetries)
                   && !isPowerSourceTurningOff())
            {
                try
                {
                    Thread.sleep(theWaitTime);
                }
                catch (InterruptedException e)
                {
                }

                // Checked again after the sleep because the wait lasts several seconds. If a
                // turn-off has started, no request is sent, but the attempt still counts.
                if (!isPowerSourceTurningOff())
                {
                    DEBUG.Trace(new StringBuffer(tag).append(" Power source is not yet turning off")
                        .toString());
                    try
                    {
                        /* Get an access token */

                        controlItems = theDataSource.getControlSet();

                        DEBUG.Trace(new StringBuffer(tag).append(" Got control set").toString());

                        // If getControlSet throws, ci keeps its previous value and controlItems
                        // keeps the previous set.
                        ci = (String) controlItems.get("CI");

                        if (ci != null)
                        {
                            DEBUG.Trace(new StringBuffer(tag).append(" Tried to get token (")
                                .append(ci).append(")")
                                .toString());
                        }
                        else
                        {
                            DEBUG.Trace(new StringBuffer(tag).append(" Tried to get token (null)")
                                .toString());
                        }
                    }
                    catch (Exception f)
                    {
                        DEBUG.Trace(new StringBuffer(tag).append(" Exception trying to get token - ")
                            .append(f.toString()).toString());
                    }
                }
                // Counts skipped polls too, so at most 3 iterations run: retryCount 0, 1, 2.
                retryCount += 1;
            }

            // Reached after a grant, after three attempts, or when a turn-off is pending. ci can
            // equal "0" only if it was read from a fetched set, so controlItems is not null here.
            if (ci.equals(kAccessGranted))
            {
                DEBUG.Trace(new StringBuffer(tag).append(" Access granted").toString());
                // CS is passed on as read; if the set has no CS entry, tokenGranted receives null.
                String cs = (String) controlItems.get("CS");
                theAdapterAccessConsumer.tokenGranted(cs);
            }
            else
            {
                DEBUG.Trace(new StringBuffer(tag).append(" Access not granted").toString());
            }
        }
        catch (Exception f)
        {
            DEBUG.Log("Could not get adapter access token");
            DEBUG.Trace(new StringBuffer(tag)
                .append(" Could not get adapter access token")
                .toString());
        }

        // Set on every exit path, including failure, so that isFinished reports completion rather
        // than success.
        theFinished = true;
    }

    /**
     * Callers poll this to learn when run has returned. Whether access was granted is signalled
     * only through tokenGranted.
     */
    public boolean isFinished()
    {
        return theFinished;
    }
}
