/*
 * Exposes the battery-system data of one MicroLink device through IBatterySystem, drawing on three
 * separate backends. Live readings, settings and test commands go to the slave's usages, either by
 * XPath through the superclass helpers or by short usage ids such as "20" or "31" passed to
 * getData and setData. The temperature and time-on-battery thresholds go through a static
 * IDataSource keyed by ObjectId instead. The last self-test and run-time calibration results and
 * dates are kept in permanent storage under the component id. Read failures are mostly logged and
 * turned into null, an empty list, NaN or a default, so callers have to check return values
 * instead of catching exceptions.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold;
import com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold;
import com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold;
import com.meldevo.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * @brief This class provides access to the battery system specific data items
 * of the MicroLink data model
 * It is formed as a wrapper/helper around the MicroLinkSlave abstraction
 */
public class MicroLinkBatterySystem extends AbstractCollectionDataModel
                                    implements IBatterySystem {

    // loggers
    private static Logger logger = Logger.getLogger(MicroLinkBatterySystem.class);

    /**
     * Static, so one data source is shared by every instance; setDataSource on any instance
     * replaces it for all, and it must be set before get or set is used.
     */
    private static IDataSource theM11DataSource = null;    
    /**
     * Permanent storage and component id together key the persisted test results and dates; either
     * may be null, which only some of the storage methods check for.
     */
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;

    /**
     * Keys under the component id in permanent storage: the result and date of the last self-test,
     * then the result and date of the last run-time calibration.
     */
    private static final String kLastSelfTestResultConfigurationKey        = "SelfTestResult";
    private static final String kLastSelfTestConfigurationKey              = "SelfTestDate";
    private static final String kLastRunTimeCalibrationTestResultConfigurationKey        = "CalibrationResult";
    private static final String kLastRunTimeCalibrationTestConfigurationKey              = "CalibrationDate";

    /**
     * ObjectIds read and written through the M11 data source by get and set, not through the slave
     * usages.
     */
    private static final ObjectId kHiInternalTempThresholdOid = HiInternalTempThreshold.kOid;
    private static final ObjectId kInternalTempWarningThresholdOid = InternalTempWarningThreshold.kOid;
    private static final ObjectId kTimeOnBatteryThresholdOid = TimeOnBatteryThreshold.kOid;    
    
    /**
     * The superclass receives the slave and the BatterySystem collection XPath prefix, while most
     * methods below still pass full XPath expressions of their own.
     */
    public MicroLinkBatterySystem( IMicroLinkSlave theSlave, 
                                   IPermanentStorage thePermanentStorage,
                                   ComponentID theComponentId)                                   
    {
        // Set up the collection data model, using its prefix.
        super( theSlave, "//collection[@name='BatterySystem']/fqun" );
        
        this.thePermanentStorage = thePermanentStorage;
        this.theComponentId = theComponentId;
    }
    
    /**
     * Battery lifetime prediction state
     */    
	public ArrayList<Integer> getBatteryLifeTimeStatusBFValues() {
		logger.debug("Called getBatteryLifeTimeStatusBFValue");
		ArrayList<Integer> batteryLifeTimeStatusArrayList = new ArrayList<Integer>();
		try {
			// Each usage matching the XPath adds one Integer, in the order returned, so several
			// battery entries give several values; a null list or a DataModelException leaves the
			// result empty.
			ArrayList<IUsageData> thePredictionStateUoList =
					getDataUsingXPath("//collection[@name='BatterySystem']//usage[@name='LifeTimeStatus_BF']/fqun");
			if (null != thePredictionStateUoList) {
                for(IUsageData theUO : thePredictionStateUoList) {
                    batteryLifeTimeStatusArrayList.add(theUO.toInteger());
                }
            }
		} catch (DataModelException dme) {
			logger.error("Problem retrieving battery lifetime status " + dme);
		}

		return batteryLifeTimeStatusArrayList;
	}

	/**
	 * Maps each raw bitfield from getBatteryLifeTimeStatusBFValues to one prediction state.
	 */
	public ArrayList<BatteryLifeTimePredictionState> getPerBatteryLifeTimeStatus() {
		ArrayList<BatteryLifeTimePredictionState> theString = new ArrayList();
		ArrayList<Integer> theLifeTimeArrayList = getBatteryLifeTimeStatusBFValues();

		for (int i=  0; i < theLifeTimeArrayList.size(); i++) {
			int theLifeTimeStatus = theLifeTimeArrayList.get(i);
			// Bits are tested in a fixed priority and the first one set wins, so 0x06 (0x02 and
			// 0x04 both set) yields NEAR_END. A value with none of the five bits, such as 0 or
			// 0x20, adds nothing, so the result can be shorter than the input list and positions
			// no longer line up.
			if (isBitSet(theLifeTimeStatus, 0x01)) {
				theString.add(IBatterySystem.BatteryLifeTimePredictionState.OK);
			} else if (isBitSet(theLifeTimeStatus, 0x02)) {
				theString.add(IBatterySystem.BatteryLifeTimePredictionState.NEAR_END);
			} else if (isBitSet(theLifeTimeStatus, 0x04)) {
				theString.add(IBatterySystem.BatteryLifeTimePredictionState.EXCEEDED);
			} else if (isBitSet(theLifeTimeStatus, 0x08)) {
				theString.add(IBatterySystem.BatteryLifeTimePredictionState.NEAR_END_ACK);
			} else if (isBitSet(theLifeTimeStatus, 0x10)) {
				theString.add(IBatterySystem.BatteryLifeTimePredictionState.EXCEEDED_ACK);
			}
		}
			
		return theString;
	}

	public Integer getEventCounter() throws DataModelException {
		logger.debug("Called getBatteryEventCounter");
		return getFirstUsageByXPathAsInteger("//collection[@name='BatterySystem']//usage[@name='EventCounter']/fqun");
	}

	public Integer getTotalTime() throws DataModelException {
		logger.debug("Called getTotalTime");
		return getFirstUsageByXPathAsInteger("//collection[@name='BatterySystem']//usage[@name='TotalTime_4B']/fqun");
	}

	/**
	 * Alarm settings
	 */
	public Integer getAlarmNotificationSetting() throws DataModelException {
		logger.debug("Called getAlarmNotificationSetting");
		return getFirstUsageByXPathAsInteger("//collection[@name='BatterySystem']//usage[@name='AlarmNotificationSetting_D_EN']/fqun");
	}

    /**
     * The getter, setter, Min and Max all address the same AlarmNotificationSetting_D_EN usage, so
     * the limits returned by Min and Max apply to values written here.
     */
    public void setAlarmNotificationSetting(Integer value) throws DataModelException {
	    logger.debug("Called setAlarmNotificationSetting");
		setDataUsingXPath("//collection[@name='BatterySystem']//usage[@name='AlarmNotificationSetting_D_EN']/fqun", value );
    }

	public Integer getAlarmNotificationSettingMax() {
		logger.debug("Called getAlarmNotificationSettingMax");
		// The flag is false for the maximum here and true in the Min variant; the Min/Max helpers
		// do not declare DataModelException, so they do not add it to the signature.
		return getUsageMinOrMaxAsInteger("//collection[@name='BatterySystem']//usage[@name='AlarmNotificationSetting_D_EN']/fqun", false);
	}

	public Integer getAlarmNotificationSettingMin() {
		logger.debug("Called getAlarmNotificationSettingMin");
		return getUsageMinOrMaxAsInteger("//collection[@name='BatterySystem']//usage[@name='AlarmNotificationSetting_D_EN']/fqun", true);
	}

	public Integer getAlarmReminderIntervalSetting() throws DataModelException {
		logger.debug("Called getAlarmReminderIntervalSetting");
		return getFirstUsageByXPathAsInteger("//collection[@name='BatterySystem']//usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun");
	}

    public void setAlarmReminderIntervalSetting(Integer value) throws DataModelException {
        logger.debug("Called setAlarmReminderIntervalSetting");
		setDataUsingXPath("//collection[@name='BatterySystem']//usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun", value );
    }

	public Integer getAlarmReminderIntervalSettingMax() {
		logger.debug("Called getAlarmReminderIntervalSettingMax");
		return getUsageMinOrMaxAsInteger("//collection[@name='BatterySystem']//usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun", false);
	}

	public Integer getAlarmReminderIntervalSettingMin() {
		logger.debug("Called getAlarmReminderIntervalSettingMin");
		return getUsageMinOrMaxAsInteger("//collection[@name='BatterySystem']//usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun", true);
	}

    /**
     * Battery pack information.
     * External and internal battery pack information is read from their
     * own collections, falling back to the BatterySystem collection when
     * those don't provide it.
     *
     * The generic battery pack information is read from the BatterySystem
     * collection.
     */

    /**
     * External Battery Pack
     */
    public Integer getExternalBatteryPacks() throws DataModelException {
        logger.debug("Called getExternalBatteryPacks");
    	// The starts-with test matches any usage whose name begins with BatteryPackQty inside the
    	// ExternalBattery collection, and only the first match is converted.
    	Integer result = getFirstUsageByXPathAsInteger( "//collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun" );
        // The fallback prefix ExternalBatteryPackQty also matches the
        // ExternalBatteryPackQtySetting usage that setExternalBatteryPacks writes.
        if( null == result ) {
            // Fall back to the BatterySystem collection.
    		result = getFirstUsageByXPathAsInteger(
                "//collection[@name='BatterySystem']//usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun" );
        }
        return result;
    }

    ///
    /// External battery pack quantity setting
    ///
    public void setExternalBatteryPacks(Integer value) throws DataModelException {
        logger.debug("Called setExternalBatteryPacks");
    	// Always writes to the BatterySystem collection, even when the getter read its value from
    	// the ExternalBattery collection.
    	setDataUsingXPath( "//collection[@name='BatterySystem']//usage[@name='ExternalBatteryPackQtySetting']/fqun", value );
    }

    public Integer getExternalBatteryPackMax() {
    logger.debug("Called getExternalBatteryPackMax");
        // The same two-step lookup as the getter is applied to the range, so the minimum and
        // maximum can come from a different collection than the setting that is written.
        Integer result = getUsageMinOrMaxAsInteger(
            "//collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun", false );
        if( null == result ) {
            // Fall back to the BatterySystem collection.
    		result = getUsageMinOrMaxAsInteger( 
              "//collection[@name='BatterySystem']//usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun", false );
        }
	    return result;
    }

    public Integer getExternalBatteryPackMin() {
        logger.debug("Called getExternalBatteryPackMin");
        Integer result = getUsageMinOrMaxAsInteger( 
            "//collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun", true );
        if( null == result ) {
            // Fall back to the BatterySystem collection.
    	    result = getUsageMinOrMaxAsInteger( 
                "//collection[@name='BatterySystem']//usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun",true );
        }
	    return result;
    }

    ///
    /// external battery pack SKU
    ///
    public String getExternalBatteryPackSKU() throws DataModelException {
        logger.debug("Called getExternalBatteryPackSKU");
    	// The SKU is trimmed of leading and trailing whitespace; a null result is passed through
    	// unchanged.
    	String theSKU = getFirstUsageByXPathAsString( "//collection[@name='ExternalBattery']//usage[@name='SKU_STR']/fqun" );
    	if(null != theSKU) {
			theSKU = theSKU.trim();
		}
		return theSKU;
    }		

    ///
    /// internal battery pack quantity setting
    ///
    public Integer getInternalBatteryPacks() throws DataModelException {
        logger.debug("Called getInternalBatteryPacks");
    	// Mirrors the external lookup: the InternalBattery collection first, then the
    	// InternalBatteryPackQty prefix in BatterySystem, whose matches include
    	// InternalBatteryPackQtySetting.
    	Integer result = getFirstUsageByXPathAsInteger("//collection[@name='InternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun");
        if( null == result ) {
            // Fall back to the BatterySystem collection.
    		result = getFirstUsageByXPathAsInteger(
                "//collection[@name='BatterySystem']//usage[starts-with(@name,'InternalBatteryPackQty')]/fqun");
        }
    	return result;
    }

    public void setInternalBatteryPacks(Integer value) throws DataModelException {		
        logger.debug("Called setInternalBatteryPacks");
    	// As with the external packs, writes go only to the BatterySystem setting usage.
    	setDataUsingXPath( "//collection[@name='BatterySystem']//usage[@name='InternalBatteryPackQtySetting']/fqun", value );
    }

    public Integer getInternalBatteryPackMax() {
        logger.debug("Called getInternalBatteryPackMax");
        Integer result = getUsageMinOrMaxAsInteger(
            "//collection[@name='InternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun", false );
        if( null == result ) {
            // Fall back to the BatterySystem collection.
    		result = getUsageMinOrMaxAsInteger( 
              "//collection[@name='BatterySystem']//usage[starts-with(@name,'InternalBatteryPackQty')]/fqun", false );
        }
	    return result;
    }

    public Integer getInternalBatteryPackMin() {
        logger.debug("Called getInternalBatteryPackMin");
        Integer result = getUsageMinOrMaxAsInteger(
            "//collection[@name='InternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun", true );
        if( null == result ) {
            // Fall back to the BatterySystem collection.
    	    result = getUsageMinOrMaxAsInteger(
                "//collection[@name='BatterySystem']//usage[starts-with(@name,'InternalBatteryPackQty')]/fqun",true );
        }
	    return result;
    }

    ///
    /// internal battery pack SKU
    ///
    public String getInternalBatteryPackSKU() throws DataModelException {
        logger.debug("Called getInternalBatteryPackSKU");
		String theSKU = getFirstUsageByXPathAsString( "//collection[@name='InternalBattery']//usage[@name='SKU_STR']/fqun" );
    	if(null != theSKU) {
			theSKU = theSKU.trim();
		}
		return theSKU;
    }
	
    ///
    /// generic battery pack system SKU
    ///
    public String getGenericBatteryPackSKU() throws DataModelException {
        logger.debug("Called getGenericBatteryPackSKU");
		// Unlike the external and internal SKUs, this one is read from the BatterySystem
		// collection itself.
		String theSKU = getFirstUsageByXPathAsString( "//collection[@name='BatterySystem']//usage[@name='SKU_STR']/fqun" );
    	if(null != theSKU) {
			theSKU = theSKU.trim();
		}
		return theSKU;
    }

    public Date getBatteryInstallationDate() 
    throws DataModelException {
        logger.debug("Called getBatteryInstallationDate");
    	// Reads the DateSetting usage, which getFirstUsageByXPathAsDate converts to a Date.
    	return getFirstUsageByXPathAsDate("//collection[@name='BatterySystem']//usage[@name='DateSetting']/fqun");
    }

    public Date getMaxBatteryInstallationDate()
    throws DataModelException {
        logger.debug("Called getMaxBatteryInstallationDate");
		// The upper bound is the current clock time, so it changes on every call, and an
		// installation date later than the moment of the call falls outside it.
		Calendar now = Calendar.getInstance();
        return now.getTime();
    }

    public void setLastBatteryReplacementDate(Date lastBatteryReplacementDate) throws DataModelException {
        logger.debug("Called setLastBatteryReplacementDate with " + lastBatteryReplacementDate);
        // Before the write, the Date is turned into an integer day count by the shared Utils
        // helper.
        int daysSince1Jan2000 = Utils.daysSince1Jan2000( lastBatteryReplacementDate );
        // OID 48 is the Last Battery Replacement Date
        setData( "48", daysSince1Jan2000 );
    }

    public ArrayList<Date> getPerBatteryPredictedReplacementDate()
    {
        logger.debug("Called getPerBatteryPredictedReplacementDate");
        ArrayList<Date>thePredictedReplacementDateList = new ArrayList<Date>();

        try {
            // One Date per matching Date usage; if the lookup throws, the empty list created above
            // is returned instead.
            thePredictedReplacementDateList =
                getUsagesByXPathAsDate("//collection[@name='BatterySystem']//usage[@name='Date']/fqun");
        } catch (DataModelException dme) {
            logger.error("Problem retrieving predicted battery replacement date: " + dme);
        }

        return thePredictedReplacementDateList;
    }

	@Override
	public Integer getRuntimeRemaining() {
		logger.debug("Called getRuntimeRemaining");
        Integer result = null;
		// Usage "24" is read through getData; when that returns null the result stays null rather
		// than 0.
		IUsageData theRuntimeRemaining = getData( "24" );
        if( null != theRuntimeRemaining ) {
            result = theRuntimeRemaining.toInteger();
		}
        return result;
	}

	public Integer getInternalTemperatureDecPointLocation() {
		logger.debug("Called getInternalTemperatureDecPointLocation");
        // Gives the decimal-point position of usage "22", the same usage getTemperature reads, so
        // callers can format that value.
        return getUsageDecPointLocation( "22" );
	}

	public Double getTemperature()
	{
		logger.debug("Called getTemperature");
		Double result = null;
		IUsageData theTemperature = getData("22");

		if (null != theTemperature) {
			// The float value is widened to double, which keeps the number unchanged; a missing
			// usage gives null.
			result = theTemperature.toFloat().doubleValue();
		}
		return result;
	}

	public Double getStateOfChargePct() {
		logger.debug("Called getStateOfChargePct");
		Double result = null;
		IUsageData theCapacity = getData( "20" );
		if( null != theCapacity ) {
			result = theCapacity.toFloat().doubleValue();
		}
		return result;
	}

		
	public Integer getStateOfChargePctDecPointLocation()
	{
		logger.debug("Called getStateOfChargePctDecPointLocation");
		// The decimal-point position and the units both describe usage "20", the same usage
		// getStateOfChargePct reads.
		return getUsageDecPointLocation( "20" );
	}

	public String getStateOfChargePctUnits()
	{
		logger.debug("Called getStateOfChargePctUnits");
		return getUsageUnits( "20" );
	}

	public Double getVoltageDC()
	{
		logger.debug("Called getVoltageDC");
		Double result = null;
		IUsageData theVdc = getData( "21" );
		if( null != theVdc) {
			result = theVdc.toFloat().doubleValue();
		}
		return result;
	}
	
	public Integer getVoltageDCDecPointLocation() {
		logger.debug("Called getVoltageDCDecPointLocation");
		return getUsageDecPointLocation( "21" );
	}
	
	public boolean isLowRuntimeWarningSettingSupported() {
		logger.debug("Called isLowRuntimeWarningSettingSupported");
        // The setting counts as supported only when usage "31" yields data, so any read failure
        // also reports it as unsupported.
        return getLowRuntimeWarningSetting() != null;
	}
	
	public Double getLowRuntimeWarningSettingMin() {
		logger.debug("Called getLowRuntimeWarningSettingMin");
		// The range comes from the usage's own min and max as Doubles, while the setting itself is
		// read and written as an int.
		return getUsageMin( "31" );
	}
	
	public Double getLowRuntimeWarningSettingMax() {
		logger.debug("Called getLowRuntimeWarningSettingMax");
		return getUsageMax( "31" );
	}
	
	public String getLowRuntimeWarningSettingUnits() {
		logger.debug("Called getLowRuntimeWarningSettingUnits");
		return getUsageUnits( "31" );
	}
	
    @Override
	public Integer getLowRuntimeWarningSetting() {
		logger.debug("Called getLowRuntimeWarningSetting");
        Integer result = null ;
		IUsageData theWarningRuntimeThreshold = getData("31");
        if( null != theWarningRuntimeThreshold ) {
            result = theWarningRuntimeThreshold.toInteger();
        }
		return result;
	}
	
	public void setLowRuntimeWarningSetting( int theNewLowRuntimeWarningSetting )
	{
		logger.debug(String.format("Called setLowRuntimeWarningSetting(%d)", theNewLowRuntimeWarningSetting));
	
		// A failed write is only logged at debug level; the void return gives callers no way to
		// see it.
		try {
			setData("31", theNewLowRuntimeWarningSetting);
		} catch (DataModelException e) {
			logger.debug("setLowRuntimeWarningSetting() - faled: " + e);
		}
	}
	
	public boolean isTimeOnBatteryThresholdSupported() {
		logger.debug("Called isTimeOnBatteryThresholdSupported");
        // Supported only when the data source returns an Integer for the threshold OID.
        return getTimeOnBatteryThreshold() != null;
	}
	
	public Double getTimeOnBatteryThresholdMin() {
		logger.debug("Called getTimeOnBatteryThresholdMin");
		// Fixed bounds of 0 and 3600 rather than values read from the device or data source.
		return 0.0;
	}

	public Double getTimeOnBatteryThresholdMax() {
		logger.debug("Called getTimeOnBatteryThresholdMax");
		return 3600.0;
	}
	
	public Integer getTimeOnBatteryThreshold() {
		logger.debug("Called getTimeOnBatteryThreshold");
        Integer result = null;
		// Any value that is not an Integer, including the null that get returns on failure,
		// produces null.
		Object value = get( kTimeOnBatteryThresholdOid );
        if( value instanceof Integer ) {
            result = (Integer) value;
        }
        return result;
	}

	public void setTimeOnBatteryThreshold( int value )
	{
		logger.debug("Called setTimeOnBatteryThreshold");
		set(kTimeOnBatteryThresholdOid, value);
	}

    public float getInternalTempWarningThreshold() {
            
        logger.debug("Called getInternalTempWarningThreshold");

        // NaN stands for "unavailable"; because NaN != NaN, callers have to test it with
        // Float.isNaN and not with ==.
        Float threshold = Float.NaN;
        Object value = get( kInternalTempWarningThresholdOid );

        if( value instanceof Float ) {
            threshold = (Float) value;
        }
        
        return threshold;
    }
    
    public void setInternalTempWarningThreshold( Float threshold )
    {
        logger.debug("Called setInternalTempWarningThreshold");
	    set( kInternalTempWarningThresholdOid, threshold );
    }
    
    public float getInternalTempExceededThreshold() {
        
        logger.debug("Called getInternalTempExceededThreshold");
        Float threshold = Float.NaN;
        // Same pattern as the warning threshold, but for the HiInternalTempThreshold OID; a
        // non-Float or failed read gives NaN.
        Object value = get( kHiInternalTempThresholdOid );

        if( value instanceof Float ) {
            threshold = (Float) value;
        }
        
        return threshold;
    }
    
    public void setInternalTempExceededThreshold( Float threshold ) {
            
        logger.debug("Called setInternalTempExceededThreshold");
        set( kHiInternalTempThresholdOid, threshold );
    }
    
    /**
    * Battery tests
    */
    public boolean startReplaceBatteryTest() {
        logger.debug("Called startReplaceBatteryTest");

        boolean status = false;
        try {
            // Writing 1 to usage "10" starts the test; true only means setData did not throw, not
            // that the test ran or passed.
            setData( "10", 1 );
            status = true;
       } catch (DataModelException e) {
            logger.debug("startReplaceBatteryTest() - faled: " + e);
       }

       return status;
    }

	@Override
	public int getReplaceBatteryTestStatusBFValue() {
		logger.debug("Called getReplaceBatteryTestStatusBFValue");

        // 0 is returned when usage "11" is null, is not a bit-field usage, or holds no data, and 0
        // decodes as an unknown result in createBatteryTestStatusString.
        int bitfield_value = 0;
		IUsageData theTestStatus = getData("11");
		if( theTestStatus instanceof MicroLinkBitFieldUsageData ) {
            if (theTestStatus.isDataPresent()) {
                bitfield_value = theTestStatus.toInteger();
            }
		}
		return bitfield_value;
	}

	public ArrayList<String> getReplaceBatteryTestStatusString() {
        logger.debug("Called ReplaceBatteryTestStatusString");
        // Decodes the bitfield into a single-element list of message keys.
        int theBitfieldValue = getReplaceBatteryTestStatusBFValue();
        logger.debug("bitfield_value=" + theBitfieldValue);
        return createBatteryTestStatusString(theBitfieldValue);
        }


	public String getReplaceBatteryTestStatusFromPS() {
        logger.debug("Called getReplaceBatteryTestStatusFromPS");
        // "NO" is returned when storage or component id is missing, or when the read throws
        // StorageEntryException.
        String theStatus = "NO";
        if(thePermanentStorage == null || theComponentId == null){
            logger.info("getReplaceBatteryTestStatusFromPS() - null passed in");
            return theStatus;
        }
        try{ 
              // The stored value is cast to String, so the result key must have been written as a
              // String, as setReplaceBatteryTestStatusInPS does.
              theStatus = (String) thePermanentStorage.readData( theComponentId, kLastSelfTestResultConfigurationKey );
        }catch(StorageEntryException see){
            logger.debug("unable to retrieve last SelfTest result from PS");
        }
        return theStatus;
    }

	@Override
	public boolean setReplaceBatteryTestStatusInPS(String theStatus) {
        logger.debug("Called setReplaceBatteryTestStatusFromPS");
        boolean status = false;
		// Nothing is written when the status, storage or component id is null, and false is
		// returned; true only after writeData completes without an exception.
		if(theStatus == null || thePermanentStorage == null || theComponentId == null){
			logger.info("setReplaceBatteryTestStatusInPS() - null passed in");
			return status;
		}
		try{ 
			thePermanentStorage.writeData( theComponentId, kLastSelfTestResultConfigurationKey, theStatus );
			status = true;
		}catch(StorageEntryException see){
			logger.debug("unable to retrieve set last SelfTest result in PS");
		}
		return status;
	}

	public Date getLastSelfTestDate() {
        Date theDate = null;
        try{ 
              // Returns null when the read throws; the value is cast to Date, matching what
              // setLastSelfTestDate stores.
              theDate = (Date) thePermanentStorage.readData( theComponentId, kLastSelfTestConfigurationKey );
        }catch(StorageEntryException see){
            logger.debug("unable to retrieve last SelfTest date");
        }
        
        return theDate;
    }

	@Override
	public void setLastSelfTestDate(Date theDate) {
        try{ 
            // A failed write is only logged, so callers of this void method cannot detect it.
            thePermanentStorage.writeData( theComponentId, kLastSelfTestConfigurationKey, theDate );
      }catch(StorageEntryException see){
            logger.debug("unable to write last SelfTest date");
      }
    }
    
    /**
    * Run time calibration test
    */
	@Override
	public boolean startRunTimeCalibrationTest() {
        logger.debug("Called startRunTimeCalibrationTest");
        boolean status = false;
        try {
            // Usage "12" is the command for both calibration operations: 1 here, 2 in
            // abortRunTimeCalibrationTest. True means only that setData did not throw.
            setData( "12", 1 );
            status = true;
       } catch (DataModelException e) {
            logger.debug("startRunTimeCalibrationTest() - faled: " + e);
       }

       return status;
    }

	@Override
	public boolean abortRunTimeCalibrationTest() {
        logger.debug("Called stopRunTimeCalibrationTest");
        boolean status = false;

       try {
            setData( "12", 2 );
		   status = true;
       } catch (DataModelException e) {
            logger.info("abortRunTimeCalibrationTest() - faled: " + e);
       }

       return status;
    }

	@Override
	public int getRunTimeCalibrationStatusBFValue() {
        logger.debug("Called getRunTimeCalibrationStatusBFValue");
                    
        int bitfield_value = 0;
		// The status is read from usage "13" under the same rules as the replace-battery status: 0
		// unless it is a bit-field usage with data present.
		IUsageData theTestStatus = getData("13");
		if( theTestStatus instanceof MicroLinkBitFieldUsageData ) {
            if (theTestStatus.isDataPresent()) {
                bitfield_value = theTestStatus.toInteger();
            }
		}
		return bitfield_value;
	}

	public ArrayList<String> getRunTimeCalibrationStatusString() {
        logger.debug("Called getRunTimeCalibrationStatusString");
        int theBitfieldValue = getRunTimeCalibrationStatusBFValue();
        return createBatteryTestStatusString(theBitfieldValue);
        }

	public int getRunTimeCalibrationTestStatusFromPS() {
		 logger.debug("Called getRunTimeCalibrationTestStatusFromPS");
        // 1 is the default when storage or component id is missing, or when the read throws
        // StorageEntryException.
        int theStatus = 1;
        if(thePermanentStorage == null || theComponentId == null){
            logger.debug("getRunTimeCalibrationTestStatusFromPS() - null passed in");
            return theStatus;
        }
        try{ 
            // The stored object is cast to Integer and unboxed into the int result, matching what
            // setRunTimeCalibrationTestStatusInPS writes.
            theStatus = (Integer) thePermanentStorage.readData( theComponentId, kLastRunTimeCalibrationTestResultConfigurationKey );
      }catch(StorageEntryException see){
            logger.debug("unable to retrieve last RTC result from PS");
      }

      return theStatus;
    }

	@Override
	public boolean setRunTimeCalibrationTestStatusInPS( Integer theTestResult ) {
	 	logger.debug("Called setRunTimeCalibrationTestStatusInPS");
        boolean result = false;
		// The same guard as the self-test variant: any null argument or dependency returns false
		// without writing.
		if(theTestResult == null || thePermanentStorage == null || theComponentId == null){
			logger.debug("setReplaceBatteryTestStatusFromPS() - null passed in");
			return result;
		}
		try{ 
			thePermanentStorage.writeData( theComponentId, kLastRunTimeCalibrationTestResultConfigurationKey, theTestResult );
			result = true;
		}catch(StorageEntryException see){
			logger.debug("unable to set last RTC result in PS");
		}

      return result;
    }

	public Date getLastRunTimeCalibrationTestDate() {
		logger.debug("Called getLastRunTimeCalibrationTestDate");
        Date theDate = null;
        try{ 
            // Returns null when the read throws; the value stored under CalibrationDate is
            // expected to be a Date.
            theDate = (Date) thePermanentStorage.readData( theComponentId, kLastRunTimeCalibrationTestConfigurationKey );
      }catch(StorageEntryException see){
            logger.debug("unable to retrieve last RunTimeCalibration date");
      }
        
        return theDate;
    }

	@Override
	public void setLastRunTimeCalibrationDate( Date theDate ) {
		logger.debug("Called setLastRunTimeCalibrationDate");
        try{ 
            thePermanentStorage.writeData( theComponentId, kLastRunTimeCalibrationTestConfigurationKey, theDate );
      }catch(StorageEntryException see){
            logger.debug("unable to write last RTC test date");
      }
    }

    /**
    * Battery error
    */
	@Override
	public boolean isBatteryDisconnected() {
		boolean result = false;
		try { 
			// The bitfield comes from getBatterySystemError, whose XPath matches
			// BatterySystemError_BF anywhere in the model, not only inside the BatterySystem
			// collection. A null bitfield or any exception gives false.
			Integer bv = getBatterySystemError();
            if( null != bv ) {
                // Only bit 0x01 matters here, so 0x05 reports disconnected and 0x04 does not.
                if( isBitSet( bv, 0x01 ) ) {
			        result = true;
                }
			}
		} catch(Exception e) {
			logger.error("isBatteryDisconnected() - exception: ",e);
		}
		return result;
	}
	
	@Override
	public boolean isBatteryReplacementRequired() {
		boolean result = false;
		try { 
			Integer bv = getBatterySystemError();
            if( null != bv ) {
                // Bit 0x04 of the same error bitfield, so 0x05 reports both disconnection and a
                // required replacement.
                if( isBitSet( bv, 0x04 ) ) {
                    result = true;
                }
			}
		} catch(Exception e) {
			logger.error("isBatteryReplacementRequired() - exception: ",e);
		}
		return result;
	}
	
    /**
    * Battery test interval
    */
	public boolean isBatteryTestIntervalSettingSupported() {
		logger.debug( "Called isBatteryTestIntervalSettingSupported" );
        // Supported only when usage "18" lists at least one named value.
        return getBatteryTestIntervalSettingValues().size() > 0;
	}
	
	public ArrayList<String> getBatteryTestIntervalSettingValues() {
		logger.debug( "Called getBatteryTestIntervalSettingValues" );
		// Usage "18" is an enumerated setting; its value names are the strings accepted by
		// setBatteryTestIntervalSettingByValueName.
		return getSupportedUsageValueNames( "18" );
	}

	public String getBatteryTestIntervalSettingValueName() {
		logger.debug( "Called getBatteryTestIntervalSettingValueName" );
		String theValueName = "";
		try {
			// Returns the initial value when the lookup throws DataModelException.
			theValueName = getUsageValueName( "18", null );
		} catch( DataModelException dme ) {
			logger.info( String.format( "getBatteryTestIntervalSettingValueName() - Exception: %s", dme ) );
		}

        return theValueName;
    }

	public void setBatteryTestIntervalSettingByValueName(String theSettingName) {
		logger.debug( "Called setBatteryTestIntervalSettingByValueName with " + theSettingName );
		try {
			// The setting is chosen by one of the names from getBatteryTestIntervalSettingValues;
			// an unknown name or a failed write is only logged at info level.
			addUsageValueByName( "18", theSettingName, 0 );
		} catch (DataModelException e) {
			logger.info(
                String.format(
                "setBatteryTestIntervalSettingByValueName(%s) - unable to set value: %s",
                theSettingName,
                e ) );
		}
	}

	/*
    *Utility methods
    */
	public Integer getBatterySystemError() throws DataModelException {
        // get the Bitfield value
	    return getFirstUsageByXPathAsInteger("//usage[@name='BatterySystemError_BF']/fqun");
    }
    
    @Override
    public void setDataSource( IDataSource theM11DataSource )
    {
        // Assigns the static field, so the new source applies to every MicroLinkBatterySystem, not
        // just this one.
        MicroLinkBatterySystem.theM11DataSource = theM11DataSource;
    }

    public Object get( ObjectId theOid )
    {
        Object theValue = null;

        // A null OID returns null at once, without touching the data source.
        if( null == theOid ) {
            return theValue;
        }

        try {
            // Invalid OIDs and communication failures are logged and give null, which the
            // threshold getters turn into null or NaN.
            theValue = theM11DataSource.get( theOid ).getValue();
        } catch (InvalidObjectIdException ioe) {
            String msg = "getObject: InvalidObjectIdException - " + theOid.toString();
            logger.error(msg);
        } catch (CommunicationException ce) {
            String msg = "getObject: CommunicationException - " + theOid.toString();
            logger.error(msg);
        }
        
        return theValue;
    }

    public boolean set( ObjectId theOid, Object theValue)
    {
        boolean status = false;
        // A null OID returns false with no call to the data source.
        if( null == theOid ) {
            return status;
        }
        try {
            // The result is the data source's own success flag; every caught exception leaves it
            // false, so false covers both a rejected value and a failed call.
            status = theM11DataSource.set( theOid, theValue ).wasSuccessful();
        } catch(InvalidValueException ive) {
            String msg = "setObject: InvalidValueException - " + theOid.toString();
            logger.error(msg);
        } catch (InvalidObjectIdException ioe) {
            String msg = "setObject: InvalidObjectIdException - " + theOid.toString();
            logger.error(msg);
        } catch (CommunicationException ce) {
            String msg = "setObject: CommunicationException - " + theOid.toString();
            logger.error(msg);
        } catch (Exception e) {
            String msg = "setObject: " + e.toString() + " OID: " + theOid.toString()+" ,VALUE: " + theValue.toString();
            logger.error(msg);
        }
        
        return status;
    }
    
    /**
     * Always returns a one-element list holding a message key for the test result.
     */
    private ArrayList<String> createBatteryTestStatusString(int bitfield_value){
        ArrayList<String> theList = new ArrayList();
        String theString = "Diagnostic.UnknownTestResult";
        // Bits are checked in the order 1, 4, 8, 16, 32 and the first one set wins, so 12 (4 and 8
        // both set) gives passed. A value with none of these bits, such as 0 or 2, keeps the
        // UnknownTestResult key.
        if(isBitSet(bitfield_value,1)){
            theString = "Diagnostic.result.inprogress";
        }else if(isBitSet(bitfield_value,4)){
            theString = "Diagnostic.result.passed";
        }else if(isBitSet(bitfield_value,8)){
            theString = "Diagnostic.result.failed";
        }else if(isBitSet(bitfield_value,16)){
            theString = "Diagnostic.result.refused";
        }else if(isBitSet(bitfield_value,32)){
            theString = "Diagnostic.result.aborted";
        }
        theList.add(theString);
        return theList;
    }
    
    /**
     * True only when every bit of the mask is set in the value; all masks used here are single
     * bits, so this is a plain bit test.
     */
    private boolean isBitSet( int value, int bit ) {
        return  (value & bit) == bit;
    }
}
