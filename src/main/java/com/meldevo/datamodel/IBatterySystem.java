package com.meldevo.datamodel;

import com.meldevo.m11.arch.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An IBatterySystem interface represents the battery information provided for the display on the
 * PCBE GUI (Configuration tab) and the information retrieved from the storage for UPS configuration.
 * 
 */
public interface IBatterySystem
{

    /**
     * The name for this component of the data model
     */
    public static final String BATTERY_SYSTEM_KEY = "batterySystem";

    /**
     * Returns a boxed Integer, so callers must allow for null where no counter value is available;
     * a failed read surfaces as DataModelException.
     */
    public Integer getEventCounter() throws DataModelException;

    /**
     * @return units: minutes
     */
    public Integer getRuntimeRemaining() throws DataModelException;

    /**
     * Gives the number of decimal places used when the internal temperature is formatted for
     * display; it is separate from getTemperature, which returns the value itself.
     */
    public Integer getInternalTemperatureDecPointLocation() throws DataModelException;

    /**
     * Returns a Double, which may be null, so check it before unboxing; the decimal position for
     * display comes from getInternalTemperatureDecPointLocation.
     */
    public Double getTemperature() throws DataModelException;

    /**
     * @return percent
     */
    public Double getStateOfChargePct() throws DataModelException;

    /**
     * Gives the number of decimal places for displaying the state of charge, so the percentage is
     * not printed with more precision than the device reports.
     */
    public Integer getStateOfChargePctDecPointLocation() throws DataModelException;

    /**
     * Gives the unit label shown next to the state-of-charge value; unlike the value getter it
     * declares no DataModelException.
     */
    public String getStateOfChargePctUnits();

    /**
     * @return Volts
     */
    public Double getVoltageDC() throws DataModelException;

    /**
     * Gives the display precision for getVoltageDC; unlike the voltage getter it declares no
     * exception.
     */
    public Integer getVoltageDCDecPointLocation();

    /**
     * @return true if the Time On Battery Threshold setting is supported
     */
    public boolean isTimeOnBatteryThresholdSupported();

    /**
     * Read this only after isTimeOnBatteryThresholdSupported returns true; the boxed Integer
     * leaves room for null when the setting is absent.
     */
    public Integer getTimeOnBatteryThreshold();

    /**
     * Takes a primitive int, so a null can never reach the setter; keep the value within
     * getTimeOnBatteryThresholdMin and getTimeOnBatteryThresholdMax.
     */
    public void setTimeOnBatteryThreshold(int aNewTobt);

    /**
     * Lower bound for setTimeOnBatteryThreshold, returned as a Double while the setting itself is
     * an int.
     */
    public Double getTimeOnBatteryThresholdMin();

    /**
     * Upper bound for setTimeOnBatteryThreshold, returned as a Double while the setting itself is
     * an int.
     */
    public Double getTimeOnBatteryThresholdMax();

    /**
     * Returns a primitive float while the setter takes a Float, so a null passed to the setter
     * cannot be read back as null.
     */
    public float getInternalTempWarningThreshold();

    /**
     * Sets the internal temperature warning threshold; it takes a boxed Float, so null is accepted
     * at compile time.
     */
    public void setInternalTempWarningThreshold(Float newThreshold);

    /**
     * Returns a primitive float, paired with the warning threshold above; the setter takes a boxed
     * Float.
     */
    public float getInternalTempExceededThreshold();

    /**
     * Sets the internal temperature exceeded threshold; it takes a boxed Float, so null is
     * accepted at compile time.
     */
    public void setInternalTempExceededThreshold(Float newThreshold);

    /**
     * Check this before using the low-runtime warning min, max, units or value.
     */
    public boolean isLowRuntimeWarningSettingSupported();

    /**
     * Lower bound for setLowRuntimeWarningSetting.
     */
    public Double getLowRuntimeWarningSettingMin();

    /**
     * Upper bound for setLowRuntimeWarningSetting.
     */
    public Double getLowRuntimeWarningSettingMax();

    /**
     * Gives the unit label for displaying the low-runtime warning value and its bounds.
     */
    public String getLowRuntimeWarningSettingUnits();

    /**
     * Returns a boxed Integer, so it may be null when the setting is not supported.
     */
    public Integer getLowRuntimeWarningSetting();

