package com.meldevo.m11.components.PSAggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PSAggregator.Rules.ModelTypeDataRule;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.DependantDevicesDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.SameOnAllDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.parallel.RuntimeVerifierDataRule;
import com.meldevo.pcns.ServiceManager;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

// Specific data attribute handling is done in its own data rule class.
// When responding to aggregateGet/aggregateSet the data rules owned by the
// data rule manager are visited in order. The first one that says (via an
// equal or prefix match of one of its oids) that it can handle the request
// does so.
// 
// It is important to ensure that the set of data attributes handled by 
// the various rules do not intersect or else only the first of them will 
// handle a request.

public class DataAggregatorRuleManager extends com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager {

	DataAggregatorRuleManager(){
		super(null, ServiceManager.getInstance());
		// Rule order is the lookup order: aggregateGet and aggregateSet stop at the first rule
		// with a matching oid, so an earlier rule shadows any later rule that overlaps it.
		theDataRules 
            = new Vector();
			
		theDataRules.add(new ModelTypeDataRule());
        // the credentials, poll interval and event port, read from the first source and written to all
        theDataRules.add(new SameOnAllDataRule());
        theDataRules.add(new DependantDevicesDataRule());
        // the runtime verifier joins with the event side's state (setAggregatorState)
			
		Iterator datarulesIter
			= theDataRules.iterator();
			
		// Every rule gets a back reference to this manager, which gives it access to the PS data
		// sources and the repeater port through the getters below.
		while(datarulesIter.hasNext()) {
			((IDataRule)datarulesIter.next()).setDataAggregatorRuleManager(this);
		}
	}


	/**
	 * The rule list of this manager is built and wired by its own constructor above.
	 */
	protected void initRules() {
	}

	/**
	 * Finds the first rule, in list order, that owns an oid equal to or a prefix of the requested
	 * oid, and hands the request to it. For example, a rule oid of 1.2 catches a request for
	 * 1.2.5.
	 */
	public GetResult aggregateGet(ObjectId oid) 
		throws 
			InvalidObjectIdException,
			CommunicationException {

        Iterator dataRulesIter = theDataRules.iterator();
        
        while(dataRulesIter.hasNext()) {
            IDataRule theDataRule = (IDataRule)(dataRulesIter.next());
            
            Iterator oidIter = theDataRule.getOids();
            
            while(oidIter.hasNext()) {
                ObjectId ruleOid = (ObjectId)oidIter.next();
                
                // An oid shared by two rules always goes to the earlier rule; the later rule is
                // never asked.
                if(ruleOid.equals(oid) 
				   || ruleOid.isPrefixOf(oid)) {
                    return theDataRule.get(oid);
                } // if ruleOid equals
            } // while(oidIter.hasNext())
        } // while(dataRulesIter.hasNext())
        
		// Thrown when no rule claims the oid, including the case where the rule list is empty.
		throw new InvalidObjectIdException();
			
	}

    /**
     * Same first-match lookup, with the PS index passed through to the matching rule.
     */
    public GetResult aggregateGet(ObjectId oid, int PSToRscv) 
            throws InvalidObjectIdException,
                CommunicationException {

        Iterator dataRulesIter = theDataRules.iterator();
        
        while(dataRulesIter.hasNext()) {
            IDataRule theDataRule = (IDataRule)(dataRulesIter.next());
            
            Iterator oidIter = theDataRule.getOids();
            
            while(oidIter.hasNext()) {
                ObjectId ruleOid = (ObjectId)oidIter.next();
                
                if(ruleOid.equals(oid) 
				   || ruleOid.isPrefixOf(oid)) {
                    return theDataRule.get(oid,PSToRscv);
                } // if ruleOid equals
            } // while(oidIter.hasNext())
        } // while(dataRulesIter.hasNext())
        
		throw new InvalidObjectIdException();
        
    } // aggregateGet(ObjectId, int)

