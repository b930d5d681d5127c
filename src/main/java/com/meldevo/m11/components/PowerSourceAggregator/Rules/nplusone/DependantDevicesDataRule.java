/*
 * Serves a single data oid, the device list, by merging the lists reported by every data source
 * under the manager into one list without duplicates. get with a mode either answers metadata
 * queries or delegates to the plain get. The argument get and set both throw on every call, so the
 * value is read-only. setDataAggregatorRuleManager must be called before any read.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.dependentDevices.ListOfDevices;

import java.util.Iterator;
import java.util.Vector;

/**
 * A rule to aggregate dependant devices data.
 */
public class DependantDevicesDataRule implements IDataRule {
	DataAggregatorRuleManager theManager;

	public DependantDevicesDataRule() {

	}

	public Iterator getOids() {
		Vector r = new Vector();

		r.add(ListOfDevices.kOid);

		return r.iterator();
	}

	public GetResult get(ObjectId anOid) throws InvalidObjectIdException,
			CommunicationException {
		GetResult rv = new GetResult();

		Vector list = new Vector();

		// Merging keeps first-seen order and drops repeats by equals: sources reporting [a, b] and
		// [b, c] give [a, b, c].
		Iterator allDataSrcs = theManager.getAllDataSources().iterator();

		while (allDataSrcs.hasNext()) {
			IDataSource ds = (IDataSource) allDataSrcs.next();

			try {
				// A source whose get throws, or whose value is null or not a Vector, is skipped by
				// the catch below, and the rest are still merged; with no usable source the result
				// is an empty list.
				Iterator itr = ((Vector) ds.get(anOid).getValue()).iterator();

				while (itr.hasNext()) {
					Object o = itr.next();

					if (!list.contains(o))
						list.add(o);
				}
			} catch (Exception e) {}
		}

		rv.setValue(list);
		return rv;
	}

	public GetResult get(ObjectId anOid, int aMode) throws
			InvalidObjectIdException, CommunicationException {
		GetResult rv = new GetResult();

		Object data = null;

		// Mode 0 delegates to the plain get; 1 reports available, 2 returns a null value, and 3
		// returns a StringFormatter. Any other mode marks the result as an error with a null
		// value.
		switch (aMode) {
			case 0: // normal operation
				return get(anOid);
			case 1: // availability query
				data = new Availability(true);
				break;
			case 2: // write operation
				data = null;
				break;
			case 3: // UI format
				data = new StringFormatter();
				break;
			default:
				rv.setError();
		}

		rv.setValue(data);
		return rv;
	}

	public GetResult get(ObjectId anOid, Object someArguments) throws
			InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		throw new InvalidObjectIdException();
	}

	public SetResult set(ObjectId anOid, Object aValue) throws
			InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		throw new InvalidObjectIdException();
	}

	// Property Implementation

	public void setDataAggregatorRuleManager(DataAggregatorRuleManager m) {
		theManager = m;
	}
}
