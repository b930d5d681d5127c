package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * Device serial number, read as a String and cached; read-only, with no allowed-values data type.
 */
public class SerialNumber extends BaseDataObject implements IReadableDataObject,
                                                                     IUpdatableDataObject
{
    
    // Method:      SerialNumber
    // Description: class constructor
    // Parameters:  IDeviceTranslator an ITranslator object for the protocol in use
    // Returns:     none
    public SerialNumber (IDeviceTranslator deviceTranslator)
    {
        // save parameters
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
        if (!supportsOid (oid))
        {
            DEBUG.Trace("SerialNumber invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult gr = new GetResult();
        switch (dataType)
        {
            // The value is unavailable until a successful updateData has filled the cache.
            case 0: // value
                if (null == theCachedValue)
                {
                    throw new NotInitializedException();
                }
                gr.setValue(theCachedValue);
                break;
            case 1: // availability
                gr.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            // Data type 2 is not handled here, so asking for allowed values falls to the error
            // result.
            case 3: // formatter
                gr.setValue(new SimpleFormatter(this));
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
        if (!supportsOid (oid))
        {
            DEBUG.Trace("SerialNumber invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult gr = new GetResult();
        Object returnValue = null;

        try
        {
            returnValue = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception e)
        {
            // Rewraps translator failures so that callers see only value, oid or communication
            // errors.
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

        // make sure we have a String
        if (returnValue instanceof String)
        {
            gr.setValue(returnValue);
        }
        else
        {
            DEBUG.Trace("SerialNumber invalid type " + returnValue);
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
            // Failures propagate before the cache is changed, so the previous serial number stays
            // cached.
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

        String tmpCachedValue = (String)gr.getValue();

        // Listeners are told only on the first read or a changed value; otherwise the result is
        // null.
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
    private static final String kDataObjectName = "SerialNumber";
    
    // Object id's this object supports
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.SerialNumber.kOid;
    
    // our device translator (protocol specific)
    private IDeviceTranslator theDeviceTranslator;
    
    // local cache for strings (we don't want to hit the UPS every time we are asked)
    private String theCachedValue;
    
}

// END: SerialNumber.java
