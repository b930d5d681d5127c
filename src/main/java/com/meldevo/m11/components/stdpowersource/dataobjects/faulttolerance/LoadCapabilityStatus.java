/*
 * Reports a read-only status of 1 or 2 derived from the hexadecimal register string the data store
 * holds under key "05", choosing 2 when BitField.isBitSet reports position 4 set. getValue and
 * getAvailability share one guard on the data store and communication link and read the same key.
 * getValue returns null rather than throwing when the guard fails or the register is null.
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
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadCapabilityStatus extends AbstractDataObject {
	private static final Logger logger = LogManager.getLogger(LoadCapabilityStatus.class);

	public LoadCapabilityStatus(DataStore dataStore) {
		super(dataStore);
	}

	@Override
	public Object getValue() throws CommunicationException {
		Integer result = null;
		if ((getDataStore() != null) && isCommEstablished()) {
			try {
				String value = getDataStore().readValue("05");

				if (value != null) {
					// Parsed as base 16, so "1F" gives 31. A non-hex or empty string throws
					// NumberFormatException, which the catch below reports as
					// CommunicationException(3).
					int reg_value = Integer.parseInt(value, 16);
					if (BitField.isBitSet(reg_value, 4L)) {
						result = 2;
					} else {
						result = 1;
					}
				}

			} catch (Exception e) {
				logger.warn(e);
				throw new CommunicationException(3);
			}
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
			// we're good.
			try {
				String redundancy = getDataStore().readValue("05");

				// Only the presence of the register is checked, so a value that later fails hex
				// parsing in getValue still reports AVAILABLE here.
				result = (redundancy != null) ? Availability.AVAILABLE : Availability.UNAVAILABLE;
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
