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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.HighTransferVoltageVC;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.bypass.UpperBypassLimit;

import java.util.Vector;

/**
 * The BypassHighVoltageTransfer data object is an implementation of the UpperBypassLimit
 * data object. 
 *
 * The UPS value for this data object is an integer that represents the 
 * high transfer threshold.  It is cached as a string.
 *
 * The allowed values that can be written to this item are supplied by
 * the HighTransferVoltageVC, which also validates and converts the value.
 */
public class BypassHighVoltageTransfer extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
    private IDeviceTranslator          theDeviceTranslator;
    private IPowerSourceDataSource     thePowerSource;
    private IConverter                 theConverter;
    private IValidator                 theValidator;
    private HighTransferVoltageVC      theValidatorConverter;
	
    //Data Object name.  This data object is an implementation of the UpperBypassLimit data object.	    
    private static final String kDataObjectName                 = "Bypass High Voltage Transfer";
    
    //The ObjectID of the UpperBypassLimit.	
    private static final ObjectId kObjectId                     = UpperBypassLimit.kOid;

    /**
     * Null until the first successful updateData.
     */
    private String                theCachedValue;

    /**
     * Creates a new BypassHighVoltageTransfer with an associated deviceTranslator and PowerSourceDataSource.
     */
    public BypassHighVoltageTransfer(IDeviceTranslator aDeviceTranslator, IPowerSourceDataSource psds) 
    {
        // Set names and attributes.
        thePowerSource = psds;
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);

        addSupportedOid(kObjectId);
        
        // One object does both roles; theValidator and theConverter are the same instance, so its
        // cached limits must be up to date before either use.
        theValidatorConverter = new HighTransferVoltageVC( theDeviceTranslator, kObjectId );
        theValidator = theValidatorConverter;
        theConverter = theValidatorConverter;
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
			if (M11Debug.Development) M11Debug.log("Bypass High Voltage Transfer invalid oid exception");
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

			// The allowed values come from the validator's cached limits, which are only refreshed
			// during a device read in getNonCachedData.
			case 2: // allowed values
				result.setValue(theValidatorConverter.getAllowedValues() );
				break;
			
			case 3: // formatter
				result.setValue(new NumberFormatter(this));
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
            if (M11Debug.Development) M11Debug.log("Bypass High Voltage Transfer invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult result = new GetResult();
        IUsageData newData = null;
        
        // query the device as normal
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
        	//first update cached limits from device
        	theValidatorConverter.updateData();

        	Object convertedData = theConverter.convertToComponentFormat(newData);
            // ensure the data is within range.
            if (theValidator.validateValue(convertedData))
            {
            	result.setValue(convertedData);
            	return result;
            }
            else
            {
            	if (M11Debug.Development) M11Debug.log("Bypass High Voltage Transfer validate failed " + newData);
            	throw new InvalidValueException();
            }
        }
        else // no value available
        {
        	if (M11Debug.Development) M11Debug.log("Bypass High Voltage Transfer not present " + newData);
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
    public DataChange setData(	ObjectId oid, Object theValue, SetResult result) 
    							throws 	InvalidObjectIdException, 
    									CommunicationException, 
    									InvalidValueException
    {
        // make sure this oid is supported
        if (!supportsOid(oid))
        {
            if (M11Debug.Development) M11Debug.log("Bypass High Voltage Transfer invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // Validate value
        if ((result == null) || (theValue == null) || !(theValue instanceof String))
        {
        	if (M11Debug.Development) M11Debug.log("Bypass High Voltage Transfer invalid value exception");
        	throw new InvalidValueException();
        }        
                
        // refresh the cached limits, then check the value against the allowed values
        theValidatorConverter.updateData();
        if (!theValidator.validateValue(theValue))
        {
        	if (M11Debug.Development) M11Debug.log("Bypass High Voltage Transfer invalid value exception");
        	throw new InvalidValueException();
        }

        // write to the UPS
        try
        {
        	// A non-numeric string makes Integer.valueOf throw NumberFormatException inside the
        	// try, and that is rethrown as a CommunicationException, not an InvalidValueException.
        	// The value is checked against the allowed values above, before the write.
        	theDeviceTranslator.writeToDevice(kObjectId.toString(), Integer.valueOf(theValue.toString()));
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
					Thread.sleep(50);
				}catch(Exception ee) {}
			}
		}

		// return the DataChange
	    DataChange dataChange = new DataChange(kObjectId, theCachedValue);
	    // Marked successful even if none of the refreshes succeeded.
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
        String newData;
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
		
		// Safe to cast because getNonCachedData only returns a value the validator accepted, which
		// is expected to be the String form.
		newData = (String) result.getValue();

        // Record a change if the device value differs from the cache
        if ((theCachedValue == null) || !theCachedValue.equals(newData))
        {
    		if (M11Debug.Development) M11Debug.log(newData);
            theCachedValue = newData;
        
            dataChanges = new Vector();
            dataChanges.addElement(new DataChange(kObjectId, theCachedValue));        
        }
        
        return dataChanges;
    }

}
