/*
 * Reports the shortest shutdown delay among all power sources in the group, and sends a new delay
 * to every source. get asks each source from the manager for the OID and keeps the smallest
 * Integer, starting from 1440. Sources that throw, or whose value is null or not an Integer, are
 * ignored. set forwards the value to each source in turn and folds their results into one success
 * flag. The manager must be set before get or set is called.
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
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.OperatingStatus;

import java.util.Iterator;
import java.util.Vector;

public class PowerSourceShutdownDelayDataRule implements IDataRule {

	DataAggregatorRuleManager theManager;

	public PowerSourceShutdownDelayDataRule() {
	}

	public Iterator<ObjectId> getOids() {
		Vector<ObjectId> supported = new Vector<ObjectId>();
		supported.add(OperatingStatus.PowerSourceShutdownDelay.getObjectId());
		return supported.iterator();
	}

	public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {
		GetResult result = new GetResult();
		Vector<IDataSource> sources = theManager.getAllDataSources();
		// 1440 is both the starting value and an upper bound: a source reporting more cannot raise
		// the result, and 1440 is returned if no source gives a usable value. Example: sources
		// reporting 300, 2000 and a failure give 300.
		int ret_val = 1440;
		Iterator<IDataSource> iter = sources.iterator();
		while (iter.hasNext()) {
			IDataSource source = iter.next();
			try {
				GetResult source_result = source.get(anObjectId);
				Integer source_value = (Integer) source_result.getValue();

				if (source_value < ret_val)
					ret_val = source_value;
			} catch (Exception e) {
				// A source that fails or has no value is skipped.
			}
		}
		result.setValue(ret_val);
		return result;
	}

	/**
	 * Same type codes as the other rules, except that code 1 builds a new Availability each call.
	 */
	public GetResult get(ObjectId anObjectId, int aGetType) throws InvalidObjectIdException, CommunicationException {
		GetResult result = new GetResult();
		Object result_val = null;
		switch (aGetType) {
		case 0:
			return get(anObjectId);
		case 1:
			result_val = new Availability(true);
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
		// Each source is set in turn; an exception from one stops the loop, leaving earlier
		// sources changed and later ones not. Success is reported only if every set returned and
		// no source has refused it; the others are still set.
		Vector<IDataSource> sources = theManager.getAllDataSources();
		Iterator<IDataSource> iter = sources.iterator();
		boolean allSet = true;
		while (iter.hasNext()) {
			IDataSource source = iter.next();
			SetResult sourceResult = source.set(anObjectId, aValue);
			// A null result, or one not yet done, is not counted as a refusal. With no sources the
			// loop never runs and success is reported.
			if (sourceResult != null && sourceResult.isDone() && !sourceResult.wasSuccessful())
				allSet = false;
		}
		SetResult result = new SetResult();
		result.setSuccessful(allSet);
		return result;
	}

	/**
	 * Supplies the manager whose full source list get and set walk.
	 */
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager aManager) {
		theManager = aManager;
	}
}
