/*
 * Maps the model name reported by the first data source of a parallel group onto a fixed "Parallel
 * ..." display name, for the single Identification.ModelName OID. get(ObjectId) reads the raw
 * model, upper-cases it and runs it through a fixed-order chain of substring and regex tests,
 * where the first match wins. get(ObjectId, int) answers the value, availability and formatter
 * requests by a numeric type code. The value-taking get and set always throw, so the rule is
 * read-only. setDataAggregatorRuleManager must run before get(ObjectId), which dereferences
 * theManager.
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
import com.meldevo.m11.ds.powersource.Identification;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelTypeDataRule implements IDataRule {

	/**
	 * Get a logger for this class to use.
	 */
	private static final Logger logger = LogManager.getLogger(ModelTypeDataRule.class);

	/**
	 * The plain "Parallel UPS" name is returned when there is no first source, and also when the
	 * model matches none of the tests.
	 */
	private static final String kParallelModelName = "Parallel UPS";
	private static final String kParallelSilcon = "Parallel Silcon UPS";
	private static final String kParallelVT = "Parallel Smart-UPS VT";
	private static final String kParallelSRC = "Parallel Smart-UPS SRC";
	private static final String kParallelMStar = "Parallel MGE Galaxy 300";
	private static final String kParallelMStar3500 = "Parallel MGE Galaxy 3500";
	private static final String kParallelGalaxy = "Parallel Galaxy";
	private static final String kParallelGalaxyVM = "Parallel Galaxy VM";
	private static final String kParallelGalaxy7000 = "Parallel Galaxy 7000";
	private static final String kParallelMStar5000 = "Parallel MGE Galaxy 5000";
	private static final String kParallelMStar5500 = "Parallel MGE Galaxy 5500";
	private static final String kParallelMStar6000 = "Parallel MGE Galaxy 6000";
	private static final String kParallelMStar9000 = "Parallel MGE Galaxy 9000";
	private static final String kParallelMStarEPS6000 = "Parallel MGE EPS 6000";
	private static final String kParallelMStarEPS7000 = "Parallel MGE EPS 7000";
	private static final String kParallelMStarEPS8000E = "Parallel MGE EPS 8000E";
	private static final String kParallelMStarEPS8000 = "Parallel MGE EPS 8000";
	private static final String kParallelSymmetra = "Parallel Symmetra";

	/**
	 * The plain strings are tested with indexOf and so match anywhere in the model. The patterns
	 * go to Pattern.matches, which must match the whole upper-cased string, hence the ".*" at
	 * their ends. kGalaxy7000ModelType, kMStarType and kMStarType3500 have no leading ".*", so
	 * they only match a model that begins with that text.
	 */
	private static final String kSmartUPSModelType = "SMART-UPS";
	private static final String kSmartUPSVTType = "VT";
	private static final String kSilconType = "SILCON";
	private static final String kGalaxyModelType = "GALAXY";
	private static final String kGalaxyVMModelType = "GALAXY VM";
	private static final String kGalaxy7000ModelType = "GALAXY 7\\d\\d\\d.*";
	private static final String kMStarGalaxyUPS5000ModelType = ".*MGE GALAXY 5[0]\\d\\d.*";
	private static final String kMStarGalaxyUPS5500ModelType = ".*MGE GALAXY 5[5]\\d\\d.*";
	private static final String kMStarGalaxyUPS6000ModelType = ".*MGE GALAXY 6\\d\\d\\d.*";
	private static final String kMStarGalaxyUPS9000ModelType = ".*MGE GALAXY 9\\d\\d\\d.*";
	private static final String KMStarEPS6000ModelType = ".*MGE EPS 6\\d\\d\\d.*";
	private static final String KMStarEPS7000ModelType = ".*MGE EPS 7\\d\\d\\d.*";
	/**
	 * "MGE EPS 8000E" also matches the 8000 pattern below, so get must test this one first or
	 * every E model would be named "Parallel MGE EPS 8000".
	 */
	private static final String KMStarEPS8000EModelType = ".*MGE EPS 8\\d\\d\\d[E].*";
	private static final String KMStarEPS8000ModelType = ".*MGE EPS 8\\d\\d\\d.*";
	private static final String kSRCModelType = "SRC";
	private static final String kMStarType = "MGE GALAXY 3[0]\\d.*";
	private static final String kMStarType3500 = "MGE GALAXY 3[5]\\d.*";
	private static final String kSymmetraType = "SYMMETRA";

	/**
	 * Stays null until setDataAggregatorRuleManager is called.
	 */
	DataAggregatorRuleManager theManager;

	public ModelTypeDataRule() {
	}

	/**
	 * Builds a new one-element vector on each call.
	 */
	public Iterator<ObjectId> getOids() {
		Vector<ObjectId> supported = new Vector<ObjectId>();
		supported.add(Identification.ModelName.getObjectId());
		return supported.iterator();
	}

	public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {

		GetResult result = new GetResult();

		// This default survives only when the manager has no first source, because the source's
		// own result replaces it otherwise.
		result.setValue(kParallelModelName);

		//Get the first data source
		IDataSource theDataSource = theManager.getFirstDataSource();

		if (theDataSource != null) {
			// The source's GetResult is kept and only its value is overwritten, so whatever else
			// it carries is passed through. A value that is not a String throws ClassCastException
			// on the cast, and a null value is returned unchanged.
			result = theDataSource.get(anObjectId);
			String model = (String) result.getValue();
			if (model != null) {
				// Order matters: "GALAXY VM" and the MGE Galaxy models all contain "GALAXY", so
				// they are tested before the bare Galaxy check. Example: "Smart-UPS SRC 3000"
				// contains SMART-UPS but not "VT", misses the Galaxy and Symmetra checks, and then
				// contains "SRC", giving "Parallel Smart-UPS SRC". "MGE Galaxy 3500" fails 3[0]
				// but matches 3[5], giving "Parallel MGE Galaxy 3500".
				if (model.toUpperCase().indexOf(kSilconType) >= 0)
					result.setValue(kParallelSilcon);
				else if (Pattern.matches(kMStarType, model.toUpperCase()))
					result.setValue(kParallelMStar);
				else if (Pattern.matches(kMStarType3500, model.toUpperCase()))
					result.setValue(kParallelMStar3500);
				else if (Pattern.matches(kGalaxy7000ModelType, model.toUpperCase()))
					result.setValue(kParallelGalaxy7000);
				else if (Pattern.matches(kMStarGalaxyUPS5000ModelType, model.toUpperCase()))
					result.setValue(kParallelMStar5000);
				else if (Pattern.matches(kMStarGalaxyUPS5500ModelType, model.toUpperCase()))
					result.setValue(kParallelMStar5500);
				else if (Pattern.matches(kMStarGalaxyUPS6000ModelType, model.toUpperCase()))
					result.setValue(kParallelMStar6000);
				else if (Pattern.matches(kMStarGalaxyUPS9000ModelType, model.toUpperCase()))
					result.setValue(kParallelMStar9000);
				else if (Pattern.matches(KMStarEPS6000ModelType, model.toUpperCase()))
					result.setValue(kParallelMStarEPS6000);
				else if (Pattern.matches(KMStarEPS7000ModelType, model.toUpperCase()))
					result.setValue(kParallelMStarEPS7000);
				else if (Pattern.matches(KMStarEPS8000EModelType, model.toUpperCase()))
					result.setValue(kParallelMStarEPS8000E);
				else if (Pattern.matches(KMStarEPS8000ModelType, model.toUpperCase()))
					result.setValue(kParallelMStarEPS8000);
				else if ((model.toUpperCase().indexOf(kSmartUPSModelType) >= 0) && (model.toUpperCase().indexOf(kSmartUPSVTType) >= 0))
					result.setValue(kParallelVT);
				else if (model.toUpperCase().indexOf(kGalaxyVMModelType) >= 0)
					result.setValue(kParallelGalaxyVM);
				else if (model.toUpperCase().indexOf(kGalaxyModelType) >= 0)
					result.setValue(kParallelGalaxy);
				else if (model.toUpperCase().indexOf(kSymmetraType) >= 0)
					result.setValue(kParallelSymmetra);
				else if (model.toUpperCase().indexOf(kSRCModelType) >= 0)
					result.setValue(kParallelSRC);
				else
					result.setValue(kParallelModelName);
				// Logs the raw model, not the mapped name, at info level on every call that has a
				// non-null model.
				logger.info(model);
			}
		}
		return result;
	}

	/**
	 * Code 0 fetches the value, 1 reports the rule as available, 2 gives a null value, 3 supplies
	 * a StringFormatter, and any other code sets an error and leaves the value null.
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

	/**
	 * Rejects every request with a value, whatever the OID.
	 */
	public GetResult get(ObjectId anObjectId, Object aValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		throw new InvalidObjectIdException();
	}

	public SetResult set(ObjectId anObjectId, Object aValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		throw new InvalidObjectIdException();
	}

	/**
	 * Supplies the manager whose first data source get(ObjectId) reads.
	 */
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager aManager) {
		theManager = aManager;
	}

}
