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

public class LowHumidityViolationProbe1 implements IDataObject {
	
	private DataStore theDataStore;
	
	/**
	*  Constructor
	*/
	public LowHumidityViolationProbe1(DataStore aDataStore) {
		theDataStore = aDataStore;
	}

	/**
	*  Reads a data value from the DataSource.
	*  @return the value just read from the data object
	*  @throws CommunicationException if unable to access Data Source
	*/
	public Object getValue() throws CommunicationException {
		
		// Every path reassigns value or throws, so this default false is never returned.
		Boolean value = new Boolean(false);
		
		if (theDataStore != null) {
			if (isCommEstablished()) {
				try {
					String tempResult = theDataStore.readValue("E3");
					if (tempResult != null) {
						// Only a reading of 1 (also "01") gives true; 0, 2 or -1 all give false. A
						// non-numeric reading is reported as code 3.
						int state = (Integer.valueOf(tempResult));
						if ( state == 1 ) {
							value = new Boolean(true);
						}
						else {
							value = new Boolean(false);
						}
					}
					else {
						// The handler below catches this too, so a null reading reaches callers as
						// code 3.
						throw new CommunicationException(1);
					}
				}
				catch (Exception ex) {
					DEBUG.Log("StdPowerSource", ex.toString());
					throw new CommunicationException(3);
				}
			}
			else {
				throw new CommunicationException(1);
			}
		}
		else {
			throw new CommunicationException(1);
		}
		return value;
	}

	/**
	*  Not supported
	*  @throws InvalidValueException
	*/
	public void setValue(Object value, SetResult theSetResult)
		throws InvalidValueException {
			// The result is marked failed before throwing, so theSetResult must not be null.
			theSetResult.setSuccessful(false);
			throw new InvalidValueException(3);
	}

	/**
	*  Establish whether this data is available
	*  @return Availability status of this data
	*/
	public IAvailability getAvailability() {
		
		Availability theAvailability = null;
		
		if (theDataStore != null) {
			if (isCommEstablished()) {
				try {
					// Only a null check; a non-numeric reading still shows as available.
					String tempData = theDataStore.readValue("E3");
					if (tempData != null) {
						theAvailability = new Availability(true);
					}
					else {
						theAvailability = new Availability(false);
					}
				}
				catch(Exception e) {
					theAvailability = new Availability(false);
				}
			}
			else {
				theAvailability = new Availability(false);
			}
		}
		else {
			theAvailability = new Availability(false);
		}
		return theAvailability;
	}
	
	/**
	*  Returns the list of values that this data can take.
	*  This is as yet unimplemented, and currently returns null.
	*/
	public IAllowedValues getAllowedValues() {
		return null;
	}
	
	/**
	*  Get the formatter.
	*  @return the formatter associated with this data object
	*/
	public IFormatter getFormatter() {
		return new IntegerFormatter();
	}

	/**
	*  Returns boolean value indicating status of the serial/Ethernet communications
	*/
	protected boolean isCommEstablished() {
		boolean isOk = false;
		String status = null;
		try {
			// first check if network communications has been established
			if (theDataStore.isNetworkCommEstablished()) {
				// and then see if management card has us
				status = theDataStore.readValue("MC");
				if (status != null) {
					// "01" also counts as 1. A non-numeric MC reading throws
					// NumberFormatException, which neither catch handles, so it passes out of
					// getValue and getAvailability, which call this outside their try blocks.
					int state = Integer.valueOf(status);
					if (state == 1) {
						isOk = true;
					}
				}
			}
		}
		catch (CommunicationException ce) {
			isOk = false;
		}
		catch (InvalidDataIdentifierException e) {
			isOk = false;
		}
		return isOk;
	}
}
