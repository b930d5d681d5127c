package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

/**
 * Boundary between component OIDs and the device. Closed-device and unknown-OID cases are
 * signalled with distinct exceptions, so callers can tell an absent device from an unsupported
 * OID. getUsageDescriptorWithNullReturn returns null for those same cases instead of throwing, yet
 * it still declares them, so callers must handle both outcomes. writeToDevice does no range check;
 * the value must already lie within the allowed values registered for that oid. It can also fail
 * with MicroLinkWriteException or TimeoutException, which the read calls do not declare.
 * queryRange returns a plain Object that callers must cast. queryDOM never throws and returns the
 * input OID list itself when no device object model translation is needed.
 */
public interface IDeviceTranslator
{
    /**
     * Get the usage descriptor requested by the caller
     *
     * @param oid Requested OID
     *
     * @return IUsageDescriptor Returned usage descriptor
     *
     * @throws DeviceClosedException Thrown if there is no active device
     * @throws InvalidObjectIdException Thrown if OID is an invalid OID for the
     * device type
     * @throws CommunicationException Thrown if there is a fatal microlink error
     * during get usage descriptor operation
     *
     * @pre oidName is a valid component name for the given device
     */
    public IUsageDescriptor getUsageDescriptor(String oid)
            throws DeviceClosedException, InvalidObjectIdException,
            CommunicationException;


    /**
     * Get the usage descriptor requested by the caller (does not throw if
     * device is closed (which is accepted as a fact) or OID is invalid OID (in
     * which case it also returns null (interpreted as not available/supported)
     *
     * @param oid Requested OID
     *
     * @return IUsageDescriptor Returned usage descriptor or null if there is a
     * device closed or OID is present
     *
     * @throws CommunicationException Thrown if there is a fatal microlink error
     * during get usage descriptor operation
     *
     * @pre oidName is a valid component name for the given device
     */
    public IUsageDescriptor getUsageDescriptorWithNullReturn(String oid)
            throws DeviceClosedException, InvalidObjectIdException,
            CommunicationException;


    /**
     * Query the device for the value of the given OID
     *
     * @param oid Requested OID
     *
     * @return IUsageData Returned usage data value
     *
     * @throws DeviceClosedException Thrown if there is no active device
     * @throws InvalidObjectIdException Thrown if OID is an invalid OID for the
     * device type
     * @throws CommunicationException Thrown if there is a fatal microlink error
     * during query operation
     *
     * @pre oid is a valid oid for the given device (TBD; not true as we do not
     * have persistence yet)
     */
    public IUsageData queryDevice(String oid)
            throws DeviceClosedException, InvalidObjectIdException,
            CommunicationException, InvalidValueException;


    /**
     * Write to OID to the device
     *
     * @param oid OID to write to
     * @param value Device value to write (which is actually a component format
     * value)
     *
     * @throws InvalidObjectIdException Thrown if OID is not valid
     * @throws CommunicationException Thrown if write operation failed
     * @throws InvalidValueException Thrown if I failed to map the value to the
     * taget device format
     *
     * @pre oid is a valid oid for the given device (TBD; not true as we do not
     * have persistence yet); value is a valid value of that oid as registered
     * with the slot (thus no range checking)
     */
    public void writeToDevice(String oid, Object value)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException,
            MicroLinkWriteException, TimeoutException;


    /**
     * Get the allowed range for a given OID
     *
     * @param oid Requested OID
     *
     * @return Returned value is of type ValueRange
     *
     * @throws DeviceClosedException Thrown if there is no active device
     * @throws InvalidObjectIdException Thrown if OID is not valid for the device
     * @throws CommunicationException Thrown if there is a miscellaneous,
     * theoretically possible error related to the processing of the request
     *
     * @pre oid is a valid oid for the given device
     */
    public Object queryRange(String oid)
            throws DeviceClosedException, InvalidObjectIdException,
            CommunicationException;


    /**
     * Get device object model
     *
     * @param componentOID OID for which we are going to be getting the device
     * object model information
     *
     * @return Returned object id list from device object model for this
     * componentOID or component if not necessary
     *
     * @post there is a valid device object model for this component and thus only
     * this call contract is to go through device to object model translator
     */
    public String[] queryDOM(String componentOID);


    /**
     * Is this a Lynx DSP?
     *
     * @return boolean True indicates that the device is SYU LynxDSP
     *
     * @throws CommunicationException There is a fatal failed to query for that
     * information
     */
    public boolean isLynxDSP()
            throws CommunicationException;


    /**
     * Get microlink series id
     *
     * @return int Series id, as returned from MicroLink
     *
     * @throws CommunicationException There is a fatal failed to query for that
     * information
     */
    public int getMicrolinkSeriesID()
            throws CommunicationException;


    /**
     * Get contained MicroLinkSlave object
     *
     * @return IMicroLinkSlave Contained object
     */
    public IMicroLinkSlave getMicroLinkSlave();

}
