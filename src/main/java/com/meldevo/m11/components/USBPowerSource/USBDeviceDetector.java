/*
 * Polls USB power devices on a background thread until one answers identity queries, then records
 * its URL and hands its data objects to the power source. start() waits for any earlier detector
 * thread to finish, then spawns a new thread. That thread's run() loops through three steps: it
 * reads the stored device URL, enumerates devices with the stored one moved to the front, and
 * probes each device with detectDevice(). A successful probe stores the URL and adds transient
 * data objects, plus environment ones if available; the thread then releases itself and calls
 * deviceDetected(). stop() only sets a flag and interrupts, and the thread notices this between
 * probe steps and exits.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.EnvFWRev;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.FirmwareRevision;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.device.DeviceURL;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.Manufacturer;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class USBDeviceDetector implements Runnable, IDeviceDetector
{
    private IDeviceTranslator theDeviceTranslator;
    private IDataObjectCreator theDataObjectCreator;
    /**
     * Cleared by stop() and reset by start(). The detector thread checks it before each probe
     * step, in the device loop condition and after each polling pass.
     */
    private boolean theContinueFlag = true;

    private IPowerSourceDataSource thePowerSourceDS;
    private IIndependentPowerSource theIPowerSource;
    /**
     * Non-null while a detector thread owns this instance. start() blocks until internalStop()
     * sets it back to null.
     */
    private Thread thisThread;

    /**
     * The three readers are rebuilt on every start() around the shared translator. detectDevice()
     * uses them only to read identity values after pointing the translator at a device.
     */
    private IReadableDataObject theFirmwareRev;

    private IReadableDataObject theManufacturer;

    private IReadableDataObject theEnvFWRev;


    private static final ObjectId kMfgId = Manufacturer.kOid;
    private static final ObjectId kUpsFwId = DecimalFirmwareRevision.kOid;
    private static final ObjectId kDevUrlId = DeviceURL.kOid;
    private static final ObjectId kUsbFwId = USBFirmwareRevision.kOid;
    private static final ObjectId kEnvFwId = EnvironmentFirmwareRevision.kOid;


    public USBDeviceDetector(IDeviceTranslator theDeviceTranslator,
                             IDataObjectCreator theDataObjectCreator)
    {
        this.theDeviceTranslator = theDeviceTranslator;
        this.theDataObjectCreator = theDataObjectCreator;

    } // end of constructor

    /**
     * If interrupted while waiting for a previous thread, this returns without starting anything.
     * The thread is created inside the lock, so a second caller sees thisThread non-null and
     * waits. The remaining fields are set outside the lock but before thisThread.start().
     */
    public void start(IIndependentPowerSource theIPowerSource,
                      IPowerSourceDataSource thePowerSourceDS)
    {
        synchronized (this)
        {
            try
            {
                while (thisThread != null)
                    wait();
            } // end of try
            catch (InterruptedException e)
            {
                return;
            }
            thisThread = new Thread(this, this.getClass().toString());
        }

        this.theIPowerSource = theIPowerSource;
        this.thePowerSourceDS = thePowerSourceDS;
        theContinueFlag = true;

        theFirmwareRev = new FirmwareRevision(theDeviceTranslator);
        theManufacturer = new com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.Manufacturer(
                theDeviceTranslator);
        theEnvFWRev = new EnvFWRev(theDeviceTranslator);


        thisThread.start();

    } // end of start()

    @Override
    public synchronized void stop()
    {
        theContinueFlag = false;
        if (thisThread != null)
            thisThread.interrupt();

    } // end of stop()

    /**
     * Called on the detector thread as it leaves run(). Clearing thisThread and calling
     * notifyAll() lets a start() blocked in wait() proceed.
     */
    private synchronized void internalStop()
    {
        stop();
        thisThread = null;
        // notify the threads waiting on this lock
        notifyAll();

    } // end of internalStop()

    @Override
    public void run()
    {
        if (OEMDebug.OEM)
            OEMDebug.log("enter");

        boolean exitFlag = false;


        while (!exitFlag)
        {

            // Retrieve the previous device url setting
            String url = null;
            try
            {
                // If there is no stored value or the read throws, url stays null, and
                // setupDeviceList keeps plain enumeration order.
                url = (String) thePowerSourceDS.getNonCached(kDevUrlId).getValue();
            } // end of try
            catch (Exception e)
            {
                if (OEMDebug.OEM)
                    OEMDebug.log(e.toString());
            }

            Vector dev_list = setupDeviceList(url);

            boolean devicePresent = false;

            if (dev_list != null)
            {
                for (int i = 0; theContinueFlag && !devicePresent && i < dev_list.size(); i++)
                {
                    IUsbUps ups = (IUsbUps) dev_list.elementAt(i);

                    String tmpurl = "USB://localhost:" + ups.getSerialNumber();
                    devicePresent = detectDevice (tmpurl);
                } // end of for
            } // end of if
            else
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("dev_list null");

            } // end of else

            // Re-checked because stop() may arrive during probing. In that case devicePresent is
            // false, since detectDevice() bails out before storing anything.
            if (theContinueFlag)
            {
                if (devicePresent)
                {
                    if (OEMDebug.OEM)
                        OEMDebug.log("USBPowerSource Dev detect succeeded");

                    // Stop the detector before reporting the detected device
                    internalStop();
                    // internalStop() has already released thisThread, so a start() issued from
                    // deviceDetected() would not block on this thread.
                    theIPowerSource.deviceDetected();
                    exitFlag = true;
                } // end of if
                else
                {
                    try
                    {
                        // An interruption from stop() is swallowed here. The next pass enumerates
                        // again, probes nothing because the loop condition fails, and exits
                        // through the else branch.
                        Thread.sleep(5000);
                    } // end of try
                    catch (Exception e)
                    {

                    } // end of catch
                } // end of else
            } // end of if
            else
            {
                if (OEMDebug.OEM)
                    OEMDebug.log("not requested continue");
                internalStop();
                exitFlag = true;
            } // end of else


        } // end of while

        if (OEMDebug.OEM)
            OEMDebug.log(" exit");
    } // end of run()

    /**
     * Any exception from the manufacturer or firmware reads, or from storing the URL, means not
     * detected. The environment firmware read is optional: if it fails, envFw stays empty and no
     * environment objects are added. Each flag check throws InterruptedException only to reach the
     * shared logging and return path. Data objects are added, and true returned, only if the URL
     * was stored successfully.
     */
    private boolean detectDevice(String url)
    {
        boolean detected = false;

        String usbFW = "";
        String upsFW = "";
        String envFw = "";

        try
        {

            theDeviceTranslator.setDeviceAddress(url);

            // The value is discarded; the read only has to succeed to show the device responds.
            theManufacturer.getNonCachedData(kMfgId).getValue();
            if (!theContinueFlag) // stop was requested
                throw new InterruptedException();
            upsFW = (String) theFirmwareRev.getNonCachedData(kUpsFwId).
                    getValue();
            if (OEMDebug.OEM)
                OEMDebug.log("FW :" + upsFW);
            if (!theContinueFlag) // stop was requested
                throw new InterruptedException();
            // Both firmware strings come from the same reader object but under different ids, and
            // both are passed to createTransientDataObjects().
            usbFW = (String) theFirmwareRev.getNonCachedData(kUsbFwId).
                    getValue();
            if (OEMDebug.OEM)
                OEMDebug.log("USB FW :" + usbFW);
            if (!theContinueFlag) // stop was requested
                throw new InterruptedException();
            try
            {
                envFw = (String) theEnvFWRev.getNonCachedData(kEnvFwId).
                        getValue();
                if (OEMDebug.OEM)
                    OEMDebug.log("ENV FW:" + envFw);

            } // end of try
            catch (Exception e)
            {

            } // end of catch



            if (!theContinueFlag) // stop was requested
                throw new InterruptedException();
            if (thePowerSourceDS.set(kDevUrlId,
                                     url).wasSuccessful())
            {
                theIPowerSource.addDataObjects(theDataObjectCreator.
                                               createTransientDataObjects(
                        thePowerSourceDS, usbFW, upsFW));

                if (!envFw.equals(""))
                {
                    theIPowerSource.addDataObjects(theDataObjectCreator.
                            createEnvironmentDataObjects(
                                    thePowerSourceDS, envFw));
                } // end of if

                detected = true;

            } // end of if

        } // end of try
        catch (InterruptedException e)
        {

            if (OEMDebug.OEM)
                OEMDebug.log("InterruptedException :" + e.toString());
        } // end of catch
        catch (Exception e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log("Exception :" + e.toString());
        } // end of catch

        if (OEMDebug.OEM)
            OEMDebug.log("return " + detected);

        return detected;
    } // end of detectDevice()

    /**
     * Resets the translator and takes its device list. If the stored URL yields a USB id equal to
     * a device's serial number, that device moves to index 0 and the others keep their order. For
     * example, [A, B, C] with stored id B becomes [B, A, C]. A null list is returned as is.
     */
    private Vector setupDeviceList(String url)
    {
        if (OEMDebug.OEM)
            OEMDebug.log(url);
        Vector list;

        theDeviceTranslator.reset();

        list = theDeviceTranslator.enumerateDevices();

        String id = null;

        // A device reference was stored before; get its USB id
        // so that device is tried first
        if (url != null)
        {
            id = com.meldevo.m11.components.USBPowerSource.DataObjects.config.DeviceURL.getUSBId(url);
        } // end of if

        if (id != null && list != null)
        {

            IUsbUps ups = null;

            for (int i = 0; i < list.size(); i++)
            {
                ups = (IUsbUps) list.elementAt(i);

                if (id.equals(ups.getSerialNumber()))
                {
                    // Removing and then inserting at 0 shifts the earlier entries down by one. The
                    // break stops the loop from reaching the moved element again.
                    list.removeElementAt(i);
                    list.insertElementAt(ups, 0);
                    break;

                } // end of if

            } // end of for
        } // end of if

        return list;
    } // end of setupDeviceList()






} // end of class USBDeviceDetector
