package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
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
import com.meldevo.m11.debug.DEBUG;

/**
 * Data object to store user entered notes.
 */

public class Notes extends BaseDataObject implements IReadableDataObject, IWritableDataObject  {

    private IPermanentStorage thePermanentStorage;

    private String theCachedValue;

    private static final String kConfigurationKey = "Notes";

    private ComponentID theComponentId;

    private static final String kDefaultValue = "";

    private static final String kDataObjectName = "Notes";

    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.Notes.kOid;

    /**
     * Default constructor
     * 
     * @param oConfig
     *            configuration providing the permanent storage and the
     *            component id.
     */
    public Notes(IConfiguration oConfig) {

        thePermanentStorage = oConfig.getPermanentStorage();
        theComponentId = oConfig.getComponentId();

        // Set the name of the data object.
        setDataObjectName(kDataObjectName);

        // Register the OID supported by this data object.
        addSupportedOid(kObjectId);

    }

    /**
     * Returns the requested attribute. The value attribute is the minimum
     * reboot duration, the sum of the maximum total off delay of the target
     * outlets and the OS shutdown delay.
     * 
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
     * @exception NotInitializedException
     */
    public synchronized GetResult getData(ObjectId oArg0, int oIndexArg1)
            throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(oArg0)) {
            DEBUG.Trace("Notes invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();

        // Index 0 is the value, 1 is availability and 3 is the renderer. Index 2 and any other
        // index fall through to an error result.
        switch (oIndexArg1) {
        case 0: // value
            IOutletSystem outletSystem = 
            		DataModelRegistry.getDataModel(IOutletSystem.class);
            assert (outletSystem != null);

            IOSShutdown osShutdown = 
            		DataModelRegistry.getDataModel(IOSShutdown.class);
            assert (osShutdown != null);

            int minutes = 0;
            try {
                // The value is the largest total off delay among the target outlets plus the OS
                // shutdown delay. For example, delays of 3 and 2 minutes give
                // "min_reboot_duration:5".
                minutes = outletSystem.getMaxTotalOffDelay(
                		outletSystem.getTargetOutlets());
                minutes += osShutdown.getOSShutdownDelay();
            }
            catch (DataModelException e) {
                DEBUG.Trace("Could not get minimum schedule " +
                            "duration from DM, leaving as default value " +
                                	"(zero minutes)");
            }

            oResult.setValue("min_reboot_duration:" + minutes);
            break;

        case 1: // availability
            // theCachedValue is set only by a successful setData, so availability stays "not
            // available" until the first write after construction, even if storage already holds
            // notes.
            oResult.setValue(null==theCachedValue ?kNotAvailable :kAvailable);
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
     * Method gives the non-cached notes value. Reads the value from the
     * permanent storage and makes it available in the GetResult object.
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

        if (!supportsOid(oArg0)) {
            DEBUG.Trace("Notes invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult oResult = new GetResult();
        // Starts empty so that a storage miss or an over-long stored string both return "" rather
        // than null.
        String oVal = "";

        try {
            oVal = (String)thePermanentStorage.readData(theComponentId,
                    kConfigurationKey);
            // A stored value longer than 255 characters is replaced by "" rather than truncated.
            if (!validateResponse(oVal))
                oVal = "";
        } catch (StorageEntryException e) {
            // no validation
        }

        oResult.setValue(oVal);

        return oResult;
    }// method

    /**
     * Sets the notes string.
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
     * @exception InvalidValueException
     *                is thrown if notes length is greater than 255
     */
    public synchronized DataChange setData(ObjectId oArg0, Object oArg1,
            SetResult oArg2) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException {

        if (!supportsOid(oArg0)) {
            DEBUG.Trace("Notes invalid oid exception");
            throw new InvalidObjectIdException();
        }
        // A null value, a non-String value or a string over 255 characters throws
        // InvalidValueException. A null result holder is rejected the same way.
        if (null != oArg2 && null != oArg1 && oArg1 instanceof String
                && validateResponse((String) oArg1)) {
        	String oNewValue = (String)oArg1;
            DataChange oDataChg = null;
            // The previous value is captured before the write so a change can still be detected
            // after theCachedValue is replaced.
            String oOldValue = theCachedValue;
            try {
                thePermanentStorage.writeData(theComponentId,kConfigurationKey,
                                              oNewValue);
                // The cache is updated only after the write succeeds, so a storage failure leaves
                // the old cached value in place.
                theCachedValue = oNewValue;
            } catch (StorageEntryException e) {
                DEBUG.Trace("Notes Storage Entry Exception");
                oArg2.setSuccessful(false);
                // Unlike the other setters here, a storage failure is rethrown as a
                // CommunicationException after marking the result unsuccessful.
                throw new CommunicationException(e);
            }
            // Returns null when the same string is written again. The first write after
            // construction always reports a change because the old value is null.
            if (null==oOldValue || !oNewValue.equals(oOldValue)) {
                oDataChg = new DataChange(oArg0, theCachedValue);
            }
            oArg2.setSuccessful(true);
            return oDataChg;

        } else {
            DEBUG.Trace("Notes Verification failed");
            throw new InvalidValueException();
        }
    }

    /**
     * Method validates new notes of format <String>
     * 
     * @param oStringArg0
     *            New notes string
     * @return true if the string length is less than equal to 255, false
     *         otherwise
     *               
     */
    private boolean validateResponse(String oStringArg0) {
        // An empty string is valid; only null or a length above 255 is rejected.
        return (null != oStringArg0 && oStringArg0.length() <= 255);
    }
}
