package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.IM11ConfigConstants;

/**
 * Stores and provides state of whether or not the outlets have been grouped.
 */
public class OutletGroupsConfigured extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject {

    private boolean theIsValueAvailable = false;
    
    private IPermanentStorage thePermanentStorage;
    
    private static final String kFalse = "0";
    private static final String kTrue = "1";
    private static final String kDefaultValue = kFalse;

    private ComponentID theComponentId;
    
    private static final String kDataObjectName = "OutletGroupsConfigured";
    
    private static final ObjectId kObjectId 
            	= com.meldevo.m11.ds.powersource.microlink.OutletGroupsConfigured.kOid;
  
    /**
     * Default constructor
     * 
     * @param oConfig
     *            configuration providing the permanent storage.
     */
    public OutletGroupsConfigured(IConfiguration oConfig) {

        thePermanentStorage = oConfig.getPermanentStorage();
        // The component id is the fixed constant, not the one from the configuration, so this flag
        // is stored under that component regardless of oConfig.
        theComponentId = IM11ConfigConstants.kPicardComponentID;

        // Set the name of the data object.
        setDataObjectName(kDataObjectName);

        // Register the OID supported by this data object.
        addSupportedOid(kObjectId);

    }

    /**
     * Returns the requested attribute.
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @param oIndexArg1
     *            Depending on the object identifier this parameter can be
     *            ignored.
     * @return GetResult object that encapsulates the data get operation's
     *         results.
     * @exception InvalidObjectIdException
     *                is thrown if the object id is not supported by this object
     */
     public synchronized GetResult getData(ObjectId oArg0, int oIndexArg1)
             throws InvalidObjectIdException, NotInitializedException {

        if (!supportsOid(oArg0)) {
            if (M11Debug.Development) { 
            	M11Debug.log("OutletGroupsConfigured invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        switch (oIndexArg1) {
        case 0: // value
            // The value is always read fresh and is never cached, because the single-group check
            // can change whenever outlet groups change.
            try {
            	// returns 1 if there is only one outlet group,
            	// the stored value otherwise.
                oResult = getNonCachedData(kObjectId);
            } catch (Exception e) {
                // no validation
            }
           break;

        case 1: // availability
            oResult.setValue(theIsValueAvailable?kAvailable :kNotAvailable);
            break;

        case 3: // data renderer
            oResult.setValue(new SimpleFormatter(this));
            break;

        default:
            oResult.setError();
        }
        return oResult;
    }

    /**
     * Method returns whether or not the outlets have been grouped. 
     * Reads the value from the permanent storage unless there is only one
     * outlet group and makes it available in the GetResult object.
     * 
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @return GetResult object that encapsulates the data get operation's
     *         results.
     * @exception InvalidObjectIdException
     *                is thrown if the object id is not supported by this object
     */
    public synchronized GetResult getNonCachedData(ObjectId oArg0)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
		// Initialized before the OID check so a missing or invalid stored entry yields "0".
		String oVal = kDefaultValue;

		if (!supportsOid(oArg0)) {
            if (M11Debug.Development) { 
            	M11Debug.log("OutletGroupsConfigured invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        // With exactly one outlet group the flag reads "1" whatever is stored. Storage is
        // consulted only for zero or several groups.
        if (hasOneOutletGroup()) {
            oVal = kTrue;
        }
        else {
            try {
                oVal = (String) thePermanentStorage.readData(theComponentId,
                                                             "OutletGroupsConfigured");
                // Only "0" or "1" pass; any other stored string falls back to "0".
                if (!validateResponse(oVal))
                    oVal = kDefaultValue;
            } catch (StorageEntryException e) {
                // no validation
            }
        }

        oResult.setValue(oVal);

        return oResult;
    }// method

    /**
     * Returns true if there is one outlet group right now
     * 
     * @return true if there is only one outlet group
     */
    private boolean hasOneOutletGroup() {
        
        boolean hasOneOutletGroup = false;
        
        IOutletSystem outletSystem = 
            DataModelRegistry.getDataModel(IOutletSystem.class);
        
        // If the outlet system data model is absent, this is treated as not having one group.
        if (null != outletSystem) {
            hasOneOutletGroup = (outletSystem.getAllOutletGroups().size() == 1);
        }
        return hasOneOutletGroup;
    }
    

    /**
     * Stores the new value in the permanent storage.
     * 
     *
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @param oArg1
     *            The format depends on the object identifier.
     * @param oArg2
     *            Reference to set result object.
     * @return DataChange object to inform of data change.
     * @exception InvalidObjectIdException
     *                is thrown if the object id is not supported by this object
     */
    public synchronized DataChange setData(ObjectId oArg0, Object oArg1,
            SetResult oArg2) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException {

        if (!supportsOid(oArg0)) {
            if (M11Debug.Development) { 
            	M11Debug.log("OutletGroupsConfigured invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }
        // The value must be the string "0" or "1" and the result holder must be non-null;
        // otherwise InvalidValueException is thrown.
        if (null != oArg2 && null != oArg1 && oArg1 instanceof String
                && validateResponse((String) oArg1)) {
        	String oNewValue = (String)oArg1;
            DataChange oDataChg = null;
            try {
                thePermanentStorage.writeData(theComponentId,"OutletGroupsConfigured",
                                              oNewValue);
                // A change is reported on every successful write, even when the same value is
                // written again.
                oDataChg = new DataChange(oArg0, oNewValue);
                theIsValueAvailable = true;
                oArg2.setSuccessful(true);
            } catch (StorageEntryException e) {
            	if (M11Debug.Development) {
            		M11Debug.log("OutletGroupsConfigured Exception: " + e);
            	}
                oArg2.setSuccessful(false);
            }
            return oDataChg;

        } else {
            if (M11Debug.Development) { 
            	M11Debug.log("OutletGroupsConfigured Verification failed");
            }
            throw new InvalidValueException();
        }
    }

    /**
     * Method validates new setting of the OutletGroupsConfigured flag
     * 
     * @param oArg0
     *            Desired value of the flag
     * @return true if the value is "1" or "0", false otherwise
     */
    private boolean validateResponse(String oArg0) {
        // Assumes a non-null argument: setData checks for null before calling, while
        // getNonCachedData passes the stored value straight through.
        return (oArg0.equalsIgnoreCase(kTrue) || oArg0.equalsIgnoreCase(kFalse));
    }
}
