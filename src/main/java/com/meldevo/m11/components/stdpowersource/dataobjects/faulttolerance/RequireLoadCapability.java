/*
 * Exposes a read-only integer taken from the single character at index 8 of the string the data
 * store holds under key "04", the same register CurrentRedundancy reads at index 6. getValue
 * throws CommunicationException(1) when no data store or link exists. getAvailability reports
 * AVAILABLE whenever the register reads non-null, regardless of whether that character is a digit.
 * Writes are refused, no allowed-value set is given, and values are shown with IntegerFormatter.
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

public class RequireLoadCapability extends AbstractDataObject {
	private static final Logger logger = LogManager.getLogger(RequireLoadCapability.class);
	private static final int kRequiredLoadCapabilityFieldStart = 8;
	private static final int kRequiredLoadCapabilityFieldEnd = 9;

	public RequireLoadCapability(DataStore aDataStore) {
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
				} else {
					logger.info("^D :" + number_pm);
				}

				try {
					// For "0000000020" the character at index 8 is "2", giving 2. A value of eight
					// characters or fewer throws StringIndexOutOfBoundsException, and a non-digit
					// character throws NumberFormatException.
					result = Integer.valueOf(number_pm.substring(kRequiredLoadCapabilityFieldStart, kRequiredLoadCapabilityFieldEnd));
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
