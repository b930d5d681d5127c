package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.TimedSetResult;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;

import org.apache.log4j.Logger;

/**
 * One-shot client that waits for the first update from the engine and turns it into a device
 * identity, then stops its own loop.
 */
public class MicroLinkSlaveDetectClient extends MicroLinkSlaveClient
{
    //********************* static constants **********************************
    private static final long kTimeAllottedToDetectDevice = 60000;

    //********************* static variables **********************************
    private static final Logger theLogger = Logger.getLogger(MicroLinkSlaveDetectClient.class);

    /**
     * Always accepts, so the fixed execution counter 0 passed by the constructor never filters
     * updates.
     */
    private static final IMicroLinkSlaveClientRunner kDetectRunner = new IMicroLinkSlaveClientRunner()
                        {
                            public boolean shouldIRun(long executionCounter) { return true; }
                        };
    //********************* instance variables ********************************
    protected MicroLinkDeviceIdentity theDeviceIdentity;
    /**
     * Completed at most once, either by processUpdate or by term when stopped first; detectDevice
     * blocks on it.
     */
    protected TimedSetResult theDetectResult = new TimedSetResult();

    /**
     * Initialized Slave client. Assumes that the startProcessing() method will be called to start thread processing
     * of microlink updates. execution counter is used to tell if we should be processing our microlink data when we
     * get our own thread processing time...subclasses specific which is used
     *
     * @param theCommStateTaskMutex microlink shutdown synchronization object for comm state task...subclass protocol client needs to pass up our updates
     */
    public MicroLinkSlaveDetectClient(Object theCommStateTaskMutex, ICommParameters commParams, IProtocolResourceLoader theProtocolResourceLoader)
    {
        super(0, theCommStateTaskMutex, kDetectRunner, commParams, theProtocolResourceLoader);
    }

    //********************* instance methods *********************************
    public IDeviceIdentity detectDevice()
    {
        // Waits up to 60000 ms (one minute) for a result.
        if (theLogger.isDebugEnabled()) theLogger.debug("Attempting to detect device for " + kTimeAllottedToDetectDevice + " ms");
        try
        {
            // The outcome is read from theDeviceIdentity, not from this return value; a timeout or
            // exception just leaves the identity as it was, usually null.
            theDetectResult.wasSuccessful(kTimeAllottedToDetectDevice);
        }
        catch (Exception e)
        {
            if (theLogger.isDebugEnabled()) theLogger.debug(e.toString());
        }
        if (theLogger.isDebugEnabled()) theLogger.debug("Finished device detection, theDeviceIdentity = " + theDeviceIdentity);

        // Null means detection timed out, was stopped, or the first update did not report comm
        // state 3.
        return theDeviceIdentity;
    }

    @Override
    protected void init()
    {
    }

    @Override
    protected void term()
    {
        // Releases a caller still blocked in detectDevice when the client is stopped before any
        // update arrived.
        if (!theDetectResult.isDone())
        {
            theDetectResult.setSuccessful(false);
        }
    }

    @Override
    protected String getThreadName()
    {
        return "MicroLinkSlaveDetectClient";
    }

    @Override
    protected void processUpdate(IMicrolinkUpdate update)
    {
        // Only the first update counts; later ones are ignored once the result is set.
        if (theActiveFlag && !theDetectResult.isDone())
        {
            // comm state 3 means communication is established
            if (update.getCommState() == 3)
            {
                String serialNumber = update.getSerialNumber();
                String modelName = update.getModelName();
                if (theLogger.isDebugEnabled())
                {
                    theLogger.debug(String.format("Device detected, SN: %s, Model: %s", serialNumber, modelName));
                }
                theDeviceIdentity = new MicroLinkDeviceIdentity(theCommParameters, serialNumber, modelName);
            }
            else
            {
                if (theLogger.isDebugEnabled())
                {
                    theLogger.debug(String.format("Device detection failed, retrying"));
                }
                theDeviceIdentity = null;
            }
            // Set to true even on the failure path; callers tell success from failure by a null
            // identity.
            theDetectResult.setSuccessful(true);
        }
        // Clearing the flag ends the run loop after the first update, so the thread then calls
        // stopProcessing on itself.
        theActiveFlag = false;
    }
}