    /**
     * Takes a primitive int; keep the value within getLowRuntimeWarningSettingMin and
     * getLowRuntimeWarningSettingMax.
     */
    public void setLowRuntimeWarningSetting(int aSetting);

    /**
     * Binds the data source this battery system reads from and writes to.
     */
    public void setDataSource(IDataSource iSnmpDataSource);

    /**
     * @return the battery test status as a value in the bit field
     */
    public int getReplaceBatteryTestStatusBFValue();

    /**
     * @return list of replace batteries test alarms
     */
    public ArrayList<String> getReplaceBatteryTestStatusString();

    /**
     * @return either NaN or a human-readable string explaining the battery test result
     */
    public String getReplaceBatteryTestStatusFromPS();

    /**
     * Updates the PS for the battery status
     */
    public boolean setReplaceBatteryTestStatusInPS(String result);

    /**
     * Returns a Date, which may be null when no self-test date has been recorded.
     */
    public Date getLastSelfTestDate();

    /**
     * Records when the last self-test ran; this is kept apart from the runtime calibration date.
     */
    public void setLastSelfTestDate(Date aTimeTested);

    /**
     * Returns the raw bit field for runtime calibration status; getRunTimeCalibrationStatusString
     * gives the readable alarm strings.
     */
    public int getRunTimeCalibrationStatusBFValue();

    /**
     * @return list of runtime calibration status alarms
     */
    public ArrayList<String> getRunTimeCalibrationStatusString();

    /**
     * @return the result of the last RT calibration
     */
    public int getRunTimeCalibrationTestStatusFromPS();

    /**
     * Stores the calibration result as an Integer; the boolean return reports whether the store
     * succeeded.
     */
    public boolean setRunTimeCalibrationTestStatusInPS(Integer result);

    /**
     * The boolean return reports whether the test was commanded, not the outcome of the test.
     */
    public boolean startReplaceBatteryTest();

    /**
     * attempts to to start the run time calibration test
     * 
     * @return true if the test was commanded sucessfully, false otherwise
     */
    public boolean startRunTimeCalibrationTest();

    /**
     * attempts to abort the run time calibration test
     * 
     * @return true if the test was commanded successfully, false otherwise
     */
    public boolean abortRunTimeCalibrationTest();

    /**
     * @return Date when the test was run, null if never
     */
    public Date getLastRunTimeCalibrationTestDate();

    /**
     * Pairs with getLastRunTimeCalibrationTestDate even though the two names differ.
     */
    public void setLastRunTimeCalibrationDate(Date aTestDate);

    /**
     * @return true if {@link #getBatteryTestIntervalSettingValues()} and
     *         other related method calls will return non-null
     *         values.
     */
    public boolean isBatteryTestIntervalSettingSupported();

    /**
     * @return an array of supported setting values that may be used
     *         in any of the other related method calls.
     */
    public ArrayList<String> getBatteryTestIntervalSettingValues();

    /**
     * @return the value name of the setting for the period of time between periodic automatic battery tests
     */
    public String getBatteryTestIntervalSettingValueName();

    /**
     * Updates the battery test interval setting.
     * 
     * @param aSettingValue a String representing one of the {@link #getBatteryTestIntervalSettingValues() supported values}
     */
    public void setBatteryTestIntervalSettingByValueName(String aSettingValue);

    /**
     * @return sum of battery dates in days
     */
    public Integer getTotalTime() throws DataModelException;

    /**
     * @return number of external battery packs connected to the UPS
     */
    public Integer getExternalBatteryPacks() throws DataModelException;

    /**
     * Sets the number of external battery packs; keep the value within getExternalBatteryPackMin
     * and getExternalBatteryPackMax.
     */
    public void setExternalBatteryPacks(Integer aSetting) throws DataModelException;

    /**
     * Upper bound for setExternalBatteryPacks.
     */
    public Integer getExternalBatteryPackMax() throws DataModelException;

    /**
     * Lower bound for setExternalBatteryPacks.
     */
    public Integer getExternalBatteryPackMin() throws DataModelException;

    /**
     * @return external battery pack SKU
     */
    public String getExternalBatteryPackSKU() throws DataModelException;

    /**
     * @return number of internal battery packs connected to the UPS
     */
    public Integer getInternalBatteryPacks() throws DataModelException;

