package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatablePublicDataCache;

import java.util.Collection;

/**
 <b>Interface implemented by the USB slave.</b>
 */
public interface IUSBUpdate {

    // Use for changing USB communications state for the UPS
    // Use for initializing or re-synching
    public final static int kCommStateUnknown = 1;

    // Target device (UPS) has lost communications to the component
    public final static int kCommStateLost = 2;

    /**
     * Comm state codes start at 1, with Unknown = 1, Lost = 2 and Established = 3, so zero is
     * never a valid state; getUpsCommState and upsCommStateChange carry these values.
     */
    public final static int kCommStateEstablished = 3;

    /**
     * Serial number reported by the device, used as a key when transient DataObjects are chosen.
     */
    public String getSerialNumber();

    /**
     * Model name reported by the device, used with the serial number to pick model-specific
     * DataObjects.
     */
    public String getModelName();

    /**
     * Pushes this slave's current values into the given public cache.
     */
    public void updateCacheData(IUpdatablePublicDataCache cache);

    /**
     * Collection of oids this slave holds data for.
     */
    public Collection getDataOids();

    /**
     * Accesses the communications state variable to determine whether
     * there's a current value for the device.
     */
    public int getUpsCommState();

    /**
     * Accesses the legacy firmware revision value for the UPS
     * (two bytes and a dash: "xy-z").
     */
    public String getUPSLegacyFWRev();

    /**
     * Accesses the full firmware revision value for the UPS (escape
     * character and two bytes and a dash: "\xy-z").
     */
    public String getUPSDecimalFWRev();

    /**
     * Caches the value into the USB Slave's Data Audit Bus to make
     * it available for the rest of the components.
     */
    public void setValue(ObjectId oid, Object value, Object auxValue, boolean firstFlag, boolean secondFlag);
}
