/*
 * Polls the device with the "C" inquiry for the internal battery temperature, validates and parses
 * the reply, and caches it as a Float. updateData drives the cycle and sends each changed reading
 * to the state monitor under the battery temperature oid. That is the same oid the InternalTemp
 * state object handles in its dataChangeNotify. A communication failure is instead signalled under
 * the device-detect oid. getData answers from the cache only and throws until one valid reading
 * has arrived.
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
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

public class InternalBatteryTemp extends BaseDataObject implements IDataObject, IUpdatable {

    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor;
    private IPowerSourceDataSource thePowerSourceDataSource;

    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp.kOid;
    private static final String kUPSLinkCommand = "C";
    private static final String kDataObjectName = "InternalBatteryTemp";
    private static final ObjectId kBatteryDisconnectOid = com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;

    private static final String kDisconnectedBatteryDefault = "000.0";

    /**
     * Holds the last accepted temperature. It keeps its value across communication failures and is
     * replaced only by a reading that parses and differs.
     */
    private Float theCachedValue = null;

    public InternalBatteryTemp(IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator,
            IPowerSourceDataSource thePowerSourceDataSource) {
        super();
        theDeviceTranslator = deviceTranslator;
        theStateMonitor = stateMonitor;
        this.thePowerSourceDataSource = thePowerSourceDataSource;
        super.setDataObjectName(kDataObjectName);
        super.addSupportedOid(kObjectId);
    }

    public GetResult getData(ObjectId id, int attribute) throws InvalidObjectIdException, NotInitializedException {
        // Only the battery temperature oid is accepted; a null or any other oid throws
        // InvalidObjectIdException.
        if ((id != null) && (id.equals(kObjectId))) {
            GetResult result = new GetResult();
            switch (attribute) {
            case 0:
                if (theCachedValue != null) {
                    result.setValue(new Float(theCachedValue.floatValue()));
                } else {
                    throw new NotInitializedException();
                }
                break;
            case 1:
                // Availability turns true once any reading is cached, and nothing in this class
                // sets the cache back to null.
                result.setValue(new Availability(theCachedValue != null));
                break;
            case 3:
                // Attribute 3 returns a new formatter built from the object name; unsupported
                // attributes set the error flag instead of throwing.
                NumberFormatter formatter = new NumberFormatter(kDataObjectName, 3, 1);
                result.setValue(formatter);
                break;
            default:
                result.setError();
                break;
            }
            return result;
        } else {
            throw new InvalidObjectIdException();
        }
    }

    public GetResult getNonCachedData(ObjectId id)
            throws InvalidObjectIdException, CommunicationException {
        if ((id != null) && (id.equals(kObjectId))) {
            GetResult result = new GetResult();
            String response = null;
            try {
                response = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator,
                        kUPSLinkCommand);
            } catch (Exception e) {
                throw new CommunicationException();
            }

            response = cleanResponse(response);
            // A null or malformed reply is logged when OEM logging is on and returned as an error
            // result.
            if (validateResponse(response) == false) {
                if (OEMDebug.OEM) {
                    OEMDebug.log("InternalBatteryTemp unknown response " + response);
                }
                result.setError();
            } else {
                try {
                    // If parsing throws, the reply is treated the same way as one that failed the
                    // format check.
                    result.setValue(new Float(response));
                } catch (Exception e) {
                    if (OEMDebug.OEM) {
                        OEMDebug.log("InternalBatteryTemp unknown response " + response);
                    }
                    result.setError();
                }
            }
            return result;

        } else {
            throw new InvalidObjectIdException();
        }
    }

    public void updateData() throws InvalidValueException {

        try {
            GetResult result = this.getNonCachedData(kObjectId);
            // An error result escapes as InvalidValueException, leaving the cache and the monitor
            // untouched.
            if (result.hasError()) {
                throw new InvalidValueException();
            }

            Float value = (Float) result.getValue();
            // Float.equals compares bit patterns, so any different reading is passed on, however
            // small the change, while a repeated reading is not.
            if ((theCachedValue == null) || (!theCachedValue.equals(value))) {
                theCachedValue = value;
                theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
            }
        } catch (CommunicationException e) {
            DEBUG.Trace("InternalBatteryTemp comm err");
            // On this oid the monitor receives an Integer rather than a Float.
            theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
        } catch (InvalidObjectIdException e) {
            DEBUG.Trace("InternalBatteryTemp invalid object id");
        }
    }

    public boolean isDynamic() {
        return true;
    }

    private boolean validateResponse(String response) {
        // Same format rule as the line voltage reader: exactly five characters that also pass
        // isDecimalString with 3.
        boolean isValidResponse = true;
        if ((response == null) || (response.length() != 5)
                || (isDecimalString(response, 3) == false)) {
            isValidResponse = false;
        }
        return isValidResponse;
    }

}
