package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;

/**
* Inferface for writing a dataObject
*/
public interface IWritableDataObject {
  /**
   * Set data
   */
  public DataChange setData(ObjectId theObjId, Object aValue, SetResult res) throws InvalidObjectIdException,CommunicationException,InvalidValueException;
}
