/*
 * Reads register "04" from the data store and returns its first two characters as a decimal
 * Integer, so "08..." gives 8. getAvailability reads the same register but tests only for null, so
 * a register that is too short or not numeric still counts as AVAILABLE while getValue fails.
 * Writes are always rejected.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The inverter count is the first two characters of register "04", read as decimal.
 */
public class NumberOfInverters extends AbstractDataObject {
	private static final Logger logger = LogManager.getLogger(NumberOfInverters.class);
	private static final int kPmFieldStart = 0;
	/**
	 * End is exclusive, so this covers indexes 0 and 1. For example, "12..." gives 12.
	 */
	private static final int kPmFieldEnd = 2;

	public NumberOfInverters(DataStore aPowerPriorityDataTransport) {
		super(aPowerPriorityDataTransport);
	}

	@Override
	public Object getValue() throws CommunicationException {
		Object result = null;
		if (getDataStore() != null && isCommEstablished()) {
			try {
				String number_pm = getDataStore().readValue("04");
				if ( number_pm == null ) {
					// This throw is caught by the outer catch below, so a null register reaches
					// the caller as code 3.
					throw new CommunicationException(1);
				}

				try {
					// A one-character register such as "7" makes substring throw, and "1x" throws
					// NumberFormatException; both end as code 3.
					result = Integer.valueOf(number_pm.substring(kPmFieldStart, kPmFieldEnd));
				} catch (NumberFormatException e) {
					logger.warn(e);
					// This code 1 is caught again by the outer catch, so the caller sees code 3
					// and the failure is logged twice.
					throw new CommunicationException(1);
				}
			} catch (Exception e) {
				logger.warn(e);
				throw new CommunicationException(3);
			}

		} else {
			// A missing store or link is the only path that yields code 1 to the caller.
			throw new CommunicationException(1);
		}

		return result;
	}

	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException {
		// The result is set to failed before the throw, so it reflects the rejection even if the
		// exception is handled.
		aResult.setSuccessful(false);

		throw new InvalidValueException(3);
	}

	@Override
	public IAvailability getAvailability() {
		IAvailability result;
		if ((getDataStore() != null) && isCommEstablished()) {
			try {
				String number_pm = getDataStore().readValue("04");
				if (number_pm != null) {
					result = Availability.AVAILABLE;
				} else {
					result = Availability.UNAVAILABLE;
				}
			} catch (Exception e) {
				result = Availability.UNAVAILABLE;
			}
		} else {
			result = Availability.UNAVAILABLE;
		}

		return result;
	}

	@Override
	public IAllowedValues getAllowedValues() {
		return null;
	}

	@Override
	public IFormatter getFormatter() {
		return new IntegerFormatter();
	}
}
