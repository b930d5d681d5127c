package com.meldevo.m11.components.SNMPAgent;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeBaseAgent;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.Snmp.Snmp;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * M11Component implementation of SNMP Agent
 * 
 * Also provides the DataConsumer interface (translation of the MIB) 
 * and the DataSource interface.
 * 
 */
public class SNMPAgent implements IM11Component, IComponent, IDataSource
{
	private static Logger logger = LogManager.getLogger(SNMPAgent.class);

	/** Thread for running the SNMP Agent */
    private Thread SNMPAgentThread = null;
    /** The actual SNMP Agent */
    private PcbeBaseAgent  SNMPAgent = null;

    /** Name of the component */
    private static final String kComponentName = "SNMPAgent";
    /** ID of the SNMPAgent component for other components to reference */
    public static final ComponentID kComponentID = new ComponentID(kComponentName);
    /** The component version */
    private final static String kComponentVersion = "1.0.0";

    /** Permanent M11 data */
    private IPermanentStorage thePermanentStorage;
    
    /** The translator between M11 and SNMP data.  Passes the data source 
     * on to the translators and validators.
     */
    private RequestTranslator theRequestTranslator;
    /**
     * Counts pending restart requests; restartSNMP uses it to let only the most recent request in
     * a burst restart the agent.
     */
    private Integer restartToken = 0;

    /** Return a reference to the implementation of the IM11Component or
     *  IComponent interface 
     */
	public Object getInstanceOf(ObjectId anObjectId) throws InvalidObjectIdException {
        
	    // At this time, use the same object for the Component and M11Component
	    // interfaces
	    // if this needs to change, this will need some tuning.
        SNMPAgent theComponent = null;

        // A null id is rejected before the equality checks so equals is never called on it.
        if (anObjectId == null)
        {
        	throw new InvalidObjectIdException();
        }
        else if (anObjectId.equals(M11Component.kOid)) {
            theComponent = this;
        }
        else if (anObjectId.equals(Component.kOid)) {
            theComponent = this;
        }
        else
        {
            DEBUG.Log(kComponentName, "Invalid Instance", 
                new ParameterDebugModel(anObjectId));
            throw new InvalidObjectIdException();
        }

        return theComponent;
	}


	/** Initialize the component */
    public void init(IPermanentStorage aPermanentStorage)
			throws ComponentFailureException {
        DEBUG.Log(kComponentName, "Initialising SNMP Agent");

        // Failures are only logged, so theRequestTranslator can stay null and getInterface would
        // then hand out null for the DataConsumer interface.
        try {
            thePermanentStorage = aPermanentStorage;
            theRequestTranslator = new RequestTranslator();
        } catch (Throwable e) {
            DEBUG.Log(kComponentName, "Error initialising RequestTranslator:" + e.getLocalizedMessage());
        }
        
		DEBUG.Log(kComponentName, "Initialising SNMP Agent DONE");
	}

    /** Start (or restart) the SNMP agent (launch a new thread)
     * 
     */
    private synchronized void startSNMP() {
        logger.debug("startSNMP");

        try {
            // The old agent must be stopped and its thread joined before a new agent opens the
            // same config files; otherwise two agents would run at once.
            if (SNMPAgentThread != null)
            {
                logger.debug("stop the old one");
                SNMPAgent.stop();
                if (SNMPAgentThread.isAlive()) {
                    SNMPAgentThread.join();
                }
            }
            // The files are relative to the process working directory.
            SNMPAgent = new PcbeBaseAgent(new File("SNMP4JAgentBootCount.cfg"),
                                          new File("SNMP4JAgentConfig.cfg"),
                                          null, 
                                          thePermanentStorage);
            
            SNMPAgentThread = new Thread(SNMPAgent);
            
            SNMPAgentThread.start();
            
        } catch (IOException e) {
            logger.error("Unable to start SNMPAgent");
        } catch (InterruptedException e) {
            logger.error(" SNMPAgent:" + e.getLocalizedMessage());
        }
        
        logger.debug("startSNMP: DONE");
    }
    
    /** Restart SNMP if we aren't cancelled within a second.
     * 
     */
    private void restartSNMP() {
        logger.debug("restartSNMP");
        // With no thread yet, start() has never run, so a configuration change is ignored rather
        // than starting the agent early.
        if (SNMPAgentThread != null)
        {
            int myToken;
            // The Integer field is reassigned by ++ and by the reset to 0, so each synchronized
            // block can lock a different object; the lock does not reliably exclude a concurrent
            // caller.
            synchronized(restartToken) {
                restartToken++;
                myToken = restartToken;
                logger.debug("got restart token:" + myToken);
            }
            try {
                // Each caller sleeps one second and then compares tokens. Three calls in quick
                // succession take tokens 1, 2 and 3; only the holder of 3 finds a match and
                // restarts.
                Thread.sleep(1000); // anyone else comes in will cancel each other out, so only one will work...
            } catch (InterruptedException e) {}
            synchronized(restartToken) {
                if (myToken == restartToken) {    // no one came in to reset me, so restart
                    logger.debug("do restart. token:" + myToken);
                    startSNMP();
                    // Resetting to 0 lets the next burst count from 1 again.
                    restartToken = 0;
                } else {
                    logger.debug("someone else is waiting to restart SNMP. token:" + myToken);
                }
            }
        }
    }
    
