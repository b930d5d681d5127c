/*
 * Serves one Float device reading through a cache. updateData fetches a fresh value with
 * getNonCachedData, which asks the device translator using the object id's string form. It
 * replaces the cache only when the value changed, and returns that change as a one-element Vector.
 * getData never touches the device and answers from the cache, so a plain read fails until one
 * update has succeeded. Translator exceptions reach callers as InvalidValueException,
 * InvalidObjectIdException or CommunicationException.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * Data object for Input Line Voltage.
 *
 */
public class InputLineVoltage extends BaseDataObject implements
        IReadableDataObject, IUpdatableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Last value accepted by updateData. It is null until the first successful update, and getData
     * reads only this field.
     */
    private Float theCachedValue;
    private static final String kDataObjectName = "InputLineVoltage";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.InputLineVoltage.kOid;

    public InputLineVoltage(IDeviceTranslator translator)
    {
        theDeviceTranslator = translator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId oid, int flags)
            throws InvalidObjectIdException,NotInitializedException
    {
        if ( ! supportsOid(oid) )
        {
            DEBUG.Trace("InputLineVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        // Flag 0 returns the cached Float, 1 an availability marker and 3 a formatter bound to
        // this object. Any other flag, including 2, marks the result as an error instead of
        // throwing.
        switch (flags)
        {
        case 0:
            // A plain read before any successful update throws rather than returning null.
            if (null == theCachedValue)
            {
                throw new NotInitializedException();
            }
            result.setValue(theCachedValue);
            break;

        case 1:
            result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;

        case 3:
            result.setValue(new NumberFormatter(this));
            break;

        default:
            result.setError();
            break;
        }

        return result;
    }

    public GetResult getNonCachedData(ObjectId oid) 
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if( ! supportsOid(oid) )
        {
            DEBUG.Trace("InputLineVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Object value = null;

        try
        {
            value = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        // Catching the rest of the exceptions
        // and wrapping them into Communication Exception.
        catch(Exception e)
        {
            // Known types are rewrapped in a new exception of the same type, with the original as
            // cause. Every other failure becomes a CommunicationException.
            if( e instanceof InvalidValueException )
                throw new InvalidValueException(e);
            if (e instanceof InvalidObjectIdException)
                throw new InvalidObjectIdException(e);
            throw new CommunicationException(e);
        }
        // Null and non-Float values are rejected here, which is what lets updateData cast without
        // a check.
        if (value instanceof Float)
        {
            result.setValue(value);
        }
        else
        {
            DEBUG.Trace("InputLineVoltage invalid type " + value);
            throw new InvalidValueException();
        }
        return result;
    }

    public Vector updateData()
        throws InvalidValueException, CommunicationException
    {
        // Stays null when nothing changed, so callers get null rather than an empty Vector.
        Vector result = null;
        GetResult getRes = null;

        try
        {
            // An oid exception is rethrown as an InvalidValueException, so getRes is never null
            // below.
            getRes = getNonCachedData(kObjectId);
            if( getRes.hasError() )
            {
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            // updateData does not declare InvalidObjectIdException, so an id failure surfaces as
            // InvalidValueException.
            throw new InvalidValueException(e);
        }

        Float value = (Float) getRes.getValue();
        // The first successful read always counts as a change, and later reads count only when
        // Float.equals differs. For example, with cache 230.0 a read of 230.0 returns null, while
        // a read of 231.5 stores 231.5 and returns one DataChange.
        if( null == theCachedValue || ! theCachedValue.equals(value) )
        {
            theCachedValue = value;
            result = new Vector();
            result.addElement( new DataChange(kObjectId, theCachedValue ) );
        }
        return result;
    }
}
