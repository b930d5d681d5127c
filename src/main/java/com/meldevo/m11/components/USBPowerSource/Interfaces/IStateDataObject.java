package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;

import java.util.Vector;

/**
 * Inferface for a state information in the IDPS (i.e. particularly a devices state as determined by a group of parameters)
 */
public interface IStateDataObject {
  /**
   * Check if this particular DataChange is of interest to this DataObject.
   */
  public Vector dataChangeNotify(ObjectId theObjId, Object oldValue);
}
