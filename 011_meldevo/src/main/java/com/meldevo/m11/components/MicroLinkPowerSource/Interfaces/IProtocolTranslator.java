/*
 * Declares a protocol translator that reports its support, its comm parameter names and their
 * allowed values, detects a device from comm parameters, monitors with parameters plus an
 * identity, and writes values by object id.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;

public interface IProtocolTranslator
{
    /**
     * The yes and no values are "true" and "false", lowercased from Boolean's string forms.
     */
    public static final String kIsSupportedM11CfgKeyName  = "IsSupported";
    public static final String kIsSupportedM11CfgValueNo  = Boolean.FALSE.toString().toLowerCase();
    public static final String kIsSupportedM11CfgValueYes = Boolean.TRUE.toString().toLowerCase();

    public boolean isSupported();
    public String[] getCommParameterList();
    public ICommParametersAllowedValues getCommParameterAllowedValues();
    public void startMonitoring(ICommParameters value, IDeviceIdentity identity);
    public void stopMonitoring();
    public IDeviceIdentity detectDevice(ICommParameters value);
    public int setValue(ObjectId site, Object val);
}
