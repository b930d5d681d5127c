package com.meldevo.m11.arch.datasource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;

/**
 * This interface indicates to communications infrastructure that the
 * implementing class is a source of data, usually an embedded channel in an
 * external device or component IO devices.
 *
 * @see com.meldevo.m11.arch.datasource.IDataConsumer
 * @see com.meldevo.m11.arch.datasource.IDataBus
 */
public interface IDataSource
{
    /**
     * Gets a GetResult object associated with the given ObjectId.
     *
     * @param anObjectId ObjectId
     * @return GetResult
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public GetResult get(ObjectId anObjectId)
    throws InvalidObjectIdException, CommunicationException;

    /*
     * Gets the information of the given type (see DataSourceGetType)
     * associated with the given ObjectId.
     */
    public GetResult get(ObjectId anObjectId, int getType)
    throws InvalidObjectIdException, CommunicationException;

    /**
     * Gets the value associated with the given object ID and the specified type.
     *
     * @param anObjectId ObjectId
     * @param aValue Object -- given to ensure that it is a valid value for the parameter
     *
     * @return GetResult
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public GetResult get(ObjectId anObjectId, Object aValue)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException;

    /**
     * Returns an enumeration containing all the OIDs supported by this data source.
     *
     * @return EnumerationForm.iterator
     */
    public Enumeration getSupportedOids();

    /**
     * Sets the value associated with the given object ID.
     *
     * @param anObjectId ObjectId
     * @param aValue Object
     * @return SetResult
     * @exception InvalidValueException
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public SetResult set(ObjectId anObjectId, Object aValue)
    throws InvalidValueException, InvalidObjectIdException, CommunicationException;
}
