package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.device.Copyright;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.m11.ds.powersource.device.SmartMode;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision;
import com.meldevo.util.OEMDebug.OEMDebug;

// Device detector thread is cyclically started to check whether a device was connected.
// If the PowerSource component type is SimpleSignaling, it create Data Objects after one
// detection cycle.
// If the PowerSource component type is Smart Signaling, after detection and verification
// cycle successfully, creating Data Objects take place.


public class DeviceDetector implements IDeviceDetector, IPowerSourceThreadable
{
    /**
     * Period handed to PowerSourceThread in start(), in the same argument slot DataObjectRunner
     * uses for its update interval; a failed cycle waits this long before the next attempt.
     */
    private static final int kRetryDelay  = 4000;

    private static final String kThreadName
        = "Data Object Runner Thread";

    /**
     * Collaborators are assigned once in the constructor; only theDeviceTranslator can be replaced
     * later, through createSignalTypeDataObjects.
     */
    private IDataObjectCreator theDataObjectCreator;
    private IDeviceTranslator  theDeviceTranslator;
    private IStateMonitor      theStateMonitor;
    private IConfiguration     theConfiguration;

    /**
     * Non-null only between start() and stop(); every step of a cycle checks it is still non-null
     * and not interrupted before going on.
     */
    private PowerSourceThread theThread = null;

    //Data Objects for smart signaling device verification
    private IDataObject theSmartModeDataObject;
    /**
     * Built by createSignalTypeDataObjects against the current translator, and set to null when
     * that translator is not a DeviceTranslator.
     */
    private IDataObject theCopyrightDataObject;
    private IDataObject theDecimalFWRevDataObject;
    private IDataObject theOldFWRevDataObject;
    private IDataObject theEnvFWRevDataObject;

    /**
     * Creates a Device Detector Instance
     *
     * @param aDataObjectCreator - a data object creator instance
     * @param aDeviceTranslator  - a device translator instance
     * @param aMonitor           - a state monitor instance
     * @param aConfiguration     - a configuration instance
     */
    public DeviceDetector(IDataObjectCreator aDataObjectCreator,
                          IDeviceTranslator aDeviceTranslator,
                          IStateMonitor     aMonitor,
                          IConfiguration    aConfiguration)
    {

        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        theDataObjectCreator = aDataObjectCreator;
        theDeviceTranslator  = aDeviceTranslator;
        theStateMonitor      = aMonitor;
        // Must be assigned before the call below, which is passed null and so keeps this
        // translator and builds the verification objects from it.
        theConfiguration     = aConfiguration;

        // create smart or simple signal handling data objects
        createSignalTypeDataObjects(null);

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * Start device detector thread. If this is already running, stop thread and restart.
     */
    public void start()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // A running thread is interrupted and dropped first, so there is at most one detector
        // thread from this instance.
        if (theThread != null)
        {
             stop();
        }

        if (OEMDebug.OEM)
        {
            OEMDebug.log("start");
        }

        // A new thread is made on every start; the interrupted one is not reused.
        theThread =
           new PowerSourceThread(this, kRetryDelay, kThreadName);
           theThread.start();

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }  // end of start


    /**
     * Stop the device detector thread.
     */
    public synchronized void stop()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // Calling this when nothing runs is harmless; the branch is skipped and nothing is logged.
        if (theThread != null)
        {
            theThread.interrupt();
            // Clearing the reference is what makes the later theThread checks in an ongoing cycle
            // and in deviceNotResponding fail, so the cycle returns without reporting anything
            // more.
            theThread = null;
            if (OEMDebug.OEM)
            {
                OEMDebug.log("stop");
            }
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }  // end of stop


    /**
     * This method is a synchronized wrapper around processThreadEntry, so a detection cycle
     * does not run concurrently with stop.
     */
    public void threadEntry()
    {
        // stop() is synchronized on this same object, so a stop from another thread waits until
        // the current cycle has finished; the stop() calls made from inside the cycle re-enter the
        // lock they already hold.
        synchronized (this)
        {
            processThreadEntry();
        }
    }

