package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;

/**
 * Interface for reading data from a data object (runtime part); for data
 * objects that require the extra data (i.e. battery pack index), the separate
 * IDataObjectParam interface is implemented.
 */
public interface IReadableDataObject extends IDataObject
{
    /**
     * COMMAND!
     * Get data for the given data object
     *
     * @param oid Input oid of the data to get
     * @param options Input option flags specifying the Get operation (bitmask, see
     * GetFlags enumeration in enums.idl)
     *
     * @return GetResult Returned Get result
     *
     * @throws InvalidObjectIdException Invalid object id passed; OID is
     * outsidecomponent boundaries
     * @throws NotInitializedException Configuration/initialization error
     *
     * @pre none of the input parameters is null; oid is valid object id for the
     * component
     * @post exception is thrown or result is returned
     */
    public GetResult getData(ObjectId oid, int options)
            throws InvalidObjectIdException, NotInitializedException;


    /**
     * Non-cached get
     *
     * @param oid Oid to get data for
     *
     * @return GetResult Returned Get result
     *
     * @throws InvalidObjectIdException Invalid object id passed; OID is outside
     * component boundaries
     * @throws CommunicationException Communication error during operation with a
     * device where applicable
     * @throws InvalidValueException Internal error; typically interpreted as an
     * exception
     *
     * @pre none of the input parameters is null; oid is valid object id for the
     * component
     * @post if InvalidObjectIdException is thrown, CommunicationException is
     * thrown or InvalidValueException is thrown, result contains
     * GET_RESULT_ERROR; otherwise, result is set to GET_RESULT_OK and value is
     * set to the retrieved value; only exception to these rules is when there
     * is no component instance managing this config+ parameter - then,
     * GET_RESULT_UNAVAILABLE result is returned
     */
    public GetResult getNonCachedData(ObjectId oid)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException;

}
