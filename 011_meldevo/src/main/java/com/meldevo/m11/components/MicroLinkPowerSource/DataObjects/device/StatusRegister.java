/*
 * Maintains a status register word assembled from the agent state machine and from other power
 * source objects. updateData calls getNonCachedData, which queries the device for this id and
 * requires an integer reply. getStatusData then builds the word from agent states and from Boolean
 * values read through thePowerSource. updateData caches the word and returns a DataChange only
 * when it changes, and getData serves the cached word. The agent state machine is fetched once in
 * the constructor and consulted on every poll.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.device.SmartBoostStatus;
import com.meldevo.m11.ds.powersource.device.SmartTrimStatus;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;
import com.meldevo.m11.ds.powersource.state.LowRuntime;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * StatusRegister represents the status register of the power source.
 * 
 */

public class StatusRegister extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {
	
	/**
    * The Logger for this class.
    */
    private static final Logger theLogger = Logger.getLogger(StatusRegister.class);

    /**
     * MicroLink Translator used for communicating with the device.
     */
    private IDeviceTranslator theDeviceTranslator;

    /**
     * IPowerSource interface used for retrieving device data.
     */
    private IPowerSourceDataSource thePowerSource;

    /**
     * Cached value for the data.
     */
    private Integer theCachedValue = null;

    /**
     * Outlet system data model.
     */
    private IOutletSystem theOutletSystem;
    private IOSShutdown theOSShutdown;
    
    private ArrayList<Integer> theCachedStatusForOEMDebug = new ArrayList<Integer>();
    /**
     * Name for the dataobject.
     */
    private static final String kDataObjectName = "StatusRegister";

    /**
     * ObjectId for this data object.
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;

    /**
     * Of these ids, getStatusData reads kSmartTrimId, kSmartBoostId, kOverloadId and kBadBatteryId
     * through isStateSet on each poll.
     */
    private static final ObjectId kCalibrationId = CalibrationStatus.kOid;
    private static final ObjectId kSmartTrimId = SmartTrimStatus.kOid;
    private static final ObjectId kSmartBoostId = SmartBoostStatus.kOid;
    private static final ObjectId kOverloadId = com.meldevo.m11.ds.powersource.state.Overload.kOid;
    private static final ObjectId kLowBatteryId = LowRuntime.kOid;
    private static final ObjectId kBadBatteryId = com.meldevo.m11.ds.powersource.state.BatteryNeedsReplacing.kOid;
    private static final ObjectId kSelfTestId = SelfTestStatus.kOid;

    /**
     * Constant to set the StatusRegisterChanged bit (bit 0).
     */
    public static final int kMLIndexStatusChange = (1 << 0);

    /**
     * Constant to set the PowerSafe/Online/Normal bit (bit 1).
     */
    public static final int kMLIndexStateOnLine = (1 << 1);

    /**
     * Constant to set the On Battery bit (bit 2).
     */
    public static final int kMLIndexStateOnBattery = (1 << 2);

    /**
     * Constant to set the Bypass bit (bit 3).
     */
    public static final int kMLIndexStateBypass = (1 << 3);

    /**
     * Constant to set the Ouptut Off bit (bit 4).
     */
    public static final int kMLIndexStateOutputOff = (1 << 4);

    /**
     * Constant to set the Fault bit (bit 5).
     */
    public static final int kMLIndexFault = (1 << 5);

    /**
     * Constant to set the Input Bad bit (bit 6).
     */
    public static final int kMLIndexInputBad = (1 << 6);

    /**
     * Constant to set the current test state (bit 7).
     */
    public static final int kMLIndexTest = (1 << 7);

    /**
     * Constant to set the pending output on bit (bit 8).
     */
    public static final int kMLIndexPendingOutputOn = (1 << 8);

    /**
     * Constant to set the pending output off bit (bit 9).
     */
    public static final int kMLIndexPendingOutputOff = (1 << 9);

    /**
     * Constant to set the commanded state (bit 10).
     */
    public static final int kMLIndexCommanded = (1 << 10);

