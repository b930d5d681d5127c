/*
 * Polls the device for its fault conditions, which arrive as a two-digit hexadecimal reply, and
 * caches the result as an Integer. updateData calls getNonCachedData, which sends the inquiry
 * through the device translator, then cleans, validates and decodes the reply. updateData stores
 * the value and notifies the state monitor only when it differs from the cache. getData serves the
 * cached value and its availability without contacting the device.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.device.FaultConditions;
import com.meldevo.util.OEMDebug.OEMDebug;

public class FaultCondition extends BaseDataObject implements IDataObject, IUpdatable {
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor;
    private static final ObjectId kObjectId = FaultConditions.kOid;
    private static final String kUPSLinkCommand = "'";
    private static final String kDataObjectName = "FaultCondition";
    /**
     * Null until the first valid reply. An invalid reply or a failed inquiry leaves the previous
     * value in place.
     */
    private Integer theCachedValue;

    public FaultCondition(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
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
                if (theCachedValue != null) {
                    Integer v = new Integer(theCachedValue.intValue());
                    rval.setValue(v);
                } else {
                    throw new NotInitializedException();
                }

                break;

            case 1:
                rval.setValue(new Availability(theCachedValue != null));

                break;

            default:
                rval.setError();

                break;
        }

        return rval;
    }

    public GetResult getNonCachedData(ObjectId oid) throws
            InvalidObjectIdException, CommunicationException {
        if ((oid == null) || (oid.equals(kObjectId) == false)) {
            throw new InvalidObjectIdException();
        }

        GetResult rval = new GetResult();

        String msg = null;

        try {
            msg = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator,
                kUPSLinkCommand);
        } catch (Exception e) {
            throw new CommunicationException(e);
        }

        msg = cleanResponse(msg);

        // An invalid reply becomes an error result, not an exception, so bad text never overwrites
        // the cached value.
        if (validateResponse(msg) == false) {
            if (OEMDebug.OEM) {
                OEMDebug.log("FaultCondition unknown response " + msg);
            }

            rval.setError();
        } else {
            int val = 0;

            // For each hex digit, the running total is shifted left four bits before the digit is
            // added. So "3A" gives 3, then 3 * 16 + 10 = 58. With two digits the result stays
            // within 0 to 255.
            for (int i = 0; i < msg.length(); i++) {
                val = (val << 4) +
                    Integer.parseInt(msg.substring(i, i + 1), 16);
            }

            rval.setValue(new Integer(val));
        }

        return rval;
    }

    public void updateData() throws InvalidValueException {
        GetResult rval = null;
        Integer v = null;

        try {
            rval = getNonCachedData(kObjectId);

            if (rval.hasError()) {
                // This is left uncaught, so an invalid reply leaves updateData as
                // InvalidValueException without a notification.
                throw new InvalidValueException();
            }

            v = (Integer) rval.getValue();

            if ((theCachedValue == null) || !theCachedValue.equals(v)) {
                theCachedValue = v;

                if (OEMDebug.OEM) {
                    // Logged only on a change, in hexadecimal without leading zeros, so 58 prints
                    // as 0x3a and 5 as 0x5.
                    OEMDebug.log("0x" + Integer.toHexString(v.intValue()));
                }

                // notify the state monitor
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        } catch (CommunicationException e) {
            DEBUG.Trace("FaultCondition comm err");
            // A failed inquiry is reported against the device-detect oid with 2, leaving the fault
            // cache unchanged.
            theStateMonitor.dataChangeNotify(kDetectDeviceId,
                new Integer(2));
        } catch (InvalidObjectIdException e) {
            DEBUG.Trace("FaultCondition invalid object id");
        }
    }

    public boolean isDynamic() {
        return true;
    }

    private boolean validateResponse(String s) {
        boolean rval = true;

        // The reply must be exactly two characters that isHexString accepts. "3A" passes, while
        // "A" and "03A" fail on length.
        if ((s.length() != 2) || (isHexString(s) == false)) {
            rval = false;
        }

        return rval;
    }
}
