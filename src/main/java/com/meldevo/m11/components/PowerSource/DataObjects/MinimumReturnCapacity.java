/*
 * Reads and writes one EEPROM-select setting through the 'e' command, restricted to a list of
 * allowed string values supplied at construction. The list, parsed by
 * EepromSelectDataObject.setAvailableValues, serves three roles: it validates device replies in
 * getNonCachedData, validates requested values in setData, and is returned as a copy by getData
 * service 2. The cache is written by updateData on a new or changed poll result and by setData
 * after the device echoes the written value back, and both paths notify the state monitor. getData
 * never talks to the device.
 */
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
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * MinimumReturnCapacity for M11 project
 * Command: 'e'
 * Set mechanism: EepromSelectDataObject
 */
public class MinimumReturnCapacity
	extends BaseDataObject
	implements IDataObject, IUpdatable, IEepromSelectDataObject
{
    private IDeviceTranslator	theDeviceTranslator 	= null;		// IDeviceTranslator     
    private IStateMonitor 	theStateMonitor 				= null;		// IStateMonitor         
 
    private static final ObjectId kObjectId 				= com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity.kOid;                      
    private static final String kUPSLinkCommand 		= "e";
    private static final String kDataObjectName 		= "MinimumReturnCapacity";

    /**
     * Kept as the device's string form; null until an update or a set succeeds.
     */
    private String  theCachedValue       				    = null;        // Cached value
    /**
     * Must be set before any validation runs, which is why the constructor fills it through
     * resetAllowedValues before registering the OID.
     */
    private Vector  theAvailableValues                  = null; 

    public MinimumReturnCapacity(IStateMonitor theStateMonitor, 
                                 IDeviceTranslator theDeviceTranslator,
                                 String availableValues,
                                 char   colonSeparatorDelimiter )
    {
        // Set initial data objects
    	this.theDeviceTranslator   	= theDeviceTranslator;   
        this.theStateMonitor       	= theStateMonitor;       
        this.resetAllowedValues(availableValues, colonSeparatorDelimiter);                   

        this.setDataObjectName( kDataObjectName );
        this.addSupportedOid( kObjectId ); 
    }

    public GetResult getData(ObjectId oid, int service)
        throws com.meldevo.m11.arch.InvalidObjectIdException,
               NotInitializedException
    {
        if ((oid == null) || (!oid.equals( kObjectId )))
    		throw new InvalidObjectIdException();

        GetResult data= new GetResult();
                    
        switch (service)
    	{
            // Service 0 returns a new String copy of the cache, or throws while nothing is cached.
            case 0:
            {
            	// ok to return cached data
                if (theCachedValue != null)
				    data.setValue(new String( theCachedValue ));
                else
                    throw new NotInitializedException();
                break;
			}

            case 1:
            {           	
                data.setValue(new Availability(theCachedValue != null));
                break;
            }
            case 2:
            {
                // Vector.clone is a shallow copy, so callers can change the returned list without
                // altering the one used for validation.
                data.setValue( theAvailableValues.clone() );
                break;
            }            

            case 3:
            {    
                // Service 3 returns a formatter; any service number without a case produces an
                // error result.
                data.setValue(new NumberFormatter( kDataObjectName, 2, 0 ) );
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
    	rawResponse = EepromSelectDataObject.selectGetNonCached(this.theDeviceTranslator, kUPSLinkCommand );       
    	
    	value = cleanResponse( rawResponse );
    	   			
   		// A reply counts only if it equals one of the allowed values; otherwise the result carries
   		// an error instead of the value.
   		if (validateValue( value ))
    	   	data.setValue(value);
    	else
   	  	{
            // Diag Log this
            if (OEMDebug.OEM)
            {
    			OEMDebug.log( "MinimumReturnCapacity" + " unknown response " + value );
            }

            data.setError();
		}
    	
        return data;
    }


    public void setData( ObjectId oid, Object value, SetResult result )
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if ((oid == null) || (!oid.equals( kObjectId )))
    		throw new InvalidObjectIdException();

        // Non-String values, including null, are refused before any comparison.
        if ( (value == null) || !(value instanceof String))
        	throw new InvalidValueException();
        
        // A value equal to the cache skips validation and the device write and still reports
        // success, e.g. with "15" cached, setting "15" sends nothing.
        if (theCachedValue == null || !theCachedValue.equals(value)) 
        { 
    		// With an allowed list of "15" and "25", a request for "20" is refused here without
    		// contacting the device.
    		if ( !validateValue( (String) value ) )
    			throw new InvalidValueException();
    		
    		// EepromSelect Set
    		
    		String newValue = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, value, kUPSLinkCommand);

    		// The device's echoed value must match the request; a null or different echo throws
    		// CommunicationException and leaves the cache as it was.
    		if (newValue != null && newValue.equals((String)value)) 
            {
                // Successful set, replace cached value
                theCachedValue = newValue;
                theStateMonitor.dataChangeNotify( kObjectId, theCachedValue);
            } 
    		else
    		{
                throw new CommunicationException();				
			}          
        }
    	
        // Success     		   
        result.setSuccessful( true );
    	
        return;
    }
    
    public void updateData() throws com.meldevo.m11.arch.InvalidValueException 
    {
        // for updatable
        try 
        {
            // getNonCachedData throws an exception.
			GetResult data = getNonCachedData(kObjectId);
            				
    		if(data.hasError()) 
            {
                throw new InvalidValueException();
            }
				
            String newValue = (String) data.getValue();

            // Notifies only when the polled value is new or differs from the cache.
            if ((theCachedValue == null) || (!newValue.equals(theCachedValue))) 
            {
                theCachedValue = newValue;

                theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );                
            }
        } 
        catch (CommunicationException theCommunicationException) 
        {
            com.meldevo.m11.debug.DEBUG.Trace("MinimumReturnCapacity comm err");
            // On a lost link the last cached setting stays and the monitor receives
            // kDetectDeviceId with the Integer 2.
            theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2));
        } 
        catch (InvalidObjectIdException theInvalidObjectIdException) 
        {
            com.meldevo.m11.debug.DEBUG.Trace("MinimumReturnCapacity invalid object id");
        }
    }

	public boolean isDynamic() 
	{
		return true;
	}	
	
	public void resetAllowedValues(String values, char delimiter)
	{
	    // Replacing the list affects later validation and service 2 results; the cached value is
	    // not rechecked against the new list.
	    theAvailableValues = EepromSelectDataObject.setAvailableValues(values, kUPSLinkCommand.charAt(0), delimiter);
	}

    // Test validity of passed response
    // Return true if it is a valid response
    private boolean validateValue(String value)
    {
    	boolean result = true;
    	
    	// Membership uses Vector.indexOf, so the comparison is by equals and is case-sensitive.
    	if (value == null || (theAvailableValues.indexOf(value) == -1) )
    	{
    		result = false;
    	}
    	return result;
    }
}
