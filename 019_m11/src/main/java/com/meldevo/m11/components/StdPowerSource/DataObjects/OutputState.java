/*
 * Turns the status flags in reply "51" of a shared DataStore into one integer state code, and
 * refuses writes. getValue parses the reply as hexadecimal, asks is_smartups whether reply "01"
 * names a Smart-UPS model, and passes the flags to one of two decoders. The Smart-UPS decoder also
 * tests bits 2 and 1. Both decoders test bits in a fixed priority order, so the first set bit in
 * that order decides the code. Reads are gated on the "UC" flag, and every failure after that gate
 * reaches callers as CommunicationException(3).
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class OutputState implements IDataObject {
	/**
	 * Shared store; may be null, which getValue and getAvailability test before any read.
	 */
	private DataStore theDataStore;

	public OutputState(DataStore dataStore) {
		this.theDataStore = dataStore;
	}

	/*
	 * Command : "51" Output Format: status flags as a hexadecimal bit pattern.
	 */
	public Object getValue() throws CommunicationException {
		// The Integer 0 default never reaches callers: each decoder returns a code or throws.
		Object value = new Integer(0);

		// The null test must run first because isCommEstablished reads the store without checking
		// it.
		if (this.theDataStore == null || !isCommEstablished()) {
			throw new CommunicationException(1);
		}
		try {
			String value_str = this.theDataStore.readValue("51");
			if (value_str == null) {
				throw new CommunicationException(1);
			}
			// Radix 16: a reply of "1A" yields 26. A non-hex reply throws NumberFormatException,
			// which the catch below reports as code 3.
			int FlagVal = Integer.parseInt(value_str, 16);
			if (is_smartups()) {
				value = check_state_with_boost_and_trim(FlagVal);
			} else {
				value = check_state_without_boost_and_trim(FlagVal);
			}
		} catch (Exception e) {
			// Also traps the code 1 exception from the null-reply check and the code 3 exceptions
			// from the decoders, rethrowing all of them as CommunicationException(3).
			DEBUG.Log("StdPowerSource", e.toString());
			throw new CommunicationException(3);
		}

		return value;
	}

	public void setValue(Object _value, SetResult result)
			throws InvalidValueException, CommunicationException {
		result.setSuccessful(false);
		// Writes are never accepted; the result is marked failed before the exception.
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability() {
		Object value = null;
		IAvailability availability;

		if (this.theDataStore == null || !isCommEstablished()) {
			availability = new Availability(false);
		} else {
			try {
				// Available when "51" reads non-null; exceptions from the read count as not
				// available.
				String value_str = this.theDataStore.readValue("51");
				if (value_str != null) {
					availability = new Availability(true);
				} else {
					availability = new Availability(false);
				}
			} catch (Exception e) {
				availability = new Availability(false);
			}
		}

		return availability;
	}

	public IAllowedValues getAllowedValues() {
		return null; // Not supported
	}

	public IFormatter getFormatter() {
		return null; // Not supported
	}

	protected boolean isCommEstablished() {
		boolean returnValue = false;

		try {
			// True only for a "UC" reply of "1", ignoring case; null, other replies and the two
			// caught exceptions give false.
			String value_str = theDataStore.readValue("UC");

			if (value_str != null && value_str.equalsIgnoreCase("1")) {
				returnValue = true;
			}
		} catch (CommunicationException e) {
			returnValue = false;
		} catch (InvalidDataIdentifierException ex) {
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Classifies the model string from reply "01". The tests run in order, and only a string that
	 * passes the "DP3", "SYMMETRA" and "DP " exclusions and then starts with "SMART-UPS" in any
	 * case gives true. Example: "Smart-UPS 1500" gives true, while "Smart-UPS DP3" gives false
	 * because "DP3" appears after the first character. A null reply, any other string, or any
	 * exception gives false.
	 */
	private boolean is_smartups() {
		boolean UPSType = false;
		try {
			String upsString = this.theDataStore.readValue("01");
			if (upsString == null) {
				UPSType = false;
			} else if (upsString.indexOf("DP3") > 0) {
				UPSType = false;
			} else if (upsString.regionMatches(true, 0, "SYMMETRA", 0,
					"SYMMETRA".length())) {
				UPSType = false;
			} else if (upsString.indexOf("DP ") > 0) {
				UPSType = false;
			} else if (upsString.regionMatches(true, 0, "SMART-UPS", 0,
					"SMART-UPS".length())) {
				UPSType = true;
			}
		} catch (Exception ex) {
			// a failed model read counts as not a Smart-UPS
		}
		return UPSType;
	}

	/**
	 * Bits are tested in the order 0, 5, 4, 2, 1, 3, so when bits 0 and 5 are both set the result
	 * is 0. Bit 2 with bit 3 gives 3, and bit 2 without bit 3 gives 5, the same code as the final
	 * else. Bit 1 gives 6 only when bits 0, 5, 4 and 2 are clear.
	 */
	private Object check_state_with_boost_and_trim(int value)
			throws CommunicationException {
		Object value_obj = null;
		try {
			// shutdown
			if (BitField.isBitSet(value, 0L)) {
				value_obj = new Integer(0);
			} // manual bypass
			else if (BitField.isBitSet(value, 5L)) {
				value_obj = new Integer(7);
			} // bypass
			else if (BitField.isBitSet(value, 4L)) {
				// With bit 4 set, a "47" reply of "S" or null is a plain bypass, which also gives
				// the bypass code 2.
				String value_str = this.theDataStore.readValue("47");
				// The "47" read can still throw; the catch below then reports it as
				// CommunicationException(3).
				if (value_str != null && !value_str.equalsIgnoreCase("S")) {
					value_obj = new Integer(2);
				} else {
					value_obj = new Integer(2);
				}
			} // battery
			else if (BitField.isBitSet(value, 2L)) {
				if (BitField.isBitSet(value, 3L)) {
					value_obj = new Integer(3);
				} else {
					value_obj = new Integer(5);
				}
			} // boost
			else if (BitField.isBitSet(value, 1L)) {
				value_obj = new Integer(6);
			} // armed
			else if (BitField.isBitSet(value, 3L)) {
				value_obj = new Integer(1);
			} else {
				value_obj = new Integer(5);
			}
			return value_obj;
		} catch (Exception e) {
			DEBUG.Log("StdPowerSource", e.toString());
			throw new CommunicationException(3);
		}
	}

	/**
	 * Uses the same priority as the Smart-UPS decoder but skips the bit 2 and bit 1 tests. Those
	 * bits alone therefore fall through to the bit 3 check or to the default 5.
	 */
	private Object check_state_without_boost_and_trim(int value)
			throws CommunicationException {
		Object value_obj = null;
		try {
			// shutdown
			if (BitField.isBitSet(value, 0L))
				value_obj = new Integer(0);
			// manual bypass
			else if (BitField.isBitSet(value, 5L))
				value_obj = new Integer(7);
			// bypass
			else if (BitField.isBitSet(value, 4L)) {
				// A "47" reply of "S" or null gives the bypass code 2 here too.
				String value_str = this.theDataStore.readValue("47");
				if (value_str != null && !value_str.equalsIgnoreCase("S"))
					value_obj = new Integer(2);
				else
					value_obj = new Integer(2);
			}
			// armed
			else if (BitField.isBitSet(value, 3L)) {
				value_obj = new Integer(1);
			} else {
				value_obj = new Integer(5);
			}
			return value_obj;
		} catch (Exception e) {
			DEBUG.Log("StdPowerSource", e.toString());
			throw new CommunicationException(3);
		}
	}
}
