package com.meldevo.components.MicrolinkSlave.Interfaces;

public interface ICommParameters {
    // Property names
    public static final String kSerialPortPropertyName = "SerialPort";
    /**
     * Property key names for getCommProperty and setCommProperty.
     */
    public static final String kProtocolIdPropertyName = "ProtocolId";


    // No-Operation type is specified to stop monitoring mode without needing to
    // bother with a protocol or detecting a device.
    public static final int kProtocolNoOp = -1;
    /**
     * Protocol ids run 0 to 4; kProtocolNoOp (-1) lies outside that span and is not counted.
     */
    public static final int kProtocolUnknown = 0;
    public static final int kProtocolSerialMultiLink = 1;
    public static final int kProtocolSerialSimple    = 2;
    public static final int kProtocolSerialSimpleShareUps = 3;
    public static final int kProtocolUSB = 4;

    /**
     * Equals the highest protocol id plus one, so it must change whenever a protocol id is added.
     */
    public static final int kNumberOfProtocols = 5;


    public int getProtocolId();

    // This method should return the keys that can be used with the get/set
    // method to retrieve or define communication parameter values.
    public String[] getSupportedCommProperties();
    // This method should return a ';' delimited list of the properties/values
    // for the field defined by the key
    public String getCommProperty(String key);
    // This method sets the communication parameter defined by key to the value
    // defined by 'value'.  The format of the string in the 'value' paramater
    // should not be a ';' delimited list but a single value appropriate to the
    // key parameter.
    public void setCommProperty(String key, String value);

    /**
     * Ids returned here are expected among the kProtocol constants above.
     */
    public int[] getSupportedProtocols();
    public boolean isSimpleSignaling();
    public boolean isSmartSignaling();
    /**
     * The delay between a write and the following read on a serial port, in milliseconds; null
     * when none is set.
     */
    public Integer getDelayBetweenWriteAndRead();
}
