package com.meldevo.m11.components.psaggregator.rules.data.advanced;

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
import com.meldevo.m11.ds.powersource.Identification;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Rule class used by the Advanced Aggregator to manage the Model Type data of
 * the various Data Sources.
 * 
 * This Rule will produce the following types of Model Name:
 * <ul>
 * <li>&nbsp;&nbsp;When a Galaxy is present, the Model Name is set to "Advanced Galaxy"</li>
 * <li>&nbsp;&nbsp;When a Microlink is present, the Model Name is set to "Advanced Smart-UPS RT"</li>
 * <li>&nbsp;&nbsp;When a Traditional is present, the Model Name is set to "Advanced Smart-UPS"</li>
 * </ul>
 * 
 */
public class ModelTypeDataRule implements IDataRule {
	// Model Names we want to use for our own self-naming
	private static final String kMultiSmartUpsRTModelName = "Advanced Smart-UPS RT";
	private static final String kMultiMStarModelName = "Advanced MGE Galaxy 300";
	private static final String kMultiSmartUpsModelName = "Advanced Smart-UPS";

	// Symmetra VS Advanced Symmetra
	private static final String kMultiSymmetraModelName = "Advanced Symmetra";

	// Galaxy VS Advanced Galaxy
	private static final String kMultiGalaxyModelName = "Advanced Galaxy";
	private static final String kMultiGalaxy7000ModelName = "Advanced Galaxy 7000";

	// Patterns used to match the various types of any underlying datasources
	// when determining how the AdvancedAggregator should name itself.
	private static final String kGalaxyModelType = "GALAXY";
	private static final String kSymmetraModelType = ".*SYMMETRA.*";
	private static final String kSmartUpsRTMicrolinkModelType = "SMART-UPS RT";
	private static final String kSmartUpsRCModelType = "SMART-UPS RC";
	private static final String kIBMMicroLinkModelType = "IBM UPS\u0001";
	private static final String kGalaxy7000ModelType = "GALAXY 7\\d\\d\\d.*";
	private static final String kMStarType = "MGE GALAXY 3\\d\\d.*";

	/**
	 * Reference back to the Rule Manager that will answer our queries.
	 */
	private DataAggregatorRuleManager theManager;

	@Override
	public Iterator<ObjectId> getOids() {
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Identification.ModelName.getObjectId());
		return oids.iterator();
	}

	@Override
	public GetResult get(ObjectId oid) throws InvalidObjectIdException,
			CommunicationException {
		GetResult response = null;

		String modelType = "";
		IDataSource firstDataSource = theManager.getFirstDataSource();

		if (firstDataSource != null) {
			GetResult modelNameResult = firstDataSource.get(oid);

			if (!modelNameResult.hasError()
					&& modelNameResult.getValue() instanceof String) {
				modelType = ((String) modelNameResult.getValue()).toUpperCase();
			}
		}

		String modelName;
		if (Pattern.matches(kMStarType, modelType.toUpperCase())) {
			modelName = kMultiMStarModelName;
		} else if (Pattern.matches(kGalaxy7000ModelType, modelType.toUpperCase())) {
			modelName = kMultiGalaxy7000ModelName;
		} else if (modelType.toUpperCase().indexOf(kGalaxyModelType) >= 0) {
			modelName = kMultiGalaxyModelName;
		} else if ((modelType.toUpperCase().indexOf(kSmartUpsRTMicrolinkModelType) >= 0)
				|| (modelType.toUpperCase().indexOf(kSmartUpsRCModelType) >= 0)
				|| (modelType.toUpperCase().indexOf(kIBMMicroLinkModelType) >= 0)) {
			modelName = kMultiSmartUpsRTModelName;
		} else if (Pattern.matches(kSymmetraModelType, modelType.toUpperCase())) {
			modelName = kMultiSymmetraModelName;
		} else {
			modelName = kMultiSmartUpsModelName;
		}

		response = new GetResult();
		response.setValue(modelName);

		return response;
	}

	@Override
	public GetResult get(ObjectId oid, int index)
			throws InvalidObjectIdException, CommunicationException {
		GetResult response = new GetResult();
		Object value = null;
		switch (index) {
			case 0:
				return get(oid); // the value itself
			case 1:
				value = Availability.AVAILABLE;
				break;
			case 2:
				value = null;
				break;
			case 3:
				value = new StringFormatter();
				break;
			default:
				value = null;
				response.setError();
				break;
		}
		response.setValue(value);
		return response;
	}

	@Override
	public GetResult get(ObjectId oid, Object arg)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		throw new InvalidObjectIdException();
	}

	@Override
	public SetResult set(ObjectId oid, Object value)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		throw new InvalidObjectIdException();
	}

	@Override
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager) {
		theManager = manager;
	}
}
