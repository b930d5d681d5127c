package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Read-only data object that reports key "E1" from the data store as a Boolean, true only when the
 * stored text parses to 1.
 */
public class LowTempViolationProbe1 implements IDataObject {

	/*
	 * Refers to DataStore class .
	 */
	private DataStore theDataStore = null;
	
	/**
	 * Constructs a Low Temperature Violation Probe 1 data object
	 * 
	 * @param theDataStore is a reference to DataStore.
	 */
	public LowTempViolationProbe1(DataStore theDataStore) {

		this.theDataStore = theDataStore;
	
	}
	
	/**
	 * This method gets the value of the data object .
	 * 
	 * @return Object - Value of the object.
	 * @throws CommunicationException 
	 */
	@Override
	public Object getValue() throws CommunicationException {
		
		String valueReadFromDataStore = null;
		// Stays false unless the parsed value is exactly 1, so any other number, such as 0 or 2,
		// reads as false.
		Boolean returnValue = new Boolean(false);
		
		// The null check comes first so that isCommEstablished, which dereferences the store, is
		// never reached with a null store.
		if (theDataStore != null && isCommEstablished()) {
			try {
				
				// Read value from data store, check if it is null and parse it to integer
				valueReadFromDataStore = (String)theDataStore.readValue("E1"); 
				if (valueReadFromDataStore != null) {
					// A non-numeric value throws NumberFormatException here, and the outer catch
					// turns it into code 3.
					int temp = Integer.valueOf(valueReadFromDataStore);					
					if(temp == 0x01)
						returnValue = new Boolean(true);
					else
						returnValue = new Boolean(false);
				}
				else {
					// This code 1 does not reach the caller, because the enclosing catch of
					// Exception rethrows every failure as code 3.
					throw new CommunicationException(1);
				}
			} catch (Exception e) {
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3); 
			}
		}
		else {
			// Code 1 here means the store is missing or communication is down, so no read was
			// attempted.
			throw new CommunicationException(1);
		}

		
		return returnValue;
	}

	/**
	 * This is a read-only data object thus this method throws InvalidValueException.
	 * 
	 */
	@Override
	public void setValue(Object value, SetResult result)  throws InvalidValueException {
		
		result.setSuccessful(false);
		throw new InvalidValueException(3);
		
	}

	/**
	 * This method gets the availability status of the data object.
	 * 
	 * @return IAvailability - Availability status
	 */
	@Override
	public IAvailability getAvailability() {
		
		IAvailability availability = null;
		
		String valueReadFromDataStore = null;
		
		// Availability never throws; any failed read or a null value is reported as unavailable
		// instead.
		if (theDataStore != null && isCommEstablished()) {
			try {
				
				// Read value from data store and check if it is null
				valueReadFromDataStore = (String)theDataStore.readValue("E1"); 
				if (valueReadFromDataStore != null) {
					availability = new Availability(true);
				} else {
					availability = new Availability(false);
				}
			} catch (Exception e) {
				availability = new Availability(false);
			}
		} else {
			availability = new Availability(false);
		}
	
		return availability;
	}

	/**
	 * This is a read-only data object thus this method returns null
	 * 
	 * @return IAllowedValues - Allowed value 
	 */
	@Override
	public IAllowedValues getAllowedValues() {
		
		return null;
	}

	/**
	 * This method gets the formatter for formatting the value.
	 * 
	 * @return IFormatter - Formatter to format the value.
	 */
	@Override
	public IFormatter getFormatter() {
		
		IFormatter formatter = new IntegerFormatter();
		return formatter;
	}

	/*
	 * Checks whether the Communication is established or not
	 */
	protected boolean isCommEstablished() {
		boolean isCommEstablished = false;
		String valueReadFromDataStore = null;
		try {
			// Communication counts as up only when the network link is up and key "MC" parses to
			// exactly 1.
			if(theDataStore.isNetworkCommEstablished())
			{
				valueReadFromDataStore = (String)theDataStore.readValue("MC"); // performing Check							
				if (valueReadFromDataStore != null) {
					// A non-numeric "MC" value throws NumberFormatException, which neither catch
					// below handles, so it propagates to the caller.
					int iMCVal = Integer.valueOf(valueReadFromDataStore);		
					if (iMCVal == 1) {
						isCommEstablished = true;
					}
				}
			}
			
			
		} catch (CommunicationException e) {
			isCommEstablished = false;
		} catch (InvalidDataIdentifierException e) {
			isCommEstablished = false;
		}

		return isCommEstablished;
	}

}
