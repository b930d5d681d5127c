package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;

/**
 * Interface for microlink-specific accessors and mutators to the public data
 * cache fronted by IUpdatablePublicDataCache; microlink's protocol translator
 * can use this interface rather then others when it needs to set usage data
 * values rather then usual (the same) formatted values; the above could be
 * achieved through usage of instanceof, I guess, but this approach allows
 * direct use of interface type
 */
public interface IMicroLinkUpdatablePublicDataCache
{
    /**
     * Set comm state value
     *
     * @param commState Input comm state value
     */
    public void setCommStateValue(IReasonStateValue commState);


    /**
     * Set value
     *
     * @param oid Input component name of value to set
     * @param value Input value
     */
    public void setValue(String oid, IUsageData value);


    /**
     * Set access mask for the given component
     *
     * @param oid Input component name for access mask
     * @param accessMask Input access mask
     */
    public void setAccessMask(String oid, Integer accessMask);


    /**
     * Get comm state value
     *
     * @return IReasonStateValue Return comm state value
     */
    public IReasonStateValue getCommStateValue();


    /**
     * Get usage data for the given component OID
     *
     * @param oid Requested OID
     *
     * @return IUsageData Returned data value
     */
    public IUsageData getValue(String oid);


    /**
     * Get a component's access mask - read-only, write-only or read/write
     *
     * @param oid Component name to get access mask for
     *
     * @return Integer Returned access mask
     */
    public Integer getAccessMask(String oid);


    /**
     * Set property that kept whether Lynx DSP or not
     *
     * @param isLynxDSP Input value of the property for is Lynx DSP
     */
    public void setIsLynxDSP(boolean isLynxDSP);


    /**
     * Property - is this Lynx DSP?
     *
     * @return boolean Value of the property is Lynx DSP
     */
    public boolean isLynxDSP();


    /**
     * Set microlink seriesid property
     *
     * @param seriesID Input value of the property
     */
    public void setMicrolinkSeriesID(int seriesID);


    /**
     * Get microlink seriesid property
     *
     * @return int Value of the property
     */
    public int getMicrolinkSeriesID();

}
