package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.DateConverter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;

import java.util.Date;
import java.util.Vector;

/**
 * Data object for the last battery replacement date. The value is cached as a java.util.Date; the
 * device takes and returns it through a DateConverter, and writes must convert to a Long.
 */
public class BatteryDate extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Stays null until the first successful updateData, so getData reports not available until
     * then.
     */
    private java.util.Date theCachedValue;
    private IConverter theConverter;

    private static final String kDataObjectName     = "BatteryDate";
    private static final ObjectId kObjectId         = LastBatteryReplacementDate.kOid;

    public BatteryDate(IDeviceTranslator aDeviceTranslator) 
    {
        // Set names and attributes.
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        // Marked dynamic because the value can change on the device and is refreshed through
        // updateData rather than fixed at construction.
        setDynamic(true);

        addSupportedOid(kObjectId);
        
        theConverter = new DateConverter();
    }

    /**
     * This method returns an object containing the value for this data object.
     *
     * @param oid - The specified terminal oid.
     * @param subQueryMask - The subQueryMask identifies the attribute that is
     *                       being requested.
     * @return - The object containing the data for the specified attribute
     *         or an error result if the attribute is unknown.

     * @throws InvalidObjectIdException if oid is not supported
     * @throws NotInitializedException if no value exists yet for this data
     *                                 object or component
     */
    public GetResult getData(ObjectId oid, int subQueryMask) 
                    throws InvalidObjectIdException, NotInitializedException
    {
        // Ensure we support this oid
        if (!supportsOid(oid))
        {
            DEBUG.Trace("BatteryDate invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        // Sub-query 2 (allowed values) is not supported here and falls to the default error
        // result.
        switch (subQueryMask)
        {
            case 0: // value
                // A value request before the first successful refresh throws, while the
                // availability request on the same state answers kNotAvailable instead.
                if (theCachedValue == null)
                {
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            case 1: // availability
                result.setValue(theCachedValue == null ? kNotAvailable : kAvailable);
                break;

            case 3: // formatter
                result.setValue(new DateFormatter(this));
                break;
            
            default:
                result.setError();			
        }
        
        return result;
    }
    
    /**
     * This method returns the data object value from the UPS.
     *
     * @param oid - The specified terminal oid.
     * @return - Returns an object representing the data object value.
     * @exception - InvalidObjectId is thrown if this data object does not 
     *              support the specified oid.
     * @exception - CommunicationException is thrown if there is a communication
     *              failure of some kind.
     * @exception - InvalidValueException is thrown if the value returned from the
     *              UPS is somehow invalid.       
     */    
    public GetResult getNonCachedData(ObjectId oid) 
                    throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        // Ensure we support this oid
        if (!supportsOid(oid))
        {
            DEBUG.Trace("BatteryDate invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        IUsageData newData = null;
        
        // query the device
        try
        {
            // The oid string is the key the translator uses to find the device item; every read
            // and write in this class uses kObjectId, not the caller's oid.
            newData = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception e)
        {
            // Every failure from the translator is rethrown as one of the three declared types;
            // anything not a value or oid error counts as a communication failure.
            if (e instanceof InvalidValueException)
                //throws InvalidValueException
            {
                throw new InvalidValueException(e);
            }
            else if (e instanceof InvalidObjectIdException)
                //throws InvalidObjectIdException
            {
                throw new InvalidObjectIdException(e);    
            } 
            else
                //throws CommunicationException
            {
                throw new CommunicationException(e);    
            } 
        }
       
        if (newData != null && newData.isDataPresent()) // if we have the data format it and return it
        {
            Object convertedData = theConverter.convertToComponentFormat(newData);
            // The converter's result is type-checked because updateData casts it straight to Date;
            // any other type would end up as a ClassCastException there.
            if (convertedData instanceof java.util.Date)
            {
                result.setValue(convertedData);
                return result;
            }
            else
            {
                if (M11Debug.Development) M11Debug.log("BatteryDate validate failed " + newData);
                throw new InvalidValueException();
            }
        }
        else // no value available
        {
            if (M11Debug.Development) M11Debug.log("BatteryDate not present " + newData);
            throw new InvalidValueException();
        }        
    }

    /**

    * This method sets the value of the data object.

    *

    * @param oid - The object ID identifying the data item to set.

    * @param theValue - The object that contains the new value for the data item.

    * @param result - The result of the write for its success or failure.

    * @return The DataChange describing the value cached after the set operation.

    * @exception CommunicationException - thrown if a communication error has occurred.

    * @exception InvalidObjectIdException - thrown if the value is an object ID that is not recognized.

    * @exception InvalidValueException - thrown if the value specified for the oid is invalid.

    */ 

    public DataChange setData(ObjectId oid, Object theValue, SetResult result) 
    	throws com.meldevo.m11.arch.InvalidObjectIdException, 
    	com.meldevo.m11.arch.CommunicationException, 
    	com.meldevo.m11.arch.InvalidValueException
    {
        // make sure this oid is supported
        if (!supportsOid(oid))
        {
            DEBUG.Trace("BatteryDate invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // Validate value
        if ((result == null) || (theValue == null) || !(theValue instanceof Date))
        {
            DEBUG.Trace("BatteryDate invalid value exception");
            throw new InvalidValueException();
        }        
        
        // convert the value into the format expected by the hardware
        Object deviceData = theConverter.convertToDeviceFormat(theValue);

        // writeToDevice is given a Long, so the converter has to produce one; otherwise the write
        // is refused before the device is touched.
        if (!(deviceData instanceof Long))
            throw new InvalidValueException("convertToDeviceFormat did not return a java.lang.Long");        
        
        // write to the UPS
        try
        {
            theDeviceTranslator.writeToDevice(kObjectId.toString(), (Long)deviceData);
        }
        catch (Exception e)
        {
            if (e instanceof InvalidObjectIdException) //throws InvalidObjectIdException
                throw new InvalidObjectIdException(e);
            else if (e instanceof InvalidValueException)
                throw new InvalidValueException(e);
            else                                       //throws CommunicationException
                throw new CommunicationException(e);    
        }
        
        // Validate any changes with UPS (e.g. any change was written properly)
        if (!isUPSDataCurrent(kObjectId, theValue))
        {    
            // Debug why this happened.
            if (M11Debug.Development)  M11Debug.log("Expected value not yet written to UPS: " + theValue.toString());
        }
        
        
        // Try 3 times to update the local cache with the new value.
        int totalUpdateRetries = 3;
        int updateRetries;
        for(updateRetries = 0; updateRetries < totalUpdateRetries; updateRetries++)
        {
            try
            {
                updateData();
                break;
            }
            catch(Exception e)
            {
                // Hold for 50 ms before the next update
                try
                {
                    // An interrupt during the pause is ignored and the next attempt runs at once.
                    Thread.sleep(50);
                }catch(Exception ee) {}
            }
        }

        // return the DataChange
        DataChange dataChange = new DataChange(kObjectId, theCachedValue);
        // Success is reported once the write has been accepted, even if the cache refresh never
        // took the new value.
        result.setSuccessful(true);
        return dataChange;
    }

    /**
     * Queries the device to determine if the value the device returns is different from
     * the value that the component is caching.  If any changes are found, this method updates
     * the local cache and creates a vector of every {@link DataChange} that has occurred.
     *
     * @return the vector containing the list of data changes that occurred as a result
     *         of updating the local cache.
     * @throws InvalidValueException - thrown if the value returned from the UPS is invalid.
     * @throws CommunicationException - Thrown if there is a communications problem.
     */    
    public Vector updateData() throws InvalidValueException, CommunicationException 
    {  
        Vector dataChanges = null;
        Date newData = null;
        GetResult result = null;

        try
        { 
            // Exceptions from the device query pass through to the caller, so the cache is left
            // unchanged when the read fails.
            result = getNonCachedData(kObjectId); // query the device 
            if (result.hasError())
                throw new InvalidValueException();
        }
        catch (InvalidObjectIdException e)
        {
            // cannot happen, kObjectId is always supported
        }

        assert(result != null);
        
        newData = (Date) result.getValue();       
        
        // Record a change if the device value differs from the cache
        if ((theCachedValue == null) || !theCachedValue.equals(newData))
        {
            theCachedValue = newData;
            
            dataChanges = new Vector();
            dataChanges.addElement(new DataChange(kObjectId, theCachedValue));        
        }
        
        return dataChanges;
    }
}
