/*
 * Joins two faces of a bridge. M11Side answers requests from above by handing them to the rule
 * manager. PSSide is where power-source data sources register, and its own get and set calls
 * forward to the upstream data source stored on M11Side. The constructor wires both sides and the
 * rule manager to one another. After that, setDataSource must be called on the M11Side consumer
 * before any PSSide get, set or oid query, and setEventRepeater must be called before anything
 * asks the manager for the repeater port.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataBus;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.IDataValidator;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Primary component in the aggregator.
 *
 */

public class DataBusAggregator {

    /**
     * The manager is created before the cross-links are set because both M11Side and the manager
     * need references to objects built here.
     */
    public DataBusAggregator(String aModelType) {
        theM11Side = new M11Side();
        thePSSide = new PSSide();
        theDataAggregatorRuleManager = new DataAggregatorRuleManager (aModelType);
        theM11Side.setPSSide(thePSSide);
        thePSSide.setM11Side(theM11Side);
        theM11Side.setDataAggregatorRuleManager(theDataAggregatorRuleManager);
        theDataAggregatorRuleManager.setPSSide(thePSSide);
    }
    
    /**
     * This returns the same M11Side instance that getM11SideDataConsumer returns, viewed through a
     * different interface.
     */
    public IDataSource getM11SideDataSource() {
        return (IDataSource)theM11Side;
    }

    public IDataConsumer getM11SideDataConsumer() {
        return (IDataConsumer)theM11Side;
    }

    public IDataSource getPSSideDataSource() {
        return (IDataSource)thePSSide;
    }

    public IDataBus getPSSideDataBus() {
        return (IDataBus)thePSSide;
    }

    public Vector gatherPSResponses(ObjectId anObjectId) {
        return thePSSide.gatherPSResponses(anObjectId);
    }

    /**
     * The call goes through M11Side.set and so through the rule manager's first-match routing, not
     * straight to a registered power-source data source.
     */
    public SetResult setPSData(ObjectId anObjectId, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        return theM11Side.set(anObjectId, aValue);
    }

    public IDataSource getM11DataSource() {
        return theM11Side.getM11DataSource();
    }
    
    public void start() {
    }

    public void setEventRepeater(EventRepeater aRepeater) {
        theDataAggregatorRuleManager.setEventRepeater(aRepeater);
    }
    
    /**
     * Every data call here delegates to the rule manager set by the outer constructor; its private
     * field of that name shadows the outer one.
     */
    class M11Side implements IDataSource, IDataConsumer {
        public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {
            return theDataAggregatorRuleManager.aggregateGet(anObjectId);
        }

        public GetResult get(ObjectId anObjectId, int index) throws InvalidObjectIdException, CommunicationException {
            return theDataAggregatorRuleManager.aggregateGet(anObjectId, index);
        }

        public GetResult get(ObjectId anObjectId, Object aValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
            return theDataAggregatorRuleManager.aggregateGet(anObjectId, aValue);
        }

        public SetResult set(ObjectId anObjectId, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
            return theDataAggregatorRuleManager.aggregateSet(anObjectId, aValue);
        }

        public Enumeration getSupportedOids() {
            return theDataAggregatorRuleManager.aggregateGetSupportedOids();
        }

        /**
         * This is the IDataConsumer hook; the source stored here is where every PSSide get, set
         * and oid query is sent.
         */
        public void setDataSource(IDataSource aM11DataSource) {
            theM11DataSource = aM11DataSource;
        }

        void setPSSide(PSSide aPSSide) {
            thePSSide = aPSSide;
        }

        void setDataAggregatorRuleManager(DataAggregatorRuleManager aManager) {
            theDataAggregatorRuleManager = aManager;
        }

        IDataSource getM11DataSource() {
            return theM11DataSource;
        }

        private PSSide thePSSide = null;
        private DataAggregatorRuleManager theDataAggregatorRuleManager = null;
        private IDataSource theM11DataSource = null;
    }

    /**
     * Each data call dereferences theM11Side.getM11DataSource(), which is null until setDataSource
     * runs, so calling earlier throws NullPointerException.
     */
    class PSSide implements IDataSource, IDataBus {
        public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {
        	return (theM11Side.getM11DataSource().get(anObjectId));
            
        }

        public GetResult get(ObjectId anObjectId, int index) throws InvalidObjectIdException, CommunicationException {
            return (theM11Side.getM11DataSource().get(anObjectId, index));
        }

        public GetResult get(ObjectId anObjectId, Object aValue) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
            return (theM11Side.getM11DataSource().get(anObjectId, aValue));
        }

        public SetResult set(ObjectId anObjectId, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        	return theM11Side.getM11DataSource().set(anObjectId, aValue);
        }

        public Enumeration getSupportedOids() {
            return (theM11Side.getM11DataSource().getSupportedOids());
        }

        /**
         * Vector.add accepts the same source twice, and it is then polled twice; remove drops only
         * the first occurrence.
         */
        public void registerDataSource(IDataSource anIDataSource) throws RegistrationException {
            thePSDataSources.add(anIDataSource);
        }

        public void unRegisterDataSource(IDataSource anIDataSource) throws RegistrationException {
            thePSDataSources.remove(anIDataSource);
        }

        /**
         * Validators are not supported on this bus: both validator calls always throw
         * RegistrationException.
         */
        public void registerDataValidator(IDataValidator anIDataValidator) throws RegistrationException {
            throw (new RegistrationException());
        }

        public void unRegisterDataValidator(IDataValidator anIDataValidator) throws RegistrationException {
            throw (new RegistrationException());
        }

        void setM11Side(M11Side anM11Side) {
            theM11Side = anM11Side;
        }

        /**
         * Returns one entry per registered source, in registration order, holding either the value
         * or the exception that source threw. For example, with three sources where the second
         * throws, the result is [v1, exception, v3]. Callers must therefore check each element
         * with instanceof Exception.
         */
        public Vector gatherPSResponses(ObjectId anObjectId) {
            Vector psData = new Vector();
            Iterator psDataSources = thePSDataSources.iterator();

            while (psDataSources.hasNext()) {
                try {
                    psData.add(((IDataSource)psDataSources.next()).get(anObjectId).getValue());
                }
                catch (Exception anException) {
                    psData.add(anException);
                }
            }

            return psData;
        }

        /**
         * Returns the live vector, which the rule manager reads directly.
         */
        Vector getPSDataSources() {
            return thePSDataSources;
        }

        private M11Side theM11Side = null;
        private Vector thePSDataSources = new Vector();

    }

    /**
     * The outer fields are set once in the constructor and are never reassigned in the code shown.
     */
    private M11Side theM11Side = null;
    private PSSide thePSSide = null;
    private DataAggregatorRuleManager theDataAggregatorRuleManager = null;
}
