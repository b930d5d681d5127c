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
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;

import java.util.Vector;

/**
 * Battery runtime remaining, read from the device as an Integer and cached so that getData never
 * touches the UPS.
 */
public class RuntimeRemaining extends BaseDataObject implements IReadableDataObject,
                                                                     IUpdatableDataObject
{
    
    // Method:      RuntimeRemaining
    // Description: class constructor
    // Parameters:  IDeviceTranslator an ITranslator object for the protocol in use
    // Returns:     none
    public RuntimeRemaining (IDeviceTranslator deviceTranslator,
                             IPowerSourceDataSource thePowerSource)
    {
        // save parameters
        this.thePowerSource = thePowerSource;
        theDeviceTranslator = deviceTranslator;

        // set the data object name
        setDataObjectName(kDataObjectName);

        // flag this object as being dynamic
        setDynamic (true);

        // add our oid
        addSupportedOid (kObjectId);
    }

    // defined interfaces: IReadableDataObject
    // Method:      getData
    // Description: get the data for the oid and data type
    // Parameters:  ObjectId the oid for which to get data
    //              int the enumeration datatype as defined by the
    //                  implementiing data object class
    // Returns:     Object the data requested
    public GetResult getData (ObjectId oid, int dataType) throws InvalidObjectIdException, NotInitializedException
    {
        // A foreign oid is an exception, while an unknown data type is only an error flag in the
        // result.
        if (!supportsOid (oid))
        {
            DEBUG.Trace("RuntimeRemaining invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult gr = new GetResult();
        switch (dataType)
        {
            case 0: // value
                // Until updateData has succeeded once there is nothing cached, so a value request
                // fails rather than returning null.
                if (null == theCachedValue)
                {
                    throw new NotInitializedException();
                }
                gr.setValue(theCachedValue);
                break;
            case 1: // availability
                // Availability reflects only whether a value has been cached, not whether that
                // value is current.
                gr.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            case 3: // formatter
                gr.setValue(new NumberFormatter(this));
                break;

            default:
                // unknown data type
                gr.setError();
                break;
        }

        return gr;
    }

    // Method:      getNonCachedData
    // Description: get the data for the oid and data type
    // Parameters:  ObjectId the oid for which to get data
    // Returns:     Object the data requested
    // Throws:      InvalidValueException an exception indicating the value is not possible
    //              CommunicationException an exception indicating that the data could not
    //                be retrieved from the UPS device
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        // Reads the device directly and never touches the cache; updateData is what stores the
        // result.
        if (!supportsOid (oid))
        {
            DEBUG.Trace("RuntimeRemaining invalid oid exception");
            throw new InvalidObjectIdException();
        }

        Object returnObj = null;
    
        GetResult battDisGetResult = null;
        boolean isBatteryDisconnected = false;

        try
        {
            // The battery disconnect state comes from the power source data source, not the
            // translator, so it reflects whatever that source holds for the oid.
            battDisGetResult = thePowerSource.get(kBatteryDisconnectOid);

            if (!battDisGetResult.hasError())
            {
                // A non-Boolean value here throws ClassCastException, which the catch below
                // swallows, leaving the flag false.
                isBatteryDisconnected = ((Boolean)battDisGetResult.getValue()).booleanValue();
            }
        }
        catch (Exception e)
        {
            // isBatteryDisconnected is assumed to be false if we couldn't get the value.
        }

        GetResult gr = new GetResult();
        Object returnValue = null;

        // With the battery disconnected the device is not queried and runtime is reported as 0.
        if (!isBatteryDisconnected)
        {
            try
            {
                returnValue = theDeviceTranslator.queryDevice(kObjectId.toString());
            }
            catch (Exception e)
            {
                // Any translator failure is rewrapped: value and oid errors keep their kind,
                // anything else, runtime exceptions included, becomes a communication error.
                if (e instanceof InvalidValueException)
                {
                    throw new InvalidValueException(e);
                }
                else
                {
                    if (e instanceof InvalidObjectIdException)
                    {
                        throw new InvalidObjectIdException(e);
                    }
                    else
                    {
                        throw new CommunicationException(e);
                    }
                }
            }
        }
        else
        {
            returnValue = kDisconnectedBatteryDefault;
        }

        // make sure we have an Integer
        if (returnValue instanceof Integer)
        {
            gr.setValue(returnValue);
        }
        else
        {
            DEBUG.Trace("RuntimeRemaining invalid type " + returnValue);
            throw new InvalidValueException();
        }

        return gr;
    }

    // defined interfaces: IUpdatableDataObject
    // Method:      updateData
    // Description: read the queriable OID value into local store updating
    //              listeners
    // Parameters:  none
    // Returns:     Vector the listeners to update
    // Throws:      InvalidValueException an exception indicating the value is not possible
    //              CommunicationException an exception indicating that the data could not
    //                be retrieved from the UPS device
    public Vector updateData () throws InvalidValueException, CommunicationException
    {
        // get the device data from the UPS
        GetResult gr = null;
        Vector listeners = null;

        try
        {
            // Any failure from the read propagates before the cache is touched, so a bad read
            // leaves the previous value in place.
            gr = getNonCachedData(kObjectId);

            if (gr.hasError())
            {
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            throw new InvalidValueException(e);
        }

        Integer tmpCachedValue = (Integer)gr.getValue();

        // Listeners get a change only on the first value or a different one; an unchanged value
        // returns null, not an empty Vector.
        if ((null == theCachedValue) ||
            !theCachedValue.equals(tmpCachedValue))
        {
            theCachedValue = tmpCachedValue;
            listeners = new Vector();
            listeners.addElement(new DataChange(kObjectId, theCachedValue));
        }

        return listeners;
    }
    
    // attributes: private
    
    // data object name
    private static final String kDataObjectName = "RuntimeRemaining";
    
    // Object id's this object supports
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.RuntimeRemaining.kOid;

    // Is Battery Disconnect Object id
    private static final ObjectId kBatteryDisconnectOid = BatteryDisconnected.kOid;

    // Disconnected Battery Default value;
    private static final Integer kDisconnectedBatteryDefault = new Integer(0);

    // our device translator (protocol specific)
    private IDeviceTranslator theDeviceTranslator;
    
    // local cache for value (we don't want to hit the UPS every time we are asked)
    private Integer theCachedValue;

    // the power source data source to get dynamic settings (i.e. kBatteryDisconnectOid)
    private IPowerSourceDataSource thePowerSource;
    
}

// END: RuntimeRemaining.java
