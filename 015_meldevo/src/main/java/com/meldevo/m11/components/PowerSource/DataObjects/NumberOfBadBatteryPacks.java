/*
 * Polls the device with the '<' inquiry command, accepts only a three-character numeric reply, and
 * keeps the parsed Integer in a cache that getData serves without touching the device. updateData
 * drives the refresh: it calls getNonCachedData, and it replaces the cache and notifies the state
 * monitor only on the first value or a changed one. Service 0 of getData therefore throws
 * NotInitializedException until one update has succeeded. A communication failure during an update
 * is reported to the state monitor under kDetectDeviceId instead of being thrown.
 */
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
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * NumberOfBadBatteryPacks
 * Command : '<'
 * Response: three numeric characters
 * Non-Configurable
 */
public class NumberOfBadBatteryPacks
	extends BaseDataObject
	implements IDataObject, IUpdatable
{
    private IDeviceTranslator	theDeviceTranslator  = null;		// IDeviceTranslator     
    private IStateMonitor 	theStateMonitor           = null;    // IStateMonitor         
 
    private static final ObjectId kObjectId 				= com.meldevo.m11.ds.powersource.battery.NumberOfBadBatteryPacks.kOid;                      
    private static final String kUPSLinkCommand 		= "<";
    private static final String kDataObjectName 		= "NumberOfBadBatteryPacks";

    /**
     * Stays null until the first valid reply; services 0 and 1 of getData both depend on whether
     * it is set.
     */
    private Integer  theCachedValue                     = null;        // Cached value
	
    public NumberOfBadBatteryPacks(IStateMonitor theStateMonitor, 
    		                       IDeviceTranslator theDeviceTranslator )
    {
        // Set initial data objects
    	this.theDeviceTranslator   	= theDeviceTranslator;   
        this.theStateMonitor       	= theStateMonitor;       

        this.setDataObjectName( kDataObjectName );
        this.addSupportedOid( kObjectId ); 
    }

    public GetResult getData(ObjectId oid, int service)
        throws com.meldevo.m11.arch.InvalidObjectIdException,
               NotInitializedException
    {
        // Only the one OID registered in the constructor is served, and a null OID is rejected the
        // same way.
        if ((oid == null) || (!oid.equals( kObjectId )))
    		throw new InvalidObjectIdException();

        GetResult data= new GetResult();                    
        switch (service)
    	{
            // Service 0 returns a fresh Integer with the cached number and never falls back to
            // reading the device.
            case 0:
            {
            	// ok to return cached data
                if (theCachedValue != null)
				    data.setValue(new Integer( theCachedValue.intValue() ));
                else
                    throw new NotInitializedException();
                break;
			}

            case 1:
            {           	
                data.setValue(new Availability(theCachedValue != null));
                break;
            }

            case 3:
            {    
                // Service 3 returns a formatter instead of a value; service 2 and any other number
                // reach the default branch and produce an error result.
                data.setValue(new NumberFormatter( kDataObjectName, 3, 0 ) );
                break;                    
            }
            
            default:
            {
                data.setError();
                break;
            }
        }

        return data;    			
    }
    
    public GetResult getNonCachedData(ObjectId oid) 
        throws InvalidObjectIdException, CommunicationException
    {
        if ((oid == null) || (!oid.equals( kObjectId )))
    		throw new InvalidObjectIdException();
        
        GetResult data = new GetResult();
        String value = null;
    	String rawResponse = null;  // String response
        try
		{
        	// Every exception from the inquiry is wrapped as CommunicationException, which
        	// updateData handles as a lost link.
        	rawResponse = InquiryDataObject.inquiryGetNonCached( this.theDeviceTranslator, kUPSLinkCommand );
		} 
		catch (Exception eException) 
		{
            throw new CommunicationException(eException);
		}
    	
    	value = cleanResponse( rawResponse );

   		// For example "002" passes and parses to 2, while "2" or "0A2" fails and yields an error
   		// result, not an exception.
   		if (validateResponse( value ))
    	{
    		try
    		{
    			// The parse is still guarded, so a failure here also ends as an error result
    			// instead of escaping to the caller.
    			data.setValue(new Integer( value ) );
    		}
    		catch (Exception eException)
    		{
            // Diag Log this
            if (OEMDebug.OEM)
            {
    			OEMDebug.log( "NumberOfBadBatteryPacks" + " unknown response " + value );
            }

            data.setError();
           }
    	}
    	else
   	  	{
            // Diag Log this
            if (OEMDebug.OEM)
            {
    			OEMDebug.log( "NumberOfBadBatteryPacks" + " unknown response " + value );
            }

            data.setError();
		}
    	
        return data;
    }
    
    public void updateData() throws com.meldevo.m11.arch.InvalidValueException 
    {
        // for updatable
        try 
        {
            // getNonCachedData throws an exception.
			GetResult data = getNonCachedData(kObjectId);
            				
    		// An error result becomes InvalidValueException, which is not caught below and leaves
    		// the cache unchanged.
    		if(data.hasError()) 
            {
                throw new InvalidValueException();
            }
				
            Integer newValue = (Integer) data.getValue();

            // With 2 cached, a reply of "002" does nothing, while "003" stores 3 and sends one
            // notification.
            if ((theCachedValue == null) || (!theCachedValue.equals(newValue))) 
            {
                theCachedValue = newValue;

                theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );                
            }
        } 
        catch (CommunicationException theCommunicationException) 
        {
            com.meldevo.m11.debug.DEBUG.Trace("NumberOfBadBatteryPacks comm err");
            // The cache keeps its last value, and the monitor receives kDetectDeviceId with the
            // Integer 2.
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2));

        } 
        catch (InvalidObjectIdException theInvalidObjectIdException) 
        {
            com.meldevo.m11.debug.DEBUG.Trace("NumberOfBadBatteryPacks invalid object id");
        }
    }


	public boolean isDynamic() 
	{
		return true;
	}	
	
    // Test validity of passed response
    // Return true if it is a valid response
    private boolean validateResponse(String response)
    {
    	boolean result = true;
    	
    	// Null, any length other than exactly three, or a non-numeric string is rejected.
    	if (response == null || 
    		response.length() != 3 || 
        	!isNumericString(response))
    	{
    		result = false;
    	}
    	
    	return result;
    }
}
