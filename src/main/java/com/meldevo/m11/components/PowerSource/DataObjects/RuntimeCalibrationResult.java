/*
 * Holds the last runtime calibration result as an Integer in permanent storage, under a fixed key,
 * and exposes it as one object id. The constructor takes the storage and component id from the
 * configuration and registers the object id. getData loads the value lazily through
 * getNonCachedData and caches it; it also reports availability and supplies a translating
 * formatter. setData writes to storage, then updates the cache and notifies the state monitor only
 * on a change. Unlike the date object, a missing storage entry is reported as the value 1, not as
 * an error.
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
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;

/**
 * Data Object that reads and writes the objectId for 
 * referred to as  "RuntimeCalibrationResult", defined as LastCalibrationResult.<p>.
 */
public class RuntimeCalibrationResult extends BaseDataObject implements IDataObject {

  private IStateMonitor theStateMonitor;
  private IPermanentStorage thePermanentStorage;
  private ComponentID theComponentId;

  private final static ObjectId kObjectId = LastCalibrationResult.kOid;
  private final static String kConfigurationKey = "RuntimeCalibrationResult";
  private final static String kDataObjectName = "RuntimeCalibrationResult";

  /**
   * attribute for RuntimeCalibrationResult value
   */
  private Integer theCachedValue = null;


  /**
   * Constructor for RuntimeCalibrationResult<p>
   * @param theConfiguration The configuration for the powersource component.<p>
   * @param theStateMonitor  State monitor for notification of changes.<p>
   */
  public RuntimeCalibrationResult( IConfiguration theConfiguration,
                                   IStateMonitor theStateMonitor )
  {
    this.theStateMonitor = theStateMonitor;
    this.thePermanentStorage = theConfiguration.getPermanentStorage();
    this.theComponentId = theConfiguration.getComponentId();

    setDataObjectName( kDataObjectName );
    addSupportedOid( kObjectId );

  } // end RuntimeCalibrationResult constructor


  /**
   * @see IDataObject#getData<p>
   */
  public GetResult getData(ObjectId objectId, int attribute)
    throws InvalidObjectIdException, NotInitializedException
  {
    /* Check Object Id */
    if (objectId == null || !objectId.equals(kObjectId))
        throw new InvalidObjectIdException();


    GetResult getResult = new GetResult();

    switch (attribute)
    {
      case 1: // availability
        getResult.setValue(new Availability(theCachedValue != null));
        break;

      case 0: // value
        if (theCachedValue == null)
        {
          try
          {
            getResult =getNonCachedData(kObjectId);
            // When storage has no entry, getNonCachedData returns 1, so 1 is cached and storage is
            // not read again on later calls.
            theCachedValue = (Integer)getResult.getValue();
          }
          catch (Exception e)
          {
            DEBUG.Trace("RuntimeCalibrationResult Exception");
            // get result is not updated if there is an exception thrown.
          }
        }

        // If the load failed the cache is still null and an error result is returned.
        if (theCachedValue == null)
          getResult.setError();
        else
          getResult.setValue( new Integer(theCachedValue.intValue()) );
        break;

      case 3: // formatter
        // kConfigurationKey and kDataObjectName hold the same text, so the formatter receives the
        // data object name either way.
        getResult.setValue(new TranslatingFormatter(kConfigurationKey));
        break;

      default:
        getResult.setError();
        break;
    }

    return getResult;

  } // end getData


  /**
   * @see IDataObject#getNonCachedData<p>
   */
  public GetResult getNonCachedData(ObjectId objectId)
    throws InvalidObjectIdException, CommunicationException
  {
    // Default reported whenever the storage read throws StorageEntryException. For example, an
    // empty storage entry makes this method return 1.
    Integer testResult = new Integer(1);

    /* Check Object Id */
    if (objectId == null || !objectId.equals(kObjectId))
        throw new InvalidObjectIdException();

    GetResult getResult = new GetResult();

    try
    {
      // If storage returns null, the null is passed on, and getData then returns an error because
      // its cache stays null.
      testResult = (Integer)thePermanentStorage.readData(theComponentId,kConfigurationKey);
    } // this test result is not initialized.
    catch (StorageEntryException se)
    {
      DEBUG.Trace("RuntimeCalibrationResult StorageEntry Exception");
    }

    // The value is set on every path, so this method never marks its result as an error.
    getResult.setValue( testResult );

    return getResult;

  } // end getNonCachedData


  /**
   * @see IDataObject#setData<p>
   */
  public void setData(ObjectId oid, Object aObject, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    /* Check Object Id */
    if( oid == null || oid.equals(kObjectId) == false )
    {
      throw new InvalidObjectIdException();
    }

    // Only Integer values are accepted; anything else is rejected before storage is touched.
    if( aObject == null || aObject instanceof Integer == false )
    {
      throw new InvalidValueException();
    }
    
    try
    {
      // On a failed write the cache and listeners are left unchanged, the result is marked
      // unsuccessful, and a CommunicationException carries the storage error.
      thePermanentStorage.writeData(theComponentId, kConfigurationKey, (Integer)aObject);
    }
    catch( StorageEntryException ex )
    {
      DEBUG.Trace("RuntimeCalibrationResult Storage Entry Exception");
      result.setSuccessful( false );
      throw ( new CommunicationException(ex) );
    }

    // For example, with 1 cached, setting Integer 1 again still writes to storage but sends no
    // change notification.
    if (theCachedValue == null || theCachedValue.equals(aObject) == false)
    {
      theCachedValue = (Integer)aObject;
      theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
    }

    result.setSuccessful( true );

  } // end setData


}
