package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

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
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * This object represents the delay that a power source waits 
 * before starting up again.
 */
public class DelayBeforeStartup extends BaseDataObject 
        implements IReadableDataObject,
        IUpdatableDataObject,
        IWritableDataObject
{
    /**
     * Used both to write the delay and to read it back; not checked for null.
     */
    private IDeviceTranslator theDeviceTranslator;
    
    /**
     * This object's cached data
     */
    private Integer theCachedValue;
    
    /**
     * This object's name
     */
    private static final String kDataObjectName = "DelayBeforeStartup";
    /**
     * The DataObjectReference for this object
     */
    private static final ObjectId kObjectId = 
        com.meldevo.m11.ds.powersource.configuration.DelayBeforeStartup.kOid;
        

    /**
     * Constructor
     * @param theDeviceTranslator	The device translator object
     */
    public DelayBeforeStartup(IDeviceTranslator theDeviceTranslator)
    {
        // Unlike DelayBeforeShutdown, this object takes no power source and sends no event on a
        // successful set.
        super();
        
        this.theDeviceTranslator = theDeviceTranslator;
        
        // Set the name of this object
        this.setDataObjectName(kDataObjectName);
        // Set this object as dynamic
        this.setDynamic(true);
        // Add this query to the list of supported objects
        this.addSupportedOid(kObjectId);
    }
    

    ////////////////////////////////////////////////////////////////////////////
    // Methods for the GetInterface (IReadableDataObject) go here             //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * This class returns the cached value at the specified location.
     * To get a description of the supported locations, see the 
     * <code>IReadableDataObject</code> interface. If the reference 
     * is invalid, it throws an exception.  
     * @param objectId the DataObjectReference of the data being queried. 
     * @param location the memory subspace of the accessed element.
     * @return the cached value, or the cached formatter, at the specified 
     * location within the memory structure; for an unknown location the 
     * result carries an error.
     * @throws InvalidObjectIdException if the DataObjectReference passed in 
     *  <code>objectId</code> is invalid.
     * @throws NotInitializedException if the cached value is requested 
     * before it has been set.
     * @see IReadableDataObject
     */
    @Override
    public GetResult getData(ObjectId objectId, int location) throws InvalidObjectIdException, NotInitializedException
    {
        // If the reference is not valid, throw a validation error.
        if (!this.supportsOid(objectId))
        {
            // Requests for any oid other than the one registered in the constructor are rejected
            // here.
            DEBUG.Trace("DelayBeforeStartup invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // Declare a GetResult to hold the result and formatter.
        GetResult result = new GetResult();
        
        // Locations 0, 1 and 3 are served; everything else, location 2 included, gives an error
        // result.
        switch (location)
        {
            // If the caller wants the cached value return it in
            // the value part of the GetResult
            case 0:
                // If the pointer is null, throw an exception
                if (null == theCachedValue)  
                {
                    // The cache is null until the first successful updateData, so location 0
                    // throws before then.
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            // If the caller wants to know the availability of this object
            // return one of the availability constants in the value part
            // of the GetResult
            case 1:
                // Lets callers test location 1 first so they avoid the NotInitializedException
                // from location 0.
                result.setValue(
                   (null == theCachedValue) ? kNotAvailable : kAvailable);
                break;

            // If the caller wants the formatter return our formatter
            // in the value part of the GetResult
            case 3:                
                // A new formatter is made on every request and bound to this object.
                result.setValue(new NumberFormatter(this));
                break;

            default:
                // If the location is unknown set an error
                // in the GetResult and return it to the caller
                result.setError();
                break;
        } 

        // Send back the result
        return result;
    }

    /**
     * This class retrieves the value of the element 
     * directly from the device translator and stores it in a new instance 
     * of the structure <code>GetResult</code>, which then returns to the 
     * caller. If the device translator cannot deliver the data, it throws the 
     * corresponding exception. 
     * @param objectId the data reference of the queried item.
     * @return the <code>GetResult</code> structure with the element, and a null 
     * pointer to the formatter.
     * @throws com.meldevo.m11.arch.InvalidObjectIdException if the <code>objectId</code> 
     * is invalid.
     * @throws com.meldevo.m11.arch.CommunicationException if the Device Layer 
     * returns an I/O exception.
     * @throws com.meldevo.m11.arch.InvalidValueException if the Device Layer
     * returns a data information that is corrupted or ill-formatted.
     * @see GetResult
     */
    @Override
    public GetResult getNonCachedData(ObjectId objectId)
        throws InvalidObjectIdException, CommunicationException, 
            InvalidValueException 
    {
        // Throw an exception if the reference is invalid
        if (!this.supportsOid(objectId))
        {
            // Same oid check as getData, so a query for a foreign oid never reaches the
            // translator.
            DEBUG.Trace("DelayBeforeStartup invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // No formatter implemented here
        GetResult result = new GetResult();

        // A null answer is not treated specially; it fails the Integer test and becomes
        // InvalidValueException.
        Object data = null;
        
        try 
        { 
            // Get the data for this property by 
            // calling this method on the device translator
            data = theDeviceTranslator.queryDevice(kObjectId.toString()); 
        }     
        catch (Exception invalidReference)
        {
            // Log the critical message
            if (M11Debug.Critical)
            {
                // The original exception is logged before it is wrapped in the matching framework
                // type.
                M11Debug.log(invalidReference);                
            }

            // Rethrow the specific exception
            if ( invalidReference instanceof InvalidValueException )
                throw new InvalidValueException(invalidReference);
            else if ( invalidReference instanceof InvalidObjectIdException )
                throw new InvalidObjectIdException(invalidReference);
            else throw new CommunicationException(invalidReference);
        }

        // If it is an instance of the data type we expect
        if (data instanceof Integer)
        {
            // Set the value.
            result.setValue(data);
            
			// Return the GetResult structure
			return result;  
        }
        
        // Every value that is not an Integer is traced and rejected.
        DEBUG.Trace("DelayBeforeStartup invalid type " + data);
        
        // Throw an exception for unexpected values
        throw new InvalidValueException();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Methods for the SetInterface (IWritableDataObject) go here             //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * This class is called to set a data object on the device. 
     * It passes the new data value to the device translater and then verifies 
     * whether the value was set by getting the data from the device translator 
     * and updating the cache. If the set operation fails, the translator 
     * returns the corresponding exception.  
     * @param objectId The DataObjectReference of the data being updated.
     * @param data The value being set.
     * @param result A return structure to convey if the data could be set.
     * @return The change to the data object
     * @throws InvalidObjectIdException if the DataObjectReference passed in
     * <code>objectId</code> is not valid or <code>null</code>.
     * @throws InvalidValueException if <code>data</code> is <code>null</code>
     * or has an invalid value.
     * @see SetResult
     */
    @Override
    public DataChange setData(ObjectId objectId, Object data, SetResult result) 
        throws InvalidObjectIdException, CommunicationException, 
            InvalidValueException
    {
    	// This variable is declared but never read.
    	Object cachedDataObject = null;
    	// The cache is read before any check; it is null if the cache has never been
    	// filled.
    	Integer cacheIntegerValueBeforeSet = theCachedValue; // Cached value before the set
    	DataChange result2 = null;

        // If the reference is invalid or null, then throw a validation error
        if (null != objectId && objectId.equals(kObjectId))
        {
			// If the result object or data is null, throw InvalidValueException.
			if ((null == result) || (null == data) || !(data instanceof Integer))
			{
				// Non-Integer data and a missing result holder are both rejected before anything
				// is written.
				throw new InvalidValueException();
			}

			// The device is written first; verification happens only through the read-back below.
			try
			{
				// Pass the updated value to the device translator.				
			    theDeviceTranslator.writeToDevice(kObjectId.toString(), data);
			}			
            catch (Exception invalidData)
            {
                // Log critical error.
                if (M11Debug.Critical)
                {
                    // Unlike DelayBeforeShutdown, write failures here go only to the M11 log, not
                    // the OEM log.
                    M11Debug.log(invalidData);
                }
                
                // Throw type specific IDeviceLayerException.
                if (invalidData instanceof InvalidObjectIdException)
                    throw new InvalidObjectIdException(invalidData);
                else if (invalidData instanceof InvalidValueException)
                    throw new InvalidValueException(invalidData);
                else
                    throw new CommunicationException(invalidData);
            }

			// Read the value back from device.  Try three times if fails.
			for (int i = 0; i < 3; i++)
			{
				// Up to 3 read-back attempts with a 50 ms pause after each failure. If all fail,
				// the stale cache is what gets compared.
				try
				{
				    updateData();
					break;
				}
				catch (Exception communicationException)
				{
					try
					{
						// InterruptedException is ignored, and the interrupt flag is lost.
						Thread.sleep(50);
					}
					catch (Exception ex)
					{
					}

					// Log the error.
					if (i == 2)
					{
	                    if (OEMDebug.OEM)
    	                {
        	                OEMDebug.log("Failed to updateData()"); // Do not localize this debug command.
            	        }                            
					}
				}
			}
			
			// The returned change holds the cached value after read-back, whether or not it
			// matched.
			result2 = new DataChange(kObjectId, theCachedValue);

	        // A requested value of -1 is compared as 65535 against the device value
	        int valueToSet = ((Integer) data).intValue();
	        int cachedValue = theCachedValue.intValue();
	        if (valueToSet == -1)
	        {
				// -1 is mapped to 65535 before comparing, since that is the value the device is
				// expected to report back for it. So writing -1 passes only on 65535, and any
				// other value needs an exact match.
				valueToSet = 65535;
	        }
	        // An exact match is required here, with no one-less tolerance as in
	        // DelayBeforeShutdown.
	        if (valueToSet == cachedValue)
			{
				result.setSuccessful(true);
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Set successful. Value before set: " + cacheIntegerValueBeforeSet + " Value to set: " + (Integer) data + " Value after set: " + theCachedValue + " (DelayBeforeStartup)"); // Do not localize this debug command.
                }
			}
			else 
			{
			    result.setSuccessful(false);
                if (M11Debug.Critical)
                {
                    M11Debug.log("Failed to set the delay before startup."); // Do not localize this debug command.                            
                }
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Value before set: " + cacheIntegerValueBeforeSet + " Value to set: " + (Integer) data + " Value after set: " + theCachedValue + " (DelayBeforeStartup)"); // Do not localize this debug command.
                }
			}           

			// Failure is not thrown; callers must read the result holder.
			return result2;
		}
		else
		{
			// The client tried to set data on this object based on an ObjectId that doesn't exist on this DataSource.
			throw new InvalidObjectIdException();
		}
    }


    ////////////////////////////////////////////////////////////////////////////
    // Methods for the IUpdatableDataObject go here                           //
    ////////////////////////////////////////////////////////////////////////////


    /**
     * The method retrieves the data from the OID and updates the cache, 
     * if necessary.  
     * @return A <code>Vector</code> of <code>DataChange</code>, or
     * <code>null</code>, if the value is the same as the cached one.
     * @exception InvalidValueException No information is available. The method 
     * passes the exception thrown by <code>getNonCachedData()</code> to the caller; that 
     * is, it does not catch it.
     * @throws CommunicationException if the Device Layer
     * returns an I/O exception.
     */
    @Override
    public Vector updateData()
        throws InvalidValueException, CommunicationException
    {
        // Declare a vector for the DataChanges
        Vector dataChange = null;

        // Declare a GetResult to hold the value
        GetResult result = null;
        
        // Only InvalidObjectIdException is caught. Communication and value errors go to the caller
        // and drive setData's retries.
        try
        {
            // Retrieve the actual data from the data source
            result = getNonCachedData(kObjectId);
            
            if (result.hasError())
            {
                // The error result is turned into an exception so a failed read is never cached as
                // a value.
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            // Log the critical message
            M11Debug.log(e);
            throw new InvalidValueException(e);
        }

        // Retrieve the value from the result.
        Integer nonCachedValue = (Integer) result.getValue();
                 
        // If contents have changed
        if (null == theCachedValue ||
            !theCachedValue.equals(nonCachedValue))
        {
            // Save the new value
            theCachedValue = nonCachedValue;
            
            // Add the change to a vector
            dataChange = new Vector();
            // Reported only when the value changed or the cache was empty; an unchanged value
            // returns null.
            dataChange.addElement(new DataChange(kObjectId, theCachedValue));
        }

        // Send the vector back
        return dataChange;
    }
}
