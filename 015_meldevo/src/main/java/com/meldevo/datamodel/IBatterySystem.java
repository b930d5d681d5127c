package com.meldevo.datamodel;

import com.meldevo.m11.arch.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Date;

/**
 * Battery data and settings of the UPS, read and written through the IDataSource given to
 * setDataSource. Many getters use -1 or an empty list to signal an error rather than throwing.
 */
public interface IBatterySystem {
    /**
     * Key under which the battery system object is looked up.
     */
    public static final String BATTERY_SYSTEM_KEY = "batterySystem";

    /**
     * Battery Predicted Life Specific
     * 
     */
    public enum BatteryLifeTimePredictionState {
        /**
         * The _ACK states mark a NEAR_END or EXCEEDED condition that has been acknowledged.
         */
        OK, NEAR_END, NEAR_END_ACK, EXCEEDED, EXCEEDED_ACK
    }

    // ///////////////////////////////////////////////
    // Key Data
    // ///////////////////////////////////////////////

    public Integer getEventCounter() throws DataModelException;

    /**
     * @return remaining uPS battery runtime in seconds or -1 if an error occurs
     */
    public Integer getRuntimeRemaining();

    /**
     * Number of decimal places implied in the raw internal temperature value.
     */
    public Integer getInternalTemperatureDecPointLocation();

    /**
     * Battery temperature as a decimal value.
     */
    public Double getTemperature();

    /**
     * State of charge as a percentage.
     */
    public Double getStateOfChargePct();

    /**
     * Number of decimal places implied in the raw state of charge value.
     */
    public Integer getStateOfChargePctDecPointLocation();

    /**
     * Unit label to show with the state of charge.
     */
    public String getStateOfChargePctUnits();

    /**
     * Battery DC voltage.
     */
    public Double getVoltageDC();

    /**
     * Number of decimal places implied in the raw DC voltage value.
     */
    public Integer getVoltageDCDecPointLocation();

    // //////////////////////////////////////////////////////
    // Threshold settings
    // /////////////////////////////////////////////////////

    /**
     * Returns true if the time on battery threshold setting is supported, false otherwise
     * 
     * @return true if the time on battery threshold setting is supported, false otherwise
     */
    public boolean isTimeOnBatteryThresholdSupported();

    /**
     * Returns local UPS time threshold setting in seconds or -1 if an error occurs
     * 
     * @return local UPS time threshold setting in seconds or -1 if an error occurs
     */
    public Integer getTimeOnBatteryThreshold();

    /**
     * Sets the local UPS time threshold setting in seconds
     * 
     * @param timeInSecs_in
     *            [IN] the local UPS time threshold setting in seconds
     */
    public void setTimeOnBatteryThreshold(int timeInSecs_in);

    /**
     * Lowest allowed time on battery threshold; the setter takes an int while the bounds are
     * Double.
     */
    public Double getTimeOnBatteryThresholdMin();

    /**
     * Highest allowed time on battery threshold.
     */
    public Double getTimeOnBatteryThresholdMax();

    /**
     * Returns the internal temperature threshold setting in degrees Celsius
     * 
     * @return the internal temperature threshold setting in degrees Celsius
     */
    public float getInternalTempWarningThreshold();

    /**
     * Sets the internal temperature threshold setting in degrees Celsius
     * 
     * @param tempInCelsius_in
     *            [IN] the internal temperature threshold setting in degrees Celsius
     */
    public void setInternalTempWarningThreshold(Float tempInCelsius_in);

    /**
     * Returns the internal temperature threshold setting in degrees Celsius
     * 
     * @return the internal temperature threshold setting in degrees Celsius
     */

    public float getInternalTempExceededThreshold();

    /**
     * Sets the internal temperature threshold setting in degrees Celsius
     * 
     * @param tempInCelsius_in
     *            [IN] the internal temperature threshold setting in degrees Celsius
     */
    public void setInternalTempExceededThreshold(Float tempInCelsius_in);

    // /////////////////////////////////////////////
    // Low Runtime warning setting
    // ////////////////////////////////////////////

    /**
     * Returns True if Low Runtime warning is supported, False otherwise
     * 
     */
    public boolean isLowRuntimeWarningSettingSupported();

    /**
     * Lowest allowed low runtime warning setting.
     */
    public Double getLowRuntimeWarningSettingMin();

    /**
     * Highest allowed low runtime warning setting.
     */
    public Double getLowRuntimeWarningSettingMax();

    /**
     * Unit label for the low runtime warning setting; the setter takes minutes.
     */
    public String getLowRuntimeWarningSettingUnits();

