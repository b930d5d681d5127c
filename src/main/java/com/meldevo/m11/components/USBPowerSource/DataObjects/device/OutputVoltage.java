/*
 * Exposes one read-only floating-point device reading behind a cache that is assigned only in
 * updateData. getData serves the cached value, an availability status or a formatter without
 * contacting the device. getNonCachedData queries the device directly and leaves the cache
 * unchanged. updateData reads through getNonCachedData, replaces the cache when the reading
 * differs, and returns a DataChange. The cache is null until the first successful updateData.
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
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;

import java.util.Vector;

public class OutputVoltage
                        extends BaseDataObject
                        implements IReadableDataObject, IUpdatableDataObject {
    private IDeviceTranslator theDeviceTranslator ;
    /**
     * Last Float read from the device; null until updateData first succeeds.
     */
    private Float theCachedValue;

    // Name of this data object
    private static final String kDataObjectName = "OutputVoltage";
    private static final ObjectId kObjectId = OutputLineVoltage.kOid;

    /**
     * Constructor
     */
    public OutputVoltage(IDeviceTranslator oDeviceTranslator){
        theDeviceTranslator = oDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic( true );
        // The methods below pass the caller's oid to supportsOid before anything else and throw
        // InvalidObjectIdException when it is refused.
        addSupportedOid(kObjectId);
    }

    // IReadableDataObject implementation

    /**
     * Interface method for IReadableDataObject.
     */
    public GetResult getData(ObjectId oid, int selector)
    throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(oid)) {
            DEBUG.Trace( "OutputVoltage invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        // Selector 0 throws NotInitializedException on an empty cache, and 1 reports availability.
        // Selector 2 and any other unlisted number return a result marked by setError rather than
        // throwing.
        switch (selector) {
            case 0: // value
                if (null == theCachedValue)
                    throw new NotInitializedException();
                oResult.setValue(theCachedValue);
                break;
            case 1: // status
                oResult.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 3: // formatter
                oResult.setValue(new NumberFormatter(this));
                break;
            default:
                oResult.setError();
        }
        return (oResult);
    }
    //This method should be used when we need to get what is on the Device
    public GetResult getNonCachedData(ObjectId oid)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        Object oValue = null;
        if (!supportsOid(oid)) {
            DEBUG.Trace( "OutputVoltage invalid oid exception" );
            throw new InvalidObjectIdException();
        }
        GetResult oResult = new GetResult();
        try {
            // Each failure is rethrown as a new declared exception around the original; anything
            // other than the two specific types, runtime exceptions included, becomes
            // CommunicationException.
            oValue = theDeviceTranslator.queryDevice( kObjectId.toString() );
        }
        catch (Exception e) {
            if      (e instanceof InvalidValueException)
                        throw new InvalidValueException(e);
            else if (e instanceof InvalidObjectIdException)
                        throw new InvalidObjectIdException(e);
            else{
                throw new CommunicationException(e);
            }
        }

        // A null reply or a non-Float value such as a Double or a String fails here with
        // InvalidValueException.
        if ( oValue instanceof Float ) {
            oResult.setValue(oValue);
        }
        else {
            DEBUG.Trace( "OutputVoltage invalid type " + oValue );
            throw new InvalidValueException();
        }
        return (oResult);
    }

    // IUpdatableDataObject implementation

    /** Interface method for IUpdatableDataObject.
     * Get the value from the device and calculate the
     * delta object for event firing.
     */
    public Vector updateData() throws InvalidValueException, CommunicationException {
        GetResult oResult = null;
        Vector vDataChanges = null; // returned collection of changed values
        //return null by default, meaning no change in data value
        try {
            oResult = getNonCachedData(kObjectId);
            if ( oResult.hasError() ) { throw new InvalidValueException(); }
        }
        catch (InvalidObjectIdException e) {
            // An oid failure reaches the caller as an InvalidValueException wrapping it.
            throw new InvalidValueException(e);
        }
        Float oValue = (Float)oResult.getValue();
        // Float.equals compares bit patterns, so NaN then NaN is no change and 0.0f then -0.0f is
        // a change. A cache of 230.0f with a reading of 230.0f returns null; 229.5f replaces the
        // cache and returns a one-element Vector.
        if ( null == theCachedValue || !theCachedValue.equals( oValue ) ) {
            theCachedValue = oValue;
            vDataChanges = new Vector();
            vDataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
        }
        return vDataChanges;
    }
}
