/*
 * Exposes the outlet groups of a network-connected power source as a read-only list value.
 * getValue takes the NMC address and the currently selected group from the component. It then
 * probes the data store for group indices 0 to 9 and builds an OutletGroup for each index that has
 * a turn-off-pending entry. Each entry carries that group's state, name, the address text and a
 * selected flag. setValue rejects every write.
 */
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

import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceOutletGroupList extends AbstractDataObject
{
	// Log4j2 logger
	private static final Logger logger = LogManager.getLogger(PowerSourceOutletGroupList.class);

	/**
	 * Supplies the NMC address, the selected outlet group and per-group outlet state; it is set
	 * once by the constructor.
	 */
	private PowerSourceComponent powersource = null;

	public PowerSourceOutletGroupList(PowerSourceComponent powersource, DataStore datastore)
	{
		super(datastore);

		this.powersource = powersource;
	}

	@Override
	public IAllowedValues getAllowedValues()
	{
		// No allowed-values set is defined for this list, so callers get null.
		return null;
	}

	@Override
	public IAvailability getAvailability()
	{
		return Availability.AVAILABLE;
	}

	@Override
	public IFormatter getFormatter()
	{
		return null;
	}

	@Override
	public Object getValue() throws CommunicationException, InvalidValueException
	{
		// Create the Vector, we might be able to fill it if the Outlet Groups have been defined
		List<Object> theOutletGroupList = new Vector<Object>();
		// With no NMC address the loop is skipped and an empty list is returned, not an exception.
		InetAddress theNMCAddress = powersource.getNMCAddress();

		if (theNMCAddress != null)
		{
			String theNMCAddressString = theNMCAddress.getHostAddress();
			Integer theCurrentlySelectedOutletGroup = powersource.getOutletGroup();

			// The connection check runs only after the address check, so a source with no address
			// still yields an empty list even when not connected.
			if ((getDataStore() == null || !isCommEstablished()))
			{
				throw new CommunicationException(1);
			}

			// A group counts as defined only if its turn-off-pending entry exists. For example,
			// entries for indices 0 and 2 give a two-element list in that order.
			for (int theOutletGroupCount = 0; theOutletGroupCount < 10; theOutletGroupCount++)
			{
				try
				{
					if (getDataStore().readObject(UPSLink.getOutletTurnOffPendingKey(theOutletGroupCount)) != null)
					{
						Integer theCurrentOutletGroupState = powersource.getOutletState(theOutletGroupCount);
						String theCurrentOutletGroupName = getDataStore().readValue(UPSLink.getOutletGroupNameKey(theOutletGroupCount));
						// At most one group is flagged: the index equal to the component's current
						// outlet group. A null selection flags none.
						boolean theCurrentOutletGroupIsSelected = (theCurrentlySelectedOutletGroup != null) && theCurrentlySelectedOutletGroup.intValue() == theOutletGroupCount;
						theOutletGroupList.add(new OutletGroup(theOutletGroupCount, theCurrentOutletGroupState, theCurrentOutletGroupName, theNMCAddressString, theCurrentOutletGroupIsSelected));
					}
				}
				catch (CommunicationException theException)
				{
					// A failed read for one index is logged and that group is left out, so the
					// remaining indices are still probed.
					logger.error(theException);
				}
				catch (InvalidDataIdentifierException theException)
				{
					logger.error(theException);
				}
			}
		}

		return theOutletGroupList;
	}

	@Override
	public void setValue(Object theValue, SetResult theSetResult) throws InvalidValueException, CommunicationException
	{
		// The result is marked failed before the exception, so a caller that checks either one
		// sees the rejection.
		theSetResult.setSuccessful(false);
		throw new InvalidValueException(3);
	}
}
