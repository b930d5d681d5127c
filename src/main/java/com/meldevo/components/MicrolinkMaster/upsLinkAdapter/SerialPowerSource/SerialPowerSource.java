/*
 * Connects the adapter to a UPS over a serial link. It pairs a SerialUPSCommunicator, which does
 * the device I/O, with a SerialUPSDetector that is started against this object and calls back
 * deviceDetected or deviceNotResponding. On detection the shared FQUIDToSerialConverter table is
 * rebuilt and the master listener is told; when the device stops responding, it is closed and
 * detection starts again. Queries, writes, series detection and the supported-commands refresh
 * take the communicator's device lock around the I/O and release it in finally. stopCommunicating
 * tears everything down once and sets both fields to null.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import com.meldevo.components.MicrolinkMaster.IDeviceListener;
import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the harness code responsible for connecting to the device,
 * writing data to it and retrieving the responses.
 *
 * The device detection thread and the UPSCommunication device, in two separate
 * classes will be intertwined.
 *
 * The actual translation of the commands is done inside the FQUIDToSerialConverter.
 * This class locks the device around each access.
 */
public class SerialPowerSource implements IAdapterPowerSource {

    private static final Logger logger = LogManager.getLogger(SerialPowerSource.class);

    private static final String kComponentName = "RS232Power Source";
    private static final ComponentID kComponentId = new ComponentID("RS232Power Source");

    /**
     * Identifies the debug group for adapter.
     */
    public static final String kDebugGroupId = "RS232PowerSource";

    /**
     * This object is responsible for sending and receiving data.
     */
    public SerialUPSCommunicator theDeviceTranslator;

    /**
     * The device dectector detects the device.
     */
    public SerialUPSDetector theDeviceDetector;

    /**
     * Flag to indicate that we are communicating with device.
     */
    private boolean theIsCommunicatingFlag;

    /**
     * The the stopped flag.
     */
    private boolean theStoppedFlag;

    /**
     * The the suspend flag.
     */
    private boolean theSuspendFlag;

