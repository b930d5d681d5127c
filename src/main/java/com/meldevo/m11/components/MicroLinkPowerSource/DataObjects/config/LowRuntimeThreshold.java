package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;

/**
 * Data object for the Low Runtime threshold. The OID is no longer supported:
 * every get or set of a supported OID throws an InvalidObjectIdException.
 */

public class LowRuntimeThreshold extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject {

    private IPermanentStorage thePermanentStorage;

    private Integer theCachedValue;

    private static final String kConfigurationKey = "LowRuntimeThreshold";

    private ComponentID theComponentId;

    private static final Integer kDefaultValue = 5;

    private static final int kMaxValue = 70;

    private static final String kDataObjectName = "LowRuntimeThreshold";

    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold.kOid;

    /**
     * Default constructor
     * 
     * @param oConfig
     *            configuration providing the permanent storage and the
     *            component id.
     */
    public LowRuntimeThreshold(IConfiguration oConfig) {

        thePermanentStorage = oConfig.getPermanentStorage();
        theComponentId = oConfig.getComponentId();

        // Set the name of the data object.
        setDataObjectName(kDataObjectName);

        // Register the OID supported by this data object.
        addSupportedOid(kObjectId);

    }

    /**
     * The OID of this data object is no longer supported.
     * 
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @param oIndexArg1
     *            Depending on the object identifier this parameter can be
     *            ignored.
     * @return never returns normally.
     * @exception InvalidObjectIdException
     *                is always thrown
     */
    public synchronized GetResult getData(ObjectId oArg0, int oIndexArg1)
            throws InvalidObjectIdException, NotInitializedException {
        if (!supportsOid(oArg0)) {
            DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // A supported OID still ends here, so callers can tell an unsupported request from an OID
        // that belongs to no data object.
        throw new InvalidObjectIdException(
                "LowRuntimeThreshold.kOid no longer supported");
    }

    /**
     * The OID of this data object is no longer supported.
     *
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @return never returns normally.
     * @exception InvalidObjectIdException
     *                is always thrown
     */
    public synchronized GetResult getNonCachedData(ObjectId oArg0)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {

        // Same OID check as getData, so an unrelated OID gets the plain exception and not the
        // unsupported message.
        if (!supportsOid(oArg0)) {
            DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }

        throw new InvalidObjectIdException(
                "LowRuntimeThreshold.kOid no longer supported");
    }// method

    /**
     * The OID of this data object is no longer supported. A valid value
     * still causes an InvalidObjectIdException, an invalid one an
     * InvalidValueException.
     * 
     * @param oArg0
     *            object identifier. Identifies the data as the one caller is
     *            interested.
     * @param oArg1
     *            The format depends on the object identifier.
     * @param oArg2
     *            Reference to set result object.
     * @return never returns normally.
     * @exception InvalidObjectIdException
     *                is thrown if the object id is not supported by this object
     *                or the value is valid
     * @exception InvalidValueException
     *                is thrown if the value is invalid
     */
    public synchronized DataChange setData(ObjectId oArg0, Object oArg1,
            SetResult oArg2) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException {

        // The OID check runs before the value check, so a wrong OID is reported even when the
        // value is also bad.
        if (!supportsOid(oArg0)) {
            DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
            throw new InvalidObjectIdException();
        }
        // Only a non-null result holder and an Integer in range reach the unsupported-OID error.
        // Any other argument, including a null value, is reported as an invalid value instead.
        if (null != oArg2 && null != oArg1 && oArg1 instanceof Integer
                && validateResponse((Integer) oArg1)) {
            throw new InvalidObjectIdException(
                    "LowRuntimeThreshold.kOid no longer supported");
        } else {
            DEBUG.Trace("LowRuntimeThreshold Verification failed");
            throw new InvalidValueException();
        }
    }

    /**
     * Accepts 0 through 70 inclusive; for example 0 and 70 pass, while -1 and 71 fail.
     */
    private boolean validateResponse(Integer oIntegerArg0) {
        boolean res = true;
        if (oIntegerArg0 < 0 || oIntegerArg0 > kMaxValue)
            res = false;
        return res;
    }
}
