package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;

import java.util.Vector;

/**
 * Data object that derives its own state from data changes and returns follow-up changes to the
 * caller.
 */
public interface IStateDataObject
{
    /**
     * Notification from the data source regarding a data change for a the data object's set
     * of data members so the data object can process and notify opso data object's clients
     * if necessary
     */
    public Vector dataChangeNotify(ObjectId oid, Object value);

}
