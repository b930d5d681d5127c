package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

/**
 * Interface for the public data cache; the latter is a data cache for a data
 * family (all the data related to a device - device's identity, device's model
 * data, etc. are all stored in the data cache and there is one cache for each
 * device) that has not been filtered and contains all information that the
 * power source has and all information needed by the device's protocol
 * translator (PT) and all of the models served by PS's slots
 *
 * This interface represents the interface the data cache exposes to
 * the protocol translator.  This interface allows only get functionality where
 * the protocol translator will provide all the data to install into the data cache
 */
public interface IPublicDataCache extends IDeviceIdentity
{
    //
    // Represent accesibility (read/write) of an obejct
    //
    public static final Integer kAccessReadOnly = 1;
    /**
     * Access mask values returned by getAccessMask(). ReadWrite equals ReadOnly | WriteOnly, 1 | 2
     * = 3, so callers can test each access right with a bitwise AND.
     */
    public static final Integer kAccessWriteOnly = 2;
    /**
     * Value 3 carries both the read bit and the write bit. Changing either constant breaks that
     * bitwise relationship.
     */
    public static final Integer kAccessReadWrite = 3;

    /**
     * Returns the identity part of the cache. The cache itself also implements IDeviceIdentity, so
     * callers may use either the cache or this returned object.
     */
    public IDeviceIdentity getDeviceIdentity();

    /**
     * Has UPS identity has changed since the last call to this?
     *
     * @return boolean True if it has changed
     */
    public boolean isUPSChanged();


    /**
     * Has EMUPS identity has changed since the last call to this?
     *
     * @return boolean True if it has changed
     */
    public boolean isEMUPSChanged();

    //
    // Determine if the EMUPS is a semaphore or a printer
    // This can change only when reset is in progress and so in
    // the destructor, this property could be reset as well
    // Thi will be used to build EDM after we hit activating state during reset
    //
    public boolean isEMUPSSubDeviceChanged();


    /**
     * Get a data object's value
     *
     * @param oid Input component OID
     *
     * @return Object Returned value
     */
    public Object getValue(ObjectId oid);


    /**
     * Get data object's allowed values
     *
     * @param oid Input object id
     * @return IAllowedValues Returned allowed values
     */
    public IAllowedValues getAllowedValues(ObjectId oid);


    /**
     * Get a component's access mask - read-only, write-only or read/write
     *
     * @param oid Component OID to get access mask for
     *
     * @return Integer Returned access mask
     */
    public Integer getAccessMask(ObjectId oid);


    /**
     * Get a formatter for the given OID
     *
     *
     * @param oid Component OID to get formatter for
     *
     * @return IFormatter Returned value formatter
     *
     * pre: component present in data model
     */
    public IFormatter getValueFormatter(ObjectId oid);

}
