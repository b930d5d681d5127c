package com.meldevo.m11.components.USBPowerSource.Interfaces;

import java.util.Vector;

/**
 * Interface for creating data objects
 */
public interface IDataObjectCreator {
  /**
   * Creates the persistant data objects for this component's configuration.
   * These objects are partial or full implementations of IDataObjects. This method will be called
   * after init () is called. These objects do not require a socket to read or write (get/set) their data.
   */
  public Vector createPersistentDataObjects(IPowerSourceDataSource theDS);
  
  /**
   * Create the dataSourceObjects that require a socket to read/write their data into the transient datasource
   * Note that the supported actions are mentioned in the corresponding object. The caller of this method will
   * not make changes to this object during execution.
   */
  public Vector createTransientDataObjects(IPowerSourceDataSource theDS, String theObjectName, String theCompName);
  
  /**
   * Creates data objects belonging to this environment. An environment is a high level operational perspective
   * of the power source. These DataObjects may be IReadableDataObjects. Unlike the previous methods
   * this method may be called before init () is called (i.e. examine all the resources and not just the 
   * responding ones).
   */
  public Vector createEnvironmentDataObjects(IPowerSourceDataSource theDataSource, String theEnvironmentName);
}