    /**
     * Sets the number of internal battery packs; no bounds getter is declared for this setting.
     */
    public void setInternalBatteryPacks(Integer aSetting) throws DataModelException;

    /**
     * @return UPS battery SKU
     */
    public String getInternalBatteryPackSKU() throws DataModelException;

    /**
     * Returns the battery frames as IBatteryModule entries; use isFrameBasedArchitecture to tell
     * whether frames apply.
     */
    public ArrayList<IBatteryModule> getBatteryFrames() throws DataModelException;

    /**
     * aFrameNumber selects the same frame numbering used by the other frame-based getters in this
     * interface.
     */
    public void setBatteryFrameInstallationDate(int aFrameNumber, Date aDate) throws DataModelException;

    public Date getBatteryFrameReplacementDate(int aFrameNumber) throws DataModelException;

    /**
     * The appendSeparator flag changes how the returned error strings are formatted.
     */
    public ArrayList<String> getBatteryFrameErrors(int aFrameNumber, boolean appendSeparator) throws DataModelException;

    public ArrayList<String> getBatteryFrameHealth(int aFrameNumber) throws DataModelException;

    public ArrayList<String> getBatteryCartridgeErrors(int aFrameNumber, int aModuleNumber) throws DataModelException;

    public ArrayList<String> getBatteryCartridgeHealth(int aFrameNumber, int aModuleNumber) throws DataModelException;

    public Date getBatteryCartridgeInstallationDate(int aFrameNumber, int aModuleNumber) throws DataModelException;

    public Date getBatteryCartridgeReplacementDate(int aFrameNumber, int aModuleNumber) throws DataModelException;

    public Date getTopLevelInstallationDate() throws DataModelException;

    public void setBatteryCartridgeInstallationDate(int aFrameNumber, int aModuleNumber, Date aDate) throws DataModelException;

    /**
     * The aReset flag controls whether the cartridge list is rebuilt rather than reused.
     */
    public ArrayList<IBatteryCartridge> getBatteryCartridgesPerFrame(int aFrameNumber, boolean aReset) throws DataModelException;

    /**
     * Declares no exception, unlike getBatteryCartridgesPerFrame, so it cannot report a read
     * failure.
     */
    public int getNumberOfBatteryCartridgesPerFrame(int aFrameNumber);

    public void setLastBatteryReplacementDate(Date aDate) throws DataModelException;

    public Date getTopLevelReplacementDate() throws DataModelException;

    /**
     * The _ACK values are the acknowledged forms of NEAR_END and EXCEEDED; each state matches a
     * raise and clear pair in IEventGenerator.
     */
    public enum BatteryLifeTimePredictionState
    {
        OK, NEAR_END, NEAR_END_ACK, EXCEEDED, EXCEEDED_ACK
    }

    /**
     * Returns the number of days remaining before the alarm is triggered, as
     * setAlarmNotificationSetting documents.
     */
    public Integer getAlarmNotificationSetting() throws DataModelException;

    /**
     * Upper bound for setAlarmNotificationSetting.
     */
    public Integer getAlarmNotificationSettingMax() throws DataModelException;

    /**
     * Lower bound for setAlarmNotificationSetting.
     */
    public Integer getAlarmNotificationSettingMin() throws DataModelException;

    /**
     * Returns the number of hours between alarm reminders, as setAlarmReminderIntervalSetting
     * documents.
     */
    public Integer getAlarmReminderIntervalSetting() throws DataModelException;

    /**
     * Gets the UPS-wide battery prediction status.
     */
    public ArrayList<BatteryLifeTimePredictionState> getTopLevelBatteryLifeTimeStatus();

    /**
     * Upper bound for setAlarmReminderIntervalSetting.
     */
    public Integer getAlarmReminderIntervalSettingMax() throws DataModelException;

    /**
     * Lower bound for setAlarmReminderIntervalSetting.
     */
    public Integer getAlarmReminderIntervalSettingMin() throws DataModelException;

    /**
     * set the amount of days to remain before the alarm is triggered
     */
    public void setAlarmNotificationSetting(Integer aSetting) throws DataModelException;

    /**
     * set the amount of hours between the alarm is triggered
     */
    public void setAlarmReminderIntervalSetting(Integer aSetting) throws DataModelException;

    /**
     * @return a boolean that indicates whether all batteries currently are disconnected
     */
    public boolean isAllBatteriesDisconnected() throws DataModelException;

