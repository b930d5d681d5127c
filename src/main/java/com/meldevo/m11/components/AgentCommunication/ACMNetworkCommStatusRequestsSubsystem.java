/*
 * Answers network-communication status queries for single agents. queueRequest wraps the agent
 * name and GetResult into a request kept by the base subsystem, and sendStatus takes the next
 * request back out, reads that agent's state from the connection state manager, and writes the
 * answer into the GetResult.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

public class ACMNetworkCommStatusRequestsSubsystem extends BaseACMSubsystem {
    public void queueRequest(String theAgent, GetResult theResultToFillIn) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        StatusRequest aLoadRequest = new StatusRequest();
        
        aLoadRequest.theAgent   = theAgent;
        aLoadRequest.theResultToFillIn   = theResultToFillIn;
        
        queueRequest(aLoadRequest);
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public void sendStatus () {
        if (M11Debug.Invocations) M11Debug.enter(this);
        
        // The cast relies on only StatusRequest objects being queued on this subsystem, as
        // queueRequest above does.
        StatusRequest aStatusRequest  = (StatusRequest) dequeueRequest();
        
        String statusResult = "";
        
        // The result is the name, a bar, then true or false; for agent "hostA" in state kReady the
        // value is "hostA|true", and in any other state "hostA|false".
        String agentName = aStatusRequest.theAgent + "|";
        
        ConnectionStateManager stateManager = AgentCommunicationManager.ACM().getConnectionManager().getStateManager();
        
        if ((stateManager.getState(aStatusRequest.theAgent) == ConnectionStateManager.kReady)
            || (stateManager.getState(aStatusRequest.theAgent) == ConnectionStateManager.kReady)
            || (stateManager.getState(aStatusRequest.theAgent) == ConnectionStateManager.kReady)) {
            
            statusResult = agentName + "true";
        }
        else {
            statusResult = agentName + "false";
        }
        
        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,statusResult,"returning network comm status result");
        
        aStatusRequest.theResultToFillIn.setValue(statusResult);
        
        if (M11Debug.Invocations) M11Debug.exit(this);
    }
    
    private class StatusRequest implements IACMRequest {
        public String    theAgent;
        public GetResult theResultToFillIn; 
    }    
}
