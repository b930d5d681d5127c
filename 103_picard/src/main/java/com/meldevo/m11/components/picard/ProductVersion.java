/*
 * Exposes a read-only product version string taken from permanent storage under the VersionNum key
 * for its component. When the read or the cast to String throws, the constructor uses the built-in
 * default version instead. The value is cached at construction, returned for every object id, and
 * writes are refused with an InvalidValueException.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;

public class ProductVersion implements IDataObject
{
    // Storage key of the version number
    private static final String kVersionName = "VersionNum";

    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentID;

    /**
     * Used only when reading the stored version throws.
     */
    private final String theDefaultVersion = "9.0.1.001"; 
    
    private String theProductVersion;

    ProductVersion(IPermanentStorage aPermanentStorage, ComponentID aComponentID)
    {
        thePermanentStorage = aPermanentStorage;
        theComponentID = aComponentID;        
        try
        {
            theProductVersion =  (String) thePermanentStorage.readData(theComponentID, kVersionName);                      
        } 
        catch (Exception e)
        {
            theProductVersion = theDefaultVersion;
        }
 
    }

    @Override
    public Object getValue(ObjectId obj) throws CommunicationException
    {
        // obj is ignored, and the userdata overload delegates here, so both return the same cached
        // string.
        return theProductVersion;
    }

    @Override
    public Object getValue(ObjectId obj, Object userdata) throws CommunicationException
    {
        return getValue(obj);
    }

    @Override
    public void setValue(ObjectId obj, Object value, SetResult result) throws InvalidValueException, CommunicationException
    {
        InvalidValueException exc = new InvalidValueException();
        // Thrown on every call, so the version cannot be changed through this object.
        throw exc;
    }

    @Override
    public IAvailability getAvailability(ObjectId obj)
    {
        // A new instance is built each call and always reports the value as available.
        IAvailability avail = new Availability(true);
        return avail;
    }

    @Override
    public IAllowedValues getAllowedValues(ObjectId obj)
    {
        // No allowed-value set or formatter is provided for the version.
        return null;
    }

    @Override
    public IFormatter getFormatter(ObjectId obj)
    {
        return null;
    }
}