    /**
     * Constructs adapter serial power source instance.
     */
    public SerialPowerSource() {
        logger.debug("NEW SerialPowerSource");
        if (M11Debug.Invocations) M11Debug.enter(this);
        // The communicator is created first because the detector is built around it.
        theDeviceTranslator = new SerialUPSCommunicator();
        theDeviceDetector = new SerialUPSDetector(theDeviceTranslator);
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * link to the Master.
     */
    private IDeviceListener theMaster = null;

    /**
     * Start communicating.
     *
     * @param aListener the an device listener
     */
    @Override
    public void startCommunicating(IDeviceListener aListener) {
        // The listener is stored before detection starts, so a detection reported right away can
        // already reach it.
        this.theMaster = aListener;
        logger.debug("=====================startCommunicating");
        if (M11Debug.Invocations) M11Debug.enter(this);

        if (M11Debug.Development) {
            M11Debug.log("RS232Power Source IPS startcomm called, starting dev detect");
        }

        // After stopCommunicating the detector is null, so this call starts nothing and the source
        // cannot be restarted.
        if (theDeviceDetector != null) {
            theDeviceDetector.start(this);
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Stop communicating.
     */
    @Override
    public void stopCommunicating() {
        logger.debug("stopCommunicating");
        if (M11Debug.Invocations) M11Debug.enter(this);

        // theStoppedFlag is set once and never cleared in this class, so a second call does
        // nothing.
        if (theStoppedFlag == false) {
            theStoppedFlag = true;

            if (M11Debug.Development) {
                M11Debug.log("RS232Power Source IPS stop comm called, stopping dev detect");
            }

            if (theDeviceDetector != null) {
                theDeviceDetector.stop();
                theDeviceDetector = null;
            }

            if (M11Debug.Development) {
                M11Debug.log("RS232Power Source IPS closing device");
            }

            if (theDeviceTranslator != null) {
                // Both close calls run before the reference is dropped.
                theDeviceTranslator.closeDevice();
                theDeviceTranslator.forceDeviceClosed();
                theDeviceTranslator = null;
            }
        }

        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Called when a device has been detected; builds the translation table
     * and notifies the master.
     */
    @Override
    public void deviceDetected() {
        if (M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Development) {
            M11Debug.log("RS232Power Source IPS device detected");
        }
        theIsCommunicatingFlag = true;
        //build the LUT
        try {
            // The shared table is rebuilt on every detection. A failure is only printed, and the
            // master is still notified, even if the table is only partly built.
            FQUIDToSerialConverter.INSTANCE.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (theMaster != null) {
            theMaster.deviceDetected();
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    @Override
    public void deviceNotResponding() {
        logger.debug("deviceNotResponding");
        if (M11Debug.Invocations) M11Debug.enter(this);

        if (M11Debug.Development) {
            M11Debug.log("RS232Power Source IPS device not responding");
        }

        // theIsCommunicatingFlag is set on detection and cleared here, and no code shown reads it.
        if (theIsCommunicatingFlag) {
            theIsCommunicatingFlag = false;
        }

        // The device is closed before detection restarts, and terminate takes this same path;
        // unlike stopCommunicating, this line has no null check.
        theDeviceTranslator.closeDevice();

        if (theDeviceDetector != null) {
            theDeviceDetector.start(this);
        }

        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    @Override
    public IMicroLinkDataType queryDevice(String aFqid)
            throws DeviceClosedException, DeviceLockException, InvalidValueException,
            InvalidObjectIdException, CommunicationException, UnsupportedUsageException {
        IMicroLinkDataType smartValue = null;
        try {
            theDeviceTranslator.lockDevice();
            // The finally block releases the lock before the result reaches the caller, on this
            // early return too.
            return theDeviceTranslator.queryDevice(aFqid);
        } catch (InterruptException ie) {
            // Failing to get the lock (InterruptException) is logged and gives null instead of an
            // exception; other exceptions reach the caller after the unlock.
            logger.warn("Unable to get lock n device");
        } finally {
            theDeviceTranslator.unlockDevice();
        }
        return smartValue;
    }

    @Override
    public void writeToDevice(String aFqid, char[] aValue)
            throws DeviceLockException, DeviceClosedException,
            InvalidValueException, InvalidObjectIdException,
            CommunicationException {
        try {
            theDeviceTranslator.lockDevice();
            theDeviceTranslator.writeToDevice(aFqid, aValue);
        } catch (InterruptException ie) {
            // An InterruptException is logged and the write is skipped without the caller being
            // told.
            logger.warn("Unable to get lock n device");
        } finally {
            theDeviceTranslator.unlockDevice();
        }
    }


    @Override
    public Integer[] queryRange(String aFqid) {
        Integer[] range = null;
        try {
            // Unlike queries and writes, a range lookup takes no device lock.
            range = theDeviceTranslator.queryRange(aFqid);
        } catch (DeviceClosedException dce) {
            // Each failure is only logged or printed and null is returned, so callers must handle
            // a null range.
            logger.error("Error retrieving range for " + aFqid + ": " + dce);
        } catch (DeviceLockException dle) {
            logger.error("Error retrieving range for " + aFqid + ": " + dle);
        } catch (InvalidObjectIdException ioe) {
            ioe.printStackTrace();
        }
        return range;
    }


    /**
     * Gets the series.
     *
     * @return the series
     */
    @Override
    public String getSeries() {
        String aSeries = null;

        String aNewFWRevFqid = "02:04.09.03:10[00].02:4A";
        String aNewFWRev;
        IMicroLinkDataType newFWRev;

        String anOldFWRev;
        IMicroLinkDataType oldFWRev;
        try {
            int aAcFeatures;
            theDeviceTranslator.lockDevice();

            newFWRev = theDeviceTranslator.queryDevice(aNewFWRevFqid);
            // A missing revision ends the method with null, and the finally block still unlocks.
            if (null == newFWRev) {
                return null;
            }
            // new String(byte[]) decodes the bytes with the platform's default charset.
            aNewFWRev = new String(newFWRev.getValueByteArray());

            oldFWRev = theDeviceTranslator.queryDevice("01:01:01");
            if (null == oldFWRev) {
                return null;
            }
            anOldFWRev = new String(oldFWRev.getValueByteArray());

            logger.info("anOldFWRev: " + anOldFWRev + ", aNewFWRev: " + aNewFWRev);

            // Both revision strings go to UPSSupportedCommandsUtil before the feature mask is
            // computed from the same pair.
            UPSSupportedCommandsUtil.setCompatibility(anOldFWRev, aNewFWRev);

            // pick the series from the UPS feature bit mask
            aAcFeatures = new DataObjectCreator().getUPSFeaturesMask(anOldFWRev, aNewFWRev);
            // If none of the bits 0x10, 0x20, 0x100, 0x2000 or 0x400 is set, the nested checks
            // decide; otherwise 0x80 picks Serial3.5-4GXL over Serial3.5-4G. For example, 0x10
            // gives Serial3.5-4G, and 0x8080 reaches the branch below and gives SerialCougar.
            if ((aAcFeatures & 0x10) == 0
                    && (aAcFeatures & 0x20) == 0
                    && (aAcFeatures & 0x100) == 0
                    && (aAcFeatures & 0x2000) == 0
                    && (aAcFeatures & 0x400) == 0) {
                if ((aAcFeatures & 0x8000) != 0) {
                    if ((aAcFeatures & 0x80) != 0) {
                        aSeries = "SerialCougar";
                    } else {
                        aSeries = "SerialMedium";
                    }
                } else if ((aAcFeatures & 0x200) == 0
                        && (aAcFeatures & 0x1000) == 0
                        && (aAcFeatures & 0x10000) == 0) {
                    // Reached only when 0x8000, 0x200, 0x1000 and 0x10000 are also clear. For
                    // example, 0x40 gives SerialOnline, while 0 fails every test and ends at the
                    // logged default Serial3.5-4GXL; a mask like 0x1080 skips this branch and
                    // gives SerialOnlineXL.
                    if ((aAcFeatures & 0x40) != 0) {
                        aSeries = "SerialOnline";
                    } else {
                        if ((aAcFeatures & 0x4000) != 0) {
                            aSeries = "Serial3.5-4G";
                        } else {
                            logger.error("Unknown UPS FW version: " + aNewFWRev + " using defaul");
                            aSeries = "Serial3.5-4GXL";
                        }
                    }
                } else if ((aAcFeatures & 0x80) != 0) {
                    aSeries = "SerialOnlineXL";
                } else {
                    aSeries = "SerialOnline";
                }
            } else if ((aAcFeatures & 0x80) != 0) {
                aSeries = "Serial3.5-4GXL";
            } else {
                aSeries = "Serial3.5-4G";
            }
        } catch (InterruptException e) {
            // An interrupt, or any other exception, leaves the series null, because every
            // assignment comes after the last call that can throw.
            logger.error("We dont retry if we are Interupted");
        } catch (CommunicationException e) {
            // A communication failure closes the device and restarts detection through
            // deviceNotResponding, and the finally block then unlocks.
            deviceNotResponding();
            logger.error("Unable to get Series" + e.getLocalizedMessage());
        } catch (Exception e) {
            logger.error(e);
        } finally {
            // If the field were null, lockDevice would already have thrown a NullPointerException,
            // which is caught above; this check keeps the finally block from throwing a second
            // one.
            if (theDeviceTranslator != null)
                theDeviceTranslator.unlockDevice();
        }
        return aSeries;
    }

    /**
     * Gets the lock.
     *
     * @return the lock
     */
    public Mutex getLock() {
        // Delegates to the communicator, so theDeviceTranslator must be set;
        // FQUIDToSerialConverter.init calls this for the external battery pack translator.
        return theDeviceTranslator.getLock();
    }

    /**
     * Gets the FQUIDs whose translators override the series file.
     *
     * @return the translators overriding series file
     */
    @Override
    public ArrayList<String> getTranslatorsOverridingSeriesFile() {
        // Reads the shared converter list, which is filled by init when a device is detected.
        return FQUIDToSerialConverter.INSTANCE.getTranslatorsOverridingSeriesFile();
    }

    @Override
    public void updateSupportedCommands() {
        logger.debug("Updating supported commands");
        try {
            theDeviceTranslator.lockDevice();
            // The result is discarded; the query is made only for what the translator registered
            // for 01:01:02 does with it.
            theDeviceTranslator.queryDevice("01:01:02");
        } catch (Exception e) {
            // Any exception, not only a lock failure, ends up as this warning.
            logger.warn("Unable to get lock on device");
        } finally {
            theDeviceTranslator.unlockDevice();
        }
    }

    @Override
    public void terminate() {
        // Termination reuses the not-responding path: it closes the device and restarts detection
        // if a detector still exists.
        deviceNotResponding();
    }
}
