package com.meldevo.datamodel;

import java.util.Set;

/**
 * Works with the BypassSystem, allowing commands regarding the bypass system to be issued.
 * 
 */
public interface IBypassSystem {
    
    //------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------
    /**
     * Are software-issued bypass commands supported?
     * @return true if supported, false otherwise
     */
    public boolean isSoftwareBypassCommandSupported();
    
    /**
     * Direct the device to put the output into bypass.
     */
    public void setOutputIntoBypass();

	/**
	 * Direct the device to put the output out of bypass.
	 */
	public void setOutputOutOfBypass();

    /**
     * Is bypass limit configuration supported?
     * @return true if supported, false otherwise
     */
    public boolean isBypassLimitConfigurationSupported();

    /**
     * Get the upper acceptable input voltage before input is automatically switched to bypass.
     * @return the upper acceptable input voltage before input is automatically switched to bypass.
     */
    public Integer getUpperAcceptableVoltage();

    /**
     * Set the upper acceptable input voltage before input is automatically switched to bypass.
     * @param inUpperAcceptablePower the upper acceptable input voltage before input is automatically switched to bypass.
     */
    public void setUpperAcceptableVoltage(int inUpperAcceptablePower) throws DataModelException;
    
    /**
     * Get the minimum value for the upper acceptable input voltage; the minimum value that can be
     * set by an administrator of this PCBE.
     * @return the minimum value that can be set by an administrator of this PCBE.
     */
    public Double getUpperAcceptableVoltageMin();
    
    /**
     * Get the maximum value for the upper acceptable input voltage; the maximum value that can be
     * set by an administrator of this PCBE.
     * @return the maximum value that can be set by an administrator of this PCBE.
     */
    public Double getUpperAcceptableVoltageMax();
    
    /**
     * Get the units for values associated with the upper acceptable input voltage; Volts, etc.
     * @return the units for values associated with the upper acceptable input voltage.
     */
    public String getUpperAcceptableVoltageUnits();

    /**
     * Get the lower acceptable input voltage before input is automatically switched to bypass.
     * @return the lower acceptable input voltage before input is automatically switched to bypass.
     */
    public Integer getLowerAcceptableVoltage();
    
    /**
     * Set the lower acceptable input voltage before input is automatically switched to bypass.
     * @param inLowerAcceptablePower the lower acceptable input voltage before input is automatically switched to bypass.
     */
    public void setLowerAcceptableVoltage(int inLowerAcceptablePower) throws DataModelException;
    
    /**
     * Get the minimum value for the lower acceptable input voltage; the minimum value that can be
     * set by an administrator of this PCBE.
     * @return the minimum value that can be set by an administrator of this PCBE.
     */
    public Double getLowerAcceptableVoltageMin();

    /**
     * Get the maximum value for the lower acceptable input voltage; the maximum value that can be
     * set by an administrator of this PCBE.
     * @return the maximum value that can be set by an administrator of this PCBE.
     */
    public Double getLowerAcceptableVoltageMax();

    /**
     * Get the units for values associated with the lower acceptable input voltage; Volts, etc.
     * @return the units for values associated with the lower acceptable input voltage.
     */
    public String getLowerAcceptableVoltageUnits();
    
    /**
     * Get the input status.
     * @return the input status.
     */
    public Set<Integer> getInputStatus();
    
    /**
     * Return true, if input status is acceptable. Else returns false.
     * @return true, if input status is acceptable. Else returns false.
     */
    public boolean isInputStatusAcceptable();
    
}
