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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatValidator;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;

import java.util.Vector;

/**
 * Cached data object for the output load reading, refreshed from the device by updateData and read
 * back through getData.
 */
public class OutputLoad 
extends BaseDataObject 
implements IReadableDataObject, IUpdatableDataObject {
	
	///////////////////////////////
	//// Instance Variables
	///////////////////////////////
	private IDeviceTranslator theDeviceTranslator; 
	/**
	 * Null until the first successful updateData; getData treats null as "not yet initialized" or
	 * "not available".
	 */
	private Float theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;

	///////////////////////////////
	//// Class Constants
	///////////////////////////////
	private static final String kDataObjectName = "OutputLoad";
	private static final ObjectId kObjectId = OutputLineLoad.kOid;
	
	
	///////////////////////////////
	//// Constructors
	///////////////////////////////
	
	/**
	 * Constructor
	 * Creates a new database object for outputLoad
	 *
	 */
	public OutputLoad(IDeviceTranslator Translator) {
		super();
		theDeviceTranslator = Translator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
		
		// Converter and validator are built once here and shared by every device read.
		theConverter = new FloatConverter(new Integer(-1));
		theValidator = new FloatValidator(theDeviceTranslator, kObjectId);
	}
	
	/**
	 * getData 
	 * This will return the cached value for this data object.
	 * 
	 * @param _oid The oid we're fetching data for.
	 * @param _type The type of data to return.
	 * 
	 * @return Returns the GetResult object with theCachedValue
	 * 
	 * @throws InvalidObjectIdException if the _oid doesn't match the one this dbo will handle.
	 * @throws NotInitializedException If called immediately after startup before the cache has any data in it.
	 */
	public GetResult getData(ObjectId _oid, int _type) 
	throws InvalidObjectIdException, NotInitializedException {
		if (!this.supportsOid(_oid)) {
	    	if(M11Debug.Development) M11Debug.log("OutputLoad invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();

		switch(_type) {
	    	case 0: // value
	    		if(null == theCachedValue) {
	    			throw new NotInitializedException();
	    		}
	    		result.setValue(theCachedValue);
	    		break;
	    	case 1: // availability
	    		// Availability never throws, unlike case 0, so callers can test for a value before
	    		// asking for it.
	    		result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
	    		break;
			case 3:
				// number formatter with default settings
	    		result.setValue(new NumberFormatter(this));
	    		break;
	    	default:
				// Any type other than 0, 1 or 3 gives an error result rather than an exception.
				result.setError();
				break;
		}
		
		return result;
	}


	/**
	 * getNonCachedData
	 * This will query the device for the current value of this data object.
	 * 
	 * @param _oid The oid we're fetching data for.
	 * 
	 * @return Returns the GetResult object with the value read from the device
	 * 
	 * @throws InvalidObjectIdException if the _oid doesn't match the one this dbo will handle.
	 */
	public GetResult getNonCachedData(ObjectId _oid) 
	throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		if (!this.supportsOid(_oid)) {
	    	if(M11Debug.Development) M11Debug.log("OutputLoad invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		IUsageData rawData = null;
		
		try {
			rawData = theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch(Exception e) {
			// Any failure from the device query becomes one of the three declared exception types,
			// with the original kept as the cause.
			if(e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			} else if(e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			} else {
				throw new CommunicationException(e);
			}
		}

		// A null reply and a reply with no data present are both reported as an invalid value, not
		// as a communication failure.
		if ((null == rawData) || (!rawData.isDataPresent())) {
	    	if(M11Debug.Development) M11Debug.log("OutputLoad not present "+rawData);
	        throw new InvalidValueException();
		}
		
		Object mineData = theConverter.convertToComponentFormat(rawData);
		// Only a converted value that passes the validator reaches the result, so a rejected
		// reading never replaces the cache.
		if(theValidator.validateValue(mineData)) {
			result.setValue(mineData);
		} else {
	    	if(M11Debug.Development) M11Debug.log("OutputLoad validate failed "+rawData);
	        throw new InvalidValueException();
		}

		return result;
	}

	
	public Vector updateData() throws InvalidValueException, CommunicationException {
		GetResult result = null;
		
		Vector changes = null;
		
		try {
			result = getNonCachedData(kObjectId);
			// getNonCachedData either throws or returns a value, so this check guards only against
			// an error result set elsewhere.
			if(result.hasError()) { throw new InvalidValueException(); }
		} catch(InvalidObjectIdException  ioide) {
			// An oid error from the device query is passed on as an invalid value
			throw new InvalidValueException(ioide);
		}
		
		// Every exception above is rethrown, so result is never null here.
		Float newData = (Float)result.getValue();
		
		// A change is reported only on the first reading or when the value differs, so an
		// unchanged reading returns null, not an empty Vector.
		if(null == theCachedValue || (!theCachedValue.equals(newData))) {
			theCachedValue = newData;
			changes = new Vector();
			changes.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return changes;
	}
 }
