/*
 * Exposes the device's automatic battery self-test schedule as a data object that can be read from
 * cache, refreshed from the device and written. One ValueValidatorConverter, built in the
 * constructor, serves as both converter and validator and pairs six text settings with device
 * integers. updateData reads the device through getNonCachedData and stores the result in
 * theCachedValue, which getData serves. setData writes a converted integer, then calls updateData
 * so the cache holds what the device reports afterwards.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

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
import com.meldevo.m11.ds.powersource.configuration.AutomaticBatteryTest;

import java.util.Vector;

public class SelfTestDiagnosticSchedule extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {

	
	/**
	 * Every device read and write for this object goes through this translator.
	 */
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Text form of the last value read back from the device; null until the first successful
	 * updateData, and getData treats null as not initialized.
	 */
	private String theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;
	/**
	 * Same instance as theConverter and theValidator; kept under its own type because getData
	 * needs getAllowedValues from it.
	 */
	private ValueValidatorConverter theValidatorConverter;

	
	private static final String kDataObjectName = "SelfTestDiagnosticSchedule";
	private static final ObjectId kObjectId = AutomaticBatteryTest.kOid;
	
	
	public SelfTestDiagnosticSchedule( IDeviceTranslator deviceTranslatorArg ) {
	    
		theDeviceTranslator = deviceTranslatorArg;
		setDataObjectName( kDataObjectName );
		setDynamic(true);

		// Registers the only ObjectId accepted by getData, getNonCachedData and setData; any other
		// id raises InvalidObjectIdException.
		addSupportedOid( kObjectId );

		// device values, matched by position with the component values below
		Integer[] deviceVal = { 
				1,
				2,
				4,
				8,
				16,
				32
		};
				
		String[] componentVal = {
				"OFF",
				"ON",
				"168",
				"336",
				"ON168",
				"ON336"
				};
		// With the positional pairing, writing "336" sends 8 to the device, and a device reading
		// of 16 comes back as "ON168".
		theValidatorConverter = new ValueValidatorConverter( componentVal, deviceVal);
		theValidator = theValidatorConverter;
		theConverter = theValidatorConverter;
		
	}

	 public GetResult getData( ObjectId objectIdArg, int fieldArg ) throws InvalidObjectIdException, NotInitializedException {
		 
 			if ( ! supportsOid( objectIdArg ) ) {
 				if ( M11Debug.Development) {
 					M11Debug.log("SelfTestDiagnosticSchedule invalid oid exception");
 				}
 				throw new InvalidObjectIdException();
 			}
		 
			GetResult result = new GetResult();
			// Field 0 is the cached value, 1 reports availability, 2 lists the allowed settings
			// and 3 supplies a formatter; any other field number gives a result flagged as an
			// error rather than an exception.
			switch ( fieldArg ) {
			case 0: 
				// Reading the value before any refresh throws instead of returning null; callers
				// can check field 1 first.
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
	
		 
	public GetResult getNonCachedData(
			ObjectId obidArg)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		if (!supportsOid(obidArg)) {
			if (M11Debug.Development) {
				M11Debug.log("SelfTestDiagnosticSchedule invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		
		IUsageData usageData = null;

		// Translator exceptions are rewrapped: InvalidValueException and InvalidObjectIdException
		// keep their type, and anything else becomes CommunicationException.
		try {
			usageData = theDeviceTranslator.queryDevice(  kObjectId.toString() );
		} catch (Exception e) {
			if (e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			} else if (e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			} else {
				throw new CommunicationException(e);
			}
		}
		
		// A missing or empty reading is an error, unlike a reading that only fails conversion
		// below.
		if ((usageData == null) || (!usageData.isDataPresent()) ) {
			if (M11Debug.Development) {
				M11Debug.log("SelfTestDiagnosticSchedule not present " + usageData);
			}
			throw new InvalidValueException();
		}
			
		Object devObj = null;
		// A reading that cannot be converted is replaced by "OFF" instead of failing, so an
		// unrecognised device code reports the schedule as off.
		try {
			devObj = theConverter.convertToComponentFormat(usageData);
		} catch (InvalidValueException e) {
			if (M11Debug.Development) {
				M11Debug.log("SelfTestDiagnosticSchedule convert failed " + usageData.toString() + " set default OFF ");
			}
			devObj = "OFF";
		}
		
		// The converted value, including the "OFF" fallback, must still pass the validator before
		// it is returned.
		if (!theValidator.validateValue(devObj)) {
			if (M11Debug.Development) {
				M11Debug.log("SelfTestDiagnosticSchedule validate failed " + usageData);
			}
			throw new InvalidValueException();
		}
		result.setValue(devObj);
		return result;
	}	
	
	
		
	public DataChange setData(ObjectId objectIdArg, Object valueArg,
			SetResult potentialExceptionResultArg)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {

		DataChange change = null;
		
		if ( ! supportsOid( objectIdArg ) ) {
			if (M11Debug.Development) {
				M11Debug.log("SelfTestDiagnosticSchedule invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}
		
		// Only a non-null String is accepted, and the SetResult must be present because it is
		// marked successful at the end.
		if (null == potentialExceptionResultArg || (null == valueArg) || !(valueArg instanceof String)) {
			if (M11Debug.Development) {
				M11Debug.log("SelfTestDiagnosticSchedule invalid value exception");
			}
			throw new InvalidValueException();
		}
		
		
		// The translator's write takes an Integer, so any other converter output is refused before
		// the device is touched.
		Object data = theConverter.convertToDeviceFormat(valueArg);
		if (!(data instanceof Integer)) {
			throw new InvalidValueException("convertToDeviceFormat did not return a Integer");
		}
		
		try {
			theDeviceTranslator.writeToDevice( kObjectId.toString(), (Integer )data);
		} catch (Exception e) {
			if (e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			}
			if (e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			}
			throw new CommunicationException(e);
		}
	
		///-----read back value from device, retrying a few times on failure---------
		int maxRetryCount = 3;
		// Reads the device back up to three times, pausing 50 ms after each failure, so the cache
		// reflects what the device now holds rather than the requested value. Failures are
		// swallowed: if all three reads fail, the DataChange carries the previous cached value and
		// the result is still marked successful.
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
		change = new DataChange(kObjectId, theCachedValue);
		potentialExceptionResultArg.setSuccessful(true);
		return change;
	}
	
		
	/**
	 * Refreshes the cache from the device. Returns a one-element Vector with the new DataChange
	 * when the value changed, including the first read, and null when it is unchanged.
	 */
	public Vector updateData()
			throws InvalidValueException, CommunicationException {
		
		GetResult getResult = null;
		Vector vector = null;
		
		try {
			getResult = getNonCachedData(kObjectId);
			if (getResult.hasError()) {
				throw new InvalidValueException();
			}
		} catch (InvalidObjectIdException e1) {
			// not expected to occur
		}
		assert getResult != null;
		String newValue = (String)getResult.getValue();
		
		if(M11Debug.Development){
			M11Debug.log(">> " + newValue);
		}
		
		if (null == theCachedValue || !theCachedValue.equals(newValue)) { 
			theCachedValue = newValue;
			vector = new Vector();
			vector.addElement(new DataChange(kObjectId, theCachedValue));
		} 
		return vector;
	}
}
