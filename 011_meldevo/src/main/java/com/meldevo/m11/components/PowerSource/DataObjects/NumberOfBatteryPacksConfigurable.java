package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Class NumberOfBatteryPacksConfigurable represents one of the items in the
 * Battery Group.
 *
 * getData() may throw NotInitializedException if theCachedValue
 * hasn't been initialized yet.
 *
 */
public class NumberOfBatteryPacksConfigurable extends BaseDataObject implements IDataObject, IUpdatable
{
	/**
	 * The translator is used both to read the count and to send the edit commands in setData.
	 */
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	
	// Object Id for this data object.
	private static final ObjectId kObjectId = NumberOfBatteriesConfigurable.kOid;
    
	// UPS Command.
	private static final String kUPSLinkCommand = ">";
    /**
     * The edit direction sent with the new count: "-" when lowering the count, "+" when raising
     * it.
     */
    private static final String kEditNegative = "-";
    private static final String kEditPositive = "+";
	
	// Name of the data object.
	private static final String kDataObjectName = "NumberOfBatteryPacksConfigurable";
	
    // Cached data.
    private Integer theCachedValue;

	/**
	 * Constructor
	 */
    public NumberOfBatteryPacksConfigurable( IStateMonitor     anIStateMonitor,
	                                         IDeviceTranslator anIDeviceTranslator )
    {
		// Save away the device translator.
		theDeviceTranslator = anIDeviceTranslator;		

		// Save away the state monitor.
		theStateMonitor = anIStateMonitor;
        
        // Set the data object name.
        setDataObjectName (kDataObjectName);
        
		// Record the Object Ids supported by this data object.
        addSupportedOid(kObjectId);
    }	

	/**
	 * getData()
	 *
	 * getData assumes that the caller already knows that the data object
	 * supports the given Object Id.
	 */
	public GetResult getData(ObjectId anOId, int anAttrib) throws InvalidObjectIdException, NotInitializedException
	{
		// Check the input parameters.
		if ( anOId == null || (anOId.equals(kObjectId) == false))
		    throw new InvalidObjectIdException();

		// Create a get result.
        GetResult getResult = new GetResult( );
        
        // Check the attribute id: 0 = value, 1 = availability, 3 = formatter.
        switch ( anAttrib )
        {
            // Attribute 0 throws until a value is cached by updateData or setData.
            case 0:
                if(theCachedValue != null)
                    getResult.setValue( new Integer( theCachedValue.intValue() ) );
                else
                    throw new NotInitializedException();
                break;
            case 1:
                getResult.setValue(new Availability(theCachedValue != null));
                break;
            case 3:
                getResult.setValue(new NumberFormatter(kDataObjectName, 3, 0));
                break;
            default:
                getResult.setError( );    
        }

        return getResult;
	}
    
	/**
	 * getNonCachedData( )
	 * 
     * This routine handles the > EEPROM select command.
     * 
	 * The caller must catch:
	 *		CommunicationException if a result was not received from the device
	 *		InvalidObjectIdException if the Object Id specified is not supported by the data object.
	 */
	public GetResult getNonCachedData( ObjectId anOId ) throws InvalidObjectIdException, CommunicationException
	{
		// Check the input parameters.
		if ( anOId == null || (anOId.equals(kObjectId) == false))
		    throw new InvalidObjectIdException();
	
		// Create a get result.
		GetResult getResult = new GetResult( );
		String responseValue = null;
        
        
        // This reads the count through the EEPROM select path with the same command character that
        // setData edits.
        responseValue = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator,
                                                                  kUPSLinkCommand);
       	// Clean up the response we got.
    	responseValue = cleanResponse(responseValue);
        // Convert and store in getResult.
        
        if(validateResponse(responseValue) == false)
        {
            if(OEMDebug.OEM)
            { 
                OEMDebug.log("NumberOfBatteryPacksConfigurable unknown response " + responseValue);
            }
            getResult.setError();
        }
        else
        {
            getResult.setValue(new Integer (responseValue));
        }
        
