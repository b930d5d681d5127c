package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Bypass output frequency setting, reached through double-byte device commands. Values are
 * five-character strings such as "AUTO " or "60/.1", checked against an eeprom-select list.
 */
public class BypassOutputFrequency
    extends BaseDataObject
    implements IDataObject, IUpdatable, IEepromSelectDataObject
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor;

    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency.kOid;
    private static final char kDeviceId = '\u0081';
    private static final char kFunctionGetId = '\u00e2';
    private static final char kFunctionSetId = '\u00f0';
    /**
     * The set function id doubles as the search key in the allowed-values string.
     */
    private static final byte kFunctionSetIdByte = (byte)kFunctionSetId; // 0xf0

    private static final String kDataObjectName = "BypassOutputFrequency";

    private String theCachedValue = null;
    private Vector theAvailableValues;

    /**
     * BypassOutputFrequency Constructor - takes backslashed eeprom value string
     */
    public BypassOutputFrequency( IStateMonitor stateMonitor,
                                  IDeviceTranslator deviceTranslator,
                                  String backSlashedAllowedValues,
                                  char eepromSelectSeparator )
    {
        theDeviceTranslator = deviceTranslator;
        theStateMonitor = stateMonitor;

        resetAllowedValues( backSlashedAllowedValues, eepromSelectSeparator );

        setDataObjectName( kDataObjectName );
        addSupportedOid( kObjectId );

    } // BypassOutputFrequency(IStateMonitor, IDeviceTranslator, String, char)

    /**
     * getData() supports value, availability, allowed values and formatter requests.
     */
    public GetResult getData( ObjectId oid, int infoType )
        throws InvalidObjectIdException, NotInitializedException
    {

        if( oid == null || !( oid.equals( kObjectId ) ) )
            throw new InvalidObjectIdException();

        GetResult reply = new GetResult();
        switch( infoType )
        {
            case 1: // availability
                reply.setValue( new Availability( theCachedValue != null ) );
                break;
            case 0: // value
                if( theCachedValue == null )
                    throw new NotInitializedException();
                reply.setValue( new String( theCachedValue ) );

                break;
            case 2: // allowed values
                reply.setValue( theAvailableValues.clone() );
                break;
            case 3: // formatter

                TranslatingFormatter formatter = new TranslatingFormatter( kDataObjectName );
                reply.setValue( formatter );
                break;
            default:
                reply.setError();
                break;
        }
        return reply;
    } // getData( ObjectId, int )

    /**
     * getNonCachedData() extracts the bypass output frequency and returns a formatted string.
     */
    public GetResult getNonCachedData( ObjectId oid )
        throws InvalidObjectIdException, CommunicationException
    {

        if( oid == null || !( oid.equals( kObjectId ) ) )
            throw new InvalidObjectIdException();

        GetResult reply = new GetResult();

        String dlData = null;
        try
        {
            // Any failure in the read, including unchecked ones, is wrapped as
            // CommunicationException so updateData can report it.
            dlData = DoubleByteDataObject.write( theDeviceTranslator,
                                                 String.valueOf( kDeviceId ),
                                                 String.valueOf( kFunctionGetId ) );
        }
        catch( Exception ex )
        {
            throw new CommunicationException( ex );
        }

        dlData = cleanResponse( dlData );

        if( validateResponse( dlData ) == false )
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
    } // getNonCachedData( ObjectId )

    /**
     * setData() sets the bypass output frequency to one of the allowed values.
     */
    public void setData( ObjectId oid, Object value, SetResult setResult )
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {

        // This dereferences value before the null check, so a null value throws
        // NullPointerException, not InvalidValueException.
        String stringValue = value.toString();

        if( oid == null || !( oid.equals( kObjectId ) ) )
        {
            throw new InvalidObjectIdException();
        }
        else if( stringValue == null || !( stringValue instanceof String ) )
        {
            throw new InvalidValueException();
        }

        // Resending the cached value does nothing more than report success.
        if( theCachedValue == null || !theCachedValue.equals( stringValue ) )
        {
            if( validateValue( stringValue ) == false )
                throw new InvalidValueException();

            if( OEMDebug.OEM )
            {
                OEMDebug.log( stringValue );
            }

            int dlData = -1;

            // The strings are matched exactly, with trailing spaces; an allowed value outside
            // these five still fails here.
            if( stringValue.equals( "AUTO " ) )
                dlData = 0xc0;
            else if( stringValue.equals( "60/.1" ) )
                dlData = 0xc1;
            else if( stringValue.equals( "60/3 " ) )
                dlData = 0xc2;
            else if( stringValue.equals( "50/.1" ) )
                dlData = 0xc3;
            else if( stringValue.equals( "50/3 " ) )
                dlData = 0xc4;
            else
                throw new InvalidValueException();

            String response = null;
            try
            {
                response =
                    DoubleByteDataObject.write( theDeviceTranslator,
                                                String.valueOf( kDeviceId ),
                                                String.valueOf( kFunctionSetId ),
                                                String.valueOf( (char)dlData ) );
                response = cleanResponse( response );
            }
            catch( Exception ex )
            {
                throw new CommunicationException( ex );
            }

            // The device reply, not the requested value, becomes the cache, provided it has the
            // five-character format.
            if( validateResponse( response ) == false )
                throw new InvalidValueException();

            theCachedValue = response;
            theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
        }

        setResult.setSuccessful( true );
    } // setData( ObjectId, Object, SetResult )

    /**
     * updateData() performs a cycle of polling to keep the data current.
     */
    public void updateData()
        throws InvalidValueException
    {

        try
        {
            GetResult tempResult = getNonCachedData( kObjectId );

            if( tempResult.hasError() )
                throw new InvalidValueException();

            String outFreq = (String)tempResult.getValue();
            if( theCachedValue == null || !theCachedValue.equals( outFreq ) )
            {
                if( OEMDebug.OEM )
                {
                    OEMDebug.log( outFreq );
                }
                theCachedValue = outFreq;
                theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
            }
        } // try
        catch( CommunicationException ce )
        {
            DEBUG.Trace( "BypassOutputFrequency comm err" );
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
        }
        catch( InvalidObjectIdException e )
        {
            DEBUG.Trace( "BypassOutputFrequency invalid object id" );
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
        // Some devices report a reduced list for this eeprom-select item. If the reduced list is
        // found, try to derive the extended list of values from the same string.
        StringBuffer functionByteBuffer = new StringBuffer();
        // The byte is sign-extended when cast, so 0xf0 becomes char 0xfff0, not 0x00f0. Both the
        // list lookup and the extended search use this char as their key.
        functionByteBuffer.append( (char)kFunctionSetIdByte );

        char controlChar;

        try
        {
            controlChar = functionByteBuffer.charAt( 0 );
        }
        catch( Exception e )
        {
            if( OEMDebug.OEM )
            {
                OEMDebug.log( "Use char data due to failed to convert kFunctionSetIdByte. Exception: "
                                + e );
            }
            controlChar = (char)kFunctionSetIdByte;
        }

        if( M11Debug.Development )
        {
            M11Debug.log( "EepromSelectDataObject.setAvailableValues() 0x"
                                + Integer.toHexString( (int)controlChar )
                                + ":"
                                + controlChar );
        }

        theAvailableValues =
            EepromSelectDataObject.setAvailableValues( backSlashedAllowedValues,
                                                       controlChar,
                                                       eepromSelectSeparator );
        // if we see the possibly incomplete set, inspect to see if we can derive the extended list
        if( theAvailableValues.size() == 4 )
        {
            Vector modifiedAllowedValues =
                modifiedAvailableSearch( backSlashedAllowedValues, functionByteBuffer.charAt( 0 ) );
            // only reset if we've found a better value
            if( modifiedAllowedValues.size() > theAvailableValues.size() )
            {
                theAvailableValues = modifiedAllowedValues;
            }
        }
        if( OEMDebug.OEM )
        {
            OEMDebug.log( "Allowed values: " + theAvailableValues.size() );
        }
    }

    /**
     * validateResponse performs a post-check of a response to a set operation or a normal get to
     * ensure that we are not getting invalid data
     */
    private boolean validateResponse( String response )
    {
        boolean isAuto = response != null && response.equals( "AUTO " );
        boolean validate = true;
        // "AUTO " passes as it is; anything else needs five characters with two leading digits and
        // a '/' at index 2. For example "50/3 " passes and "5/3  " fails.
        if( ( response == null )
            || ( ( !isAuto )
                && ( ( response.length() != 5 )
                    || ( !isNumericString( response.substring( 0, 2 ) ) )
                    || ( ( response.charAt( 2 ) != '/' ) ) ) ) )
            validate = false;

        // if the response is null, or does not match the format, return false.
        return validate;
    } // validateResponse( String )

    /**
     * validateValue performs a pre-check of a set value to ensure it is valid.
     */
    private boolean validateValue( String value )
    {
        if( value == null || theAvailableValues.indexOf( value ) == -1 )
            return false;
        return true;
    } // validateValue( String )

    /*
     * modifiedAvailableSearch is used to extract an extended eeprom-select list value. After the
     * search key, the data is expected to hold '4', the entry count and the entry length, followed
     * by the entries. With an entry count of 4, one more entry than the count is read.
     */
    private Vector modifiedAvailableSearch( String data, char modifierSearchKey )
    {
        Vector result = new Vector();

        if( data == null )
            return result;

        try
        {
            // The layout after the key is '4', the count and the entry length. For example, a
            // count of 4 and a length of 5 yields five 5-character entries starting right after
            // those digits.
            int funcChar = data.indexOf( modifierSearchKey );

            if( funcChar == -1 )
                return result;

            int entryNumIndex = funcChar + 1;

            // limit the prefix string to the special case
            if( data.charAt( entryNumIndex ) != '4' )
                return result;

            int entryNumVal = Character.digit( data.charAt( entryNumIndex + 1 ), 10 );
            int len = Character.digit( data.charAt( entryNumIndex + 2 ), 10 );

            // only the case of 4 listed entries is supported
            if( entryNumVal != 4 )
                return result;

            int beginChar = entryNumIndex + 3;
            // The loop runs to count plus one, reading one more entry than the listed count.
            for( int x = 0; x < entryNumVal + 1; ++x )
            {
                // A string that is too short throws here, and the catch keeps only the entries
                // read before the failure.
                result.addElement( data.substring( beginChar, beginChar + len ) );
                beginChar += len;
            }
        }
        catch( Exception e )
        {
            // no useful information could be derived from this otherwise malformed string
        }
        return result;
    } // modifiedAvailableSearch( String, char )
} // BypassOutputFrequency
