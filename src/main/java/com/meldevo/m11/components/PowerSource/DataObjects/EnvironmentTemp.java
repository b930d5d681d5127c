/*
 * Reads two temperature-probe values from the attached device with one inquiry and keeps a cache
 * for each probe. updateData drives the cycle. It calls getNonCachedData, which sends the inquiry
 * through the device translator, cleans the reply, splits it at a comma and checks each part.
 * updateData then converts each part to a Float, stores it, and notifies the state monitor only
 * when the stored value changes. getData never talks to the device. It answers from the cache
 * alone, so a value query throws NotInitializedException until an update has stored a reading.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.temperature.EnvironmentTemperature;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class EnvironmentTemp extends BaseDataObject implements IDataObject, IUpdatable {
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor;
    private static final ObjectId kProbe1Id = TempProbe1.kOid;
    private static final ObjectId kProbe2Id = TempProbe2.kOid;
    private static final String kUPSLinkCommand = "T";
    /**
     * This oid is registered as supported alongside the two probes, but getData rejects it. It is
     * the only oid getNonCachedData accepts, so it names the raw two-part reading rather than a
     * single probe value.
     */
    private static final ObjectId kObjectId = EnvironmentTemperature.kOid;
    private static final ObjectId kCommLostId = EnvironmentCommunicationStatus.kOid;
    private static final String kDataObjectName = "EnvironmentTemp";
    private static final String kNoCard = "";
    /**
     * Null means that probe has no reading: none has arrived yet, the device sent an empty item,
     * or the reply was empty. Every attribute in getData depends on this null test.
     */
    private Float theCachedProbe1Value = null;
    private Float theCachedProbe2Value = null;

    public EnvironmentTemp(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator) {
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        setDataObjectName(kDataObjectName);
        addSupportedOid(kProbe1Id);
        addSupportedOid(kProbe2Id);
        addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId oid, int attrib) throws
            InvalidObjectIdException, NotInitializedException {
        if ((oid == null) ||
            ((oid.equals(kProbe1Id) == false) &&
             (oid.equals(kProbe2Id) == false))) {
            throw new InvalidObjectIdException();
        }

        GetResult rval = new GetResult();

        switch (attrib) {
            case 0:
                if (oid.equals(kProbe1Id)) {
                    if (theCachedProbe1Value != null) {
                        Float v = new Float(theCachedProbe1Value.floatValue());
                        rval.setValue(v);
                    } else {
                        throw new NotInitializedException();
                    }
                } else {
                    if (theCachedProbe2Value != null) {
                        Float v = new Float(theCachedProbe2Value.floatValue());
                        rval.setValue(v);
                    } else {
                        throw new NotInitializedException();
                    }
                }
                break;

            case 1:
                if (oid.equals(kProbe1Id)) {
                    rval.setValue(new Availability(theCachedProbe1Value != null));
                } else {
                    rval.setValue(new Availability(theCachedProbe2Value != null));
                }

                break;

            case 3:
                // Attribute 3 returns a formatter rather than a reading, so it answers even before
                // any update has filled the cache.
                rval.setValue(new NumberFormatter(kDataObjectName, 2, 2));

                break;

            default:
                // Any other attribute, including 2, is reported as an error in the result rather
                // than thrown.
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

        // On an empty reply both caches are cleared without a per-probe notification, so the next
        // non-empty reading notifies each probe again because its cache is null. Execution then
        // falls through to the comma test, which fails on the empty string and returns an error.
        if (msg.equals("")) {
            // The results are not known - no comm with PS.
            theCachedProbe1Value = null;
            theCachedProbe2Value = null;

            // put up the comm-lost event
            theStateMonitor.dataChangeNotify(kCommLostId,
                new Integer(3));
        }

        // A reply with no comma cannot hold two items, so it is an error, which updateData turns
        // into InvalidValueException.
        if (msg.indexOf(',') == -1) {
            rval.setError();

            return rval;
        }

        String t1 = getListItem(msg, 0);
        String t2 = getListItem(msg, 1);

        // An empty item passes through and later means that probe has no reading. A non-empty item
        // must be exactly five characters and pass isDecimalString, or the whole reply is rejected
        // and no probe is updated.
        if (((t1.length() > 0) && (validateResponse(t1) == false)) ||
                ((t2.length() > 0) && (validateResponse(t2) == false))) {
            if (OEMDebug.OEM) {
                OEMDebug.log("EnvironmentTemp unknown response " + msg);
            }

            rval.setError();

            return rval;
        } else {
            // Index 0 holds probe 1 and index 1 holds probe 2, the order in which updateData reads
            // them back.
            Vector v = new Vector();
            v.addElement(t1);
            v.addElement(t2);
            rval.setValue(v);
        }

        return rval;
    }

    public void updateData() throws InvalidValueException {
        GetResult rval = null;
        Vector v = null;

        try {
            rval = getNonCachedData(kObjectId);

            if (rval.hasError()) {
                // This is not caught below, so an error result leaves updateData as
                // InvalidValueException before any probe is compared or notified.
                throw new InvalidValueException();
            }

            v = (Vector) rval.getValue();

            String p1v = (String) v.elementAt(0);

            if (p1v.length() > 0) {
                Float p1Value = new Float(p1v);

                // Float.equals compares the parsed values, so "021.5" followed by "21.50" both
                // give 21.5, count as unchanged, and send no notification.
                if ((theCachedProbe1Value == null) ||
                        !theCachedProbe1Value.equals(p1Value)) {
                    theCachedProbe1Value = p1Value;
                    theStateMonitor.dataChangeNotify(kProbe1Id,
                        theCachedProbe1Value);
                }
            } else {
                // A probe that goes from a reading to an empty item is notified once with null;
                // repeated empty items send nothing.
                if (theCachedProbe1Value != null) {
                    theCachedProbe1Value = null;
                    theStateMonitor.dataChangeNotify(kProbe1Id,
                        theCachedProbe1Value);
                }
            }

            String p2v = (String) v.elementAt(1);

            if (p2v.length() > 0) {
                Float p2Value = new Float(p2v);

                if ((theCachedProbe2Value == null) ||
                        !theCachedProbe2Value.equals(p2Value)) {
                    theCachedProbe2Value = p2Value;

                    // notify the state monitor
                    theStateMonitor.dataChangeNotify(kProbe2Id,
                        theCachedProbe2Value);
                }
            } else {
                if (theCachedProbe2Value != null) {
                    theCachedProbe2Value = null;
                    theStateMonitor.dataChangeNotify(kProbe2Id,
                        theCachedProbe2Value);
                }
            }
        } catch (CommunicationException e) {
            // A failed inquiry marks the device-detect oid with 2 and leaves both probe caches
            // holding their last values.
            DEBUG.Trace("EnvironmentTemp comm err");
            theStateMonitor.dataChangeNotify(kDetectDeviceId,
                new Integer(2));
        } catch (InvalidObjectIdException e) {
            DEBUG.Trace("EnvironmentTemp invalid object id");
        }
    }

    public boolean isDynamic() {
        return true;
    }

    private boolean validateResponse(String s) {
        boolean rval = true;

        // The check fails for null, for any length other than five (such as "21.5"), and for any
        // string isDecimalString rejects when given 2 as its second argument.
        if ((s == null) || (s.length() != 5) ||
                isDecimalString(s, 2) == false) {
            rval = false;
        }

        return rval;
    }
}
