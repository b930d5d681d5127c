package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * This object represents the time interval that a power source allows 
 * to elapse between a shutdown signal and actually removing power 
 * from all connected end devices. It also sends a <code>DeviceVerifiedShutdown</code> 
 * internal event to the power source
 */
public class DelayBeforeShutdown extends BaseDataObject 
        implements IReadableDataObject,
        IUpdatableDataObject,
        IWritableDataObject
{
    /**
     * Written to the device and read back for verification on every setData; the constructor does
     * not check it for null.
     */
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Receives the DeviceVerifiedShutdown event only when setData sees the device accept the new
     * delay.
     */
    private IndependentPowerSource thePowerSource;
    
    /**
     * This object's cached data
     */
    private Integer theCachedValue;
    
    /**
     * This object's name
     */
    private static final String kDataObjectName = "DelayBeforeShutdown";
    /**
     * The DataObjectReference for this object
     */
    private static final ObjectId kObjectId = 
        com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown.kOid;
        


    /**
     * Constructor
     * @param theDeviceTranslator	The device translator object
     * @param powerSource	The power source that receives the shutdown event
     */
    public DelayBeforeShutdown(IDeviceTranslator theDeviceTranslator, IndependentPowerSource powerSource)
    {
        // The name, the dynamic flag and the supported oid are all set by BaseDataObject calls
        // after the base constructor runs.
        super();
        
        this.theDeviceTranslator = theDeviceTranslator;
        thePowerSource = powerSource;
        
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
            DEBUG.Trace("DelayBeforeShutdown invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // Declare a GetResult to hold the result and formatter.
        GetResult result = new GetResult();
        
        // Only locations 0, 1 and 3 are handled; location 2 and any other value fall to the
        // default branch and come back as an error result, not an exception.
        switch (location)
        {
            // If the caller wants the cached value return it in
            // the value part of the GetResult
            case 0:
                // If the pointer is null, throw an exception
                if (null == theCachedValue)  
                {
                    // The cache stays null until updateData first succeeds, so reading the value
                    // before the first poll throws instead of returning a default.
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            // If the caller wants to know the availability of this object
            // return one of the availability constants in the value part
            // of the GetResult
            case 1:
                // Availability is reported rather than thrown, so callers can check location 1
                // before asking for location 0.
                result.setValue(
                   (null == theCachedValue) ? kNotAvailable : kAvailable);
                break;

            // If the caller wants the formatter return our formatter
            // in the value part of the GetResult
            case 3:                
                // A new formatter is built on each call and holds this object, so it formats
                // whatever the cache holds when it is used.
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
            // Both getData and getNonCachedData accept only the oid registered in the constructor.
            DEBUG.Trace("DelayBeforeShutdown invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // No formatter implemented here
        GetResult result = new GetResult();
        // A null from the translator fails the Integer check below and ends as
        // InvalidValueException, not as a null value.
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
                // Logging happens before the rethrow so the original stack trace is kept even when
                // the caller only sees the wrapped type.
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
        
        // Any non-Integer answer, null included, is traced with its value and rejected.
        DEBUG.Trace("DelayBeforeShutdown invalid type " + data);
        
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
    	Object cachedDataObject = null;
    	// The cache is still null here if updateData has never filled it, so the value before the
    	// set is then recorded as null.
    	Integer cacheIntegerValueBeforeSet = (null == theCachedValue) ? null : new Integer(theCachedValue.toString()); // Cached value before the set
    	DataChange result2 = null;

        // If the reference is invalid or null, then throw a validation error
        if (null != objectId && objectId.equals(kObjectId))
        {
			// If the result object or data is null, throw InvalidValueException.
			if ((null == result) || (null == data) || !(data instanceof Integer))
			{
				// A null result holder is rejected together with bad data, because the outcome is
				// reported through result.setSuccessful.
				throw new InvalidValueException();
			}

			try
			{
				// Pass the updated value to the device translator.				
			    theDeviceTranslator.writeToDevice(kObjectId.toString(), data);
			}
            catch (Exception invalidData)
            {
                // A write failure is logged to both channels and rethrown as the same framework
                // exception type, so the caller can tell a bad oid or value from an I/O failure.
                if (OEMDebug.OEM)
                {
                    OEMDebug.log(invalidData);
                }
                
                // Log critical error.
                if (M11Debug.Critical)
                {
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
				// The read-back is tried at most 3 times, 50 ms apart, so one verification waits
				// about 100 ms at most. If every attempt fails, the set is marked unsuccessful and
				// reported as a communication error.
				try
				{
				    updateData();
					break;
				}
				catch (Exception communicationException)
				{
					try
					{
						// Interruption during the pause is swallowed, so an interrupt does not cut
						// the retry loop short, and the thread's interrupt flag is not restored.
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
    	                    // The failure is logged only after the third attempt; earlier failures
    	                    // are silent.
    	                    OEMDebug.log("Failed to updateData()"); // Do not localize this debug command.
    	                }                            
						result.setSuccessful(false);
						throw new CommunicationException(communicationException);
					}
				}
			}
			
			// The returned change always carries the cached value after read-back, even when the
			// set is judged to have failed.
			result2 = new DataChange(kObjectId, theCachedValue);

	        // Fail unless the device value equals the value set, is one less than it,
	        // or is 65535 when 0 was set
	        int valueToSet = ((Integer) data).intValue();
	        int cachedValue = theCachedValue.intValue();
			// A set is accepted if the device reports the exact value or one less. Setting 0 also
			// accepts 65535 read back. For example, writing 20 passes when the device reports 20
			// or 19; writing 0 passes on 0 or 65535.
			if ((valueToSet != cachedValue) && (cachedValue != valueToSet - 1) && !(valueToSet == 0 && cachedValue == 65535))
			{
			    // On failure no event is sent, so the power source is never told the shutdown was
			    // verified.
			    result.setSuccessful(false);
				// Failed to turn off the UPS.
                if (M11Debug.Critical)
                {
                    M11Debug.log("Failed to turn off the UPS. (DelayBeforeShutdown)"); // Do not localize this debug command.
                }                            
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Value before set: " + cacheIntegerValueBeforeSet + " Value to set: " + (Integer) data + " Value after set: " + theCachedValue + " (DelayBeforeShutdown)"); // Do not localize this debug command.
                }
			}
	        // Device value matches the value set --> turn off successful
			else 
			{
			    // Tell the power source that the device verified the shutdown.
                Event deviceVerifiedShutdownEvent = new Event(DeviceVerifiedShutdown.kOid, true);
                // The event goes out before result.setSuccessful(true), so listeners may run
                // before the caller sees success.
                thePowerSource.sendEvent(deviceVerifiedShutdownEvent);

                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Successfully turned off the UPS via USB. (DelayBeforeShutdown)");
                }
                
                if (OEMDebug.OEM)
                {
                    OEMDebug.log("Cached value before set: " + cacheIntegerValueBeforeSet + " Value to set: " + (Integer) data + " Value after set: " + theCachedValue + " (DelayBeforeShutdown)"); // Do not localize this debug command.
                }
			    
			    // Success here means only that the read-back value passed the tolerance check
			    // above.
			    result.setSuccessful(true);
			}           

			// A failed verification still returns the change; the outcome is reported only through
			// the result holder.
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
        
        // Only InvalidObjectIdException is caught here. InvalidValueException and
        // CommunicationException from the query go to the caller, which is what the retry loop in
        // setData depends on.
        try
        {
            // Retrieve the actual data from the data source
            result = getNonCachedData(kObjectId);
            
            if (result.hasError())
            {
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            // Log the Critical error message
            if (M11Debug.Critical)
            {
                M11Debug.log(e);                
            }            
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
            // A change is reported only when the value differs from the cache or the cache was
            // empty; otherwise null is returned, not an empty Vector.
            dataChange.addElement(new DataChange(kObjectId, theCachedValue));
        }

        // Send the vector back
        return dataChange;
    }
}
