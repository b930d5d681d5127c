package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Class NumberOfBatteryPacks represents one of the items in the
 * Battery Group.
 *
 * getData() may throw NotInitializedException if theCachedValue
 * hasn't been initialized yet.
 *
 */
public class NumberOfBatteryPacks extends BaseDataObject implements IDataObject, IUpdatable
{
	/**
	 * Both collaborators are kept as given; a null state monitor would fail on the first change
	 * notification.
	 */
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	
	// Object Id for this data object.
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks.kOid;
    
	// UPS Command.
	private static final String kUPSLinkCommand = ">";
	
	// Name of the data object.
	private static final String kDataObjectName = "NumberOfBatteryPacks";
	
    // Cached data.
    private Integer theCachedValue = null;

	/**
	 * Constructor
	 */
    public NumberOfBatteryPacks( IStateMonitor     anIStateMonitor,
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
            // Attribute 0 throws NotInitializedException until the first successful updateData.
            case 0:
                if(theCachedValue != null)
                    getResult.setValue( new Integer( theCachedValue.intValue() ) );
                else
                    throw new NotInitializedException();
                break;
            case 1:
                // Availability reports whether a value has been cached yet.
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
     * This routine handles the > inquiry command.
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
		// Unlike the bad-pack object, this inquiry is not wrapped, so its exceptions pass straight
		// to the caller.
		String responseValue = null;
		responseValue = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, 
	                                                          kUPSLinkCommand);
       	// Clean up the response we got.
    	responseValue = cleanResponse(responseValue);
        // Convert and store in getResult.

        if(validateResponse(responseValue) == false)
        {
            if(OEMDebug.OEM)
            { 
                OEMDebug.log("NumberOfBatteryPacks unknown response " + responseValue);
            }
            getResult.setError();
        }
        else
        {
            // This parse is not guarded, so any exception it raises reaches the caller after the
            // three-character check.
            getResult.setValue(new Integer (responseValue));
        }
		return( getResult );
	}
    
    /**
     * Update data function
     * InvalidValueException is thrown if the fetched data has an error.
     */
	public void updateData() throws InvalidValueException
    {   
        try
        {
            // An error result is turned into InvalidValueException and the cache is left as it
            // was.
            GetResult fetchedData = getNonCachedData(kObjectId);

            // Make sure update of cached value was successful.   
            if(fetchedData.hasError())
                    throw new InvalidValueException();

            Integer value = (Integer) fetchedData.getValue();

            // Report Change and update local copy of data.
            if((theCachedValue == null) || (theCachedValue.equals(value) == false))
            {
                // Update Cached Data.
                theCachedValue = value;

                // Notify State monitor about change.
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        }
        catch(CommunicationException ce)
        {
            DEBUG.Trace("NumberOfBatteryPacks comm err");

            // A communication failure is reported under kDetectDeviceId with the value 2.
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
        }
        catch(InvalidObjectIdException ioe)
        {
            DEBUG.Trace("NumberOfBatteryPacks invalid object id");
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
     * Validate response against expected responses.
     * "###"
     */
    private boolean validateResponse(String aResponse)
    {
        boolean valid = true;
        // A valid reply is three characters that isNumericString accepts, for example "004".
        if(aResponse == null || aResponse.length() != 3 || isNumericString(aResponse) == false)
            valid = false;
        return valid;
    }
}
