package com.meldevo.datamodel;

/**
 * This is the common interface for dc system
 *
 */

public interface IOutputDCSystem
{
	/**
	 * @return boolean
	 */
	public boolean isOutputVoltageDC24Supported();
	
	/**
	 * @return DC24 output voltage in volts
	 */
	public Double getOutputVoltageDC24();

	/**
	 * @return number of decimal places in DC24 output voltage
	 */
	public Integer getOutputVoltageDC24DecPointLocation();

	/**
	 * @return boolean
	 */
	public boolean isOutputCurrentDC24Supported();
	
	/**
	 * @return DC24 Output Current
	 */
	public Double getOutputCurrentDC24();

	/**
	 * @return decimal place of DC24 Output Current
	 */
	public Integer getOutputCurrentDC24DecPointLocation();
	
	/**
     * @return boolean
     */
    public boolean isPowerSystemErrorDC24Supported();
	
	/**
	 * @return power system error
	 */
	public Integer getPowerSystemErrorDC24() ;

}
