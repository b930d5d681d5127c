/*
 * Serves as a delegate module for power-source object ids. It answers reads of three delay
 * settings from the PCBE outlet group of the registered outlet system, and it screens writes
 * against six supported ids. The shutdown adapter is chosen by asking the MicroLink slave whether
 * it is a Lynx DSP: if so it gets LynxAdapter, otherwise CadillacAdapter. The detect callbacks
 * share the deviceReady and refreshNeeded flags with the delegate methods. Reads fail until a
 * device is detected, and each detection makes the next delegate call rebuild the adapter unless
 * setAdapter was used.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.IMicroLinkOutletSupport;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.CadillacAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.IAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.LynxAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;
import com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.util.Vector;

import org.apache.log4j.Logger;

public class ShutdownModule implements IModule, IDetectCallback {

    private static final Logger theLogger = Logger.getLogger(ShutdownModule.class);
    private static final String kTurnOnDelay = TurnOnDelay.kOid.toString();
    private static final String kShutdownDelay = ShutdownDelay.kOid.toString();
    private static final String kSleepTime = SleepTime.kOid.toString();
    private static final String kTurnOff = TurnOff.kOid.toString();
    private static final String kShutdownUPSOnBattery = ShutdownUPSOnBattery.kOid.toString();
    private static final String kSleep = Sleep.kOid.toString();
    /**
     * Object-id strings this module accepts, filled with six entries in the constructor.
     * getSupportedOids returns this same Vector, so a caller that modifies it changes what
     * isSupported and delegateSet accept.
     */
    private Vector<String> theSupportedOids = new Vector<String>(4);
    /**
     * Built by refreshAdapters or supplied by setAdapter. It stays null if the first automatic
     * build throws, until a later detection triggers another attempt.
     */
    private IAdapter theShutdownAdapter;
    private IMicroLinkSlave theMicroLinkSlave;
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentID;
    /**
     * Set by deviceDetected and cleared by deviceCommsLost; delegateGetData refuses to read while
     * it is false, so reads fail until the first detection.
     */
    private boolean deviceReady = false;
    /**
     * Starts true so the constructor's refreshAdapters builds the first adapter; deviceDetected
     * sets it again to request a rebuild.
     */
    private boolean refreshNeeded = true;
    /**
     * Once setAdapter sets this, refreshAdapters never replaces the adapter again.
     */
    private boolean customAdapter = false;
    private IOutletSystem theOutletSystem;

    public ShutdownModule(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentID) {
        this.theMicroLinkSlave = theMicroLinkSlave;
        this.thePermanentStorage = thePermanentStorage;
        this.theComponentID = theComponentID;

        theSupportedOids.add(kTurnOnDelay);
        theSupportedOids.add(kShutdownDelay);
        theSupportedOids.add(kSleepTime);
        theSupportedOids.add(kTurnOff);
        theSupportedOids.add(kShutdownUPSOnBattery);
        theSupportedOids.add(kSleep);

        // The outlet system is fetched once here, and delegateGetData asks it for the PCBE outlet
        // group on every call.
        theOutletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
        // refreshNeeded is still true and no custom adapter exists yet, so an adapter is built now
        // unless the slave query or the adapter constructor throws.
        refreshAdapters();
    }

    /**
     * Installs a caller-supplied adapter and turns off automatic replacement for the life of this
     * module, even across later device detections.
     */
    public void setAdapter(IAdapter theShutdownAdapter) {
        this.theShutdownAdapter = theShutdownAdapter;
        this.customAdapter = true;
    }

    /**
     * Only the turn on delay, shutdown delay and sleep time ids are readable, mapped to the PCBE
     * outlet's turn on, turn off and stay off delays. The other three supported ids throw
     * InvalidObjectIdException. Whenever no device is currently detected, a CommunicationException
     * is thrown instead, regardless of the id.
     */
    public IUsageData delegateGetData(String oid)
        throws CommunicationException, InvalidObjectIdException {

        refreshAdapters();

        IMicroLinkOutletSupport pcbeOutlet;
        IUsageData usageData = null;
        pcbeOutlet = (IMicroLinkOutletSupport) theOutletSystem.getPCBEOutletGroup();

        if (deviceReady) {
            theLogger.debug("delegateGetData() called!  Reading from pcbe outlet");

            if (oid.equals(kTurnOnDelay)) {
                usageData = pcbeOutlet.getTurnOnDelay();
            } else if (oid.equals(kShutdownDelay)) {
                usageData = pcbeOutlet.getTurnOffDelay();
            } else if (oid.equals(kSleepTime)) {
                usageData = pcbeOutlet.getStayOffDelay();
            } else {
                throw new InvalidObjectIdException("Unsupported ObjectId delegated.");
            }
        } else {
            throw new CommunicationException("Cannot communicate with the device.");
        }
        return usageData;
    }

    /**
     * Descriptors are never delegated: every call throws, whatever the id.
     */
    public IUsageDescriptor delegateGetDescriptor(String oid) throws DelegationNotSupportedException {
        throw new DelegationNotSupportedException("The ShutdownModule does not support descriptor delegation.");
    }

    /**
     * Checks the id first, then the value. A non-negative Integer, a Long whose int value is
     * non-negative, null, or a ShutdownNow object goes on to dispatch. Any other value throws
     * InvalidValueException, and an unknown id throws InvalidObjectIdException.
     */
    public void delegateSet(String oid, Object value)
        throws InvalidObjectIdException, InvalidValueException, MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException {

        refreshAdapters();
        if (theSupportedOids.contains(oid)) {
            if (isValidInteger(value)) {
                dispatch(oid, value);
            } else if (value instanceof ShutdownNow) {
                dispatch(oid, value);
            } else {
                throw new InvalidValueException("The supplied value is not acceptable.");
            }
        } else {
            throw new InvalidObjectIdException("Unsupported ObjectId delegated.");
        }
    }

    public Vector<String> getSupportedOids() {
        return theSupportedOids;
    }

    public boolean isSupported(String oid) {
        return theSupportedOids.contains(oid);
    }

    /**
     * Logs an error and throws InvalidObjectIdException for every id and value it receives.
     */
    private void dispatch(String theOid, Object theValue)
        throws InvalidObjectIdException,
        InvalidValueException,
        MicroLinkWriteException,
        CommunicationException,
        TimeoutException, DelegationNotSupportedException {

    	theLogger.error("This method is deprecated");
		throw new InvalidObjectIdException("This method is deprecated"); 
    }

    /**
     * Accepts null and non-negative Integers. A Long is first narrowed with intValue and then
     * rechecked, so only its low 32 bits count: 4294967297L narrows to 1 and passes, while
     * 2147483648L narrows to -2147483648 and fails.
     */
    private boolean isValidInteger(Object theValue) {
        boolean isValid = false;
        
        if (theValue instanceof Long) {
            // The int result is boxed to Integer, so this recursive call takes the Integer branch.
            isValid = isValidInteger(((Long) theValue).intValue());
        } else if (theValue instanceof Integer) {
            if (((Integer) theValue).intValue() >= 0) {
                isValid = true;
            }
        } else if (theValue == null) {
            isValid = true;
        }

        return isValid;
    }

    private int getInteger(Object theValue) {
        int retInt = 0;
        
        if (theValue instanceof Long) {
            retInt = getInteger(((Long) theValue).intValue());
        } else if (theValue instanceof Integer) {
            retInt = ((Integer) theValue).intValue();
        }

        return retInt;
    }

    /**
     * Rebuilds the adapter only when a rebuild is pending and no custom adapter is set. Any
     * exception is logged at debug level and the previous adapter is kept; this includes the
     * CommunicationException that the LynxAdapter constructor throws when its FQUN lookup fails.
     */
    private void refreshAdapters() {
        if (refreshNeeded && !customAdapter) {
            try {
                if (theMicroLinkSlave.isLynxDSP()) {
                    theShutdownAdapter = new LynxAdapter(theMicroLinkSlave, thePermanentStorage, theComponentID);
                } else {
                    theShutdownAdapter = new CadillacAdapter(theMicroLinkSlave, thePermanentStorage, theComponentID);
                }
            } catch (Exception error) {
                theLogger.debug("Error while refreshing the adapters: " + error.getMessage());
            }
        }

        // Cleared even when the build failed or was skipped, so a failed attempt is not retried
        // until deviceDetected sets the flag again.
        this.refreshNeeded = false;
    }

    /**
     * The device type, identifier and repeater flag are not used. Any detection marks the device
     * ready and schedules an adapter rebuild on the next delegate call.
     */
    public void deviceDetected(String theDeviceType, String theIdentifier, boolean nonRepeater) {
        deviceReady = true;
        refreshNeeded = true;
    }

    /**
     * Only readiness is cleared; the current adapter stays in place and no rebuild is scheduled
     * until the next detection.
     */
    public void deviceCommsLost(String theDeviceType, String theIdentifier) {
        deviceReady = false;
    }
}
