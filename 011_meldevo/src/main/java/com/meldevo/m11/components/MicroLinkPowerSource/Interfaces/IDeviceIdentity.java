/*
 * Declares what a detected power device's identity answers: which device types are present, its
 * comm parameters, UPS serial number and model name, whether an object id is supported, and the
 * UPS and EMUPS identity UIDs.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;

public interface IDeviceIdentity
{
    /**
     * Device type ids passed to isDevicePresent.
     */
    ObjectId kDeviceTypeNone  = new ObjectId("0");
    ObjectId kDeviceTypeUPS   = new ObjectId("1");
    ObjectId kDeviceTypeEMUPS = new ObjectId("2");

    public boolean isUPSPresent();
    public boolean isEMUPSPresent();
    public boolean isDevicePresent(ObjectId type);
    public ICommParameters getCommParameters();
    public String getUPSSerialNumber();
    public String getUPSModelName();
    public boolean isValueSupported(ObjectId oid);
    public long getUPSIdentityUID();
    public long getEMUPSIdentityUID();

}
