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
import com.meldevo.m11.components.psaggregator.rules.data.common.SetResultAgg;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.DependentDevices;
import com.meldevo.m11.ds.powersource.OperatingStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rules governing the Advanced Aggregator as Vector Collections. The value
 * of each of the data sources will be placed in one vector before return.<br/>
 * <br/>
 * Current use:<br/>
 * RuntimeRemainingforThreshold: Made up of each of the values of the data
 * sources<br/>
 * <br/>
 * A set will only send out the values if they are sent in as a vector of the
 * same size as the number of data sources.
 */
public class GroupsAsVectorDataRule implements IDataRule {
	private static final Logger logger = LogManager
			.getLogger(GroupsAsVectorDataRule.class);

	/**
	 * Reference back to the Rule Manager that will answer our queries.
	 */
	DataAggregatorRuleManager theManager;

	@Override
	public Iterator<ObjectId> getOids() {
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Battery.RuntimeRemaining.getObjectId());
		oids.add(Configuration.LowBatteryRuntime.getObjectId());
		oids.add(OperatingStatus.PowerSourceShutdownDelay.getObjectId());
		oids.add(Battery.RuntimeRemainingforThreshold.getObjectId());
		oids.add(DependentDevices.GroupListOfDevices.getObjectId());
		return oids.iterator();
	}

	@Override
	public GetResult get(ObjectId oid) throws InvalidObjectIdException,
			CommunicationException {
		GetResult theResult = null;
		Vector<IDataSource> vds = theManager.getAllDataSources();
		theResult = new GetResult();
		Vector<Object> resultVec = new Vector<Object>();
		// Loop through all Data Sources.
		for (IDataSource ds : vds) {
			try {
				// Process ds.get(oid)
				GetResult dsResult = ds.get(oid);
				// A failing source adds a null entry, so positions keep lining up with source indexes.
				resultVec.add(dsResult.getValue());
			} catch (Exception e) {
				logger.warn("Data source get failed for " + oid, e);
				resultVec.add(null);
			}
		}
		theResult.setValue(resultVec);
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
		// Generate aggregate return result and begin processing.
		SetResultAgg agResult = new SetResultAgg();
		// The vector is matched to the sources by position, so element i goes to data source i.
		if (value instanceof Vector<?>) {
			Vector<?> vector = (Vector<?>) value;
			Vector<IDataSource> vds = theManager.getAllDataSources();
			// The vectors need to be the same size.
			if (vector.size() == vds.size()) {
				// Iterate through the vector values to set each value.
				for (int i = 0; i < vds.size(); i++) {
					IDataSource current = vds.get(i);
					SetResult rslt = current.set(oid, vector.get(i));
					agResult.addSetResult(rslt);
				}
			} else {
				throw new InvalidValueException();
			}
		} else {
			throw new InvalidValueException();
		}

		return agResult;
	}

	@Override
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager) {
		theManager = manager;
	}

}
