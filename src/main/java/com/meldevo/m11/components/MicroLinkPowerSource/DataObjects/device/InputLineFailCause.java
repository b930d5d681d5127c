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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * The kML values are the Microlink (ML) input line fail cause codes;
 * they are converted to letter codes when read from the device.
 */
public class InputLineFailCause extends BaseDataObject
	implements IReadableDataObject, IUpdatableDataObject
{
	/**
	 * Only ever reads the device; this class has no write path.
	 */
	private IDeviceTranslator theDeviceTranslator;
	private String theCachedValue;	
	/**
	 * Data object specific values.
	 */
	private static final String kDataObjectName = "InputLineFailCause";
	/**
	 * This object exposes the letter code, not the raw Microlink number, so the kML constants
	 * below are for input only.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid;

	// Microlink input line fail cause codes
	public final static int kMLSystemInitialization = 0;
	public final static int kMLHighInputVoltage = 1;
	public final static int kMLLowInputVoltage = 2;
	public final static int kMLDistortedInput = 3;
	public final static int kMLRapidChangeOfInputVoltage = 4;
	public final static int kMLHighInputFrequency = 5;
	public final static int kMLLowInputFrequency = 6;
	public final static int kMLFreqAndOrPhaseDifference = 7;
	public final static int kMLAcceptableInput = 8;
	public final static int kMLAutomaticTest = 9;
	public final static int kMLTestEnded = 10;
	public final static int kMLLocalUICommand = 11;
	public final static int kMLProtocolCommand = 12;
	public final static int kMLLowBatteryVoltage = 13;
	public final static int kMLGeneralError = 14;
	public final static int kMLPowerSystemError = 15;
	public final static int kMLBatterySystemError = 16;
	public final static int kMLErrorCleared = 17;
	public static final int kMLAutomaticRestart = 18;
	public static final int kMLDistortedInverterOutput = 19;
	public static final int kMLInverterOutputAcceptable = 20;
	public static final int kMLEPOInterface = 21;
	public static final int kMLInputPhaseDeltaOutOfRange = 22;
	public static final int kMLInputNeutralNotConnected = 23;
	public static final int kMLATSTransfer = 24;
	
	
	/**
	 * A simple constructor specifying the device specific translator.
	 *
	 * @param theDeviceTranslator			The device specific translator to use.
	 */
	public InputLineFailCause(IDeviceTranslator theDeviceTranslator)
	{
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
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
			if ( M11Debug.Development ) M11Debug.log("InputLineFailCause invalid oid exception");
            throw new InvalidObjectIdException();
        }

		GetResult result = new GetResult();

		switch(theAttribute)
		{
			// Throws until the first successful updateData has filled the cache.
			case 0: // value
				if (null == theCachedValue)
				{
					throw new NotInitializedException();
				}
				else
				{
					String theString = theCachedValue;
					result.setValue(theString);
				}
				break;
			case 1: // available
				result.setValue((null==theCachedValue)?kNotAvailable:kAvailable);
				break;
			// There is no case for attribute 2 (allowed values), so it falls to the default and
			// reports an error.
			case 3: // formatter
				// TranslatingFormatter receives the letter code from the cache, not the Microlink
				// number.
				result.setValue(new TranslatingFormatter(this));
				break;
			
			// Unknown attributes are reported through the result's error flag rather than by an
			// exception.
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
	 * @return GetResult	Returns an object wrapped in a GetResult.
	 *
	 * @throws InvalidObjectIdException		The oid is invalid.
	 * @throws CommunicationException		The communication to the device fails.
	 * @throws InvalidValueException		The data is not present.
	 */
	@Override
	public GetResult getNonCachedData(ObjectId theKey)
			throws InvalidObjectIdException, CommunicationException,
					InvalidValueException
	{
		if ( !supportsOid(theKey) )
        {
			if ( M11Debug.Development ) M11Debug.log("InputLineFailCause invalid oid exception");
            throw new InvalidObjectIdException();
        }

		GetResult returnValue = new GetResult();
		String convertedValue = null;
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

		// No validator is applied: any code that is present is accepted, and unknown codes map to
		// "O".
		if ( rawData != null && rawData.isDataPresent() )
		{
		    // Convert to component format and store in the return value
			convertedValue = convertToComponentFormat(rawData);
			returnValue.setValue(convertedValue);
		}
		else
		{
			// No data present
			if ( M11Debug.Development ) M11Debug.log("InputLineFailCause not present " + rawData);
			throw new InvalidValueException();
		}

		return returnValue;
	}


	/**
	 * This method should query the data object for any new data, and cache the data.
	 * If data has changed, a DataChange object is to be returned, otherwise null is
	 * to be returned.
	 *
	 * @return Vector 						Returns a Vector of DataChange objects
	 *										representing the changes that occurred
	 *										for this data object, or null for no
	 *										change.
	 * <p>										This should be the typical "system"
	 *										DataChange object, and should support
	 *										sub-events.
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
		String convertedValue;

		try
		{
		    // Do not use getData() as that only returns stored values
			theResult = getNonCachedData(kObjectId);
			// getNonCachedData never sets an error on its result, so this check guards only
			// against later changes to it.
			if (theResult.hasError())
			{
				throw new InvalidValueException();
			}
		}
		catch (InvalidObjectIdException cannotHappen)
		{
		}
		assert theResult != null;

		convertedValue = (String)theResult.getValue();
		// The cache holds letters, so two different Microlink causes that both map to "O" raise no
		// DataChange.
		if (null == theCachedValue ||
			!theCachedValue.equals(convertedValue))
		{
			theCachedValue = convertedValue;
			returnValue = new Vector();
			returnValue.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return returnValue;
	}


	/**
	 * private utility method - not part of component
	 * 
	 * Maps the Microlink fail cause code to its letter code; codes without
	 * a letter of their own become "O" (other).
	 * @param rawData the raw device data
	 * @return the letter code
	 */
	private String  convertToComponentFormat(IUsageData rawData)
	{		
		// If the data is absent, or if neither toInteger nor toLong returns a value, i stays 0 and
		// the result is "O".
		int i=0;
		if ( rawData != null && rawData.isDataPresent() )
		{
			// An Integer is preferred over a Long; the Long is cut to an int, so values outside
			// the int range wrap around before the switch.
			if(rawData.toInteger() != null)
				i=rawData.toInteger().intValue();
			else if(rawData.toLong() != null)
				i= rawData.toLong().intValue();

		}
		
		String theReturnString = "O"; // default is "other"
		
		// Only 1 to 4, 9 and 12 have letters of their own (H, L, R, T, S, K); every other code,
		// including ones above 24, returns "O".
		switch(i)
		{
			case kMLSystemInitialization:
				theReturnString = "O";
				break;
			case kMLHighInputVoltage:
				theReturnString = "H";
				break;
			case kMLLowInputVoltage:
				theReturnString = "L";
				break;
			case kMLDistortedInput:
				theReturnString = "R";
				break;
			case kMLRapidChangeOfInputVoltage:
				theReturnString = "T";
				break;
			case kMLHighInputFrequency:
				theReturnString = "O";
				break;
			case kMLLowInputFrequency:
				theReturnString = "O";
				break;
			case kMLFreqAndOrPhaseDifference:
				theReturnString = "O";
				break;
			case kMLAcceptableInput:
				theReturnString = "O";
				break;
			case kMLAutomaticTest:
				theReturnString = "S";
				break;
			case kMLTestEnded:
				theReturnString = "O";
				break;
			case kMLLocalUICommand:
				theReturnString = "O";
				break;
			case kMLProtocolCommand:
				theReturnString = "K";
				break;
			case kMLLowBatteryVoltage:
				theReturnString = "O";
				break;
			case kMLGeneralError:
				theReturnString = "O";
				break;
			case kMLPowerSystemError:
				theReturnString = "O";
				break;
			case kMLBatterySystemError:
				theReturnString = "O";
				break;
			case kMLErrorCleared:
				theReturnString = "O";
				break;
			case kMLAutomaticRestart:
				theReturnString = "O";
				break;
			case kMLDistortedInverterOutput:
				theReturnString = "O";
				break;
			case kMLInverterOutputAcceptable:
				theReturnString = "O";
				break;
			case kMLEPOInterface:
				theReturnString = "O";
				break;
			case kMLInputPhaseDeltaOutOfRange:
				theReturnString = "O";
				break;
			case kMLInputNeutralNotConnected:
				theReturnString = "O";
				break;
			case kMLATSTransfer:
				theReturnString = "O";
				break;
			default:
				//always set to other
				theReturnString = "O";
		}
		
		return theReturnString;
	}
}
