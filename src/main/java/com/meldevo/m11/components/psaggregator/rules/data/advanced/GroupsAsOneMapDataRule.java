package com.meldevo.m11.components.psaggregator.rules.data.advanced;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.ds.powersource.Communication;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Rules governing the Advanced Aggregator as a Single MAP. The Advanced
 * Aggregator views its data sources as a single Map they all appear as a part
 * of.<br/>
 * <br/>
 * All data in each of the data sources will be placed in one MAP before
 * return.<br/>
 * <br/>
 * Current use:<br/>
 * Communication Log Status: Made up of one large Map which consists of the
 * entries from each of the data sources.
 */
public class GroupsAsOneMapDataRule implements IDataRule {
	/**
	 * Reference back to the Rule Manager that will answer our queries.
	 */
	DataAggregatorRuleManager theManager;

	@Override
	public Iterator<ObjectId> getOids() {
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Communication.CommunicationConnectLogStatus.getObjectId());
		return oids.iterator();
	}

	@Override
	public GetResult get(ObjectId oid) throws InvalidObjectIdException,
			CommunicationException {
		GetResult theResult = null;
		Vector<IDataSource> vds = theManager.getAllDataSources();
		theResult = new GetResult();
		// A LinkedHashMap keeps entries in the order they were added; a key seen in a later source
		// overwrites the value from an earlier one.
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		// Loop through all Data Sources.
		for (IDataSource ds : vds) {
			// Process ds.get(oid)
			try {
				GetResult dsResult = ds.get(oid);
				Object val = dsResult.getValue();
				if (val instanceof Map<?, ?>) {
					@SuppressWarnings("unchecked")
					Map<String, Integer> map = (Map<String, Integer>) val;
					result.putAll(map);
				} else {
					// A non-map value is thrown only to be swallowed by the catch below, so that
					// source is skipped just as a failing source is.
					throw new InvalidObjectException(oid.toString());
				}
			} catch (Exception e) {}
		}
		if (oid.equals(Communication.CommunicationConnectLogStatus
				.getObjectId())) {
			// Removing first moves "combo" to the end of the insertion order, and any "combo"
			// value a source supplied is left out of the combined status computed next.
			result.remove("combo");
			result.put("combo", combineStatus(result));
		}
		theResult.setValue(result);
		return theResult;
	}

	@Override
	public GetResult get(ObjectId oid, int instance)
			throws InvalidObjectIdException, CommunicationException {
		return get(oid);
	}

	@Override
	public GetResult get(ObjectId oid, Object arg)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		return get(oid);
	}

	@Override
	public SetResult set(ObjectId oid, Object value)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		// Setting the communication log status is not supported.
		throw new InvalidObjectIdException();
	}

	@Override
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager) {
		theManager = manager;
	}

	/**
	 * Combines the statuses of the map into one combo value: the first of
	 * 0, 2, 4, 3, 5, 6, 7, 8 found in the map, 1 otherwise.
	 * 
	 * @param map
	 *            Map of integers to look at for combining.
	 * @return the combined status
	 */
	private Integer combineStatus(Map<String, Integer> map) {
		// Order sets priority, not numeric size: with values {3, 4} the result is 4, with {5, 2}
		// it is 2, and an empty map gives 1.
		Integer result;
		if (map.containsValue(0)) {
			result = 0;
		} else if (map.containsValue(2)) {
			result = 2;
		} else if (map.containsValue(4)) {
			result = 4;
		} else if (map.containsValue(3)) {
			result = 3;
		} else if (map.containsValue(5)) {
			result = 5;
		} else if (map.containsValue(6)) {
			result = 6;
		} else if (map.containsValue(7)) {
			result = 7;
		} else if (map.containsValue(8)) {
			result = 8;
		} else {
			result = 1;
		}
		return result;
	}

}
