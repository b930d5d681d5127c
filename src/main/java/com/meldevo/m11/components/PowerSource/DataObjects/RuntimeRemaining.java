/*
 * Reports the battery's runtime remaining as an Integer read from the device. updateData drives
 * the reads through getNonCachedData. That method first asks the power source data source whether
 * the battery is disconnected. If it is, the method uses a fixed default response; otherwise it
 * sends an inquiry command through the device translator. The response is cleaned, validated as
 * four digits followed by a colon, and parsed. updateData caches the parsed value and notifies the
 * state monitor only on a change. getData serves only that cache and throws
 * NotInitializedException until an update has succeeded.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Data Object for runtime remaining.<p>
 */
public class RuntimeRemaining extends BaseDataObject implements IDataObject, IUpdatable
{
  private IDeviceTranslator theDeviceTranslator = null;

  private IStateMonitor theStateMonitor;
  private IPowerSourceDataSource thePowerSourceDataSource;
  private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.RuntimeRemaining.kOid;
  /**
   * Command text sent to the device through InquiryDataObject.inquiryGetNonCached when the battery
   * is connected.
   */
  private static final String kUPSLinkCommand = "j";
  private final static String kDataObjectName = "RuntimeRemaining";
  private static final ObjectId kBatteryDisconnectOid = com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;
  /**
   * Used instead of querying the device when the battery is disconnected; it passes validation and
   * parses to 0.
   */
  private static final String kDisconnectedBatteryDefault = "0000:";

  /**
   * cache for the value of runtime remaining<p>
   */
  private Integer theCachedValue = null;

  /**
   * Constructor for RuntimeRemaining<p>
   * @param theStateMonitor  The state monitor for notification of changes.<p>
   * @param theDeviceTranslator  translator for communication with device.<p>
   * @param thePowerSourceDataSource  powersource datasource
   */
  public RuntimeRemaining( IStateMonitor theStateMonitor,
                           IDeviceTranslator theDeviceTranslator,
                           IPowerSourceDataSource thePowerSourceDataSource)
  {
    this.theDeviceTranslator = theDeviceTranslator;
    this.theStateMonitor = theStateMonitor;
    this.thePowerSourceDataSource = thePowerSourceDataSource;
    setDataObjectName( kDataObjectName );
    addSupportedOid( kObjectId );
  } // end RuntimeRemaining constructor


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
        getResult.setValue( new Availability(theCachedValue != null) );
        break;

      case 0: // value
        // The value attribute throws rather than returning an error result when nothing is cached
        // yet, and it hands out a fresh Integer copy.
        if (theCachedValue != null)
        {
          getResult.setValue( new Integer(theCachedValue.intValue()) );
        }
        else
          throw new NotInitializedException();

        break;

      case 3: // formatter
        getResult.setValue( new NumberFormatter(kDataObjectName,4,0));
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
    if( objectId == null || objectId.equals( kObjectId ) == false )
    {
      throw new InvalidObjectIdException();
    }
    
    Boolean disconnectedBatteryBox = Boolean.FALSE;

    try{
        // Any exception or error result here leaves the flag false, so the device is still
        // queried.
        GetResult batteryDisconnectResult = this.thePowerSourceDataSource.get( kBatteryDisconnectOid );    //call get on datasource

          if (batteryDisconnectResult.hasError() == false)
          {
            disconnectedBatteryBox = (Boolean)batteryDisconnectResult.getValue();
          }
    }
    catch( Exception ex )
    {}

    String rawResponse = null;
    GetResult returnGetResult = new GetResult();

    if ( disconnectedBatteryBox.booleanValue() == false )
    {
      try
      {
        rawResponse = InquiryDataObject.inquiryGetNonCached( this.theDeviceTranslator, kUPSLinkCommand );
      }
      catch( Exception ex )
      {
        // Every inquiry failure is wrapped as a CommunicationException; updateData turns it into a
        // device-detect notification.
        throw new CommunicationException(ex);
      }
    } // end if
    else
    {
      rawResponse = kDisconnectedBatteryDefault;    //"0000:"
    } // end else

    // The cleaned response, not the raw one, is what gets validated and parsed.
    String response = cleanResponse( rawResponse );

    boolean isGoodResponse = validateResponse(response);

    if( isGoodResponse == false )
    {
      if( OEMDebug.OEM )
      {
        OEMDebug.log("RuntimeRemaining unknown response " + response);
      }
      // An invalid response yields an error result; updateData turns this into an
      // InvalidValueException and keeps the old cache.
      returnGetResult.setError();
    } // end if
    else
    {
      //--- parse ---
      String serviceBatteryStr = response.substring(0, 4);        //number of minute

      try
      {
        // For example, the response "0123:" gives the substring "0123", which parses to 123;
        // leading zeros are accepted.
        Integer serviceBattery = new Integer(serviceBatteryStr);

        returnGetResult.setValue(serviceBattery);
      }
      catch (Exception e)
      {
        if( OEMDebug.OEM )
        {
          OEMDebug.log("RuntimeRemaining unknown response " + serviceBatteryStr);
        }
        // Any parse failure still ends as an error result rather than an exception.
        returnGetResult.setError();
      }
    } // end else

    return returnGetResult;

  } // end getNonCachedData


  /**
   * @see IUpdatable#updateData<p>
   */
  public void updateData() throws InvalidValueException
  {
    try
    {
      GetResult getResult = getNonCachedData(kObjectId);

      if (getResult.hasError())
      {
        // This exception matches neither catch below, so it reaches the caller of updateData with
        // the cache untouched.
        throw new InvalidValueException();
      }

      Integer runTime = (Integer)getResult.getValue();

      // Notifies only when the value changes or on the first successful read, so repeated
      // identical readings stay silent.
      if ( theCachedValue == null || theCachedValue.equals(runTime) == false)
      {
        theCachedValue = runTime;
        theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
      }
    }
    catch ( CommunicationException ce )
    {
      DEBUG.Trace( "RuntimeRemaining comm err" );
      // A communication failure is reported under kDetectDeviceId with the value 2 instead of
      // being thrown, and the cached runtime is kept.
      theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
    }
    catch ( InvalidObjectIdException ioe )
    {
      DEBUG.Trace( "RuntimeRemaining invalid object id" );
    }//end catch
  } // end updateData


  ////////////////////////////////////////
  // Method Name:  isDynamic
  ////////////////////////////////////////

  public boolean isDynamic()
  {
    return( true );
  } // end isDynamic method


  /**
   * Accepts exactly five characters, where the first four are numeric and the fifth is ':'. For
   * example, "0123:" passes; "123:" fails on length, "01a3:" fails the numeric check, and "01234"
   * fails on its last character. A null response also fails.
   */
  private boolean validateResponse( String response )
  {
    boolean isGoodResponse = true;

    // check the length of response
    if( response == null ||
        response.length() != 5 )
    {
      isGoodResponse = false;
    } // end if
    else
    {
      // check the numeric first four characters
      if( isNumericString( response.substring( 0, 4 ) ) == false )
      {
        isGoodResponse = false;
      } // end if
      else if( response.charAt( 4 ) != ':' )
      {
        isGoodResponse = false;
      } // end else if
    } // end else

    return( isGoodResponse );
  } // end validateResponse method

} // end RuntimeRemaining class
