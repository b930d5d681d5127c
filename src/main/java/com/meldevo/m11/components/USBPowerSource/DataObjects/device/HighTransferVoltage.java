/*
 * Holds a device setting as a String that can be read from a cache and written back to the device.
 * updateData fetches it through getNonCachedData and replaces the cache when it differs. getData
 * reads only the cache, except flag 2, which asks the translator for the allowed values. setData
 * checks the new value, writes it through the translator, then refreshes the cache by calling
 * updateData. The DataChange it returns therefore holds whatever the device reported afterwards,
 * not the value passed in.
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

import java.util.Vector;

/**
 * Data object for High Transfer Voltage.
 *
 */
public class HighTransferVoltage extends BaseDataObject implements
        IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Null until a successful update. It is also the value setData reports after a write.
     */
    private String theCachedValue;
    private static final String kDataObjectName = "HighTransferVoltage";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage.kOid;

    public HighTransferVoltage(IDeviceTranslator translator)
    {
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
            DEBUG.Trace("HighTransferVoltage invalid oid exception");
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
            result.setValue( null == theCachedValue ? kNotAvailable: kAvailable);
            break;

        // Flag 2 asks the translator for the allowed values on each call, so it works before the
        // cache is filled.
        case 2:
            result.setValue(theDeviceTranslator.getAllowedValues(kObjectId.toString()));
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
            DEBUG.Trace("HighTransferVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        Object value = null;

        try
        {
            // The device is queried by this object's id regardless of the oid passed, which only
            // has to pass supportsOid.
            value = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        // Catching the rest of the exceptions
        // and wrapping them into Communication Exception.
        catch(Exception e)
        {
            if( e instanceof InvalidValueException )
                throw new InvalidValueException(e);
            if (e instanceof InvalidObjectIdException)
                throw new InvalidObjectIdException(e);
            throw new CommunicationException(e);
        }
        // Only a String reading is accepted; null or any other type throws, which guarantees
        // updateData's cast.
        if (value instanceof String)
        {
            result.setValue(value);
        }
        else
        {
            DEBUG.Trace("HighTransferVoltage invalid type " + value);
            throw new InvalidValueException();
        }
        return result;
    }

    public DataChange setData(ObjectId oid, Object newValue, SetResult setres)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {
        // The set is done within this call, therefore set successful
        // should be true.  SetResult signals this to the calling
        // routine.  DataChange object is returned for calling
        // routines that want to know precisely what changed.  In
        // the case of set, the data change object is the new state
        // of the data object after the set.
        Object result = null;

        if (! supportsOid(oid))
        {
            DEBUG.Trace("HighTransferVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }
        // A null value, a non-String value and a missing SetResult are all refused before anything
        // is written.
        if( newValue == null || setres == null 
                || ! (newValue instanceof String))
        {
            DEBUG.Trace("HighTransferVoltage invalid value exception");
            throw new InvalidValueException();
        }

        try
        {
            // Write failures are split like reads: known types are rewrapped with the cause, and
            // all others become CommunicationException.
            theDeviceTranslator.writeToDevice(kObjectId.toString(),newValue);
        }
        catch(Exception e)
        {
            if( e instanceof InvalidObjectIdException )
                throw new InvalidObjectIdException(e);
            if( e instanceof InvalidValueException )
                throw new InvalidValueException(e);
            throw new CommunicationException(e);
        }

        // Code for updating after write.
        for (int i = 0; i < 3; ++i)
        {
            // Each of up to three refresh attempts that fails is followed by a 50 ms sleep, the
            // last one included. Every failure, including an interrupted sleep, is swallowed.
            try
            {
                updateData();
                break;
            }
            catch (Exception e)
            {
            	try
            	{
            		Thread.sleep(50);
            	}
            	catch (Exception ex) { }
            }
        }
        // If all three refreshes failed, the cache still holds the pre-write value, or null when
        // it was never read. Success is still reported because the write itself completed.
        result = new DataChange(kObjectId, theCachedValue);
        setres.setSuccessful(true);
        return((DataChange) result);
    }

    public Vector updateData()
        throws InvalidValueException, CommunicationException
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
            throw new InvalidValueException(e);
        }

        // A change is stored and reported on the first read or when String.equals differs. For
        // example, cache "120" and device "127" gives one DataChange, and a repeat of "127"
        // returns null.
        String value = (String) getRes.getValue();
        if( null == theCachedValue || ! theCachedValue.equals(value) )
        {
            theCachedValue = value;
            result = new Vector();
            result.addElement( new DataChange(kObjectId, theCachedValue ) );
        }
        return result;
    }
}
