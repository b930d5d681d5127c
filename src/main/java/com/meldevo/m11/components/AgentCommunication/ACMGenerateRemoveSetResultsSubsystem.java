/*
 * Tracks pending multi-agent remove operations and fills in each one's SetResult once all its
 * agents have reported. registerRequest keeps the caller's Vector of agent names, and the notify
 * methods shrink it in place while holding the lock on theInProcessRequests; unlike the add
 * subsystem, the result is set with no pause. A request ends as successful only if none of its
 * names arrived through notifyFailedRemove.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

import java.util.Iterator;
import java.util.Vector;

public class ACMGenerateRemoveSetResultsSubsystem {
    public void registerRequest(Vector theAgentList, SetResult theResultToFillIn) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        RemoveRequest aRemoveRequest = new RemoveRequest();
        aRemoveRequest.theAgentList        = theAgentList;
        aRemoveRequest.theResultToFillIn   = theResultToFillIn;
    
        synchronized (theInProcessRequests) {            
            theInProcessRequests.add(aRemoveRequest);
        }
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public void notifySuccessfulRemove(String theAgentName) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        synchronized (theInProcessRequests) {
            Iterator anIteration = theInProcessRequests.iterator();
            RemoveRequest aRemoveRequest = null;
            
            while (anIteration.hasNext()) {
                aRemoveRequest = (RemoveRequest) anIteration.next();
                
                // One name can finish several requests at once, since every pending request
                // containing it is updated; removal takes out only the first equal entry.
                if (aRemoveRequest.theAgentList.contains(theAgentName)) {
                    aRemoveRequest.theAgentList.remove(theAgentName);
                }
            
                // Tested for each request visited, so one registered with an empty list is
                // completed, as successful, by the next notification about any agent.
                if (aRemoveRequest.theAgentList.isEmpty()) {
                    aRemoveRequest.theResultToFillIn.setSuccessful(aRemoveRequest.isSuccessful);
                    anIteration.remove();
                }                
            }
        }
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    
    public void notifyFailedRemove(String theAgentName) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        synchronized (theInProcessRequests) {
            Iterator anIteration = theInProcessRequests.iterator();
            RemoveRequest aRemoveRequest = null;
            
            while (anIteration.hasNext()) {
                aRemoveRequest = (RemoveRequest) anIteration.next();
            
                if (aRemoveRequest.theAgentList.contains(theAgentName)) {
                    aRemoveRequest.theAgentList.remove(theAgentName);
                    
                    // The flag never goes back to true: with list [a, b], a failing and then b
                    // succeeding sets the result to false when b is removed.
                    aRemoveRequest.isSuccessful = false;
                }
            
                if (aRemoveRequest.theAgentList.isEmpty()) {
                    aRemoveRequest.theResultToFillIn.setSuccessful(aRemoveRequest.isSuccessful);
                    anIteration.remove();
                }                
            }
        }
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    
    Vector theInProcessRequests = new Vector();
    
    /**
     * Holds one pending remove: the shared agent-name list, the result to complete, and the
     * accumulated success flag, which starts true.
     */
    private class RemoveRequest implements IACMRequest {
        public Vector    theAgentList;
		public SetResult theResultToFillIn; 
		public boolean isSuccessful = true;
    }    
}
