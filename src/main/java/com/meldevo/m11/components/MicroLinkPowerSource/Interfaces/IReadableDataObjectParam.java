package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;

/**
 * Same as regular IDataObject interface with the added parameter object
 * parameter passed along during Get operation
 */
public interface IReadableDataObjectParam extends IReadableDataObject
{
    /**
     * Get data for the given data object
     *
     * @param oid Input oid of the data to get
     * @param param Parameter object (currently only needed by Settings clean-up
     * in order for it to take the requested action for the day - that is, to
     * determine which constantly current component to either provide Settings
     * with a new default for)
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
    public GetResult getData(ObjectId oid, Object param)
            throws InvalidObjectIdException, NotInitializedException;

}
