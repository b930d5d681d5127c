/*
 * Routes get and set requests for object ids to one data rule out of a fixed, ordered list, using
 * the first rule that has a declared oid equal to the requested id or a prefix of it. The
 * constructor builds the rules and gives each one a reference back to this manager. Through that
 * reference a rule can reach the power-source data sources registered on the PSSide and the event
 * repeater's listen port. setPSSide and setEventRepeater fill those links after construction, so
 * these accessors work only once both have been called.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.AuthDetailsDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.DependantDevicesDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.EventReceiverPortDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.ModelTypeDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerSourceShutdownDelayDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerSourceTurnOffOnBatteryDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.PowerSourceTurnOffTimeDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.RuntimeVerifierDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.SinglePowerFailedDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.TcpIpDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone.TurnOffPowerSourceOnShutdownDataRule;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Manages the rules for the DataBusAggregator
 *
 */


public class DataAggregatorRuleManager {
    /**
     * The order of the adds sets lookup priority, because the first matching oid wins: if two
     * rules claim overlapping oids, the earlier rule in this list handles the request. The model
     * type string given to the aggregator reaches only ModelTypeDataRule.
     */
    DataAggregatorRuleManager(String aModelType) {
        theDataRules = new Vector();
        theDataRules.add (new ModelTypeDataRule (aModelType));
        theDataRules.add (new AuthDetailsDataRule());
        theDataRules.add (new DependantDevicesDataRule());
        theDataRules.add (new EventReceiverPortDataRule());
        theDataRules.add (new RuntimeVerifierDataRule());
        theDataRules.add (new TurnOffPowerSourceOnShutdownDataRule());
        theDataRules.add (new PowerSourceTurnOffTimeDataRule());
        theDataRules.add (new PowerSourceShutdownDelayDataRule());
        theDataRules.add (new PowerSourceTurnOffOnBatteryDataRule());
        theDataRules.add (new TcpIpDataRule());
        theDataRules.add (new SinglePowerFailedDataRule());

        // The back-references are handed out only after the list is complete, so every rule sees
        // the same manager.
        Iterator ruleIterator = theDataRules.iterator();

            while (ruleIterator.hasNext()) {
                IDataRule theRule = (IDataRule)ruleIterator.next();
                theRule.setDataAggregatorRuleManager(this);
        }
       
    }