    /**
     * @return a boolean that indicates whether a battery replacement is required
     */
    public boolean isBatteryReplacementRequired() throws DataModelException;

    /**
     * @return the install date that occurred most recently
     */
    public Date getMaxBatteryInstallationDate() throws DataModelException;

    /**
     * Returns one SKU for the whole battery system, as distinct from the separate internal and
     * external pack SKUs.
     */
    public String getBatterySystemSKU() throws DataModelException;

    /**
     * @return a boolean that indicates whether all battery cartridges are disconnected
     */
    public boolean isAllCartridgesDisconnected() throws DataModelException;

    /**
     * @return a boolean that indicates whether a battery cartridge is disconnected
     */
    public boolean isCartridgeDisconnected(int aFrameIndex, int aCartridgeIndex);

    /*
     * @return a boolean that indicates whether all the battery cartridges of a battery frame are disconnected.
     */
    public boolean isFrameDisconnected(int aFrameIndex);

    /**
     * @return true if any battery cartridge has been marked as requiring replacement
     */
    public boolean isAnyCartridgeReplacementRequired() throws DataModelException;

    /**
     * @return true if the Cartridge at the specified index within the Frame at the specified index has been marked as requiring replacement
     */
    public boolean isCartridgeReplacementRequired(int aFrameIndex, int aCartridgeIndex);

    /**
     * Stores the selected warning values as a List of Integers, paired with
     * getSelectedLowRuntimeWarningSettingValueNames.
     */
    public void setSelectedLowRuntimeWarningSettingValueNames(List<Integer> aSettingValues);

    /**
     * @return a List of Integer values representing the selected low runtime warning values
     */
    public List<Integer> getSelectedLowRuntimeWarningSettingValueNames();


    /**
     * Sets the data value for ExternalBatteryPacks on a UPSLink UPS
     * 
     * @param aSetting
     * @throws DataModelException
     */
    public void setExternalBatteryPacksForUPSLinkUPS(Integer aSetting) throws DataModelException;

    /**
     * Check isBatteryFWVersionSupported in IUPSCapabilities before calling this.
     */
    public String getBatteryFWversion() throws DataModelException;

    /**
     * @return Array of all unique modules corresponding to the UPS, including top-level and any external modules
     */
    public ArrayList<IBatteryModule> getBatteryModules() throws DataModelException;

    /**
     * @return Array of the legacy battery modules corresponding to the UPS
     */
    public ArrayList<IBatteryModule> getLegacyBatteryModules() throws DataModelException;

    /**
     * @return true if any battery (legacy or cartridge) has been marked as disconnected
     */
    public boolean isAnyBatteryDisconnected() throws DataModelException;

    /**
     * Use this to figure out if number of external battery pack is actually editable or not.
     * 
     * @return true if device supports editable number of external battery packs
     */
    public boolean isEditableExternalBatteryPacksSupported();

    /**
     * Returns the indices of the Battery Modules
     * 
     * @param onlyConnected if true, the disconnected indices will be filtered out
     * @return an array containing the indices of the modules (an empty array if the device doesn't have modules)
     */
    public ArrayList<Integer> getBatteryModuleIndices(boolean onlyConnected) throws DataModelException;

    /**
     * Returns whether the data is loaded in a frame-based architecture.
     */
    public boolean isFrameBasedArchitecture();

    /**
     * @return <b>false</b> if there are battery cartridges configured in the application that can't be mapped to any available hardware entry, <b>true</b> otherwise.
     */
    public boolean isFrameModulePresentArchitecture();

    /**
     * This is a separate architecture test from isFrameModulePresentArchitecture; do not assume
     * one implies the other.
     */
    public boolean isFrameModuleStatusArchitecture();


    /**
     * 
     * @return the number of battery frames supported by the device, 0 if the protocol doesn't support frames
     */
    public int getNumberOfBatteryFrames() throws DataModelException;

    /**
     * Check this before calling getTemperature.
     */
    public boolean isBatteryTemperatureSupported();

    /**
     * @return A list of alarms for the installed battery packs
     */
    public ArrayList<String> getInternalBatteryFrameErrors() throws DataModelException;

    /**
     * @return The health status of the installed battery packs
     */
    public ArrayList<String> getInternalBatteryFrameHealth() throws DataModelException;

}
