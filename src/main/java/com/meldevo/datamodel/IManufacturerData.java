package com.meldevo.datamodel;

import java.util.Date;

/**
 * Interface to query manufacturer data about the product.
 */
public interface IManufacturerData {
	
	//------------------------------------------------------------------------------
	// Accessors
	//------------------------------------------------------------------------------
	/** 
	 * Gets the model name.
	 * 
	 * @return a model name
	 */
	public String getModelName();

	/** 
	 * Gets the stock keeping unit (SKU) for the product.
	 * 
	 * @return a sku
	 */
	public String getSku();

	/** 
	 * Gets the current firmware revision.
	 * 
	 * @return a firmware rev
	 */
	public String getFirmwareRevision();
	
	/** 
	 * Gets the date the product was produced.
	 * 
	 * @return a manufacture date
	 */
	public Date getManufactureDate();
	
	/** 
	 * Gets the hardware serial number of the device.
	 * 
	 * @return a hardware serial number
	 */
	public String getSerialNumber();
	
	/** 
	 * Gets the maximum number of characters permitted for a model name.
	 * 
	 * @return the maximum number of characters permitted for a model name
	 */
	public Integer getModelNameMax();
	
	//------------------------------------------------------------------------------
	// Mutators
	//------------------------------------------------------------------------------
	/**
	 * Sets the model name.
	 * 
	 * @param inModelName the model name to set
	 */
	public void setModelName(String inModelName) throws DataModelException;
	
	//------------------------------------------------------------------------------
	// File information Accessor
	//------------------------------------------------------------------------------
	/** 
	 * Gets the microlinkSeriesFileName which has information about product series.
	 * 
	 * @return the series file information
	 */
	public String getMicrolinkSeriesFileInfo();

}