		return( getResult );
	}
    
    /**
     * Method to strip any leading zeros from a string that represents a number.
     * If it is all zeros then one zero will be left.
     */
    private String stripLeadingZeros(String src)
    {
        // A null input also yields "0".
        String ret = "0";
        int index = 0;
        if(null != src)
        {
            int strLen = src.length();
            // Counts the leading '0' characters; for example "007" gives index 2 and the result
            // "7", and "000" gives "0".
            for(index =0;(src.startsWith("0", index) && (index < strLen)); index++);
            if(index == strLen)
            {
                ret = "0";
            }
            else
            {
                ret = src.substring(index);
            }
        }
        return ret;
    }
    
    /**
     * setData Method
     */
	public void setData( ObjectId               anOId, 
	                     Object				    anObject,
						 SetResult 				aSetResult) throws InvalidObjectIdException, 
						                                           CommunicationException,
						                                           InvalidValueException
	{
		// Check the input parameters.
		if ( anOId == null || (anOId.equals(kObjectId) == false))
		    throw new InvalidObjectIdException();
        
        // Check the value.
        if (anObject == null || (anObject instanceof Integer) == false
            || (validateValue(((Integer)anObject))) == false )
            throw new InvalidValueException();
            
        Integer value = (Integer)anObject;
 
        // The current count is read from the device first so the edit direction can be chosen.
        String data = cleanResponse(EepromSelectDataObject.selectGetNonCached(theDeviceTranslator,
                                                                              kUPSLinkCommand));
        // Set to 0 in case the following code does not get the value
        Integer currentCount = new Integer(0);
 
        try
       {  
            // Stripping the zeros first keeps Integer.decode from reading "010" as octal 8; an
            // unreadable reply leaves the count at 0.
            currentCount = Integer.decode(stripLeadingZeros(data));
        }
        catch(Exception e) { }
        
        String msgData;
        String msgCommand;
        
        // Only send the edit command if the count changes.
        if(currentCount.equals(value) == false)
        {
            // Equal counts send nothing and still report success.
            if(value.intValue() < currentCount.intValue())
            {
                msgCommand = kEditNegative;
            }
            else
            {
                msgCommand = kEditPositive;
            }
            
            //Add leading zeros to the value if required
            if(value.intValue() > 99)
            {
                // Pads the value to three digits to match the reply format, for example 5 becomes
                // "005" and 42 becomes "042".
                msgData = new String(value.toString());
            }
            else if(value.intValue() > 9)
            {
                msgData = new String("0" + value.toString());
            }
            else
            {
                msgData = new String("00" + value.toString());
            }
            
            String newCount = EepromSelectDataObject.eepromSelectSetCommon(theDeviceTranslator,
                                                                           msgData,
                                                                           kUPSLinkCommand,
                                                                           msgCommand);   
            // The echoed count must equal the requested value, otherwise the set is treated as a
            // communication failure.
            if(newCount == null || Integer.parseInt(newCount) != value.intValue())
            {
                throw new CommunicationException();
            }
            // Update Cached Data.
            theCachedValue = value;
            
            // Notify State monitor about change.
            theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);    
        }
        // Success is only set when no exception was thrown above.
        aSetResult.setSuccessful(true);
	}
    
    /**
     * Update data function
     * InvalidValueException is thrown if the fetched data has an error.
     */
	public void updateData() throws InvalidValueException
    {   
        try
        {
            GetResult fetchedData = getNonCachedData(kObjectId);

            // Make sure update of cached value was successful.   
            if(fetchedData.hasError())
                    throw new InvalidValueException();

            Integer value = (Integer) fetchedData.getValue();

            // Report Change and update local copy of data.
            if((theCachedValue == null) || (value.equals(theCachedValue) == false))
            {
                // Update Cached Data.
                theCachedValue = value;

                // Notify State monitor about change.
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        }
        catch(CommunicationException ce)
        {
            DEBUG.Trace("NumberOfBatteryPacksConfigurable comm err");

            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
        }
        catch(InvalidObjectIdException ioe)
        {
            DEBUG.Trace("NumberOfBatteryPacksConfigurable invalid object id");
        }
    }
    
    /**
     * isDynamic
     *
     * This data object has dynamic data.
     */
    public boolean isDynamic()
    {
        return( true );
    }

    /**
     * Allowed counts are 0 through 999, the range that fits the three-digit message.
     */
    private boolean validateValue(Integer aValue)
    {
        boolean valid = true;
        if(aValue == null || aValue.intValue() > 999 || aValue.intValue() < 0)
        {
            valid = false;
        }
        return valid;
    }

    /**
     * Validate response against expected responses.
     * "###"
     */
    private boolean validateResponse(String aResponse)
    {
        boolean valid = true;
        if(aResponse == null || aResponse.length() != 3 || isNumericString(aResponse) == false)
            valid = false;
        return valid;
    }
}
