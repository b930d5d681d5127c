package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.HighTransferVoltageVC;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * Readable, updatable and writable "High Transfer Voltage" data object.
 *
 * Supported meta data: value, available, allowed values and formatter.
 */

public class HighTransferVoltage
        extends BaseDataObject
        implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
    /**
     * Every data object here holds the same translator, so a read and a write for this oid go
     * through the one device connection.
     */
    private IDeviceTranslator theDeviceTranslator;
    private String theCachedValue;		// value represent voltage
    private IConverter theConverter;
    private IValidator theValidator;
    private HighTransferVoltageVC theValidatorConverter;

    /**
     * Data object specific values.
     */
    private static final String kDataObjectName = "HighTransferVoltage";
    /**
     * The oid comes from the powersource configuration map, so it must match the key the
     * translator uses in queryDevice and writeToDevice.
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage.kOid;

    /**
     * A simple constructor specifying the device specific translator.
     * @param theDeviceTranslator  The device specific translator to use.  It is expected that it is created and initialized before
     * initializing any of the PowerSource data objects, which will need it.
     */
    public HighTransferVoltage(IDeviceTranslator theDeviceTranslator)
    {
        super();
        this.theDeviceTranslator = theDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);

        // One HighTransferVoltageVC object acts as both validator and converter, so the allowed
        // values reported by getData always match what getNonCachedData accepts.
        theValidatorConverter = new HighTransferVoltageVC(this.theDeviceTranslator, kObjectId);
        theValidator = (IValidator)theValidatorConverter;
        theConverter = (IConverter)theValidatorConverter;
    }



    /**
     * Get meta data associated with the data object.  This may be a simple directly
     * related property, such as name or description; it may be information about the
     * validity of the current value, such as calibration or current limits; it may be
     * information about the supported values for the data, such as describing an error
     * code, or providing a list of available modes; it may provide objects which define
     * formatting for a given system, such as formatting temperature.
     *
     * @param theKey  The oid specifying the data to retrieve.  The data may be
     *      anything at all, as deemed by design, and does not need to be specified in
     *      the data source map file, though it is encouraged to do so.
     * @param theAttribute   The attribute of the data object to operate on (ie. VALUE,
     *      AVAILABLE, etc.)
     * @return GetResult:  an object which contains the data, if present.  If the
     *      expected data could not be returned, the GetResult will indicate an error.
     * @throws InvalidObjectIdException  Thrown if the oid is invalid.
     * @throws NotInitializedException Cached value is null
     */
    @Override
    public GetResult getData(ObjectId theKey, int theAttribute)
            throws InvalidObjectIdException, NotInitializedException
    {
        if ( !supportsOid(theKey) )
        {
            if ( M11Debug.Development ) M11Debug.log("HighTransferVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult returnValue = new GetResult();

        switch(theAttribute)
        {
            // Reading the value before the first successful updateData throws instead of returning
            // null; callers should check attribute 1 (available) first.
            case 0: // value
                if ( null == theCachedValue )
                {
                    throw new NotInitializedException();
                }
                returnValue.setValue(theCachedValue);
                break;

            case 1: // available
                returnValue.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
                break;

            case 2: // allowed values
                // The allowed values come from the validator-converter rather than from the cache,
                // so they can be read before any value has been cached.
                returnValue.setValue( theValidatorConverter.getAllowedValues() );
                break;

            case 3: // formatter
                // A new formatter is built on each request and holds this object, so it sees later
                // cache updates.
                returnValue.setValue(new NumberFormatter(this));
                break;
            // Attribute 2 is handled only here; the read-only objects in this package treat it as
            // an error.
            default:
                returnValue.setError();
        }

        return returnValue;
    }

    /**
     * Gets a data value not from the cache (ie. forces a query from the real device)
     *
     * @param theKey The oid specifying the data to retrieve.
     * @return GetResult:  an object wrapped in a GetResult object.
     * @throws InvalidObjectIdException  Thrown if the oid is invalid.
     * @throws CommunicationException Thrown if the communication to the device fails
     * @throws InvalidValueException Thrown if the data is not present or fails validation
     */
    @Override
    public GetResult getNonCachedData(ObjectId theKey)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if ( !supportsOid(theKey) )
        {
            if ( M11Debug.Development ) M11Debug.log("HighTransferVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult returnValue = new GetResult();
        Object convertedValue = null;
        IUsageData rawData;

        // queryDevice's own failures are wrapped and rethrown under their own types, so callers
        // can tell a bad value, a bad oid and a link failure apart.
        try
        {
            // Query the device for data - which may throw one of a number of runtime exceptions
            rawData = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch ( Exception theException )
        {
            if ( theException instanceof InvalidValueException )
                throw new InvalidValueException(theException);

            if ( theException instanceof InvalidObjectIdException )
                throw new InvalidObjectIdException(theException);

            // Any other exception, including runtime ones, is reported as a communication failure.
            throw new CommunicationException(theException);
        }

        // Both a null result and data marked absent count as an invalid value, not a communication
        // error.
        if ( rawData != null && rawData.isDataPresent() )
        {
            // validate the raw data
            convertedValue = theConverter.convertToComponentFormat(rawData);
            // The value is converted before it is validated, so the validator sees the component
            // format, not the raw device data.
            if(theValidator.validateValue(convertedValue)){
                returnValue.setValue(convertedValue);
            } else {
                // Raw data was invalid
                if ( M11Debug.Development ) M11Debug.log("HighTransferVoltage validate failed " + rawData);
                throw new InvalidValueException();
            }
        }
        else
        {
            // Data not present, this has to throw an InvalidValueException
            if ( M11Debug.Development ) M11Debug.log("HighTransferVoltage not present " + rawData);
            throw new InvalidValueException();
        }

        return returnValue;
    }

    /**
     * Sets the data into the data object.
     *
     * @param theKey        The oid specifying the data to set.
     * @param theValue      The data as an object - this must implement the toString()
     *      method.
     * @param returnValue   A SetResult object which will contain the result (true or
     *      false) of the set request.  This is generally for optimization purposes.
     * @return DataChange An object describing the data change that occurred.
     * @throws InvalidObjectIdException  Thrown if the oid is invalid.
     * @throws InvalidValueException     Thrown if the value is invalid.
     * @throws CommunicationException    Thrown if the communication to the device fails
     * @see IWritableDataObject#setData(com.meldevo.m11.arch.ObjectId, java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
     */
    @Override
    public DataChange setData(ObjectId theKey, Object theValue, SetResult returnValue)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        Object convertedValue = null;

        if (!supportsOid(theKey))
        {
            if (M11Debug.Development) M11Debug.log("HighTransferVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }
        // A set needs an allowed String value and a non-null SetResult; anything else, such as an
        // Integer, falls through to InvalidValueException at the end.
        if ( (null != returnValue) && (null != theValue) && (theValue instanceof String) && theValidator.validateValue(theValue) )
        {
            try
            {
                // Integer.valueOf throws NumberFormatException on text such as "12.5" or ""; the
                // catch below reports that as a CommunicationException, not as an invalid value.
                theDeviceTranslator.writeToDevice(kObjectId.toString(), Integer.valueOf(theValue.toString()));
            }
            catch ( Exception theException )
            {
                if ( theException instanceof InvalidObjectIdException )
                    throw new InvalidObjectIdException(theException);

                if ( theException instanceof InvalidValueException )
                    throw new InvalidValueException(theException);

                throw new CommunicationException(theException);
            }

            // It is possible the set command was rejected; this only logs it.
            if(!isUPSDataCurrent(kObjectId, theValue)){
                if (M11Debug.Development) M11Debug.log("Expected value not yet written to UPS: " + theValue.toString());
            }

            // Re-read and cache the value, retrying up to three times
            for(int count=0;count<3;count++){
                try{
                    updateData();
                    break;
                } catch (Exception e){
                    try{
                        Thread.sleep(50);
                    } catch (Exception e2){
                    }
                }
            }

            // The DataChange carries the cached value even when every re-read failed, so it can
            // hold the value from before the write, or null.
            DataChange returnObject = new DataChange(kObjectId, theCachedValue);
            // Success is reported once writeToDevice has returned without throwing, whether or not
            // the re-read confirmed the new value.
            returnValue.setSuccessful(true);
            return returnObject;
        }

        if ( M11Debug.Development ) M11Debug.log("HighTransferVoltage invalid value exception");
        throw new InvalidValueException();
    }

    /**
     * This method should query the data object for any new data, and cache the
     * data.  If data has changed, a DataChange object is to be returned,
     * otherwise null is to be returned.
     *
     * @return Vector A Vector of DataChange objects representing the changes that
     *      occurred for this data object, or null for no change.  This should be the typical
     *      "system" DataChange object, and should support sub-events.
     * @throws InvalidValueException  Thrown if this value can't be retrieved
     *      because of an invalid value
     * @throws CommunicationException Thrown if the communication to the device fails
     * @see IUpdatableDataObject#updateData()
     */
    @Override
    public Vector updateData() throws InvalidValueException, CommunicationException
    {
        Vector returnValue = null;
        GetResult theResult = null;
        String convertedValue;

        try
        {
            // Do not use getData() as that only returns stored values
            theResult = getNonCachedData(kObjectId);
            if (theResult.hasError())
            {
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException cannotHappen)
        {
        }
        assert theResult != null;

        // The cast to String relies on HighTransferVoltageVC's convertToComponentFormat returning
        // a String.
        convertedValue = (String) theResult.getValue();
        if (M11Debug.Development) M11Debug.log(convertedValue);
        // A Vector comes back only when the value changes; an equal re-read returns null so that
        // no change event is raised.
        if (null == theCachedValue || !theCachedValue.equals(convertedValue))
        {
            theCachedValue = convertedValue;
            returnValue = new Vector();
            returnValue.addElement(new DataChange(kObjectId, theCachedValue));
        }

        return returnValue;
    }
}
