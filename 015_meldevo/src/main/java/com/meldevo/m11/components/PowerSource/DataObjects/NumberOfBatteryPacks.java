/*
 * Polls the device with the '>' inquiry command, accepts only a three-character numeric reply, and
 * caches the parsed Integer for getData to serve. updateData is the only writer of the cache: it
 * fetches through getNonCachedData, then stores the value and announces it to the state monitor
 * only when it is new or changed. Until one update succeeds, getData service 0 throws
 * NotInitializedException and service 1 reports the value as unavailable.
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
 * NumberOfBatteryPacks
 * Command : '>'
 * Response: three numeric characters
 * Non-Configurable
 */
public class NumberOfBatteryPacks
	extends BaseDataObject
	implements IDataObject, IUpdatable
{
    private IDeviceTranslator	theDeviceTranslator  = null;		// IDeviceTranslator     
    private IStateMonitor 	theStateMonitor           = null;    // IStateMonitor         
 
    private static final ObjectId kObjectId 				= com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks.kOid;                      
    private static final String kUPSLinkCommand 		= ">";
    private static final String kDataObjectName 		= "NumberOfBatteryPacks";

    /**
     * Null until the first successful update; nothing but updateData assigns it.
     */
    private Integer  theCachedValue                     = null;        // Cached value

	public NumberOfBatteryPacks(IStateMonitor theStateMonitor, 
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
        // Rejects both a null OID and any OID other than the one registered in the constructor.
        if ((oid == null) || (!oid.equals( kObjectId )))
    		throw new InvalidObjectIdException();

        GetResult data= new GetResult();
                    
        switch (service)
    	{
            // Service 0 copies the cached number into a new Integer; it never reads the device
            // itself.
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
                // Service 3 returns a formatter for this object; service 2 and other numbers fall
                // to the error branch.
                data.setValue(new NumberFormatter( kDataObjectName, 3, 0 ));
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
    	// Nothing is caught around the inquiry, so whatever it throws passes straight to the
    	// caller of this method.
    	rawResponse = InquiryDataObject.inquiryGetNonCached(this.theDeviceTranslator, kUPSLinkCommand );      	
    	
    	value = cleanResponse( rawResponse );

   		// Only a reply of exactly three numeric characters is parsed, e.g. "004" becomes 4;
   		// anything else gives an error result rather than an exception.
   		if (validateResponse( value ))
    	   	data.setValue(new Integer( value ) );
    	else
   	  	{
            // Diag Log this
            if (OEMDebug.OEM)
            {
    			OEMDebug.log( "NumberOfBatteryPacks" + " unknown response " + value );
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
            				
    		// An error result is raised as InvalidValueException and the cache stays as it was.
    		if(data.hasError()) 
            {
                throw new InvalidValueException();
            }
				
            Integer newValue = (Integer) data.getValue();

            // Notifies only on a first value or a change, so repeated equal polls stay silent:
            // with 4 cached, "004" is ignored and "005" stores 5.
            if ((theCachedValue == null) || (!theCachedValue.equals(newValue))) 
            {
                theCachedValue = newValue;

                theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );                
            }
        } 
        catch (CommunicationException theCommunicationException) 
        {
            com.meldevo.m11.debug.DEBUG.Trace("NumberOfBatteryPacks comm err");
            // A lost link is not rethrown; the last cached value remains and the monitor gets
            // kDetectDeviceId with the Integer 2.
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2));
        } 
        catch (InvalidObjectIdException theInvalidObjectIdException) 
        {
            // Only traced; the call above always passes kObjectId.
            com.meldevo.m11.debug.DEBUG.Trace("NumberOfBatteryPacks invalid object id");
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
    	
    	// Null, any length other than three, or a non-numeric string counts as invalid.
    	if (response == null || 
    		response.length() != 3 || 
        	!isNumericString(response))
    	{
    		result = false;
    	}
    	
    	return result;
    }
}
