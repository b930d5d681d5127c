/*
 * Exposes the UPS sensitivity setting as a read-write object id, backed by a one-letter command
 * whose reads and writes go through the shared EepromSelectDataObject helpers. The accepted values
 * are built from an allowed-values string, the command letter and a default, and
 * resetAllowedValues can rebuild them after construction. updateData polls the device and caches
 * and announces changed values. setData validates a new value, writes it, and caches it only when
 * the device echoes it back. getData answers from the cache alone.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Sensitivity - used to get/set the UPS sensitivity setting.
 */
public class Sensitivity extends BaseDataObject 
    implements IDataObject, IUpdatable, IEepromSelectDataObject
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor = null;
    private static final ObjectId kObjectId = 
       com.meldevo.m11.ds.powersource.configuration.Sensitivity.kOid;
    private static final String kUPSLinkCommand = "s";
    private static final String kDataObjectName = "Sensitivity";

    /**
     * Null until the first valid poll or confirmed set; while it is null, getData throws for the
     * value and reports false availability.
     */
    private String theCachedValue;

    /**
     * Replaced as a whole by resetAllowedValues. Both device replies and the values passed to
     * setData must match an entry here exactly.
     */
    private Vector theAvailableValues;

    /**
     * Sensitivity - the constructor.
     */
    public Sensitivity(IStateMonitor aStateMonitor,

                IDeviceTranslator aDeviceTranslator, String anAllowedValues, char aDefaultValue)
    {
        super();

        theDeviceTranslator = aDeviceTranslator;
        theStateMonitor = aStateMonitor;

        resetAllowedValues(anAllowedValues, aDefaultValue);

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /*
     * Retrieve data from the data object: the cached value, its availability,
     * the allowed values or the formatter.
     */
    public GetResult getData(ObjectId oid, int response)
        throws InvalidObjectIdException, NotInitializedException
    {
        // Only the single registered object id is served; null or any other id is rejected before
        // any work.
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();

        GetResult result = new GetResult();

        switch(response)
        {
        /*
         * Return the cached values.
         */
        case 0: // current value
            if (theCachedValue != null)
                result.setValue(new String(theCachedValue));
            else
                throw new NotInitializedException();
            break;
        case 1: // availability
            result.setValue(new Availability(theCachedValue != null));
            break;

        case 2: // allowed values
            // The caller gets a copy, so editing it cannot widen or narrow what validateValue
            // accepts.
            result.setValue(theAvailableValues.clone());
            break;

        case 3: // formatter
            result.setValue(new TranslatingFormatter(kDataObjectName));
            break;
        default:
            // Unknown request codes produce an error result rather than an exception.
            result.setError();
        }
        return result;
    }

    /**
     * getNonCachedData - queries the current value from the device.
     *
     * @param oid
     *
     * @return GetResult
     * @throws InvalidObjectIdException, CommunicationException
     */
    public GetResult getNonCachedData(ObjectId oid)
            throws InvalidObjectIdException, CommunicationException
    {
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();

        GetResult result = new GetResult();
        String response = null;

        response = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);
        // Validation runs on the reply after the inherited cleanResponse, and the cleaned form is
        // what gets returned and cached.
        response = cleanResponse(response);

        // A null reply or one outside the current list becomes an error result. A
        // CommunicationException from the helper is not caught here and propagates.
        if (!validateValue(response))
        {
            if (OEMDebug.OEM)
                OEMDebug.log(kDataObjectName + " unknown response " + response);
            result.setError();
        }
        else
            result.setValue(response);

        return result;
    }

    /*
     * Set a new value on the device if it differs from the cached one.
     */
    public void setData(ObjectId oid, Object newVal, SetResult callback)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();

        if (newVal == null || !(newVal instanceof String))
            throw new InvalidValueException();

        // An unchanged value skips both validation and the device write, yet still reports success
        // below.
        if (theCachedValue == null || !theCachedValue.equals(newVal))
        {
            // Checked before the command is built, so an out-of-list value never reaches the
            // device.
            if (!validateValue((String)newVal))
                throw new InvalidValueException();

            String reply = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, 
            		newVal, kUPSLinkCommand);

             /* the reply must match the requested value. */
            if ((reply == null) || (!(reply.equals(newVal))))
                throw new CommunicationException();

            // The cache moves to the echoed reply only after the device has confirmed it. If the
            // helper or the echo check throws, the cache stays, no notification is sent and the
            // callback never hears of success.
            theCachedValue = reply;
            theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }

        // Reached both after a confirmed write and when the value was already cached.
        callback.setSuccessful(true);
    }

    /**
     * An error result from the poll becomes InvalidValueException and escapes to the caller, while
     * communication and object-id failures are traced and swallowed.
     */
    public void updateData() throws InvalidValueException
    {
        try 
        {
            GetResult result = getNonCachedData(kObjectId);

            if (!result.hasError())
            {
                String newResult = (String)result.getValue();

                if ((theCachedValue == null) || (!newResult.equals(theCachedValue)))
                {
                    theCachedValue = newResult;

                    theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
                }
            }
            else
                throw new InvalidValueException();
        }

        catch (CommunicationException e)
        {
            DEBUG.Trace(kDataObjectName + " comm err");

            // Link failures are reported under the inherited device-detection id with the fixed
            // code 2, not under the sensitivity id.
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        }

        catch (InvalidObjectIdException e)
        {
            DEBUG.Trace(kDataObjectName + " invalid object id");
        }
    }

    public boolean isDynamic()
    {
        return true;
    }

    /**
     * Rebuilding the list leaves the cached value alone, so a value cached earlier stays readable
     * even if the new list drops it. The next poll that returns such a value yields an error
     * result, and updateData turns that into InvalidValueException.
     */
    public void resetAllowedValues(String anAllowedValues, char aDefaultValue)
    {
        theAvailableValues = EepromSelectDataObject.setAvailableValues(anAllowedValues, 
                                    kUPSLinkCommand.charAt(0), aDefaultValue);
    }

    private boolean validateValue(String value)
    {
        boolean ok = true;

        // Also acts as the null guard for getNonCachedData, since a null reply fails here.
        if ((value == null) 
                || (theAvailableValues.indexOf(value) == -1))
        {
            ok = false;
        }
        return ok;
    }
}
