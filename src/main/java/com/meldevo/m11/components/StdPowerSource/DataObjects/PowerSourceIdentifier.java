/*
 * Returns the power source identifier text stored under DataStore record "63" unchanged, after the
 * "UC" connection check passes. The value is read-only, and getAvailability probes the same
 * record. StringFormatter renders the raw string.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.StringFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;


public class PowerSourceIdentifier implements IDataObject {
	private DataStore	theDataStore;

	public PowerSourceIdentifier(DataStore ds) {
		theDataStore = ds;
	}
	public	Object	getValue()					throws CommunicationException {

		Object	new_value = null;
		// No store or no connection throws code 1. theDataStore must be checked before
		// isCommEstablished, which uses it directly.
		if (theDataStore != null && isCommEstablished()) {
			try {
				String CNum = theDataStore.readValue("63");
				if (CNum == null){
					throw new CommunicationException (1);
				}
				else
				{
							// The string is returned as read, with no trimming or validation.
							new_value = CNum;
				}
			}
			catch (Exception e) {
					DEBUG.Log("StdPowerSource", e.toString());
					throw new CommunicationException(
			  3);
			}
    }
    else {
	  throw new CommunicationException(1);
    }
		return new_value;
	}
	/**
	 * Read-only: marks the result unsuccessful and throws code 3.
	 */
	public	void	setValue(Object newValue, SetResult processResult)	throws InvalidValueException, CommunicationException {
		processResult.setSuccessful(false);
		throw new InvalidValueException(3);
	}
	public IAvailability getAvailability() {
		IAvailability availability = null;
		String new_value = null;
		String value = null;
		// Every failure path, including any exception from readValue, resolves to
		// Availability(false).
		if (theDataStore != null && isCommEstablished()) {
     try {
		 value = theDataStore.readValue("63");
		 if (value != null){
			 availability = new Availability(true);
		 }else {
			 availability = new Availability(false);
		}
     }catch (Exception e) {
			 availability = new Availability(false);
		 }
		}else {
			 availability = new Availability(false);
		 }
		return availability;
	}

	public IAllowedValues getAllowedValues() {
		return null;
	}

	public IFormatter getFormatter() {
		return new StringFormatter();
	}

	/**
	 * Connected means "UC" reads exactly "1". Null or a checked read failure gives false.
	 */
	protected boolean isCommEstablished() {
		boolean	commEstablished = false;
		try {
			String	comm_state = theDataStore.readValue("UC");
			if (comm_state != null && comm_state.equalsIgnoreCase("1"))
				commEstablished = true;
		}
		catch (CommunicationException ce) {
			commEstablished = false;
		}
		catch (InvalidDataIdentifierException idie) {
			commEstablished = false;
		}
		return commEstablished;
	}
}
