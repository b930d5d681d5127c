/*
 * Exposes the power source's Sensitivity configuration as a data object that can be read, written
 * and refreshed. A constructor flag chooses between three levels, shown as "H", "M" and "L" for
 * device codes 1, 2 and 4, or the single level "H". With the flag off, reads return "H" without
 * querying the device. updateData caches the string from getNonCachedData for getData to serve.
 * setData writes the converted code and then retries updateData up to three times before returning
 * the cached value as the change.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.SensitivityFakeNormal;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.ValueValidatorConverter;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class Sensitivity extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {
	
	private static final String kDataObjectName = "Sensitivity";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.Sensitivity.kOid;
	
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Null until the first successful updateData; property 0 of getData throws while it is null.
	 */
	private String theCachedValue;
	private IValidator theValidator;
	private IConverter theConverter;
	private ValueValidatorConverter theValidatorConverter;
	/**
	 * When false, only "H" with code kNormal is configured, and getNonCachedData never queries the
	 * device.
	 */
	private boolean theVariableFlag;
	
	/**
	 * Codes passed to the device through writeToDevice. kNormal also stands in for a reported
	 * value of 0.
	 */
	private final static int kNormal = 1;
	private final static int kReduced = 2;
	private final static int kLow = 4;
	
	public Sensitivity (IDeviceTranslator deviceTranslator, boolean variableFlag) {
		
		theDeviceTranslator = deviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
		
		theVariableFlag = variableFlag;
		
		Integer [] allowedValues = null;
		String [] displayValues = null;
		// The allowed set shapes both validation and the list that getData property 2 returns.
		// With the flag off, that list has a single entry.
		if (theVariableFlag) {
			Integer [] tmpIntegers = {new Integer(kNormal), new Integer(kReduced), new Integer(kLow)};
			String [] tmpStrings = {"H", "M", "L"};
			allowedValues = tmpIntegers;
			displayValues = tmpStrings;
		} else {
			Integer [] tmpIntegers = {new Integer(kNormal)};
			String [] tmpStrings = {"H"};
			allowedValues = tmpIntegers;
			displayValues = tmpStrings;
		}
	        
	    theValidatorConverter = new ValueValidatorConverter(displayValues, allowedValues);
	    theValidator = theValidatorConverter;
	    theConverter = theValidatorConverter;
	 }

	/**
	 * The same facet scheme as the other device objects: 0 is the cached value, 1 is availability,
	 * 2 is the allowed values and 3 is a TranslatingFormatter. Any other property sets an error.
	 */
	public GetResult getData(ObjectId oid, int property) throws InvalidObjectIdException, NotInitializedException {
	
		if (!supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log(kDataObjectName + " invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}
	
		GetResult retVal = new GetResult();
	
		switch (property)
		{
			case 0:
				if ( null == theCachedValue)
					throw new NotInitializedException();
				retVal.setValue (theCachedValue);
				break;
			case 1:
				retVal.setValue(theCachedValue == null?kNotAvailable:kAvailable);
				break;
			case 2:
				retVal.setValue(theValidatorConverter.getAllowedValues());
	            break;
			case 3:
	            retVal.setValue(new TranslatingFormatter(this));
				break;  
		    default:
				retVal.setError();
				break;   	
		}
	
		return retVal;
	}
		
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		
		if (!supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log(kDataObjectName + " invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}
		
           GetResult retVal = new GetResult();
           
           // With the flag off this returns the constant "H" without querying the device, so the
           // first updateData caches "H" and later refreshes report no change.
           if (theVariableFlag == false) {
               retVal.setValue("H");
           }
           else {
		
           IUsageData usageData = null;
		
		try {
			usageData = (IUsageData)theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch (Exception e) {  
			if (e instanceof InvalidValueException) {
	            throw new InvalidValueException(e);
			}
			if (e instanceof InvalidObjectIdException) 
				throw new InvalidObjectIdException(e);
			throw new CommunicationException(e);
		} 
		
		// A reported value of 0 is treated as the 'Normal' setting.
		if (usageData != null && usageData.toString().equals("0")) {
			
        	// The zero reading is matched on the usage data's string form. It is then replaced by
        	// SensitivityFakeNormal holding kNormal as a Long, so it goes through the same
        	// conversion and validation as real device data.
        	usageData = new SensitivityFakeNormal(new Long(kNormal));
			if (M11Debug.Development) {
		        	M11Debug.log("Sensitivity received value 0 from UPS. Converting this to UPS 'Normal' value: " + usageData.toString());
			}
        }
		
		if (usageData != null && usageData.isDataPresent()) {
			
	    	// Unlike the self-test schedule object, a conversion failure is not caught here. An
	    	// InvalidValueException from the converter leaves this method and makes the refresh
	    	// fail.
	    	Object convertedValue = theConverter.convertToComponentFormat(usageData);
	    	
	    		if (theValidator.validateValue(convertedValue)) {
	            	retVal.setValue(convertedValue);
	        	} else {
	        		if (M11Debug.Development) {
					M11Debug.log(kDataObjectName + " validate failed " + usageData);
	        		}
				throw new InvalidValueException();
			}
		} else {
			if (M11Debug.Development) {
				M11Debug.log(kDataObjectName + " not present " + usageData);
			}
			// A null query result, or one with no data present, is reported as an invalid value.
			throw new InvalidValueException();
		}
           }
		return retVal;
	}

	public DataChange setData(ObjectId oid, Object value, SetResult setResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		
		DataChange dataChange = null;
		if (!supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log(kDataObjectName + " invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}

		// Requires a non-null String value and a SetResult, because success is reported through
		// setResult.
		if (null == setResult || null == value || !(value instanceof String)) {
			if (M11Debug.Development) {
				M11Debug.log(kDataObjectName + " invalid value exception");
			}
			throw new InvalidValueException();
		}
		
		// The converted value is cast to Integer for writeToDevice, so any other type is rejected
		// first.
		Object devValue = theConverter.convertToDeviceFormat(value);
		if (!(devValue instanceof Integer)) {
			throw new InvalidValueException("convertToDeviceFormat did not return a Integer");
		}

		try {
			theDeviceTranslator.writeToDevice(kObjectId.toString(), (Integer)devValue);
        } catch (Exception e) {  
            if (e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			} 
			if (e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			}
			throw new CommunicationException(e);
		}
		
		// Only logged; the read-back below still runs.
		if (!isUPSDataCurrent(kObjectId, value)) {
		        
		        if (M11Debug.Development) {
		        	M11Debug.log("Expected value not yet written to UPS: " + value.toString());
		        }
		}

		// Up to three refresh attempts with a 50 ms sleep after each failure. Errors are
		// swallowed, so the returned change may hold the previous cached value, and success is
		// still reported.
		for (int i=0; i<3; i++) {
			try {
				updateData();
				break;
			} catch (Exception e) { 
				try {
					Thread.sleep(50);
				} catch (Exception e1) { }
			}
		}

		dataChange = new DataChange(kObjectId, theCachedValue);
		setResult.setSuccessful(true);
		return dataChange;
	}

	/**
	 * Always returns a Vector and never null. It is empty when the value is unchanged and holds
	 * one DataChange when the value differs or the cache was empty.
	 */
	public Vector<DataChange> updateData() throws InvalidValueException, CommunicationException {
		
		GetResult getResult = null;
		Vector<DataChange> dataChange = new Vector<DataChange>();
		
		// An InvalidObjectIdException from the read is dropped. InvalidValueException and
		// CommunicationException propagate, which is what setData's retry loop counts as a failed
		// attempt.
		try {
			getResult = getNonCachedData(kObjectId);
			if (getResult.hasError()) {
				throw new InvalidValueException();
			}
		} catch (InvalidObjectIdException e) {
		}
		
		String newValue = (String)getResult.getValue();
		
    	// For example, a cache of "H" and a read of "M" replaces the cache and adds one change;
    	// reading "H" again adds nothing.
    	if (null == theCachedValue || !theCachedValue.equals(newValue)) {
    		if (M11Debug.Development) {
        		M11Debug.log("New Sensitivity value = " + newValue);
    		}
    		theCachedValue = newValue;
    		dataChange.addElement(new DataChange(kObjectId, theCachedValue));
    	}
	
		return dataChange;
	}
}
