/*
 * Keeps the shutdown delay, in seconds, as a string read from the device, and writes new delays to
 * the OS shutdown data model. updateData polls the device through getNonCachedData and stores the
 * reply in theCachedValue, returning a DataChange only when the value differs. getData serves that
 * cached copy and never contacts the device. setData writes the delay to the data model, then
 * re-reads the device through updateData so the cache and the returned change follow the device.
 * ShutdownUPSOnBattery and TurnOff read this same object id as their delay.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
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
import com.meldevo.m11.components.MicroLinkPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * ShutdownDelay represents the data object for the delay until shutdown occurs.
 * 
 */

public class ShutdownDelay extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {
	
	/**
    * The Logger for this class.
    */
    private static final Logger theLogger = Logger.getLogger(ShutdownDelay.class);
	
    /**
     * MicroLink Translator used for communicating with the device.
     */
    private IDeviceTranslator theDeviceTranslator;

    /**
     * Independent PowerSource used for communicating with the device.
     */
    private IndependentPowerSource thePowerSource;
    
    /**
     * Cached value for the data.
     */
    private String theCachedValue;

    /**
     * Name for the dataobject.
     */
    private static final String kDataObjectName = "ShutdownDelay";

    /**
     * ObjectId for this data object.
     */    
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;

    /**
     * Creates the data object for the given translator and power source.
     */
    public ShutdownDelay(IDeviceTranslator theDeviceTranslator, IndependentPowerSource thePowerSource) {
        this.theDeviceTranslator = theDeviceTranslator;
        this.thePowerSource = thePowerSource;

        setDataObjectName(kDataObjectName);
        setDynamic(true);
        // Only kObjectId is registered, so supportsOid rejects every other id in getData,
        // getNonCachedData and setData.
        addSupportedOid(kObjectId);
    }

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject#getData(ObjectId, int)
     */
    public GetResult getData(ObjectId oid, int aspect) throws InvalidObjectIdException,
            NotInitializedException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log("ShutdownDelay invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult theResult = new GetResult();

        // Aspect 0 returns the cached value, 1 availability and 3 a display formatter; aspect 2
        // and any other number return an error result instead of throwing.
        switch (aspect) {
        case 0: { // Value
            // theCachedValue stays null until updateData first succeeds, so reading the value
            // before the first poll throws NotInitializedException rather than returning null.
            if (null == theCachedValue) {
                throw new NotInitializedException();
            }
            theResult.setValue(theCachedValue);
            break;
        }
        case 1: { // Availability
            // Availability follows the same cache: kNotAvailable before the first successful poll,
            // kAvailable after it.
            theResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;
        }
        case 2: { // AllowedValues
            M11Debug.log("!!!!!!!!!!!!Tried to get allowed values from ShutdownDelay!!!!!!!!");
	        theResult.setError();
            break;
        }
        case 3: { // DisplayFormat
        	theResult.setValue(new NumberFormatter(this));
        	break;
        }
        default: {
            theResult.setError();
            break;
        }
        }

        return theResult;
    }

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject#getNonCachedData(ObjectId)
     */
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException,
                                             CommunicationException,
                                             InvalidValueException {

        if (!supportsOid(oid)) {
           if (M11Debug.Development) {
               M11Debug.log("ShutdownDelay invalid oid exception");
           }
           throw new InvalidObjectIdException();
        }

        GetResult theReturn = new GetResult();
        String newValue = null;

        try {
            // The device is addressed by the string form of the object id; a null reply or one
            // marked not present becomes InvalidValueException.
            IUsageData rd = theDeviceTranslator.queryDevice(kObjectId.toString());
            if (rd == null || !rd.isDataPresent()) {
                if (M11Debug.Critical) {
                    M11Debug.log("ShutdownDelay not present ");
                }
            	// This is thrown inside the try, so the catch below logs it and rethrows it
            	// wrapped in a new InvalidValueException.
            	throw new InvalidValueException();
            }
            // Only a long reply is accepted; for example a reply of 120 becomes the string "120".
            // Any other type leaves newValue null, and the result comes back with a null value and
            // no error flag, which updateData then turns into InvalidValueException.
            if (rd.toLong() != null) {
                newValue = rd.toLong().toString();
                if (M11Debug.Development) {
                    M11Debug.log("ShutdownDelay received " + rd.toString());
                }
            } else {
                if (M11Debug.Development) {
                    M11Debug.log("ShutdownDelay invalid data type " +rd.toString());
                }
            }
        } catch (Exception e) {
        	
        	if(M11Debug.Development) {
        		M11Debug.log(e);
        	}
        	// Exception types are kept apart so callers can tell a bad value from an unknown id;
        	// anything else, including runtime exceptions from the translator, is reported as
        	// CommunicationException.
        	if (e instanceof InvalidValueException) {
        		throw new InvalidValueException(e);
        	}
        	if (e instanceof InvalidObjectIdException) {
        		throw new InvalidObjectIdException(e);
        	}
            throw new CommunicationException(e);
        }

        theReturn.setValue(newValue);

        return theReturn;
    }

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject#setData(ObjectId, Object, SetResult)
     */
    public DataChange setData(ObjectId oid, Object value, SetResult result)
            	throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log("ShutdownDelay invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }
        
        // The delay must arrive as a String, and a SetResult must be supplied; null or any other
        // type is refused before anything is written.
        if (null == result || null == value || !(value instanceof String)) {
            if (M11Debug.Development) {
                M11Debug.log("ShutdownDelay invalid value exception");
            }
            throw new InvalidValueException();
        }

        DataChange theReturn = null;

        try {
        	if (oid.equals(kObjectId)) {
        		// The new delay goes to the OS shutdown data model taken from the registry, not to
        		// the device through the translator.
        		IOSShutdown theOSShutdown = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
        		// parseInt accepts only a plain decimal integer; a string such as "2m" throws
        		// NumberFormatException, which the catch below reports as CommunicationException
        		// because it is neither of the two rethrown types.
        		int seconds = Integer.parseInt(value.toString());
        		theLogger.warn("Setting new Shutdown Delay (via PCBE Console - Configuration Profile): " + seconds);                    		
        		theOSShutdown.setOSShutdownDuration(seconds);
        		theLogger.warn("Setting new Shutdown Delay (via PCBE Console - Configuration Profile): Success");                    		
        	}
        } catch (Exception e) {
        	if (e instanceof InvalidObjectIdException) {
        		throw new InvalidObjectIdException(e);
        	}
        	if (e instanceof InvalidValueException) {
        		throw new InvalidValueException(e);
        	}
        	throw new CommunicationException(e);
        }

        // After the write, the device value is re-read up to three times, 50 ms apart, stopping at
        // the first success. Failures are swallowed here, so if all three reads fail the returned
        // change carries whatever was cached before this call, which may be null.
        final int kAttempts = 3;
        for (int attempt = 0; attempt < kAttempts; attempt++) {
        	try {
            	updateData();
            	break;
        	} catch (Exception e) {
        		try {
        			Thread.sleep(50);
        		} catch (Exception ignored) {}
        	}
        }

        theReturn = new DataChange(kObjectId, theCachedValue);
        // Success is reported once the data model write has gone through, whatever the outcome of
        // the re-read.
        result.setSuccessful(true);
        return theReturn;
    }

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject#updateData()
     */
    public Vector updateData() throws InvalidValueException, CommunicationException {

        GetResult result = null;
        Vector theResult = null;

        try {
            // This is the only place the cache is refreshed from the device.
            result = getNonCachedData(kObjectId);
            if (result.hasError()) {
            	throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException ignored) {
            // we already set the ObjectId so we should never hit an
            // InvalidObjectIdException here
        }

        // A null value here means the device reply was not a long; see getNonCachedData.
        String newValue = (String) result.getValue();
        if (null == newValue) {
            throw new InvalidValueException();
        }

        // A change is reported on the first successful poll and whenever the value differs from
        // the cache. For example, with "60" cached and "90" read, the cache becomes "90" and one
        // DataChange is returned; a second poll reading "90" returns null, so callers must treat a
        // null vector as no change.
        if (null == theCachedValue || !theCachedValue.equals(newValue)) {
            theCachedValue = newValue;
            // A device response that is not a long was rejected above, so newValue is not null here.
            theLogger.warn(theCachedValue.toString());
            theResult = new Vector();
            theResult.addElement(new DataChange(kObjectId, theCachedValue));
        }
        
        return theResult;
    }
}
