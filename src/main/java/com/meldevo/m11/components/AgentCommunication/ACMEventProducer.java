package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.consolidatorEvents.DeviceList.ServerAddition;
import com.meldevo.m11.ds.events.consolidatorEvents.DeviceList.ServerRemoval;

import java.net.InetAddress;
import java.util.Vector;

/**
* This component delivers events produced by the Agent
* Communication Manager to the Events Subsystem eventbus.
*
* This component publishes the following events:<p>
<UL>
    <LI> NetworkCommStatusChanged
    <LI> ServerAddition
    <LI> ServerRemoval
</UL>

* @see AgentCommunicationManager
*/

public class ACMEventProducer implements IEventProducer {
    
    /**
    * Called by the Agent Communication Manager to instantiate this
    * component.
    */
    ACMEventProducer () {
        if (M11Debug.Invocations) M11Debug.enter(this);

		    // Setup the dispatch thread
		    theACMEventDispatchThread = new Thread(new ACMEventDispatchThreadAdapter(), ((Object) this).getClass().toString());
		    theACMEventDispatchThread.start();
		    
		    if (M11Debug.Invocations) M11Debug.exit(this);
    }

	/**
	 * Called by the Agent Communication Manager when stoping.
	 */
    public void stop () {
		    if (M11Debug.Invocations) M11Debug.enter(this);
			// The flag is set before the interrupt. If the dispatch thread is blocked in wait, the
			// interrupt wakes it and the loop then sees the flag and ends. Events still queued are
			// not delivered.
			theQuitFlag = true;
			theACMEventDispatchThread.interrupt();

		    if (M11Debug.Invocations) M11Debug.exit(this);
    }
            
	/**
	 * This method registers a particular consumer with this producer.
	 * Typically this this the Event Subsystem dispatcher.
	 *
	 * @param theEventBus The eventbus of the event consumer invoking this
	 * method.
	 */
    public void registerEventConsumer(IEventConsumer theEventBus) throws RegistrationException {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        // Only one consumer is held. A second registration replaces the first one.
        this.theEventBus = theEventBus;
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }                

	/**
	 * This method unregisters a particular consumer with this producer.
	 * Typically this this the Event Subsystem dispatcher.
	 *
	 * @param consumer The eventbus of the event consumer invoking this
	 * method.
	 */
    public void unRegisterEventConsumer(IEventConsumer consumer) throws RegistrationException {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        // The argument is ignored. Any call clears the current consumer, whichever consumer asks.
        theEventBus = null;
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }                

    /**
    * Called by the Agent Communication Manager to deliver an event to the event subsystem.
    *
    * @see Event
    */
    
