/*
 * Gives the read-only display name of one outlet, fixed at construction, as a String.
 * getAvailability and getValue both look up the name entry keyed by UPSLink.getOutletGroupNameKey
 * for that outlet. Availability requires a non-empty name, while getValue substitutes "Outlet "
 * plus the number when the name is null or empty.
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
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OutletName DataObject
 *
 */
public class OutletName extends AbstractDataObject 
{
	private static final Logger logger = LogManager.getLogger(OutletName.class);

	/**
	 * Outlet number set once in the constructor; it selects the key and appears in the default
	 * name.
	 */
	private int outlet;
	
	/**
	 * Constructor
	 * @param datastore UPSDataStore used to gather data for this data object.
	 * @param outlet The outlet number.
	 */
	public OutletName(DataStore datastore, int outlet) 
	{
		super(datastore);
		this.outlet = outlet;
	}

	@Override
	public IAllowedValues getAllowedValues() 
	{
		return null;
	}

	@Override
	public IAvailability getAvailability() 
	{
		IAvailability result = null;
		if ((getDataStore() != null) && isCommEstablished())
		{
			try 
			{
				String outletName = getDataStore().readValue(UPSLink.getOutletGroupNameKey(outlet));
				// An empty string counts as unavailable, the same as null.
				if(outletName != null && !outletName.isEmpty())
				{
					result = Availability.AVAILABLE;
				}
				else 
				{
					result = Availability.UNAVAILABLE;
				}
			} 
			catch ( CommunicationException e) 
			{
				result = Availability.UNAVAILABLE;
			} 
			catch (InvalidDataIdentifierException e) 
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
	public IFormatter getFormatter() 
	{
		return null;
	}

	@Override
	public Object getValue() throws CommunicationException, InvalidValueException 
	{
		Object result = null;
		if ((getDataStore() != null) && isCommEstablished())
		{
			try 
			{
				// A CommunicationException from this read is not caught here and reaches the
				// caller unchanged. Only an InvalidDataIdentifierException is turned into code 3.
				String outletName = getDataStore().readValue(UPSLink.getOutletGroupNameKey(outlet));
				if(outletName != null && !outletName.isEmpty())
				{
					result=outletName;
				}
				else
				{
					// For outlet 2 with no stored name this yields "Outlet 2". getValue can
					// therefore return a value while getAvailability reports UNAVAILABLE.
					result="Outlet " + outlet;
				}
			} 
			catch (InvalidDataIdentifierException e) 
			{
				logger.error(e);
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
		// The result is set to unsuccessful ahead of the throw, so callers holding aResult see the
		// refusal.
		aResult.setSuccessful(false);
		throw new InvalidValueException(3);	// Read only value
	}
}
