package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.StringFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.util.Iterator;
import java.util.Vector;

/**
 * The ModelTypeDataRule class produces aggregate the data for the model type.
 * 
 * The following rules are applied to the model name read from the first
 * data source:
 * 
 *  1. If it cannot be read, "Parallel UPS" is used
 *  2. If it is a Silcon, "Parallel Silcon UPS" is used
 *  3. If it is a Smart-UPS VT, "Parallel Smart-UPS VT" is used
 *  4. If it is a Galaxy, "Parallel Galaxy" is used
 *  5. Otherwise the model name is kept.
 */
public class ModelTypeDataRule implements IDataRule {

	/**
	 * Fallback used when the first source's value cannot be read or is not a String.
	 */
	private static final String kParallelModelName = "Parallel UPS";
	private static final String kParallelSilcon = "Parallel Silcon UPS";
	private static final String kParallelVT = "Parallel Smart-UPS VT";
	private static final String kParallelGalaxy = "Parallel Galaxy";
	/**
	 * Matching is by substring on the upper-cased name. For example "Smart-UPS VT 30kVA" contains
	 * both "SMART-UPS" and "VT" and maps to kParallelVT.
	 */
	private static final String kSmartUPSModelType = "SMART-UPS";
	private static final String kSmartUPSVTType = "VT";
	private static final String kSilconType = "SILCON";
	private static final String kGalaxyModelType = "GALAXY";
	
	DataAggregatorRuleManager theManager;
	
	/**
	 * Used to let the DataAggregatorRuleManager framework know that all
	 * get or set methods that operate on the data referenced by any of these
	 * oids should be routed via this rule 
	 */
	public Iterator getOids() {

		Vector oids = new Vector();
		oids.add(ModelName.kOid);
		return oids.iterator();
	}
		
	/**
	 * Maps the model name of the first data source to its parallel model type,
	 * defaulting to "Parallel UPS" when it cannot be read.
	 */
	public GetResult get(ObjectId theOid) throws InvalidObjectIdException, CommunicationException{
		
		// Only the first data source is consulted. Exceptions thrown by this get propagate,
		// because it sits outside the try.
		GetResult theResult = theManager.getFirstDataSource().get(theOid);
		try {

			// A non-String value raises ClassCastException, which the catch below turns into the
			// "Parallel UPS" default. A null value is returned as it came from the source.
			String theList = (String) theResult.getValue();
			if (theList !=null) {
				// Order matters: a name containing "SILCON" wins even if it also matches the VT or
				// Galaxy tests.
				if (theList.toUpperCase().indexOf(kSilconType) >=0)
				    theResult.setValue(kParallelSilcon);
				else if ((theList.toUpperCase().indexOf(kSmartUPSModelType) >=0) && 
		 				(theList.toUpperCase().indexOf(kSmartUPSVTType) >=0))
					theResult.setValue(kParallelVT);
				else if (theList.toUpperCase().indexOf(kGalaxyModelType) >=0)
					theResult.setValue(kParallelGalaxy);
				else
					theResult.setValue(theList);
				if(M11Debug.Development) 
					M11Debug.log(theList);
			}
		}
		catch (Exception e) {
			// A fresh result is used, so any error state on the source result is dropped in favour
			// of the default name.
			theResult = new GetResult();
			theResult.setValue(kParallelModelName);
		}
		return theResult;
	}
	
	/**
	 * Returns the value, a fixed availability or a string formatter depending
	 * on the requested attribute.
	 */
	public GetResult get(ObjectId theOid, int theAttribute) throws InvalidObjectIdException,
			CommunicationException {
		GetResult theResult = new GetResult();
		Object theValue = null;

		// Attribute codes are 0 for the value, 1 for availability, 2 for no value and 3 for the
		// formatter. Any other code marks the result as an error with a null value.
		switch (theAttribute)
		{
		case 0:
			return get(theOid);
		case 1:
			theValue = new Availability(true);
			break;
		case 2:
			break;
		case 3:
			theValue = new StringFormatter();
			break;
		default:
			theResult.setError();
		}
		
		theResult.setValue(theValue);
		return theResult;
	}

	public GetResult get(ObjectId theOid, Object thePredicate)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {

		// Predicate gets and sets are rejected for the model name.
		throw new InvalidObjectIdException();
	}

	public SetResult set(ObjectId theOid, Object theValue)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {

		throw new InvalidObjectIdException();
	}
	public void setDataAggregatorRuleManager(
			DataAggregatorRuleManager theManager) {
		
		this.theManager = theManager;
	}
}
