package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Date;

/**
 * This data object implements features defined by StandardDataObject
 * PerformSelfTest. It starts a self test on the power source.
 * 
 */
public class PerformSelftest extends BaseDataObject implements IDataObject {

    private IDeviceTranslator theDeviceTranslator = null;

    private IStateMonitor theStateMonitor;

    // reference to the power source's data source
    private IPowerSourceDataSource theDataSource;

    // constants
    static private final ObjectId kObjectId = PerformSelfTest.kOid;

    static private final ObjectId kLastTestDateId = LastSelfTestDate.kOid;

    static private final String kUPSLinkCommand = "W";

    private static final String kExpectedResponse = "OK";

    static private final String kDataObjectName = "PerformSelftest";

    /**
     * constructor
     * 
     * @param theStateMonitor
     *            - the power source's state monitor instance
     * @param theDeviceTranslator
     *            - the power source's device translator instance
     * @param theDataSource
     *            - the power source's data source
     */
    public PerformSelftest(IStateMonitor theStateMonitor,
            IDeviceTranslator theDeviceTranslator,
            IPowerSourceDataSource theDataSource) {

        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        this.theDataSource = theDataSource;

        setDataObjectName(kDataObjectName);

        addSupportedOid(kObjectId);
    }

    /**
     * This method calls ControlDataObject to run the selftest. When a response
     * is received, then this method checks the response and records the last
     * self test date if the response is "OK".
     * @param oid
     *            the ObjectId corresponding to this PerformSelfTest
     * @param value
     *            the value to be set
     * @param result
     *            the SetResult object for returning results
     * @throws InvalidObjectIdException
     *             if the passed oid is null or not the oid handled by this
     *             implementation
     * @throws CommunicationException
     *             if there is an exception doing device i/o
     * @throws InvalidValueException
     *             if the value is invalid; not used here
     */
    public void setData(ObjectId oid, Object value, SetResult result)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        String theResponse = null;
        if (oid != null && oid.equals(kObjectId)) {
            // a long running operation, so lock device here. it is
            // unlocked in the finally block below
            try {
                // The device is locked before sending the command so that no other query
                // interleaves with the long-running test; a lock failure is reported as a
                // CommunicationException and nothing is sent.
                theDeviceTranslator.lockDevice();
            } catch (Exception e) {
                throw new CommunicationException(e);
            }
            try {
                theResponse = ControlDataObject
                        .controlObjectSet(theDeviceTranslator, kUPSLinkCommand);
                // The response is cleaned before comparison, so only text that cleans to exactly
                // "OK" counts as success.
                theResponse = cleanResponse(theResponse);

                //if a valid response was received
                if (validateResponse(theResponse)) {
                	//set last selftestdate
                    theDataSource.set(kLastTestDateId, new Date());
                 }
            } finally {
                // always release the device and report the outcome
                theDeviceTranslator.unlockDevice();
                // When the command throws, theResponse is still null, so success is reported as
                // false before the exception propagates.
                result.setSuccessful(validateResponse(theResponse));
            }
        } else {
            throw new InvalidObjectIdException();
        }

    }

    /**
     * This method determines whether the response to the selftest was "OK" or something
     * else.
     * @param theResponse
     * @return true if the response is "OK"
     */
    private boolean validateResponse(String theResponse) {
        boolean validate = false;
        // A null response is treated as failure but is not logged, unlike any other non-OK text.
        if (theResponse != null) {
            if (theResponse.equals(kExpectedResponse)) {
                validate = true;
            } else {
                if (OEMDebug.OEM) {
                    OEMDebug.log("PerformSelftest unknown response "
                            + theResponse);
                }
                validate = false;
            }
        }
        return validate;
    }
}
