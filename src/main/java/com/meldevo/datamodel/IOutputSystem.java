package com.meldevo.datamodel;

import com.meldevo.m11.arch.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * An IOutputSystem interface represents the output information provided for the display on the
 * PCBE GUI (Configuration tab) and the information retrieved from the storage for UPS configuration.
 * 
 */
public interface IOutputSystem
{
    /**
     * Check isRealPowerPctSupported first; the boxed Double may be null.
     */
    public Double getRealPowerPct();

    /**
     * @return Units for real power percentage
     */
    public String getRealPowerPctUnits();

    /**
     * Gives the display precision for getRealPowerPct.
     */
    public Integer getRealPowerPctDecPointLocation();

    /**
     * Returns a Double that may be null; no support flag is declared for apparent power.
     */
    public Double getApparentPowerPct();

    /**
     * Gives the display precision for getApparentPowerPct.
     */
    public Integer getApparentPowerPctDecPointLocation();

    /**
     * @return Amps
     */
    public Double getCurrentAC();

    /**
     * @return Decimal location for the Amps
     */
    public Integer getCurrentACDecPointLocation();

    /**
     * Gives the unit label for getCurrentAC.
     */
    public String getCurrentACUnits();

    /**
     * Check isOutputVoltageSupported first.
     */
    public Double getOutputVoltageAC();

    /**
     * Gives the display precision for getOutputVoltageAC.
     */
    public Integer getOutputVoltageACDecPointLocation();

    /**
     * Gives the unit label for getOutputVoltageAC.
     */
    public String getOutputVoltageACUnits();

    /**
     * Check isOutputFrequencySupported first.
     */
    public Double getOutputFrequency();

    /**
     * Gives the display precision for getOutputFrequency.
     */
    public Integer getOutputFrequencyDecPointLocation();

    /**
     * Gives the unit label for getOutputFrequency.
     */
    public String getOutputFrequencyUnits();

    /**
     * @return a list of the supported output voltage setting value names
     */
    public ArrayList<String> getSupportedOutputVoltageSettingsValueNames();

    /**
     * @return the value name of the output voltage setting
     */
    public String getOutputVoltageSettingValueName() throws DataModelException;

    /**
     * Sets the output voltage setting by its value name
     */
    public void setOutputVoltageSettingByValueName(String aNewOutputVoltage) throws DataModelException;

    /**
     * Check isUpperAcceptableVoltageSupported first; the returned value may be null.
     */
    public Integer getUpperAcceptableVoltage(); // aka Overvoltage Limit Setting

    /**
     * Keep the value within getUpperAcceptableVoltageMin and getUpperAcceptableVoltageMax.
     */
    public void setUpperAcceptableVoltage(int aNewSetting) throws DataModelException;

    /**
     * Lower bound for setUpperAcceptableVoltage.
     */
    public Double getUpperAcceptableVoltageMin();

    /**
     * Upper bound for setUpperAcceptableVoltage.
     */
    public Double getUpperAcceptableVoltageMax();

    /**
     * Gives the unit label for the upper acceptable voltage and its bounds.
     */
    public String getUpperAcceptableVoltageUnits();

    /**
     * Check isLowerAcceptableVoltageSupported first; the returned value may be null.
     */
    public Integer getLowerAcceptableVoltage(); // aka Undervoltage Limit Setting

    /**
     * Keep the value within getLowerAcceptableVoltageMin and getLowerAcceptableVoltageMax.
     */
    public void setLowerAcceptableVoltage(int aNewSetting) throws DataModelException;

    /**
     * Lower bound for setLowerAcceptableVoltage.
     */
    public Double getLowerAcceptableVoltageMin();

    /**
     * Upper bound for setLowerAcceptableVoltage.
     */
    public Double getLowerAcceptableVoltageMax();

    /**
     * Gives the unit label for the lower acceptable voltage and its bounds.
     */
    public String getLowerAcceptableVoltageUnits();

    /**
     * @return a list of strings representing the current supported values
     */
    public ArrayList<String> getSupportedSensitivitySettingsValueNames();

    /**
     * @return the value name of the Sensitivity setting
     */
    public String getSelectedSensitivitySettingValueName() throws DataModelException;

    /**
     * Sets the Sensitivity setting by its value name
     */
    public void setSensitivitySettingByValueName(String aNewSensitivitySetting) throws DataModelException;

    /**
     * Returns the energy used by the UPS in kilowatt-hours
     * 
     * @return the energy used in kilowatt hours
     */
    public Double getUpsEnergyUsageKiloWattHours() throws DataModelException;

    /**
     * Returns a primitive int, while setOutputLoadThreshold takes a boxed Integer; the two names
     * are also spelled differently.
     */
    public int getUpsOutputLoadThreshold();

    /**
     * Set the value in defaults
     * 
     * @param newThreshold
     */
    public void setOutputLoadThreshold(Integer newThreshold);

    /**
     * @return the bitfield recieved from Agent associated with the the UPS's Sensitivity settings
     */
    public long getSensitivitySettingBFValue();


    /**
     * Binds the data source this output system reads from and writes to.
     */
    public void setDataSource(IDataSource iSnmpDataSource);

    /**
     * Returns the supported high-voltage setting values as Integers despite the ValueNames suffix.
     */
    public List<Integer> getSupportedHighVoltageSettingsValueNames();

    /**
     * Stores the selected high-voltage setting values, which should come from
     * getSupportedHighVoltageSettingsValueNames.
     */
    public void setSelectedHighVoltageSettingValueNames(ArrayList<Integer> aHighVoltageValue);

    /**
     * Returns the supported low-voltage setting values as Integers despite the ValueNames suffix.
     */
    public List<Integer> getSupportedLowVoltageSettingsValueNames();

    /**
     * Stores the selected low-voltage setting values, which should come from
     * getSupportedLowVoltageSettingsValueNames.
     */
    public void setSelectedLowVoltageSettingValueNames(ArrayList<Integer> aLowVoltageValue);

    /**
     * @return true if the output frequency is supported
     */
    public boolean isOutputFrequencySupported();

    /**
     * @return true if the real power percentage is supported
     */
    public boolean isRealPowerPctSupported();

    /**
     * Checks whether the output voltage is supported or not.
     * 
     * @return true if the output voltage is supported, false otherwise.
     */
    public boolean isOutputVoltageSupported();

    /**
     * Checks whether the output voltage setting is supported or not.
     * 
     * @return true if the output voltage setting is supported, false otherwise.
     */
    public boolean isOutputVoltageSettingSupported();

    /**
     * Checks whether the Upper acceptable voltage setting is supported or not.
     * 
     * @return true if the Upper acceptable voltage setting is supported, false otherwise.
     */
    public boolean isUpperAcceptableVoltageSupported();

    /**
     * Checks whether the Lower acceptable voltage setting is supported or not.
     * 
     * @return true if the Lower acceptable voltage setting is supported, false otherwise.
     */
    public boolean isLowerAcceptableVoltageSupported();
}
