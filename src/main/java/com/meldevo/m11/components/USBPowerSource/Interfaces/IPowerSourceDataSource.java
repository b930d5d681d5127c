package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;

/**
 * Inferface for IDPS transient data
 */
public interface IPowerSourceDataSource extends IDataSource {
  /**
   * Get the value of an object id without using the cache.
   */
  public GetResult getNonCached(ObjectId theObjectId) throws InvalidObjectIdException, CommunicationException, InvalidValueException;
}
