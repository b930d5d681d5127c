/*
 * Adds a cache view to the device identity queries: change flags for the UPS, the EMUPS and its
 * sub-devices, and per-object lookups of value, allowed values, access mask and formatter.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

public interface IPublicDataCache extends IDeviceIdentity
{
    // flags used for defining the allowed access for that data object
    Integer kAccessReadOnly = new Integer(1);
    Integer kAccessWriteOnly = new Integer(2);
    /**
     * Read-write (3) equals read-only (1) OR write-only (2), so the masks combine as bits.
     */
    Integer kAccessReadWrite = new Integer(3);

    IDeviceIdentity getDeviceIdentity ();
    public boolean isUPSChanged();
    public boolean isEMUPSChanged();
    public boolean isEMUPSSubDeviceChanged();
    public Object getValue(ObjectId oid);
    public IAllowedValues getAllowedValues(ObjectId oid);
    public Integer getAccessMask(ObjectId oid);
    public IFormatter getValueFormatter(ObjectId oid);
}
