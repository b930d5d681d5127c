package com.meldevo.datamodel;

import com.meldevo.m11.arch.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the common interface for output system
 * 
 */

public interface IOutputSystem
{
	/**
	 * @return real power(in watts) output pct of UPS
	 */
	public Double getRealPowerPct();

	/**
	 * @return units in which real power output is measured by UPS
	 */
	public String getRealPowerPctUnits();

	/**
	 * @return number of decimal places in real power output pct
	 */
	public Integer getRealPowerPctDecPointLocation();

	/**
	 * @return apparent power(in VA) output pct of UPS
	 */
	public Double getApparentPowerPct();

	/**
	 * @return number of decimal places in apparent power output pct
	 */
	public Integer getApparentPowerPctDecPointLocation();

	/**
	 * @return current output (in amps) of UPS
	 */
	public Double getCurrentAC();

	/**
	 * @return number of decimal places in Current AC output
	 */
	public Integer getCurrentACDecPointLocation();

	/**
	 * @return output voltage (in volts) of UPS
	 */
	public Double getOutputVoltageAC();

	/**
	 * @return number of decimal places in voltage output
	 */
	public Integer getOutputVoltageACDecPointLocation();

	/**
	 * @return frequency (in hertz) of AC output
	 */
	public Double getOutputFrequency();

	/**
	 * @return number of decimal places in frequency output
	 */
	public Integer getOutputFrequencyDecPointLocation();

	/**
	 * @return frequency units
	 */
	public String getOutputFrequencyUnits();

	/**
	 * @return list of output voltage settings supported by UPS
	 */
	public ArrayList<String> getSupportedOutputVoltageSettingsValueNames();

	/**
	 * @return current setting of AC output voltage
	 * @throws DataModelException
	 */
	public String getOutputVoltageSettingValueName() throws DataModelException;

	/**
	 * @param displayName sets the output voltage using displayName
	 * @throws DataModelException
	 */
	public void setOutputVoltageSettingByValueName(
	    String displayName)
	    throws DataModelException;

	/**
	 * @return getUpperAcceptableVoltage
	 */
	public Integer getUpperAcceptableVoltage();

	/**
	 * @param value sets the upper voltage
	 * @throws DataModelException
	 */
	public void setUpperAcceptableVoltage(
	    int value)
	    throws DataModelException;

	/**
	 * @return minimum upper voltage
	 */
	public Double getUpperAcceptableVoltageMin();

	/**
	 * @return maximum upper voltage
	 */
	public Double getUpperAcceptableVoltageMax();

	/**
	 * @return units for upper voltage
	 */
	public String getUpperAcceptableVoltageUnits();

	/**
	 * @return getLowerAcceptableVoltage
	 */
	public Integer getLowerAcceptableVoltage();

	/**
	 * @param value sets lower acceptable voltage value
	 * @throws DataModelException
	 */
	public void setLowerAcceptableVoltage(
	    int value)
	    throws DataModelException;

	/**
	 * @return minimum value for lower acceptable voltage
	 */
	public Double getLowerAcceptableVoltageMin();

	/**
	 * @return maximum value for lower acceptable voltage
	 */
	public Double getLowerAcceptableVoltageMax();

	/**
	 * @return units in lower acceptable voltage
	 */
	public String getLowerAcceptableVoltageUnits();

	/**
	 * @return names of supported sensitivities for UPS
	 * 
	 */
	public ArrayList<String> getSupportedSensitivitySettingsValueNames();

	/**
	 * @return name of sensistivity setting
	 * @throws DataModelException
	 */
	public String getSelectedSensitivitySettingValueName()
	    throws DataModelException;

	/**
	 * @param displayName sets sensistivity setting
	 * @throws DataModelException
	 */
	public void setSensitivitySettingByValueName(
	    String displayName)
	    throws DataModelException;

	/**
	 * @return energy usage of UPS
	 * @throws DataModelException
	 */
	public Double getUpsEnergyUsageKiloWattHours() throws DataModelException;

	/**
	 * @return returns the value of the UPS Output Threshhold
	 */
	public int getUpsOutputLoadThreshold();

	/**
	 * Sets Output Load Threshold value
	 * 
	 * @param value of the UPS Output Threshhold
	 */
	public void setOutputLoadThreshold(Integer value);

	/**
	 * @return value of sensitivity setting Bitfield value
	 */
	public long getSensitivitySettingBFValue();

	/**
	 * @param dataSource External source which implements the backend
	 */
	public void setDataSource(IDataSource dataSource);

	/**
	 * @return list of supported HighVoltage setting
	 */
	public List<Integer> getSupportedHighVoltageSettingsValueNames();

	
	/**
	 * Sets given value names as supported in output system
	 * 
	 * @param valueNames List of value names to be added as supported by output system
	 */
	public void setSelectedHighVoltageSettingValueNames(ArrayList<Integer> valueNames);
	
	/**
	 * @return list of supported LowVoltage setting
	 */
	public List<Integer> getSupportedLowVoltageSettingsValueNames();

	/**
	 * Sets given value names as supported in output system
	 * 
	 * @param valueNames List of value names to be added as supported by output system
	 */
	public void setSelectedLowVoltageSettingValueNames(ArrayList<Integer> valueNames);
    
	/**
     * @return boolean
     */
    public boolean isOutputFrequencySupported();
    
    /**
     * @return boolean
     */
    public boolean isOutputVoltageSupported();

    /**
     * @return boolean
     */
    public boolean isOutputVoltageSettingSupported();

    /**
     * @return boolean
     */
    public boolean isUpperAcceptableVoltageSupported();

    /**
     * @return boolean
     */
    public boolean isLowerAcceptableVoltageSupported();
    
    /**
     * @return boolean
     */
    public boolean isRealPowerPctSupported();
    
    /**
	 * @param sensitivityValue value to set sensitivity to
	 * @throws DataModelException if something fails
	 */
	public void setSensitivitySetting(
	    int sensitivityValue)
		throws DataModelException;
}
