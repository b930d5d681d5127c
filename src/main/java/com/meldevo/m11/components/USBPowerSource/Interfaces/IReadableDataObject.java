package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;

/**
 * Inferface for reading a dataObject
 */
public interface IReadableDataObject {
  /**
   * read ObjectId
   * 
   * @see com.meldevo.m11.arch.datasource.IDataSource
   */
  public GetResult getData(ObjectId theObjectId, int theRequestQualifiers) throws InvalidObjectIdException, NotInitializedException;

  /**
   * Get the value of an object id without using the cache.
   */
  public GetResult getNonCachedData(ObjectId theObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException;
}
