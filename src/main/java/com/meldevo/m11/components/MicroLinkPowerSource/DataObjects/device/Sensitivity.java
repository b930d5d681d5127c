/*
 * Exposes the device's sensitivity setting as a readable, refreshable and writable data object
 * whose text values are H, M and L. The constructor flag decides the range. With the flag set,
 * three device codes map to the three letters and reads go to the device. Without it, only H is
 * allowed and every read returns H with no device query. updateData fills theCachedValue from
 * getNonCachedData and getData serves the cache; setData writes through the translator, then
 * refreshes the cache from the device.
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
	private String theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;
	private ValueValidatorConverter theValidatorConverter;
	/**
	 * Fixed at construction; chooses both the allowed values and whether getNonCachedData queries
	 * the device at all.
	 */
	private boolean theVariableFlag;
	
	/* The enum values */
	private static final int kNormal = 1;		
	private static final int kReduced = 2;		
	private static final int kLow = 4;		
	

	public Sensitivity( IDeviceTranslator deviceTranslatorArg, boolean variableFlagArg ) {
		theDeviceTranslator = deviceTranslatorArg;
		setDataObjectName( kDataObjectName );
		this.setDynamic(true);
		addSupportedOid( kObjectId );
		theVariableFlag = variableFlagArg;
		String[] componentVal = null;
		Integer[] deviceVal = null;
		// With the flag set, codes 1, 2 and 4 pair by position with "H", "M" and "L". Otherwise
		// only 1 and "H" are known, so "M" and "L" are not among the allowed values.
		if (theVariableFlag) {
			deviceVal = new Integer[] { 
					kNormal,
					kReduced,
					kLow
			};
			componentVal = new String[] { 
					"H",
					"M",
					"L"
			};
		} else {
			deviceVal = new Integer[] { 
			kNormal
			};
			componentVal = new String[] { 
					"H"
			};
		}
		
		theValidatorConverter = new ValueValidatorConverter( componentVal, deviceVal);
		theValidator = theValidatorConverter;
		theConverter = theValidatorConverter;
	}  
	
	
	public GetResult getData( ObjectId objectIdArg, int fieldArg ) throws InvalidObjectIdException, NotInitializedException {
	
		if ( ! supportsOid( objectIdArg ) ) {
			if ( M11Debug.Development) {
				M11Debug.log("Sensitivity invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}
	
	
		GetResult result = new GetResult();
		// Same field layout as SelfTestDiagnosticSchedule: 0 is the cached value
		// (NotInitializedException when unread), 1 availability, 2 allowed values, 3 formatter,
		// and anything else gives an error result.
		switch ( fieldArg ) {
		case 0: 
			if (theCachedValue == null) {
				throw new NotInitializedException();
			}
			result.setValue( theCachedValue );
			break;
		case 1:
			result.setValue( (theCachedValue == null ) ? kNotAvailable : kAvailable );
			break;
			case 2:
			result.setValue( theValidatorConverter.getAllowedValues() );
			break;
		case 3:
			result.setValue( new TranslatingFormatter(this) );
			break;
		default:
			result.setError();
			break;
		}
		return result;
	
	}
	
	public GetResult getNonCachedData( ObjectId objectIdArg )
									throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		if ( ! supportsOid( objectIdArg ) ) {
				if ( M11Debug.Development) {
					M11Debug.log("Sensitivity invalid oid exception");
				}
				throw new InvalidObjectIdException();
		}
	
		
		GetResult result = new GetResult();
		// Without the variable flag the device is never asked; the result is always "H", which is
		// the only allowed value in that mode.
		if (!theVariableFlag) {
			result.setValue("H");
		} else {
			IUsageData usageData = null;
			Object devObj = null;
			
			// Translator exceptions keep their type when they are InvalidValueException or
			// InvalidObjectIdException; anything else becomes CommunicationException.
			try {
				usageData = theDeviceTranslator.queryDevice( kObjectId.toString() );
			} catch (Exception e) {
				if (e instanceof InvalidValueException) {
					throw new InvalidValueException(e);
				} else if(e instanceof InvalidObjectIdException) {
					throw new InvalidObjectIdException(e);
				} else {
					throw new CommunicationException(e);
				}
			}

			/**
			 * a reported value of 0 is treated as the normal sensitivity
			 */
			if(usageData != null && usageData.toString().equals("0")){
				// The substitute is built from 1, the code paired with "H". This runs before the
				// presence and validation checks, so those checks see the substitute rather than
				// the 0 reading.
				usageData = new SensitivityFakeNormal(1L);
				if(M11Debug.Development){
					M11Debug.log("Sensitivity received value 0 from UPS. Converting this to UPS 'Normal' value: " + usageData.toString());
				}
			}
			
			if ((usageData == null) || (!usageData.isDataPresent()) ) {
				if (M11Debug.Development) {
					M11Debug.log("Sensitivity not present " + usageData);
				}
				throw new InvalidValueException();
			}
			// Unlike SelfTestDiagnosticSchedule, no default replaces a failed conversion here; an
			// InvalidValueException from the converter propagates to the caller.
			devObj = theConverter.convertToComponentFormat(usageData);
			if (!theValidator.validateValue(devObj)) {
				if (M11Debug.Development) {
					M11Debug.log("Sensitivity validate failed " + usageData);
				}
				throw new InvalidValueException();
			}
			result.setValue(devObj);
		}
		return result;
	
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject#setData(com.meldevo.m11.arch.ObjectId, java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
	 */
	public DataChange setData( ObjectId objectIdArg, Object valueArg, SetResult potentialExceptionResultArg)
								throws InvalidObjectIdException, CommunicationException, InvalidValueException {

		DataChange change = null;
		
		if ( ! supportsOid( objectIdArg ) ) {
				if ( M11Debug.Development) {
					M11Debug.log("Sensitivity invalid oid exception");
				}
				throw new InvalidObjectIdException();
		}
		
		// Only a non-null String is accepted, and the SetResult must be present because it is
		// marked successful at the end.
		if (null == potentialExceptionResultArg || (null == valueArg)|| !(valueArg instanceof String)) {
			if (M11Debug.Development) {
				M11Debug.log("Sensitivity invalid value exception");
			}
			throw new InvalidValueException();
		}
	
		// writeToDevice takes an Integer, so any other converter output is refused before the
		// write.
		Object devObj = theConverter.convertToDeviceFormat(valueArg);
		if (!(devObj instanceof Integer)) {
			throw new InvalidValueException("convertToDeviceFormat did not return a Integer");
		}
	
		try {
			theDeviceTranslator.writeToDevice( kObjectId.toString(), (Integer )devObj);
		} catch (Exception e) {
			if (e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			}
			if (e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			}
			throw new CommunicationException(e);
		}
	
		/**
		 * log when the device does not yet report the written value
		 */
		if(!isUPSDataCurrent(kObjectId, valueArg)){
			if(M11Debug.Development){
				M11Debug.log("Expected value not yet written to UPS: " + valueArg.toString());
			}
		}
	
		///-----read back value from device, retrying a few times on failure---------
		int maxRetryCount = 3;
		// The isUPSDataCurrent check above only affects logging, and the read-back runs whatever
		// it returns. Up to three reads are tried, with a 50 ms pause after each failure, and the
		// first success ends the loop.
		for (int i = 0; i < maxRetryCount; i++) {
			try {
				updateData();
				break;
			} catch (Exception e) {
				try {
					Thread.sleep(50);
				} catch (Exception e1) {
				}
			}
		}
		// If every read-back failed, theCachedValue still holds the value from before the write
		// (or null), and the SetResult is marked successful regardless.
		change = new DataChange(kObjectId, theCachedValue);
		potentialExceptionResultArg.setSuccessful(true);
		return change;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject#updateData()	 */
	public Vector<DataChange> updateData() throws InvalidValueException, CommunicationException {
	
		GetResult getResult = null;
		// Created up front, so when nothing changed callers get an empty Vector rather than null.
		Vector<DataChange> vector = new Vector<DataChange>();
		
		try {
			getResult = getNonCachedData(kObjectId);
			if (getResult.hasError()) {
				throw new InvalidValueException();
			}
		} catch (InvalidObjectIdException e1) {
			// not expected to occur
		}
		assert getResult != null;
		final String newSensitivity = (String) getResult.getValue();
		
		// The first successful read always counts as a change because the cache starts as null.
		if (null == theCachedValue || !theCachedValue.equals(newSensitivity)) { 
			if (M11Debug.Development) {
				M11Debug.log("New Sensitivity value = " + newSensitivity);
			}
			theCachedValue = newSensitivity;
			vector.addElement(new DataChange(kObjectId, theCachedValue));
		}
	
		return vector;
	
	}

}
