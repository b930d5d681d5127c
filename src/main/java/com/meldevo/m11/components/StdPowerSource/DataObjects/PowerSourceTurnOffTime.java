/*
 * Reports and commands a power source's turn-off countdown through a shared DataStore, and
 * consults an IDataSource for live state. Each public path first checks entry "UC" through
 * isCommEstablished, so nothing is read or written unless that entry reads "1". getValue returns
 * the "ST" countdown only while isShutdownPending sees "SD" equal to 1, and getAvailability needs
 * both entries to be present. setValue writes a hex-encoded turn-off command unless a veto
 * applies. One veto is a pending turn-off while the output state is 2 and bit 6 of entry "51" is
 * set; the other is entry "47" reading "K".
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class PowerSourceTurnOffTime implements IDataObject
{
	/**
	 * Milliseconds slept between polls in isTurnOffPending; with kRequestRetryCount at 3, the wait
	 * ends after about 3000 ms.
	 */
	private static final int kRequestTimeout = 1000;
	private static final int kRequestRetryCount = 3;
	private DataStore theDataStore;
	/**
	 * Live source queried by setValue for the output state and by isTurnOffPending for the pending
	 * flag; only theDataStore is null-checked before use.
	 */
	private IDataSource theDataSource;
	
	/**
	 * Polls a single GetResult for the pending-turn-off flag, sleeping between checks rather than
	 * issuing new requests, and maps a timeout or either listed exception to false.
	 */
	private boolean isTurnOffPending()
	{
		Boolean value = Boolean.FALSE;

		try
		{
			GetResult result = theDataSource.get(com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending.kOid);
			int count = 0;
			// The loop ends when the result is ready or after three sleeps, so a result that
			// becomes ready during the last sleep is still read by the check below.
			while (!result.isReady() && count < kRequestRetryCount)
			{
				try {Thread.sleep(kRequestTimeout);}
				catch (InterruptedException e) {}
				count++;
			}
			if (result.isReady()) value = (Boolean)result.getValue();
			else value = Boolean.FALSE;
		}
		catch (InvalidObjectIdException e)
		{
		   // This should not happen since the oid is predefined
			value = Boolean.FALSE;
		}
		catch (CommunicationException e)
		{
		   // Datasource problem, just return false
			value = Boolean.FALSE;
		}
		
		return value.booleanValue();
	}

	// ------------------------------------------------------------
	// Publics
	// ------------------------------------------------------------
	///////////////////////////////////////////////////////////////////
	///     PowerSourceTurnOffTime
	///////////////////////////////////////////////////////////////////
	public PowerSourceTurnOffTime(DataStore dataStore,
								  	   IDataSource theDataSource)
	{
		this.theDataStore = dataStore;
		this.theDataSource = theDataSource;
	}
	///////////////////////////////////////////////////////////////////
	///     getValue
	///////////////////////////////////////////////////////////////////
	public Object getValue()
	    throws CommunicationException
	{
		Object value = null;

		// The null test must come first because isCommEstablished reads from theDataStore. With no
		// store or no link, null is returned rather than an exception.
		if (theDataStore != null && isCommEstablished())
		{
			// When no shutdown is pending the method also returns null, so callers get a countdown
			// only while the timer runs.
			if (isShutdownPending())
			{
				try
				{
					String theReading = theDataStore.readValue("SD");

					// Here "SD" is only checked for presence; isShutdownPending has already parsed
					// it as hex.
					if (theReading != null)
					{
						try
						{
							// The countdown is parsed as decimal, so "120" gives 120. A
							// non-numeric or null "ST" reading raises NumberFormatException, which
							// becomes CommunicationException(3).
							int remainingTurnOffTime = Integer.parseInt(theDataStore.readValue(
																			"ST"), 10);
							value = new Integer(remainingTurnOffTime);
						}
						catch(NumberFormatException e)
						{
							DEBUG.Log("StdPowerSource", e.toString());
							throw new CommunicationException(3);
						}
					}
					else
					{
						DEBUG.Log("StdPowerSource", "Error reading Shutdown timer");
					    throw new CommunicationException(3);
					}
				}
				catch(InvalidDataIdentifierException e)
				{
					DEBUG.Log("StdPowerSource", "[PowerSourceTurnOffTime.getValue] " +
							  e.toString());
					throw new CommunicationException();
				}
			}
		}
		return value;
	}
	///////////////////////////////////////////////////////////////////////
	///   setValue
	///////////////////////////////////////////////////////////////////////
	/**
	* Sets the value of a data item.
	*
	* @param the value to set to the requested item.
	*
    * @throws InvalidValueException
    * @throws CommunicationException
	*
	*/
	public void setValue(Object value, SetResult result)
	    throws InvalidValueException, CommunicationException
	{
		// If the store is missing or the link is down, the method returns without calling
		// result.setSuccessful.
		if (theDataStore != null && isCommEstablished())
		{
			// Starts out permissive, and each check below can only clear it.
			boolean okToSendTurnOffCommand = true;

			try
			{
				// Any exception in this block, such as a failed cast or a null value from the data
				// source, is logged and ignored, and the command stays allowed.
				if (((Integer)theDataSource.get(com.meldevo.m11.ds.powersource.output.OutputState.kOid).getValue()).intValue() ==
				  2)
				{
					String macControlReading = theDataStore.readValue(
											   						"51");

					if (macControlReading != null)
					{
						// Entry "51" is parsed as hex, so "40" gives 64. The veto needs
						// BitField.isBitSet to report bit 6 and the data source to report a
						// pending turn-off.
						int MaControlStatus1 = Integer.parseInt(macControlReading, 16);

						if (BitField.isBitSet(MaControlStatus1, 6))
						{
							if (isTurnOffPending()) okToSendTurnOffCommand = false;
						}
					}
				}
			}
			catch(Exception e) {DEBUG.Log("StdPowerSource", e.toString());}

			try
			{
				String theString = theDataStore.readValue("47");
				// The match ignores case, so "k" also vetoes. A read error here is only logged and
				// does not veto.
				if (theString != null && theString.equalsIgnoreCase("K")) okToSendTurnOffCommand = false;
			}
			catch(InvalidDataIdentifierException e)
			{
				DEBUG.Log("StdPowerSource", e.toString());
			}

			if (okToSendTurnOffCommand)
			{
				// The value's string form is parsed as a decimal integer and sent as lowercase
				// hex, so 30 becomes "1e". A non-numeric value throws NumberFormatException out of
				// this method.
				String command = Integer.toHexString(new Integer(value.toString()).intValue());
				theDataStore.writeValue("macontrol1_control_shutdown_1=", command);
			}
			else result.setSuccessful(false);
		}
	}

	/**
	 * Reports available only when "SD" and "ST" both read non-null; a missing link or any read
	 * exception reports unavailable.
	 */
	public IAvailability getAvailability()
	{
		IAvailability availability = null;
		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				String p3Modified = theDataStore.readValue("SD");
				String shutdownTime = theDataStore.readValue("ST");
				if (p3Modified == null || shutdownTime == null)
				{
					availability = new Availability(false);
				}
				else availability = new Availability(true);
			}
			catch (Exception e) {availability = new Availability(false);}
		}
		else availability = new Availability(false);

		return availability;
	}
	///////////////////////////////////////////////////////////////////////
	///   getAllowedValues
	///////////////////////////////////////////////////////////////////////
	/**
	* Not implemented.
	*
	* @return null.
	*/
	public IAllowedValues getAllowedValues() {return null;}
	///////////////////////////////////////////////////////////////////////
	///   getFormatter
	///////////////////////////////////////////////////////////////////////
	public IFormatter getFormatter() {return null;}
	///////////////////////////////////////////////////////////////////////
	///   isCommEstablished
	///////////////////////////////////////////////////////////////////////
	protected boolean isCommEstablished()
	{
		boolean ret;

		try
		{
			// The link counts as up only when "UC" equals "1", ignoring case. A null reading or
			// either read exception gives false, so callers never see an exception from this
			// check.
			String theString = theDataStore.readValue("UC");
			if (theString == null)
			{
				ret = false;
			}
			else
			{
				if (theString.equalsIgnoreCase("1"))
				{
					ret = true;
				}
				else ret = false;
			}
		}
		catch (CommunicationException e) {ret = false;}
		catch (InvalidDataIdentifierException e) {ret = false;}

		return ret;
	}
	///////////////////////////////////////////////////////////////////////
	///   isShutdownPending
	///////////////////////////////////////////////////////////////////////
	protected boolean isShutdownPending()
	{
		boolean isShutdownPending = false;

		try
		{
			String theReading = theDataStore.readValue("SD");

			if (theReading != null)
			{
				// Parsed as hex, so "01" means pending but "11" (17) does not; an unparsable
				// reading is logged and leaves the result false.
				int shutdownPending = Integer.parseInt(theReading, 16);
				if (shutdownPending == 1)
				{
					isShutdownPending = true;
				}
				else isShutdownPending = false;
			}
		}
		catch(NumberFormatException e) {DEBUG.Log("StdPowerSource", e.toString());}
		catch (CommunicationException e) {isShutdownPending = false;}
		catch (InvalidDataIdentifierException e) {isShutdownPending = false;}

		return isShutdownPending;
	}
}
