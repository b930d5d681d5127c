/*
 * Decides whether the attached device supports extended sleep by testing its decimal firmware
 * revision string, and caches the answer as the text "1" or "0". updateData reads that revision
 * from the power-source data source and runs it through the version tests. It notifies the state
 * monitor when the cached text changes, then throws an XSleepInitialized event on every call.
 * getData answers only from that cache and throws NotInitializedException until updateData has
 * run.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.internalEvents.powerSource.XSleepInitialized;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.StringTokenizer;

public class ExtendedSleep extends BaseDataObject implements IDataObject, IUpdatable {
    private IStateMonitor theStateMonitor;
    private IPowerSourceDataSource theDataSource;
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ExtendedSleep.kOid;
    private static final int kNotSupported = 0;
    private static final int kIsSupported = 1;
    private static final String kDataObjectName = "ExtendedSleep";
    /**
     * Holds the text of kIsSupported or kNotSupported, so it is "1" or "0" once set and null
     * before the first update.
     */
    private String theCachedValue = null;

    public ExtendedSleep(IStateMonitor theStateMonitor, IPowerSourceDataSource theDataSource) {
        this.theStateMonitor = theStateMonitor;
        this.theDataSource = theDataSource;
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
                    rval.setValue(new String(theCachedValue));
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

    public void updateData() throws InvalidValueException {
        GetResult rval = null;
        Integer v = null;
        String fwv = null;
        ObjectId fwvOid = com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision.kOid;

        try {
            // If either exception occurs, fwv stays null. Every version test returns false for
            // null, so the device is then recorded as not supported.
            rval = theDataSource.get(fwvOid);
            fwv = (String) rval.getValue();
        } catch (InvalidObjectIdException e) {
            DEBUG.Trace("ExtendedSleep invalid object id");
        } catch (CommunicationException e) {
            DEBUG.Trace("ExtendedSleep comm err");
            theStateMonitor.dataChangeNotify(kDetectDeviceId,
                new Integer(2));
        }

        // The tests are ORed left to right and stop at the first true one. For "650.0.0", the
        // middle token 0 is below 11 and not in the list, so the first range to match is 650 to
        // 699.
        if (isFirmRevElevenAndUp(fwv) || isSupportedOem(fwv) ||
                (isInRange(fwv, 133, 198) == true) ||
                (isInRange(fwv, 600, 649) == true) ||
                (isInRange(fwv, 650, 699) == true) ||
                (isInRange(fwv, 400, 499) == true) ||
                (isInRange(fwv, 700, 725) == true) ||
                (isInRange(fwv, 800, 809) == true)) {
            v = new Integer(kIsSupported);
        } else {
            v = new Integer(kNotSupported);
        }

        // The comparison is on the text, so a repeated result sends no state-monitor notification.
        if ((theCachedValue == null) || !theCachedValue.equals(v.toString())) {
            theCachedValue = v.toString();

            // notify the state monitor
            theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
        }

        // This event is thrown on every call, even when the cached value did not change or the
        // firmware read failed.
        Event intEvent = new Event(XSleepInitialized.kOid, true);
        theStateMonitor.throwEvent(intEvent);

        if (OEMDebug.OEM) {
            OEMDebug.log("ExtendedSleep object initialized. (" + kDataObjectName +
                ")");
        }
    }

    public boolean isDynamic() {
        return false;
    }

    // "Stray" Firmware Revisions
    private boolean isSupportedOem(String ver) {
        boolean rval = false;

        String[] fr = {
                "1X143",
                "2X143",
                "1X134",
                "1X174",
                "1SX172",
                "1X210"
            };

        if (ver != null) {
            StringTokenizer t = new StringTokenizer(ver, ".");

            if (t.countTokens() == 3) {
                String version = null;
                t.nextToken();
                version = t.nextToken();

                for (int i = 0; i < fr.length; i++) {
                    if (version.equals(fr[i])) {
                        rval = true;

                        break;
                    }
                }
            }
        }

        return rval;
    }

    private boolean isInRange(String ver, int beginVer, int endVer) {
        boolean rval = false;

        if (ver != null) {
            // Only the text before the first dot is compared, inclusive at both ends. "198.5.1"
            // gives 198, which lies in 133 to 198. A string with no dot is never in range.
            int dot = ver.indexOf('.');

            if (dot != -1) {
                Integer version = new Integer(ver.substring(0, dot));

                if ((version.intValue() >= beginVer) &&
                        (version.intValue() <= endVer)) {
                    rval = true;
                }
            }
        }

        return rval;
    }

    private boolean isFirmRevElevenAndUp(String ver) {
        boolean rval = false;

        String version = null;
        String s = ver;

        if (null != s) {
            StringTokenizer t = new StringTokenizer(s, ".");

            // Needs at least three dot-separated tokens, unlike isSupportedOem, which needs
            // exactly three. Only the second token is tested and any later ones are ignored.
            if (t.countTokens() >= 3) {
                t.nextToken();

                version = t.nextToken();
                t.nextToken();

                int v = 0;

                try {
                    v = Integer.parseInt(version);
                } catch (Exception e) {
                    // A middle token such as "12A" fails parseInt and falls back to its leading
                    // digits, 12, which is at least 11. "A12" has no leading digits and yields 0.
                    v = parseAlphaNumericToNumeric(version);
                }

                if (v >= 11) {
                    rval = true;
                }
            }
        }

        return rval;
    }

    /**
     * Collects digits from the start of the string up to the first non-digit and returns them as
     * an int. It returns 0 when the string is null, has no leading digit, or its digits overflow
     * an Integer.
     */
    public int parseAlphaNumericToNumeric(String str) {
        int rval = 0;
        StringBuffer temp = new StringBuffer();

        if (str != null) {
            int size = str.length();

            for (int i = 0; i < size; i++) {
                char c = str.charAt(i);

                if (Character.isDigit(c)) {
                    temp.append(c);
                } else {
                    break;
                }
            }

            try {
                return new Integer(temp.toString());
            } catch (Exception ex) {
                return rval;
            }
        } else {
            return rval;
        }
    }
}
