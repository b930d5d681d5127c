/*
 * Exposes the audible-alarm setting as the string "0" (enabled) or "N" (disabled), backed by bits
 * 0x1 and 0x2 of the device register named by the AlarmDelay id. getNonCachedData reads that
 * register and maps its bits to a string. setData checks the string, lets convertToMicroLink
 * re-read the register, set one bit and clear the other, writes the result, then reruns
 * updateData. updateData caches the string and reports differences, and getData serves the cache,
 * its availability, the allowed strings and a formatter.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.CompositeAudibleAlarmFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompositeAudibleAlarm extends BaseDataObject implements IReadableDataObject, IWritableDataObject, IUpdatableDataObject {
    private static final Logger theLogger = LogManager.getLogger(CompositeAudibleAlarm.class);

    /**
     * Used for the register read, the second read in convertToMicroLink and the write.
     */
    private IDeviceTranslator theDeviceTranslator;
    /**
     * Holds "0" or "N" once updateData succeeds; null until then.
     */
    private String theCachedValue = null;
    private String theCachedBatteryValue = null;
    /**
     * Fixed list of the two accepted strings, filled in the constructor and returned by getData
     * index 2.
     */
    private Vector<String> theMicrolinkValues = new Vector<String>(2);

    private static final String kDataObjectName = "CompositeAudibleAlarm";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.CompositeAudibleAlarm.kOid;
    /**
     * The register that actually holds the alarm bits; queries, writes and published changes all
     * use this id.
     */
    private static final ObjectId kAlarmDelayId = AlarmDelay.kOid;

    // Bitmasks
    private static final int kEnabledBitmask = 0x0001;
    private static final int kDisabledBitmask = 0x0002;
    private static final int kStandardMenuBitmask = 0x0004;
    private static final int kAdvancedMenuBitmask = 0x0008;

    // Shortship values
    private static final String kEnabledM11Value = "0";
    /**
     * convertToMicroLink accepts only these two exact strings and rejects anything else.
     */
    private static final String kDisabledM11Value = "N";

    /**
     * Public constructor for the "Microlink" version of this class.
     * @param theDeviceTranslator - device translator to be used.
     */
    public CompositeAudibleAlarm(IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;

        setDataObjectName(kDataObjectName);
        setDynamic(true);  // not persistent
        addSupportedOid(kObjectId);
        theMicrolinkValues.add(kEnabledM11Value);
        theMicrolinkValues.add(kDisabledM11Value);
        // Registered second, so every accessor accepts the AlarmDelay id as well as kObjectId.
        addSupportedOid(kAlarmDelayId);
    }

    /**
     * Attempts to return a locally cached data value.
     * @param oid - ObjectId of the cached data
     * @param index - index within the cached data to return
     */
    @Override
    public GetResult getData(ObjectId oid, int index)
            throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception for " );
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (index) {
            case 0:
                // Index 0 throws until the first successful updateData has filled the cache.
                if (null == theCachedValue) {
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            case 1:
                Object state = null == theCachedValue ? kNotAvailable
                        : kAvailable;
                result.setValue(state);
                break;

            case 2:
                result.setValue(theMicrolinkValues);
                break;

            case 3:
                // A new formatter is built on each call, bound to this object and the
                // LowBatteryTemplate name.
                result.setValue(new CompositeAudibleAlarmFormatter(this, "LowBatteryTemplate"));
                break;

            default:
                result.setError();
                break;
        }

        return result;
    }

    /**
     * Attempts to obtain a data value by querying the controller.
     * @param oid - ObjectId of the data
     */
    @Override
    public GetResult getNonCachedData(ObjectId oid)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {

    	if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        IUsageData object = null;
        try {
        	// Reads the AlarmDelay register whichever supported id was passed in.
        	object = theDeviceTranslator.queryDevice(kAlarmDelayId.toString());
        } catch(Exception e) {
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e.getMessage(), e);
            }
            else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e.getMessage(), e);
            }
            throw new CommunicationException(e.getMessage(), e);
        }

        if ((object != null) && (object.isDataPresent())) {
			// Bit 0x1 wins when both bits are set. Example: 0x000B has 0x1 and gives "0"; 0x000A
			// lacks it but has 0x2 and gives "N"; 0x0004 has neither and raises
			// InvalidValueException.
			if ((object.toInteger() & kEnabledBitmask) == kEnabledBitmask) {
				result.setValue(kEnabledM11Value);
			} else if ((object.toInteger() & kDisabledBitmask) == kDisabledBitmask) {
				result.setValue( kDisabledM11Value);
			} else {
				if (M11Debug.Development) {
					M11Debug.log(kDataObjectName + " validate failed " + object);
				}
				throw new InvalidValueException();
			}
		} else {
			if (M11Debug.Development) {
				M11Debug.log(kDataObjectName + " not present " + object);
			}
			throw new InvalidValueException();
		}
		return result;
	}

    /**
     * Attempts to write out the new value for this object.
     * @param oid - ObjectId of the data to write
     * @param value - the new value for this object
     * @param result - generate by the resource to write exception information to
     * @throws InvalidObjectIdException
     * @throws CommunicationException
     * @throws InvalidValueException
     */
    @Override
    public DataChange setData(ObjectId oid, Object value, SetResult result)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {

        DataChange change = null;
     
        // Check inputs for validity and then set value.
        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        // Only a non-null String with a result holder gets past here; the string's content is
        // checked later in convertToMicroLink.
        if ((null == result) || (null == value) ||
               (!(value instanceof String))) { 
           if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid value exception");
            }
            throw new InvalidValueException();
        }
           
        //        Value is in proper format.  Convert it to MicroLink format and write it.
        Object deviceValue = convertToMicroLink(value);

        if (!(deviceValue instanceof Integer)) {
          throw new InvalidValueException("convertToDeviceFormat did not return a Integer");
        }

        try {
           // Write failures are rewrapped like the read failures: id and value errors keep their
           // type, and everything else becomes CommunicationException.
           theDeviceTranslator.writeToDevice(kAlarmDelayId.toString(), (Integer)deviceValue);
        }
        catch (Exception ExToCatch) {
          if (ExToCatch instanceof InvalidObjectIdException) {
              throw new InvalidObjectIdException(ExToCatch);
          }
          else if (ExToCatch instanceof InvalidValueException) {
              throw new InvalidValueException(ExToCatch);
          }
          throw new CommunicationException(ExToCatch);
        }

        // The outcome of this check only drives a debug log; it never stops the method.
        if (!isUPSDataCurrent(kObjectId, value) && M11Debug.Development) {
            M11Debug.log("Expected value not yet written to UPS: " + value.toString());
        }

        // Makes up to three updateData attempts, sleeping 50 ms after each failure. Failures are
        // swallowed, so if all three fail the returned change carries whatever was cached before,
        // possibly null.
        int tries = 0;
        while (tries < 3) {
            try {
                updateData();
                break;
            }
            catch (Exception ExToCatch) {
                try {
                    Thread.sleep(50L);
                }
                catch (Exception ExToCatchAsWell) {
                }
            }
            tries ++;
        }
        // The change is reported under the AlarmDelay id with the cached string, and the result is
        // marked successful whether or not a refresh succeeded.
        change = new DataChange(kAlarmDelayId, theCachedValue);
        result.setSuccessful(true);
        return change;
    }

    /**
     * Method to convert a String value into an Integer, suitable for storing on
     * the controller.
     * @param value - the new value for this object
     * @return Interger value representing the value to store
     * @throws InvalidValueException
     */
    private Object convertToMicroLink(Object value) throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        Integer enableThisMask = kEnabledBitmask;
        Integer disableThisMask = kDisabledBitmask;
        // XOR with 0xFFFF clears one bit of a 16-bit mask: this line gives 0xFFFE and the next
        // gives 0xFFFD. Both masks also clear every bit above bit 15.
        Integer disableAllMask = kEnabledBitmask ^ 0x0FFFF;
        Integer enableAllMask = kDisabledBitmask ^ 0x0FFFF;
        IUsageData turboObject = null;

        Object output = null;

        if (value != null && value instanceof String) {
            try {
                turboObject = theDeviceTranslator.queryDevice(kAlarmDelayId.toString());
            } catch(Exception e) {
                if (e instanceof InvalidValueException) {
                    throw new InvalidValueException(e.getMessage(), e);
                }
                else if (e instanceof InvalidObjectIdException) {
                    throw new InvalidObjectIdException(e.getMessage(), e);
                }
                throw new CommunicationException(e.getMessage(), e);
            }

            String strValue = (String) value;

            // Enabling sets 0x1 and clears 0x2. Example: a register of 0x000A becomes (0x000A |
            // 0x1) & 0xFFFD = 0x0009.
            if (strValue.equals(kEnabledM11Value)) {
                output = Integer.valueOf(
                    (turboObject.toInteger() | enableThisMask) & enableAllMask);
            }
            else if (strValue.equals(kDisabledM11Value)) {
                // Disabling sets 0x2 and clears 0x1. Example: 0x0009 becomes (0x0009 | 0x2) &
                // 0xFFFE = 0x000A.
                output = Integer.valueOf(
                    (turboObject.toInteger() | disableThisMask) & disableAllMask);
            }
            else {
                if (M11Debug.Development) {
                    M11Debug.log(kDataObjectName + " validate audible alarm failed " + value);
                }
                throw new InvalidValueException();
            }
        }
        else {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " not present " + value);
            }
            throw new InvalidValueException();
        }
        return output;
    }

    /**
     * Queries the controller for the most recent value of the data object.
     * The new value is directly stored as the current value of the data
     * object.
     * @throws InvalidValueException
     * @throws CommunicationException
     * @returns a Vector of DataChanged objects (or null)
     */
    @Override
    public Vector updateData() throws InvalidValueException, CommunicationException
    {
        GetResult getResult = null;
        String newValue = null;
        Vector changes = null;

        try {
            // Value and communication failures from the read propagate to the caller, while an
            // InvalidObjectIdException is caught and ignored below.
            getResult = getNonCachedData(kAlarmDelayId);
            if (getResult.hasError()) {
                throw new InvalidValueException();
            }
        } catch (InvalidObjectIdException ez) {
        }

        assert (getResult != null);
        newValue = (String) getResult.getValue();

        // Only when the string differs from the cache, or the cache is empty, is it logged at warn
        // level, cached and returned as one change; otherwise null is returned.
        if ((null == theCachedValue) || !((theCachedValue).equals(newValue))) {
            theLogger.warn(newValue);
            theCachedValue = newValue;
            changes = new Vector();
            changes.addElement(new DataChange(kAlarmDelayId, theCachedValue));
        }

        return changes;
    }
}
