package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * <b>Description</b><br>
 * The BatteryPresent data object reports whether a battery is present.  The value can
 * either be True or False.  The value is determined by calling the getBooleanValue method
 * with the disconnected bitmask and negating the outcome.
 */
public class BatteryPresent extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
    /**
     * Reads the disconnected flag from the device and caches the negated result, so true means a
     * battery is present.
     */
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Starts as TRUE rather than null, so the value and availability requests succeed before any
     * device read and assume a battery is present.
     */
    private Boolean           theCachedValue = Boolean.TRUE;
	
    //Data Object name.
    private static final String kDataObjectName = "BatteryPresent";
    
    //The ObjectID of the BatteryPresent state data object.
    private static final ObjectId kObjectId =  com.meldevo.m11.ds.powersource.state.BatteryPresent.kOid;
    
    //the bitmask indicating disconnected.
    private static  long kDisconnected = (long) 1;
	
    /**
     * Creates a new instance of BatteryPresent.
     */
    public BatteryPresent(IDeviceTranslator aDeviceTranslator) 
    {
        // Set names and attributes.
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);

        addSupportedOid(kObjectId);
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
            if(M11Debug.Development) M11Debug.log("BatteryPresent invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (subQueryMask)
        {
            case 0: // value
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
                result.setValue(new TranslatingFormatter(this));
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
            if(M11Debug.Development) M11Debug.log("BatteryPresent invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        IUsageData newData = null;
        
        // query the device
        try
        {
            newData = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception e)
        {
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
            // Negated so that a set disconnected bit gives false. For example, a device value of 1
            // gives false and 0 gives true.
            result.setValue(getBooleanValue(kDataObjectName, newData, kDisconnected) == false);
            return result;
        }
        else // no value available
        {

            if(M11Debug.Development) M11Debug.log("BatteryPresent not present " + newData);
            throw new InvalidValueException();
        }        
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
        	Boolean newData = null;
        	GetResult result = null;
        
        	try
        	{ 
            		result = getNonCachedData(kObjectId); // query the device 
            		if (result.hasError())
                    		throw new InvalidValueException();
        	}
        	catch (InvalidObjectIdException e)
        	{
            		// cannot happen, kObjectId is always supported
        	}
        
        	assert(result != null);
        
        	newData = (Boolean) result.getValue();       
        
        	// The first device read that still says present causes no DataChange, because the
        	// cache already holds TRUE.
        	if ((theCachedValue == null) || !theCachedValue.equals(newData))
        	{
            		theCachedValue = newData;
            
            		dataChanges = new Vector();
            		dataChanges.addElement(new DataChange(kObjectId, theCachedValue));        
        	}
        
        	// Null when nothing changed.
        	return dataChanges;
    	}
}
