/*
 * Keeps the latest input line voltage read from a device and serves it under one object id.
 * updateData obtains a fresh Float via getNonCachedData, which asks the IDeviceTranslator using
 * the id's string form. It stores the value in theCachedValue and returns a one-element Vector of
 * DataChange only when the value changed; an unchanged value gives null. getData answers from the
 * cache without contacting the device. Unlike some sibling data objects, updateData turns an
 * InvalidObjectIdException into InvalidValueException, so callers only ever see its two declared
 * exception types.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

public class InputLineVoltage extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Null until updateData first stores a reading. getData's value and availability attributes
     * are both derived from it.
     */
    private Float theCachedValue;
    
    private final static String kDataObjectName = "InputLineVoltage";
    /**
     * The single id accepted by supportsOid. Its string form is also the device query key.
     */
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.InputLineVoltage.kOid;

    public InputLineVoltage( IDeviceTranslator aDeviceTranslator ){
        super(); 
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        // This registration is what makes supportsOid accept kObjectId in both getter methods.
        addSupportedOid(kObjectId);
    }
    
    public GetResult getData(ObjectId anObjectId, int anAttribute) throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("InputLineVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aGetResult = new GetResult();
        
        // Attributes 0, 1 and 3 are served. The default branch covers every other value.
        switch (anAttribute) {
            case 0: // cached value
                if (null == theCachedValue) {
                    throw new NotInitializedException();
                }
                else {
                    aGetResult.setValue( theCachedValue );
                }
                break;
                
            case 1: // availability status
                //
                // Each BaseDataObject has an indication of availability
                // The default value for data availability is null which implies
                // data is not available.  The caching of new values of data from
                // the device sets this value.
                //
                aGetResult.setValue( theCachedValue==null?kNotAvailable:kAvailable );
                break;
                
            case 3: // string formatter
                // The formatter is built around this data object rather than around the current
                // value.
                aGetResult.setValue( new NumberFormatter( this ) );
                break;
            
            default:
                //
                // Unsupported attribute
                //
                aGetResult.setError();
        }
        
        return aGetResult;
    }
    
    public GetResult getNonCachedData( ObjectId anObjectId ) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("InputLineVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aResult = new GetResult();    
        Object anObject = null;

        try {
            // Any exception from the translator is caught and translated below. A successful call
            // may still return something other than a Float.
            anObject = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception anException) {
           //
           // Map the exception onto the declared exception types
           //
            if (anException instanceof InvalidValueException) {
                throw new InvalidValueException();
            }
            else if (anException instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException();
            }
            else {
                // Any exception type not listed above, including runtime exceptions, becomes a
                // communication failure, and the original is not kept.
                throw new CommunicationException();
            }
        }

        // A null or non-Float reply is treated as an invalid value.
        if( anObject instanceof Float ){
            Float aFloat = (Float) anObject;
            aResult.setValue( aFloat );
        }
        else {
            DEBUG.Trace("InputLineVoltage invalid type " + anObject);
            throw new InvalidValueException();
        }

        return aResult;
    }
    
    public Vector updateData() throws InvalidValueException, CommunicationException {
        GetResult aGetResult = null;    
        Vector aDataChanges = null;
        
        try {
            // Queries the device on each call. A failure propagates before the cache changes, so
            // the previous reading is kept.
            aGetResult = getNonCachedData(kObjectId);
            if (aGetResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException anException) {
            // Wraps the id failure so the method's declared exception types still cover it,
            // keeping the original as the cause.
            throw new InvalidValueException(anException);
        }

        Float aValue = (Float) aGetResult.getValue();
        // The first reading is always a change. After that, equals decides. For example, 230.0
        // cached and 230.0 read returns null, while 229.5 read updates the cache and returns one
        // DataChange.
        if (null == theCachedValue || !theCachedValue.equals(aValue)) {   
            theCachedValue = aValue;
            aDataChanges = new Vector();
            aDataChanges.addElement( new DataChange(kObjectId, theCachedValue) );
        }
        
        return aDataChanges;
    }

} // End of Class InputLineVoltage
