/*
 * Exposes one read-only floating-point device reading through a cache that only updateData
 * assigns. getData serves the value, an availability status or a formatter from that cache without
 * contacting the device. getNonCachedData queries the device each time and leaves the cache alone.
 * updateData reads through getNonCachedData and returns a DataChange when the reading differs. The
 * cache is null until the first successful updateData.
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
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;

import java.util.Vector;

public class OutputLoad
                        extends BaseDataObject
                        implements IReadableDataObject, IUpdatableDataObject {
    private IDeviceTranslator theDeviceTranslator ;
    /**
     * Last Float read from the device; null until updateData first succeeds.
     */
    private Float theCachedValue;

    // Name of this data object
    private static final String kDataObjectName = "OutputLoad";
    private static final ObjectId kObjectId = OutputLineLoad.kOid;

    /**
     * Constructor
     */
    public OutputLoad(IDeviceTranslator oDeviceTranslator){
        theDeviceTranslator = oDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic( true );
        // Each public method below calls supportsOid on the caller's oid first and throws
        // InvalidObjectIdException when it fails.
        addSupportedOid(kObjectId);
    }

    // IReadableDataObject implementation

    /**
     * Interface method for IReadableDataObject.
     */
    public GetResult getData(ObjectId oid, int selector)
    throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(oid)) {
            DEBUG.Trace( "OutputLoad invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        // Selector 0 throws NotInitializedException on an empty cache, and 1 reports availability.
        // There is no selector 2; it and any other unlisted number produce a result marked by
        // setError.
        switch (selector) {
            case 0: // value
                if (null == theCachedValue) {
                    throw new NotInitializedException();
                }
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
            DEBUG.Trace( "OutputLoad invalid oid exception" );
            throw new InvalidObjectIdException();
        }
        GetResult oResult = new GetResult();
        try {
            // Failures are rethrown as new declared exceptions around the original; any unlisted
            // exception, runtime ones included, becomes CommunicationException.
            oValue = theDeviceTranslator.queryDevice( kObjectId.toString() );
        }
        catch (Exception e) {
            if      (e instanceof InvalidValueException)
                        throw new InvalidValueException(e);
            else if (e instanceof InvalidObjectIdException)
                        throw new InvalidObjectIdException(e);
            else
                throw new CommunicationException(e);
        }

        // Only a Float passes; a null reply or another numeric type such as Double throws
        // InvalidValueException.
        if ( oValue instanceof Float ) {
            oResult.setValue(oValue);
        }
        else {
            DEBUG.Trace( "OutputLoad invalid type " + oValue );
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
            // An oid failure is passed up as an InvalidValueException wrapping it.
            throw new InvalidValueException(e);
        }
        Float oValue = (Float)oResult.getValue();
        // Float.equals compares bit patterns: NaN followed by NaN is no change, while 0.0f
        // followed by -0.0f is a change. A cache of 12.5f with a reading of 12.5f returns null;
        // 13.0f replaces the cache and returns a one-element Vector.
        if ( null == theCachedValue || !theCachedValue.equals( oValue ) ) {
            theCachedValue = oValue;
            vDataChanges = new Vector();
            vDataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
        }
        return vDataChanges;
    }
}
