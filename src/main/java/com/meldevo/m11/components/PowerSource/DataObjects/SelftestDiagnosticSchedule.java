/*
 * Keeps the cached setting for the automatic battery test object id and moves it between callers
 * and the UPS through a one-letter command. The constructor builds the list of accepted values
 * from the allowed-values string, the command letter and the default, and both device replies and
 * requested values are checked against that list. updateData polls the device through
 * getNonCachedData and, when the reply differs from the cache, stores it and notifies the state
 * monitor. setData writes through the device translator and caches a value only when the reply
 * echoes the request. getData answers from the cache alone and never talks to the device.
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
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.configuration.AutomaticBatteryTest;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class SelftestDiagnosticSchedule extends BaseDataObject 
        implements IDataObject, IUpdatable 
{
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor = null;
    private static final ObjectId kObjectId = 
            AutomaticBatteryTest.kOid;
    private static final String kUPSLinkCommand = "E";
    private static final String kDataObjectName = "SelftestDiagnosticSchedule";

    /**
     * Null until the first successful poll or set; while it is null, getData throws
     * NotInitializedException for the value and reports false availability.
     */
    private String theCachedValue;

    /**
     * Accepted setting strings. validateValue tests membership with indexOf, which compares with
     * equals, so a value counts only if it matches an entry exactly.
     */
    private Vector theAvailableValues;

    /**
     * SelftestDiagnosticSchedule - the constructor.
     */
    public SelftestDiagnosticSchedule(IStateMonitor aStateMonitor,

                IDeviceTranslator aDeviceTranslator, String anAllowedValues, char aDefaultValue)
    {
        super();

        theDeviceTranslator = aDeviceTranslator;
        theStateMonitor = aStateMonitor;

        theAvailableValues = EepromSelectDataObject.setAvailableValues(anAllowedValues, 
                                        kUPSLinkCommand.charAt(0), aDefaultValue);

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
        // Each public entry accepts only the one object id this class registers, and rejects any
        // other id or null before doing any work.
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();

        GetResult result = new GetResult();

        switch(response)
        {
        /*
         * Return the cached values.
         */
        case 0: // current value
            // A new String is handed out instead of the cached reference.
            if (theCachedValue != null)
                result.setValue(new String(theCachedValue));
            else
                throw new NotInitializedException();
            break;
        case 1: // availability
            result.setValue(new Availability(theCachedValue != null));
            break;

        case 2: // allowed values
            // A clone is returned so that a caller who edits the list cannot change what
            // validateValue accepts.
            result.setValue(theAvailableValues.clone());
            break;

        case 3: // formatter
            result.setValue(new TranslatingFormatter(kDataObjectName));
            break;
        // Unknown request codes give an error result rather than an exception; only a missing
        // cached value throws.
        default:
            result.setError();
        }
        return result;
    }

    /**
     * getNonCachedData - queries the current value from the device.
     */
    public GetResult getNonCachedData(ObjectId oid)
            throws InvalidObjectIdException, CommunicationException
    {
        if ((oid == null) || (!oid.equals(kObjectId)))
            throw new InvalidObjectIdException();

        GetResult result = new GetResult();
        String response = null;

        response = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);
        // The raw reply passes through the inherited cleanResponse first, so the validation and
        // the returned value both see the cleaned form.
        response = cleanResponse(response);

        // A null reply or one outside the allowed list becomes an error result, while a
        // CommunicationException from the helper propagates unchanged.
        if (!validateValue(response))
        {
            if (OEMDebug.OEM)
                OEMDebug.log(kDataObjectName 
                                    + " unknown response " + response);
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

        // When the requested value already equals the cache, no command is sent and the call still
        // reports success.
        if (theCachedValue == null || !theCachedValue.equals(newVal))
        {
            // The check runs before the command, so a value that is not in the list never reaches
            // the device.
            if (!validateValue((String)newVal))
                throw new InvalidValueException();

            String reply = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, 
                            newVal, kUPSLinkCommand);

             /* the reply must match the requested value. */
            if ((reply == null) || (!(reply.equals(newVal))))
                throw new CommunicationException();

            // The cache changes and listeners hear of it only after the device has confirmed the
            // value. If anything above throws, the cache stays as it was and the callback is never
            // called.
            theCachedValue = reply;
            theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }

        callback.setSuccessful(true);
    }

    /**
     * An error result from the device read becomes InvalidValueException, which none of the catch
     * blocks below handles, so it reaches the caller. Communication and object-id failures are
     * traced and swallowed.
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

            // A communication failure is reported under the inherited device-detection id, not
            // this object's id, with the fixed code 2.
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

    private boolean validateValue(String value)
    {
        boolean ok = true;

        if ((value == null) 
                || (theAvailableValues.indexOf(value) == -1))
        {
            ok = false;
        }
        return ok;
    }
}
