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
 * Read-only data object that reads the first two characters of the same "04" value that
 * NumberOfBadInverters slices at index 3.
 */
public class NumberOfInverters implements IDataObject {
	
	/*
	 * Refers to DataStore class object .
	 */
	private DataStore theDataStore = null;
	
	/**
	 * Half-open range [0, 2), so exactly the characters at indexes 0 and 1 are taken.
	 */
	private static final int kPmFieldStart = 0;
	private static final int kPmFieldEnd = 2; 
	
	/**
	 * Constructs a Number of Inverters object.
	 * 
	 * @param theDataStore Relevant Data store related to this data object.
	 */
	public NumberOfInverters(DataStore theDataStore) {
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

		String valueReadFromDataStore = null;
		Object numberOfInverters = null;
		
		if (theDataStore != null && isCommEstablished()) {
			try {
				
				// Read value from data store, check if it is null and parse it to integer
				valueReadFromDataStore = theDataStore.readValue("04"); 
				if (valueReadFromDataStore != null) {
					// parse the value to integer
					try {
						// Read the first two characters
						numberOfInverters = Integer.valueOf(valueReadFromDataStore.substring(kPmFieldStart, kPmFieldEnd));
					} catch (NumberFormatException e) {
						DEBUG.Log("StdPowerSource", e.toString());
						// This code 1 is logged here and then caught again by the outer handler,
						// so the caller sees code 3.
						throw new CommunicationException(1);
					}
				}
				else {
					// This also ends up as code 3 through the outer catch.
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
	
		return numberOfInverters;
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
	@Override
	public void setValue(Object value, SetResult setResult)  throws InvalidValueException, CommunicationException {
		
		setResult.setSuccessful(false);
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
		
		// Availability only checks that "04" is non-null, not that its first two characters parse,
		// so an unparseable value is still reported as available.
		if (theDataStore != null && isCommEstablished()) {
			try {
				
				// Read value from data store and check if it is null
				valueReadFromDataStore = theDataStore.readValue("04"); 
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
		
		return new IntegerFormatter();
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
