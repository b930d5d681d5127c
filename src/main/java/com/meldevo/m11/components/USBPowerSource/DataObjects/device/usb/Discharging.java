package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;

import java.util.Vector;

/**
 * This DataObject return the discharging status of the power source.
 * It does not support any type of set operation.
 */
public class Discharging extends BaseDataObject 
        implements IReadableDataObject,
        IUpdatableDataObject
{
    /**
     * The only source of the discharging state; this object cannot be written.
     */
    private IDeviceTranslator theDeviceTranslator;
    
    /**
     * This object's cached data
     */
    private Boolean theCachedValue = Boolean.FALSE;
    
    /**
     * This object's name
     */
    private static final String kDataObjectName = "Discharging";
    /**
     * The DataObjectReference for this object
     */
    private static final ObjectId kObjectId = 
        com.meldevo.m11.ds.powersource.state.Discharging.kOid;
        
    /**
     * Constructor
     */
    public Discharging(IDeviceTranslator theDeviceTranslator)
    {
        // Unlike the others, the cache starts at FALSE, so location 0 never throws
        // NotInitializedException unless a null is cached later.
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
     * This method returns a value from the DataObject's cache 
     * specified by <code>location</code>
     * @param oid is the DataObjectReference of the data being queried.
     * @param location is one of the locations defined in 
     * IReadableDataObject.
     * @return the cached value, the availability or the formatter, 
     * depending on <code>location</code>; for an unknown location the 
     * result carries an error.
     * @throws InvalidObjectIdException if the <code>oid</code> is invalid.
     * @throws NotInitializedException The property or attribute that the class
     * represents is not initialized and it does not have a default value.
     */
    @Override
    public GetResult getData(ObjectId oid, int location) 
            throws InvalidObjectIdException, NotInitializedException
    {
        // If the reference is not valid, throw a validation error.
        if (!this.supportsOid(oid))
        {
            // DEBUGTrace is called unqualified here, unlike DEBUG.Trace in the sibling classes.
            DEBUGTrace("Discharging invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // Declare a GetResult to hold the result and formatter.
        GetResult result = new GetResult();
        
        // Only locations 0, 1 and 3 are answered; others give an error result.
        switch (location)
        {
            // If the caller wants the cached value return it in
            // the value part of the GetResult
            case 0:
                // If the pointer is null, throw an exception
                if (null == theCachedValue)  
                {
                    // Reachable only if the cache were set to null, which getNonCachedData
                    // prevents by rejecting null.
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            // If the caller wants to know the availability of this object
            // return one of the availability constants in the value part
            // of the GetResult
            case 1:
                // Reports available from the start, because the initial FALSE counts as a value.
                result.setValue(
                   (null == theCachedValue) ? kNotAvailable : kAvailable);
                break;

            // If the caller wants the formatter return our formatter
            // in the value part of the GetResult
            case 3:                
                // A TranslatingFormatter is used here instead of NumberFormatter, because the
                // value is a Boolean.
                result.setValue(new TranslatingFormatter(this));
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
     * of the structure <code>GetResult</code>, which is then returned to the 
     * caller. If the device translator cannot deliver the data, it throws the corresponding
     * exception. 
     * @param oid The data reference of the queried item.
     * @return The <code>GetResult</code> structure with the element, and a null 
     * pointer to the formatter.
     * @throws com.meldevo.m11.arch.InvalidObjectIdException if the <code>oid</code> 
     * is invalid.
     * @throws com.meldevo.m11.arch.CommunicationException if the Device Layer 
     * returns an I/O exception.
     * @throws com.meldevo.m11.arch.InvalidValueException if the Device Layer
     * returns a data information that is corrupted or ill-formatted.
     * @see GetResult
     */
    @Override
    public GetResult getNonCachedData(ObjectId oid)
        throws InvalidObjectIdException, CommunicationException, 
            InvalidValueException 
    {
        // Throw an exception if the reference is invalid
        if (!this.supportsOid(oid))
        {
            // Same oid check as getData.
            DEBUGTrace("Discharging invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        // No formatter implemented here
        GetResult result = new GetResult();

        Object data = null;
        
        // Device errors are rethrown as the matching framework type, without any logging.
        try 
        { 
            // Get the data for this property by 
            // calling this method on the device translator
            data = theDeviceTranslator.queryDevice(kObjectId.toString()); 
        }     
        catch (Exception invalidReference)
        {
            // Rethrow the specific exception
            if ( invalidReference instanceof InvalidValueException )
                throw new InvalidValueException(invalidReference);
            else if ( invalidReference instanceof InvalidObjectIdException )
                throw new InvalidObjectIdException(invalidReference);
            else throw new CommunicationException(invalidReference);
        }

        // Check for null return value
        if (data == null)
        {
            // An explicit null check, so a null answer is traced separately from a wrong type.
            DEBUGTrace("Discharging null return value ");
            throw new InvalidValueException();
        }   

        // If it is an instance of the data type we expect
        if (data instanceof Boolean)
        {
            // Set the value.
            result.setValue(data);
            
			// Return the GetResult structure
			return result;  
        }
        
        // Only a Boolean is accepted.
        DEBUGTrace("Discharging invalid type " + data);
        
		// Throw an exception for unexpected values
		throw new InvalidValueException();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Methods for the IUpdatableDataObject go here                           //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * The method retrieves the data from the OID and updates the cache, 
     * if necessary.  
     * @return The Vector of DataChange, or null, if the value is the 
     * same as the cached one.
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
        
        // Value and communication errors reach the caller; only an oid rejection is swallowed.
        try
        {
            // Retrieve the actual data from the data source
            result = getNonCachedData(kObjectId);
            
            // An error result is turned into InvalidValueException so it never reaches the cache.
            if (result.hasError())
            {
                throw new InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            return dataChange;
        }

        // Retrieve the value from the result.
        Boolean nonCachedValue = (Boolean) result.getValue();
                 
        // If contents have changed
        if (null == theCachedValue ||
            !theCachedValue.equals(nonCachedValue))
        {
            // Save the new value
            theCachedValue = nonCachedValue;
            
            // Add the change to a vector
            dataChange = new Vector();
            // Because the cache starts at FALSE, a first poll that reads FALSE reports no change
            // and returns null.
            dataChange.addElement(new DataChange(kObjectId, theCachedValue));
        }

        // Send the vector back
        return dataChange;
    }
}
