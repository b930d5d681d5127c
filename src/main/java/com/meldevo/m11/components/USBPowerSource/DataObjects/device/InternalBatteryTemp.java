/*
 * Caches the internal battery temperature and serves it under one object id. It checks a battery
 * disconnected flag through an IPowerSourceDataSource before each device query. When the flag
 * reads true, the IDeviceTranslator is skipped and a fixed 0 is reported. When the flag is false,
 * cannot be read, or comes back as an error, the device is queried. updateData takes the result of
 * getNonCachedData, caches it, and returns a Vector with one DataChange only when the value
 * changed, or null otherwise. getData answers only from the cache, so nothing is available before
 * updateData first succeeds.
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
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;

import java.util.Vector;

public class InternalBatteryTemp extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Used only to read the battery disconnected flag. Temperature readings themselves come from
     * the translator.
     */
    private IPowerSourceDataSource thePowerSource;
    /**
     * Null until updateData first stores a value, which may be the disconnected default.
     */
    private Float theCachedValue;
    
    private final static String kDataObjectName = "InternalBatteryTemp";
    private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp.kOid;
    private final static ObjectId kBatteryDisconnectOid = BatteryDisconnected.kOid;
    /**
     * Stored value while the battery is disconnected. As a Float, it passes the same type check as
     * a real device reading.
     */
    private static final Float kDisconnectedBatteryDefault = new Float( 0 );

    public InternalBatteryTemp( IDeviceTranslator aDeviceTranslator, IPowerSourceDataSource aPowerSource ){
        super();
        thePowerSource = aPowerSource;
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
    }
    
    public GetResult getData(ObjectId anObjectId, int anAttribute) throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(anObjectId)) {
            DEBUG.Trace("InternalBatteryTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult aGetResult = new GetResult();
        
        // Attributes 0, 1 and 3 are handled. Any other number produces an error result.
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
            DEBUG.Trace("InternalBatteryTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

    	// Starting at FALSE means a flag that cannot be read, whether through an exception or an
    	// error result, leads to a normal device query.
    	Boolean isBatteryDisconnected = Boolean.FALSE;
        Object anObject = null; 
    	try {
    		// Reads the flag through the data source rather than the translator. A value that is
    		// not a Boolean fails the cast, and the catch below swallows that failure too.
    		GetResult aResult = thePowerSource.get( kBatteryDisconnectOid );
    		if( !aResult.hasError() ){
    			isBatteryDisconnected =(Boolean) aResult.getValue();
    		}
    	}catch (Exception e) {
    		// do nothing
    		}
  
        // Separate from the flag result above, which is scoped to the try block. This one carries
        // the temperature back to the caller.
        GetResult aResult = new GetResult();        

        // When the battery is disconnected, report a default value instead of querying the device.
        if( !isBatteryDisconnected ){
            try {
                // The id's string form is the query key. Translator exceptions are translated into
                // declared types below.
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
                    // Any exception type other than the two declared ones is reported as a
                    // communication failure.
                    throw new CommunicationException();
                }
            }
        } else
        {        	
            // This default flows through the Float check and into the cache. For example, going
            // from 31.5 cached to disconnected makes updateData store 0 and emit one DataChange.
            anObject = kDisconnectedBatteryDefault;
        }
        // A null or non-Float device reply is rejected with InvalidValueException.
        if( anObject instanceof Float ){
            Float anInternalBatteryTemp = (Float) anObject;
            aResult.setValue( anInternalBatteryTemp );
        }
        else {
            DEBUG.Trace("InternalBatteryTemp invalid type " + anObject);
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
            // Wraps the id failure into one of the method's declared exception types, keeping it
            // as the cause.
            throw new InvalidValueException(anException);
        }

        Float aValue = (Float) aGetResult.getValue();
        // The first value always counts as a change. Afterwards, equals decides, so repeated
        // disconnected polls at 0 return null after the first.
        if (null == theCachedValue || !theCachedValue.equals(aValue)) {   
            theCachedValue = aValue;
            aDataChanges = new Vector();
            aDataChanges.addElement( new DataChange(kObjectId, theCachedValue) );
        }
        
        return aDataChanges;
    }

} // End of Class InternalBatteryTemp
