package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.FloatFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Read-only data object that returns the object stored under "mastatus" as it is, with no parsing.
 */
public class MaStatusPage implements IDataObject {
	
	/*
	 * Refers to DataStore class object .
	 */
	private DataStore theDataStore = null;
	
	/*
	 * Formatter specific constant defined .
	 */
	private static final int kNumberOfDecimalDigits = 2;
	
	/**
	 * Constructs a MaStausPage  object.
	 * 
	 * @param theDataStore Relevant Data store related to this data object.
	 */
	public MaStatusPage(DataStore theDataStore) {
		this.theDataStore = theDataStore;
	}
	
	/**
	 * This method gets the value of the data object. 
	 * 
	 * @return Object - Value of the object.
	 * @throws CommunicationException 
	 */
	@Override
	public Object getValue() throws CommunicationException {

		Object valueReadFromDataStore = null;
		
		// Unlike the probe objects, communication here is gated only on "UC" and not on the
		// network link state.
		if (theDataStore != null && isCommEstablished()) {
			try {
				
				// Read object from data store and check if it is null
				valueReadFromDataStore = theDataStore.readObject("mastatus");
				if (valueReadFromDataStore == null) {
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
			throw new CommunicationException(1);
		}
	
		return valueReadFromDataStore;
	}
	
	/**
	 * This is a read-only data object thus this method throws InvalidValueException.
	 * 
	 * @param value Object to be updated.
	 * 
	 * @throws InvalidValueException Invalid value.
	 * 
	 * @param setResult Result of set operation.
	 * 
	 * @throws CommunicationException 
	 */
	public void setValue(Object value, SetResult setResult)  throws InvalidValueException, CommunicationException {
		
		setResult.setSuccessful(false);
		throw new InvalidValueException();
		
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
		
		if (theDataStore != null && isCommEstablished()) {
			try {
				
				// Read value from data store and check if it is null
				valueReadFromDataStore = theDataStore.readValue("mastatus"); 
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
	 * This method gets the allowed values of the object.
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
		// The formatter rounds to two decimal digits, set by kNumberOfDecimalDigits.
		return new FloatFormatter(kNumberOfDecimalDigits);
	}

	/*
	 * Checks whether the Communication is established or not
	 */
	protected boolean isCommEstablished() {
		boolean isCommEstablished = false;
		String valueReadFromDataStore = null;
		try {
			valueReadFromDataStore = theDataStore.readValue("UC"); // communication status check
			if (valueReadFromDataStore != null) {
				// Only the exact text "1" counts; values such as "01" or " 1" leave communication
				// reported as down.
				if (valueReadFromDataStore.equalsIgnoreCase("1")) {
					isCommEstablished = true;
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
