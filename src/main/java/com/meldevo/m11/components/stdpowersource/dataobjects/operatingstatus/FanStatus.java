/*
 * Reports a read-only fan fault flag as the Integer 2 when the fault bit is set and 1 when it is
 * clear. getValue tries entry "05" first and falls back to bit 1 of entry "27" only when "05"
 * returns null. getAvailability looks only at "27". Both read the data store on each call and
 * share no state.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.components.stdpowersource.DataStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fan Status DataObject for the UPS
 */
public class FanStatus extends AbstractDataObject 
{
	private static final Logger logger = LogManager.getLogger(FanStatus.class);
	
	/**
	 * Constructor
	 * @param aDataStore UPSDataStore used to gather data for this data object.
	 */
	public FanStatus(DataStore aDataStore)
	{
		super(aDataStore);
	}
	@Override
	public Object getValue() throws CommunicationException 
	{
		Object result = null;
		String fan_failure = null;
		
		// A missing data store or an unestablished link throws nothing in this method, so getValue
		// then returns null.
		if ((getDataStore() != null) && isCommEstablished())
		{
			try
			{
				fan_failure = getDataStore().readValue("05");
				if (fan_failure != null)
				{
					// The reading is hexadecimal text, so "4000" parses to 16384 before bit 14 is
					// tested. Non-hex text throws and ends as code 3.
					int reg_value = Integer.parseInt(fan_failure, 16);
					if(BitField.isBitSet(reg_value,14L))
						result = 2;
					else
						result = 1;
				}
			}
			catch (Exception e)
			{
				logger.warn(e);
				throw new CommunicationException(3);
			}
			
			// Fall back to the T1 register when the auxiliary status is not reported
			if(fan_failure == null)
			{
				try 
				{
					String t1register = getDataStore().readValue("27");
					if (t1register != null)
					{
						int t1r_value = Integer.parseInt(t1register, 16);
						if(BitField.isBitSet(t1r_value,1L))
							result = 2;
						else
							result = 1;
					}
					else
					{
						// This code-1 exception is caught by the handler just below and reported
						// as code 3.
						throw new CommunicationException(1);
					}
				}
				catch (Exception e)
				{
					logger.warn(e);
					throw new CommunicationException(3);
				}
			}
		}
		return result;
	}

	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException 
	{
		// Marking aResult unsuccessful first keeps the caller's result consistent with the refusal
		// that follows.
		aResult.setSuccessful(false);
		throw new InvalidValueException(3);	// Read only value
	}

	@Override
	public IAvailability getAvailability()
	{
		IAvailability result = null;
		String t1register = null;
		
		if ((getDataStore() != null) && isCommEstablished())
		{
			try 
			{
				// Availability tracks only the fallback entry "27". A UPS that reports "05" but
				// not "27" shows UNAVAILABLE even though getValue can succeed.
				t1register = getDataStore().readValue("27");
				if (t1register != null)
					result = Availability.AVAILABLE;
				else
					result = Availability.UNAVAILABLE;
			} 
			catch (Exception e) 
			{
				result = Availability.UNAVAILABLE;
			}
		}
		else
		{
			result = Availability.UNAVAILABLE;
		}
		
		return result;
	}

	@Override
	public IAllowedValues getAllowedValues()
	{
		return null;
	}

	@Override
	public IFormatter getFormatter() 
	{
		// No formatting needed
		return null;
	}

}
