/*
 * Keeps the latest load power reading from a device and exposes it under one object id. updateData
 * fetches a fresh Float through getNonCachedData, which queries the IDeviceTranslator with the
 * id's string form. It caches that value and returns a one-element Vector of DataChange only when
 * the value changed; otherwise it returns null. getData answers from the cache alone: the value,
 * an availability flag, or a NumberFormatter. The value and flag reflect nothing until updateData
 * has succeeded once.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

public class LoadPower extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Null until the first successful updateData; getData attributes 0 and 1 both depend on it.
     */
    private Float theCachedValue;
    
    private final static String kDataObjectName = "LoadPower";
    /**
     * Single supported id, used both for the supportsOid checks and as the device query key.
     */
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LoadPower.kOid;

    public LoadPower( IDeviceTranslator aDeviceTranslator ){
        super();         
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
    }
    
    public GetResult getData(ObjectId anObjectId, int anAttribute) throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("LoadPower invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aGetResult = new GetResult();
        
        // Attributes 0, 1 and 3 are served. Every other attribute number yields an error result
        // instead of an exception.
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
                // Availability follows the cache alone. It is not available before the first
                // stored value, and it stays available afterwards even if later device queries
                // fail.
                aGetResult.setValue( theCachedValue==null?kNotAvailable:kAvailable );
                break;
                
            case 3: // string formatter
                aGetResult.setValue( new NumberFormatter( this ) );
                break;
            
            default:
                // Unsupported attribute: the caller must check hasError.
                aGetResult.setError();
        }
        
        return aGetResult;
    }
    
    public GetResult getNonCachedData( ObjectId anObjectId ) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("LoadPower invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult aResult = new GetResult();    
        Object anObject = null;

        try {
            // The id's string form is the query key for the translator.
            anObject = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception anException) {
            // Maps the caught exception onto the declared types by creating new instances.
            // Anything else, including runtime exceptions, becomes CommunicationException.
            if (anException instanceof InvalidValueException) {
                throw new InvalidValueException();
            }
            else if (anException instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException();
            }
            else {
                throw new CommunicationException();
            }
        }

        // A reply that is null or of any non-Float type is rejected with InvalidValueException.
        if( anObject instanceof Float ){
            Float anInputVoltage = (Float) anObject;
            aResult.setValue( anInputVoltage );
        }
        else {
            DEBUG.Trace("LoadPower invalid type " + anObject);
            throw new InvalidValueException();
        }

        return aResult;
    }
    
    public Vector updateData() throws InvalidValueException, CommunicationException {
        GetResult aGetResult = null;    
        Vector aDataChanges = null;
        
        try {
            aGetResult = getNonCachedData(kObjectId);
            if (aGetResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException anException) {
        }

        Float aValue = (Float) aGetResult.getValue();
        // Reports a change on the first reading and whenever equals fails. For example, 40.0
        // cached and 40.0 read returns null, while 42.5 read updates the cache and returns one
        // DataChange.
        if (null == theCachedValue || !theCachedValue.equals(aValue)) {   
            theCachedValue = aValue;
            aDataChanges = new Vector();
            aDataChanges.addElement( new DataChange(kObjectId, theCachedValue) );
        }
        
        return aDataChanges;
    }

}
