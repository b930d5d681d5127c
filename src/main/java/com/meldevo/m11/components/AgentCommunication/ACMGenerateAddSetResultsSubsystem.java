/*
 * Tracks pending multi-agent add operations and completes each one's SetResult once every agent in
 * it has reported. registerRequest keeps the caller's own Vector of agent names, not a copy, and
 * the two notify methods remove names from it while holding the lock on theInProcessRequests. A
 * single notification updates every pending request that lists the name. A request ends as
 * successful only if none of its names arrived through notifyFailedAdd.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

import java.util.Iterator;
import java.util.Vector;

public class ACMGenerateAddSetResultsSubsystem {
    public void registerRequest (Vector theAgentList, SetResult theResultToFillIn) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        AddRequest anAddRequest = new AddRequest();
        anAddRequest.theAgentList        = theAgentList;
        anAddRequest.theResultToFillIn   = theResultToFillIn;
    
        synchronized (theInProcessRequests) {            
            theInProcessRequests.add(anAddRequest);
        }
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    public void notifySuccessfulAdd (String theAgentName) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        synchronized (theInProcessRequests) {
            Iterator anIteration = theInProcessRequests.iterator();
            AddRequest anAddRequest = null;
            
            while (anIteration.hasNext()) {
                anAddRequest = (AddRequest) anIteration.next();
                
                // Vector.contains and remove match by equals and take out only the first equal
                // entry, so a name listed twice needs two notifications before the request can
                // complete.
                if (anAddRequest.theAgentList.contains(theAgentName)) {
                    anAddRequest.theAgentList.remove(theAgentName);
                }
            
                // This check runs for every request visited, not only matching ones, so a request
                // registered with an empty list completes with true on the next notification for
                // any agent.
                if (anAddRequest.theAgentList.isEmpty()) {
                    // Pauses 50 ms while still holding the lock, before the result is set; an
                    // interrupt during the pause is ignored.
                    try { Thread.sleep(50); } catch (InterruptedException e) { }
                    anAddRequest.theResultToFillIn.setSuccessful(anAddRequest.isSuccessful);
                    anIteration.remove();
                }                
            }
        }
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    public void notifyFailedAdd (String theAgentName) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        synchronized (theInProcessRequests) {
            Iterator anIteration = theInProcessRequests.iterator();
            AddRequest anAddRequest = null;
            
            while (anIteration.hasNext()) {
                anAddRequest = (AddRequest) anIteration.next();
            
                if (anAddRequest.theAgentList.contains(theAgentName)) {
                    anAddRequest.theAgentList.remove(theAgentName);
                    // One failure marks the whole request failed: with list [a, b], a failing and
                    // then b succeeding completes it with false.
                    anAddRequest.isSuccessful = false;
                }
            
                if (anAddRequest.theAgentList.isEmpty()) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { }
                    anAddRequest.theResultToFillIn.setSuccessful(anAddRequest.isSuccessful);
                    anIteration.remove();
                }                
            }
        }
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    
        
    Vector theInProcessRequests = new Vector();
    
    private class AddRequest implements IACMRequest {
        public Vector    theAgentList;
		public SetResult theResultToFillIn; 
		
		public boolean isSuccessful = true;
    }    
}
