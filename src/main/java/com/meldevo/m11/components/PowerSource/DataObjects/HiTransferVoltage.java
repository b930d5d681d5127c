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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * The HiTransferVoltage data object.  This class 
 * implements the getData, getNonCachedData and setData operations.
 * <p>
 * The HiTransferVoltage data object does not understand the permanent
 * storage mechanism but it uses the UPS link command "u" to set/get 
 * the UPS value.  The UPS is always the "source of definition" for 
 * this data object component.  
 * This data object is updatable and dynamic.  
 */
public class HiTransferVoltage extends BaseDataObject implements IDataObject, IUpdatable, IEepromSelectDataObject
{
	/**	A reference to the deviceTranslator for this data object.  This reference
	 *  is used to communicate with the downstream deviceTranslator
	 *  This reference is initialized in the constructor
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * A reference to the state monitor for this data object.  This reference
	 * is used to alert the state monitor when the data object's value
	 * has changed.  It is initialized in the constructor and used by
	 * the <code>setData()</code> operation, i.e. <code>getData()</code> does
	 * not alter the data state.
	 */
	private IStateMonitor theStateMonitor;
	
	/**
	 * A pointer to a constant holding this data object's OID.
	 * Initialized at the declaration.
	 */
	private static final ObjectId kObjectId = HighTransferVoltage.kOid;

	/**
	 * The UPS associated command
	 */
	private static final String kUPSLinkCommand = "u";

	/** 
	 * The data object name set to HiTransferVoltage.
	 */
	private static final String kDataObjectName = "HiTransferVoltage";

	/** 
	 * This string holds the value of this data object. It is updated
	 * by the setData and updateData operations.
	 */
	private String theCachedValue;

	/**
	 * This Vector holds the allowable data values for this data object.
	 */
	private Vector theAvailableValues;


