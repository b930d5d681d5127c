package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.util.Iterator;
import java.util.Vector;

/**
 * @file ModelTypeDataRule.java
 */
public class ModelTypeDataRule
	implements IDataRule
{
	private static final String kMultiSmartUpsInstallType = "MultiSmartUps";
	private static final String kMultiSymmetraInstallType = "MultiSymmetra";

	private static final String kMultiSmartUpsRTModelName = "Multiple Smart-UPS RT";
	private static final String kMultiSmartUpsModelName = "Multiple Smart-UPS";
	private static final String kMultiSymmetraModelName  = "Multiple Symmetra";
	private static final String kMultiGalaxyModelName  = "Multiple Galaxy";

	private static final String kGalaxyModelType = "GALAXY";
	/**
	 * The trailing char 1 is part of the text matched against the upper-cased model string;
	 * without it, a plain "SMART-UPS RT" would not match.
	 */
	private static final String kSmartUpsRTMicrolinkModelType  = "SMART-UPS RT" + (char)1;
	private static final String kIBMMicroLinkModelType  = "IBM UPS" + (char)1;

	/* THE manager */
	private DataAggregatorRuleManager theManager;
	/* model name being returned */
	private String theModelName = null;
	/* installation type */
	private String installType = null;

	/**
	 * Constructor - stores the default model name for the installation type. If none is
	 * stored, the model name is determined from the first data source on the first get.
	 * @param installType the installation type, may be null
	 */
	public ModelTypeDataRule(String installType){
		// A null type fixes the name to the multiple Smart-UPS name, and MultiSymmetra fixes the
		// Symmetra name. Any other type, including MultiSmartUps, leaves the name null so the
		// first get works it out.
		this.installType = installType;
		if (this.installType == null){
			theModelName = kMultiSmartUpsModelName;
		} else if (this.installType.equals(kMultiSymmetraInstallType)){
			theModelName = kMultiSymmetraModelName;
		}
	}

	/**
	 * @return the list of object ids supported
	 */
	public Iterator getOids() {
		Vector v = new Vector();
		v.add(ModelName.kOid);
		return v.iterator();
	}

	/**
	 * Get the value associated with the data identified by the ObjectId
	 * attribute of the GetResult.
	 *
	 * @param oid the Object Id to read.
	 * @return A GetResult containing mime information and a value object. If a problem occurred, it is recommended
	 * that the DataSourceProvider Interface recommends returning a mime-type of GetResult::kTypeError
	 * @exception InvalidObjectIdException if the DataSourceProvider does not have this oid.
	 * @exception CommunicationException failed to get the data.
	 */
	public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
		GetResult result = null;

		// The name is worked out once and cached; later gets never query the data source again,
		// even if its model changes.
		if (theModelName == null){
			// getFirstDataSource is queried with the same oid, so its value is taken as a String;
			// a value of another type throws ClassCastException here.
			GetResult getresult = theManager.getFirstDataSource().get(oid);
			String modelType = (String)getresult.getValue();
			// look for Galaxy
			if (modelType != null && modelType.toUpperCase().indexOf(kGalaxyModelType) >= 0){
				theModelName = kMultiGalaxyModelName;
			// look for SRT && IBM
			} else if (modelType != null && (modelType.toUpperCase().indexOf(kSmartUpsRTMicrolinkModelType) >= 0 ||
											 modelType.toUpperCase().indexOf(kIBMMicroLinkModelType) >= 0 )){
				theModelName = kMultiSmartUpsRTModelName;
			} else {
				// A null or unrecognised model type falls back to the multiple Smart-UPS name.
				theModelName = kMultiSmartUpsModelName;
			}
		}

		// A fresh result is built on each call, holding only the cached name.
		result = new GetResult();
		result.setValue(theModelName);

		return result;
	}

	/**
	 * Get data attribute for the specified ObjectId
	 *
	 * @param oid the Object Id to read.
	 * @param attrib the data attribute to read
	 *
	 * @return A GetResult containing mime information and a value object. If a problem occurred, it is recommended
	 * that the DataSourceProvider Interface recommends returning a mime-type of GetResult::kTypeError
	 * @exception InvalidObjectIdException if the DataSourceProvider does not have this oid.
	 * @exception CommunicationException failed to get the data.
	 */
	public GetResult get(ObjectId oid, int attrib) throws InvalidObjectIdException, CommunicationException{
		GetResult result = new GetResult();
		Object ret = null;

		// Attribute 0 returns the value and 1 reports the data as available. Attribute 2 gives a
		// null value and 3 a string formatter. Any other attribute marks the result as an error,
		// still with a null value.
		switch (attrib){
			// Attribute 0 returns from here, so the value set after the switch does not apply to
			// it.
			case 0: return get(oid);
			case 1: ret = new Availability(true); break;
			case 2: ret = null; break;
			case 3: ret = new StringFormatter(); break;
			default: result.setError(); break;
		}

		result.setValue(ret);
		return result;
	}

	/**
	 * Not supported.
	 * @param oid the ObjectId to read.
	 * @param attrParam the data parameter to read
	 * @exception InvalidObjectIdException always.
	 */
	public GetResult get(ObjectId oid, Object attrParam) throws InvalidObjectIdException, CommunicationException, InvalidValueException{
		// Parameterised reads are refused for every oid.
		throw new InvalidObjectIdException();
	}

	/**
	 * Not supported.
	 * @param oid the Object Id to write.
	 * @param val the value to write.
	 * @exception InvalidObjectIdException always.
	 */
	public SetResult set(ObjectId oid, Object val) throws InvalidObjectIdException, CommunicationException, InvalidValueException{
		// The model name is read-only, so every write is refused.
		throw new InvalidObjectIdException();
	}

	/**
	 * @param theManager the manager of DataRules
	 */
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager){
		this.theManager = theManager;
	}

}

//ModelTypeDataRule
