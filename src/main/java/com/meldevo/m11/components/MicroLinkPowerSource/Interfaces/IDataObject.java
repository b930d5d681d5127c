package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;

/**
 * Interface for objects managing a ContentParameters and the OID(s) for which
 * to return that ContentParameters instance
 * This interface - rather then being in DataObject class - allows implementing
 * complex behaviors: - dynamic mappings; to accommodate significant of base
 * component mappings to component OIDs, we need a matching set of data objects;
 * by factoring them out to these interfaces, the number of actual mapping
 * instances we have to maintain is significantly reduced (instead, the objects
 * where these interfaces are used may be maintaining extra data members) -
 * presentation format mappings using ContentParameters; by using interfaces,
 * we can allow these mappings to create new content parameters instances in
 * response to mapped value(s) (rather then the ubiquitous approach today where
 * these are effectively all static); some examples:
 * - provide list names based on a query to the device
 * - switch between forward and back as appropriate for some enumeration value
 * (clock, metering)
 */
public interface IDataObject
{
    /**
     * Get data object's unique name (within component)
     *
     * @return String Returned data object name
     */
    public String getDataObjectName();


    /**
     * Get a list of oids managed by this mapping
     *
     * @return Enumeration List of oids managed by this mapping
     *
     * @post enumerated oids are the ones which this data object can return
     * content parameters for
     */
    public Enumeration<ObjectId> getSupportedOids();


    /**
     * This method serves the required presentation formatting functionality
     *
     * @param newValue New value retrieved from the device
     * @return String Returned Template Name for the given value mapping
     */
    public String getTemplateNameForValue(Object newValue);

}
