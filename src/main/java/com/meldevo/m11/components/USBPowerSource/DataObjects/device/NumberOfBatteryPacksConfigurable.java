/*
 * Mirrors one integer-valued device setting behind a cache that is assigned only in updateData.
 * getData answers from the cache, and getNonCachedData reads the device without touching it.
 * updateData goes through getNonCachedData and replaces the cache when the reading differs.
 * setData writes the new count through the translator, then retries updateData up to kMaxRetries
 * times so the returned DataChange holds the value read back. Before the first successful read,
 * the value selector throws NotInitializedException and the status selector reports kNotAvailable.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;

import java.util.Vector;

public class NumberOfBatteryPacksConfigurable
                        extends BaseDataObject
                        implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {
    private IDeviceTranslator theDeviceTranslator ;
    /**
     * Last Integer read from the device; null until updateData first succeeds.
     */
    private Integer theCachedValue;

    // Name of this data object
    private static final String kDataObjectName = "NumberOfBatteryPacksConfigurable";
    private static final ObjectId kObjectId = NumberOfBatteriesConfigurable.kOid;

    // Attempts to re-read the value after a write
    private static final int kMaxRetries = 3;

    /**
     * Constructor
     */
    public NumberOfBatteryPacksConfigurable(IDeviceTranslator oDeviceTranslator){
        // Every device query and write below names the setting by kObjectId.toString() through
        // this translator.
        theDeviceTranslator = oDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic( true );
        // Each public method below checks the caller's oid with supportsOid before anything else.
        addSupportedOid(kObjectId);
    }

    // IReadableDataObject implementation

    /**
     * Interface method for IReadableDataObject.
     */
    public GetResult getData(ObjectId oid, int selector)
    throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(oid)) {
            DEBUG.Trace( "NumberOfBatteryPacksConfigurable invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        // There is no selector 2, so a request for allowed values falls to the default branch and
        // returns a result marked by setError, as does any other unlisted number.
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

    /**
     * Interface method for IReadableDataObject. Reads the value directly from the device.
     */
    public GetResult getNonCachedData(ObjectId oid)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        Object oValue = null;
        if (!supportsOid(oid)) {
            DEBUG.Trace( "NumberOfBatteryPacksConfigurable invalid oid exception" );
            throw new InvalidObjectIdException();
        }
        GetResult oResult = new GetResult();
        try {
            // Failures are rethrown as new exceptions of a declared type around the original; any
            // other exception, runtime ones included, becomes CommunicationException.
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

        // A null reply or a non-Integer reply, such as a Long or a String, is rejected with
        // InvalidValueException.
        if ( oValue instanceof Integer ) {
            oResult.setValue(oValue);
        }
        else {
            DEBUG.Trace( "NumberOfBatteryPacksConfigurable invalid type " + oValue );
            throw new InvalidValueException();
        }
        return (oResult);
    }
    // IUpdatableDataObject implementation

    /** Interface method for IUpdatableDataObject.
     * Get the configurable parameter from the device and calculate the
     * delta object for event firing
     *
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
            // An oid failure here is reported to the caller as an InvalidValueException that wraps
            // it.
            throw new InvalidValueException(e);
        }
        Integer oValue = (Integer)oResult.getValue();
        // Integer.equals compares numeric value. A cache of 2 with a reading of 2 returns null; a
        // reading of 3 replaces the cache and returns a one-element Vector.
        if ( null == theCachedValue || !theCachedValue.equals( oValue ) ) {
            theCachedValue = oValue;
            vDataChanges = new Vector();
            vDataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
        }
        return vDataChanges;
    }
    // IWritableDataObject implementation
    /**
     * Interface method for IWritableDataObject.
     */
    public DataChange setData(ObjectId oid, Object value, SetResult oResult)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        Object oNewValue = null;

        if (!supportsOid(oid)) {
            DEBUG.Trace( "NumberOfBatteryPacksConfigurable invalid oid exception" );
            throw new InvalidObjectIdException();
        }
        // Only an Integer value with a non-null result holder gets past this point; a String such
        // as "2" is refused before any write.
        if((null == oResult) || (null == value) || !(value instanceof Integer)) {
            DEBUG.Trace( "NumberOfBatteryPacksConfigurable invalid value exception" );
            throw new InvalidValueException();
        }
        try {
            // A write failure throws before the cache is touched, using the same rewrapping rules
            // as getNonCachedData.
            theDeviceTranslator.writeToDevice(kObjectId.toString(), value);
        }
        catch ( Exception e ) {
            if         (e instanceof InvalidObjectIdException)
                        { throw new InvalidObjectIdException(e);}
            else if (e instanceof InvalidValueException)
                  { throw new InvalidValueException(e);}
            else {throw new CommunicationException(e);}
        }
        // re-read the written value, pausing after each failed attempt
        for ( int nCtr = 0; nCtr < kMaxRetries; nCtr++ ) {
            try {
                // A successful re-read stops the loop. If all three attempts fail, about 150 ms
                // pass and the cache keeps its value from before the write.
                updateData();
                break;
            }
            catch ( Exception e ) {
                // An interrupted sleep is swallowed, and the loop continues.
                try { Thread.sleep(50); }    catch ( Exception e2 ) { }
            }
        }
        // The change holds whatever the cache contains now: the read-back count, an older count,
        // or null.
        DataChange oReturnValue = new DataChange(kObjectId, theCachedValue);
        // Marked successful as soon as the write did not throw, even if no re-read succeeded.
        oResult.setSuccessful(true);
        return (oReturnValue);
    }
}
