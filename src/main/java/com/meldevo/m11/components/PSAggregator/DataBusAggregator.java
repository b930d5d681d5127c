/*
 * Links two data-facing sides through one rule manager. The M11Side answers gets, sets and
 * supported-oid queries by passing them to DataAggregatorRuleManager, where the first rule with an
 * equal or prefix oid handles the request. The PSSide keeps the registered PS data sources,
 * forwards its own get, set and oid calls to the source stored on the M11Side, and can poll every
 * registered source for one oid. The constructor creates both sides and the manager and
 * cross-links them, and every delegating method depends on that wiring.
 */
package com.meldevo.m11.components.PSAggregator;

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
import com.meldevo.m11.components.psaggregator.AggregatorState;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class DataBusAggregator {

    /**
     * The manager's constructor already builds its data rules. The runtime verifier rule is only
     * appended later, when setAggregatorState is called.
     */
    public DataBusAggregator() { 

        theM11Side = new M11Side();
        thePSSide = new PSSide();
        theDataAggregatorRuleManager = new DataAggregatorRuleManager();
        
        // pass the sides references to one another, and wire the
        // rule manager to the sides
        theM11Side.setPSSide(thePSSide);
        thePSSide.setM11Side(theM11Side);
        theM11Side.setDataAggregatorRuleManager(theDataAggregatorRuleManager);
        // Without this link, the manager's getFirstDataSource and getAllDataSources would
        // dereference a null side.
        theDataAggregatorRuleManager.setPSSide(thePSSide);
    }
    
    public IDataSource getM11SideDataSource() {
        return theM11Side;
    }

    public IDataConsumer getM11SideDataConsumer() {
        return theM11Side;
    }

    public IDataSource getPSSideDataSource() {
        return thePSSide;
    }

    public IDataBus getPSSideDataBus() {
        return thePSSide;
    }

    /**
     * Returns one entry per registered source, in registration order.
     * EventAggregatorRuleManager.dataBusGet picks an entry by that position.
     */
    public Vector gatherPSResponses(ObjectId oid) {
        return thePSSide.gatherPSResponses(oid);
    }

    public void start() {
       
    }

    /**
    * Registers the eventRepeater.
    */
    public void setEventRepeater(EventRepeater _eventRepeater) {
        // The manager's getRepeaterListenPort reads the listen port from this repeater, so that
        // method fails with a NullPointerException if it runs before this call.
        theDataAggregatorRuleManager.setEventRepeater(_eventRepeater);
    }

    /**
    * The event side's state, which the runtime verifier data rule reads.
    */
    void setAggregatorState(AggregatorState _theAggregatorState) {
        // Each call appends one more runtime verifier rule to the manager's data rule list.
        // Because lookups stop at the first matching rule, a second copy would never be consulted
        // for the same oids.
        theDataAggregatorRuleManager.setAggregatorState(_theAggregatorState);
    }
    
   // Inner classes

     class M11Side implements IDataSource, IDataConsumer {


        public GetResult get(ObjectId oid) 
            throws 
                InvalidObjectIdException,
                CommunicationException {
            // Throws InvalidObjectIdException when no rule has an oid equal to, or a prefix of,
            // the requested oid.
            return theDataAggregatorRuleManager.aggregateGet(oid);
            
	}

        public GetResult get(ObjectId oid, int index) 
            throws 
                InvalidObjectIdException,
                CommunicationException {
            // The index reaches the chosen rule as its PSToRscv argument. Rule selection itself
            // ignores the index.
            return theDataAggregatorRuleManager.aggregateGet(oid,index);
	}

        public GetResult get(ObjectId oid, Object arg) 
            throws 
                InvalidObjectIdException,
                CommunicationException,
                InvalidValueException {
            return theDataAggregatorRuleManager.aggregateGet(oid, arg);
		}
		
        public SetResult set(ObjectId oid, Object val)
            throws 
                InvalidValueException,
                InvalidObjectIdException, 
                CommunicationException {
            return theDataAggregatorRuleManager.aggregateSet(oid, val);
	}

        public Enumeration getSupportedOids() {
            // An oid reported by several rules appears only once here.
            return theDataAggregatorRuleManager.aggregateGetSupportedOids();
	}

        public void setDataSource(IDataSource _theM11DataSource) {
            // PSSide sends its own get, set and getSupportedOids calls to the source stored here.
            // Until this is called, those calls throw a NullPointerException.
            theM11DataSource = _theM11DataSource;
	}

        //*************************************************************************
        // Package Internal Methods

        void setPSSide(PSSide _thePSSide) {
            thePSSide = _thePSSide;
	}
		
        void setDataAggregatorRuleManager(DataAggregatorRuleManager _theDataAggregatorRuleManager) {
            theDataAggregatorRuleManager = _theDataAggregatorRuleManager;
	}

        IDataSource getM11DataSource() {
            return theM11DataSource;
	}

        //*************************************************************************
        // Instance Data
        
        private PSSide thePSSide = null;
        private DataAggregatorRuleManager theDataAggregatorRuleManager = null;
        private IDataSource theM11DataSource = null;
        
    } // class M11Side implements IDataSource, IDataConsumer {
        
    // each PS registers here as a DataSource
    class PSSide implements IDataSource, IDataBus {


        public GetResult get(ObjectId oid) 
            throws 
                InvalidObjectIdException,
                CommunicationException
        {
            // Answers come from the M11 data source, not from the registered PS sources. Only
            // gatherPSResponses reads those.
            return theM11Side.getM11DataSource().get(oid);
	}

        public GetResult get(ObjectId oid, int index) 
            throws 
                InvalidObjectIdException,
                CommunicationException
        {
            return theM11Side.getM11DataSource().get(oid,index);
		
	}

        public GetResult get(ObjectId oid, Object arg) 
            throws 
                InvalidObjectIdException,
                CommunicationException,
                InvalidValueException
        {
            return theM11Side.getM11DataSource().get(oid, arg);
		
	}

        public SetResult set(ObjectId oid, Object val)
            throws 
                InvalidValueException,
                InvalidObjectIdException, 
                CommunicationException
        {
            return theM11Side.getM11DataSource().set(oid, val);
	}

        public Enumeration getSupportedOids()
        {
            return theM11Side.getM11DataSource().getSupportedOids();
	}

        public void registerDataSource(IDataSource dSrc) 
            throws RegistrationException
        {
            // Vector.add does not check for duplicates. Registering a source twice gives it two
            // entries in gatherPSResponses.
            thePSDataSources.add(dSrc);
            			
	}

        public void unRegisterDataSource(IDataSource dSrc) 
            throws RegistrationException
        {
            // Only the first equal entry is removed, and later sources shift down one index, which
            // changes the positions dataBusGet reads.
            thePSDataSources.remove(dSrc);
	}

        public void registerDataValidator( 
                IDataValidator dataValidator) 
            throws RegistrationException
        {
		// Validators are not accepted; registering or unregistering one always throws.
		throw new RegistrationException();
	}

        public void unRegisterDataValidator(
                IDataValidator dataValidator) 
            throws RegistrationException
        {
            throw new RegistrationException();
	}

        void setM11Side(M11Side _theM11Side) {
            theM11Side = _theM11Side;
        }
        
	public Vector gatherPSResponses(ObjectId oid) {
            // We return a response for all PS.
            // if a get fails for one we include the exception
            Vector result = new Vector();
		
            Iterator iter = thePSDataSources.iterator();
            while(iter.hasNext()) {
                IDataSource src = (IDataSource)iter.next();
		
                try {
                    // A failing source contributes its Exception object at its own position, so
                    // the result keeps one entry per source. For example, with three sources where
                    // the second throws, the result is value, exception, value.
                    result.add(src.get(oid).getValue());
                }
                catch(Exception e) {
                    // If some PSs fail and some succeed we return
                    // the exceptions AND the successful PSs values
                    // results. We return the exceptions thrown
                    result.add(e);
                }
            }
            return result;
        }

       	Vector getPSDataSources() {
            // Returns the live list, not a copy. The rule manager's getFirstDataSource reads
            // element 0, which throws when no source is registered.
            return thePSDataSources;
	}
        
        //*************************************************************************
        // instance data

        private M11Side theM11Side = null;
        private Vector thePSDataSources = new Vector();

    } // class PSSide implements IDataSource, IDataBus {

    
    
    
    //*************************************************************************
    // instance data
    
    private M11Side theM11Side = null;
    private PSSide thePSSide = null;
    private DataAggregatorRuleManager theDataAggregatorRuleManager = null;
    

}