    public void dispatchEvent (Event anEvent) {
        if (M11Debug.Invocations) M11Debug.enter(this);
            
            // The caller never blocks on delivery. The event is queued and handed to the bus later
            // on the dispatch thread, in the order it was added.
            synchronized (theEventsToDispatch) {
                theEventsToDispatch.add(anEvent);
                theEventsToDispatch.notify();
            }         
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

	//
	// Creation methods
	//

	/**
	 * This method creates and dispatches an event saying that the network link has been established.
	 */
	public void dispatchNetCommEstablished (InetAddress aDeviceAddress) {
	  if (M11Debug.Invocations) M11Debug.enter(this);

        if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,aDeviceAddress,"Dispatching Net Comm Established");
	  
	  Event anEvent = new Event(NetworkCommStatusChanged.kOid);
	  
	  // The status value 1 means established. dispatchNetCommLost sends 2 under the same
	  // identifier, so consumers must tell the two apart by this value.
	  anEvent.addVariableBinding(new VariableBinding(NetworkCommStatusChanged.kOid,new Integer(1)));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,aDeviceAddress));

	  dispatchEvent(anEvent);

	  if (M11Debug.Invocations) M11Debug.exit(this);
	}

	/**
	 * This method creates and dispatches an event saying that the network link has been severed.
	 */
	public void dispatchNetCommLost (InetAddress aDeviceAddress) {
	  if (M11Debug.Invocations) M11Debug.enter(this);

        if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,aDeviceAddress,"Dispatching Net Comm Lost");
	  
	  Event anEvent = new Event(NetworkCommStatusChanged.kOid);
	  
	  anEvent.addVariableBinding(new VariableBinding(NetworkCommStatusChanged.kOid,new Integer(2)));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,aDeviceAddress));

	  dispatchEvent(anEvent);

	  if (M11Debug.Invocations) M11Debug.exit(this);
	}
	
	    /**
	     * This method creates an event saying that a device has successfully been added.
	     */

    	public void dispatchAgentAdded (InetAddress anAgentAddress) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Agent Added");
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  // In ServerAddition events the address binding comes first and the result code second.
    	  // This is the reverse of the NetworkCommStatusChanged order.
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  // The ServerAddition result codes used in this class are 1 added, 2 could not connect, 3
	  // already on list, 4 unknown host, 5 profile apply failed, 6 node limit, 7 already managed
	  // and 8 bad security.
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,new Integer(1)));

    	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}

    
	    /**
	     * This method creates an event saying that a device was successfully added, but the profile could not be applied.
	     */

    	public void dispatchProfileApplyFailed (InetAddress anAgentAddress) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Could Not Apply Profile");
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,new Integer(5)));

    	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}


	    /**
	     * This method creates an event saying that a device could not be added because the ACM couldn't connect.
	     */

    	public void dispatchCouldNotConnect (InetAddress anAgentAddress) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Could Not Connect");
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,new Integer(2)));
    	 
	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}

    
	    /**
	     * This method creates an event saying that a device could not be added because it is already on the list.
	     */

    	public void dispatchAlreadyOnList (InetAddress anAgentAddress) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Already On List");
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,new Integer(3)));
    	    	 
	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}

    
	    /**
	     * This method creates an event saying that a device could not be added because the ACM couldn't
             * find the host.
	     */

    	public void dispatchUnknownHost (InetAddress anAgentAddress) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Unknown Host");
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,new Integer(4)));
    	    	  
	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}

    
	    /**
	     * This method creates an event saying that a device could not be added because the ACM is at the
             * maximum number of allowed nodes.
	     */

    	public void dispatchReachedNodeLimit (InetAddress anAgentAddress) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Reached Node Limit");
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,new Integer(6)));
     	    	 
	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}

    
	    /**
	     * This method creates an event saying that a device could not be added because it is already
             * being managed. We pass the INetAddress of the agent that the ACM cannot add,
             * and the name of the agent that is already managing it.
	     */

    	public void dispatchAlreadyManaged (InetAddress anAgentAddress, String anotherAgentName) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Already Managed by " + anotherAgentName);
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  // Only this code is sent as a String and not an Integer. It has the form code, bar, name,
	  // for example "7|agentX". Consumers must accept both value types.
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,Integer.toString(7) + "|" + anotherAgentName));
     	    	 
	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}


            /**
	     * This method creates an event saying that a device could not be added because of
             * bad security.
	     */

    	public void dispatchBadSecurity (InetAddress anAgentAddress) {
          if (M11Debug.Invocations) M11Debug.enter(this);

          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Bad Security");
    	  
    	  Event anEvent = new Event(ServerAddition.kOid);
	  
    	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
	  anEvent.addVariableBinding(new VariableBinding(ServerAddition.kOid,new Integer(8)));
    	    	  
	  dispatchEvent(anEvent);
    	  
	  if (M11Debug.Invocations) M11Debug.exit(this);
    	}


    	// -----------------------------------------------------------------
    	  //
    	  // Server removal events.
    	  //
    	  // -----------------------------------------------------------------

    	    /**
    	     * This method creates an event saying that a device has successfully been removed.
    	     */

        	public void dispatchAgentRemoved (InetAddress anAgentAddress) {
        	  if (M11Debug.Invocations) M11Debug.enter(this);

              if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentAddress,"Dispatching Agent Removed");
        	  
        	  Event anEvent = new Event(ServerRemoval.kOid);
    	  
        	  anEvent.addVariableBinding(new VariableBinding(ServerAddress.kOid,anAgentAddress));
    	      anEvent.addVariableBinding(new VariableBinding(ServerRemoval.kOid,new Integer(1)));

        	  dispatchEvent(anEvent);
        	  
    	      if (M11Debug.Invocations) M11Debug.exit(this);
        	}

            /**
    	     * This method creates an event saying that a device not be removed because it is not
                 * on the list of devices that we currently manage.
    	     */

        	public void dispatchNoAgentToRemove (String anAgentName) {
        	  if (M11Debug.Invocations) M11Debug.enter(this);

              if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,anAgentName,"Dispatching Agent Not On List");
        	  
        	  Event anEvent = new Event(ServerRemoval.kOid);
	  
              VariableBinding aBinding;
              
              try {
                  // A name that cannot be resolved falls back to a plain String binding. The
                  // address value may therefore be an InetAddress or a String.
                  aBinding = new VariableBinding(ServerAddress.kOid,java.net.InetAddress.getByName(anAgentName));
                  anEvent.addVariableBinding(aBinding);
              }

              catch (Exception e) {
                  aBinding = new VariableBinding(ServerAddress.kOid,anAgentName);
                  anEvent.addVariableBinding(aBinding);
              }
           
    	      // Code 3 is the not-on-list result for ServerRemoval. Code 1 is the successful
    	      // removal.
    	      anEvent.addVariableBinding(new VariableBinding(ServerRemoval.kOid,new Integer(3)));
    	    

        	  dispatchEvent(anEvent);
        	  
    	      if (M11Debug.Invocations) M11Debug.exit(this);
        	}

    
    
    
    
    
    // Member Variables
    private Vector               theEventsToDispatch          = new Vector();
    private Thread               theACMEventDispatchThread;
    private boolean              theQuitFlag                  = false;
    private IEventConsumer       theEventBus;

    /**
     * Runs on the dispatch thread. It takes one event per pass, oldest first, and delivers it
     * outside the lock so that a slow consumer does not block dispatchEvent callers.
     */
    class ACMEventDispatchThreadAdapter implements Runnable {
    	public void run () {
    		if (M11Debug.Invocations) M11Debug.enter(this);
    		
    		 if (M11Debug.IO) M11Debug.logThreadStart(this,"ACM Event Dispatch Thread"); 

    		while (theQuitFlag == false) {
    		    try {
    		        Event anEvent = null;
                    
                    synchronized (theEventsToDispatch) {
                        // The wait is guarded by an if, not a loop. The isEmpty check after it
                        // covers a wakeup that leaves nothing to take.
                        if (theEventsToDispatch.isEmpty()) {
                            theEventsToDispatch.wait();
                        }
                        
                        if (!theEventsToDispatch.isEmpty()) {
                            anEvent = (Event) theEventsToDispatch.remove(0);
                        }                                                
                    }

                    // theEventBus is read with no lock. If no bus is set, the event is dropped,
                    // not put back.
                    if ((theEventBus != null) && (anEvent != null)) {
                        theEventBus.update(anEvent);
                    }
    		    }
    		    
                catch (InterruptedException anException) {
                	/* This is normal operation */
                }
    		}		
    		
    		if (M11Debug.Invocations) M11Debug.exit(this);
    	}		
	}
}
