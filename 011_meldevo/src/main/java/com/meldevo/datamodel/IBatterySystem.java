package com.meldevo.datamodel;

import com.meldevo.m11.arch.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Date;

/**
 * Used for representing a Battery Subsystem.
 */
public interface IBatterySystem {

    /**
     * Constant string key for this subsystem.
     */
    public static final String BATTERY_SYSTEM_KEY = "batterySystem";
    
    //------------------------------------------------------------------------------
    // Enumerations
    //------------------------------------------------------------------------------

    public enum BatteryLifeTimePredictionState {
        /**
         * The acknowledged states pair with NEAR_END and EXCEEDED, matching the raise and clear
         * events in IEventGenerator.
         */
        OK,
        NEAR_END,
        NEAR_END_ACK,
        EXCEEDED,
        EXCEEDED_ACK
    }
    
    //------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------

    /**
     * Get the event counter.
     * @return the event counter.
     * @throws DataModelException
     */
    public Integer getEventCounter() throws DataModelException;

    /**
     * Get the estimated battery runtime left.
     * @return Estimated battery runtime left.
     */
    public Integer getRuntimeRemaining();

    /**
     * Get the Internal Temperature decimal point location.
     * @return Internal Temperature decimal point location
     */
    public Integer getInternalTemperatureDecPointLocation();

    /**
     * Get the battery system internal temperature.
     * @return Internal temperature.
     */
    public Double getTemperature();

    /**
     * Get battery pack percent charge remaining.
     * @return Percentage charge remaining.
     */
    public Double getStateOfChargePct();

    /**
     * Get the Percent Charged decimal point location.
     * @return Percent Charged decimal point location.
     */
    public Integer getStateOfChargePctDecPointLocation();

    /**
     * Get the Percent Charged units.
     * @return Percent Charged units.
     */
    public String getStateOfChargePctUnits();

    /**
     * Get the battery pack DC voltage.
     * @return battery pack voltage.
     */
    public Double getVoltageDC();

    /**
     * Get the DC voltage decimal point location.
     * @return the DC voltage decimal point location.
     */
    public Integer getVoltageDCDecPointLocation();

    /**
     * If DataModel Supports it, return true. Else returns false.
     * @return true if supported, false otherwise.
     */
    public boolean isTimeOnBatteryThresholdSupported();

    /**
     * Get the on battery duration before a user-defined warning on status is generated.
     * @return The on battery duration before a user-defined warning is generated.
     */
    public Integer getTimeOnBatteryThreshold();

    /**
     * Set the on battery duration before a user-defined warning on status is generated.
     * @param inTimeOnBatteryThreshold The on battery duration before a user-defined warning is generated.
     */
    public void setTimeOnBatteryThreshold(int inTimeOnBatteryThreshold);

    /**
     * Get the minimum setting for the Time On Battery Threshold.
     * @return Minimum setting for Time On Battery Threshold.
     */
    public Double getTimeOnBatteryThresholdMin();

    /**
     * Get the maximum setting for the Time On Battery Threshold.
     * @return Maximum setting for Time On Battery Threshold.
     */
    public Double getTimeOnBatteryThresholdMax();

    /**
     * Get the setting for the battery system temperature warning threshold.
     * @return the internal temperature warning threshold.
     */
    public float getInternalTempWarningThreshold();

    /**
     * Set the setting for the battery system temperature warning threshold.
     * @param inInternalTempWarningThreshold the internal temperature warning threshold.
     */
    public void setInternalTempWarningThreshold(Float inInternalTempWarningThreshold);

    /**
     * Get the setting for the battery system temperature exceeded threshold.
     * @return the internal temperature exceeded threshold.
     */
    public float getInternalTempExceededThreshold();

    /**
     * Set the setting for the battery system temperature exceeded threshold.
     * @param inInternalTempExceededThreshold the internal temperature exceeded threshold.
     */
    public void setInternalTempExceededThreshold(Float inInternalTempExceededThreshold);