    /**
     * Same first-match lookup, with an extra argument the matching rule may reject with
     * InvalidValueException.
     */
    public GetResult aggregateGet(ObjectId oid, Object arg) 
            throws InvalidObjectIdException,
                CommunicationException,
                InvalidValueException {
			
        Iterator dataRulesIter = theDataRules.iterator();
        
        while(dataRulesIter.hasNext()) {
            IDataRule theDataRule = (IDataRule)(dataRulesIter.next());
            
            Iterator oidIter = theDataRule.getOids();
            
            while(oidIter.hasNext()) {
                ObjectId ruleOid = (ObjectId)oidIter.next();
                
                if(ruleOid.equals(oid) 
				   || ruleOid.isPrefixOf(oid)) {
                        return theDataRule.get(oid,arg);
                } // if ruleOid equals
            } // while(oidIter.hasNext())
        } // while(dataRulesIter.hasNext())
        
		throw new InvalidObjectIdException();
        
    } // aggregateGet(ObjectId,Object)

        /**
         * Writes go through the same first-match search as reads, so a set on an oid always
         * reaches the same rule as a get on it.
         */
        public SetResult aggregateSet(ObjectId oid, Object val)
		throws 
			InvalidValueException,
			InvalidObjectIdException, 
			CommunicationException {
	
        Iterator dataRulesIter = theDataRules.iterator();
        
        while(dataRulesIter.hasNext()) {
            IDataRule dataRule = (IDataRule)(dataRulesIter.next());
            
            Iterator ruleOIDIter = dataRule.getOids();
            
            while(ruleOIDIter.hasNext()) {
                ObjectId ruleOid = (ObjectId)ruleOIDIter.next();
                
                if(ruleOid.equals(oid) 
				   || ruleOid.isPrefixOf(oid)) {
                    return dataRule.set(oid, val);
                } // if ruleOid equals
            } // while(ruleOIDIter.hasNext())
        } // while(dataRulesIter.hasNext())

        throw new InvalidObjectIdException();
        
	}

	public Enumeration aggregateGetSupportedOids() {

            // The result keeps rule order. For each rule it also keeps the order of that rule's
            // oids, with repeated oids left out.
            Vector result = new Vector();
            
            Iterator dataRulesIter
                    = theDataRules.iterator();
            
            while(dataRulesIter.hasNext()) {

                IDataRule theDataRule = (IDataRule)(dataRulesIter.next());
                
                Iterator oidIter = theDataRule.getOids();
                
                while(oidIter.hasNext()) {
                    // Each oid is returned only once, even if
                    // several rules report it.
                    ObjectId nextOid
                        = (ObjectId)oidIter.next();
                    // Vector.contains uses equals, so the check works for ObjectId instances that
                    // are equal but not the same object. Each check is a linear scan.
                    if (result.contains(nextOid))
                            continue;
                    result.add(nextOid);
                } // while(oidIter.hasNext())
            } // while(dataRulesIter.hasNext())
            
		return result.elements();
	}

	void setPSSide(DataBusAggregator.PSSide _thePSSide) {
		thePSSide = _thePSSide;
	}
	
	/**
	 * The runtime verifier reads the units the load needs from the event side's state, which the
	 * aggregator hands on when it wires its buses; it is the last rule of the list.
	 */
	void setAggregatorState(AggregatorState _theAggregatorState) {
		theAggregatorState = _theAggregatorState;
		IDataRule theRule = new RuntimeVerifierDataRule(theAggregatorState);
		theRule.setDataAggregatorRuleManager(this);
		theDataRules.add(theRule);
	}

	void setEventRepeater(EventRepeater _theRepeater) {
            theRepeater = _theRepeater;
	}
	
	public IDataSource getFirstDataSource() {
            // Throws ArrayIndexOutOfBoundsException if no PS data source has been registered yet.
            // setPSSide must have been called first.
            return (IDataSource)(thePSSide.getPSDataSources().elementAt(0));
	}


	public Vector getAllDataSources() {
            // Returns the live list held by PSSide, so later register and unregister calls show up
            // through this reference.
            return thePSSide.getPSDataSources();
	}
	
	public Integer getRepeaterListenPort() {
            // Throws NullPointerException until setEventRepeater has been called.
            return new Integer(theRepeater.getListenPort());
	}
	
    DataBusAggregator.PSSide thePSSide = null;
	EventRepeater theRepeater = null;
	Vector theDataRules = null;

}