    /**
     * Walks the rules in list order and each rule's oids in their iteration order, and delegates
     * to the first rule with a matching oid. If no oid matches, it throws
     * InvalidObjectIdException. Exceptions thrown by the chosen rule propagate unchanged.
     */
    GetResult aggregateGet(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {
        Iterator ruleIterator = theDataRules.iterator();

        ObjectId workingObjectId = null;

        while (ruleIterator.hasNext()) {
            IDataRule theRule = (IDataRule)ruleIterator.next();
            Iterator oidIterator = theRule.getOids();

            while (oidIterator.hasNext()) {
                workingObjectId = (ObjectId)oidIterator.next();

                if ((workingObjectId.equals(anObjectId)) ||
                        (workingObjectId.isPrefixOf(anObjectId))){
                    return (theRule.get(anObjectId));
                }
            }
        }
        throw new InvalidObjectIdException();
    }

    /**
     * Uses the same first-match search as the single-argument get and passes the index through
     * untouched to the chosen rule.
     */
    public GetResult aggregateGet(ObjectId anObjectId, int index) throws InvalidObjectIdException, CommunicationException {
        Iterator ruleIterator = theDataRules.iterator();

        ObjectId workingObjectId = null;

        while (ruleIterator.hasNext()) {
            IDataRule theRule = (IDataRule)ruleIterator.next();
            Iterator oidIterator = theRule.getOids();

            while (oidIterator.hasNext()) {
                workingObjectId = (ObjectId)oidIterator.next();

                if ((workingObjectId.equals(anObjectId)) ||
                        (workingObjectId.isPrefixOf(anObjectId))){
                    return (theRule.get(anObjectId, index));
                }
            }
        }

       throw new InvalidObjectIdException();
    }

    /**
     * Uses the same first-match search, and the value goes only to the chosen rule, which may also
     * throw InvalidValueException.
     */
    public GetResult aggregateGet(ObjectId anObjectId, Object aValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        Iterator ruleIterator = theDataRules.iterator();

        ObjectId workingObjectId = null;

        while (ruleIterator.hasNext()) {
            IDataRule theRule = (IDataRule)ruleIterator.next();
            Iterator oidIterator = theRule.getOids();

            while (oidIterator.hasNext()) {
                workingObjectId = (ObjectId)oidIterator.next();

                if ((workingObjectId.equals(anObjectId)) ||
                        (workingObjectId.isPrefixOf(anObjectId))){
                    return (theRule.get(anObjectId, aValue));
                }
            }
        }
        throw new InvalidObjectIdException();
    }

    /**
     * An id that no rule claims fails with InvalidObjectIdException before any rule is called, so
     * nothing is written.
     */
    public SetResult aggregateSet(ObjectId anObjectId, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        Iterator ruleIterator = theDataRules.iterator();

        ObjectId workingObjectId = null;

        while (ruleIterator.hasNext()) {
            IDataRule theRule = (IDataRule)ruleIterator.next();
            Iterator oidIterator = theRule.getOids();

            while (oidIterator.hasNext()) {
                workingObjectId = (ObjectId)oidIterator.next();

                if ((workingObjectId.equals(anObjectId)) ||
                        (workingObjectId.isPrefixOf(anObjectId))){
                    return (theRule.set(anObjectId, aValue));
                }
           }
        }
        throw new InvalidObjectIdException();
    }

    /**
     * Builds the union of every rule's oids. The contains check uses equals, so a duplicate oid is
     * dropped and each oid keeps the position where it first appeared. Because contains is a
     * linear scan, the cost grows with the square of the total oid count.
     */
    public Enumeration aggregateGetSupportedOids() {
        Vector supportedJavaIOIDs = new Vector();
        Iterator ruleIterator = theDataRules.iterator();

        while (ruleIterator.hasNext()) {
            IDataRule theRule = (IDataRule)ruleIterator.next();
            Iterator oidIterator = theRule.getOids();
            ObjectId oidToAdd = null;

            while (oidIterator.hasNext()) {
                oidToAdd = (ObjectId)oidIterator.next();

                if (!supportedJavaIOIDs.contains(oidToAdd)) {
                    supportedJavaIOIDs.add(oidToAdd);
                }
            }
        }

        // The enumeration runs over a vector built for this call, so later rule changes do not
        // affect it.
        return (supportedJavaIOIDs.elements());
    }

    /**
     * Called from the DataBusAggregator constructor; until then thePSSide is null and both
     * data-source accessors throw NullPointerException.
     */
    void setPSSide(DataBusAggregator.PSSide aPSSide) {
        thePSSide = aPSSide;
    }

    /**
     * Until this is called, theRepeater is null and getRepeaterListenPort throws
     * NullPointerException.
     */
    void setEventRepeater(EventRepeater aRepeater) {
        theRepeater = aRepeater;
    }

    /**
     * Vector.elementAt(0) throws ArrayIndexOutOfBoundsException when no power-source data source
     * has been registered yet.
     */
    public IDataSource getFirstDataSource() {
        return ((IDataSource)thePSSide.getPSDataSources().elementAt(0));
    }

    /**
     * Returns the PSSide's own vector, so later registrations and removals show through to the
     * caller.
     */
    public Vector getAllDataSources() {
        return (thePSSide.getPSDataSources());
    }

    public Integer getRepeaterListenPort() {
        return new Integer(theRepeater.getListenPort());
    }

    DataBusAggregator.PSSide thePSSide = null;
    EventRepeater theRepeater = null;
    Vector theDataRules = null;
}