    /**
     * Get whether low runtime warning is supported; true if so, false otherwise.
     * @return True if supported, false otherwise.
     */
    public boolean isLowRuntimeWarningSettingSupported();

    /**
     * Get the minimum value of the low runtime warning setting.
     * @return Minimum low runtime warning setting.
     */
    public Double getLowRuntimeWarningSettingMin();

    /**
     * Get the maximum value of the low runtime warning setting.
     * @return Maximum low runtime warning setting.
     */
    public Double getLowRuntimeWarningSettingMax();

    /**
     * Get the units of the low runtime warning setting.
     * @return Low runtime warning setting units.
     */
    public String getLowRuntimeWarningSettingUnits();
    
    /**
     * Get the alert threshold setting.
     * @return Low runtime warning threshold
     */
    public Integer getLowRuntimeWarningSetting();

    /**
     * Set the alert threshold setting.
     * @param lowRuntimeWarningThreshold The low runtime warning threshold
     */
    public void setLowRuntimeWarningSetting(int lowRuntimeWarningThreshold);

    /**
     * Set the data source to be used by the battery object.
     * @param inDataSource Data source to use.
     */
    public void setDataSource(IDataSource inDataSource);

    /**
     * Get the status of the battery test (current or last test).
     * @return bit-field status of the battery test.
     */
    public int getReplaceBatteryTestStatusBFValue();

    /**
     * Get the string representation of the battery test status.
     * @return the string representation of the battery test status.
     */
    public ArrayList<String> getReplaceBatteryTestStatusString();

    /**
     * Fetch the battery test status from picard storage.
     * @return the persisted status of the battery test.
     */
    public String getReplaceBatteryTestStatusFromPS();

    /**
     * Set the battery test status in picard storage.
     * @return True if the status was set successfully, false otherwise.
     */
    public boolean setReplaceBatteryTestStatusInPS(String inReplaceBatteryTestStatusFromPS);

    /**
     * Get the date of the last self test.
     * @return Date of last UPS Battery test
     */
    public Date getLastSelfTestDate();

    /**
     * Update the last self test date in picard storage.
     * @param inLastSelfTestDate self test date as a Date object
     */
    public void setLastSelfTestDate(Date inLastSelfTestDate);

    /**
     * Get the current status of the run-time calibration test.
     * @return bit-field status of the run time calibration.
     */
    public int getRunTimeCalibrationStatusBFValue();

    /**
     * Get the string representation of the run-time calibration status.
     * @return the string representation of the run-time calibration status.
     */
    public ArrayList<String> getRunTimeCalibrationStatusString();

    /**
     * Fetch the runtime calibration status from PS.
     * @return the runtime calibration status from PS.
     */
    public int getRunTimeCalibrationTestStatusFromPS();

    /**
     * Store the runtime calibration status in PS.
     * @param inRTCTestStatus self test calibration status as an Integer
     * @return True if the status was set successfully, false otherwise.
     */
    public boolean setRunTimeCalibrationTestStatusInPS(Integer inRTCTestStatus);

    /**
     * Start a battery test.
     * @return True if the the test was started successfully, false otherwise.
     */
    public boolean startReplaceBatteryTest();

    /**
     * Start a Runtime Calibration test.
     * @return True if the the test was started successfully, false otherwise.
     */
    public boolean startRunTimeCalibrationTest();

    /**
     * Abort a runtime calibration test.
     * @return True if the the test was aborted successfully, false otherwise.
     */
    public boolean abortRunTimeCalibrationTest();

    /**
     * Get the date of the last Runtime Calibration Test.
     * @return Runtime Calibration Date
     */
    public Date getLastRunTimeCalibrationTestDate();

    /**
     * Set the last RTC date.
     * @param inLastRuntimeCalibrationDate last RTC date
     */
    public void setLastRunTimeCalibrationDate(Date inLastRuntimeCalibrationDate);

    /**
     * Returns true, if battery test interval setting is supported. Else returns false.
     * @return true, if battery test interval setting is supported. Else returns false
     */
    public boolean isBatteryTestIntervalSettingSupported();

