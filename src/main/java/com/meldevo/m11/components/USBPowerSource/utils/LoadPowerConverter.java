/*
 * Converts a raw integer load reading into a percentage of the unit's VA rating, and converts
 * values back to device integers. The rating comes from the digits in the model name read through
 * the device translator. For 3000 VA models, the rating comes instead from a table keyed by output
 * voltage. The exponent is 0, so both scaling steps multiply by 1.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

import java.util.Hashtable;

public class LoadPowerConverter extends BaseConverter implements IConverter {
	private static final Integer theExponent = new Integer(0);
	private ObjectId theModelOid;
	private ObjectId theOutputVoltageOid;
	/**
	 * Keys are voltage strings such as "120" and must match the device's output voltage string
	 * exactly.
	 */
	private Hashtable the3000VARatingTable = new Hashtable();
	private IDeviceTranslator theDeviceTranslator;
	public LoadPowerConverter(IDeviceTranslator DeviceTranslator,ObjectId ModelOid,ObjectId OutputVoltageOid) {
		theModelOid = ModelOid;
		theOutputVoltageOid = OutputVoltageOid;
		theDeviceTranslator = DeviceTranslator;
		
		the3000VARatingTable = new Hashtable();
		the3000VARatingTable.put(new Integer(100).toString(),new Float(2200));
		the3000VARatingTable.put(new Integer(110).toString(),new Float(2400));
		the3000VARatingTable.put(new Integer(120).toString(),new Float(2650));
		the3000VARatingTable.put(new Integer(127).toString(),new Float(2800));	
	}

	public Object convertToComponentFormat( Object obj ) throws InvalidValueException {
		if ( null != obj && obj instanceof Integer ) {
			Double coeff = new Double(Math.pow(10, theExponent.doubleValue()));
			Float load = new Float(((Integer)obj).floatValue() * coeff.floatValue());

			//Convert to % of theUpsRating
			Object theModelName = null;
			Integer theUpsRating = null;
			String theInputVoltage = null;
			try {
				// Any failure from here on, such as a null model name or a non-String voltage, is
				// caught, and the unscaled load is returned.
				theModelName = theDeviceTranslator.queryDevice(theModelOid.toString());
				theUpsRating = new Integer(parseAlphaNumericToNumeric(theModelName.toString()));

				theInputVoltage = (String)theDeviceTranslator.queryDevice(theOutputVoltageOid.toString());
				// A rating of 0, from a model name with no digits, skips the division and returns
				// the raw load.
				if (theUpsRating.intValue() > 0) {
					//3000 VA models use a rating that depends on the output voltage
					if (theUpsRating.intValue() == 3000) {
						// A voltage missing from the table leaves the rating at 3000.
						Float val = (Float)the3000VARatingTable.get(theInputVoltage);
						if (val != null) {
							theUpsRating = new Integer(val.intValue());
						}
					}

					// Example: load 1500, rating 3000 and voltage "120" give 1500 / 2650 * 100 ≈
					// 56.6.
					float tempLoad = (load.floatValue() / theUpsRating.floatValue()) * 100;
					load = new Float(tempLoad);
				}
			} catch (Exception e){
				e.printStackTrace();
			}

			return load;
		}
		else {
			throw new InvalidValueException();
		}
	}
	
	public Object convertToDeviceFormat( Object obj ) throws InvalidValueException {
		if ( null != obj && obj instanceof Float ) {
			// No rating lookup happens here; a Float of 56.6 becomes Integer 57.
			Double coeff = new Double(Math.pow(10, theExponent.doubleValue() * -1.0));
			// The value is scaled first and then rounded to the nearest int.
			return new Integer((int)Math.round(((Float)obj).doubleValue() * coeff.doubleValue()));
		}
		else {
			throw new InvalidValueException();
		}
	}
	/**
	 * Joins every digit and skips other characters, so "SMT1500" yields 1500; null input, no
	 * digits or an int overflow yields 0.
	 */
	public int parseAlphaNumericToNumeric(String theSourceStr) {
		int theResult = 0;
		StringBuffer theTempBuffer = new StringBuffer();

		if (theSourceStr != null) {
			int theSourceLength = theSourceStr.length();
			for (int theIndex = 0; theIndex < theSourceLength; theIndex++) {
				char theChar = theSourceStr.charAt(theIndex);
				if (Character.isDigit(theChar)) {
					theTempBuffer.append(theChar);
				}
			}
			try {
				theResult = (new Integer(theTempBuffer.toString())).intValue();
			} catch (Exception e) {
				// no usable digits; the result stays 0
			}
		}
		return theResult;
	}
}
