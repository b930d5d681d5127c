package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.m11.arch.ObjectId;

/**
 * Interface for protocol-specific protocol translator
 * This interface is to be implemented by specific protocol translators (UPS
 * device detection and mapping into the object model) and be implementable
 * both by factory supplied object for UPS factory (within this component) and
 * by specific device-independent translators such as microlink's protocl
 * translator (outside this component which adds example microlink.jar as its
 * dependency)
 */
public interface IProtocolTranslator
{
    /**
     * Is the protocol supported?  This comes into the call to support implementations like
     * microlink where a protocol translator can be supported on some firmware releases but not
     * on other.  Its state in M11 configuration file (AOS) is:
     * IsSupported = true | false (case-insensitive)
     *
     * @return boolean True indicates that protocol is supported, false otherwise
     */
    public boolean isSupported();


    /**
     * Get comm parameter list for this PC that communicates through this
     * protocol
     *
     * @return String[] Returned comm parameter list
     */
    public String[] getCommParameterList();


    /**
     * Get comm parameter values for all comm properties of this protocol
     *
     * @return ICommParametersAllowedValues Returned comm properties and their
     * allowed values
     */
    public ICommParametersAllowedValues getCommParameterAllowedValues();


    /**
     * Start monitoring for the given device comm properties (the protocol
     * translator is used in detection monitoring; so the given device
     * identity's comm parameters coorespond to the detected device and thus
     * can be directly used to detect the device)
     *
     * @param commParameters Comm parameters to use
     * @param deviceIdentity Returned device identity
     */
    public void startMonitoring(ICommParameters commParameters,
            IDeviceIdentity deviceIdentity);


    /**
     * Stop monitoring
     */
    public void stopMonitoring();


    /**
     * Try to detect device (used on device's comm parameter change by device
     * detector). Implies that startMonitoring has been invoked for the device's
     * comm parameters
     *
     * @return IDeviceIdentity Returned device identity
     */
    public IDeviceIdentity detectDevice(ICommParameters commParameters);


    /**
     * Write protocol data
     *
     * @param oid Oid of the data to write (component oid, device model tag
     * (system/UPS/EMUPS,etc), a microlink enumerator or an event tag)
     * @param value Input value
     *
     * @return int Status of the operation. Must be one of the values defined in
     * IWritableDataObject interface
     */
    public int setValue(ObjectId oid, Object value);

    //
    // Keys valid for values of IPELIB M11.cfg IsSupported entries
    //
    public static final String kIsSupportedM11CfgKeyName = "IsSupported";

    /**
     * Written as Boolean.toString() lowercased, so the values are "false" and "true". The
     * IsSupported entry is matched case-insensitively, so comparisons must not rely on the case of
     * the configuration text.
     */
    public static final String kIsSupportedM11CfgValueNo = Boolean.FALSE.toString().toLowerCase();
    /**
     * Yes value compared against the IsSupported entry. A protocol is enabled only when that entry
     * matches this value.
     */
    public static final String kIsSupportedM11CfgValueYes = Boolean.TRUE.toString().toLowerCase();

}
