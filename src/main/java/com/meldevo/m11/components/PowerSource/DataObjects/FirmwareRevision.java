/*
 * Serves the device firmware revision without querying the device. It stores the decimal and
 * legacy revision strings passed in through dataChangeNotify and answers getData from whichever
 * one it holds. The decimal form takes precedence when both are known, and the object reports
 * unavailable until at least one has arrived.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;

import java.util.Vector;

public class FirmwareRevision extends BaseDataObject implements IDataObject, IStateDataObject {
    private IPowerSourceDataSource thePowerSourceDataSource;
    private static final String kDataObjectName = "FirmwareRevision";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.FirmwareRevision.kOid;
    private String theDecimalFirmwareRevision = null;
    /**
     * Either field may be set, replaced or cleared to null independently through dataChangeNotify.
     */
    private String theLegacyFirmwareRevision = null;

    public FirmwareRevision(IPowerSourceDataSource thePowerSourceDataSource) {
        this.thePowerSourceDataSource = thePowerSourceDataSource;
        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId oid, int attrib) throws
            InvalidObjectIdException, NotInitializedException {
        if ((oid == null) || (oid.equals(kObjectId) == false)) {
            throw new InvalidObjectIdException();
        }

        GetResult rval = new GetResult();

        switch (attrib) {
            case 0:

                // Throws only when neither form has arrived; a single known form is enough.
                if ((theDecimalFirmwareRevision == null) &&
                        (theLegacyFirmwareRevision == null)) {
                    throw new NotInitializedException();
                }

                // Decimal wins over legacy, so once a decimal revision is stored the legacy one is
                // no longer returned.
                if (theDecimalFirmwareRevision != null) {
                    rval.setValue(new String(theDecimalFirmwareRevision));
                } else {
                    rval.setValue(new String(theLegacyFirmwareRevision));
                }

                break;

            case 1:
                rval.setValue(new Availability((theDecimalFirmwareRevision !=
                            null) || (theLegacyFirmwareRevision != null)));

                break;

            case 3: // no formatter: the value is its own text
                rval.setValue(null);

                break;

            default:
                rval.setError();

                break;
        }

        return rval;
    }

    /**
     * Matches the oid against the decimal and legacy revision oids and ignores any other oid. For
     * those two oids, val must be a String or null because it is cast, and a null val clears the
     * matching field. The returned Vector is always null.
     */
    public Vector dataChangeNotify(ObjectId oid, Object val) {
        if (oid.equals(com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision.kOid)) {
            this.theDecimalFirmwareRevision = (String) val;
        } else if (oid.equals(com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision.kOid)) {
            this.theLegacyFirmwareRevision = (String) val;
        }

        return null;
    }
}