    private void processThreadEntry()
    {
        // theThread may be null here if stop() ran between ticks, so it is checked before use.
        if (theThread != null && theThread.isInterrupted() && OEMDebug.OEM)
        {
            OEMDebug.log("isInterrupted");
        }

        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // The whole cycle is skipped once the thread is stopped or interrupted; a tick that
        // arrives after stop() does nothing but debug logging.
        if (theThread != null && !theThread.isInterrupted())
        {
            // Open device if it is closed
            if (!theDeviceTranslator.isDeviceOpen())
            {
                // A closed device is closed again and then reopened; any exception from either
                // call is only logged, and the isDeviceOpen test below decides the outcome.
                try
                {
                    theDeviceTranslator.closeDevice();
                    theDeviceTranslator.openDevice();
                }
                catch (Exception ex)
                {
                    // Log exception
                    if (M11Debug.Critical)
                    {
                        M11Debug.log(ex);
                    }
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log(ex);
                    }
                }

                // Checked again after the open attempt, which may take a while, so a thread that
                // was cleared or interrupted meanwhile ends the cycle without sending a
                // notification.
                if (theThread == null || theThread.isInterrupted())
                {
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    return;
                }

                // Still closed after the reopen: report 2 (not connected) and keep the thread
                // running so the next tick retries the open.
                if (!theDeviceTranslator.isDeviceOpen())
                {
                    //If we can't open a port, return and we will retry later.
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Device is not open");
                    }
                    theStateMonitor.dataChangeNotify(DetectDevice.kOid,
                                        new Integer(2)); // 2 means the device is not connected
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    return;
                }

                if (M11Debug.Invocations)
                {
                    M11Debug.exit(this);
                }
            }

            // Reached both when the device was already open and after a successful reopen; returns
            // without logging if the thread has gone.
            if (theThread == null || theThread.isInterrupted())
            {
                return;
            }


