/*
 * Caches two temperature probe readings and answers for three ids: probe 1, probe 2 and an
 * environment temperature id. getNonCachedData queries the device translator with the requested
 * probe id, maps readings at or below -200 to null and refuses the environment id. updateData
 * reads probe 1 and then probe 2, and only afterwards compares each with its cache, returning one
 * DataChange per probe that changed. getData serves probe 1's cache for the probe 1 id and probe
 * 2's cache for every other supported id.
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
import com.meldevo.m11.ds.environment.temperature.EnvironmentTemperature;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;

import java.util.Vector;

/**
 * Data object for Environment Temperature.
 * This class delegates the real work of handling changes and data to
 * a interface that actually talks to the
 * device.
 *
 */
public class EnvironmentTemp extends BaseDataObject implements
        IReadableDataObject, IUpdatableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Per-probe caches. Each is null until read, or when the last reading was at or below -200.
     */
    private Float theCachedValue1 = null;
    private Float theCachedValue2 = null;
    private static final String kDataObjectName = "EnvironmentTemp";
    private static final ObjectId kObjectId = EnvironmentTemperature.kOid;
    private static final ObjectId kProbe1Id = TempProbe1.kOid;
    private static final ObjectId kProbe2Id = TempProbe2.kOid;

    public EnvironmentTemp(IDeviceTranslator translator)
    {
        theDeviceTranslator = translator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
        addSupportedOid(kProbe1Id);
        addSupportedOid(kProbe2Id);
    }

    public GetResult getData(ObjectId oid, int flags)
            throws InvalidObjectIdException, NotInitializedException
    {
        if( ! supportsOid(oid) )
        {
            DEBUG.Trace("EnvironmentTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        switch (flags)
        {
        case 0:
            Float value = null;
            // Any id other than probe 1, including the environment id, selects probe 2's cache.
            value = kProbe1Id.equals(oid) ? theCachedValue1 : theCachedValue2;
            if (value == null)
            {
                throw new NotInitializedException();
            }
            result.setValue(value);
            break;

        case 1:
            value = kProbe1Id.equals(oid) ? theCachedValue1 : theCachedValue2;
            result.setValue(value == null ? kNotAvailable : kAvailable);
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
    throws InvalidObjectIdException, CommunicationException,InvalidValueException
    {
        if( ! supportsOid(oid) )
        {
            DEBUG.Trace("EnvironmentTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // The environment id is refused for direct queries even though supportsOid accepted it
        // above.
        if( kObjectId.equals(oid) )
        {
            DEBUG.Trace("EnvironmentTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Object value = null;

        try
        {
            // The query key is the caller's oid, so each probe is read separately.
            value = theDeviceTranslator.queryDevice(oid.toString());
        }
        // Catching the rest of the exceptions
        // and wrapping them into Communication Exception.
        catch(Exception e)
        {
            // Known exception types are rethrown as the same instance; everything else is wrapped
            // as CommunicationException.
            if( e instanceof InvalidValueException )
                throw (InvalidValueException) e;
            if( e instanceof InvalidObjectIdException )
                throw (InvalidObjectIdException) e;
            throw new CommunicationException(e);
        }
        if( value instanceof Float )
        {
            // Readings at or below -200 become a null value in a successful result: -200.0 gives
            // null, while -199.5 is kept. A non-Float, including null from the translator, throws.
            if (((Float) value).floatValue() <= -200)
                value = null;
            result.setValue(value);
        }
        else
            throw new InvalidValueException();
        return(result);
    }

    public Vector updateData()
        throws InvalidValueException,CommunicationException
    {

        Float value1 = null;
        Float value2 = null;
        Vector result = null;
        try
        {
            // Both reads must succeed before any cache is touched. If probe 2 fails, probe 1's new
            // value is not stored either.
            GetResult getres = getNonCachedData(kProbe1Id);
            if (getres.getValue() != null)
            value1 = (Float) getres.getValue();

            getres = getNonCachedData(kProbe2Id);
            if (getres.getValue() != null)
                value2 = (Float) getres.getValue();
        }
        catch( InvalidObjectIdException e )
        {
            // An id failure is reported here as CommunicationException.
            throw new CommunicationException(e.getMessage(),e);
        }
        catch( ClassCastException e)
        {
            throw new InvalidValueException(e.getMessage(),e);
        }

        // A null cache always counts as changed, so a probe whose reading stays null yields a
        // DataChange with null on every update. Otherwise a change is reported only when
        // Float.equals differs.
        if( theCachedValue1 == null || ! theCachedValue1.equals(value1) )
        {
            theCachedValue1 = value1;
            // The Vector is created lazily, so the result is null when neither probe changed and
            // holds one or two changes otherwise.
            if( result == null )
                result = new Vector();
            result.addElement( new DataChange(kProbe1Id, theCachedValue1 ) );
        }
        if( theCachedValue2 == null || ! theCachedValue2.equals(value2) )
        {
            theCachedValue2 = value2;
            if( result == null )
                result = new Vector();
            result.addElement( new DataChange(kProbe2Id, theCachedValue2 ) );
        }
        return( result );
    }
}
