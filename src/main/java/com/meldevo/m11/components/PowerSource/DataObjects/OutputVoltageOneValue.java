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
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/*****************************************************************************
* Module Name: OutputVoltageOneValue
*       
*       +-----------------------+
*       | OutputVoltageOneValue |
*       +-----------------------+
*         
*****************************************************************************/
public class OutputVoltageOneValue extends BaseDataObject 
    implements IDataObject, IUpdatable 
{
    private IDeviceTranslator theDeviceTranslator	= null;
    private IStateMonitor theStateMonitor;
    
    private static final ObjectId kObjectId 		= com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid;
    /**
     * Lowercase "o", a different command from the "O" used by OutputVoltage.
     */
    private static final String	kUPSLinkCommand 	= "o";
    private static final String kDataObjectName 	= "OutputVoltageSelection";

	// Constant Data.
	private String 		theCachedValue;
	/**
	 * Holds only the selection the device reported at construction, so it has one entry or none.
	 */
	private Vector		theAvailableValues;


    /****************************************************************************
	/**
	 * Constructor
	 * @param stateMonitor - the parent components State Monitor. 
	 * @param deviceTranslator that is used to talk to the UPS.
     * @param modelID the model id (not used).
	 * @param modelIdChar Case sensitive representation of the model id (not used).
	 */
	public OutputVoltageOneValue( IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator,
		                            String modelID, char modelIdChar )
	{
		theDeviceTranslator = deviceTranslator;
     	theStateMonitor = stateMonitor;
        
		// Built before the device query so that it exists even if the query throws.
		theAvailableValues = new Vector();

		// The only supported value is the one currently reported by the UPS.
		try {
			Object result = null;
			String response = null;

			// If the query fails or the reply is not numeric, the list stays empty and every later
			// validateValue check fails, so both sets and updates are refused.
			response = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator , kUPSLinkCommand ) ;
			response = cleanResponse(response);

			if ((response != null) && (isNumericString(response)))
			{
				theAvailableValues.add(response);
			}
		} catch (Exception e) {
		}
		
		//Set the name of the DataObject
        setDataObjectName( kDataObjectName );

        // Add supported Oids to the list.
        addSupportedOid( kObjectId );
    }


	//****************************************************************************
	/*****************************************************************************
	 * This method handles cached/availability/supported list/formatter requests.
	 * 
	 * @param objectId contains the ObjectId associated with the get request being processed by this data object object. This will be the ObjectId passed by the DataSource and need not be interrogated.
	 * @param getFieldId contains the value specifying the particular type of get being requested: 0 for the cached data, 1 for the availability, 2 for the supported values, 3 for the formatter.
	 * @return GetResult contains either the requested data associated with the ObjectId and getFieldId or an error code indicating the data could not be retrieved.
	 * @throw InvalidObjectIdException if the passed objectId is not one of the supported ObjectId's by the DataObject.
	 * @throw NotInitializedException
     *****************************************************************************/
	public GetResult getData( ObjectId objectId, int getFieldId )
		throws InvalidObjectIdException, NotInitializedException
	{
		if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();
		
		GetResult result = new GetResult();

		switch (getFieldId)
		{
			default:
				result.setError();
				break;

			case 0: // cached data
				if (theCachedValue == null)
				{
					throw new NotInitializedException();
				} else {
					// A new String is returned instead of the cached reference.
					result.setValue(new String(theCachedValue));
				}
				break;

			case 1: // availability
				result.setValue(new Availability( theCachedValue != null ));
				break;

			case 2: // supported values
				// A clone is handed out so callers cannot change the list that validateValue
				// checks against.
				result.setValue(theAvailableValues.clone());
				break;

			case 3: // formatter
				result.setValue(new NumberFormatter("OutputVoltageSelection", 3, 0));
				break;
		}
		
		return result;
	}


    //****************************************************************************
    /**
     * This method is called by getNonCached data in the DataSource. This request 
     * should get the value from whatever source it is generated from and return it 
     * immediately without making updates to any other data objects
     *            
     * @param objectId the mib object id of the requested data
     *            
     * @return A response code from the device
     *            
     */
	public GetResult getNonCachedData( ObjectId objectId )
		throws InvalidObjectIdException, CommunicationException
	{	
		
		if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();

		GetResult result = new GetResult();
		String response = null;

		// Exceptions from the select call are not caught here and propagate to the caller.
		response = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator , kUPSLinkCommand ) ;

		response = cleanResponse(response);
	
		// A reply is valid only if it equals the value captured at construction, so any other
		// reading returns an error.
		if (!validateValue(response)) {
			if (OEMDebug.OEM) {
				OEMDebug.log("OutputVoltageSelection unknown response " + response);
			}
			result.setError();
		} else {
			result.setValue(response);
		}

		return result;
	}


	//****************************************************************************
	/*****************************************************************************
     * setData
     *            
     * @param objectId - Unique identifier for the information that is being set on 
	 *                   the given device.
     * @param value - holds the value for the new voltage selection.
     * @param setResult - object to store the result of the set(successful or not).
     *                  
     * This method will write the new voltage selection value to the device.
     * 
     * @exception  InvalidValueException - value passed in was not in the list of 
	 *                                     available values defined in this object.
     * @exception CommunicationException - if the device did not confirm the new 
	 *                                     voltage selection.
     *                                     
     **/
    public void setData( ObjectId objectId, Object value, SetResult result ) 
		throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
		String voltageSelectionSetResponse;		

    	if ( (objectId == null) || (!objectId.equals(kObjectId)) ) {
			throw new InvalidObjectIdException();
    	}
		
		// Non-String values are rejected before the cast below.
		if (value == null || !(value instanceof String)) {
			throw new InvalidValueException();
		}
    	
    	// Setting the value already cached skips the device write and validation, but the result
    	// is still marked successful.
    	if ((theCachedValue == null) || (!theCachedValue.equals((String) value)) ) {
        
	        if (validateValue( (String)value ) == false ) {
	          throw new InvalidValueException ();
	        }
    
			voltageSelectionSetResponse = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator , value , kUPSLinkCommand ) ;
	
			// The device must echo exactly the requested value; any other reply is treated as a
			// failed write and the cache is left unchanged.
			if(voltageSelectionSetResponse == null || !voltageSelectionSetResponse.equals((String) value) )
			{
				throw new CommunicationException();
			}
	
			// The echoed reply is cached, and it equals the requested value at this point.
			theCachedValue = voltageSelectionSetResponse;             
			theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
		
    	}
		
		result.setSuccessful(true);
    }


   	//****************************************************************************
    /*****************************************************************************
    /**
     * This method is called periodically and will update and data change to other
     * data objects (who are registered for.)
     *
     * @exception InvalidValueException
     * if the response from the UPS was not valid(does not match any number)
     */
    public void updateData() throws InvalidValueException
    {
		try {
			GetResult result = null;

			result = getNonCachedData(kObjectId);
			if (result.hasError()) {
				throw new InvalidValueException();
			} else {
				String value = (String) result.getValue();

				// The new value is non-null here, since validateValue rejects null, so the call on
				// it is safe.
				if ((theCachedValue == null) || (!value.equals(theCachedValue))) {
					theCachedValue = value;
					theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
				}
			}
		} catch (CommunicationException e) {
			DEBUG.Trace("OutputVoltageSelection comm err");
			// As in OutputVoltage, a communication failure is reported under kDetectDeviceId with
			// 2, and the cached selection is kept.
			theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer(2) );
		} catch (InvalidObjectIdException e) {
			DEBUG.Trace("OutputVoltageSelection invalid object id");
		}

	}

    //****************************************************************************
    /**
     * isDynamic
     *
     * @return True - because DataObject will be updating voltage selection info 
     *                periodically.
     *
     */
     public boolean isDynamic()
	 {
	     return true;
	 }

	//****************************************************************************
	/**
     * This method checks the data for correctness.
     *
     * 
	 * @param value - The data to be validated.
     * @return boolean variable - true if no errors
     *                          - false if an error was found.
    *****************************************************************************/
    private boolean validateValue( String value )
    {
        boolean isValid = true;

        if (value == null) {
            isValid = false;
        } else {
            // Comparison uses equals, so the value must match the cleaned device reply exactly,
            // including any leading zeros.
            if (theAvailableValues.indexOf(value) == -1) {
                isValid = false;
            }
        }

        return isValid;
    }
   	
}
