/*
 * Exposes one read-only floating-point device reading behind a cache. updateData is the only
 * method that fills or replaces the cache: it reads through getNonCachedData and reports a
 * DataChange when the reading differs. getData answers from that cache and never contacts the
 * device. getNonCachedData queries the device each time and does not update the cache. The cache
 * is null until the first successful updateData.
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

public class OutputFrequency
                        extends BaseDataObject
                        implements IReadableDataObject, IUpdatableDataObject {
    private IDeviceTranslator theDeviceTranslator ;
    /**
     * Last Float read from the device; null until updateData first succeeds.
     */
    private Float theCachedValue;

    // Name of this data object
    private static final String kDataObjectName = "OutputFrequency";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputFrequency.kOid;

    /**
     * Constructor
     */
    public OutputFrequency(IDeviceTranslator oDeviceTranslator){
        theDeviceTranslator = oDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic( true );
        // The methods below pass the caller's oid to supportsOid before doing anything else.
        addSupportedOid(kObjectId);
    }

    // IReadableDataObject implementation

    /**
     * Interface method for IReadableDataObject.
     */
    public GetResult getData(ObjectId oid, int selector)
    throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(oid)) {
            DEBUG.Trace( "OutputFrequency invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        // Selector 0 needs a filled cache or throws NotInitializedException, and 1 reports
        // availability from the cache. Selector 2, like any other unlisted number, returns a
        // result marked by setError.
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
            DEBUG.Trace( "OutputFrequency invalid oid exception" );
            throw new InvalidObjectIdException();
        }
        GetResult oResult = new GetResult();
        try {
            // Every failure is rethrown as a new declared exception around the original; anything
            // other than the two specific types, runtime exceptions included, becomes
            // CommunicationException.
            oValue = theDeviceTranslator.queryDevice( kObjectId.toString() );
        }
        catch (Exception e) {
            if      (e instanceof InvalidValueException)
                        throw new InvalidValueException(e);
            else if (e instanceof InvalidObjectIdException)
                        throw new InvalidObjectIdException(e);
            else {
                throw new CommunicationException(e);
            }
        }

        // A null reply or a Double fails this check and throws InvalidValueException.
        if ( oValue instanceof Float ) {
            oResult.setValue(oValue);
        }
        else {
            DEBUG.Trace( "OutputFrequency invalid type " + oValue );
            throw new InvalidValueException();
        }
        return (oResult);
    }

    // IUpdatableDataObject implementation

    /** Interface method for IUpdatableDataObject.
     * Get the output frequency from the device and calculate the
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
        // Float.equals compares bit patterns, so two NaN readings count as equal, while 0.0f
        // followed by -0.0f counts as a change. A cache of 50.0f with a reading of 50.0f returns
        // null; 50.1f replaces the cache and returns a one-element Vector.
        if ( null == theCachedValue || !theCachedValue.equals( oValue ) ) {
            theCachedValue = oValue;
            vDataChanges = new Vector();
            vDataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
        }
        return vDataChanges;
    }
}
