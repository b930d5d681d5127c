package com.meldevo.components.MicrolinkSlave.Interfaces;

import com.meldevo.m11.arch.ObjectId;

public interface IPublicDataCache extends IDeviceIdentity {
    /**
     * Access bits: read 0x01, write 0x02; read-write 0x03 is both ORed together.
     */
    public static final Integer kAccessReadOnly  = new Integer(0x01);
    public static final Integer kAccessWriteOnly = new Integer(0x02);
    public static final Integer kAccessReadWrite = new Integer(0x03);


    public IDeviceIdentity getDeviceIdentity();

    // The following functions indicate if the cache object has been updated
    // by a reported value from the connected device.  This should be reset
    // back to false any time that the unreliable* fields are updated.
    public boolean isUPSChanged();
    public boolean isEMUPSChanged();
    // This needs to reference the the data for EM subdevice
    public boolean isEMUPSSubDeviceChanged();

    // Get the raw data value.  Value should be a string.
    public Object getValue(ObjectId oid);
    public IAllowedValues getAllowedValues(ObjectId oid);
    public Integer getAccessMask(ObjectId oid);
    public IFormatter getValueFormatter(ObjectId oid);
}
