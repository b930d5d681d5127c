package com.meldevo.components.MicrolinkSlave.Interfaces;

import com.meldevo.m11.arch.ObjectId;

public interface IDeviceIdentity {
    // Special deviceType that indicates no device supports the values/interface
    public static final ObjectId kDeviceTypeNone = new ObjectId( "0" );
    /**
     * The device type ids are ObjectIds built from the strings "0", "1" and "2".
     */
    public static final ObjectId kDeviceTypeUPS  = new ObjectId( "1" );
    public static final ObjectId kDeviceTypeEMUPS  = new ObjectId( "2" );


    // Returns true if the device has an UPS subDevice associated to it.
    public boolean isUPSPresent( );
    // Returns true if the device has an EMUPS subDevice associated to it.
    public boolean isEMUPSPresent( );
    // Returns true is the device defined by the given ObjectId is present
    public boolean isDevicePresent( ObjectId deviceId );

    // Returns the communications parameter interface used to configure the communication
    // between the JVM and the device's protocol translator.
    public ICommParameters getCommParameters();

    // Get the serial number of the UPS device.
    public String getUPSSerialNumber();

    // Get the string representation of the model of UPS.
    public String getUPSModelName();

    // Returns true if the ObjectId is supported by the connected device.
    // All ObjectId's for the UPS device time per device are defined as always
    // being supported, the implementing class should just return true.
    public boolean isValueSupported( ObjectId oid );

    /**
     * Returns the Unique Id for the UPS, as defined by the ups Data Cache
     */
    public long getUPSIdentityUID();

    /**
     * Returns the Unique Id for the EMUPS, as defined by the EMUPS Data Cache
     */
    public long getEMUPSIdentityUID();
}
