package com.meldevo.m11.components.stdpowersource.dataobjects.output;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ******************************************************************************
 * Data object class implementation for parameter SinglePowerFailedState.
 * 
 ******************************************************************************
 */

public class SinglePowerFailedState extends AbstractDataObject
{
	/** Logger for Log4J */
	private static final Logger logger = LogManager.getLogger(SinglePowerFailedState.class);


	/** Variable to store the Single Power Failed State */
	private boolean theSinglePowerFailedStatus = false;
	
	/** Variable to holds the reference to DataSource */
	private IDataSource theDataSource;

	/** Constructs data object.
	 * 
	 * @param aDataStore  Data store for data object
	 * @param aDataSource Datasource for data object
	 */
	public SinglePowerFailedState(DataStore aDataStore, 
									IDataSource aDataSource)
	{
		super(aDataStore);
		// The data source is used only by setValue to read the cached OutputState; a null one
		// makes every set fail.
		this.theDataSource = aDataSource;
	}


	  /**
	   * Returns the stored Single Power Failed status.
	   */
	  public Object getValue() throws CommunicationException{
		Object result = null;
		// Returns the stored flag without any device access, so this never throws and never needs
		// communication.
		result = theSinglePowerFailedStatus;
		return result;
	  }


	/**
	 * If Output State Object cached value indicates output is battery,
	 *  and also user Set the Single Power Failed status to true,
	 *  then set the the Single Power Failed state as true else reset it.
	 */
	public void setValue( Object aValue,
						SetResult aResult)	throws InvalidValueException, CommunicationException
	{
		try
		{
			//Retrieve the cached value of Output State
			GetResult on_battery_result = theDataSource.get(Output.OutputState.getObjectId());
			// Both casts throw on wrong types, and a null cached value throws on unboxing below;
			// every such case falls into the catch, which clears the flag.
			Integer on_battery_condition = (Integer) on_battery_result.getValue();
			Boolean status = (Boolean) aValue;
			
			// Code 2 is the battery state from OutputState, so the flag is set only while on
			// battery and the caller passes true.
			if (on_battery_condition == 2 && status == true)
			{
				/* Now set the SinglePowerFailedState to true */
				theSinglePowerFailedStatus = true;
			}
			else
			{
				// Any other state or a false request clears the flag, and the set still reports
				// success.
				theSinglePowerFailedStatus = false;
			}
			aResult.setSuccessful(true);
		}
		catch(Exception e)
		{
			// On failure the flag is cleared, so a stale true is never kept.
			theSinglePowerFailedStatus = false;
			aResult.setSuccessful(false);
			logger.warn(e);
		}
	}


	/**
	 * The data object is always available.
	 */
	public IAvailability getAvailability()
	{
			IAvailability	result = null;
			// Always reported available because the value is held locally.
			result = Availability.AVAILABLE;
			return result;
	}
	
  
  /**
   * Get allowed values of data object
   * 
   * @return allowed values.
   */

	public IAllowedValues getAllowedValues()
	{
		return null;
	}


	/**
	 * Lets the user retrieve the data object formatter.
	 * 
	* @return the data object formatter.
	*/
	
	public IFormatter getFormatter()
	{
		return null;
	}
}
