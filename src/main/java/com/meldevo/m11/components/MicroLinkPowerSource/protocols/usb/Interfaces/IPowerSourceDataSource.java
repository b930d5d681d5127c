package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;

/**
 * Data source for the power source that adds a cache bypass and per-oid activated, gettable and
 * settable checks to IDataSource. The checks may throw CommunicationException, so callers should
 * be ready for a failure instead of a plain false.
 */
public interface IPowerSourceDataSource extends IDataSource {

    /**
     Execute a non-cached or run-time get of the supplied ObjectId

     @param oid the ObjectId of the desired UPS data
     @return the supplied ObjectId's value
     wrapped within a GetResult object.
     */
    public GetResult getNonCached(ObjectId oid)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException;

    /**
     Determine if the supplied ObjectId's data is activated.

     @param oid the ObjectId of the desired activation state.
     @return boolean, true if the data is activated, otherwise, false.
     */
    public boolean isActivated(ObjectId oid)
      throws InvalidObjectIdException, CommunicationException;

    /**
     Determine if the supplied ObjectId's data is gettable.

     @param oid the ObjectId of the desired gettable state.
     @return boolean, true if the data is gettable, otherwise, false.
     */
    public boolean isGettable(ObjectId oid)
      throws InvalidObjectIdException, CommunicationException;

    /**
     Determine if the supplied ObjectId's data is settable.

     @param oid the ObjectId of the desired settable state.
     @return boolean, true if the data is settable, otherwise, false.
     */
    public boolean isSettable(ObjectId oid)
      throws InvalidObjectIdException, CommunicationException;
}
