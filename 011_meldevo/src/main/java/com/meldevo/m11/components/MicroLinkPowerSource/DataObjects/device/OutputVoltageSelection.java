/*
 * Translates the device's output voltage selection, a single bit flag, to and from a voltage
 * string, and keeps the last value read. updateData reads through getNonCachedData and fills the
 * cache, and getData answers from that cache, so getData type 0 fails until one updateData has
 * succeeded. getData type 2 also builds the list of voltages the device's bit mask allows. setData
 * turns a string back into a Long flag, writes it, then refreshes the cache through updateData.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.ValueValidatorConverter;
import com.meldevo.m11.debug.M11Debug;

import java.util.List;
import java.util.Vector;

public class OutputVoltageSelection 
extends BaseDataObject 
implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {
	
	///////////////////////////////
	//// Instance Variables
	///////////////////////////////
	private IDeviceTranslator theDeviceTranslator; 
	private String theCachedValue;
	/**
	 * The device flag last read. Several flags share one string, so that string is written back as
	 * this flag.
	 */
	private Long theCachedFlag;
	private IConverter theConverter;
	
	private IValidator theValidator;

	///////////////////////////////
	//// Class Constants
	///////////////////////////////
	private static final String kDataObjectName = "OutputVoltageSelection";
	/**
	 * Fully qualified because the configuration class has the same simple name as this class.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid;
	
	
    /**
     * Each flag is a distinct power of two, from bit 0 (1) up to bit 16 (65536), so the device
     * reports one choice as one set bit.
     */
    private static final long kVAC100	 		= 1;
    private static final long kVAC120	 		= 2;
    private static final long kVAC200	 		= 4;
    private static final long kVAC208	 		= 8;
    private static final long kVAC220	 		= 16;
    private static final long kVAC230	 		= 32;
    private static final long kVAC240	 		= 64;
    private static final long kVAC220_380 		= 128;
    private static final long kVAC230_400		= 256;
    private static final long kVAC240_415		= 512;
    private static final long kVAC277_480 		= 1024;
    private static final long kVAC110 			= 2048;
    private static final long kVAC127 			= 4096;
    private static final long kVACAUTO120or240	= 8192;
    private static final long kVAC120_208		= 16384;
    private static final long kVAC120_240		= 32768;
    private static final long kVAC120_200		= 65536;
		
    private ValueValidatorConverter theValidatorConverter;
    
    /**
     * Parallel tables: the flag at index i in microLinkValues pairs with the string at the same
     * index in m11Values.
     */
    Object[] microLinkValues;
    Object[] m11Values;
    
	///////////////////////////////
	//// Constructors
	///////////////////////////////
	
	/**
	 * Constructor
	 * Creates a new database object for outputVoltageSelection
	 *
	 */
	public OutputVoltageSelection(IDeviceTranslator Translator) {
		super();
		theDeviceTranslator = Translator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
		
		// 17 slots, one per flag constant above, in the same order.
		microLinkValues = new Long[17];
		microLinkValues[0] = new Long(kVAC100);
		microLinkValues[1] = new Long(kVAC120);
		microLinkValues[2] = new Long(kVAC200);
		microLinkValues[3] = new Long(kVAC208);
		microLinkValues[4] = new Long(kVAC220);
		microLinkValues[5] = new Long(kVAC230);
		microLinkValues[6] = new Long(kVAC240);
		microLinkValues[7] = new Long(kVAC220_380);
		microLinkValues[8] = new Long(kVAC230_400);
		microLinkValues[9] = new Long(kVAC240_415);
		microLinkValues[10] = new Long(kVAC277_480);
		microLinkValues[11] = new Long(kVAC110);
		microLinkValues[12] = new Long(kVAC127) ;
		microLinkValues[13] = new Long(kVACAUTO120or240);
		microLinkValues[14] = new Long(kVAC120_208);
		microLinkValues[15] = new Long(kVAC120_240);
		microLinkValues[16] = new Long(kVAC120_200);
		
		// The strings are not unique: "120" sits at indexes 1, 13, 14, 15 and 16, and "220", "230"
		// and "240" each appear twice, so one string can stand for several flags.
		m11Values = new String[17];
		m11Values[0] = "100";
		m11Values[1] = "120";
		m11Values[2] = "200";
		m11Values[3] = "208";
		m11Values[4] = "220";
		m11Values[5] = "230";
		m11Values[6] = "240";
		m11Values[7] = "220";
		m11Values[8] = "230";
		m11Values[9] = "240";
		m11Values[10] = "277";
		m11Values[11] = "110";
		m11Values[12] = "127";
		m11Values[13] = "120";
		m11Values[14] = "120";
		m11Values[15] = "120";
		m11Values[16] = "120";
		
		// One object serves as both validator and converter, so checks and conversions use the
		// same pair of tables.
		theValidatorConverter = new ValueValidatorConverter(m11Values, microLinkValues);
		theValidator = theValidatorConverter;
		theConverter = theValidatorConverter;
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
	    	if(M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();

		// Type codes: 0 is the cached value, 1 is availability, 2 is the allowed-values list, 3 is
		// a formatter; any other code marks the result as an error.
		switch(_type) {
	    	case 0: // value
	    		// Type 0 throws here while type 1 answers kNotAvailable for the same empty cache.
	    		if(null == theCachedValue) {
	    			throw new NotInitializedException();
	    		}
	    		result.setValue(theCachedValue);
	    		break;
	    	case 1: // availability
	    		result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
	    		break;
	    	case 2:
	    		// Only values whose bit is set in the device's mask are allowed
	    		Vector allowedValues = new Vector();
	    		try {
					// The descriptor is looked up by the oid's string form, the same key
					// queryDevice and writeToDevice use.
					IUsageDescriptor descriptor = theDeviceTranslator.getUsageDescriptor(kObjectId.toString());
					// A descriptor of any other type leaves allowedValues empty, and that empty
					// Vector is still returned.
					if(descriptor instanceof MicroLinkBitFieldDescriptor) {
						MicroLinkBitFieldDescriptor ufd = (MicroLinkBitFieldDescriptor)descriptor;
						
						List ufdValues = ufd.getValueList();
						for(int i =0; i < ufdValues.size(); i++) {
							// Example: an entry with index 3 gives bitMask 1<<3 = 8; with a device
							// mask of 10 (binary 1010), 10 & 8 = 8, so m11Values[i] for that entry
							// is added.
							long bitMask = 1<< ((IValue)ufdValues.get(i)).getIndex();
							if( (ufd.getMask() & bitMask) == bitMask ) {
								// The string is taken by the entry's position i in the value list,
								// not by its bit index.
								allowedValues.add(m11Values[i].toString());
							}
						}
					}
					result.setValue(allowedValues);
	    		} catch(Exception e) {
					if(M11Debug.Development) M11Debug.log("Exception while building allowed values list: "+e.getMessage());
	    		}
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
	    	if(M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		IUsageData rawData = null;
		
		try {
			// Any exception from the query is mapped below: invalid value and invalid oid are
			// wrapped in their own type, everything else becomes a CommunicationException.
			rawData = theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch(Exception e) {
			if(e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			} else if(e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			} else {
				throw new CommunicationException(e);
			}
		}

		// A missing reply or one without data is reported as an invalid value, not as a
		// communication failure.
		if ((null == rawData) || (!rawData.isDataPresent())) {
	    	if(M11Debug.Development) M11Debug.log("OutputVoltageSelection not present "+rawData);
	        throw new InvalidValueException();
		}
		
		// The converter maps the raw flag to its voltage string, and the validator then checks
		// that string against the table.
		Object mineData = theConverter.convertToComponentFormat(rawData);
		if(theValidator.validateValue(mineData)) {
			result.setValue(mineData);
			// Parses the raw data's text form as a long, so that text must be a plain decimal
			// number; only theCachedFlag is set here, and the cached string is set in updateData.
			theCachedFlag = Long.valueOf(rawData.toString());
		} else {
	    	if(M11Debug.Development) M11Debug.log("OutputVoltageSelection validate failed "+rawData);
	        throw new InvalidValueException();
		}

		return result;
	}

	
	/**
	 * Returns a Vector holding one DataChange when the cache was empty or the new string differs;
	 * otherwise returns null, e.g. cached "230" and device "230" gives null.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException {
		GetResult result = null;
		
		Vector changes = null;

		try {
			result = getNonCachedData(kObjectId);
			if(result.hasError()) { throw new InvalidValueException(); }
		} catch(InvalidObjectIdException  ioide) {
			// Do Nothing since it won't happen if it works from getNonCachedData Above
		}
		
		String newData = (String)result.getValue();
		if(M11Debug.Development) {
			M11Debug.log(newData);
		}

		// equals on the strings means two different flags that map to the same string, such as 1
		// and 13's "120", count as no change.
		if(null == theCachedValue || (!theCachedValue.equals(newData))) {
			theCachedValue = newData;
			changes = new Vector();
			changes.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return changes;
	}
	
	/**
	 * Requires a non-null SetResult, since success is reported through it, and a String value;
	 * anything else is rejected before the device is touched.
	 */
	public DataChange setData(ObjectId _oid, Object _data, SetResult _result) 
	throws InvalidObjectIdException, CommunicationException, InvalidValueException {
			Object dataToWrite = null;
			
		if (!this.supportsOid(_oid)) {
	    	if(M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid oid exception");
			throw new InvalidObjectIdException();
		}

		if(null == _result || null == _data || !(_data instanceof String)) {
	    	if(M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid value exception");
			throw new InvalidValueException();
		}
		
		// the string last read keeps the device's own flag
		dataToWrite = _data.equals(theCachedValue) ? theCachedFlag : theConverter.convertToDeviceFormat(_data);
		
		//Make sure we have a Long
		if(!(dataToWrite instanceof Long)) {
			throw new InvalidValueException("convertToDeviceFormat did not return a java.lang.Long");
		}
		
		try {
			theDeviceTranslator.writeToDevice(kObjectId.toString(), (Long)dataToWrite);
		} catch(Exception e) {
			if(e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			} else if(e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			} else {
				throw new CommunicationException(e);
			}
		}
		
		// This check only logs; the write is still treated as done.
		if(!isUPSDataCurrent(kObjectId, _data)) {
			if(M11Debug.Development) { M11Debug.log("Expected value not yet written to UPS: "+_data.toString()); }
		}
		
		DataChange dataChange = null;
		// Refresh the cached value, up to 3 attempts
		for(int tries =0; tries < 3; tries++) {
			try {
				updateData();
				break;
			} catch(Exception e) {
				// wait briefly before the next attempt
				try {
					Thread.sleep(50);
				} catch(Exception ee) {
				}
			}
		}
		// Built from the cache after the refresh, so if all three refreshes failed it still holds
		// the value from before the write.
		dataChange = new DataChange(kObjectId, theCachedValue);
		
		// Success is set once the write call has returned, whether or not the refresh succeeded.
		_result.setSuccessful(true);
		return dataChange;
	}
	
 }
