package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.bypass.LowerBypassLimit;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Data object for the bypass low transfer point, an eeprom-select setting read and written with
 * the "l" command. The value is cached as a string and is valid only if it appears in the
 * allowed-values list.
 */
public class BypassLowTransferPoint
    extends BaseDataObject
    implements IDataObject, IUpdatable, IEepromSelectDataObject
{

    private IDeviceTranslator       theDeviceTranslator     = null;
    private IStateMonitor           theStateMonitor;

    private static final ObjectId   kObjectId               = LowerBypassLimit.kOid;
    private static final String     kUPSLinkCommand         = "l";
    private static final String     kDataObjectName         = "BypassLowTransferPoint";

    /**
     * Stays null until a poll or set succeeds, so availability reports false and value requests
     * throw NotInitializedException until then.
     */
    private String                  theCachedValue;
    private Vector                  theAvailableValues;

    /**
     * Constructor takes the state monitor, the device translator and the eeprom-select allowed
     * values.
     */
    public BypassLowTransferPoint( IStateMonitor stateMonitor,
                                   IDeviceTranslator deviceTranslator,
                                   String backSlashedAllowedValues,
                                   char eepromSelectSeparator )
    {
        theDeviceTranslator = deviceTranslator;
        theStateMonitor = stateMonitor;

        // This must follow the assignment of the translator and state monitor, because
        // resetAllowedValues immediately polls the device through updateData.
        resetAllowedValues( backSlashedAllowedValues, eepromSelectSeparator );

        setDataObjectName( kDataObjectName );
        addSupportedOid( kObjectId );

    } // BypassLowTransferPoint( IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator,
      // String backSlashedAllowedValues, char eepromSelectSeparator )

    /**
     * Gets the data requested.
     * 
     * @param oid Oid of the data requested.
     * @param infoType Type of data requested.
     * @return GetResult Data requested.
     * @throws InvalidObjectIdException Indicates the oid is not supported.
     * @throws NotInitializedException Indicates that the data has never been read. Try
     *         getNonCachedData() instead.
     */
    public GetResult getData( ObjectId oid, int infoType )
        throws InvalidObjectIdException, NotInitializedException
    {
        // Only the single lower bypass limit oid is served; a null oid is rejected the same way as
        // a foreign one.
        if( oid == null || !( oid.equals( kObjectId ) ) )
            throw new InvalidObjectIdException();

        GetResult reply = new GetResult();
        switch( infoType )
        {
            case 1: // availability
                // Availability means only that a value has been cached, not that the device is
                // currently reachable.
                reply.setValue( new Availability( theCachedValue != null ) );
                break;
            case 0: // value
                if( theCachedValue == null )
                    throw new NotInitializedException();
                reply.setValue( new String( theCachedValue ) );

                break;

            case 2: // allowed values
            {
                // A clone is returned so callers cannot change the list that validateValue checks
                // against.
                reply.setValue( theAvailableValues.clone() );
                break;
            }

            case 3: // formatter
            {
                // The formatter is built afresh on each request with the arguments 3 and 0.
                NumberFormatter formatter = new NumberFormatter( kDataObjectName,
                                                                 3,
                                                                 0 );
                reply.setValue( formatter );
                break;
            }
            default:
                reply.setError();
        }
        return reply;
    } // public GetResult getData(ObjectId oid, int infoType)

    /*
     * (non-Javadoc)
     * 
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#getNonCachedData(com.meldevo.m11.arch.ObjectId)
     */
    /**
     * Gets the non cached data requested.
     * 
     * @param oid ObjectId of the data requested.
     * @return GetResult data requested.
     * @throws InvalidObjectIdException Indicates no non cached data for the requested oid.
     * @throws CommunicationException Indicates there was an error communicating with the device.
     */
    public GetResult getNonCachedData( ObjectId oid )
        throws InvalidObjectIdException, CommunicationException
    {
        if( oid == null || !( oid.equals( kObjectId ) ) )
            throw new InvalidObjectIdException();

        GetResult reply = new GetResult();

        String dlData = null;
        // The device reply is cleaned before validation, so a value is accepted only if its
        // cleaned text matches an allowed entry exactly.
        dlData = cleanResponse( EepromSelectDataObject.selectGetNonCached( theDeviceTranslator,
                                                                           kUPSLinkCommand ) );

        // Any reply outside the allowed list becomes an error result, not an exception, so callers
        // must check hasError.
        if( validateValue( dlData ) == false )
        {
            if( OEMDebug.OEM )
            {
                OEMDebug.log( kDataObjectName + " unknown response " + dlData );
            }
            reply.setError();
        }
        else
            reply.setValue( dlData );

        return reply;

    } // public GetResult getNonCachedData(ObjectId oid)

    /**
     * Sets the data value.
     * 
     * @param oid ObjectId of the data to set.
     * @param value Value of the data to set. Must be a String object.
     * @param setResult SetResult container reports the status of the set.
     * @throws InvalidObjectIdException Indicates the oid is unknown.
     * @throws CommunicationException Indicates there was a communication error with the device.
     * @throws InvalidValueException Indicates the value passed was invalid.
     */
    public void setData( ObjectId oid, Object value, SetResult setResult )
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if( oid == null || !( oid.equals( kObjectId ) ) )
        {
            throw new InvalidObjectIdException();
        }
        else if( value == null || !( value instanceof String ) )
        {
            throw new InvalidValueException();
        }

        // Setting the value that is already cached reports success with no device write and no
        // change notification.
        if( theCachedValue != null && theCachedValue.equals( value ) )
        {
            setResult.setSuccessful( true );
            return;
        }

        else if( validateValue( (String)value ) == false )
        {
            throw new InvalidValueException();
        }

        else
        {
            // Write the value to the device
            String dlData = EepromSelectDataObject.eepromSelectSet( theDeviceTranslator,
                                                                    value,
                                                                    kUPSLinkCommand );
            // The write counts only if the device echoes the requested value exactly; anything
            // else is treated as a communication failure and leaves the cache unchanged.
            if( dlData == null || !( dlData.equals( (String)value ) ) )
            {
                throw new CommunicationException();
            }

            // Update the cached value, notify clients
            theCachedValue = dlData;
            // The cache is updated before listeners are notified, so a listener reading getData
            // sees the new value.
            theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );

            setResult.setSuccessful( true );

            return;
        }

    } // public void setData(ObjectId oid, Object value, SetResult setResult)

    /**
     * updateData() performs a cycle of polling to keep the data current.
     */
    public void updateData()
        throws InvalidValueException
    {
        try
        {
            GetResult tempResult = getNonCachedData( kObjectId );

            // An error from the poll is thrown as InvalidValueException to the caller; the cache
            // and listeners are left untouched.
            if( tempResult.hasError() )
                throw new InvalidValueException();

            String eepromValue = (String)tempResult.getValue();
            // If the returned value is different from the cached version, notify any listeners
            if( theCachedValue == null || !( eepromValue.equals( theCachedValue ) ) )
            {
                theCachedValue = eepromValue;
                theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
            }
        } // try
        catch( CommunicationException ce )
        {
            DEBUG.Trace( "BypassLowTransferPoint comm err" );
            // A communication failure is reported on the device-detect id with the value 2, not
            // thrown.
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
        }
        catch( InvalidObjectIdException e )
        {
            DEBUG.Trace( "BypassLowTransferPoint invalid object id" );
        }
    } // public void updateData()

    public boolean isDynamic()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject#resetAllowedValues(java.lang.String,
     *      char)
     */
    public void resetAllowedValues( String backSlashedAllowedValues, char eepromSelectSeparator )
    {
        // The command letter is the key used to find this item's entries in the backslashed list.
        theAvailableValues =
            EepromSelectDataObject.setAvailableValues( backSlashedAllowedValues,
                                                        kUPSLinkCommand.charAt( 0 ),
                                                        eepromSelectSeparator );

        try
        {
            // The refresh is best effort: every failure is swallowed so construction and reset
            // still complete with an empty cache.
            updateData();
        }
        catch( Exception ex )
        {
        }

    }

    /**
     * validateValue performs a pre-check of a set value to ensure it is valid.
     */
    private boolean validateValue( String value )
    {

        // A null value or one not in the list is invalid; with an empty list, nothing validates.
        if( value == null || theAvailableValues.indexOf( value ) == -1 )
            return false;

        return true;
    } // validateValue( String )

} // public class BypassLowTransferPoint extends BaseDataObject
  // implements IDataObject, IUpdatable, IEepromSelectDataObject
