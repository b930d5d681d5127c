/*
 * Polls the device's line quality with a command and turns the two-character hex reply into a good
 * or bad LineQuality. It also debounces that reading, so bad is reported only after consecutive
 * bad reads. updateData drives the cycle: getNonCachedData fetches and parses a raw reading,
 * isLineQualityGood applies the debounce counter, and the result is cached and pushed to the state
 * monitor only when it changes. getData serves only from that cache, so it has no value until
 * updateData has succeeded at least once. The cache and the bad-read counter are instance state
 * carried across update calls.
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
import com.meldevo.m11.ds.powersource.state.LineQuality;
import com.meldevo.util.OEMDebug.OEMDebug;

public class GoodLineQuality extends BaseDataObject implements IDataObject, IUpdatable {

    /** Object id of line quality data object. */
    private final static ObjectId kObjectId = LineQuality.kOid;

    /** UPS link command string. */
    private final static String kUPSLinkCommand = "9";

    /** Data object name string. */
    private final static String kDataObjectName = "GoodLineQuality";

    private IDeviceTranslator theDeviceTranslator;

    private IStateMonitor theStateMonitor;

    /**
     * Last debounced value; it stays null until the first successful updateData, and getData's
     * value and availability both depend on it.
     */
    private LineQuality theCachedValue;

    /**
     * Counts consecutive bad raw readings; isLineQualityGood holds it between 0 and 2.
     */
    private int theLineQualityBadCount = 0;

    /**
     * Constructor.
     *
     * @param theStateMonitor IStateMonitor
     * @param theDeviceTranslator IDeviceTranslator
     */
    public GoodLineQuality(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator) {

        super();

        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;

        setDataObjectName(kDataObjectName);
        addSupportedOid(kObjectId);
    }

    /**
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#getData(com.meldevo.m11.arch.ObjectId,int)
     */
    @Override
    public GetResult getData(ObjectId oid, int fieldNumber) throws InvalidObjectIdException, NotInitializedException {

        // Only the one object id this object registers is accepted; null or any other id is
        // rejected before any work is done.
        if ((oid == null) || (!oid.equals(kObjectId))) {
            throw new InvalidObjectIdException();
        }

        GetResult getResult = new GetResult();

        /*
         * Set the property in the getResult object based on the field number
         * (0 = value, 1 = availability).
         */
        switch (fieldNumber) {
        case 0:

            if (null != theCachedValue) {
                getResult.setValue(theCachedValue);
            } else {
                // A value request fails until updateData has cached a first reading; no default is
                // returned.
                throw new NotInitializedException();
            }

            break;

        case 1:

            // Availability becomes true once a reading has been cached; this case never throws.
            getResult.setValue(new Availability(theCachedValue != null));

            break;

        default:
            // Any other field number is reported through the result's error flag, not through an
            // exception.
            getResult.setError();

            break;
        }

        return getResult;
    }

    /**
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#getNonCachedData(com.meldevo.m11.arch.ObjectId)
     */
    @Override
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
        if ((oid == null) || (!oid.equals(kObjectId))) {
            throw new InvalidObjectIdException();
        }

        GetResult getResult = new GetResult();

        Object v = null;
        String response = null;
        String s;

        try {
            // Any failure of the inquiry becomes a CommunicationException, so updateData can
            // report lost communication.
            s = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
        } catch (Exception e) {
            throw new CommunicationException(e);
        }

        response = cleanResponse(s);

        // A malformed reply yields an error result instead of a bad reading, so it never reaches
        // the debounce counter in updateData.
        if (!validateResponse(response)) {

            if (OEMDebug.OEM) {
                OEMDebug.log(kDataObjectName + " unknown response " + response);
            }

            getResult.setError();
            return getResult;
        }

        boolean isGood = false;

        // good quality = ff = 1111 1111
        if (response.equals("FF")) {
            isGood = true;
        }

        // Only the exact string "FF" counts as good; any other valid reply, such as "FE", is a raw
        // bad reading.
        LineQuality lq = new LineQuality(isGood);

        getResult.setValue(lq);

        return getResult;
    }

    /**
     * Validates the UPS response.
     *
     * @param response response to validate
     *
     * @return true if the response is valid, false otherwise.
     */
    private boolean validateResponse(String response) {

        boolean isValid = true;

        // The reply must be exactly two hex characters: "FF" passes, while "F" or "FFF" fail.
        if ((response.length() != 2) || !isHexString(response)) {
            isValid = false;
        }

        return isValid;
    }

    // Line quality is reported bad only after two consecutive bad reads;
    // a single good read makes it good again.
    private boolean isLineQualityGood(boolean curRead) {

        boolean result = true; // good

        if (curRead) {
            theLineQualityBadCount = 0; // ok to start over at 0
        } else {
            theLineQualityBadCount++;
        }

        // Trace: a good read followed by a bad one gives count 1 and returns true. A second bad
        // read gives 2 and returns false. A third bad read makes 3, which is clamped back to 2,
        // still false. One good read then resets the count to 0 and returns true.
        if (theLineQualityBadCount >= 2) {
            result = false; // Bad
            theLineQualityBadCount = 2; // keep the counter from growing without bound
        }
        return result;
    }

    /**
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable#updateData()
     */
    @Override
    public void updateData() throws InvalidValueException {
        try {
            GetResult getResult = getNonCachedData(kObjectId);

            if (getResult.hasError()) {
                // The catches below do not handle this exception, so it leaves updateData and both
                // the cache and the counter stay unchanged.
                throw new InvalidValueException();
            }

            // The raw reading passes through the debounce counter, so a single bad read still
            // caches good.
            boolean isGood = isLineQualityGood(((LineQuality) getResult.getValue()).isGood());

            LineQuality data = new LineQuality(isGood);

            // The state monitor is notified only for the first value or a change, not for repeated
            // identical readings.
            if (theCachedValue == null || !theCachedValue.equals(data)) {
                theCachedValue = data;
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        } catch (CommunicationException e) {
            // On lost communication the cached value and the bad-read counter keep their values,
            // and only the device-detection id is notified.
            DEBUG.Trace(kDataObjectName + " comm err");
            // 2 = communication lost
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        } catch (InvalidObjectIdException e) {
            DEBUG.Trace(kDataObjectName + " invalid object id");
        }
    }

    @Override
    public boolean isDynamic() {
        return true;
    }

}
