/*
 * Reacts to the shutdown-starting event by deciding whether and when the power source should turn
 * off. It reads the turn-off flag from the component, then queries the adapter's data source for
 * the pending turn-off state, the total shutdown delay and the remaining turn-off time, polling
 * each request briefly before falling back to defaults. The total delay is rounded up to whole
 * minutes. If a turn-off is already pending with too little time left, that value is written as
 * the shutdown delay; if none is pending, it is written as the turn-off time. Either write happens
 * only when this host appears in the data source's device list.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.powersource.dependentDevices.ListOfDevices;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceShutdownDelay;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffTime;
import com.meldevo.m11.ds.services.shutdownGroup.TotalShutdownDelay;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

public class ShutdownEventHandler implements IEventHandler {
    /**
     * Fallback total shutdown delay, in seconds, used whenever that delay cannot be read.
     */
    private static final int kDefaultShutdownTime = 60;
    /**
     * Used when there is no component or no flag, so by default the power source is turned off.
     */
    private static final boolean kDefaultTurnOffPowerSourceFlag = true;
    /**
     * Milliseconds slept between readiness checks; with kRequestRetryCount at 3, each read waits
     * at most about three seconds before being treated as not ready.
     */
    private static final int kRequestTimeout = 1000;
    private static final int kRequestRetryCount = 3;
    
    private ObjectId theTriggerObjectId;    
    private PowerSourceComponent thePowerSourceComponent;
    private DataConsumerAdapter theDataConsumerAdapter;
    /**
     * Address of this host, captured once; if the lookup failed it stays null and
     * isServerRegistered can then only return true through its exception path.
     */
    private java.net.InetAddress theLocalServerAddress;
    
    
    ShutdownEventHandler( PowerSourceComponent aPowerSourceComponent, DataConsumerAdapter aDataConsumerAdapter ) {
        thePowerSourceComponent = aPowerSourceComponent;
        theDataConsumerAdapter = aDataConsumerAdapter;
        // Binds the handler to the shutdown-starting event id, which getTriggerObjectId returns.
        theTriggerObjectId = ShutdownStarting.kOid;
        try {
            theLocalServerAddress = java.net.InetAddress.getLocalHost();
        } catch (Exception e) {
            theLocalServerAddress = null;
        }
    }


    /**
     * All work runs synchronously on the calling thread, which can block for several seconds while
     * the reads below are polled.
     */
    public void execute() {
        DEBUG.Trace("Shutdown starting event received");
        processShutdownStartingEvent();
    }
    

    private void processShutdownStartingEvent() {
        DEBUG.Trace("Entering ShutdownEventhandler.processShutdownStartingEvent");
        
        // Both flags are read before branching, so the pending query is made even when the power
        // source will be left on.
        boolean turn_off_ups = isPowerSourceTurnedOffOnShutdown();
        boolean turn_off_pending = isTurnOffPending();
       
        if( turn_off_ups) {
            DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent turn off power source");
           
            // collect the time data needed to make the shutdown decision
            Integer total_shutdown_delay = getTotalShutdownTime();
            // May be null; a null remaining time is treated below as too little time.
            Integer remaining_seconds_to_turn_off_ups = getRemainingTurnOffDelayTime();
            
             // convert the TotalShutdownDelay from seconds to minutes 
            Integer required_ups_delay = new Integer(((total_shutdown_delay.intValue() -1)/60) + 1);
            
            // The minute value above is the total delay rounded up: 60 s gives (59/60)+1 = 1, 61 s
            // gives (60/60)+1 = 2, and 0 s gives 1 because -1/60 truncates to 0.
            if( turn_off_pending) {
                DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent power source already turning off");
                // power source already in shutdown when event arrived
                // make sure that we still have enough time to shutdown the client            
                if(  (remaining_seconds_to_turn_off_ups == null) ||
                     (required_ups_delay.intValue() > remaining_seconds_to_turn_off_ups.intValue()) ) {
                    // we anticipate that it might not be possible to shutdown the client gracefully in time
                    // increase the ups delay if a m11dsserver is configured, otherwise nothing we can do besides
                    // screw the client
                    boolean server_is_registered = isServerRegistered();                
                    if( server_is_registered ) {
                        // push back ups shutdown
                        DEBUG.Trace("Increasing the adapter's shutdown delay to " + required_ups_delay);
                        try {  
                            IDataSource dds = theDataConsumerAdapter.getDataSource();
                            if( dds != null ) {
                                // Writes the minute count as a string to the shutdown delay
                                // object; failures are only logged, so event handling completes
                                // either way.
                                dds.set(PowerSourceShutdownDelay.kOid, required_ups_delay.toString());
                            } else {
                                DEBUG.Log("Could not set RequiredShutdownDelay");
                            }                
                        } catch (Exception ex) { 
                            DEBUG.Log("Could not set RequiredShutdownDelay");
                        }
                    } else {
                        // no registered server, nothing we can do about it, just let it die
                    }                
                } else {
                    // there is enough time left in the ups shutdown delay do nothing
                    // i.e. remaining_seconds_to_turn_off_ups >= required_ups_delay
                }                
            } else {  
                DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent turning off power source");
                // power source is still alive set the shutdown time
                boolean server_is_registered = isServerRegistered();                
                if( server_is_registered ) {
                     // push back ups shutdown
                    DEBUG.Trace("Signalling the adapter to turn off in  " + required_ups_delay);
                    try {  
                        IDataSource dds = theDataConsumerAdapter.getDataSource();
                        if( dds != null ) {
                            // With no turn-off pending, the same minute value is written as the
                            // turn-off time instead of the shutdown delay.
                            dds.set(PowerSourceTurnOffTime.kOid, required_ups_delay.toString());
                        } else {
                            DEBUG.Log("Could not set shutdown adapter");
                        }                
                    } catch (Exception e) { 
                        DEBUG.Log("Could not set shutdown adapter");
                    }
                }  else {
                    // never mind, no server there, nothing we can do about it, just let it die
                }
            }
        } else {
            // no output control, nothing to do, leave the ups powered
        }
        
        DEBUG.Trace("Leaving ShutdownEventhandler.processShutdownStartingEvent");
    }
    
    
    /**
     * Scans the device list for an element equal to this host's address and returns false when
     * there is no data source, no local address or no match. Any exception, such as a null result,
     * a value that is not a Vector or an element that is not an InetAddress, is taken as
     * registered.
     */
    public boolean isServerRegistered() {
        boolean server_is_registered = false;
        try {
            IDataSource dds = theDataConsumerAdapter.getDataSource();
            if( dds != null ) {
                GetResult gr = dds.get(ListOfDevices.kOid);
                Object o = gr.getValue();
                Vector v = (Vector) o;
                Enumeration ne = v.elements();
                while( ne.hasMoreElements()) {
                    java.net.InetAddress aInetAddr = (java.net.InetAddress) ne.nextElement();
                    if( theLocalServerAddress != null) {
                        if( aInetAddr.equals(theLocalServerAddress)) {
                            server_is_registered = true;
                        } else {
                            // nope
                        }
                    } else {
                        // Didn't get the Address
                    }
                } 
            } 
                     
        } catch (Exception e) {
            server_is_registered = true;  // assume yes if we have an adapter
        }
        return server_is_registered;
    }
    
    
    /**
     * Falls back to 60 seconds when the request is not ready after the retries, when there is no
     * data source, when the result has an error, or when the object id or communication fails.
     */
    private Integer getTotalShutdownTime() {
        Integer timeout = null;
             
        try {  
            IDataSource dds = theDataConsumerAdapter.getDataSource();
            if( dds != null ) {
                GetResult gr = dds.get(TotalShutdownDelay.kOid);
                // Polls readiness up to three times, one second apart; an interrupt during the
                // sleep is ignored and the loop continues.
                for( int i=0; !gr.isReady() && i<kRequestRetryCount; i++) {
                    try {
                        Thread.sleep(kRequestTimeout);
                    } catch (InterruptedException k) {};
                }
                if( gr.isReady() && !gr.hasError()) {
                    timeout = (Integer)gr.getValue() ;
                } else {
                    timeout = new Integer(kDefaultShutdownTime);
                }
            } else {
                timeout = new Integer(kDefaultShutdownTime);
            }
            
        } catch (InvalidObjectIdException e) {
            timeout = new Integer(kDefaultShutdownTime);
        } catch (CommunicationException e) {
            timeout = new Integer(kDefaultShutdownTime);
        }
        return timeout;
    }
    

    /**
     * Returns null when there is no data source, the request is still not ready after the retries,
     * it has an error, or the object id or communication fails; the caller reads null as
     * insufficient time.
     */
    private Integer getRemainingTurnOffDelayTime() {
        Integer timeout = null;
                
        try {
           IDataSource dds = theDataConsumerAdapter.getDataSource();
            if( dds != null ) {
                GetResult gr = dds.get(PowerSourceTurnOffTime.kOid);
                for( int i=0; !gr.isReady() && i<kRequestRetryCount; i++) {
                    try {
                        Thread.sleep(kRequestTimeout);
                    } catch (InterruptedException k) {};
                }
                if( gr.isReady() && !gr.hasError()) {
                    timeout = (Integer) gr.getValue();
                } else {
                    timeout = null;
                }
            }
        } catch (InvalidObjectIdException e) {
            timeout = null;
        } catch (CommunicationException e) {
            timeout = null;
        }

        return timeout;
    }
    
    
    /**
     * A null component or null flag gives the default true; otherwise the component's flag
     * decides.
     */
    private boolean isPowerSourceTurnedOffOnShutdown() {
        boolean bReturn = kDefaultTurnOffPowerSourceFlag;
        if( thePowerSourceComponent != null) {
            Boolean b = thePowerSourceComponent.getTurnOffUpsFlag();
            if( b == null ) return kDefaultTurnOffPowerSourceFlag;
            if( b instanceof Boolean ) bReturn = ((Boolean)b).booleanValue();
        }
        
        return bReturn;
    }
    
    
    /**
     * Falls back to false when there is no data source, no ready result, an error, or an object id
     * or communication failure, so an unreadable state is handled as not yet turning off and leads
     * to the turn-off time being written.
     */
    private boolean isTurnOffPending() {
        Boolean result = Boolean.FALSE;
                
        try {
            IDataSource dds = theDataConsumerAdapter.getDataSource();
            if( dds != null ) {
                GetResult gr = dds.get(PowerSourceTurnOffPending.kOid);
                for( int i=0; !gr.isReady() && i<kRequestRetryCount; i++) {
                    try {
                        Thread.sleep(kRequestTimeout);
                    } catch (InterruptedException k) {};
                }
                if( gr.isReady() && !gr.hasError()) {
                    result = (Boolean)gr.getValue() ;
                } else {
                    result = Boolean.FALSE;
                }
            }
        } catch (InvalidObjectIdException e) {
            result = Boolean.FALSE;
        } catch (CommunicationException e) {
            result = Boolean.FALSE;
        }

        return result.booleanValue();
    }
    

    /**
     * Returns the id set in the constructor.
     */
    public ObjectId getTriggerObjectId() {
        return theTriggerObjectId; 
    }
    
    
}
