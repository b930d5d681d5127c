/*
 * Exposes a read-only integer taken from the single character at index 6 of the string the data
 * store holds under key "04". getValue and getAvailability apply the same guard, a non-null data
 * store and an established communication link, and then read that key. getValue throws
 * CommunicationException(1) when the guard fails, while getAvailability reports AVAILABLE whenever
 * the read returns non-null, even if that character is not a digit. Writes always fail, and the
 * value is shown through IntegerFormatter.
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

public class CurrentRedundancy extends AbstractDataObject {
	private static final Logger logger = LogManager.getLogger(CurrentRedundancy.class);
	private static final int kFaultToleranceFieldStart = 6;
	private static final int kFaultToleranceFieldEnd = 7;

	public CurrentRedundancy(DataStore aDataStore) {
		super(aDataStore);
	}

	@Override
	public Object getValue() throws CommunicationException {
		Object result = null;
		if (getDataStore() != null && isCommEstablished()) {
			try {
				String number_pm = getDataStore().readValue("04");
				if ( number_pm == null ) {
					throw new CommunicationException(1);
				}

				try {
					// For a stored value "0000003000" the character at index 6 is "3", giving 3. A
					// value shorter than seven characters throws StringIndexOutOfBoundsException,
					// which the outer catch handles.
					result = Integer.valueOf(number_pm.substring(kFaultToleranceFieldStart, kFaultToleranceFieldEnd));
				} catch (NumberFormatException e) {
					logger.warn(e);
					throw new CommunicationException(1);
				}
			} catch (Exception e) {
				logger.warn(e);
				throw new CommunicationException(3);
			}
		} else {
			throw new CommunicationException(1);
		}

		return result;
	}

	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException {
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
