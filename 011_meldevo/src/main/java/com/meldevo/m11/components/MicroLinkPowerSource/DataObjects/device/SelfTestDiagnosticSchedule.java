/*
 * Exposes the device's automatic battery test setting as a data object that can be read, written
 * and refreshed. A ValueValidatorConverter built in the constructor translates between display
 * strings and device integer codes. updateData reads the device through getNonCachedData and
 * stores the resulting string in theCachedValue, and getData then answers from that cache without
 * touching the device. setData converts a display string to its code, writes it, and then retries
 * updateData up to three times so the cache holds the read-back value. Until a refresh has
 * succeeded once, getData property 0 throws NotInitializedException.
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

public class SelfTestDiagnosticSchedule extends BaseDataObject implements
        IReadableDataObject, IUpdatableDataObject, IWritableDataObject {

    private static final String kDataObjectName = "SelfTestDiagnosticSchedule";
    private static final ObjectId kObjectId = AutomaticBatteryTest.kOid;

    private IDeviceTranslator theDeviceTranslator;
    /**
     * Null until the first successful updateData. While null, property 0 throws and property 1
     * reports kNotAvailable. Only updateData assigns it.
     */
    private String theCachedValue;
    private IValidator theValidator;
    private IConverter theConverter;
    /**
     * One instance serves as both theValidator and theConverter, so the allowed set and the
     * conversion tables can never drift apart.
     */
    private ValueValidatorConverter theValidatorConverter;

    public SelfTestDiagnosticSchedule(IDeviceTranslator deviceTranslator) {
        theDeviceTranslator = deviceTranslator;
        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
        // Each device code sits at the same index as its display string in displayValues below, so
        // the two arrays must keep equal length and matching order. For example, code 4 is at
        // index 2, beside "168".
        Integer[] allowedValues = { 
                new Integer(1), 
                new Integer(2),
                new Integer(4),
                new Integer(8),
                new Integer(16),
                new Integer(32)
        };
        String[] displayValues = { 
                "OFF", 
                "ON",
                "168",
                "336",
                "ON168",
                "ON336"
        };
        theValidatorConverter = new ValueValidatorConverter(displayValues, allowedValues);
        theValidator = theValidatorConverter;
        theConverter = theValidatorConverter;
    }

    /**
     * Selects a facet of the setting by property: 0 is the cached value, 1 is availability, 2 is
     * the allowed values and 3 is a formatter. Any other number marks the result as an error
     * instead of throwing.
     */
    public GetResult getData(ObjectId oid, int property) throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult retVal = new GetResult();

        switch (property) {
        case 0:
            // Throws here rather than returning an empty result, so callers must refresh before
            // reading.
            if (null == theCachedValue) {
                throw new NotInitializedException();
            }
            retVal.setValue(theCachedValue);
            break;

        case 1:
            retVal.setValue(theCachedValue == null ? kNotAvailable
                    : kAvailable);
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

    /**
     * Always queries the device and never reads or changes theCachedValue. updateData is what
     * copies this result into the cache.
     */
    public GetResult getNonCachedData(ObjectId oid)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult retVal = new GetResult();
        IUsageData usageData = null;

		try {
            usageData = theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch (Exception e) {
            // Rewraps translator failures by kind. InvalidValueException and
            // InvalidObjectIdException keep their type, and every other exception becomes a
            // CommunicationException.
            if (e instanceof InvalidValueException) {
            	throw new InvalidValueException(e);
            }
            if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            }
        	throw new CommunicationException(e);
		} 

		Object convertedValue = null;
        if (usageData != null && usageData.isDataPresent()) {
	    	try {
	    		convertedValue = theConverter.convertToComponentFormat(usageData);
	    	} catch (InvalidValueException e) {
				if (M11Debug.Development) {
					M11Debug.log(kDataObjectName + " convert failed " +
													usageData.toString() + " set default OFF ");				
				}
	    		// A conversion failure does not fail the read. The value falls back to "OFF",
	    		// which is in the display list and so passes the validation below.
	    		convertedValue = "OFF";
	    	}
	    	
	        // Validation still runs on the converted value, so a converter result outside the
	        // display list is rejected here.
	        if (theValidator.validateValue(convertedValue)) {
	        	retVal.setValue(convertedValue);
	        	return retVal;
			}
			else {
				if (M11Debug.Development) {
					M11Debug.log(kDataObjectName + " validate failed " + usageData);
				}
				throw new InvalidValueException();
			}
		}
		else {
			if (M11Debug .Development) {
				M11Debug.log(kDataObjectName + " not present " + usageData);
			}
			// A null query result, or one with no data present, is treated as an invalid value
			// rather than a communication failure.
			throw new InvalidValueException();
		}
	}

	public DataChange setData(ObjectId oid, Object value, SetResult setResult)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {

		DataChange dataChange = null;

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

		// Only a String display value is accepted, and setResult must be present because success
		// is reported through it.
		if (null == setResult || null == value || !(value instanceof String)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid value exception");
            }
            throw new InvalidValueException();
		}
		
		// Whatever the converter returns must be an Integer, because writeToDevice receives it
		// cast to Integer.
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

		// Up to three refresh attempts, with a 50 ms sleep after each failed attempt. Failures are
		// swallowed here. If all three fail, theCachedValue keeps its earlier value and the method
		// still reports success.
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

		// Carries the value read back by the refresh if one succeeded, otherwise the earlier
		// cached value, which may still be null.
		dataChange = new DataChange(kObjectId, theCachedValue);
		setResult.setSuccessful(true);
		return dataChange;
    }

    /**
     * Returns null when the device value equals the cache, or a one-element Vector holding the
     * change when it differs or the cache was empty. InvalidValueException and
     * CommunicationException propagate to the caller, which setData relies on to trigger its
     * retry.
     */
    public Vector updateData() throws InvalidValueException, CommunicationException {
    	GetResult getResult = null;
    	Vector dataChange = null;
    	
    	// Only InvalidObjectIdException is caught and dropped here; every other failure leaves the
    	// method.
    	try {
    		getResult = getNonCachedData(kObjectId);
    		if (getResult.hasError()) {
    			throw new InvalidValueException();
    		}
    	} catch (InvalidObjectIdException e) {
    	}

    	String newName = (String)getResult.getValue();
    	if(M11Debug.Development )
    		M11Debug.log(">> "+newName);
    	// The cache is replaced and a change reported on the first read, and afterwards only when
    	// the string differs. For example, a cache of "ON" and a read of "ON" yields null.
    	if (null == theCachedValue || !theCachedValue.equals(newName)) {
    		theCachedValue = newName;
    		dataChange = new Vector();
    		dataChange.addElement(new DataChange(kObjectId, theCachedValue));
    	}
    	
    	return dataChange;
    }
}
