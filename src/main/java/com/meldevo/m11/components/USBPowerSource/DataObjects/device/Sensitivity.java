package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * Device sensitivity as a String setting, cached locally and writable through the translator.
 */
public class Sensitivity extends BaseDataObject implements IReadableDataObject,
                                                                     IUpdatableDataObject,
                                                                     IWritableDataObject
{
    
    // Method:      Sensitivity
    // Description: class constructor
    // Parameters:  IDeviceTranslator an ITranslator object for the protocol in use
    // Returns:     none
    public Sensitivity (IDeviceTranslator deviceTranslator)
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
            DEBUG.Trace("Sensitivity invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult gr = new GetResult();
        switch (dataType)
        {
            case 0: // value
                if ((null == theCachedValue))
                {
                    throw new NotInitializedException();
                }
                gr.setValue(theCachedValue);
                break;
            case 1: // availability
                gr.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
                break;
            // Allowed values are fetched live from the translator and do not depend on the cache.
            case 2: // allowed values
                gr.setValue(theDeviceTranslator.getAllowedValues(kObjectId.toString()));
                break;
            case 3: // formatter
                gr.setValue(new TranslatingFormatter(this));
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
            DEBUG.Trace("Sensitivity invalid oid exception");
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
            // Translator errors are rewrapped: value and oid errors keep their kind, all others
            // become communication errors.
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
            DEBUG.Trace("Sensitivity invalid type " + returnValue);
            throw new InvalidValueException();
        }

        return gr;
    }

    // defined interfaces: IWritableDataObject
    // Method:      setData
    // Description: set the data for the oid and data type
    // Parameters:  ObjectId the oid for which to get data
    //              Object the data to write
    //              SetResult the result object for current operation they updated during the operaion
    // Returns:     DataChange the change record
    // Throws:      InvalidObjectIdException an exception indicating the object id is not supported
    //              CommunicationException an exception indicating that the data could not
    //                be retrieved from the UPS device
    public DataChange setData (ObjectId oid, Object value, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        DataChange changeRecord = null;
        Object returnValue = null;

        if (!supportsOid (oid))
        {
            DEBUG.Trace("Sensitivity invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // validate the value and pass to the 
        // device translator to set it in the UPS
        if ((null == result) ||
            (null == value) ||
            !(value instanceof String))
        {
            DEBUG.Trace("Sensitivity invalid value exception");
            throw new InvalidValueException();
        }

        try
        {
            // Whether the string is a permitted sensitivity is left to the translator to reject.
            theDeviceTranslator.writeToDevice(kObjectId.toString(), value);
        }
        catch (Exception e)
        {
            if (e instanceof InvalidObjectIdException)
            {
                throw new InvalidObjectIdException(e);
            }
            else
            {
                if (e instanceof InvalidValueException)
                {
                    throw new InvalidValueException(e);
                }
                else
                {
                    throw new CommunicationException(e);
                }
            }
        }

        // refresh the cached value, retrying on failure
        for (int i = 0; i < 3; i++)
        {
            try
            {
                updateData();
                break;
            }
            catch (Exception e)
            {
                try
                {
                    Thread.sleep (50);
                }
                catch (Exception ignore)
                {
                }
            }
        }

        // setup the data change record - use the cached value to be sure
        changeRecord = new DataChange(kObjectId, theCachedValue);
        // Marked successful as soon as the write call returned, even if the read-back failed.
        result.setSuccessful(true);

        return changeRecord;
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

        // Change records are produced only on the first value or a different one; an unchanged
        // value yields null.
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
    private static final String kDataObjectName = "Sensitivity";
    
    // Object id's this object supports
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.Sensitivity.kOid;
    
    // our device translator (protocol specific)
    private IDeviceTranslator theDeviceTranslator;

    // local cache for strings (we don't want to hit the UPS every time we are asked)
    private String theCachedValue;
}

// END: Sensitivity.java
