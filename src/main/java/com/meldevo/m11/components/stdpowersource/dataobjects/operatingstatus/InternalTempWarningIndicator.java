/*
 * Reports a read-only internal temperature warning as the Integer 2 when a warning bit is set and
 * 1 when it is clear. getValue first reads the model string from entry "01" through
 * isSUVTorGalaxy. A true answer selects bit 5 of entry "18"; otherwise bit 7 of entry "38" is
 * used. getAvailability checks only "38", whatever the model, and each call reads the data store
 * anew.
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
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Internal Temp Warning Indicator Data Object
 *
 */
public class InternalTempWarningIndicator extends AbstractDataObject
{
	private static final Logger logger = LogManager.getLogger(InternalTempWarningIndicator.class);

	/**
	 * Constructor
	 * @param aDataStore UPSDataStore used to gather data for this data object.
	 */
	public InternalTempWarningIndicator(DataStore aDataStore)
	{
		super(aDataStore);
	}

	@Override
	public Object getValue() throws CommunicationException 
	{
		String trip_register = null;
		String fault_register = null;
		int tr_value = 0;
		int fa_value = 0;
		Integer result = null;
		
		if ((getDataStore() != null) && isCommEstablished())
		{
			// Every exception in this block ends in the handler below as code 3. That covers
			// failures of the model lookup and the code-1 exceptions thrown for null readings.
			try 
			{
				if(isSUVTorGalaxy())
				{
					fault_register = getDataStore().readValue("18");
					if (fault_register != null)
					{
						// Register text is parsed as hexadecimal, so "20" becomes 32 before the
						// bit test.
						fa_value = Integer.parseInt(fault_register, 16);
						if(BitField.isBitSet(fa_value,5L))
						{
							result = 2;
						}
						else
						{
							result = 1;
						}
					}
					else
					{
						throw new CommunicationException(1);
					}
				}
				else
				{
					trip_register = getDataStore().readValue("38");
					if (trip_register != null)
					{
						tr_value = Integer.parseInt(trip_register, 16);
						if(BitField.isBitSet(tr_value,7L))
						{
							result = 2;
						}
						else
						{
							result = 1;
						}
					}
					else
					{
						throw new CommunicationException(1);
					}
				}
			}
			catch (Exception e)
			{
				logger.warn(e);
				throw new CommunicationException(3);
			}
		}
		else
		{
			throw new CommunicationException(1);	// Comm Link is broken
		}
		
		return result;
	}

	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException 
	{
		// The result is flagged as failed before the exception, so it never reads as successful.
		aResult.setSuccessful(false);
		throw new InvalidValueException(3);	// Read only value
	}

	@Override
	public IAvailability getAvailability()
	{
		IAvailability result = null;
		String trip_register = null;
		
		if ((getDataStore() != null) && isCommEstablished())
		{
			try 
			{
				// Availability ignores the model, so a model routed to "18" is still judged by
				// whether "38" answers.
				trip_register = getDataStore().readValue("38");
				if (trip_register != null)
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
		// No formatting required
		return null;
	}
	
	/**
	 * Classifies the model string from entry "01" by these checks in order. "Galaxy 7123 ..."
	 * uppercased matches the 7000-series pattern and yields false. Otherwise a case-sensitive "VT"
	 * found after index 0, as in "Smart-UPS VT 20kVA", yields true. Otherwise a case-insensitive
	 * "GALAXY" prefix, as in "Galaxy 5000", yields true. A null model, a string starting with
	 * "VT", or anything else yields false. Exceptions from the read propagate to getValue.
	 */
	private boolean isSUVTorGalaxy() throws CommunicationException,InvalidDataIdentifierException
	{
		final String kGalaxy = "GALAXY";
		final String kSmartUPSVT = "VT";
		// Pattern.matches must cover the whole uppercased string, hence the leading and trailing
		// .*. It requires "GALAXY 7" followed by at least three more digits.
		final String kGalaxy7000ModelType=".*GALAXY 7\\d\\d\\d.*";
		boolean result = false;
		String ups_model = getDataStore().readValue("01");
		if(ups_model != null)
		{
			// Note: the '\d' matches any single digit
			if(Pattern.matches(kGalaxy7000ModelType,ups_model.toUpperCase()))
			{
				result = false;
			}
			else if(ups_model.indexOf(kSmartUPSVT) > 0)
			{
				result = true;
			}
			else if(ups_model.regionMatches(true,0,kGalaxy,0,kGalaxy.length()))
			{
				result = true;
			}
		}
		return result;
	}
}
