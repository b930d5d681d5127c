/*
 * Reports a read-only status of 1 or 2 from the hexadecimal register under key "05". It returns 2
 * when BitField.isBitSet reports position 5 or 6 set, and 1 when neither is. getValue and
 * getAvailability share the same guard on the data store and communication link. getValue yields
 * null, not an exception, when the guard fails or the register is null, and any read or parse
 * failure becomes CommunicationException(3). Writes are always refused.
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

public class RedundancyStatus extends AbstractDataObject {
	private static final Logger logger = LogManager.getLogger(RedundancyStatus.class);


	public RedundancyStatus(DataStore aDataStore) {
		super(aDataStore);
	}

	@Override
	public Object getValue() throws CommunicationException {
		Object result = null;
		if (getDataStore() != null && isCommEstablished()) {
			try {
				String redundancy = getDataStore().readValue("05");
				if ( redundancy != null ) {
					logger.info(">> ^E :" + redundancy);
					// Base-16 parse, so "60" gives 96. A malformed string throws and is mapped to
					// CommunicationException(3) below.
					int reg_value = Integer.parseInt(redundancy, 16);
					// redundant if either bit 5 or bit 6 is set
					if ( !BitField.isBitSet(reg_value, 5L) && !BitField.isBitSet(reg_value, 6L) ) {
						result = 1;
					} else {
						result = 2;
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
		// The SetResult is marked failed before the exception, so a caller that inspects only
		// aResult still sees the refusal.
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
