package com.meldevo.datamodel;

/**
 * Checks the availability of the energy usage web service.
 */
public interface IEnergyUsageWebService {
	
	/** Energy usage web service URL. */
	public final static String APC_ENERGY_USAGE_URL = "http://";
	
	/** Number of seconds in a month. */
	public final static long SECONDS_PER_MONTH = 2628000;
	
	//------------------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------------------
	/**
	 * Check if energy usage web service is available
	 * @throws DataModelException 
	 */
	public String checkAPCEnergyUsageWebService() throws DataModelException;
}
