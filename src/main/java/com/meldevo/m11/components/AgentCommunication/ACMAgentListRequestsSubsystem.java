/*
 * Answers requests for the list of managed agents. queueRequest stores the caller's GetResult in a
 * request on the inherited queue. Each sendAgentList call takes one request back and fills that
 * result with the agent names joined by commas. The names are read from the connection state
 * manager when the request is served, not when it was queued.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

import java.util.Iterator;

/*************************************************************************************************
 ** This handles the agent list request subsystem for the agent communication manager
 **
 *************************************************************************************************/

public class ACMAgentListRequestsSubsystem extends BaseACMSubsystem
{

    /*********************************************************************************************
     ** Default constructor, no externally visible work
     *********************************************************************************************/

    public ACMAgentListRequestsSubsystem ()
    {
        super();
    }


    /********************************************************************************************
     ** Adds an agent list request to the queue
     ********************************************************************************************/

    public void queueRequest (GetResult theResultToFillIn)
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        AgentListRequest tempRequest = new AgentListRequest();
        tempRequest.theResultToFillIn = theResultToFillIn;

        queueRequest(tempRequest);

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    /********************************************************************************************
     ** Processes an agent list request from the queue
     ********************************************************************************************/

    public void sendAgentList ()
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        // The cast to AgentListRequest means only requests queued by queueRequest here may sit in
        // this queue; call once per queued request.
        AgentListRequest tempRequest = (AgentListRequest) dequeueRequest();

        Iterator tempIterator = AgentCommunicationManager.ACM().getConnectionManager().
                getStateManager().getManagedAgents().iterator();

        // isFirst puts a comma before every name but the first, so no separator leads or trails;
        // names a, b and c give "a,b,c", and no managed agents give an empty value.
        boolean isFirst = true;
        StringBuffer tempBuffer = new StringBuffer();

        while (tempIterator.hasNext())
        {
            String tempString = (String) tempIterator.next();

            if (isFirst != true)
            {
                tempBuffer.append(",");
            }

            tempBuffer.append(tempString);
            isFirst = false;
        }

        if(M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO, tempBuffer, "Filled agent list into setResult");
        // The answer is delivered through the GetResult the caller passed in; nothing is returned.
        tempRequest.theResultToFillIn.setValue(tempBuffer.toString());

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    private class AgentListRequest implements IACMRequest
    {
        public GetResult theResultToFillIn;
    }

}
