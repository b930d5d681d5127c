/*
 * Answers data requests for one object id, ModelName.kOid, with a fixed model name, and rejects
 * writes. getOids advertises that single id. The plain get returns the constant for any oid passed
 * in, and the refresh-mode get chooses between that value and answers specific to the mode. The
 * value-taking get and set always throw InvalidObjectIdException.
 */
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
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.util.Iterator;
import java.util.Vector;

public class ModelTypeDataRule implements IDataRule {
	private static final String kParallelModelName = "Parallel Silcon UPS";
	DataAggregatorRuleManager theManager;
	
	public ModelTypeDataRule() {
	}
	
	/**
	 * Builds a new Vector on each call, so every caller iterates its own one-element list.
	 */
	public Iterator getOids() {
		Vector v = new Vector();
		v.add( ModelName.kOid );
		return ( v.iterator() );
	}

	public GetResult get(ObjectId oid)
			throws InvalidObjectIdException, CommunicationException {
		GetResult gr = new GetResult();
		gr.setValue( kParallelModelName );
		return (gr);
	}

	public GetResult get(ObjectId oid, int refreshMode)
			throws InvalidObjectIdException, CommunicationException {
		GetResult gr = new GetResult();
		Object returnVal = null;
		// Mode 0 delegates to get(oid) for the model name, mode 1 gives an Availability of true,
		// mode 2 gives null and mode 3 gives a new StringFormatter.
		switch(refreshMode) {
			case 0:
				return get(oid);
			case 1:
				returnVal = new Availability(true);
				break;
			case 2:
				returnVal = null;
				break;
			case 3:
				returnVal = new StringFormatter();
				break;
			default:
				// An unknown mode flags the error and still falls through to setValue, which
				// leaves the value null.
				gr.setError();
				break;
		}
		gr.setValue( returnVal );
		return gr;
	}

	public GetResult get( ObjectId oid, Object value ) 
			throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		 throw new InvalidObjectIdException();
	}
	
	public SetResult set(ObjectId oid, Object value)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		throw new InvalidObjectIdException();
	}

	public void setDataAggregatorRuleManager(DataAggregatorRuleManager t) {
		theManager = t;
	}
}