    /**
     * Returns local UPS time threshold setting in minutes or -1 if an error occurs
     * 
     * @return local UPS time threshold setting in minutes or -1 if an error occurs
     */
    public Integer getLowRuntimeWarningSetting();

    /**
     * Sets the local UPS Low Runtime threshold setting in minutes
     * 
     * @param timeInMins_in
     *            [IN] the local UPS time threshold setting in minutes
     */
    public void setLowRuntimeWarningSetting(int timeInMins_in);

    /**
     * Sets the IDataSource implementation to use for data source I/O
     * 
     * @param dataSource_in
     *            [IN] The IDataSource implementation
     */
    public void setDataSource(IDataSource dataSource_in);

    /**
     * Retrieves the Replace Battery Test Status
     * 
     * @return Replace Battery Test Status / -1 in case of error
     */
    public int getReplaceBatteryTestStatusBFValue();

    /**
     * Replace battery test status as a list of status strings.
     */
    public ArrayList<String> getReplaceBatteryTestStatusString();

    /**
     * Replace battery test status as held in the Properties Service.
     */
    public String getReplaceBatteryTestStatusFromPS();

    /**
     * Sets the Replace Battery Test Status in Properties Service and update both data model and Data Source
     * 
     * @param replaceBatteryTestStatusString_in
     *            [IN] Replace Battery Test Status
     * @return true in case of success related to data model and data source , otherwise false
     */
    public boolean setReplaceBatteryTestStatusInPS(String replaceBatteryTestStatusString_in);

    /**
     * Retrieves the Last Self Test Date
     * 
     * @return Last Self Test Date
     */
    public Date getLastSelfTestDate();

    /**
     * Sets the Last Self Test Date
     * 
     * @param lastSelfTestDate_in
     *            [IN] Last Self Test Date
     */
    public void setLastSelfTestDate(Date lastSelfTestDate_in);

    /**
     * Retrieves the Run Time Calibration Status
     * 
     * @return Run Time Calibration Status / -1 in case of error
     */
    public int getRunTimeCalibrationStatusBFValue();

    /**
     * Run time calibration status as a list of status strings.
     */
    public ArrayList<String> getRunTimeCalibrationStatusString();

    /**
     * Run time calibration test status as held in the Properties Service.
     */
    public int getRunTimeCalibrationTestStatusFromPS();

    /**
     * Sets a new Run Time Calibration Status value
     * 
     * @param runTimeCalibrationTestStatus_in
     *            [IN] New Run Time Calibration Status value
     */
    public boolean setRunTimeCalibrationTestStatusInPS(Integer runTimeCalibrationTestStatus_in);

    /**
     * Initiate a replace battery test.
     * 
     * @return true for success and false for fail.
     */

    public boolean startReplaceBatteryTest();

    /**
     * Initiate a runtime calibration Test.
     * 
     * @return true for success and false for fail.
     */

    public boolean startRunTimeCalibrationTest();

    /**
     * Abort a runtime calibration Test.
     * 
     * @return true for success and false for fail.
     */

    public boolean abortRunTimeCalibrationTest();

    /**
     * Retrieves the Last Run Time Calibration Test Date
     * 
     * @return Last Run Time Calibration Test Date
     */
    public Date getLastRunTimeCalibrationTestDate();

    /**
     * Sets the Last Run Time Calibration Test Date
     * 
     * @param LastRunTimeCalibrationTestDate_in
     *            [IN] Last Run Time Calibration Test Date
     */
    public void setLastRunTimeCalibrationDate(Date LastRunTimeCalibrationTestDate_in);

    /**
     * Returns a flag indicating whether the UPS supports Battery Test Interval Settings.
     * 
     * @return true if supported, otherwise false
     */
    public boolean isBatteryTestIntervalSettingSupported();

    /**
     * Retrieves list of available Battery Test Interval Value Name
     * 
     * @return Battery Test Interval Value Name list / empty list in case of error
     */
    public ArrayList<String> getBatteryTestIntervalSettingValues();

    /**
     * Retrieves the Battery Test Interval currently set on configured UPS
     * 
     * @return Battery Test Interval Value Name / NULL string in case of error
     */
    public String getBatteryTestIntervalSettingValueName();

    /**
     * Sets a new Battery Test Interval value
     * 
     * @param batteryTestIntervalSettingValueName_in
     *            [IN] New Battery Test Interval value Name
     */
    public void setBatteryTestIntervalSettingByValueName(String batteryTestIntervalSettingValueName_in);

    /**
     * Monitors total time
     * 
     * @return total time in months
     */

    public Integer getTotalTime() throws DataModelException;

