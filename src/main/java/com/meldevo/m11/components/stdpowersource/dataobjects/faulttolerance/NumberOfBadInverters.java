/*
 * Reads register "04" from the data store, takes the single character at index 3 and returns it as
 * a decimal Integer. getValue and getAvailability each read the register on their own, and
 * getAvailability checks only that it is non-null, so AVAILABLE does not mean getValue can parse
 * it. Writes always fail, and values are shown through an IntegerFormatter.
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
 * Implementation Spec:
 * Character 4 of the register holds the number of bad inverters.
 *
 */
public class NumberOfBadInverters extends AbstractDataObject {
	private static final Logger logger = LogManager.getLogger(NumberOfBadInverters.class);
	/**
	 * The spec above says character 4. As zero-based, end-exclusive bounds, 3 to 4 takes
	 * exactly that character, at index 3.
	 */
	private static final int kBadPmFieldStart = 3;
	private static final int kBadPmFieldEnd = 4;

	public NumberOfBadInverters(DataStore aDataStore) {
		super(aDataStore);
	}

	@Override
	public Object getValue() throws CommunicationException {
		Object result = null;
		if (getDataStore() != null && isCommEstablished()) {
			try {
				String number_pm = getDataStore().readValue("04");
				if ( number_pm == null ) {
					// This throw is inside the outer try, so the catch below rethrows it as code
					// 3.
					throw new CommunicationException(1);
				}

				try {
					// Example: with "0203051" the substring is "3", giving 3.
					result = Integer.valueOf(number_pm.substring(kBadPmFieldStart, kBadPmFieldEnd));
				} catch (NumberFormatException e) {
					logger.warn(e);
					// The outer catch also catches this, so a non-digit character such as "x" is
					// logged twice and reaches the caller as code 3, not 1.
					throw new CommunicationException(1);
				}
			} catch (Exception e) {
				logger.warn(e);
				// A register shorter than four characters makes substring throw
				// StringIndexOutOfBoundsException, which also ends here as code 3.
				throw new CommunicationException(3);
			}
		} else {
			throw new CommunicationException(1);
		}

		return result;
	}

	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException {
		// The result is marked failed before the throw, so callers that check only the result
		// still see the rejection.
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
