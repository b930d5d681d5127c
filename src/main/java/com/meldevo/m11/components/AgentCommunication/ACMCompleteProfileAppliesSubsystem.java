/*
 * Watches profile apply sets that have been started and finishes each agent's add once its
 * SetResult is done. registerRequest records the agent with its pending result in a shared list
 * and arms a timer. A service loop checks timeToCheck or getNextCheckTime and then calls
 * completeProfileApply, which handles every finished entry and leaves the rest for a later pass. A
 * successful apply makes the agent kReady, saves the managed agent list and reports the add, while
 * any other outcome removes the connection, kills it when present and reports a failed add.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

/**********************************************************************************************
 ** This subsystem handles completed profile apply requests--when the correct responses to apply
 ** profile requests are received, this subsystem calls the correct code to process them.
 **
 */
public class ACMCompleteProfileAppliesSubsystem
{
    /**
     * Requests whose SetResult has not yet been handled; every access shown here is synchronized
     * on the Vector itself.
     */
    Vector theInProcessRequests;

    /**
     * -1 while no request is waiting; otherwise the time in milliseconds after which timeToCheck
     * returns true.
     */
    private long theNextCheckTime;

    /**
     * Delay in milliseconds between polls of the pending results.
     */
    private static final long kProfileCheckInterval = 250;


    /***************************************************************************************
     ** Default constructor, no externally visible work or any consequence
     ***************************************************************************************/

    public ACMCompleteProfileAppliesSubsystem ()
    {
        theInProcessRequests = new Vector();
        theNextCheckTime = -1;
    }


    /***************************************************************************************
     ** Returns the next time to perform a profile apply check, or -1 if none is pending
     ***************************************************************************************/

    public long getNextCheckTime()
    {
        if(M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theNextCheckTime;
    }



    /*******************************************************************************************
     ** Returns true if it is time to check on the pending profile applies
     *******************************************************************************************/

    public boolean timeToCheck()
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        boolean isTimeToCheck = false;

        // With nothing pending the check is never due, however much time has passed.
        if (theNextCheckTime != -1)
            isTimeToCheck = System.currentTimeMillis() > theNextCheckTime;

        if(M11Debug.Invocations)
            M11Debug.exit(this);

        return isTimeToCheck;
    }


    /***************************************************************************************
     ** Takes a request for a profile to be applied and adds it to the
     ** theInProcessRequests list
     ***************************************************************************************/

    public void registerRequest (String theAgent, SetResult thePendingResult)
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        ProfileApplyRequest tempRequest = new ProfileApplyRequest();
        tempRequest.theAgent = theAgent;
        tempRequest.thePendingResult = thePendingResult;

        synchronized (theInProcessRequests)
        {
            theInProcessRequests.add(tempRequest);
        }

        // Only the first registration after an idle period sets the timer, so later registrations
        // do not push the check back; registering at t=1000 makes the check due after t=1250.
        if (theNextCheckTime == -1)
        {
            theNextCheckTime = System.currentTimeMillis() + kProfileCheckInterval;
        }

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    /***************************************************************************************
     ** Call this method from a service loop--it checks for completed profile applies
     ** and handles the ones that are done.
     ***************************************************************************************/

    public void completeProfileApply()
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        ACMEventProducer tempEventDispatcher = AgentCommunicationManager.ACM().getEventDispatcher();
        ConnectionStateManager tempStateManager = AgentCommunicationManager.ACM().getConnectionManager().getStateManager();

        // The lock is held for the whole pass, including event dispatch, so registerRequest blocks
        // until the pass finishes.
        synchronized (theInProcessRequests)
        {
            Iterator tempIterator = theInProcessRequests.iterator();

            while (tempIterator.hasNext())
            {
                 ProfileApplyRequest tempRequest = (ProfileApplyRequest) tempIterator.next();

                // Results still in progress are skipped and stay in the list for the next pass.
                if (tempRequest.thePendingResult.isDone())
                {
                    try
                    {
                        // The agent must still have a connection: if it was removed while the
                        // apply was pending, even a successful result takes the failure path.
                        if (tempRequest.thePendingResult.wasSuccessful()
                                && tempStateManager.getConnection(tempRequest.theAgent) != null)
                        {
                            tempStateManager.setState(tempRequest.theAgent, ConnectionStateManager.kReady);

                            AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                            // The managed agent list is saved only after the agent has reached
                            // kReady.
                            AgentCommunicationManager.ACM().getConnectionManager().saveManagedAgentList();

                            tempEventDispatcher.dispatchAgentAdded(tempConnection.getAgentAddress());
                            AgentCommunicationManager.ACM().notifySuccessfulAdd(tempRequest.theAgent);

                            if (M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, tempConnection,
                                        "Profile Successfully applied");
                        }
                        else
                        {
                            // The connection may be null here, so it is read before
                            // removeConnection and the failure event falls back to resolving the
                            // agent name into an address.
                            AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                            if (M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, tempConnection,
                                        "Could not Apply Profile");

                            tempStateManager.removeConnection(tempRequest.theAgent);

                            if (tempConnection != null)
                            {
                                tempEventDispatcher.dispatchProfileApplyFailed(tempConnection.getAgentAddress());
                                tempConnection.kill();
                            }
                            else
                            {
                                try
                                {
                                    // A lookup failure is only logged; the failed add is still
                                    // reported below.
                                    tempEventDispatcher.dispatchProfileApplyFailed(InetAddress.getByName(tempRequest.theAgent));
                                }
                                catch (Exception e)
                                {
                                    if(M11Debug.IO)
                                        M11Debug.log(M11Debug.kSeverityIO, e);
                                }
                            }
                            AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
                        }
                    }
                    catch (CommunicationException e)
                    {
                            // A CommunicationException from the completion checks is handled
                            // exactly like a failed apply.
                            AgentConnection tempConnection = tempStateManager.getConnection(tempRequest.theAgent);

                            if (M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment, tempConnection,
                                        "Could not Apply Profile");

                            tempStateManager.removeConnection(tempRequest.theAgent);

                            if (tempConnection != null)
                            {
                                tempEventDispatcher.dispatchProfileApplyFailed(tempConnection.getAgentAddress());
                                tempConnection.kill();
                            }
                            else
                            {
                                try
                                {
                                    tempEventDispatcher.dispatchProfileApplyFailed(InetAddress.getByName(tempRequest.theAgent));
                                }
                                catch (Exception e1)
                                {
                                    if(M11Debug.IO)
                                        M11Debug.log(M11Debug.kSeverityIO, e1);
                                }
                            }
                            AgentCommunicationManager.ACM().notifyFailedAdd(tempRequest.theAgent);
                    }

                    // Every finished request leaves the list here, through the iterator so the
                    // Vector can change during the walk; unfinished ones stay.
                    tempIterator.remove();
                }
            }

            // The timer is re-armed from the time of this pass, not from the previous due time,
            // and cleared to -1 when nothing is left.
            if (theInProcessRequests.isEmpty())
            {
                theNextCheckTime = -1;
            }
            else
            {
                theNextCheckTime = System.currentTimeMillis() + kProfileCheckInterval;
            }
        }

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }


    /**
     * Pairs an agent name with the SetResult of its apply; both fields are set once in
     * registerRequest.
     */
    private class ProfileApplyRequest implements IACMRequest
    {
        public String theAgent;
        public SetResult thePendingResult;
    }

}
