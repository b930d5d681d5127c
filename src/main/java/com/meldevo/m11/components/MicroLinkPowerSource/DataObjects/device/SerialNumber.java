/*
 * Exposes the device serial number as a read-only data object: it can be read from cache and
 * refreshed, but it offers no write. updateData fetches the text through getNonCachedData, which
 * checks it with a StringValidator before it reaches theCachedValue, and getData serves the cached
 * text.
 */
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class SerialNumber extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

    
	private IDeviceTranslator theDeviceTranslator;
	private String theCachedValue;
	private IValidator theValidator;
	
	private static final String kDataObjectName = "SerialNumber";	 
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.SerialNumber.kOid;
	
	public SerialNumber( IDeviceTranslator deviceTranslatorArg ) {
	    
		theDeviceTranslator = deviceTranslatorArg;
		setDataObjectName( kDataObjectName );
		setDynamic(true);

		addSupportedOid( kObjectId );
		// A reading must pass this validator, built from fixed parameters, before it is cached; a
		// reading that fails raises InvalidValueException and the old value stays.
		theValidator = new StringValidator( 1, 
											16, 
											8,
											null );
		
	}

	
	
	public GetResult getData( ObjectId objectIdArg, int fieldArg ) throws InvalidObjectIdException, NotInitializedException {
		 
			if ( ! supportsOid( objectIdArg ) ) {
				DEBUG.Trace("SerialNumber invalid oid exception");
				throw new InvalidObjectIdException();
			}
		 
			GetResult result = new GetResult();
			// There is no case 2 because no list of allowed values exists, so field 2 falls to the
			// default and gives an error result. Field 3 supplies a SimpleFormatter rather than a
			// translating one.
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
			case 3:
				result.setValue( new SimpleFormatter(this) );
				break;
			default:
				result.setError();
				break;
			}
			return result;
		} 
	
		 
	public GetResult getNonCachedData(	ObjectId obidArg)	throws InvalidObjectIdException, CommunicationException, InvalidValueException {
								
	    if (!supportsOid(obidArg)) {
				DEBUG.Trace("SerialNumber invalid oid exception");
				throw new InvalidObjectIdException();
			}
			GetResult result = new GetResult();
			
			IUsageData usageData = null;
			// Translator exceptions keep their type when they are InvalidValueException or
			// InvalidObjectIdException; anything else becomes CommunicationException.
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
			
			// The reading's toString text is the serial number itself, so a null text is treated
			// like an absent reading.
			if ((usageData == null) || (!usageData.isDataPresent()) 
				|| (null == usageData.toString())) {
			    if (M11Debug.Development) {
			        M11Debug.log("SerialNumber not present " + usageData);
			    }
			    throw new InvalidValueException();
			}
			    
			// The same toString text is both validated and returned; no conversion step sits
			// between them.
			if (!theValidator.validateValue(usageData.toString())) {
			    if (M11Debug.Development) {
			        M11Debug.log("SerialNumber validate failed " + usageData);
			    }
			    throw new InvalidValueException();
			}
			result.setValue(usageData.toString());
			return result;
		}	
		
	/**
	 * Returns a one-element Vector when the serial number changed, including the first read, and
	 * null when it is unchanged. A failed read throws before the assignment, so theCachedValue
	 * stays untouched.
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
		
		if (null == theCachedValue || !theCachedValue.equals(newValue)) { 
			theCachedValue = newValue;
			vector = new Vector();
			vector.addElement(new DataChange(kObjectId, theCachedValue));
		} 
		return vector;
	}
	
	
}
