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
 * Class NumberOfBadBatteryPacks represents one of the items in the
 * Battery Group.
 *
 * getData() may throw NotInitializedException if theCachedValue
 * hasn't been initialized yet.
 *
 */
public class NumberOfBadBatteryPacks extends BaseDataObject implements IDataObject, IUpdatable
{
	/**
	 * The translator must not be null when getNonCachedData runs, since it is passed straight to
	 * the inquiry call.
	 */
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	
	// Object Id for this data object.
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.NumberOfBadBatteryPacks.kOid;
    
	// UPS Command.
	private static final String kUPSLinkCommand = "<";
	
	// Name of the data object.
	private static final String kDataObjectName = "NumberOfBadBatteryPacks";
	
    // Cached data.
    private Integer theCachedValue = null;

	/**
	 * Constructor
	 */
    public NumberOfBadBatteryPacks( IStateMonitor     anIStateMonitor,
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
            // Attribute 0 returns a fresh Integer copy of the cache and throws until updateData
            // has stored a value once.
            case 0:
                if(theCachedValue != null)
                    getResult.setValue( new Integer( theCachedValue.intValue() ) );
                else
                    throw new NotInitializedException();
                break;
            case 1:
                // Availability is true exactly when a value has been cached, so callers can test
                // this before asking for attribute 0.
                getResult.setValue(new Availability(theCachedValue != null));
                break;
            case 3:
                // Attribute 3 yields a formatter; attribute 2 and any other id fall to the error
                // branch.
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
     * This routine handles the < inquiry command.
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
		// The device reply is expected as exactly three digits, for example "002", which parses to
		// 2.
		String responseValue = null;
        
        
        // Any failure of the inquiry, not just communication errors, is turned into
        // CommunicationException so updateData reports the device as lost.
        try
        {
            responseValue = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator,
                                                                  kUPSLinkCommand);
		}
        catch ( Exception e )
		{   
			throw new CommunicationException();
		}
        
       	// Clean up the response we got.
    	responseValue = cleanResponse(responseValue);

        // Convert and store in getResult.
        
        if(validateResponse(responseValue) == false)
        {
            // A reply that fails the three-digit check is logged only when OEM debugging is on and
            // is returned as an error, not thrown.
            if(OEMDebug.OEM)
            { 
                OEMDebug.log("NumberOfBadBatteryPacks unknown response " + responseValue);
            }
            getResult.setError();
        }
        else
        {
            // The parse is guarded even after validation so that any parse failure also becomes an
            // error result rather than an exception.
            try
            {
                getResult.setValue(new Integer(responseValue));
            }
            catch(Exception e)
            {
                if(OEMDebug.OEM)
                { 
                    OEMDebug.log("NumberOfBadBatteryPacks unknown response " + responseValue);
                }
                getResult.setError();
            }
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
            // An error result becomes InvalidValueException and leaves the cached value untouched.
            GetResult fetchedData = getNonCachedData(kObjectId);

            // Make sure update of cached value was successful.   
            if(fetchedData.hasError())
                    throw new InvalidValueException();

            // The cache and the notification change only when the value is new or differs, so
            // repeated equal readings stay quiet.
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
            DEBUG.Trace("NumberOfBadBatteryPacks comm err");

            // A communication failure is reported to the state monitor under kDetectDeviceId with
            // the value 2 instead of being thrown.
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
        }
        catch(InvalidObjectIdException ioe)
        {
            DEBUG.Trace("NumberOfBadBatteryPacks invalid object id");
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
        // Accepts only a non-null string of length three that isNumericString passes.
        if(aResponse == null || aResponse.length() != 3 || isNumericString(aResponse) == false)
            valid = false;
        return valid;
    }
}
