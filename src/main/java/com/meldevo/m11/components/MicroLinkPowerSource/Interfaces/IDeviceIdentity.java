package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.m11.arch.ObjectId;

/**
 * Interface for device model's identity information tracking
 * Device identity also represents a list of currently present (attached to the
 * power source) devices (UPS, EMUPS). If for any it is determined that it is
 * no longer present (example EMUPS detach), after the model has been notified,
 * its subdevlet model is deactivated.
 * How do full and partial reset scenarios come to be?
 * Changes in device list can be detected in several ways:
 * - by identity change;
 * - by complex device being replaced with a simple device;
 * - by disappearance of a remote EMUPS.
 * Identity change is detected in getValue()
 * Complex device being replaced with a simple device is detected in
 * IPowerSource.deviceDetected() - that is, after the device has gotten new
 * identity
 * Disappearance of remote EMUPS is detected in IPowerSource.deviceNotResponding()
 * - again, after device has gotten a new identity.
 * In all cases, the changed device list is kept in the device identity data
 * structure.
 * What complicates this is that the model has to be notified about these
 * changes and any activate/deactivate calls to model components to be made
 * only after the model has been notified.
 * Becaue the model needs to be notified, changes can be detected only in
 * getValue and processed only after all data and callbacks of the PS had been
 * processed.
 * Every change defines its own behavior.
 * Changes for a simple device have no implications on the device list.
 * Complex device replaced with a simple device is always a partial reset
 * because complex device components have to be deactivated. The processing
 * sequence for this change is:
 * - complex model components are deactivated
 * - data objects for the device are deleted
 * - data objects for the new device are created and added
 * - simple device model components are activated
 * For all the other cases, a full reset is performed.
 * For disappearance of remote EMUPS, the processing sequence is:
 * - subdevice's model is deactivated
 * - subdevice's model is deleted
 * - subdevice's DM slot entry is cleared
 * - unregister slot's oids
 * Since these changes are detected in IDetectCallback callbacks, they can be
 * processed imimediately.
 */
public interface IDeviceIdentity
{
    //
    // Tags for querying identities
    //
    public static final ObjectId kDeviceTypeNone = new ObjectId("0");
    /**
     * Tags passed to isDevicePresent() and usable as device model tags. They are compared as
     * ObjectId values, so each string must stay distinct from every other tag.
     */
    public static final ObjectId kDeviceTypeUPS = new ObjectId("1");
    /**
     * EMUPS tag; presence of this device can change at runtime, as when a remote EMUPS disappears.
     * That change triggers the subdevice teardown sequence described above for this interface.
     */
    public static final ObjectId kDeviceTypeEMUPS = new ObjectId("2");


    /**
     * Is the primary device present?
     *
     * @return boolean True indicates that primary is present; false indicates
     * that primary is not present
     *
     * @pre the identity has been set
     */
    public boolean isUPSPresent();


    /**
     * Is the EMUPS present?
     *
     * @return boolean True indicates that EMUPS is present; false indicates
     * that EMUPS is not present
     *
     * @pre the identity has been set
     */
    public boolean isEMUPSPresent();


    /**
     * Is the requested device present?
     *
     * @param deviceType Device type (one of the constants defined in this
     * interface)
     *
     * @return boolean Returned indication if device is present or not
     */
    public boolean isDevicePresent(ObjectId deviceType);


    /**
     * Get comm properties
     *
     * @return ICommParameters Comm properties
     */
    public ICommParameters getCommParameters();


    /**
     * Get UPS's serial number
     *
     * @return String UPS's serial number
     */
    public String getUPSSerialNumber();


    /**
     * Get UPS's model name
     *
     * @return String UPS's model name
     */
    public String getUPSModelName();


    /**
     * Does identity support values?
     *
     * @param oid Object id of the value
     *
     * @return boolean True indicates value is supported; false otherwise
     */
    public boolean isValueSupported(ObjectId oid);


    /**
     * Get UPS identity UID
     *
     * @return long Returned UPS identity UID
     */
    public long getUPSIdentityUID();


    /**
     * Get EMUPS identity UID
     *
     * @return long Returned EMUPS identity UID
     */
    public long getEMUPSIdentityUID();
}
