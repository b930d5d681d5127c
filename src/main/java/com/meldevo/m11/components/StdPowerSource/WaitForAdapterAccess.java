/*
 * Runs as a thread that waits a random few seconds, asks SecureHttpTransportAdapter for its
 * control set, and repeats until the CI entry equals "0", the attempts run out, or abort is
 * called. Unless aborted, it then calls tokenGranted on the consumer.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.debug.DEBUG;

import java.util.Hashtable;

public class WaitForAdapterAccess extends Thread
{
    private static final String kAccessGranted = "0";

    /**
     * Base and range together give a wait of 4000 to 6999 milliseconds: base 4 plus a random value
     * in [0, 3), times 1000, truncated. For example, a random 0.5 gives 4500.
     */
    private static final int kWaitForAccessBase = 4;

    private static final int kWaitForAccessRange = 3;

    /**
     * retryCount runs from 0 to 2, so at most three attempts are made.
     */
    private static final int kMaxRetries = 2;

    private static final int kMillisecsPerSec = 1000;

    private static final String kIpSeparator = ".";

    private IAdapterAccessConsumer theAdapterAccessConsumer;

    private SecureHttpTransportAdapter theDataSource;

    private int theWaitTime;
    
    /**
     * Checked before and after each sleep; if set before the loop ends, the consumer is not
     * called.
     */
    private boolean theAbortThread;

    WaitForAdapterAccess(SecureHttpTransportAdapter dataSource,
                         IAdapterAccessConsumer adapterAccessConsumer)
    {
        theWaitTime = 0;

        theAbortThread = false;

        theDataSource = dataSource;
        theAdapterAccessConsumer = adapterAccessConsumer;

        /* Calculate the wait time for the access token */

        double waitTime = kWaitForAccessBase;

        waitTime += Math.random() * kWaitForAccessRange;
        waitTime *= kMillisecsPerSec;

        theWaitTime = (int) waitTime;
    }

    public void abort()
    {
        theAbortThread = true;
    }

    public void run()
    {
        // Starts as an empty string so the loop runs at least once.
        String ci = new String();
        int retryCount = 0;
        Hashtable controlItems = null;

        try
        {
            while (  ! ci.equals(kAccessGranted) &&
                     (retryCount <= kMaxRetries) &&
                     ! theAbortThread )
            {
                try
                {
                    // Every attempt, including the first, sleeps the same randomized time before
                    // asking.
                    Thread.sleep(theWaitTime);
                }
                catch (InterruptedException e)
                {
                }

                if (! theAbortThread)
                {
                  /* Get an access token */
                  try
                  {
                    // A failed request is swallowed and still uses up an attempt.
                    controlItems = theDataSource.getControlSet();
                    ci = (String) controlItems.get("CI");
                  }
                  catch (Exception e)
                  {
                  }
                }
                retryCount++;
            }

            // Reached when the token is granted or the retries are exhausted. CS is handed to the
            // consumer only when the token was granted; otherwise null tells it the wait timed out.
            if (! theAbortThread)
            {
                String cs = ci.equals(kAccessGranted) ? (String) controlItems.get("CS") : null;
                theAdapterAccessConsumer.tokenGranted(cs);
            }
        }
        catch (Exception f)
        {
            DEBUG.Log("Could not get adapter access token");
            DEBUG.Trace("Could not get adapter access token");
        }
    }
}
