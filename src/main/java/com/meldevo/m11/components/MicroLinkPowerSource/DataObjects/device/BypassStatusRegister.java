/*
 * Tracks a status register read from the device through the translator and reports its changes
 * under the bypass-state object id. The constructor registers only the status-register id, so
 * every accessor rejects any other id. getNonCachedData queries the device and requires an integer
 * reply. updateData calls it, keeps the integer as the cache and emits a change when the value
 * differs. getData exposes only whether a value is available, which stays "not available" until
 * updateData has stored a reading.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BypassStatusRegister extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {
    private static final Logger theLogger = LogManager
            .getLogger(BypassStatusRegister.class);
    /**
     * Set once in the constructor and used for every device query.
     */
    private IDeviceTranslator theDeviceTranslator = null;
    /**
     * Null until the first successful updateData; both getData index 1 and the change check in
     * updateData depend on this null.
     */
    private Integer theCachedValue = null; 

    private static final String kDataObjectName = "BypassStatusRegister";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
    /**
     * Changes are published under this id rather than under kObjectId, so listeners see them as
     * bypass-state updates although the register read is the status register.
     */
    private static final ObjectId kBypassStateId = BypassState.kOid;          

    public BypassStatusRegister(IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;

        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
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
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }                

        GetResult result = new GetResult();

        // Index 0 yields an error result instead of the cached integer, and so does every index
        // other than 1.
        switch (index) {
            case 0:
                result.setError();
                break;            
            case 1:
                // Reports available by default and downgrades to not available while nothing has
                // been cached.
                result.setValue(kAvailable);
                if (theCachedValue == null) {
                	result.setValue(kNotAvailable);
                }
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
            // The device is addressed by the string form of the status-register id.
            object = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch(Exception e) {
            // Rewraps the failure so callers keep the InvalidValue and InvalidObjectId categories;
            // any other exception becomes CommunicationException.
            if (e instanceof InvalidValueException) {
                throw new InvalidValueException(e);
            }
            else if (e instanceof InvalidObjectIdException) {
                throw new InvalidObjectIdException(e);
            }
            throw new CommunicationException(e);
        }
        // A missing reply, a reply with no data, or data that cannot be read as an integer each
        // end in InvalidValueException, so a returned result always carries an Integer.
        if ((object != null) && (object.isDataPresent())) {
            if (object.toInteger() != null) {
                result.setValue(object.toInteger());
            }
            else {
                if (M11Debug.Development) {
                    M11Debug.log(kDataObjectName + " validate failed " + object);
                }
                throw new InvalidValueException();
            }
        }
        else {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " not present " + object);
            }
            throw new InvalidValueException();
        }
        return result;
    }

    /**
     * Queries the controller for the most recent value of the data object.
     * The new value is directly stored as the current value of the data
     * object.
     * @throws InvalidValueException
     * @throws CommunicationException
     * @returns a Vector of DataChanged objects (or null).
     */
    @Override
    public Vector updateData() throws InvalidValueException,
    CommunicationException {
		Vector changes = null;
		Integer newValue = null;
		try {
			// A non-Integer value raises ClassCastException, which becomes InvalidValueException;
			// an unsupported id becomes CommunicationException.
			newValue = (Integer) getNonCachedData(kObjectId).getValue();
		} catch (InvalidObjectIdException ExToCatch) {
			throw new CommunicationException(ExToCatch.getMessage(), ExToCatch);
		} catch (ClassCastException ExToCatch) {
			throw new InvalidValueException(ExToCatch.getMessage(), ExToCatch);
		}
		// Example: with 5 cached, a new reading of 5 returns null, while a reading of 7 is logged
		// as 0x7, cached and returned as one change. The first reading always counts as a change.
		if (theCachedValue == null || ((!newValue.equals(theCachedValue)))) {
			theLogger.warn("0x"+Integer.toHexString(newValue));
			theCachedValue = newValue;
			changes = new Vector();
			changes.addElement(new DataChange(kBypassStateId,theCachedValue));
		}
		// Null rather than an empty Vector signals that nothing changed.
		return changes;
	}

}
