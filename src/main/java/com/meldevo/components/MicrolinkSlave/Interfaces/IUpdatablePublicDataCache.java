/*
 * Adds setters to IPublicDataCache so a producer can store values, allowed values, access masks
 * and formatters per object id.
 */
package com.meldevo.components.MicrolinkSlave.Interfaces;

import com.meldevo.m11.arch.ObjectId;

public interface IUpdatablePublicDataCache extends IPublicDataCache {
    public void setValue(ObjectId oid, Object value);
    public void setAllowedValues(ObjectId oid, IAllowedValues aValue);
    public void setAccessMask(ObjectId oid, Integer mask);
    public void setValueFormatter(ObjectId oid, IFormatter fmt);
}
