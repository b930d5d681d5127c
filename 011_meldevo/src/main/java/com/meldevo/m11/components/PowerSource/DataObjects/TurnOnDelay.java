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

/**
 * This class handles setting and storing the TurnOnDelay property.
 *
 * The delay before the UPS turns itself back on after a shutdown command.
 * It enters here as a string coming directly from the UPS, or to go directly to the
 * UPS (no conversion needed).  This class will store that in a member and always
 * return that item when someone asks for it.
 * 
 * Sending a command to set the TurnOnDelay is done by setting the value as a string.
 *	
 */
public class TurnOnDelay 
		extends BaseDataObject 
		implements IDataObject, IUpdatable
{
	/** Reference to the smartlink device translator */
	private IDeviceTranslator theDeviceTranslator = null;

	/** Reference to the state monitor */
	private IStateMonitor theStateMonitor;

	//static instance data
	private static final ObjectId kObjectId =
		com.meldevo.m11.ds.powersource.configuration.TurnOnDelay.kOid;
	private static final String kUPSLinkCommand = "r";
	private static final String kDataObjectName = "TurnOnDelay";

	//Cached value... read values are cached here. Write values are also if they
	//succeed... 
	private String theCachedValue;

	/** Storage for the available values */
	private Vector theAvailableValues;

	/**
	 * TurnOnDelay constructor.
	 */
	public TurnOnDelay(IStateMonitor theStateMonitor,
			IDeviceTranslator a_dev_tran, String aListOfValues, char aSep)
	{
		super();
		theDeviceTranslator = a_dev_tran;
		this.theStateMonitor = theStateMonitor;

		// The available values are parsed from the supplied list using the command character and
		// separator; setData and getNonCachedData accept only values found in this list.
		theAvailableValues = EepromSelectDataObject.setAvailableValues(
				aListOfValues, kUPSLinkCommand.charAt(0), aSep);

		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}

	public GetResult getData(ObjectId anOid, int anAttributeId) 
		throws InvalidObjectIdException, NotInitializedException
	{
		if (anOid != null && anOid.equals(kObjectId))
		{
			GetResult _ret_val = new GetResult();

			switch(anAttributeId)
			{
				case 0:
					// Attribute 0 throws NotInitializedException until a value has been read or
					// set, while attribute 1 reports that same condition as availability instead
					// of throwing.
					if (theCachedValue != null)
					{
						_ret_val.setValue(new String(theCachedValue));
					}
					else
					{
						throw new NotInitializedException();
					}
					break;
				case 1:
					_ret_val.setValue(new Availability(theCachedValue != null));
					break;
				case 2:
					// A clone is returned so callers cannot alter the list that validateValue
					// checks against.
					_ret_val.setValue(theAvailableValues.clone());
					break;
				case 3:
					// Attribute 3 returns a NumberFormatter built with the arguments 3 and 0.
					_ret_val.setValue(new NumberFormatter(kDataObjectName, 3, 0));
					break;
				default:
					_ret_val.setError();
					break;
			}

			return _ret_val;
		}	
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	/**
	 * Retrieves the data object value from the device and returns it in a GetResult.
	 *
	 * @param anOid ObjectId of the data object to retrieve
	 * @return GetResult with the results of the get
	 * @exception InvalidObjectIdException if anOid can not be retrieved
	 *   through this data source
	 * @exception CommunicationException Indicates that some communication failed
	 */
	public GetResult getNonCachedData(ObjectId anOid) throws InvalidObjectIdException,
			CommunicationException
	{
		if (anOid != null && anOid.equals(kObjectId))
		{
			GetResult _ret_value = new GetResult();

			String _temp = null;
			_temp = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator,
					kUPSLinkCommand);
			_temp = cleanResponse(_temp);

			// A reply outside the available values becomes an error result rather than an
			// exception; updateData turns that into InvalidValueException.
			if (!validateValue(_temp))
			{
				if(OEMDebug.OEM)
				   OEMDebug.log("TurnOnDelay unknown response " + _temp);
				_ret_value.setError();
			}
			else
			{
				_ret_value.setValue(_temp);
			}

			return _ret_value;
		}	
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	/**
	 * This method sets the data object value on the device.
	 *
	 * @param anOid ObjectId of the data object to set
	 * @param aNewValue Object the new value to apply to the data object
	 * @param aSetResult SetResult to return the results of the set
	 * @exception InvalidObjectIdException if anOid can not be set
	 *   through this data source
	 * @exception InvalidValueException if aNewValue is invalid for anOid
	 * @exception CommunicationException Indicates that some communication failed
	 */
	public void setData(ObjectId anOid, Object aNewValue, SetResult aSetResult) 
		   throws InvalidObjectIdException, CommunicationException, 
					InvalidValueException
	{
		if (anOid != null && anOid.equals(kObjectId))
		{

			if (aNewValue == null || !(aNewValue instanceof String))
			{
				throw new InvalidValueException();
			}

			//am I already at this value?  If so, just return true...
			if (theCachedValue != null && theCachedValue.equals(aNewValue))
			{
				aSetResult.setSuccessful(true);
				return;
			}

			//validate that the value is in the list of available values
			if (!validateValue((String)aNewValue))
			{
				throw new InvalidValueException();
			}

			String _ret_value = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, 
					(String)aNewValue, kUPSLinkCommand);

			// The device must echo back exactly the requested value; anything else, including
			// null, is a communication failure and the cache stays unchanged.
			if (_ret_value == null || !_ret_value.equals((String)aNewValue))
			{
				throw new CommunicationException();
			}

			// The cache and the change notification are updated only after the device confirmed
			// the new value.
			theCachedValue = _ret_value;
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);

			aSetResult.setSuccessful(true);
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}
	//////////////////////////////////////////////////////////////////////
	////Interface: IUpdatable
	//////////////////////////////////////////////////////////////////////
	/** 
	 * Requests the data from the device and does a "dataChangeNotify"
	 * when the value has changed.
	 */
	public void updateData() throws InvalidValueException
	{
		try
		{
			GetResult _get_result = getNonCachedData(kObjectId);

			if (_get_result.hasError())
			{
				throw new InvalidValueException();
			}

			String _value = (String)_get_result.getValue();

			// Listeners are notified only on the first read or when the device value differs from
			// the cache.
			if (theCachedValue == null || !_value.equals(theCachedValue))
			{
				theCachedValue = _value;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		}
		catch (CommunicationException anE)
		{
                        DEBUG.Trace("TurnOnDelay comm err");
			// A communication failure is reported through the device-detect oid with the value 2,
			// and the cached value is kept.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		}
		catch (InvalidObjectIdException anE)
		{
                        DEBUG.Trace("TurnOnDelay invalid object id");
		}
	}

	/**
	 * This method returns a flag which indicates whether or not the device objects update themselves. 
	 * True means the object will update itself. False means the object uses trigger points when updating.
	 *
	 * @return boolean flag indicating whether to self update
	 */
	public boolean isDynamic()
	{
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	////Private Methods
	//////////////////////////////////////////////////////////////////////
	/**
	 * This is a private helper function. It ensures that a given value, aValue is 
	 * within the plugged in values list.
	 */
	private boolean validateValue(String aValue)
	{
		boolean _value = true;
		// indexOf uses equals, so the match is exact and case-sensitive.
		if (aValue == null || theAvailableValues.indexOf(aValue) == -1)
		{
			_value = false;
		}

		return _value;
	}
}
