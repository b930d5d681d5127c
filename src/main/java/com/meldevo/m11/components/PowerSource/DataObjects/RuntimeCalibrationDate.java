/*
 * Exposes the last runtime calibration date, kept in the component's permanent storage under a
 * fixed key, as one object id. The storage handle and component id come from the configuration
 * given to the constructor, which also registers the supported object id. getData serves the
 * availability, value and formatter attributes. The value is loaded once through getNonCachedData
 * and then served from a cached Date. setData writes the new Date to storage first, and only then
 * refreshes the cache and notifies the state monitor when the date actually changed.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;

import java.util.Date;

/**
 * Data Object that reads and writes the objectId for 
 * referred to as  "RuntimeCalibrationDate", defined as LastCalibrationDate.<p>.
 */
public class RuntimeCalibrationDate extends BaseDataObject implements IDataObject {

  /**
   * Not read or written by any method shown here; the cached date is held in theCachedValue.
   */
  private String theCurrentValue=null;

  private IStateMonitor theStateMonitor;
  private IPermanentStorage thePermanentStorage;
  private ComponentID theComponentId;

  private final static ObjectId kObjectId = LastCalibrationDate.kOid;
  private final static String kConfigurationKey = "LastCalibrationDate";
  private final static String kDataObjectName = "RuntimeCalibrationDate";


  /**
   * cache for the value of the object<p>
   */
  private Date  theCachedValue;

  /**
   * Constructor for RuntimeCalibrationDate<p>
   * @param theConfiguration The configuration for the powersource component.<p>
   * @param theStateMonitor  State monitor for notification of changes.<p>
   */
  public RuntimeCalibrationDate( IConfiguration theConfiguration,
                                 IStateMonitor theStateMonitor )
  {
    this.theStateMonitor = theStateMonitor;
    this.thePermanentStorage = theConfiguration.getPermanentStorage();
    this.theComponentId = theConfiguration.getComponentId();

    setDataObjectName( kDataObjectName );
    addSupportedOid( kObjectId );

  } // end RuntimeCalibrationDate constructor


  /**
   * @see IDataObject#getData<p>
   */
  public GetResult getData(ObjectId objectId, int attribute)
    throws InvalidObjectIdException, NotInitializedException
  {
    /* Check Object Id */
    if (objectId == null || !objectId.equals(kObjectId))
        throw new InvalidObjectIdException();

    GetResult rv = new GetResult();

    switch (attribute)
    {
      case 1: // availability
        rv.setValue( new Availability(theCachedValue != null) );
        break;

      case 0: // value
        if (theCachedValue == null)
        {
          try
          {
            // On the first successful load the storage result is returned as it is; only later
            // calls hand out clones of the cache.
            rv = getNonCachedData(kObjectId);

            if( rv.hasError()==false)
            {
              // The Date is mutable, so a copy is cached and later changes to the object returned
              // by storage cannot alter the cache.
              theCachedValue =  (Date)((Date)rv.getValue()).clone();
            }
            break;
          }
          catch (Exception e)
          {
            // If the exception came from getNonCachedData, rv is still the empty result created
            // above, so the caller gets a plain error and the cache stays null for a retry on the
            // next call.
            DEBUG.Trace("RuntimeCalibrationDate Exception");
            rv.setError();
            break;
          }
        }
        // A clone is returned so callers cannot change the cached date in place.
        rv.setValue(theCachedValue.clone());
        break;

      case 3: // formatter
        rv.setValue(new DateFormatter(kDataObjectName));
        break;

      default:
        rv.setError();
        break;
    }

    return rv;

  } // end getData


  /**
   * @see IDataObject#getNonCachedData<p>
   */
  public GetResult getNonCachedData(ObjectId objectId)
    throws InvalidObjectIdException, CommunicationException
  {
    Date lastCalibrationDate = null;

    /* Check Object Id */
    if (objectId == null || !objectId.equals(kObjectId))
        throw new InvalidObjectIdException();

    GetResult rv = new GetResult();

    try
    {
      // A stored value that is not a Date raises ClassCastException here; it is not caught in this
      // method but by getData's catch-all.
      lastCalibrationDate = (Date)thePermanentStorage.readData(theComponentId,kConfigurationKey);
      rv.setValue( lastCalibrationDate );
    }
    catch (StorageEntryException se)
    {
      // A storage failure becomes an error result rather than an exception, so getData leaves the
      // cache empty.
      rv.setError();
    }
    return rv;

  } // end getNonCachedData


  public void setData(ObjectId oid, Object aObject, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    /* Check Object Id */
    if( oid == null || oid.equals(kObjectId) == false )
    {
      throw new InvalidObjectIdException();
    }

    if( aObject == null || aObject instanceof Date == false )
    {
      throw new InvalidValueException();
    }
    
    try
    {
      // Writing before touching the cache means a failed write leaves the cache and listeners
      // unchanged, and the caller sees both an unsuccessful result and a CommunicationException.
      this.thePermanentStorage.writeData(theComponentId, kConfigurationKey, aObject);
    }
    catch( StorageEntryException ex ){
      DEBUG.Trace("RuntimeCalibrationDate Storage Entry Exception");
      result.setSuccessful( false );
      throw ( new CommunicationException(ex) );
    }

    // Only a real change is announced. Setting the same date again still writes to storage but
    // sends no notification.
    if (theCachedValue == null || aObject.equals(theCachedValue) == false)
    {
      // The caller's own Date object is cached here, not a copy.
      theCachedValue = (Date)aObject;
      theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
    }

    result.setSuccessful( true );
  } // end setData


}
