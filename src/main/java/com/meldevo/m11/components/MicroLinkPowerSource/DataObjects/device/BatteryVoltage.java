package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;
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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * Battery voltage as a Float, read through a FloatConverter built with -2.
 */
public class BatteryVoltage extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
    private IDeviceTranslator         theDeviceTranslator;
    private IPowerSourceDataSource    thePowerSource;

    private Float                    theCachedValue;
    private IConverter                theConverter;

    private static final String        kDataObjectName     = "BatteryVoltage";
    private static final ObjectId    kObjectId             = com.meldevo.m11.ds.powersource.battery.BatteryVoltage.kOid;

    public BatteryVoltage(IDeviceTranslator aDeviceTranslator, IPowerSourceDataSource psds) 
    {
        // Set names and attributes.
        thePowerSource = psds;
        theDeviceTranslator = aDeviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);

        addSupportedOid(kObjectId);
        
        // The -2 is handed to FloatConverter unchanged; how it scales the raw device value is
        // defined there.
        theConverter = new FloatConverter(-2);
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
            DEBUG.Trace("BatteryVoltage invalid oid exception");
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
            DEBUG.Trace("BatteryVoltage invalid oid exception");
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
            Object convertedData = theConverter.convertToComponentFormat(newData);
            // updateData casts to Float, so any other converter output is refused here.
            if (convertedData instanceof Float)
            {
                result.setValue(convertedData);
                return result;
            }
            else
            {
                if (M11Debug.Development) M11Debug.log("BatteryVoltage validate failed " + newData);
                throw new InvalidValueException();
            }
        }
        else // no value available
        {
            if (M11Debug.Development) M11Debug.log("BatteryVoltage not present " + newData);
            throw new InvalidValueException();
        }        
    }
    
    public Vector updateData() throws InvalidValueException, CommunicationException 
	{  
        	Vector dataChanges = null;
        	Float newData = 0.0f;
        	GetResult result = null;
        
        	// While UPS condition 15 is reported the device is not queried and the voltage stays 0.0
        	IUPSStatus status = DataModelRegistry.getDataModel(IUPSStatus.class);
        	// If no status model is registered, the device is read as normal. While condition 15
        	// is in the condition vector, the device is not read and newData stays 0.0f, so the
        	// cache is set to 0.0 and a change is reported if it held anything else.
        	if (status == null || !status.getConditionVector().contains(15))
        	{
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
        	
            		// Only reached when the query returned normally, because every failure throws
            		// out of the try block.
            		assert(result != null);
        
            		newData = (Float) result.getValue();       
        	}
		
        	if ((theCachedValue == null) || !theCachedValue.equals(newData))
        	{
            		theCachedValue = newData;
            
            		dataChanges = new Vector();
            		dataChanges.addElement(new DataChange(kObjectId, theCachedValue));        
        	}
        
        	return dataChanges;
    	}
}
