package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.IReasonStateValue;

public class ReasonStateValue implements IReasonStateValue {

	/**
	 * This is the state that is associated with this object
	 */
	protected Integer theStateValue = null;

	/**
	 * This is the reason that is associated with this object
	 */
	protected Integer theReasonValue = null;

	/** Constructor:
	 * 
	 * @param aStateValue This is the state to be set into the IReasonStateValues object
	 * @param aReasonValue This is the reason to be set into the IReasonStateValues object
	 */
	public ReasonStateValue(Integer aStateValue, Integer aReasonValue) {
		// Either value may be null; equality and toString handle nulls.
		super();
		this.theStateValue = aStateValue;
		this.theReasonValue = aReasonValue;
	}

	/**
	 * These methods are used to get the individual data members in this object.
	 * @see com.meldevo.components.MicrolinkSlave.Interfaces.IReasonStateValue#getStateValue()
	 */
	@Override
	public Integer getStateValue() {
		return theStateValue;
	}
	
	/**
	 * These methods are used to get the individual data members in this object.
	 * @see com.meldevo.components.MicrolinkSlave.Interfaces.IReasonStateValue#getReasonValue()
	 */
	@Override
	public Integer getReasonValue() {
		return theReasonValue;
	}
	
	/** equals method:
	 * 
	 * @return boolean whether this object is the same or not
	 */
	@Override
	public boolean equals(Object anObject) {
		boolean rc = false;
		if (anObject != null) {
			if (anObject instanceof ReasonStateValue) {
				ReasonStateValue kComparedToObject = (ReasonStateValue)anObject;
					Integer kStateReasonvalueToCompare = kComparedToObject.theStateValue;
					Integer kReasonvalueToCompare = kComparedToObject.theReasonValue;
					// Compares by values through the two-argument overload, so two instances with
					// the same state and reason are equal.
					rc = equals(kStateReasonvalueToCompare, kReasonvalueToCompare);
			}
		}
		return rc;
	}
	
	/** convenience equals method:
	 * 
	 * @return boolean whether the state/reason objects passed in are the same as our object
	 */
	@Override
	public boolean equals(Integer aStateReasonvalueToCompare, Integer aReasonvalueToCompare) {
		boolean rc = false;
			// A null pair on both sides counts as equal; a null on one side only does not.
			rc = ((theStateValue == null && aStateReasonvalueToCompare == null) || (theStateValue != null 
					&& theStateValue.equals(aStateReasonvalueToCompare)))
					&& ((theReasonValue == null && aReasonvalueToCompare == null) || (theReasonValue != null 
					&& theReasonValue.equals(aReasonvalueToCompare)));
		return rc;
	}
	
	/** hashCode method, consistent with equals:
	 * 
	 * @return int hash of the state and reason values
	 */
	@Override
	public int hashCode() {
		int kHash = (theStateValue == null) ? 0 : theStateValue.hashCode();
		kHash = 31 * kHash + ((theReasonValue == null) ? 0 : theReasonValue.hashCode());
		return kHash;
	}
	
	/** Override the toString method so we can get a good detail of the values.
	 * 
	 * @return the literal state/reason string
	 */
	@Override
	public String toString() {
		// Null fields print as "null".
		return "ReasonStateValue: " + "State=" + theStateValue + " Reason=" + theReasonValue;
	}
}
