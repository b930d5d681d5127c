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
 * 
 * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject
 */
public class LowBatteryRuntime extends BaseDataObject
		implements IDataObject, IUpdatable
{
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;
	private static final ObjectId kObjectId =
		com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime.kOid;
	private static final String kDataObjectName = "LowBatteryRuntime";
	/**
	 * The single character of this command is also passed when the available values are parsed, so
	 * it must stay one character long.
	 */
	private static final String kUPSLinkCommand = "q";
	private String theCachedValue;

	private Vector theAvailableValues;

	/**
	 * This is the constructor for this class, which can be used to construct
	 * LowBatteryRuntime data objects.
	 * <P>
	 * @param stateMonitor an IStateMonitor object that can be notified when
	 *        results are ready (for use with asynchronous update commands)
	 * @param translator  an IDevice translator object that can be used to
	 *        translate and communicate commands with the UPS device.
	 * @param availableValues a string holding the list of all available choices
	 *        for this data object.  The string should be delimited by the
	 *        provided delim character.
	 * @param delimiter is the delimiter character used in the availableValues
	 *        string.
	 * @see com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator
	 * 
	 */
	public LowBatteryRuntime(IStateMonitor stateMonitor,
		IDeviceTranslator translator, String availableValues, char delimiter)
	{
		theDeviceTranslator = translator;
		theStateMonitor = stateMonitor;

		// The allowed values are parsed once here; validateValue matches against this list, so a
		// value missing from the string can never be read or set.
		theAvailableValues = EepromSelectDataObject.setAvailableValues(
			availableValues,
			kUPSLinkCommand.charAt(0),
			delimiter);

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * This method may be called to obtain data for this data object.
	 * The supplied id must match the oid that this data object supports.
	 * <P>
	 * NotInitializedException will only be thrown after this data object has
	 * been undefined. It will be a transient
	 * error until this data object starts getting updated again by its
	 * component.
	 * @see com.meldevo.m11.arch.ObjectId
	 * @see com.meldevo.m11.arch.datasource.IData
	 * @see com.meldevo.m11.arch.datasource.GetResult
	 */
	public GetResult getData(
		ObjectId id,
		int attribute)
		throws InvalidObjectIdException, NotInitializedException
	{
		if (id == null || !id.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult returnResult = new GetResult();

		switch (attribute)
		{
			case 0 :

				// Only updateData and a successful setData fill the cache, so a read before either
				// has run throws rather than returning a value.
				if (theCachedValue != null)
				{
					returnResult.setValue(new String(theCachedValue));
				}
				else
				{
					throw new NotInitializedException();
				}

				break;

			case 1 :

				returnResult.setValue(
					new Availability(theCachedValue != null));

				break;

			case 2 :

				// A clone is handed out so that callers cannot change the list that validateValue
				// checks against.
				returnResult.setValue(theAvailableValues.clone());

				break;

			case 3 :

				// The formatter is given a field width of 4 and 0 decimals for this value.
				returnResult.setValue(
					new NumberFormatter(
						kDataObjectName,
						4,
						0));

				break;

			default :

				// Unsupported attribute requested.
				returnResult.setError();
		}

		return returnResult;
	}

	/**
	 * This method may be called to obtain the latest data for this data
	 * object.  The supplied id must match the oid that this data object
	 * supports.
	 * <P>
	 * <P>
	 * A CommunicationException will be thrown if the data is not available
	 * in memory for this data object and retrieving it would result in a
	 * communication problem from the component to the device.
	 * This should be a permanent
	 * error, and no retries (automatic or otherwise) will occur.
	 *
	 * @see com.meldevo.m11.arch.ObjectId
	 * @see com.meldevo.m11.arch.datasource.IData
	 * @see com.meldevo.m11.arch.datasource.GetResult
	 *
	 */
	public GetResult getNonCachedData(ObjectId id)
		throws InvalidObjectIdException, CommunicationException
	{
		if (id == null || !id.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		GetResult returnResult = new GetResult();
		Object responseValue = null;
		String rawResult =
			EepromSelectDataObject.selectGetNonCached(
				theDeviceTranslator,
				kUPSLinkCommand);
		String cleanedResult = cleanResponse(rawResult);
		// A reply that is not one of the available values is reported as an error result, not
		// thrown, and the cache is left as it was.
		if (validateValue(cleanedResult) == false)
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log(kDataObjectName + " unknown response " +
					cleanedResult);
			}

			returnResult.setError();
		}
		else
		{
			returnResult.setValue(cleanedResult);
		}

		return returnResult;
	}

	/**
	 * This method may be called to set data for this data object.
	 * The supplied id must match the id that this data object supports.
	 * <P>
	 * <P>
	 * A CommunicationException will be thrown if one occurred while the
	 * request was being processed.
	 * <P>
	 * <P>
	 * This method will interact with the lower levels of the UPS code to
	 * perform the required action.
	 *
	 * @see com.meldevo.m11.arch.ObjectId
	 *
	 */
	public void setData(
		ObjectId id,
		Object value,
		SetResult setResult)
		throws InvalidObjectIdException, CommunicationException,
		InvalidValueException
	{
		if (id == null || !id.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}

		if (value == null || !(value instanceof String))
		{
			throw new InvalidValueException();
		}

		// When the value already matches the cache, nothing is sent to the device and the set
		// still reports success.
		if (theCachedValue == null || theCachedValue.equals(value) == false)
		{
			if (validateValue((String) value) == false)
			{
				throw new InvalidValueException();
			}

			String newValue =
				EepromSelectDataObject.eepromSelectSet(
					theDeviceTranslator,
					value,
					kUPSLinkCommand);

			// The device must echo back exactly the value that was requested; any other reply
			// counts as a communication failure, and the cache is not touched.
			if (newValue == null || newValue.equals(value) == false)
			{
				throw new CommunicationException();
			}

			// The cache is only updated after the device has confirmed the value, so listeners
			// never see a value the device rejected.
			theCachedValue = newValue;
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
		}

		setResult.setSuccessful(true);
	}

	/**
	 * This method is called when an async update from the UPS is wanted.
	 * Each updatable data object will have this method called periodically
	 * to tell it to update itself with current data from the UPS link.
	 */
	public void updateData() throws InvalidValueException
	{
		try
		{
			// The object's own id is passed here, so the InvalidObjectIdException handler below is
			// not reached from this call.
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError() == true)
			{
				throw new InvalidValueException();
			}

			String newValue = (String) result.getValue();
			if (theCachedValue == null || newValue.equals(theCachedValue) == false)
			{
				theCachedValue = newValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		}
		catch (CommunicationException e)
		{
			DEBUG.Trace(kDataObjectName + " comm err");
			// A communication failure is reported on the device detection id with the value 2, and
			// the cached value is kept.
			theStateMonitor.dataChangeNotify(
				kDetectDeviceId,
				new Integer(2));
		}
		catch (InvalidObjectIdException iie)
		{
			DEBUG.Trace(kDataObjectName + " invalid object id");
		}
	}

	/**
	 * This method is called to indicate whether this data object receives
	 * samples from a "dynamic" source (isDynamic returns true) or if its data
	 * is from a "static" source (isDynamic returns false).
	 * 
	 * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject
	 * @see com.meldevo.m11.components.PowerSource.BaseDataObject
	 * 
	 */
	public boolean isDynamic()
	{
		return true;
	}

	private boolean validateValue(String value)
	{
		// A null value or one not in the available list fails validation.
		return value == null || theAvailableValues.indexOf(value) == -1 ? false
			: true;
	}
}