    /**
     * Battery lifetime status as raw bitfield values, one entry per value read.
     */
    public ArrayList<Integer> getBatteryLifeTimeStatusBFValues();

    /**
     * Retrieves number of external battery packs from Properties Service
     * 
     * @return Number of external battery packs / -1 in case of error
     */
    public Integer getExternalBatteryPacks() throws DataModelException;

    /**
     * Sets external Battery Packs value
     * 
     * @param value_in
     *            [IN] number of external battery packs to be set
     * 
     */
    public void setExternalBatteryPacks(Integer value_in) throws DataModelException;

    /**
     * Retrieves the Maximum configurable Nb of batteries supported by the UPS
     * 
     * @return Maximum configurable Nb of batteries
     */
    public Integer getExternalBatteryPackMax();

    /**
     * Retrieves the Minimum configurable Nb of batteries supported by the UPS
     * 
     * @return Minimum configurable Nb of batteries
     */
    public Integer getExternalBatteryPackMin();

    /**
     * Retrieve the external battery pack SKU if there is one connected
     * 
     * @return Latest read external battery pack SKU
     */
    public String getExternalBatteryPackSKU() throws DataModelException;

    /**
     * Retrieve number of internal battery packs connected to the UPS.
     * 
     * @return Latest read number of internal battery packs
     */
    public Integer getInternalBatteryPacks() throws DataModelException;

    /**
     * Sets internal Battery Packs value
     * 
     * @param value_in
     *            [IN] number of internal battery packs to be set
     */
    public void setInternalBatteryPacks(Integer value_in) throws DataModelException;

    /**
     * Retrieves the Maximum configurable Nb of internal battery packs supported by the UPS
     * 
     * @return Maximum configurable Nb of internal battery packs
     */
    public Integer getInternalBatteryPackMax();

    /**
     * Retrieves the Minimum configurable Nb of internal battery packs supported by the UPS
     * 
     * @return Minimum configurable Nb of internal battery packs
     */
    public Integer getInternalBatteryPackMin();

    /**
     * Retrieve the internal battery pack SKU if there is one connected
     * 
     * @return Latest read internal battery pack SKU
     */
    public String getInternalBatteryPackSKU() throws DataModelException;

    /**
     * Get the SKU for a battery replacement.
     * 
     * @return SKU
     */
    public String getGenericBatteryPackSKU() throws DataModelException;

    /**
     * Understand the physical battery system in the UPS.
     * 
     * @return List of battery frames
     */
    public ArrayList<IBatteryFrame> getBatteryFrames() throws DataModelException;

    /**
     * get Battery Frame Index if connected
     * 
     * @return List of battery index
     */
    public int[] getConnectedBatteryFrameIndices() throws DataModelException;

    /**
     * Get the part no of the battery frame.
     * 
     * @param index_in
     *            [IN] batteryFrameIndex value
     * @return full part no.
     */
    public String getBatteryFrameSKU(int index_in) throws DataModelException;

    /**
     * get frame errors
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex value
     * @return List of error
     */

    public ArrayList<String> getBatteryFrameErrors(int frameIndex_in) throws DataModelException;

    /**
     * get cartridge errors
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex value
     * @param index_in
     *            [IN] batteryCartridgeIndex value
     * @return List of error
     */

    public ArrayList<String> getBatteryCartridgeErrors(int frameIndex_in, int index_in) throws DataModelException;

    /**
     * get Cartridge Power Modules Status
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex value
     * @param index_in
     *            [IN] batteryCartridgeIndex value
     * @return List of Cartridge Power Modules Status
     */

    public ArrayList<String> getBatteryCartridgeHealth(int frameIndex_in, int index_in) throws DataModelException;

    /**
     * get battery installation date
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex value
     * @param index_in
     *            [IN] batteryCartridgeIndex value
     * @return installation date.
     */

    public Date getBatteryCartridgeInstallationDate(int frameIndex_in, int index_in) throws DataModelException;

    /**
     * get battery replacement date
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex value
     * @param index_in
     *            [IN] batteryCartridgeIndex value
     * @return replacement date.
     */

    public Date getBatteryCartridgeReplacementDate(int frameIndex_in, int index_in) throws DataModelException;

    /**
     * get date of installation of the battery
     * 
     * @return date of installation of the battery
     */

    public Date getBatteryInstallationDate() throws DataModelException;

    /**
     * set battery installation date
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex
     * @param cartridgeIndex_in
     *            [IN] batteryCartridgeIndex
     * @param date_in
     *            [IN] battery installation date value
     */

    public void setBatteryCartridgeInstallationDate(int frameIndex_in, int cartridgeIndex_in, Date date_in) throws DataModelException;

