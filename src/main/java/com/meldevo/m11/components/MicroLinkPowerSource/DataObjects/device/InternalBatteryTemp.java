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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatValidator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * Read only data object for the internal battery temperature.
 */
public class InternalBatteryTemp extends BaseDataObject
		implements IReadableDataObject, IUpdatableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Stored but not read by any of the methods shown here.
	 */
	private IPowerSourceDataSource thePowerSource;
	private Float theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;


	/**
	 * Data object specific values.
	 */
	private static final String kDataObjectName = "InternalBatteryTemp";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp.kOid;

	/**
	 * A simple constructor specifying the device specific translator.
	 *
	 * @param theDeviceTranslator			The device specific translator to use.
	 * @param thePowerSource				The power source data source.
	 */
	public InternalBatteryTemp(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource)
	{
		super();
		this.thePowerSource = thePowerSource;
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic( true );
		addSupportedOid(kObjectId);
		// Unlike InputLineVoltage, this object checks the converted value against limits that
		// FloatValidator gets from the translator for this oid.
		theValidator = new FloatValidator(theDeviceTranslator,kObjectId);
		// A positive accuracy is passed here, while InputLineVoltage passes -1 to get one decimal
		// place; the two do not mean the same setting.
		final int displayAccuracy = 1;
		theConverter = new FloatConverter(displayAccuracy);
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
            // This class logs through DEBUG.Trace, which is not tied to the M11Debug.Development
            // flag.
            DEBUG.Trace("InternalBatteryTemp invalid oid exception");
            throw new InvalidObjectIdException();
        }

		GetResult returnValue = new GetResult();

		switch(theAttribute)
		{
			case 0: // value
                if ( null == theCachedValue )
                {
                    throw new NotInitializedException();
                }
                returnValue.setValue(theCachedValue);
				break;
            case 1: // available
                returnValue.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
				break;
			case 3: // formatter
				returnValue.setValue(new NumberFormatter(this));
				break;
			// Attributes 2 and unknown values both report an error, since no allowed-values list
			// is kept.
			default:
            returnValue.setError();
		}

		return returnValue;
	}

	/**
	 * Gets a data value not from the cache (ie. forces a query from the real device)
	 *
	 * @param theKey		The oid specifying the data to retrieve.
	 *
	 * @return GetResult	Returns the converted and validated value wrapped in a
	 *						GetResult.
	 *
	 * @throws InvalidObjectIdException		The oid is invalid.
	 * @throws CommunicationException		The communication to the device fails
	 * @throws InvalidValueException		The data is not present or fails validation.
	 */
	@Override
	public GetResult getNonCachedData(ObjectId theKey)
			throws InvalidObjectIdException, CommunicationException,
					InvalidValueException
	{
		if ( !supportsOid(theKey) )
        {
            DEBUG.Trace("InternalBatteryTemp invalid oid exception");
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

        if ( rawData != null && rawData.isDataPresent() )
		{
			// validate the raw data
			convertedValue = theConverter.convertToComponentFormat(rawData);
			// The validator sees the converted Float, so its limits apply to the rounded value.
			if(theValidator.validateValue(convertedValue)){
				returnValue.setValue(convertedValue);
			} else {
				// Raw data was invalid
				if ( M11Debug.Development ) M11Debug.log("InternalBatteryTemp validate failed " + rawData);
				throw new InvalidValueException();
			}
		}
		else
		{
			// No data present
			if ( M11Debug.Development ) M11Debug.log("InternalBatteryTemp not present " + rawData);
			throw new InvalidValueException();
		}

		return returnValue;
	}

	/**
	 * This method should query the data object for any new data, and cache the data.
	 * If data has changed, a DataChange object is to be returned, otherwise null is
	 * to be returned.
	 *
	 * @return Vector Returns a Vector of DataChange objects representing the changes
	 *				  that occurred for this data object, or null for no change.
	 * <p>				  This should be the typical "system" DataChange object, and
	 *				  should support sub-events.
	 *
	 * @throws InvalidValueException		This value can't be retrieved because of
	 *										an invalid value
	 * @throws CommunicationException		The communication to the device fails
	 *
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject#updateData()
	 */
	@Override
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Vector returnValue = null;
		GetResult theResult = null;
		Float convertedValue = null;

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

		// Unlike the other objects, this one returns null here instead of asserting; it can only
		// be reached if getNonCachedData returned null without throwing.
		if (theResult == null)
		{
			return returnValue;
		}
		convertedValue = (Float)theResult.getValue();
		// The old value stays cached whenever a read throws, so getData goes on reporting the last
		// good temperature.
		if (null == theCachedValue || !theCachedValue.equals(convertedValue))
		{
			theCachedValue = convertedValue;
			returnValue = new Vector();
			returnValue.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return returnValue;
	}

}