    /**
     * Returns the battery test interval enumeration values.
     * @return Battery test interval enumeration values
     */
    public ArrayList<String> getBatteryTestIntervalSettingValues();

    /**
     * Returns the battery test interval value.
     * @return battery test interval value
     */
    public String getBatteryTestIntervalSettingValueName();

    /**
     * Sets the battery test interval value by its value name.
     * @param inValueName
     */
    public void setBatteryTestIntervalSettingByValueName(String inValueName);

    /**
     * May throw DataModelException when the value cannot be read from the data source.
     */
    public Integer getTotalTime() throws DataModelException;

    /**
     * A bit field per battery, in the same order as the other per-battery lists.
     */
    public ArrayList<Integer> getBatteryLifeTimeStatusBFValues();

    /**
     * External pack count; setters should be kept within the Min and Max getters below.
     */
    public Integer getExternalBatteryPacks() throws DataModelException;

    /**
     * Throws DataModelException when the count cannot be written.
     */
    public void setExternalBatteryPacks(Integer inExternalBatteryPacks) throws DataModelException;

    public Integer getExternalBatteryPackMax();

    public Integer getExternalBatteryPackMin();

    public String getExternalBatteryPackSKU() throws DataModelException;

    /**
     * Internal pack count, bounded by the Min and Max getters below.
     */
    public Integer getInternalBatteryPacks() throws DataModelException;

    public void setInternalBatteryPacks(Integer inInternalBatteryPacks) throws DataModelException;

    public Integer getInternalBatteryPackMax();

    public Integer getInternalBatteryPackMin();

    public String getInternalBatteryPackSKU() throws DataModelException;
    
    /**
     * A SKU not tied to internal or external packs; may throw DataModelException when unavailable.
     */
    public String getGenericBatteryPackSKU() throws DataModelException;
    
    /**
     * Paired with setLastBatteryReplacementDate, which takes the installation date under a
     * different name.
     */
    public Date getBatteryInstallationDate() throws DataModelException;

    /**
     * Sets the date read back by getBatteryInstallationDate.
     */
    public void setLastBatteryReplacementDate(Date inBatteryInstallationDate) throws DataModelException;

    /**
     * One predicted replacement date per battery, in the same order as
     * getPerBatteryLifeTimeStatus.
     */
    public ArrayList<Date> getPerBatteryPredictedReplacementDate();

    /**
     * Alarm notification setting, kept within the Min and Max getters.
     */
    public Integer getAlarmNotificationSetting() throws DataModelException;

    public Integer getAlarmNotificationSettingMax();

    public Integer getAlarmNotificationSettingMin();

    /**
     * Reminder interval, kept within the Min and Max getters.
     */
    public Integer getAlarmReminderIntervalSetting() throws DataModelException;

    /**
     * One life-time state per battery, using the enumeration above.
     */
    public ArrayList<BatteryLifeTimePredictionState> getPerBatteryLifeTimeStatus();

    public Integer getAlarmReminderIntervalSettingMax();

    public Integer getAlarmReminderIntervalSettingMin();

    /**
     * Throws DataModelException when the value cannot be stored.
     */
    public void setAlarmNotificationSetting(Integer inAlarmNotificationSetting) throws DataModelException;

    public void setAlarmReminderIntervalSetting(Integer inAlarmReminderIntervalSetting) throws DataModelException;

    /**
     * Check if battery system is disconnected.
     * @return true - if battery system is disconnected, else false.
     */
    public boolean isBatteryDisconnected();

    /**
     * Check if battery needs replacement.
     * @return true - if battery needs replacement, else false.
     */
    public boolean isBatteryReplacementRequired();

    /**
     * The latest installation date across the packs; may throw DataModelException.
     */
    public Date getMaxBatteryInstallationDate() throws DataModelException;

    /**
     * An error code for the battery system; may throw DataModelException when it cannot be read.
     */
    public Integer getBatterySystemError() throws DataModelException;
}
