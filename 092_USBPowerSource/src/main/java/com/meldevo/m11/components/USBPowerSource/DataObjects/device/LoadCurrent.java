/*
 * Holds the latest load current reading from a device, read through an IDeviceTranslator, and
 * serves it under a single object id. updateData calls getNonCachedData to query the device,
 * stores the Float in theCachedValue, and returns a Vector holding one DataChange only when the
 * reading differs from the cache; otherwise it returns null. getData reads only that cache and
 * never touches the device. Until the first successful updateData, attribute 0 throws
 * NotInitializedException and attribute 1 reports not available. The constructor marks the object
 * dynamic and registers its one supported id.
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

public class LoadCurrent extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Last reading taken from the device; it stays null until updateData first succeeds, and the
     * availability attribute is derived from it.
     */
    private Float theCachedValue;
    
    private final static String kDataObjectName = "LoadCurrent";
    /**
     * The only id this object accepts; its string form is also the key passed to the device query.
     */
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LoadCurrent.kOid;

    public LoadCurrent( IDeviceTranslator aDeviceTranslator ){
        super();
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        // Registering the id here is what lets the supportsOid checks in getData and
        // getNonCachedData accept it.
        addSupportedOid(kObjectId);
    }
    
    public GetResult getData(ObjectId anObjectId, int anAttribute) throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("LoadCurrent invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aGetResult = new GetResult();
        
        // Only attributes 0, 1 and 3 are handled. Attribute 2 and every other number reach the
        // default and return an error result rather than throwing.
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
            DEBUG.Trace("LoadCurrent invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aResult = new GetResult();    
        Object anObject = null;

        try {
            // Every exception the translator throws is caught below and rethrown as a new,
            // declared exception type.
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
                // Anything that is neither an invalid value nor an invalid id, runtime exceptions
                // included, is reported as a communication failure. The original exception is not
                // attached.
                throw new CommunicationException();
            }
        }

        // Only a Float reply is accepted. A null reply also fails instanceof and becomes
        // InvalidValueException.
        if( anObject instanceof Float ){
            Float anInputVoltage = (Float) anObject;
            aResult.setValue( anInputVoltage );
        }
        else {
            DEBUG.Trace("LoadCurrent invalid type " + anObject);
            throw new InvalidValueException();
        }

        return aResult;
    }
    
    public Vector updateData() throws InvalidValueException, CommunicationException {
        GetResult aGetResult = null;    
        Vector aDataChanges = null;
        
        try {
            // Goes to the device on every call. A device or type failure propagates before the
            // cache is touched, so the previous value survives it.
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
        // The first reading always counts as a change because the cache is null. After that,
        // equals decides. For example, with 1.5 cached, a reading of 1.5 returns null, while 1.6
        // replaces the cache and returns one DataChange carrying 1.6.
        if (null == theCachedValue || !theCachedValue.equals(aValue)) {   
            theCachedValue = aValue;
            aDataChanges = new Vector();
            aDataChanges.addElement( new DataChange(kObjectId, theCachedValue) );
        }
        
        return aDataChanges;
    }

} // End of Class LoadCurrent