            // Create Simple Signaling Data Objects or continue with
            // device communication
            if (theDeviceTranslator instanceof SimpleSignalingDeviceTranslator)
            {
                // For a simple signaling translator, an open port counts as detection; there is no
                // handshake, and data objects are created straight away.
                theDataObjectCreator.createSimpleSignalingDataObjects();
                theStateMonitor.dataChangeNotify(DetectDevice.kOid,
                                        new Integer(1)); // 1 means we are connected
                // Detection is finished, so the thread is stopped; nothing restarts it until
                // start() is called again.
                stop();
                if (M11Debug.Invocations)
                {
                    M11Debug.exit(this);
                }
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Device detected - simple");
                }
                return;
            }
            else
            {
                // These default to empty strings, so a revision that cannot be read is passed on
                // as "" rather than null.
                String theLegacyFWRev    = "";
                String theDecimalFWRev   = "";
                String theEnvironmentFWRev = "";

                if (theThread == null || theThread.isInterrupted())
                {
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("interrupted. exit");
                    }
                    return;
                }

                // Now we try to communicate and identify the device.
                // Setting smart mode for the device
                try
                {
                    SetResult theResult = new SetResult();
                    // Writing SmartMode.kOid with an empty value is the first handshake step;
                    // failure is judged from theResult, not only from exceptions.
                    theSmartModeDataObject.setData(SmartMode.kOid, "", theResult);
                    if (!theResult.wasSuccessful())
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Smart Mode Error");
                        }
                        deviceNotResponding();
                        if (M11Debug.Invocations)
                        {
                            M11Debug.exit(this);
                        }
                        return;
                    }
                    

                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Smart Mode OK");
                    }
                }
                catch (Exception ex)
                {
                    // Can not set device to smart mode, try
                    // again later
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Error: " + ex.toString());
                    }
                    if (M11Debug.Development)
                    {
                        M11Debug.log("DD: Smart Mode Error Exception");
                    }
                    // This catch also covers a cycle run with verification objects that
                    // createSignalTypeDataObjects left null, since the setData call then throws;
                    // the device is reported as not connected and retried.
                    deviceNotResponding();
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }

                    return;
                }


                if (theThread == null || theThread.isInterrupted())
                {
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("interrupted. exit");
                    }
                    return;
                }


                // Get Copyright
                // 1==valid communication
                try
                {
                    // Read uncached so the value comes from the device now and not from an earlier
                    // reply; a reported error ends the cycle as not responding.
                    GetResult theResult = theCopyrightDataObject.getNonCachedData(Copyright.kOid);
                    if (theResult.hasError())
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Copyright Error 1");
                        }
                        deviceNotResponding();
                        if (M11Debug.Invocations)
                        {
                            M11Debug.exit(this);
                        }
                        return;
                    }
                    else
                    {
                        // The value must be an Integer equal to 1; a different number fails
                        // detection, and a value of another type throws ClassCastException, which
                        // the catch below reports the same way.
                        int readValue1 = ((Integer)theResult.getValue()).intValue();
                        if (readValue1 != 1)
                        {
                            if (OEMDebug.OEM)
                            {
                                OEMDebug.log("DD:Copyright Error");
                            }
                            deviceNotResponding();
                            if (M11Debug.Invocations)
                            {
                                M11Debug.exit(this);
                            }
                            return;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Can not read copyright, try
                    // again later
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log(ex);
                    }
                    if (M11Debug.Development)
                    {
                        M11Debug.log("DD:Copyright Error Exception");
                    }
                    deviceNotResponding();
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    return;
                }

                if (theThread == null || theThread.isInterrupted())
                {
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("interrupted. exit");
                    }
                    return;
                }


                // Get Legacy Firmware Revision
                try
                {
                    // The legacy revision is required: an error or an exception ends the cycle,
                    // and the UPS data objects are never created without it.
                    GetResult theResult = theOldFWRevDataObject.getNonCachedData(LegacyFirmwareRevision.kOid);
                    if (theResult.hasError())
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("DD: Legacy Firmware Revision Error");
                        }
                        deviceNotResponding();
                        if (M11Debug.Invocations)
                        {
                            M11Debug.exit(this);
                        }
                        return;
                    }
                    else
                    {
                        theLegacyFWRev = (String)theResult.getValue();
                    }
                }
                catch (Exception ex)
                {
                    // Can not read legacy firmware revision, try
                    // again later
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log(ex);
                    }
                    if (M11Debug.Development)
                    {
                        M11Debug.log("DD: Legacy Firmware Revision Error Exception");
                    }
                    deviceNotResponding();
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    return;
                }

                if (theThread == null || theThread.isInterrupted())
                {
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("interrupted. exit");
                    }
                    return;
                }


                // Get Decimal Firmware Revision - ignore error, for now
                try
                {
                    // Optional: an error or an exception only logs, and theDecimalFWRev stays ""
                    // for createUPSDataObjects.
                    GetResult theResult = theDecimalFWRevDataObject.getNonCachedData(DecimalFirmwareRevision.kOid);
                    if (theResult.hasError())
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("No dec fw");
                        }

                    }
                    else
                    {
                        theDecimalFWRev = (String)theResult.getValue();
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("FWRev :"+theDecimalFWRev);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Can not read firmware revison, create UPS Data Objects without revision
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log(ex);
                    }
                }


                if (theThread == null || theThread.isInterrupted())
                {
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("interrupted. exit");
                    }
                    return;
                }


                // Get Environment Firmware Revision - ignore error, for now
                try
                {
                    // Optional as well: a failure leaves theEnvironmentFWRev as "", and the check
                    // after UPS creation then skips the accessory data objects.
                    GetResult theResult = theEnvFWRevDataObject.getNonCachedData(EnvironmentFirmwareRevision.kOid);
                    if (theResult.hasError())
                    {
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("No env fw");
                        }

                    }
                    else
                    {
                        theEnvironmentFWRev = (String)theResult.getValue();
                        if (OEMDebug.OEM)
                        {
                            OEMDebug.log("Env FWRev :"+theEnvironmentFWRev);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Can not read firmware revision, create Device Data Objects without revision
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log(ex);
                    }
                }


                // Only the legacy and decimal revisions go to the creator here; a false return is
                // treated like a device that does not respond, and the whole handshake repeats on
                // the next tick.
                if (!theDataObjectCreator.createUPSDataObjects(theLegacyFWRev, theDecimalFWRev))
                {
                    // Can not create Data Objects, try
                    // again later
                    if (OEMDebug.OEM)
                    {
                        OEMDebug.log("Could not create UPS Data Objects");
                    }
                    deviceNotResponding();
                    if (M11Debug.Invocations)
                    {
                        M11Debug.exit(this);
                    }

                    return;
                }

                // Accessory data objects are created only when an environment revision was
                // actually read; their creation result is not checked.
                if (!theEnvironmentFWRev.equals("")) {
                    theDataObjectCreator.createAccDataObjects(theEnvironmentFWRev);
                }

                // Connected (1) is reported only after the UPS data objects exist and before the
                // thread is stopped.
                theStateMonitor.dataChangeNotify(DetectDevice.kOid,
                                        new Integer(1)); // 1 means we are connected
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Device detected");
                }
                stop();
                if (M11Debug.Invocations)
                {
                    M11Debug.exit(this);
                }
                return;
            }
        }

    }  // end of processThreadEntry



    // Notifies state manager by making call to dataChangeNotify so it can update power source state.
    private void deviceNotResponding()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // Nothing is reported once the thread is stopped or interrupted, so a cycle that is ending
        // does not send 2 after a stop.
        if (theThread != null && !theThread.isInterrupted())
        {
            theStateMonitor.dataChangeNotify(DetectDevice.kOid,
                                    new Integer(2)); // 2 means the device is not connected
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }  // end of deviceNotReponding



    /**
     * createSignalTypeDataObjects - create smart signaling data objects, or clear them
     * when the device translator is not a smart signaling one.
     */
    public void createSignalTypeDataObjects(IDeviceTranslator aDeviceTranslator)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        // A null argument keeps the current translator, which is how the constructor rebuilds the
        // objects for the translator it was given.
        if (aDeviceTranslator != null)
        {
            theDeviceTranslator = aDeviceTranslator;
        }

        // theDeviceTranslator instanceof DeviceTranslator means smart signaling
        if (theDeviceTranslator instanceof DeviceTranslator)
        {
            if (OEMDebug.OEM)
            {
                OEMDebug.log("create smart DOs");
            }
            // All five verification objects are bound to the translator current at this moment, so
            // a new translator is only used by the smart handshake after this method runs again.
            theSmartModeDataObject    = new com.meldevo.m11.components.PowerSource.DataObjects.SmartMode(theStateMonitor, theDeviceTranslator);
            theCopyrightDataObject    = new com.meldevo.m11.components.PowerSource.DataObjects.Copyright(theStateMonitor, theDeviceTranslator);
            theOldFWRevDataObject     = new com.meldevo.m11.components.PowerSource.DataObjects.LegacyFirmwareRevision(theStateMonitor, theDeviceTranslator);
            theDecimalFWRevDataObject = new com.meldevo.m11.components.PowerSource.DataObjects.DecimalFirmwareRevision(theStateMonitor, theDeviceTranslator);
            theEnvFWRevDataObject     = new com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentFirmwareRevision(theStateMonitor, theDeviceTranslator);
        }
        else
        {
            if (OEMDebug.OEM)
            {
                OEMDebug.log("create simple DOs");
            }
            // For any translator that is not a DeviceTranslator the objects are cleared; the smart
            // handshake is then only safe if processThreadEntry takes the
            // SimpleSignalingDeviceTranslator branch.
            theSmartModeDataObject    = null;
            theCopyrightDataObject    = null;
            theOldFWRevDataObject     = null;
            theDecimalFWRevDataObject = null;
            theEnvFWRevDataObject     = null;
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }  // end of createSignalTypeDataObjects

}
