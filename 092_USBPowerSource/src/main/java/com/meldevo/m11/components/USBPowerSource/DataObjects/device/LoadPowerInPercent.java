/*
 * Caches a load power percentage reading from a device, with two separate ids. Callers address the
 * object, and DataChanges are reported, with the LoadPower id held in kObjectId. The device itself
 * is queried with the LoadPowerPercent id held in kDeviceObjectId. updateData pulls a fresh Float
 * through getNonCachedData and stores it in theCachedValue. It returns a Vector with one
 * DataChange only when the value changed, or null otherwise. getData reads only the cache, so its
 * value and availability attributes stay uninitialized until updateData first succeeds.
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
import com.meldevo.m11.ds.powersource.battery.LoadPowerPercent;

import java.util.Vector;

public class LoadPowerInPercent extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Most recent percentage read from the device; it stays null until updateData first succeeds.
     */
    private Float theCachedValue;
    
    private final static String kDataObjectName = "LoadPowerInPercent";
    /**
     * The id callers must pass and the id placed in each DataChange. It is the only id registered
     * as supported.
     */
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LoadPower.kOid;
    /**
     * Used only as the translator's query key, so the cached number is the device's percentage
     * reading rather than its load power reading.
     */
    private final static ObjectId kDeviceObjectId = LoadPowerPercent.kOid;

    public LoadPowerInPercent( IDeviceTranslator aDeviceTranslator ){
        super();
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
    }
    
    public GetResult getData(ObjectId anObjectId, int anAttribute) throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("LoadPowerInPercent invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aGetResult = new GetResult();
        
        // Attributes 0, 1 and 3 are handled. Any other number gives an error result, not an
        // exception.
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
                // Not available until a value has been cached. Once one has, it stays available
                // even if later queries fail.
                aGetResult.setValue( theCachedValue==null?kNotAvailable:kAvailable );
                break;
                
            case 3: // string formatter
                aGetResult.setValue( new NumberFormatter( this ) );
                break;
            
            default:
                aGetResult.setError();
        }
        
        return aGetResult;
    }
    
    public GetResult getNonCachedData( ObjectId anObjectId ) throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("LoadPowerInPercent invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aResult = new GetResult();    
        Object anObject = null;

        try {
            // Queries with kDeviceObjectId even though the caller passed kObjectId, which is what
            // maps this object's id to the percentage reading.
            anObject = theDeviceTranslator.queryDevice(kDeviceObjectId.toString());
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
                // Every exception type other than the two declared ones, runtime exceptions
                // included, is reported as a communication failure.
                throw new CommunicationException();
            }
        }

        // A null or non-Float reply fails this check and raises InvalidValueException.
        if( anObject instanceof Float ){
            Float anLoadPowerPercent = (Float) anObject;
            aResult.setValue( anLoadPowerPercent );
        }
        else {
            DEBUG.Trace("LoadPowerInPercent invalid type " + anObject);
            throw new InvalidValueException();
        }

        return aResult;
    }
    
    public Vector updateData() throws InvalidValueException, CommunicationException {
        GetResult aGetResult = null;    
        Vector aDataChanges = null;
        
        try {
            // Passes kObjectId, the id registered in the constructor, so the supportsOid check in
            // getNonCachedData accepts it.
            aGetResult = getNonCachedData(kObjectId);
            if (aGetResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException anException) {
            //
            // Internal error object should always be supported!
            //
        }

        Float aValue = (Float) aGetResult.getValue();
        // The first reading always counts as a change. Afterwards, equals decides. For example,
        // 75.0 cached and 75.0 read returns null, while 80.0 read stores 80.0 and returns one
        // DataChange under kObjectId.
        if (null == theCachedValue || !theCachedValue.equals(aValue)) {   
            theCachedValue = aValue;
            aDataChanges = new Vector();
            aDataChanges.addElement( new DataChange(kObjectId, theCachedValue) );
        }
        
        return aDataChanges;
    }

}
