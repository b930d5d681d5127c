/*
 * Adds getNonCached to IDataSource. It returns a GetResult for an object id and can fail with an
 * invalid id, a communication error or an invalid value.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;

public interface IPowerSourceDataSource extends IDataSource
{
    GetResult getNonCached(ObjectId theObjectId) 
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException;
}
