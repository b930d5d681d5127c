package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.ServiceManager;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the main point of processing data from the data consumer to a data
 * source. This includes aggregating GET request results (a set of
 * GetResponseResults) into a single GetResult, and processing SET requests (with
 * any data transformation). There are set of data rules that are each
 * responsible for part of this processing, by OID.
 */
public abstract class DataAggregatorRuleManager {
	private static final Logger logger = LogManager.getLogger(DataAggregatorRuleManager.class);

	protected PSSide thePSSide = null;
	protected Vector<IDataRule> theDataRules = null;
	protected AggregatorState theAggregatorState = null;
	protected ServiceManager services = null;
	
	/**
	 * initRules runs inside this constructor, before any subclass field initialisers. Rules may
	 * therefore only use fields set here (theAggregatorState, services).
	 */
	public DataAggregatorRuleManager(AggregatorState theAggregatorState, @NonNull ServiceManager sm) {
		this.services = sm;
		this.theAggregatorState = theAggregatorState;
		theDataRules = new Vector<IDataRule>();
		initRules();
		
		// The back-reference is set only after every rule has been created, so rules cannot reach
		// the manager from their own constructors.
		for (IDataRule dataRule:theDataRules) {
			dataRule.setDataAggregatorRuleManager(this);
		}
	}

	protected abstract void initRules();

	/**
	 * @return GetResult 
	 */
	public GetResult aggregateGet(ObjectId theObjectId) throws InvalidObjectIdException, CommunicationException {
		Iterator iRules = null;
		Iterator iOids = null;
		
		IDataRule dataRule = null;
		ObjectId anOid = null;
		
		iRules = theDataRules.iterator();
		while(iRules.hasNext()) {
			dataRule = (IDataRule)iRules.next();
			iOids = dataRule.getOids();
			while(iOids.hasNext()) {
				anOid = (ObjectId)iOids.next();
				if (anOid.equals(theObjectId) || anOid.isPrefixOf(theObjectId)) {
					return dataRule.get(theObjectId);
				}
			}
		}
		
		// Thrown when no rule claims the OID.
		throw new InvalidObjectIdException();
	}

	/**
	 * Same first-match lookup as aggregateGet(ObjectId), passing the index on to the rule.
	 */
	public GetResult aggregateGet(ObjectId theObjectId, int i) throws InvalidObjectIdException, CommunicationException {
		Iterator iRules = null;
		Iterator iOids = null;
		
		IDataRule dataRule = null;
		ObjectId anOid = null;
		
		iRules = theDataRules.iterator();
		while(iRules.hasNext()) {
			dataRule = (IDataRule)iRules.next();
			iOids = dataRule.getOids();
			while(iOids.hasNext()) {
				anOid = (ObjectId)iOids.next();
				if (anOid.equals(theObjectId) || anOid.isPrefixOf(theObjectId)) {
					return dataRule.get(theObjectId, i);
				}
			}
		}
		
		throw new InvalidObjectIdException();
	}

	/**
	 * Same first-match lookup, passing the extent on to the rule.
	 */
	public GetResult aggregateGet(ObjectId theObjectId, Object theExtent) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		Iterator iRules = null;
		Iterator iOids = null;
		
		IDataRule dataRule = null;
		ObjectId anOid = null;
		
		iRules = theDataRules.iterator();
		while(iRules.hasNext()) {
			dataRule = (IDataRule)iRules.next();
			iOids = dataRule.getOids();
			while(iOids.hasNext()) {
				anOid = (ObjectId)iOids.next();
				if (anOid.equals(theObjectId) || anOid.isPrefixOf(theObjectId)) {
					return dataRule.get(theObjectId, theExtent);
				}
			}
		}
		
		throw new InvalidObjectIdException();
	}

	/**
	 * @return SetResult 
	 */
	public SetResult aggregateSet(ObjectId theObjectId, Object theValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
		Iterator iRules = null;
		Iterator iOids = null;
		
		IDataRule dataRule = null;
		ObjectId anOid = null;
		
		iRules = theDataRules.iterator();
		while(iRules.hasNext()) {
			dataRule = (IDataRule)iRules.next();
			iOids = dataRule.getOids();
			while(iOids.hasNext()) {
				anOid = (ObjectId)iOids.next();
				if (anOid.equals(theObjectId) || anOid.isPrefixOf(theObjectId)) {
					return dataRule.set(theObjectId, theValue);
				}
			}
		}
		
		throw new InvalidObjectIdException();
	}
		
	/**
	 * Lists each rule OID once, in first-seen order. Duplicates are found with equals, at a cost
	 * of O(n²).
	 */
	public Enumeration<ObjectId> aggregateGetSupportedOids() {
		Iterator iRules = null;
		Iterator iOids = null;
		
		IDataRule aRule = null;
		ObjectId anOid = null;
		
		Vector<ObjectId> oids = new Vector<ObjectId>();
		
		iRules = theDataRules.iterator();
		while(iRules.hasNext()) {
			aRule = (IDataRule)iRules.next();
			iOids = aRule.getOids();
			while(iOids.hasNext()) {
				anOid = (ObjectId)iOids.next();
				if (!oids.contains(anOid)) {
					oids.add(anOid);
				}
			}
		}
		
		return oids.elements();
	}

	public void setPSSide(PSSide thePSSide) {
		this.thePSSide = thePSSide;
	}
	
	/* Obtain the first communicating data source from the list of PS data sources,
	 * or the first data source if none is communicating.
	 */
	public IDataSource getFirstDataSource()
	{
		IDataSource lThePS = null;
		
		// If there are ps data sources then see if they are communicating
		if (thePSSide.getPSDataSources().size() > 0) {
			for (int i = 0; lThePS == null && i < thePSSide.getPSDataSources().size(); i++) {
				IDataSource aTestPS = thePSSide.getPSDataSources().get(i);
				try {
					GetResult gototto = aTestPS.get(Communication.CommunicationStatus.getObjectId());
					if (gototto != null && !gototto.hasError()) {
						// Only an Integer value of exactly 1 counts as communicating. The loop
						// condition stops at the first such source.
						if (gototto.getValue() instanceof Integer && ((Integer)gototto.getValue()).intValue() == 1) {
							lThePS = aTestPS;
						}
					}
				} catch (InvalidObjectIdException eI) {
					logger.debug("Comms Status not available from datasource:" + i);
				} catch (CommunicationException eC) {
					logger.debug("Not communicating with datasource:" + i);
				}
			}
			// If PS data sources not communicating then just return the first one.
			if (lThePS == null) {
				lThePS = thePSSide.getPSDataSources().get(0);
			}
		} else {
			logger.debug("PS Data Sources Array has no elements");
			lThePS = null;
		}
		return lThePS;
	}

	/* Get an array of all the data sources if applicable.
	 * This could be used by rules to return a group of data sources to aggregate. 
	 */
	public Vector<IDataSource> getAllDataSources() {
		return thePSSide.getPSDataSources();
	}
	
}
