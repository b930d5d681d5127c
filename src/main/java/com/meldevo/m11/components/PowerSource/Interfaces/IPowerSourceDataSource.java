package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;

/**
 * specialized Interface from IDatasource
 */

public interface IPowerSourceDataSource extends IDataSource {

    /**
     * execute a get operation and wait for the value
     * 
     * @param inOID
     *            identifies one object
     * @return value of the object
     * @throws InvalidObjectIdException
     *             The executeGet could not receive a value because of an
     *             exception that occured
     * @throws CommunicationException
     *             communication to the device fail
     */
    public GetResult getNonCached(final ObjectId inOID)
            throws InvalidObjectIdException, CommunicationException;

}
