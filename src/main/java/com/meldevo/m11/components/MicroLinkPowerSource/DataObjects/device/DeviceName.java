package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidator;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.DeviceID;

import java.util.Vector;

/**
 * Device name that is read from the data model's UPS system and written through the device
 * translator.
 */
public class DeviceName extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject {
    private IDeviceTranslator theDeviceTranslator;
    private String theCachedValue;
    private IValidator theValidator;

    private static final String kDataObjectName = "DeviceName";
    private static final ObjectId kObjectId = DeviceID.kOid;

    public DeviceName(IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;

        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
        // Accepts names from 1 to 16 characters long.
        theValidator = new StringValidator(1, 16, 0, null);
    }

    /**
     * Attempts to return a locally cached data value.
     * @param oid - ObjectId of the cached data
     * @param index - index within the cached data to return
     */
    @Override
    public GetResult getData(ObjectId oid, int index) throws
        InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (index) {
            case 0:
                if (theCachedValue == null) {
                    throw new NotInitializedException();
                }
                result.setValue(theCachedValue);
                break;

            case 1:
                Object state = theCachedValue == null ? kNotAvailable : kAvailable;
                result.setValue(state);
                break;

            // There is no index 2; it falls to the error result like any other unknown index.
            case 3:
                result.setValue(new SimpleFormatter(this));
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
    public GetResult getNonCachedData(ObjectId oid) throws
        CommunicationException, InvalidObjectIdException, InvalidValueException  {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        
        // Get the value from the data model.
    	IUPSSystem system=DataModelRegistry.getDataModel(IUPSSystem.class);
    	
        // Without a registered UPS system the result carries no value, and updateData then stores
        // null.
        if (system != null) {
        	String name=system.getName();
        	if (!theValidator.validateValue(name)) {
        		if (M11Debug.Development) {
        			M11Debug.log(kDataObjectName + " validate failed " + name);
        		}
        		throw new InvalidValueException();
        	}
        	result.setValue(name);
        }
        return result;
    }

    /**
     * Attempts to write out the new value for this object.
     * @param oid - ObjectId of the data to write
     * @param value - the new value for this object
     * @param result - generate by the resource to write exception information to
     * @return a data change indicating the new data value (or null on failure)
     */
    @Override
    public DataChange setData(ObjectId oid, Object value, SetResult result)
        throws InvalidObjectIdException, CommunicationException,
        InvalidValueException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }
        // A null result or a value that is not a String is rejected, but a failed write only marks
        // the result unsuccessful and returns null.
        if ((result != null) && (value instanceof String) && theValidator.validateValue((String) value)) {
        	DataChange change=null;
			try {
				theDeviceTranslator.writeToDevice(
						kObjectId.toString(), value);
			
				if (!isUPSDataCurrent(kObjectId, value) && M11Debug.Development) {
					M11Debug.log("Expected value not yet written to UPS: " + value.toString());
				}
				int tries = 0;
				boolean ERROR = true;
				// Refreshes up to three times, 50 ms apart; even if every attempt fails, the
				// cached value is returned and the write counts as successful.
				while (ERROR && tries < 3) {
					try {
						updateData();
						ERROR = false;
					} catch (Exception e) {
						try {Thread.sleep(50L);} catch (Exception ex) {}
						ERROR = true;
						tries++;
					}

				}
				change = new DataChange(kObjectId, theCachedValue);
				result.setSuccessful(true);
				return change;
			} catch (Exception e) {
				result.setSuccessful(false);
			}
			return change;
		}
		else {
			throw new InvalidValueException();
		}		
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
    public Vector updateData() throws InvalidValueException,
        CommunicationException {

        Vector changes = null;
        String newValue = null;

        try {
            // The name comes from the data model, not the device, so a write shows up here only
            // after the model has picked it up.
            newValue = (String) getNonCachedData(kObjectId).getValue();
        }
        catch (InvalidObjectIdException ExToCatch) {
            throw new CommunicationException(ExToCatch.getMessage(), ExToCatch);
        }
        catch (ClassCastException ExToCatch) {
            throw new InvalidValueException(ExToCatch.getMessage(), ExToCatch);
        }


        // Comparison runs on the cached side, so a null newValue counts as a change and clears the
        // cache.
        if (  (theCachedValue == null) || !(theCachedValue.equals(newValue)) ) {
             if (M11Debug.Development) {
               M11Debug.log(">>"+newValue);
             }
             theCachedValue = newValue;
             changes = new Vector();
             changes.addElement(new DataChange(kObjectId,
                         theCachedValue));
        }
        return changes;
    }

}
