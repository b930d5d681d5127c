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
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;

import java.util.Vector;

/**
 * Data object for the output line voltage: reads a Float from the Micro-Link device and caches it
 * so that getData can answer without touching the device. The cache stays null until the first
 * successful updateData.
 */
public class OutputVoltage extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject 
{
    //
    //  Class Variables
    //

    // our device translator
    private IDeviceTranslator theDeviceTranslator;

    // our cached value
    private Float theCachedValue;
    /**
     * Turns raw usage data into the component's value. getNonCachedData accepts only a Float from
     * it.
     */
    private IConverter theConverter;
    
    // our logical data object name
    private static final String kDataObjectName = "OutputVoltage";

    // our ObjectId
    private static final ObjectId kObjectId = OutputLineVoltage.kOid;

    //
    //  Public Methods
    //
    
    //
    //  Constructor
    //
    public OutputVoltage(IDeviceTranslator aDeviceTranslator)
    {
        // save parameter(s)
        theDeviceTranslator = aDeviceTranslator;

        // set our name
        setDataObjectName(kDataObjectName);

        // this is a dynamic data object
        setDynamic(true);
        
        // add the object ids that we support
        addSupportedOid(kObjectId);
        
        // Built once per instance, so every conversion in this object uses the same converter.
        theConverter = new FloatConverter(-1);
    }
    
    //
    //  getData
    //
    public GetResult getData(ObjectId anOid, int aProperty) throws InvalidObjectIdException, NotInitializedException
    {
        // validate parameter(s)
        if (!supportsOid(anOid)) 
        {
            // invalid object id
            if (M11Debug.Development) M11Debug.log("OutputVoltage invalid oid exception");
            // Thrown before any property is looked at, so an unsupported oid never reaches the
            // switch.
            throw new InvalidObjectIdException();
        }

        // create our result to return
        GetResult result = new GetResult();

        // what property was asked for?
        switch (aProperty) 
        {
            // Property 0 is the value itself. Before the first successful update there is nothing
            // to return, so it throws instead of returning null.
            case 0:
                // do we have a cached value?
                if (null == theCachedValue)
                {
                    // not initialized
                    throw new NotInitializedException();
                }
                
                // set the value
                result.setValue(theCachedValue);
                break;
            // Property 1 never throws: it reports availability from whether a value has been
            // cached yet.
            case 1:
                // what is our availability?
                result.setValue( (null == theCachedValue) ? kNotAvailable : kAvailable );
                break;
            // Property 2 is not handled here and falls through to the error result, unlike in
            // OutputVoltageSelection.
            case 3:
                result.setValue(new NumberFormatter(this));
                break;
            // Any other property sets an error on the result rather than throwing, so callers must
            // check hasError.
            default:
                // we don't support that property
                result.setError();
        }

        // return our result
        return result;
    }

    //
    //  getNonCachedData
    //
    public GetResult getNonCachedData(ObjectId anOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
        // validate parameter(s)
        if (!supportsOid(anOid)) 
        {
            // invalid object id
            if (M11Debug.Development) M11Debug.log("OutputVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // create our result to return
        GetResult result = new GetResult();

        // we will hold our value here
        Object value = null;

        // Stays null if the query returns nothing; the presence check below covers that case.
        IUsageData usageData = null;
        
        // ask Micro-Link device for the data
        try
        {
            // Any failure is mapped onto one of the three declared exceptions. InvalidValue and
            // InvalidObjectId keep their kind, and everything else becomes a
            // CommunicationException.
            usageData = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception e) 
        {
            // output message
            if (M11Debug.Development) M11Debug.log("Exception:" + e);

            // what type of exception was thrown?
            if (e instanceof InvalidValueException)
            {
                // re-throw exception
                throw new InvalidValueException(e);
            }
            else if (e instanceof InvalidObjectIdException)
            {
                // re-throw exception
                throw new InvalidObjectIdException(e);
            }
            else 
            {   
                // re-throw exception
                throw new CommunicationException(e);
            }
        }

        // did we get data from the UPS?
        if (null == usageData || !usageData.isDataPresent()) 
        {
            // we didn't receive data from the UPS
            // so throw an exception
            if (M11Debug.Development) M11Debug.log("OutputVoltage not present " + usageData);
            // A null reply and a reply without data are treated alike, as a missing value rather
            // than a communication fault.
            throw new InvalidValueException();
        }

        // get our data value
        value = theConverter.convertToComponentFormat(usageData);
        // Any result from the converter that is not a Float, null included, is rejected. This
        // guarantees the cast to Float in updateData.
        if (value instanceof Float)
        {
            result.setValue(value);
        } 
        else 
        {   // Validate failed
            if (M11Debug.Development) M11Debug.log("OutputVoltage validate failed " + usageData);
            throw new InvalidValueException();
        }

        // return our result
        return result;
    }

	/**
	 * Polls the device and returns a one-element event list only when the value changed. It
	 * returns null, not an empty Vector, when nothing changed, so callers must handle null.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		// create our result to return
		GetResult result = null;
		Vector returnEventList = null;
		
		// get our current data value
		try
		{
			result = getNonCachedData(kObjectId);

			if (result.hasError())
				throw new InvalidValueException();
		}
		catch (InvalidObjectIdException e)
		{
			// the device query can report an object-id error; pass it on as an invalid value
			throw new InvalidValueException(e);
		}
		
		// get our value
		Float newVal = (Float) result.getValue();

		// has our data changed?
		if ((null == theCachedValue) || (!theCachedValue.equals(newVal)))
		{
			// our data has changed
			// remember our new data
			theCachedValue = newVal;

			// allocate a vector to hold our events
			returnEventList = new Vector();

			// add new value to the list
			returnEventList.addElement(new DataChange(kObjectId, theCachedValue));
		}

		// return our list of events to the caller
		return returnEventList;
	}
}
