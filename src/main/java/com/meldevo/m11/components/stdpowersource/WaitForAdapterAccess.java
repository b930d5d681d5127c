package com.meldevo.m11.components.stdpowersource;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Waits a random time, then repeatedly requests the adapter's control set
 * and hands it to the adapter access consumer.
 */
public class WaitForAdapterAccess extends Thread
{
    private static final Logger logger      = Logger.getLogger(WaitForAdapterAccess.class);
    private static final String kAccessGranted   = "0";
    /**
     * Each wait is picked at random from 4 up to 7 seconds.
     */
    private static final int    kWaitForAccessBase     = 4;
    private static final int    kWaitForAccessRange    = 3;
    private static final int    kMaxRetries            = 2;
    private static final int    kMillisecsPerSec       = 1000;

    private IAdapterAccessConsumer theAdapterAccessConsumer;
    private SecureHttpTransportAdapter theDataSource;
    private PendingRequest theRequest;
    private int       theWaitTime       = 0;
    /**
     * Written by abort from another thread and read by run without synchronization.
     */
    private boolean   theAbortThread = false;

    /** Create instance for given data source.
     * Amount of time to wait for access is set here (based on the given
     * constants and random values).
     *
     * @param dataSource An instance of the SecureHttpTransportAdapter
     * @param adapterAccessConsumer     Is informed when the control set
     *                                  has been obtained.
     * @param request                   The request handed on with the token.
     */
    WaitForAdapterAccess(SecureHttpTransportAdapter dataSource,
                         IAdapterAccessConsumer adapterAccessConsumer, PendingRequest request)
    {
        theDataSource = dataSource;
        theAdapterAccessConsumer = adapterAccessConsumer;
        theRequest = request;

        // For example, a random value of 0.5 gives (0.5*3+4)*1000 = 5500 ms; the same wait is used
        // for every retry.
        theWaitTime = (int)((Math.random()*kWaitForAccessRange + kWaitForAccessBase)*kMillisecsPerSec);
    }

    /**
     * Sets variable for thread loop - abrupt ending of thread.
     */
    public void abort()
    {
        theAbortThread = true;
    } // abort

    /** Thread.sleep for an amount of time, than checks the adapter at given
     * intervals.  Retries up to two times.  If a control set was obtained, informs the
     * adapter access consumer.
     */
    public void run()
    {
        String ci = "";
        Hashtable controlSet = null;
        int retryCount = 0;

        // At most three attempts (0 to 2); a null CI after a successful request counts as not
        // granted.
        while (! kAccessGranted.equals(ci) &&
               (retryCount <= kMaxRetries) && !theAbortThread)
        {
            try
            {
                Thread.sleep(theWaitTime);
            }
            catch (InterruptedException ignore) {}
            // Checked again after the sleep so that an abort during the wait sends no request.
            if (theAbortThread)
            {
                break;
            }
            try
            {
                controlSet = theDataSource.getControlSet();
                if(theDataSource.addedCertToKeystore())
                    logger.debug("PCNS added NMC SSL certificate to the keystore, to enable secure HTTPS communications \n");
                ci = (String)controlSet.get("CI");
            }
            catch (Exception ex)
            {
                logger.debug("Hiding exception and continuing", ex);
            }
            retryCount++;
        }

        // Hands over the last control set that was received even when CI never became "0"; only an
        // abort or no reply at all stops the hand-over.
        if ((! theAbortThread) && (controlSet != null))
        {
            // Tell the shutdown adapter manager that we got access to the control
            // set adapter.
            String cs = (String)controlSet.get("CS");
            controlSet.clear();
            controlSet = null;
            theAdapterAccessConsumer.tokenGranted(cs, theRequest);
        }
        else
        {
            logger.error("Unable to get control data");
        }
    }
} // WaitForAdapterAccess impl
