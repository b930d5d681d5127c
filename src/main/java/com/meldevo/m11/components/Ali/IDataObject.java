package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

/**
 * The IDataobject is the interface that must be implemented for all Objects that the
 * DataSource will contain. 
 */
public interface IDataObject
{
    /**
     * Return the access requested data object from the object's ID.
     * @param  anObjectId the objectID for this DataObject
     * @return the requested Object which is directly returnable
     * @throws CommunicationException
     */
    public Object getValue( ObjectId anObjectId )
        throws  CommunicationException;

    /**
     * Change the access requested data object and its value
     * based on the Object's ID
     * @param anObjectId the objectID for this DataObject
     * @param aValue New value to by used by this DataObject
     * @param aSetResult Object used set 
     * @throws InvalidValueException
     * @throws CommunicationException
     */
    public void setValue( ObjectId anObjectId, Object aValue, SetResult aSetResult )
        throws InvalidValueException, CommunicationException;
    
    /**
     * Return the availablility of the requested  data object based on its ObjectID
     * @param  anObjectId the object's oid
     * @return the Availability object that containe the data object's state
     */
    public IAvailability getAvailability( ObjectId anObjectId );

    /**
     * Return object that qualifies permissible values allowed by the requested
     * data objected identified by the object's ID
     * @param  anObjectId the object's oid
     * @return Object that qualifies this data object
     */
    public IAllowedValues getAllowedValues( ObjectId anObjectId );

    /**
     * Return formatter identified by the object's ID
     * @param  anObjectId the object's oid
     * @return IFormatter
     */
    public IFormatter getFormatter( ObjectId anObjectId );

}
