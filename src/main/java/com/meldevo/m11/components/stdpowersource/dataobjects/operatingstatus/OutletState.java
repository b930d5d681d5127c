/*
 * Reports the read-only state of one outlet, fixed at construction, as an Integer from 0 to 4.
 * getValue reads both the turn-off-pending entry and the group-state entry for that outlet through
 * UPSLink keys and combines them. getAvailability only checks whether the state entry answers.
 * Failures map to CommunicationException codes 1 or 3, except that a communication failure during
 * the reads yields 4.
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
 * OutletState DataObject for the UPS
 */
public class OutletState extends AbstractDataObject 
{
	private static final Logger logger = LogManager.getLogger(OutletState.class);

	private int outlet;
	
	/**
	 * Constructor
	 * @param datastore UPSDataStore used to gather data for this data object.
	 * @param outlet The outlet number.
	 */
	public OutletState(DataStore datastore, int outlet) 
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
				String outletState = getDataStore().readValue(UPSLink.getOutletGroupStateKey(outlet));
				if(outletState != null)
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
		String outletSOffPending = null;
		String outletState = null;
		boolean corrupted = false;
		boolean lostComms = false;
		if ((getDataStore() != null) && isCommEstablished())
		{
			try 
			{
				outletSOffPending = getDataStore().readValue(UPSLink.getOutletTurnOffPendingKey(outlet));
				outletState = getDataStore().readValue(UPSLink.getOutletGroupStateKey(outlet));
				if (outletSOffPending != null && outletState != null)
				{
					// Both readings are parsed as decimal integers. Text such as "x" throws
					// NumberFormatException, which the generic handler turns into code 3.
					int offValue = Integer.valueOf(outletSOffPending);
					int sgValue = Integer.valueOf(outletState);

					// A pending turn-off overrides any state other than 0
					if((offValue == 1) && (sgValue != 0))
					{
						// Pending 1 with state 2 gives 3 here, while pending 1 with state 0 goes
						// to the switch and gives 0.
						result = 3;
					}
					else
					{
						// States 0 through 4 pass through unchanged; any other value, such as 7,
						// is flagged as corrupted.
						switch(sgValue)
						{
							case 0:
							{
								result = 0;
								break;
							}
							case 1:
							{
									result = 1;
								break;
							}
							case 2:
							{
								result = 2;
								break;
							}
							case 3:
							{
								result = 3;
								break;
							}
							case 4:
							{
								result = 4;
								break;
							}
							default:
							{
								// The flag defers the throw until after the try block.
								corrupted = true;;
								break;
							}
						}
					}
				}
				else
				{
					// A null from either entry is recorded rather than thrown at this point.
					lostComms = true;
				}
			} 
			catch (CommunicationException e) 
			{
				logger.warn(e);
				// A communication failure on either read is not rethrown; getValue returns 4
				// instead.
				result = 4;

			}
			catch (Exception e)
			{
				logger.warn(e);
				throw new CommunicationException(3);
			}
			
			// The flags are tested outside the try so these throws are not caught and rewritten by
			// the handlers above. A corrupted state gives code 3 and a null reading gives code 1.
			if(corrupted)
			{
				throw new CommunicationException(3);
			}
			else if(lostComms)
			{
				throw new CommunicationException(1);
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
		// Setting the flag before throwing leaves aResult showing the write did not happen.
		aResult.setSuccessful(false);
		throw new InvalidValueException(3);	// Read only value
	}
}
