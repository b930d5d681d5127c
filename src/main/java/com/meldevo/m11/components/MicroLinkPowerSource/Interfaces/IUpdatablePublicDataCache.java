package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

/**
 * Interface for the device data cache that can be updated
 */
public interface IUpdatablePublicDataCache extends IPublicDataCache
{

    /**
     * Set usage data for the given component name
     *
     * @param oid Input oid of value
     * @param value Value to set
     */
    public void setValue(ObjectId oid, Object value);


    /**
     * Set value allowed values for the given component name
     *
     * @param oid Requested OID
     * @param allowedValues Input value allowed values
     */
    public void setAllowedValues(ObjectId oid, IAllowedValues allowedValues);


    /**
     * Set dynamic value access mask
     *
     * @param oid Dynamic value oid
     * @param accessMask Value access mask
     */
    public void setAccessMask(ObjectId oid, Integer accessMask);


    /**
     * Set valueFormatter
     *
     * @param oid Dynamic value oid
     * @param valueFormatter Value valueFormatter
     */
    public void setValueFormatter(ObjectId oid, IFormatter valueFormatter);

}
