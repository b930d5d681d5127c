package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataBus;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.IDataValidator;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * The power-source-facing side of the data bus. Reads and writes are delegated to the M11 side,
 * while registered power source data sources are polled through gatherPSResponses.
 */
public class PSSide implements IDataSource, IDataBus 
{
  private M11SideDataBus theM11Side = null;
  private Vector<IDataSource> thePSDataSources = new Vector<IDataSource>();

  /**
   * Get the data value associated with the oid
   * $PARAM
   *  ObjectId oid - id to get
   * $RETURN
   *  Object - value of requested id
   * $THROWS
   *  InvalidObjectIdException - oid parameter is unknown
   *  CommunicationException - communication half encountered error and might recover
   *                           at some point in the future
   */
  @Override
  public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
  {
    // theM11Side must be set with setM11Side before any get, set or getSupportedOids call.
    return theM11Side.getM11DataSource().get(oid);
  }

  /**
   * Get the data value associated with the oid for thePSNumber.
   * for several instances	of the data source.
   * $PARAM
   *  ObjectId oid - id to get
   * $RETURN
   *  Object - value of requested id
   * $THROWS
   *  InvalidObjectIdException - oid parameter is unknown
   *  CommunicationException - communication error occured but might recover in the future
   */
  public GetResult get(ObjectId oid, int sequenceNumber) throws InvalidObjectIdException, CommunicationException
  {
    return theM11Side.getM11DataSource().get(oid, sequenceNumber);
  }

  /**
   * Get the data value associated with the oid
   * $PARAM
   *  ObjectId oid - id to get
   *  Object parameter - parameter needed for the getting the data.
   *                     may be null.
   * $RETURN
   *  Object - value of requested id
   * $THROWS
   *  InvalidObjectIdException - oid parameter is unknown
   *  CommunicationException - communication half encountered error and might recover
   *                           at some point in the future
   */
  @Override
  public GetResult get(ObjectId oid, Object Parameter) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    return theM11Side.getM11DataSource().get(oid, Parameter);
  }

  /**
   * Set the data value associated with the oid
   * $PARAM
   *  ObjectId oid - id to get
   *  Object data - value to set
   * $THROWS
   *  InvalidValueException - the data is not supported with that id
   *  InvalidObjectIdException - the id is unsupported
   *  CommunicationException - communication half encountered error and might recover
   *                           at some point in the future
   */
  @Override
  public SetResult set(ObjectId oid, Object data) throws InvalidValueException, InvalidObjectIdException, CommunicationException
  {
    return theM11Side.getM11DataSource().set(oid, data);
  }

  /**
   * Get the OIDs supported by this data source
   * $RETURN
   *  enumeration of ObjectId
   */
  @Override
  public Enumeration getSupportedOids()
  {
    return theM11Side.getM11DataSource().getSupportedOids();
  }

  /**
   * Register the data source with the bus
   * $PARAM 
   *  IDataSource dataSource - datasource to register
   * $THROWS
   *  RegistrationException - unable to register consumer
   */
  @Override
  public void registerDataSource(IDataSource dataSource) throws RegistrationException
  {
    // Duplicates are not checked, so a source registered twice is also polled twice.
    thePSDataSources.add(dataSource);
  }

  /**
   * Unregister the data source from the bus
   * $PARAM
   *  IDataSource dataSource - consumer to unregister
   * $THROWS
   *  RegistrationException - unable to unregister consumer
   */
  @Override
  public void unRegisterDataSource(IDataSource dataSource) throws RegistrationException
  {
    thePSDataSources.remove(dataSource);
  }
  /**
   * Data validators are not supported on this bus; registering or unregistering one always throws.
   */
  public void registerDataValidator(IDataValidator dataValidator) throws RegistrationException
  {
    throw new RegistrationException();
  }
  public void unRegisterDataValidator(IDataValidator dataValidator) throws RegistrationException
  {
    throw new RegistrationException();
  }

  void setM11Side(M11SideDataBus aM11Side)
  {
    theM11Side = aM11Side;
  }

  /**
   * Returns one entry per registered source, in registration order. Each entry is either the value
   * or the exception thrown for that source, so callers must check the type of every element.
   */
  public Vector<Object> gatherPSResponses(ObjectId oid)
  {
    Vector<Object> rc = new Vector<Object>();
    Iterator<IDataSource> it = thePSDataSources.iterator();
    while(it.hasNext())
    {
      IDataSource curDataSource = it.next();
	  try
	  {
        rc.add((curDataSource.get(oid)).getValue());
	  }
	  catch(Exception e)
	  {
		rc.add(e);
      }
    }
    return rc;
  }

  /**
   * Returns a copy, so callers cannot change the registered list through it.
   */
  Vector<IDataSource> getPSDataSources()
  {
    Vector<IDataSource> rc = new Vector<IDataSource>();
    rc.addAll(thePSDataSources);
    return rc;
  }
}
