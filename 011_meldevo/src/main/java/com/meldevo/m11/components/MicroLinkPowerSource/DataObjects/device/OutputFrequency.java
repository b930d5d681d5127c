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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * DataObject: OutputFrequency
 */
public class OutputFrequency
extends             BaseDataObject
implements          IReadableDataObject, IUpdatableDataObject
{
    //================================================================
    // Instance Variables
                                               // UPS link device translator
    private IDeviceTranslator                  theDeviceTranslator;
                                               // Cache the current value
    private Float                              theCachedValue;
                                               // Converter for numeric elements
    private IConverter                         theConverter;
                                               // Validator for float element
    private IValidator                         theValidator;

    //================================================================
    // Constants
                                               // The mnemonic name
    private static final String kDataObjectName = "OutputFrequency";
                                               // OID for this object
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputFrequency.kOid;


    //================================================================
    /**
     * Constructor: OutputFrequency
     * @param iDeviceTranslator The UPS device translator
     */
    public OutputFrequency(IDeviceTranslator iDeviceTranslator)
    {   //================================================================
        // Save the device translator
        theDeviceTranslator = iDeviceTranslator;

        // Set the data object name
        setDataObjectName(kDataObjectName);
        // Set as a dynamic data object
        setDynamic(true);
        // Add supported oids
        addSupportedOid(kObjectId);
                                               // Init a converter for two decimal digits
        theConverter = new FloatConverter (new Integer(-2));
                                               // Init the validator with min/max range
        theValidator = new FloatValidator(theDeviceTranslator, kObjectId);
    }


    //================================================================
    /***********************
     * getData()
     *
     * @param oid The Object ID of user request
     * @param attributeId  The attribute of the data object
     *     (present value, timestamp, etc)
     * @return  GetResult containing the requested value in
     *     original, string or filtered format
     *
     * @throws NotInitializedException This exception is thrown
     *     if the data object has been requested
     *     before the data is retreived from the UPS.
     */
    public GetResult getData(
        ObjectId oid,
        int      attributeId)
    throws InvalidObjectIdException,
           NotInitializedException
    {   //================================================================
        // Validate the Object ID
        if (!supportsOid(oid))
        {
            // The oid check comes first, so an unsupported oid fails for every attribute id.
            if (M11Debug.Development)
                M11Debug.log("OutputFrequency invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // Attribute 0 is the cached Float, 1 its availability and 3 a number formatter; any other
        // id returns an error result.
        GetResult getResult = new GetResult();
        switch (attributeId)
        {
            //========================================================
            // Get the present value
            case 0:
                // Check for initialization
                if(null == theCachedValue)
                    // Not yet initialized
                    throw new NotInitializedException();
                // Return the value
                getResult.setValue(theCachedValue);
                // The cache is set only by updateData, so this throws until a first successful
                // device read.
                break;

            //========================================================
            // Get the time of the present value
            case 1:
                // This data object does not contain timestamps
                // return status of the cached value
                getResult.setValue(
                    null == theCachedValue ?
                    kNotAvailable :
                    kAvailable);
                // No timestamp is kept; this only reports whether a value has been cached.
                break;

            //========================================================
            // Get the filtered value
            case 3:
                // Return the value formatted for numeric access
                // Note, this might be out of range for this element,
                // but may be useful for debugging.
                getResult.setValue(new NumberFormatter(this));
                // The formatter wraps this object, so it can be created before any value is
                // cached.
                break;

            //========================================================
            // Not covered attributes
            default:
                // Signal an error
                getResult.setError();
        }

        // Return the get result
        return getResult;
    }


    //================================================================
    /***********************
     * getNonCachedData()
     *
     * This member method directly accesses the UPS to retrieve a new
     *      value and returns that value
     *
     * @param oid The Object ID corresponding to the DataObject
     * @return  GetResult reference containing the newly retrieved
     *      current value of the attribute
     * @exception CommunicationException
     * @exception InvalidValueException
     * @exception InvalidObjectIdException
     */
    public GetResult getNonCachedData(ObjectId oid)
    throws InvalidObjectIdException,
           CommunicationException,
           InvalidValueException
    {   //================================================================
        // Validate the Object ID
        if (!supportsOid(oid))
        {
            // Same oid rule as getData; the device is not queried for an unsupported oid.
            if (M11Debug.Development)
                M11Debug.log("OutputFrequency invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult getResult = new GetResult();
    	//================================================================
        /// Retrieve the current status from the device
        Object            deviceStatus   = null;
        // The translator is keyed by the oid's string form.
        IUsageData        iUsageData     = null;
        // Query data
        try
        {
            // Do the query
            iUsageData =
                theDeviceTranslator.queryDevice(
                    kObjectId.toString());
        }
        // Catch device communication exceptions
        catch (Exception e)
        {   
        	// The cause is logged before being mapped to one of the three declared exception
        	// types.
        	if (M11Debug.Development)
                M11Debug.log("Exception:" +e);          
                     
			// Pass on this exception
			if (e instanceof com.meldevo.m11.arch.InvalidValueException)
				throw new InvalidValueException(e);
        	// Pass on this exception
        	else if (e instanceof com.meldevo.m11.arch.InvalidObjectIdException)
        		throw new InvalidObjectIdException(e);
        	else
        		// Pass on all other exceptions
            	// as communication failure
            	throw new CommunicationException(e);       	
        }
        // Check for successfull results
        // Throw exception if not possible
        if ((null == iUsageData) ||
        	(!iUsageData.isDataPresent()))
        {
        	// A missing reply is reported as an invalid value, not as a communication failure.
        	if (M11Debug.Development)
                M11Debug.log("OutputFrequency not present " + iUsageData);
            throw new InvalidValueException();
        }
        else
        {
            // Convert the usage data into the component format
            Object convertedValue = theConverter.convertToComponentFormat(iUsageData);

        	// Validate the read value      	   
            if(!theValidator.validateValue(convertedValue))
            {
            	// The converted Float is validated, not the raw reply; the allowed range is taken
            	// from the translator for this oid.
            	if (M11Debug.Development)
                    M11Debug.log("OutputFrequency validate failed " + iUsageData);
                throw new InvalidValueException();
            }
                                               // Save the value
            deviceStatus = convertedValue;
                                               // Check if we found a status
            if (null != deviceStatus)
                // Return the status
                getResult.setValue(deviceStatus);
        }

        // Return the get result
        return getResult;
    }


    /***********************
     * updateData()
     *
     * This member method directly accesses the UPS to retrieve a new
     * current value and returns that value if it has changed from
     * the cached value
     *
     * @return  Vector reference containing one ore more DataChange
     *      describing groups of attributes and the cached value that
     *      changed
     * @exception CommunicationException
     * @exception InvalidValueException
     */
    public Vector updateData()
    throws InvalidValueException,
           CommunicationException
    {
        // The get result obtained from the UPS
        GetResult getResult = null;
        // The vector containing the changes
        Vector changes = null;

        // Only InvalidObjectIdException is caught; communication and value failures pass out to
        // the caller.
        try
        {   //================================================================
            // Get the value from the UPS
            getResult = getNonCachedData (kObjectId);

            // Check for failure
            if ( getResult.hasError() )
            {
                // A result with its error flag set becomes an InvalidValueException and is thrown
                // from this method.
                throw new com.meldevo.m11.arch.InvalidValueException();
            }
        }
        catch (InvalidObjectIdException e)
        {
            // We are here because we got an error condition, report it as an invalid value.
            throw new InvalidValueException(e);
        }

        // Save the new value to compare with previously saved value
        Float newValue = (Float)getResult.getValue();

        // Check if the object changed it's value
        if (    (null == theCachedValue) ||
                (!theCachedValue.equals (newValue) ) )
        {   //================================================================
            // Value did change, save latest value
            theCachedValue = newValue;
            // Float.equals compares exact values, so any change in the converted reading is
            // reported; an unchanged reading returns null.
            changes = new Vector();
            changes.addElement (new DataChange (kObjectId, theCachedValue));
        }

        // Return the optional change
        return changes;
    }
};
