/*
 * Models the UPS main outlet group on a Lynx device. The constructor restores the turn-off,
 * stay-off and turn-on countdown settings read through readData under "TurnOff", "StayOff" and
 * "TurnOn", marks the group as MOG and loads min/max limits from usage descriptors. Short usage
 * names such as "2D", "2E", "AD", "30" and "2F" become full FQUNs by prefixing the collection FQUN
 * that discoverFQUNs assigns, so discovery must come before limits, delays or device reads. Outlet
 * status is derived from the UPSStatus_BF bit field on each call, while the settings live in this
 * object and are persisted only when they change.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkEnumerationUsageData;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.IMainOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

import org.apache.log4j.Logger;

public class LynxMainOutletGroup extends AbstractOutletGroup implements IMainOutletGroup, IMicroLinkOutletSupport {
    private static Logger logger = Logger.getLogger(LynxMainOutletGroup.class);
    // Template for a full FQUN: collection FQUN followed by the usage name
    private static final String kMOGFQUNTemplate = "%s.%s";

    // Extracted values
    private String theUPSStatusFQUN;

    // UPS configuration values
    private int theTurnOffCountdownSetting = 30; // seconds
    /**
     * These defaults apply only when no Integer is stored under the matching key.
     */
    private int theStayOffCountdownSetting = 8; // in seconds
    private int theTurnOnCountdownSetting = 0; // in seconds

    /**
     * Last value passed to setStayOffCountdown, kept apart from the stay-off setting; because it
     * starts at 0, a first call with 0 writes nothing.
     */
    private int theStayOffCountdown = 0;

    /**
     * Stored values are read before initOutletGroup and updateMinMaxValues, and only Integer
     * values replace the field defaults; null or any other type keeps 30, 8 and 0.
     */
    public LynxMainOutletGroup(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage,
                    ComponentID theComponentID) {
        super(theMicroLinkSlave, thePermanentStorage, theComponentID, 0);

        Object value = readData("TurnOff");
        if ((value != null) && (value instanceof Integer)) {
            theTurnOffCountdownSetting = ((Integer) value).intValue();
        }
        value = readData("StayOff");
        if ((value != null) && (value instanceof Integer)) {
            theStayOffCountdownSetting = ((Integer) value).intValue();
        }
        value = readData("TurnOn");
        if ((value != null) && (value instanceof Integer)) {
            theTurnOnCountdownSetting = ((Integer) value).intValue();
        }
        initOutletGroup();
        // Get min and max values for outlet based data.

        updateMinMaxValues();
    }

    public void initOutletGroup() {
        theOutletGroup = ISwitchedOutletGroup.OutletGroup.MOG;
    }

    @Override
    public synchronized int getOutletGroupIndex() {
        return theIndex;
    }

    @Override
    public String getOutletLabel() {
        return super.getOutletLabel("MainOutletGroupLabel");
    }

    @Override
    public synchronized String getOutletName() {
        // MOG doesn't have a name. This is available on the
        // SOG
        return "";
    }

    @Override
    public synchronized int getOutletStatus() {
        // Reads UPSStatus_BF from the device on every call and caches the translated result in
        // theOutletStatus.
        theOutletStatus = translateUPSStatusToOutletStatus(getData(theUPSStatusFQUN).toInteger().intValue());
        return theOutletStatus;
    }

    @Override
    public synchronized int getStayOffCountdownSetting() {
        return theStayOffCountdownSetting;
    }

    @Override
    public synchronized int getTurnOffCountdownSetting() {
        return theTurnOffCountdownSetting;
    }

    @Override
    public synchronized int getTurnOnCountdown() {
        // read usage directly from sub device
        return getData("2F").toInteger().intValue();
    }

    @Override
    public synchronized int getTurnOnCountdownSetting() {
        return theTurnOnCountdownSetting;
    }

    @Override
    public boolean isLoadShedding_supported() {
        return false;
    }

    @Override
    public boolean isOutletNameSupported() {
        // MOG doesn't have a name, so it will return false
        return false;
    }

    @Override
    public synchronized boolean isMainOutlet() {
        return true;
    }

    @Override
    public synchronized boolean ispcbeOutlet() {
        // The Main Outlet Group is always catered to be a PCBE Outlet
        return true;
    }

    public synchronized void setOutletName(String theOutletName) {
        // do nothing for MOG.
    }

    @Override
    public synchronized void setPCBEOutlet(boolean thePCBEFlag) {
        // do nothing for main outlet group.
    }

    @Override
    public synchronized void setStayOffCountdown(int Seconds) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("setStayOffCountdown writing %d to %s in m11.cfg", Seconds, "StayOffCountdown"));
        }
        // The value is written to storage only when it changes, so repeating the same countdown
        // costs no write; the field is updated before the write.
        if (Seconds != theStayOffCountdown) {
            theStayOffCountdown = Seconds;

            writeData("StayOffCountdown", Seconds);
        }
    }

    public synchronized void setStayOffCountdownSetting(int theSeconds) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("setStayOffCountdownSetting writing %d to %s in m11.cfg", theSeconds, "StayOff"));
        }
        if (theSeconds != theStayOffCountdownSetting) {
            theStayOffCountdownSetting = theSeconds;
            writeData("StayOff", theSeconds);
        }
    }

    @Override
    public synchronized void setTurnOffCountdownSetting(int theSeconds) {
        if (theSeconds != theTurnOffCountdownSetting) {
            theTurnOffCountdownSetting = theSeconds;
            writeData("TurnOff", theSeconds);
        }

    }

    public synchronized void setTurnOnCountdownSetting(int theSeconds) {
        if (theSeconds != theTurnOnCountdownSetting) {
            theTurnOnCountdownSetting = theSeconds;
            writeData("TurnOn", theSeconds);
        }
    }

    @Override
    public synchronized void setTurnOnCountdown(int Seconds) {
        final int trueSeconds = Seconds;
        // Goes straight to the device usage 2F and is not persisted, unlike the countdown
        // settings.
        setData("2F", trueSeconds);
    }

    @Override
    protected void discoverFQUNs() {

        String[] returnString;

        try {
            // Only the first FQUN of each query is kept. An empty result throws on index 0 and is
            // caught below, and if the collection query fails this way the status query is never
            // made, so both fields keep their previous values.
            returnString = theMicroLinkSlave.getFQUN("//collection[@name='OutputSystem']/fqun");
            theCollectionFQUN = returnString[0];
            returnString = theMicroLinkSlave.getFQUN("//usage[@name='UPSStatus_BF']/fqun");
            theUPSStatusFQUN = returnString[0];
        } catch (Exception e) {

            M11Debug.log("There was an error while querying the device for FQUNs: " + e);
        }
    }

    @Override
    protected String getFullFQUN(String fqun) {
        String retRes = "";

        // Any name containing a dot maps to the UPS status FQUN, whatever else it names. A plain
        // name such as "2D" becomes "<collection FQUN>.2D" through kMOGFQUNTemplate, or "null.2D"
        // if the collection has not been discovered yet.
        if (fqun.contains(".")) {
            retRes = theUPSStatusFQUN;

        } else {
            retRes = String.format(kMOGFQUNTemplate, theCollectionFQUN, fqun);
        }
        return retRes;
    }

    /**
     * The fixed minimums and the stay-off setting maximum are set first, so they hold even if a
     * descriptor read fails. Each later block overwrites its limits only when the slave returns a
     * descriptor, and a CommunicationException stops at the failing usage, leaving the later
     * limits at their previous values.
     */
    protected void updateMinMaxValues() {
        try {

            theMinTurnOffCountdownSetting = 30;
            theMinStayOffCountdownSetting = 8;
            theMaxStayOffCountdownSetting = 300;
            String turnOffFQUN, stayOffFQUN, turnOnFQUN, returnRuntimeFQUN;
            IEnumerationDescriptor enumDescriptor;
            IBinaryPointIntegerDescriptor intDescriptor;
            turnOffFQUN = getFullFQUN("2D");
            enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(turnOffFQUN);
            if (enumDescriptor != null) {

                theMaxTurnOffCountdownSetting = enumDescriptor.getEnumRange().getEndIndex();
                theMaxTurnOffCountdown = enumDescriptor.getEnumRange().getEndIndex();
            }

            stayOffFQUN = getFullFQUN("2E");
            enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(stayOffFQUN);
            if (enumDescriptor != null) {
                theMinStayOffCountdown = enumDescriptor.getEnumRange().getStartIndex();
                theMaxStayOffCountdown = enumDescriptor.getEnumRange().getEndIndex();
            }
            turnOnFQUN = getFullFQUN("AD");
            enumDescriptor = (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(turnOnFQUN);
            if (enumDescriptor != null) {
                theMaxTurnOnCountdownSetting = enumDescriptor.getEnumRange().getEndIndex();
                theMinTurnOnCountdown = enumDescriptor.getEnumRange().getStartIndex();
                theMaxTurnOnCountdown = enumDescriptor.getEnumRange().getEndIndex();
            }
            returnRuntimeFQUN = getFullFQUN("30");
            intDescriptor = (IBinaryPointIntegerDescriptor) theMicroLinkSlave.getUsageDescriptor(returnRuntimeFQUN);
            if (intDescriptor != null) {
                // The cast to int drops any fractional part of the descriptor's min and max.
                theMinMinimumReturnRuntimeSetting = (int) intDescriptor.getMin();
                theMaxMinimumReturnRuntimeSetting = (int) intDescriptor.getMax();
            }

            // Zero because the main outlet group has no name to edit.
            theMaxNameLength = 0;

        } catch (CommunicationException e) {
            M11Debug.log("Problem retrieving descriptor for min and max values: " + e);
        }

    }

    @Override
    public IUsageData getStayOffDelay() {
        return getDelay("2E", theStayOffCountdownSetting);

    }

    @Override
    public IUsageData getTurnOffDelay() {
        return getDelay("2D", theTurnOffCountdownSetting);
    }

    @Override
    public IUsageData getTurnOnDelay() {
        return getDelay("AD", theTurnOnCountdownSetting);
    }

    /**
     * Wraps the configured seconds in enumeration usage data typed by that usage's descriptor; a
     * failed descriptor fetch returns null, so callers of the three delay getters must handle
     * null.
     */
    private IUsageData getDelay(String usageName, int seconds) {

        MicroLinkEnumerationUsageData data = null;
        try {
            String usage = getFullFQUN(usageName);
            data = new MicroLinkEnumerationUsageData(seconds,
                            (IEnumerationDescriptor) theMicroLinkSlave.getUsageDescriptor(usage));
        } catch (CommunicationException e) {
            // failure is ignored; no delay data is returned
        }

        return data;
    }

    /**
     * Worked cases: status 0 gives 0; status 6 sets both 0x2 and 0x4 but still yields a single
     * STATE_ON; 0x20A (522) yields STATE_ON plus PENDING_OFF_DELAY; 0x200 alone yields only
     * PENDING_OFF_DELAY; 580, which is 0x244, has 0x200 set but yields STATE_ON alone. Runtime
     * exceptions are logged and rethrown unchanged.
     */
    private int translateUPSStatusToOutletStatus(int upsStatus) {
        int outletStatus = 0;

        try {

            // Outlet is on when any of the bits 0x2, 0x4 or 0x8 is set in UPSStatus_BF
            if ((upsStatus & 2) == 2) {
                outletStatus = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            } else if ((upsStatus & 4) == 4) {
                outletStatus = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            } else if ((upsStatus & 8) == 8) {
                outletStatus = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            }

            // Bit 0x200 marks a pending off delay, except when the status is exactly 580
            if ((upsStatus & 0x200) == 0x200 && upsStatus != 580) {
                outletStatus += ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_OFF_DELAY.getuLBitFieldValue();
            }
        } catch (RuntimeException e) {
            M11Debug.log("Error translating UPSStatus_BF to OutletStatus_BF");
            throw e;
        }
        return outletStatus;
    }
}
