package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * The data source to retrieve and set the configuration for turning the load power on
 * when AC mains is capable of supplying power.
 *
 */
@SuppressWarnings("serial")
public class TurnOnDelay extends BaseDataObject
    implements IDataObject, IUpdatable
{
    private IDeviceTranslator theDeviceTranslator = null;
    private com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor theStateMonitor;
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.TurnOnDelay.kOid;
    private static final String kUPSLinkCommand = "r";
    private static final String kDataObjectName = "TurnOnDelay";
    private String theCachedValue;
    private Vector theAvailableValues;

    /** Constructor.
     *
     * @param aStateMonitor The IStateMonitor instance.
     *
     * @param aDeviceTranslator The IDeviceTranslator instance;
     *
     * @param anAvailableValues A string of values that define that list of strings, that are the
     * values to be returned when getData is called.
     *
     * @param aSeparator The separator character, used to tokenize anAvailableValues into the vector
     * of values.
     *
     */
    public TurnOnDelay(IStateMonitor aStateMonitor,
                       IDeviceTranslator aDeviceTranslator,
                       String anAvailableValues,
                       char aSeparator)
    {
        theDeviceTranslator = aDeviceTranslator;
        theStateMonitor = aStateMonitor;
        // The available values are parsed once here, keyed by the command character 'r'; later
        // checks against this vector decide which reads and writes are accepted.
        theAvailableValues = EepromSelectDataObject.setAvailableValues(anAvailableValues, kUPSLinkCommand.charAt(0), aSeparator);

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /** (non-Javadoc)
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#getData(com.meldevo.m11.arch.ObjectId, int)
     */
    public GetResult getData(ObjectId anObjectId,
                             int anAttributeMask)
        throws
            InvalidObjectIdException,
            NotInitializedException
    {
        GetResult xResult = null;

        if (anObjectId == null || !anObjectId.equals(kObjectId))
        {
            throw(new InvalidObjectIdException());
        }

        xResult = new GetResult();

        switch(anAttributeMask)
        {
            case 0: // value
                if (theCachedValue != null)
                {
                    // A new String is returned so callers never hold the cached reference itself.
                    xResult.setValue(new String(theCachedValue));
                }
                else
                {
                    // The value is not available until updateData or setData has stored a reading,
                    // so callers must be ready for this before the first poll.
                    throw(new NotInitializedException());
                }
                break;

            case 1: // availability
                // Availability follows the cache: it is true only after a value has been read or
                // set.
                xResult.setValue(new Availability(theCachedValue != null));
                break;

            case 2: // available values
                // A clone is returned so a caller cannot alter the list that validateValue checks
                // against.
                xResult.setValue(theAvailableValues.clone());
                break;

            case 3: // formatter
                // The formatter is built with the arguments 3 and 0 on each call.
                xResult.setValue(new NumberFormatter(kDataObjectName, 3, 0));
                break;

            default:
                xResult.setError();
                break;
        }

        return(xResult);
    }

    /** Reads the current value directly from the device.
     *
     * @param anObjectId The object id to read.
     * @return The result holding the value, or an error if the response is not an available value.
     * @throws InvalidObjectIdException If anObjectId is not supported.
     * @throws CommunicationException If communication with the device fails.
     */
    public GetResult getNonCachedData(ObjectId anObjectId)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult xGetResult = null;

        if (anObjectId == null || !anObjectId.equals(kObjectId))
        {
            throw(new InvalidObjectIdException());
        }

        xGetResult = new GetResult();

        String xDelay = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);
        String response = cleanResponse(xDelay);
        
        // A reply that is not one of the configured values is reported as an error rather than
        // passed on, so the cache never holds an unlisted value.
        if (!validateValue(response))
        {
            if (OEMDebug.OEM)
            {
                OEMDebug.log("TurnOnDelay unknown response " + response);
            }
            
            xGetResult.setError();
        }
        else
        {
            xGetResult.setValue(response);
        }		

        return(xGetResult);
    }

    /** (non-Javadoc)
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#setData(com.meldevo.m11.arch.ObjectId, java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
     */
    public void setData(ObjectId anObjectId,
                        Object aData,
                        SetResult aResult)
        throws
            InvalidObjectIdException,
            CommunicationException,
            InvalidValueException
    {
        if (anObjectId == null || anObjectId.equals(kObjectId) == false)
        {
            throw(new InvalidObjectIdException());
        }

        if (aData == null || aData instanceof String == false)
        {
            throw(new InvalidValueException());
        }

        String xResponse = null;

        // When the requested value already equals the cache, nothing is sent to the device and the
        // call still reports success.
        if (theCachedValue == null || theCachedValue.equals(aData) == false)
        {
            if (validateValue((String)aData))
            {
                xResponse = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, aData, kUPSLinkCommand);

                // The device must echo back exactly the requested value; anything else, including
                // no reply, is treated as a communication failure and the cache is left unchanged.
                if (xResponse == null || xResponse.equals(aData) == false)
                {
                    throw(new CommunicationException());
                }
                else
                {
                    // The cache and the change notification are updated only after the device has
                    // confirmed the new value.
                    theCachedValue = xResponse;

                    theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
                }
            }
            else
            {
                throw(new InvalidValueException());
            }
        }

        aResult.setSuccessful(true);
    }

    /** (non-Javadoc)
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable#updateData()
     */
    public void updateData() throws InvalidValueException
    {
        try
        {
            GetResult xResult = getNonCachedData(kObjectId);

            if (xResult.hasError())
            {
                // An unlisted reply during polling becomes InvalidValueException for the caller,
                // while the cached value stays as it was.
                throw(new InvalidValueException());
            }

            String xValue = (String)xResult.getValue();

            // Listeners are notified only when the polled value differs from the cache, or on the
            // first successful read.
            if (theCachedValue == null || xValue.equals(theCachedValue) == false)
            {
                theCachedValue = xValue;

                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        }
        catch(CommunicationException aCommunicationException)
        {
            DEBUG.Trace("TurnOnDelay comm err");

            // On a communication failure, kDetectDeviceId is sent the value 2 instead of this
            // object's own value being changed.
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        }
        catch(InvalidObjectIdException anInvalidObjectIdException)
        {
            DEBUG.Trace("TurnOnDelay invalid object id");
        }
    }

    /** (non-Javadoc)
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable#isDynamic()
     */
    public boolean isDynamic()
    {
        // true marks this value as one to poll again through updateData.
        return(true);
    }

    /** Validates the value against the list of available values.
     *
     * @param aValue The value to validate.
     *
     * @return true if theAvailableValues contains aValue, otherwise false.
     *
     */
    private boolean validateValue(String aValue)
    {
        boolean xValidValue = true;

        if (aValue == null || theAvailableValues.indexOf(aValue) == -1)
        {
            xValidValue = false;
        }

        return(xValidValue);
    }
}