    /** Start the component (called by the ComponentManager when the Component should be
     *  enabled.
    */
	public void start() throws ComponentFailureException {
		startSNMP();
	}

    /** Stop the component (no action) */
    public void stop() {
	    
    }

    /** Suspend the component (no action) */
    public void suspend() { }


    /** Resume the component (no action) */
    public void resume() { }

	/** Return the implementation of the requested interface */
	public Object getInterface(ObjectId anInterfaceID)
			throws InvalidObjectIdException {

        Object theInterface = null;
        
        if (anInterfaceID == null) {
        	throw new InvalidObjectIdException();
        }
        else if (anInterfaceID.equals(M11Component.kOid)) {
            theInterface = this;
        }
        else if (anInterfaceID.equals(Component.kOid)) {
            theInterface = this;
        }
        else if (anInterfaceID.equals(DataConsumer.kOid)) {
            // This is the only interface served by a separate object; the others return this
            // component.
            theInterface = theRequestTranslator;
        }
        else if (anInterfaceID.equals(DataSource.kOid)) {
            theInterface = this;
        }
        else {
            DEBUG.Log(kComponentName, "getInterface: bad interface ID (anInterfaceID)",
                new ParameterDebugModel(anInterfaceID));
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        
        return theInterface;
	}

    /** Returns a user readable name for the component */
    public String getComponentName() {
		return kComponentName;
	}

	/** Returns the component identifier */
    public ComponentID getComponentID() {
		return kComponentID;
	}

    /** Returns a user readable version for the component */
    public String getComponentVersion() {
		return kComponentVersion;
	}


	//// DataSource 
	//
	
	@Override
	public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException,
                                                     CommunicationException {
		// Plain gets are not supported by this data source.
	    throw new InvalidObjectIdException();
	}
	
    /** DatSource::get(...) (not implemented) */
	public GetResult get(ObjectId id, Object sourceCondition)
			throws InvalidObjectIdException, CommunicationException {
		// The source condition is ignored, so this always throws like the plain get.
		return get(id);
	}

    /** DataSource::get(....) returns information about the availability of the OID
     *  
     *    Parameters:
     *     id – Identification of the Attribute to be accessed.
     *    
     *     selector – selection flag determines if value, value and quality, or availability 
     *       information shall be provided. 
     *       (Currently only 1 (availability information) is supported
     *
     * @exception InvalidObjectIdException The identification is invalid or not known by the data source. 
     * @exception CommunicationException In case any errors in communication occurred during the accessing of the data source. 
     */
	  @Override
	  public GetResult get(ObjectId id, int selector)
			  throws InvalidObjectIdException, CommunicationException {
		    
		  GetResult getResult = new GetResult();
		     
				    
			 // Only selector 1 succeeds; 0 delegates to get(id), which always throws.
			 switch (selector)	{
			 	case 0 :  // value
			 			    // This function will only return the actual value.
			 				getResult = get(id);
			 				break;
			 				
			 	case 1 :     // availability
			 			    // In this case the user would only like to know about the availability.
			 				getResult.setValue(new Availability(true));
			 				break;
			 				
			 	case 2 :   // value and availability
			 				// This service is not currently supported.
			 				getResult = new GetResult();
			 				getResult.setError();
			 				break;
			 				
			 	case 3 : // meta data
			 				// This service is not currently supported.
			 				getResult = new GetResult();
			 				getResult.setError();
			 				break;
			 	
			 	// Selectors outside 0 to 3 are reported as a bad object id, not as a bad value.
			 	default :
			 			throw new InvalidObjectIdException();
			 			
			 }
			  
		    return getResult;
	 }

	  @Override
	  public SetResult set(ObjectId anObjectId, java.lang.Object anObjectValue)
			  throws InvalidValueException, InvalidObjectIdException,
	    		CommunicationException {

		    SetResult setResult = new SetResult();
		     
		 	// configChange is the only supported ObjectId
		 	if(anObjectId.equals(Snmp.ConfigChange.getObjectId())) {
		 		
		 		// Make sure we have a valid type before we try to cast the object.
		 		if ((anObjectValue instanceof Boolean) && ((Boolean)anObjectValue) ) {
		 			restartSNMP();
		 		}
		 	}
		 	else {
		 		throw new InvalidObjectIdException();
		 	}

	    // The result is returned unchanged whether or not a restart happened.
	    return setResult;
	}

	/**  Returns a list of the object ids this DataSource currently supports.
	 * @return the actual list of supported object ids.
	 */
	public Enumeration<ObjectId> getSupportedOids() {
		// Must stay in step with the ids accepted by set.
		Vector<ObjectId> tmp = new Vector<ObjectId>();
		tmp.add(Snmp.ConfigChange.getObjectId());
		
		return tmp.elements();
	}

}
