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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Boolean state for the overload condition, taken from bit 0 of the device field.
 */
public class Overload extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	
    /**
     * Used only to log a warning each time the overload state changes.
     */
    private static final Logger theLogger = LogManager.getLogger(Overload.class);
	
    //
    //  Class Variables
    //

    // our device translator
    private IDeviceTranslator theDeviceTranslator;

    // our cached value
    private Boolean theCachedValue = Boolean.FALSE;

    // our logical data object name
    private static final String kDataObjectName = "Overload";

    // our ObjectId
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.Overload.kOid;

    // our UPS value
    private static long kOutputOverload = 1<<0;
    
    //
    //  Public Methods
    //
    
    //
    //  Constructor
    //
    public Overload(IDeviceTranslator aDeviceTranslator)
    {
        // save parameter(s)
        theDeviceTranslator = aDeviceTranslator;

        // set our name
        setDataObjectName(kDataObjectName);

        // this is a dynamic data object
        setDynamic(true);
        
        // add the object ids that we support
        addSupportedOid(kObjectId);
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
            if (M11Debug.Development) M11Debug.log("Overload invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // create our result to return
        GetResult result = new GetResult();

        // what property was asked for?
        switch (aProperty) 
        {
            // The cache starts at FALSE and only ever holds the Boolean value produced by
            // getNonCachedData, so on the paths shown this throw does not happen.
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
            // Because the cache starts at FALSE, this reports available even before the first read
            // from the device.
            case 1:
                // what is our availability?
                result.setValue( (null == theCachedValue) ? kNotAvailable : kAvailable );
                break;
            // A translating formatter, unlike the number formatter used by the voltage objects.
            case 3:
                // return a translating formatter
                result.setValue(new TranslatingFormatter(this));
                break;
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
            if (M11Debug.Development) M11Debug.log("Overload invalid oid exception");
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
            // Exceptions are mapped the same way as in the other data objects.
            usageData = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception e) 
        {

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
            if (M11Debug.Development) M11Debug.log("Overload not present " + usageData);
            // A null reply and a reply without data are both reported as a missing value.
            throw new InvalidValueException();
        }
        // Tests only the kOutputOverload bit, bit 0 with value 1, of the returned field.
        value = getBooleanValue(kDataObjectName, usageData, kOutputOverload);
        result.setValue(value);
 
        // return our result
        return result;
    }

	/**
	 * Returns null when the state is unchanged. Since the cache starts at FALSE, an initial
	 * reading of FALSE produces no event.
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

			// An InvalidObjectIdException cannot really occur here because kObjectId is the oid
			// added in the constructor.
			if (result.hasError())
				throw new InvalidValueException();
		}
		catch (InvalidObjectIdException e)
		{
			// will never happen.
		}

		// Holds because getNonCachedData either returns a non-null result or throws.
		assert (result != null);
		
		// get our value
		Boolean newVal = (Boolean) result.getValue();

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

            // Logs every change of the overload state, in both directions, at warn level.
            theLogger.warn(""+ theCachedValue);
        }
		
		// return our list of events to the caller
		return returnEventList;
	}
}
