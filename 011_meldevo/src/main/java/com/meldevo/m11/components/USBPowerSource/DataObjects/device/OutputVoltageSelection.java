/*
 * Mirrors one string-valued device setting behind a cache that is assigned only in updateData.
 * getData answers from that cache, plus the translator's allowed-value list and a formatter.
 * getNonCachedData goes straight to the device and leaves the cache alone. updateData reads
 * through getNonCachedData and replaces the cache when the reading differs. setData writes through
 * the translator, then calls updateData up to kMaxRetries times so the cache reflects the write
 * before the DataChange is built. Until updateData first succeeds the cache is null: the value
 * selector throws and the status selector reports kNotAvailable.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

public class OutputVoltageSelection
                        extends BaseDataObject
                        implements IReadableDataObject, IUpdatableDataObject,IWritableDataObject {
    private IDeviceTranslator theDeviceTranslator ;
    /**
     * Last string read from the device; null until the first successful updateData.
     */
    private String theCachedValue;

    // Name of this data object
    private static final String kDataObjectName = "OutputVoltageSelection";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid;

    // Attempts to re-read the value after a write
    private static final int kMaxRetries = 3;

    /**
     * Constructor
     */
    public OutputVoltageSelection(IDeviceTranslator oDeviceTranslator){
        // The translator is the only path to the device, and every query and write below names the
        // setting by kObjectId.toString().
        theDeviceTranslator = oDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic( true );
        // Each public method below passes the caller's oid to supportsOid first and throws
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
            DEBUG.Trace( "OutputVoltageSelection invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        // Selectors 0 and 1 read the cache, 2 asks the translator for the permitted settings, and
        // 3 builds a formatter over this object. Any other number, such as 4 or -1, returns a
        // result marked by setError instead of throwing.
        switch (selector) {
            case 0: // value
                if (null == theCachedValue)
                    throw new NotInitializedException();
                oResult.setValue(theCachedValue);
                break;
            case 1: // status
                oResult.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 2: // allowed values
                oResult.setValue(theDeviceTranslator.getAllowedValues( kObjectId.toString()));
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
            DEBUG.Trace( "OutputVoltageSelection invalid oid exception" );
            throw new InvalidObjectIdException();
        }
        GetResult oResult = new GetResult();
        try {
            // Each failure is rethrown as a new exception of a declared type built around the
            // original. Anything that is neither InvalidValueException nor
            // InvalidObjectIdException, runtime exceptions included, becomes a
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

        // A null reply also fails this test, so the device must answer with a String; otherwise
        // the trace shows "invalid type null" and InvalidValueException is thrown.
        if ( oValue instanceof String ) {
            oResult.setValue(oValue);
        }
        else {
            DEBUG.Trace( "OutputVoltageSelection invalid type " + oValue );
            throw new InvalidValueException();
        }
        return (oResult);
    }

    // IWritableDataObject implementation
    /**
     * Interface method for IWritableDataObject.
     */
    public DataChange setData(ObjectId oid, Object value, SetResult oResult)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        Object oNewValue = null;

        if (!supportsOid(oid)) {
            DEBUG.Trace( "OutputVoltageSelection invalid oid exception" );
            throw new InvalidObjectIdException();
        }
        // Rejects a missing result holder and any non-String value, for example an Integer, before
        // anything reaches the device.
        if((null == oResult) || (null == value) || !(value instanceof String)) {
            DEBUG.Trace( "OutputVoltageSelection invalid value exception" );
            throw new InvalidValueException();
        }
        try {
            // A failed write leaves the cache untouched because updateData has not run yet; its
            // exceptions are rewrapped the same way as in getNonCachedData.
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
                // A successful re-read ends the loop. Two failures and then a success cost about
                // 100 ms of sleeping; three failures cost about 150 ms and leave the cache as it
                // was before the write.
                updateData();
                break;
            }
            catch ( Exception e ) {
                // An interrupted sleep is ignored, and the next attempt starts at once.
                try { Thread.sleep(50); }    catch ( Exception e2 ) { }
            }
        }
        // The change carries the device's reading after the write when a re-read succeeded;
        // otherwise it carries the older cached value, or null if none was ever read.
        DataChange oReturnValue = new DataChange(kObjectId, theCachedValue);
        // Success is reported whenever the write itself did not throw, however the re-reads went.
        oResult.setSuccessful(true);
        return (oReturnValue);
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
            // CommunicationException and InvalidValueException from the device read propagate to
            // the caller, and a result flagged by hasError becomes an InvalidValueException.
            oResult = getNonCachedData(kObjectId);
            if ( oResult.hasError() ) { throw new InvalidValueException(); }
        }
        catch (InvalidObjectIdException e) {
            // cannot happen - checked in contstructor!
        }
        String oValue = (String)oResult.getValue();
        // Comparison uses String.equals. With cache "A", a reading of "A" returns null, while "B"
        // replaces the cache and returns a one-element Vector. The first successful read always
        // reports a change.
        if ( null == theCachedValue || !theCachedValue.equals( oValue ) ) {
            theCachedValue = oValue;
            vDataChanges = new Vector();
            vDataChanges.addElement( new DataChange( kObjectId, theCachedValue ) );
        }
        return vDataChanges;
    }
}