    /**
     * @return selected battery cartridges
     */
    public ArrayList<IBatteryCartridge> getBatteryCartridgesPerFrame(int frameIndex_in) throws DataModelException;

    /**
     * @return total cartridge count
     */
    public int getNumberOfBatteryCartridgesPerFrame(int frameIndex_in) throws DataModelException;

    /**
     * Sets last battery replacement date
     * 
     * @param date_in
     *            [IN] last battery replacement date
     */

    public void setLastBatteryReplacementDate(Date date_in) throws DataModelException;

    /**
     * Get the battery predicted replacement date if the UPS supports Predicted Battery Lifetime
     * 
     * @return predicted Battery Lifetime
     */

    public ArrayList<Date> getPerBatteryPredictedReplacementDate();

    /**
     * Gets the alarm notification setting value
     * 
     * @return alarm notification value.
     */
    public Integer getAlarmNotificationSetting() throws DataModelException;

    /**
     * Gets the maximum Alarm Notification settings in the UPS
     * 
     * @return maximum Alarm Notification settings value
     */
    public Integer getAlarmNotificationSettingMax();

    /**
     * Gets the minimum Alarm Notification settings in the UPS
     * 
     * @return minimum Alarm Notification settings value
     */
    public Integer getAlarmNotificationSettingMin();

    /**
     * Gets the Alarm Reminder interval setting value
     * 
     * @return alarm reminder interval value.
     */
    public Integer getAlarmReminderIntervalSetting() throws DataModelException;

    /**
     * 
     * @return predicted life time status of each battery
     */
    public ArrayList<BatteryLifeTimePredictionState> getPerBatteryLifeTimeStatus();

    /**
     * Gets the maximum alarm reminder interval setting
     * 
     * @return maximum alarm reminder interval setting
     */
    public Integer getAlarmReminderIntervalSettingMax();

    /**
     * Gets the minimum alarm reminder interval setting
     * 
     * @return minimum alarm reminder interval setting
     */
    public Integer getAlarmReminderIntervalSettingMin();

    /**
     * Set the alarm notification setting.
     * 
     * @param value_in
     */
    public void setAlarmNotificationSetting(Integer value_in) throws DataModelException;

    /**
     * Set the alarm reminder interval setting.
     * 
     * @param value_in
     */
    public void setAlarmReminderIntervalSetting(Integer value_in) throws DataModelException;

    /**
     * isBatteryDisconnected
     * 
     * @return true if the battery is disconnected or false otherwise.
     */
    public boolean isBatteryDisconnected();

    /**
     * isBatteryReplacementRequired
     * 
     * @return true if the battery is required to be replaced true or false otherwise.
     */
    public boolean isBatteryReplacementRequired();

    /**
     * Date of installation of the last battery that was replaced-with.
     * 
     * @return date of installation of the last battery that was replaced-with
     */
    public Date getMaxBatteryInstallationDate() throws DataModelException;

    /**
     * get the battery errors
     * 
     * @return value
     */
    public Integer getBatterySystemError() throws DataModelException;

    /**
     * Get the SKU for a battery system.
     * 
     * @return SKU
     */
    public String getBatterySystemSKU() throws DataModelException;

    /**
     * isAllCartridgesDisconnected
     * 
     * @return true if all cartridges is disconnected or false otherwise.
     */
    public boolean isAllCartridgesDisconnected() throws DataModelException;

    /**
     * isCartridgeDisconnected
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex value
     * @param cartridgeIndex_in
     *            [IN] batteryCartridgeIndex value
     * @return true if cartridge is disconnected or false otherwise.
     */
    public boolean isCartridgeDisconnected(int frameIndex_in, int cartridgeIndex_in) throws DataModelException;

    /**
     * isFrameDisconnected
     * 
     * @param frameIndex_in
     *            [IN] frame index value
     * @return true if frame is disconnected or false otherwise.
     */
    public boolean isFrameDisconnected(int frameIndex_in) throws DataModelException;

    /**
     * isAnyCartridgeReplacementRequired
     * 
     * @return true if any cartridge replacement is required or false otherwise.
     */
    public boolean isAnyCartridgeReplacementRequired() throws DataModelException;

    /**
     * isCartridgeReplacementRequired
     * 
     * @param frameIndex_in
     *            [IN] batteryFrameIndex value
     * @param cartridgeIndex_in
     *            [IN] batteryCartridgeIndex value
     * @return true if cartidge replacement is required or false otherwise.
     */
    public boolean isCartridgeReplacementRequired(int frameIndex_in, int cartridgeIndex_in) throws DataModelException;

}
