package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;

import java.util.Vector;

/**
 * Interface for power source-specific behavior (PSDS: adds events in addition
 * to the non-volatile care behavior of the data source)
 */
public interface IPowerSourceDataSource extends IDataSource
{
    /**
     * Non-cached Get (without validation since M11's contract for non-cached
     * get does not have the validation and range checking part as is the case
     * with the master M11 interface)
     *
     * @param actualOID Oid to get data for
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
    public GetResult getNonCached(ObjectId actualOID)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException;


    /**
     * Add event to PSDS event queue
     *
     * @param evt Input event
     *
     * @pre event is not null
     * @post event is added to the event queue
     */
    public void addEvent(Vector evt);

}
