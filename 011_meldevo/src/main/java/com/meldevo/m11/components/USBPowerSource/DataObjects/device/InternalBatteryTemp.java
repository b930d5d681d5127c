/*
 * Serves the battery temperature reading, a Float, through a cache, with a fallback for a
 * disconnected battery. getNonCachedData first reads the battery-disconnected value from the power
 * source. When that is true it skips the device and uses 0.0; otherwise it queries the device
 * translator. updateData calls it, caches the value when it differs from the last one and returns
 * the change, while getData answers only from that cache. So the constant 0.0 is cached and
 * reported exactly like a measured temperature.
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
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;

import java.util.Vector;

/**
 * Data object for Battery Temperature.
 * This class delegates the real work of handling changes and data to
 * a interface that actually talks to the
 * device.
 *
 */
public class InternalBatteryTemp extends BaseDataObject implements
        IReadableDataObject, IUpdatableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Consulted only for the battery-disconnected value before each device query.
     */
    private IPowerSourceDataSource thePowerSource;
    /**
     * Null until the first successful update. While it is null, getData flag 0 throws and flag 1
     * reports not available.
     */
    private Float theCachedValue;
    private static final String kDataObjectName = "InternalBatteryTemp";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp.kOid;
    private static final ObjectId kBatteryDisconnectOid = BatteryDisconnected.kOid;
    /**
     * A Float so that it passes the same type check as a device reading.
     */
    private static final Float kDisconnectedBatteryDefault = new Float(0.0);

    public InternalBatteryTemp(IDeviceTranslator translator, 
            IPowerSourceDataSource thePowerSource)
    {
        this.thePowerSource = thePowerSource;
        theDeviceTranslator = translator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId oid, int flags)
            throws InvalidObjectIdException, NotInitializedException
    {
        if( ! supportsOid(oid) )
        {
            DEBUG.Trace("InternalBatteryTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (flags)
        {
        case 0:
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
            DEBUG.Trace("InternalBatteryTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // Starts false, so a lookup that returns an error result, or throws an exception that the
        // empty catch discards, leads to a normal device query.
        Boolean batteryDisconnected = Boolean.FALSE;
        try
        {
            GetResult batteryResult = thePowerSource.get(kBatteryDisconnectOid);
            if (!batteryResult.hasError())
            {
                batteryDisconnected = (Boolean)batteryResult.getValue();
            }
        }
        catch (Exception e)
        {
        }

        GetResult result = new GetResult();
        Object value = null;

        // Only a battery not reported as disconnected is queried. A disconnected one gets the
        // default without touching the device.
        if (!batteryDisconnected.booleanValue())
        {
            try
            {
                value = theDeviceTranslator.queryDevice(kObjectId.toString());
            }
            // Catching the rest of the exceptions
            // and wrapping them into Communication Exception.
            catch(Exception e)
            {
                // A same-type rewrap keeps the original as cause; anything else becomes a
                // CommunicationException.
                if( e instanceof InvalidValueException )
                    throw new InvalidValueException(e);
                if (e instanceof InvalidObjectIdException)
                    throw new InvalidObjectIdException(e);
                throw new CommunicationException(e);
            }
        }
        else
        {
            value = kDisconnectedBatteryDefault;
        }

        // A null or non-Float reading throws here, which guarantees the cast in updateData.
        if (value instanceof Float)
        {
            result.setValue(value);
        }
        else
        {
            DEBUG.Trace("InternalBatteryTemp invalid type " + value);
            throw new InvalidValueException();
        }
        return result;
    }

    public Vector updateData()
        throws InvalidValueException, CommunicationException
    {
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
            // An id failure is reported as InvalidValueException because updateData does not
            // declare the id exception.
            throw new InvalidValueException(e);
        }

        Float value = (Float) getRes.getValue();
        // A change is reported on the first read and whenever Float.equals differs. For example,
        // with cache 24.5 and the battery then reported disconnected, 0.0 differs, so 0.0 is
        // cached and one DataChange is returned. On the next disconnected update 0.0 equals 0.0
        // and null is returned.
        if( null == theCachedValue || ! theCachedValue.equals(value) )
        {
            theCachedValue = value;
            result = new Vector();
            result.addElement( new DataChange(kObjectId, theCachedValue ) );
        }
        return( result );
    }
}
