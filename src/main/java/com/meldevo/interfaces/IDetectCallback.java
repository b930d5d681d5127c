/*
 * Callback pair reporting a detected device, or lost communications, by port name and serial
 * number.
 */
package com.meldevo.interfaces;

public interface IDetectCallback {

    void deviceDetected(String deviceCOMPortName, String deviceSerialNumber, boolean isUsbDevice);

    void deviceCommsLost(String deviceCOMPortName, String deviceSerialNumber);

}
