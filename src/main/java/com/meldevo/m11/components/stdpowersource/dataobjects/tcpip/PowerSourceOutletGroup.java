package com.meldevo.m11.components.stdpowersource.dataobjects.tcpip;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;
import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data access interface to the AP outlet group.
 *
 */
public class PowerSourceOutletGroup extends AbstractDataObject
{
    /**
     * Logger shared by all instances of this data object.
     */
    static private final Logger logger = LogManager.getLogger(PowerSourceOutletGroup.class);

    private PowerSourceComponent powerSource;

	/**
	 * The data store is passed to the base class and reached through getDataStore.
	 */
	public PowerSourceOutletGroup(PowerSourceComponent powerSource, DataStore dataStore)
	{
		super(dataStore);

		this.powerSource = powerSource;
	}

	/**
	 * Gets a collection of allowed values that can be set for this item.
	 *
	 * @return the allowed values
	 */
	@Override
	public IAllowedValues getAllowedValues()
	{
		return null;
	}

	/**
	 * Gets the availability of this data object.
	 *
	 * @return The current availability.
	 */
	@Override
	public IAvailability getAvailability()
	{
		IAvailability availability;
		
		// Unavailable when there is no data store or no communication, before any read is tried.
		if (getDataStore() == null || !isCommEstablished())
		{
			availability = Availability.UNAVAILABLE;
		}
		else
		{
			try
			{
				// The turn-off-pending value for the current outlet group acts as a probe; a null
				// result means the group's data is not there.
				Object turnOffPendingFlag = getDataStore().readValue(UPSLink.getOutletTurnOffPendingKey(powerSource.getOutletGroup()));
				
				if (!isCommEstablished() || turnOffPendingFlag == null)
				{
					availability = Availability.UNAVAILABLE;
				}
				else
				{
					availability = Availability.AVAILABLE;
				}
			}
			catch (CommunicationException e)
			{
				// A read failure or unknown key marks the object unavailable rather than letting
				// the exception through.
				availability = Availability.UNAVAILABLE;
			}
			catch (InvalidDataIdentifierException e)
			{
				availability = Availability.UNAVAILABLE;
			}
		}

		return availability;
	}

	/**
	 * Gets an object that can be used to format an object from the getValue method to a string.
	 *
	 * @return the formatter
	 */
	@Override
	public IFormatter getFormatter()
	{
		// No formatter is supplied; the value is an OutletGroup object, not a string.
		return null;
	}

	/* (non-Javadoc)
	 *
	 * @see com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject#getValue()
	 */
	@Override
	public Object getValue() throws CommunicationException, InvalidValueException
	{
		Object retVal;

		// No outlet group means no registration, and getValue returns null.
		Integer outletGroupNumber = powerSource.getOutletGroup();
		
		if (outletGroupNumber == null)
		{
			retVal = null;
		}
		else
		{
			Integer outletState = powerSource.getOutletState();
			String outletName = powerSource.getOutletName();
			String ipAddress = powerSource.getNMCAddressStr();
			// The group carries this power source's NMC address, which setValue later matches
			// against.
			retVal = new OutletGroup(outletGroupNumber, outletState, outletName, ipAddress, true);
		}

		return retVal;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.meldevo.m11.components.stdpowersource.IDataObject#setValue(java.lang.Object, com.meldevo.m11.arch.datasource.SetResult)
	 */
	@Override
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{		
		// Only an OutletGroup is accepted; anything else, including null, is rejected with a
		// failed result.
		if (!(value instanceof OutletGroup))
		{
			// not consistent with outletgroup data object.  throw an invalid value exception
			result.setSuccessful(false);
			throw new InvalidValueException("Expecting an OutletGroup here.");
		}
		
		OutletGroup newOutletGroup;
		
		if (!(value instanceof OutletGroup))
		{
			// value is not consistent with outletgroup data object
			result.setSuccessful(true);
			return;
		}
		else
		{
			newOutletGroup = ((OutletGroup)value);
		}
		
		// A group addressed to another power source counts as success with nothing done; the match
		// ignores case.
		if (!powerSource.getNMCAddressStr().equalsIgnoreCase(newOutletGroup.getIpAddress()))
		{
			// register address is for another power source
			// nothing to do here
			result.setSuccessful(true);
			return;
		}
		else
		{
			// registration waits on the power source, so it runs on the thread service
			OutletRegistrationTask task = new OutletRegistrationTask(powerSource, result, value);
			// The task sets the result later on another thread, so the result is still pending
			// when this method returns.
			ServiceManager.getInstance().getThreadService().submit(task);	
		}
	}
}