    /**
     * Constant to set theUPS Maintenance State (bit 11).
     */
    public static final int kMLIndexMaintenance = (1 << 11);

    /**
     * Constant to set the Inquiring State (bit 12).
     */
    public static final int kMLIndexInquiring = (1 << 12);
    
    /**
     * Queried by state name in getStatusData and fetched from the PCBE_M11ComponentManager
     * singleton in the constructor; if that call returns null, every later status build fails with
     * a NullPointerException.
     */
    private IAgentHsm theAgenthsm = null;
    private static final String kSOGStatusKey = "sog_status";

    /**
     * Creates the data object for the given translator and power source.
     */
    public StatusRegister(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource) {
        this.theDeviceTranslator = theDeviceTranslator;
        this.theAgenthsm=PCBE_M11ComponentManager.getInstance().getAgentHsm();
        this.thePowerSource = thePowerSource;

        setDataObjectName(kDataObjectName);
        setDynamic(true);
        addSupportedOid(kObjectId);
        
        theOutletSystem = (IOutletSystem) DataModelRegistry.getDataModel(IOutletSystem.class);
        theOSShutdown = (IOSShutdown) DataModelRegistry.getDataModel(IOSShutdown.class);
    }

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject#getData(ObjectId, int)
     */
    public GetResult getData(ObjectId oid, int aspect) throws InvalidObjectIdException,
            NotInitializedException {

        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log("StatusRegister invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }

        GetResult theResult = new GetResult();

        // Only aspect 0 (the cached word, with NotInitializedException before the first poll) and
        // aspect 1 (availability) are supported; every other aspect returns an error result.
        switch (aspect) {
        case 0: { // Value
            if (theCachedValue == null) {
                throw new NotInitializedException();
            }
            theResult.setValue(theCachedValue);
            break;
        }
        case 1: { // Availability
            theResult.setValue(theCachedValue == null ? kNotAvailable : kAvailable);
            break;
        }
        default: {
        	theResult.setError();
        	break;
        }
        }

        return theResult;
    }

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject#getNonCachedData(ObjectId)
     */
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException,
                                             CommunicationException,
                                             InvalidValueException {
    	
        if (!supportsOid(oid)) {
            if (M11Debug.Development) {
                M11Debug.log("StatusRegister invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }
	    GetResult theReturn = new GetResult();
        
        IUsageData rd = null;	    

        try {
        	rd = theDeviceTranslator.queryDevice(kObjectId.toString());
        } catch (Exception e) {
        	// Exceptions from the query are rewrapped by type: bad value, unknown id, and
        	// everything else as CommunicationException.
        	if (e instanceof InvalidValueException) {
        		throw new InvalidValueException(e);
        	}
           	if (e instanceof InvalidObjectIdException) {
            	throw new InvalidObjectIdException(e);
        	}
           	throw new CommunicationException(e);
        }

        // A missing, not-present or non-integer reply throws InvalidValueException before any
        // status word is built, so updateData propagates the failure and leaves the cache
        // untouched.
        if (rd == null || !rd.isDataPresent()) {
        	if (M11Debug.Development) {
        		M11Debug.log("StatusRegister not present " +rd);
        	}
           	throw new InvalidValueException();
        } 
        if (rd.toInteger() != null) {
        	if (M11Debug.Development) {
        		M11Debug.log("StatusRegisternewValue " +rd);
        	}
        	Integer newValue = getStatusData(rd.toInteger());
        	theReturn.setValue(newValue);
        	
        } else {
        	if (M11Debug.Development) {
        		M11Debug.log("StatusRegister validate failed " +rd);
        	}
           	throw new InvalidValueException();
        }

        return theReturn;
    }
    

    /**
     * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject#updateData()
     */
    public Vector updateData() throws InvalidValueException, CommunicationException {
        
        GetResult result = null;
        Integer newStatus = null;
        Vector theResult = null;

        try {
            // InvalidObjectIdException and ClassCastException are converted so that callers see
            // only the two declared exception types.
            result = (GetResult) getNonCachedData(kObjectId);
            newStatus = (Integer) result.getValue();
            
            if (M11Debug.Development) {
                M11Debug.log("0x" + Integer.toHexString(newStatus.intValue()));
            }
        } catch (InvalidObjectIdException e) {
            // this should never happen
            throw new CommunicationException(e.getMessage(), e);
        } catch (ClassCastException e) {
            // this should never happen
            throw new InvalidValueException(e.getMessage(), e);
        }

        // The first poll always caches and reports the word; later polls report only when it
        // differs. For example, with 0x10 cached and 0x12 polled, the cache is replaced and one
        // DataChange is returned; polling 0x12 again returns null.
        if (theCachedValue == null || !newStatus.equals(theCachedValue)) {
            
        	theCachedValue = newStatus;
            theResult = new Vector();
            theResult.addElement(new DataChange(kObjectId, theCachedValue));
            theLogger.warn(theCachedValue.toString() +" 0x" + Integer.toHexString(newStatus));
        }
        
        return theResult;
    }

    /**
     * Each updateBitValue call pairs one mask with a condition. Bit 0 takes the calibrating state,
     * bit 3 on battery, bit 4 online, bit 5 the overload object, bit 6 low battery or discharged,
     * bit 7 the battery-replacement object and bit 8 self-test. Bits 10 to 12 are never passed.
     */
    private Integer getStatusData(int theRawStatusValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
    	Integer presentStatusValue = null;
        // the status is rebuilt from the agent state, the raw device value is not used
        StatusRegisterData theData = new StatusRegisterData(0);
        
        if (M11Debug.Development) {
        	M11Debug.log("Creating mask for status");
        }
        if (presentStatusValue == null) {
            theData.updateBitValue(kMLIndexStatusChange, theAgenthsm.isIn("UPS_CALIBRATING_STATE"));
            theData.updateBitValue(kMLIndexStateBypass, theAgenthsm.isIn("UPS_ON_BATTERY_STATE"));
            // For example, an online agent with SmartTrim true and every other condition false
            // passes true only for masks 0x10 and 0x02.
            boolean isOnline = theAgenthsm.isIn("UPS_ONLINE_STATE");
            theData.updateBitValue(kMLIndexStateOutputOff, isOnline);
            theData.updateBitValue(kMLIndexFault, isStateSet(kOverloadId));
            theData.updateBitValue(kMLIndexInputBad, theAgenthsm.isIn("UPS_LOW_BATTERY_STATE")||theAgenthsm.isIn("UPS_BATTERY_DISCHARGED_STATE"));
            theData.updateBitValue(kMLIndexTest, isStateSet(kBadBatteryId));
            theData.updateBitValue(kMLIndexPendingOutputOn, theAgenthsm.isIn("UPS_SELFTEST_STATE"));

            // kMLIndexPendingOutputOff is always passed false, whatever the agent state.
            theData.updateBitValue(kMLIndexPendingOutputOff, false);

            // SmartTrim and SmartBoost are only reported while online
            if (isOnline) {
            	// When not online, these two masks are not passed at all, so bits 1 and 2 are left
            	// as they were after constructing StatusRegisterData with 0.
            	theData.updateBitValue(kMLIndexStateOnLine, isStateSet(kSmartTrimId));
                theData.updateBitValue(kMLIndexStateOnBattery, isStateSet(kSmartBoostId));
            }

        }

        if (M11Debug.Development) {
        	M11Debug.log("mask at end: " + theData.getRegisterData());
        }
        return theData.getRegisterData();
    	
    }
    
    /**
     * Reads another data object through the power source. Any value that is not a Boolean,
     * including null, counts as false, while exceptions from get propagate and fail the whole
     * poll.
     */
    private boolean isStateSet(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
    	boolean theReturn = false;
    	GetResult r = thePowerSource.get(oid);
    	Object o = r.getValue();
    	if (o instanceof Boolean) {
    		theReturn = ((Boolean) o).booleanValue();
    	}
    	return theReturn;
    }
}
