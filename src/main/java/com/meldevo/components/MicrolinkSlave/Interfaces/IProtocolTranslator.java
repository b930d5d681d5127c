package com.meldevo.components.MicrolinkSlave.Interfaces;

import com.meldevo.m11.arch.ObjectId;

public interface IProtocolTranslator {
    // The following should match with the M11.cfg files used by the native code protocol Dlls.  If they do not, then
    // the monitoring will fail.
    // Key to default to when doing a protocol detection.  If it is set to "true", then the current
    // protocol being detected should be active.  This should allow 1 or more protocols to be identified
    // as the default.  If not identified with one or more as the default, the protocol detection will set
    // the first protocol as the one to detect.  This is also used as the key to indicate if a protocol
    // is actually supported by the Dll.
    public static final String kIsSupportedM11CfgKeyName  = "IsSupported";
    /**
     * The values are the lowercase strings "true" and "false", matching the keys in M11.cfg.
     */
    public static final String kIsSupportedM11CfgValueYes = Boolean.TRUE.toString().toLowerCase();
    public static final String kIsSupportedM11CfgValueNo  = Boolean.FALSE.toString().toLowerCase();


    // Returns the name of the comm parameters necessary for communicating with
    // the protocol translator.  Used to identify the set of parameters to be
    // filtered off the ui layers.  Note should include at least the name returned
    // in ICommParameters.getSupportedCommProperties().
    public String[] getCommParameterList();

    // Since a protocol translator may require significant resources beyond the
    // simple allocation of memory, the translator should request only the resources
    // needed and wait until this function is called before actually using those
    // resources.  This function should start up the protocol translator as well
    // as start monitoring the translator/device for state changes.  The address
    // supplied will be used in any callbacks to the translator client.  Should
    // never throw an exception but should detect any issues and communicate
    // those to the client via a notification.
    public void startMonitoring(ICommParameters commParameters, IDeviceIdentity transportAddress);

    // This method should be used to do anything required by the translator to
    // stop operations and free up any resources used by the translator.  If a
    // protocol requires plugin Dlls, companion threads, or other resource/io
    // intensive operations, it should close them down and free up those resources
    // until startMonitoring is called again.
    public void stopMonitoring();

    // This method should be used to detect if a translator can be used to
    // communicate with one or more devices using the given communications parameters.
    // It is used by the UI layer and code in the parent IService (IServer/ILServer)
    // layer.
    // If the communications parameters are not valid or none of the devices are detected,
    // the identity object returned should be null
    // If a device is detected, the identity object should include all the supported devices on the device.
    public IDeviceIdentity detectDevice(ICommParameters parameters);

    // Used by the UI/service to notify the translator that a value needs to be
    // set on the device.  Should return an indication of whether or not the
    // command was successful or not.
    public int setValue(ObjectId oid, Object value);


    /**
     * Sends a shutdown started indication and starts the UPS shutdown timer if applicable
     */
    public void sendShutdownStartedSignal();
}
