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
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;

import java.util.Vector;

/**
 * Cached data object for the output voltage reading; unlike OutputLoad it has no validator.
 */
public class OutputVoltage 
extends BaseDataObject 
implements IReadableDataObject, IUpdatableDataObject {
	
	///////////////////////////////
	//// Instance Variables
	///////////////////////////////
	private IDeviceTranslator theDeviceTranslator; 
	/**
	 * Null until the first successful updateData.
	 */
	private Float theCachedValue;
	private IConverter theConverter;

	///////////////////////////////
	//// Class Constants
	///////////////////////////////
	private static final String kDataObjectName = "OutputVoltage";
	private static final ObjectId kObjectId = OutputLineVoltage.kOid;
	
	
	///////////////////////////////
	//// Constructors
	///////////////////////////////
	
	/**
	 * Constructor
	 * Creates a new database object for outputVoltage
	 *
	 */
	public OutputVoltage(IDeviceTranslator Translator) {
		super();
		theDeviceTranslator = Translator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
		
		// No validator is built here; the read path only checks that conversion produced a Float.
		theConverter = new FloatConverter(new Integer(-1));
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
	    	if(M11Debug.Development) M11Debug.log("OutputVoltage invalid oid exception");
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
	    		// Reports availability without throwing, even before the first update.
	    		result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
	    		break;
			case 3:
				// number formatter with default settings
	    		result.setValue(new NumberFormatter(this));
	    		break;
	    	default:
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
	    	if(M11Debug.Development) M11Debug.log("OutputVoltage invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		IUsageData rawData = null;
		
		try {
			rawData = theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch(Exception e) {
	    	// Every query failure is logged in development builds before being mapped to a
	    	// declared exception type.
	    	if(M11Debug.Development) M11Debug.log("Exception:"+e);
			if(e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			} else if(e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			} else {
				throw new CommunicationException(e);
			}
		}

		// A missing reply and a reply without data are both treated as an invalid value.
		if ((null == rawData) || (!rawData.isDataPresent())) {
	    	if(M11Debug.Development) M11Debug.log("OutputVoltage not present "+rawData);
	        throw new InvalidValueException();
		}
		
		Object mineData = theConverter.convertToComponentFormat(rawData);
		// This type check is the only check on the converted value, and it matches the Float cast
		// in updateData.
		if(mineData instanceof Float) {
			result.setValue(mineData);
		} else {
	    	if(M11Debug.Development) M11Debug.log("OutputVoltage validate failed "+rawData);
	        throw new InvalidValueException();
		}

		return result;
	}

	
	public Vector updateData() throws InvalidValueException, CommunicationException {
		GetResult result = null;
		
		Vector changes = null;
		
		try {
			result = getNonCachedData(kObjectId);
			// This check guards only against an error result, since getNonCachedData otherwise
			// throws.
			if(result.hasError()) { throw new InvalidValueException(); }
		} catch(InvalidObjectIdException  ioide) {
			// The device query can report an object-id error, so pass it on as an invalid value
			throw new InvalidValueException(ioide);
		}
		
		Float newData = (Float)result.getValue();
		
		// Returns null when the reading matches the cache, so callers must handle a null Vector.
		if(null == theCachedValue || (!theCachedValue.equals(newData))) {
			theCachedValue = newData;
			changes = new Vector();
			changes.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return changes;
	}
 }