	/**
		 * The Constructor.
		 * @param aStateMonitor The corresponding IStateMonitor for this data
		 * object.  This monitor is used to notify the component database when
		 * this data object's value has changed.
		 * @param aDeviceTranslator The interface used to communicate with the device
		 */	
	public HiTransferVoltage(IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator, String aVariableList, char variableDelimiter)
	{
		super();
		
		theDeviceTranslator = aDeviceTranslator;

		theStateMonitor = aStateMonitor;

		// Allowed values must be built before any get or set, since validateValue indexes into
		// theAvailableValues.
		resetAllowedValues(aVariableList, variableDelimiter);

		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kObjectId);
	}

	/**
	 * Generic getter for the HiTransferVoltage data object.
	 * @param anObjectId The ObjectId of the data object we are requesting is
	 * "HiTransferVoltage"
	 * @param anAttribute The attribute being requested.  Available attributes 
	 * include the value, the availability, the allowed values and the formatter.
	 * @exception InvalidObjectIdException is thrown if the specified
	 * objectId is not "HiTransferVoltage".
	 * @exception NotInitializedException is thrown if the value of
	 * the HiTransferVoltage variable is not initialized in this object.
	 */
	public GetResult getData(ObjectId anObjectId, int anAttribute)
			throws InvalidObjectIdException, NotInitializedException 
	{	
		
	    if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();

		GetResult result;

		switch (anAttribute)
		{
			case 0:
				// value is already initialized
				if (theCachedValue != null)
				{
					result = new GetResult();
					result.setValue(new String(theCachedValue));
				}
				else
				{ // value isn't initialized
					// Unlike the threshold objects, no device read is made here; the value is only
					// filled in by setData or updateData.
					throw new NotInitializedException();
				}
				break;

			case 1:
				result = new GetResult();
				result.setValue(new Availability(theCachedValue != null));
				break;

			case 2:
				// a copy of the allowed values
				result = new GetResult();
				// A clone is returned so callers cannot alter the vector used for validation.
				result.setValue(theAvailableValues.clone());
				break;

			case 3:
				result = new GetResult();
				// Formatter arguments 3 and 0 are passed unchanged to NumberFormatter for this
				// object's name.
				result.setValue(new NumberFormatter(kDataObjectName, 3, 0));
				break;

			default:
				result = new GetResult();
				result.setError();
				break;
		}
		
		
		
		return result;
	}
	
	/**
	 * Gets the UPS HiTransferVoltage value.
	 * Reads the value from the UPS with the link command and validates it
	 * against the allowed values.
	 * @param anObjectId The ObjectId for the HiTransferVoltage, otherwise
	 *			   an exception is thrown. 
	 * @exception InvalidObjectIdException is thrown if the specified
	 * objectId is not "HiTransferVoltage".
	 */
	public GetResult getNonCachedData(ObjectId anObjectId)
			throws InvalidObjectIdException, CommunicationException
	{
		if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();

		GetResult getResult = new GetResult();

		String theValue = null;

		// The raw device reply is cleaned before validation so it can match the entries of the
		// allowed-values list.
		theValue = cleanResponse(EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand));

                // now we validate the response
		if (validateValue(theValue) == false)
		{
			if (OEMDebug.OEM) OEMDebug.log("HiTransferVoltage unknown response " + theValue);
			// An unlisted reply yields an error result with no value; updateData turns this into
			// InvalidValueException.
			getResult.setError();  // didn't change the value, didn't work, set an error
		}
		else
		{
			// only update the return object value if we got something valid, otherwise,
			// return nothing with the getResult
			getResult.setValue(theValue);
		}
		
		return getResult;
	}


	/**
	 * Sets the HiTransferVoltage value in the UPS EEPROM with the link command
	 * and notifies the state monitor when the value has changed.
	 * @param anObjectId The ObjectId for the HiTransferVoltage, otherwise
	 *			   an exception is thrown. 
	 * @param aValue The new HiTransferVoltage value. Must be one of the allowable values, 
	 *  otherwise an InvalidValueException is thrown
	 * @exception InvalidValueException is thrown if the new value is not allowable.
	 * @exception InvalidObjectIdException is thrown if the specified
	 * objectId does not match that of the HiTransferVoltage data object.
	 * @exception CommunicationException is thrown if the UPS does not
	 * confirm the new value.
	 */
	public void setData(ObjectId anObjectId, Object aValue, SetResult aResult)
			throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();
			
		if (aValue == null || aValue instanceof String == false )
			throw new InvalidValueException();

		// there is a cached value so compare it with this new one
		if (theCachedValue == null || theCachedValue.equals(aValue) == false)
		{
			String response = null;
			// Validation happens only on a real change, so an equal but unlisted cached value is
			// never rechecked.
			if (validateValue((String)aValue) == false)
			{
				throw new InvalidValueException();
			}
			
			response = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, aValue, kUPSLinkCommand);
			
			// The set counts only if the device echoes back exactly the requested value; any other
			// reply or null is a communication failure and the cache is kept.
			if (response != null && response.equals(aValue) == true)
			{
				theCachedValue = response;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
			else
			{
				throw new CommunicationException();	
			}
		} // if data is both available and different

		// if we made it this far, it's a good response
		aResult.setSuccessful(true);
	}


	/**
	 * Implementation of the operation defined by IUpdatable interface.
	 * This operation updates the cached data of the data object with the
	 * data from the component.  State change notifications are dispatched
	 * to the state monitor as necessary.
	 * If any error occurs during updating of this data object, they are
	 * handled internally to this operation.
	 * </p>This operation is called by the ComponentMonitor.
	 * @exception InvalidValueException is thrown if the value read from the
	 * UPS is not valid.
	 */
	public void updateData() throws InvalidValueException
	{
		try
		{
			GetResult result = getNonCachedData(kObjectId);
			
			// An invalid device reply propagates as InvalidValueException and leaves the cached
			// value untouched.
			if (result.hasError())
				throw new InvalidValueException();
			
			String data = (String) result.getValue();	// gotta cast out of an object class
			
			if (theCachedValue == null || data.equals(theCachedValue) == false)
			{
				theCachedValue = data;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		}
		catch (CommunicationException e)
		{
			DEBUG.Trace("HiTransferVoltage comm err");
	
			// A comm failure is reported to the state monitor as value 2 on kDetectDeviceId
			// instead of being thrown.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		}
		catch (InvalidObjectIdException ex)
		{
			DEBUG.Trace("HiTransferVoltage invalid object id");
		}
	}

	/**
	 * Returns true, to specify that this data object has an updatable
	 * data image.
	 */
	public boolean isDynamic()
	{
		return true;
	}


   		/**
     	 * Resets the allowable values for the data object to the ones specfied
     	 * in the variable list passed into the method and sets up a 
     	 * vector of the new values to be used to validate new values being set or
     	 * determining if an incoming value is valid or not.  
     	 * @param aVariableList The list of possible values for the HiTransferVoltage data object.
		 * @param aVariableDelimiter The character that delimits the possible values in the variablelist
     	 */
	    public void resetAllowedValues(String aVariableList, char aVariableDelimiter)
		{
			
			// The first character of the link command is handed to the allowed-values parser
			// together with the delimiter.
			theAvailableValues = EepromSelectDataObject.setAvailableValues(aVariableList, kUPSLinkCommand.charAt(0), aVariableDelimiter);

		}


	/**
     	* Validates that the value contained in ths String is
    	* one of the valid possible values
    	* @return true if valid value otherwise false
 	*/
  	private boolean validateValue(String aStringValue)
	{
		boolean response = true;

		// A null value or one absent from the list is invalid; the comparison uses String equality
		// via Vector.indexOf.
		if (aStringValue == null || theAvailableValues.indexOf(aStringValue) == -1)
		{
			response = false;
		}

		return (response);
	}

}
