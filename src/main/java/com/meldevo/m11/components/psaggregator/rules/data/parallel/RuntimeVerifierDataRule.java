/*
 * Reports remaining runtime and low-battery runtime for a parallel group as the runtime that still
 * holds when only the units needed to carry the load are running. get collects each source's
 * Integer value, sorts the values, and picks the one at position size minus the required unit
 * count. That count comes from the AggregatorState given to the constructor and is read on every
 * call. The manager must also be set before get is called.
 */
package com.meldevo.m11.components.psaggregator.rules.data.parallel;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeVerifierDataRule implements IDataRule {

	/**
	 * A Logger
	 */
	private static final Logger logger = LogManager.getLogger(RuntimeVerifierDataRule.class);

	/**
	 * Shared aggregator state, read only for the number of units the load requires.
	 */
	private AggregatorState theState;

	DataAggregatorRuleManager theManager;

	public RuntimeVerifierDataRule(AggregatorState aState) {
		theState = aState;
	}

	public Iterator<ObjectId> getOids() {
		Vector<ObjectId> supported = new Vector<ObjectId>();
		supported.add(Battery.RuntimeRemaining.getObjectId());
		supported.add(Configuration.LowBatteryRuntime.getObjectId());
		return supported.iterator();
	}

	public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {
		Vector<IDataSource> power_sources = theManager.getAllDataSources();
		// Always overwritten before being returned.
		int ret_val = Integer.MAX_VALUE;
		int required_units = theState.getUnitsRequiredForLoad();
		Iterator<IDataSource> iter = power_sources.iterator();
		Vector<Integer> values = new Vector<Integer>();
		while (iter.hasNext()) {
			IDataSource ps = iter.next();
			try {
				GetResult result = ps.get(anObjectId);
				// Communication failures and missing values skip a source; a value that is not an
				// Integer throws out of the method.
				Object value = result.getValue();
				if (value != null) {
					values.add((Integer) value);
				}
			} catch (CommunicationException e) {
				// Only CommunicationException is caught here; any other exception from a source
				// leaves the method.
				logger.debug("Unable to get OID:" + anObjectId);
			}
		}

		// Sorted ascending; the value required_units from the top is the one the load depends on
		Collections.sort(values);
		// Example: values [10, 20, 30, 40] with 2 units required give index 2, so 30, the lower of
		// the two largest runtimes. With fewer values than required units, such as one value and
		// two units, the index is negative and the rule reports a communication failure. A
		// required count of zero gives index size, which Vector.get rejects with an exception.
		int i = values.size() - required_units;
		if (i < 0) {
			throw new CommunicationException();
		}
		ret_val = values.get(values.size() - required_units);
		GetResult return_result = new GetResult();
		return_result.setValue(ret_val);

		return return_result;
	}

	/**
	 * Code 0 fetches the value, 1 reports availability, 2 gives null, 3 gives a StringFormatter,
	 * and other codes set an error.
	 */
	public GetResult get(ObjectId anObjectId, int aGetType) throws InvalidObjectIdException, CommunicationException {
		GetResult result = new GetResult();
		Object result_val = null;
		switch (aGetType) {
		case 0:
			return get(anObjectId);
		case 1:
			result_val = Availability.AVAILABLE;
			break;
		case 2:
			result_val = null;
			break;
		case 3:
			result_val = new StringFormatter();
			break;
		default:
			result.setError();
			break;
		}
		result.setValue(result_val);
		return result;
	}

	public GetResult get(ObjectId anObjectId, Object aValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		throw new InvalidObjectIdException();
	}

	public SetResult set(ObjectId anObjectId, Object aValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		throw new InvalidObjectIdException();
	}

	public void setDataAggregatorRuleManager(DataAggregatorRuleManager aManager) {
		theManager = aManager;
	}
}
