package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.debug.M11Debug;

import java.util.Iterator;
import java.util.Vector;

/**
 ** This subsystem takes care of checking the linked agent heartbeats on intervals. It is not
 ** threaded.
 **
 */
public class ACMCheckPongsSubsystem
{
    /**
     * Zero means no check is scheduled yet; the first call to getNextCheckPongTime schedules one.
     */
    private long theNextCheckPongTime;

    private static final int kCheckPongInterval = 31000;   // 31 sec


    /******************************************************************************************
     ** Default constructor, no externally visible work or any consequence
     ******************************************************************************************/

    public ACMCheckPongsSubsystem ()
    {
        theNextCheckPongTime = 0;
    }


    /******************************************************************************************
     ** Returns the time of the next pong check, scheduling the first one if none is set yet
     ******************************************************************************************/

    public long getNextCheckPongTime ()
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        // Only the first unscheduled call sets the time; later calls return the same value until
        // checkPongs runs.
        if (theNextCheckPongTime == 0)
            theNextCheckPongTime = System.currentTimeMillis() + kCheckPongInterval;

        if(M11Debug.Invocations)
            M11Debug.exit(this);

        return theNextCheckPongTime;
    }


    /******************************************************************************************
     ** Returns true if it is time to perform the next pong check--otherwise returns false
     ******************************************************************************************/

    public boolean timeToCheckPongs ()
    {
        if(M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        // Before any check is scheduled the stored time is zero, so this returns true and a check
        // runs immediately.
        return System.currentTimeMillis() > theNextCheckPongTime;
    }


    /******************************************************************************************
     ** Perform pong checks on all connected agents and schedule the next check.
     ******************************************************************************************/

    public void checkPongs()
    {
        if(M11Debug.Invocations)
            M11Debug.enter(this);

        Vector tempAgents = AgentCommunicationManager.ACM().getConnectionManager().
                getStateManager().getConnectedConnections();

        Iterator tempIterator = tempAgents.iterator();

        while (tempIterator.hasNext())
        {
            AgentConnection tempConnection = (AgentConnection) tempIterator.next();

            // Null entries in the connected list are skipped rather than failing the whole pass.
            if (tempConnection != null)
                tempConnection.checkPong();
        }

        // The next check is counted from when this pass ends, so checks are at least 31 seconds
        // apart regardless of how long the pass took.
        theNextCheckPongTime = System.currentTimeMillis() + kCheckPongInterval;

        if(M11Debug.Invocations)
            M11Debug.exit(this);
    }

}
