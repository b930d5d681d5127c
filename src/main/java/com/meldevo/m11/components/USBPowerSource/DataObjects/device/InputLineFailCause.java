/*
 * Caches a device reading that arrives as a String and hands out a translating formatter for
 * display. updateData fetches a fresh value through getNonCachedData, which asks the device
 * translator using the object id's string form. It stores the value only when it differs from the
 * cache and returns that change. getData answers from the cache alone, so a plain read throws
 * NotInitializedException until an update has succeeded.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * Data object for Input Line Fail Cause.
 *
 */
public class InputLineFailCause extends BaseDataObject implements
        IReadableDataObject, IUpdatableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Null until the first successful updateData, which is the only method that writes it.
     */
    private String theCachedValue;
    private static final String kDataObjectName = "InputLineFailCause";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid;

    public InputLineFailCause(IDeviceTranslator translator)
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
            DEBUG.Trace("InputLineFailCause invalid oid exception");
            throw new InvalidObjectIdException();
        }
        GetResult result = new GetResult();

        // Flag 0 returns the cached String, 1 an availability marker and 3 a TranslatingFormatter
        // bound to this object. All other flags mark the result as an error.
        switch (flags)
        {
        case 0:
            if (null == theCachedValue)
                throw new NotInitializedException();

            result.setValue(theCachedValue);
            break;

        case 1:
            result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;

        case 3:
            result.setValue(new TranslatingFormatter(this));
            break;

        default:
            result.setError();
            break;
        }
        return result;
    }

    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException
    {
        if (! supportsOid(oid) )
        {
            DEBUG.Trace("InputLineFailCause invalid oid exception");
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
        catch (Exception e)
        {
            // Rewrapping keeps the exception type and records the original as cause; other
            // failures become CommunicationException.
            if ( e instanceof InvalidValueException )
                throw new InvalidValueException(e);
            if ( e instanceof InvalidObjectIdException )
                throw new InvalidObjectIdException(e);
            throw new CommunicationException(e);
        }
        // A null or non-String reading throws InvalidValueException without a trace message, so
        // updateData's cast always holds.
        if ( value instanceof String )
        {
            result.setValue(value);
        }
        else
        {
            throw new InvalidValueException();
        }
        return result;
    }

    public Vector updateData() throws InvalidValueException, CommunicationException
    {
        Vector result = null;
        GetResult getRes = null;

        try
        {
            getRes = getNonCachedData(kObjectId);
            if( getRes.hasError() )
            {
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            // The id failure becomes InvalidValueException because updateData does not declare the
            // id exception.
            throw new InvalidValueException(e);
        }

        String value = (String) getRes.getValue();
        // The first read always reports. Later reads report only when String.equals differs, and
        // an unchanged value returns null rather than an empty Vector.
        if( null == theCachedValue || ! theCachedValue.equals(value) )
        {
            theCachedValue = value;
            result = new Vector();
            result.addElement( new DataChange(kObjectId, theCachedValue ) );
        }
        return result;
    }
}
