package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * A read-only data object for the input line voltage, cached as a Float.
 */
public class InputLineVoltage extends BaseDataObject
		implements IReadableDataObject, IUpdatableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
	private Float theCachedValue;
	private IConverter theConverter;

	/**
	 * Data object specific values.
	 */
	private static final String kDataObjectName = "InputLineVoltage";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.InputLineVoltage.kOid;

	/**
	 * A simple constructor specifying the device specific translator.
	 *
	 * @param theDeviceTranslator			The device specific translator to use.
	 */
	public InputLineVoltage(IDeviceTranslator theDeviceTranslator)
	{
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
		// The negative accuracy is how FloatConverter is asked for one decimal place, so 229.46 is
		// cached as 229.5.
		final int displayAccuracy = -1;
		theConverter = new FloatConverter(displayAccuracy); //receives value
		//rounded to -displayAccuracy digits after point, so will show X.X
	}

	/**
	 * Get meta data associated with the data object.  This may be a simple directly
	 * related property, such as name or description; it may be information about the
	 * validity of the current value, such as calibration or current limits; it may be
	 * information about the supported values for the data, such as describing an error
	 * code, or providing a list of available modes; it may provide objects which
	 * define formatting for a given system, such as formatting temperature.
	 *
	 * @param theKey		The oid specifying the data to retrieve.  The data may be
	 *						anything at all, as deemed by design, and does not need to
	 *						be specified in the data source map file, though it is
	 *						encouraged to do so.
	 * @param theAttribute	The attribute of the data object to operate on (ie. VALUE,
	 *						AVAILABLE, etc.)
	 *
	 * @return GetResult Returns an object which contains the data, if present.  If the
	 *					 expected data could not be returned, the GetResult will
	 *					 indicate an error.
	 *
     * @throws InvalidObjectIdException		The oid is invalid.
	 * @throws NotInitializedException      if cached value is null
     *
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject#getData(com.meldevo.m11.arch.ObjectId, int)
	 */
	@Override
	public GetResult getData(ObjectId theKey, int theAttribute)
			throws InvalidObjectIdException, NotInitializedException
	{
		if ( !supportsOid(theKey) )
        {
			if ( M11Debug.Development ) M11Debug.log("InputLineVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

		GetResult result = new GetResult();

		switch(theAttribute)
		{
			case 0: // value
                if ( null == theCachedValue )
                {
                    throw new NotInitializedException();
                }
				else
				{
					Float theFloat = theCachedValue;
					result.setValue(theFloat);
				}
				break;
			case 1: // available
                result.setValue((null==theCachedValue)?kNotAvailable:kAvailable);
				break;
			case 3: // formatter
				result.setValue(new NumberFormatter(this));
				// The value attribute returns the Float itself; formatting it for display is left
				// to NumberFormatter.
				break;
			// Attribute 2 (allowed values) is not supported and ends up here as an error.
			default:
            result.setError();
		}

		return result;
	}


	/**
	 * Gets a data value not from the cache (ie. forces a query from the real device)
	 *
	 * @param theKey		The oid specifying the data to retrieve.
	 *
	 * @return GetResult	Returns the converted Float value wrapped in a GetResult.
	 *
	 * @throws InvalidObjectIdException		The oid is invalid.
	 * @throws CommunicationException		The communication to the device fails
	 * @throws InvalidValueException		The data is not present or not a Float.
	 */
	@Override
	public GetResult getNonCachedData(ObjectId theKey)
			throws InvalidObjectIdException, CommunicationException,
					InvalidValueException
	{
		if ( !supportsOid(theKey) )
        {
			if ( M11Debug.Development ) M11Debug.log("InputLineVoltage invalid oid exception");
            throw new InvalidObjectIdException();
        }

		GetResult returnValue = new GetResult();
		Object convertedValue = null;
		IUsageData rawData;

		try
		{
			// Query the device for data - which may throw one of a number of runtime
			// exceptions.
			rawData = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		catch ( Exception theException )
		{
			if ( theException instanceof InvalidValueException )
				throw new InvalidValueException(theException);

			if ( theException instanceof InvalidObjectIdException )
				throw new InvalidObjectIdException(theException);

			throw new CommunicationException(theException);
		}

		// No range check is made here; the only test below is that the converter produced a Float.
		if ( rawData != null && rawData.isDataPresent() )
		{
			// validate the raw data
			convertedValue = theConverter.convertToComponentFormat(rawData);
			// A converted value of any type other than Float, or null, is rejected, so the cast in
			// updateData cannot fail.
			if(convertedValue instanceof Float){
				returnValue.setValue(convertedValue);
			} else {
				// Raw data was invalid
				if ( M11Debug.Development ) M11Debug.log("InputLineVoltage validate failed " + rawData);
				throw new InvalidValueException();
			}
		}
		else
		{
			if ( M11Debug.Development ) M11Debug.log("InputLineVoltage not present " + rawData);
			throw new InvalidValueException();
		}

		return returnValue;
	}


	/**
	 * Queries the device for new data and caches it.
	 *
	 * @return Vector of DataChange objects if the value changed, otherwise null.
	 */
	@Override
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Vector returnValue = null;
		GetResult theResult = null;
		Float convertedValue;

		try
		{
			// Do not use getData() as that only returns stored values
			theResult = getNonCachedData(kObjectId);
			if (theResult.hasError())
			{
				throw new InvalidValueException();
			}
		}
		catch (InvalidObjectIdException cannotHappen)
		{
		}
		assert theResult != null;

		convertedValue = (Float)theResult.getValue();
		// Float.equals compares exact bits, so rounding to one decimal is what keeps small noise
		// from raising a DataChange.
		if (null == theCachedValue ||
			!theCachedValue.equals(convertedValue))
		{
			theCachedValue = convertedValue;
			returnValue = new Vector();
			returnValue.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return returnValue;
	}

}
