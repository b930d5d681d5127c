/*
 * Exposes the agent communication manager through the generic get/set data source interface by
 * mapping object ids onto manager requests. Each get or set creates a fresh GetResult or SetResult
 * and passes it to the matching AgentCommunicationManager call. It then returns that same object,
 * so the caller holds what the manager was given. Null ids always raise InvalidObjectIdException,
 * and data of the wrong type raises InvalidValueException.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.Config.AddManagedServer;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.Consolidator.Servers.Config.RemoveManagedServer;
import com.meldevo.m11.ds.Consolidator.Servers.Group;
import com.meldevo.m11.ds.Consolidator.Servers.NetworkCommStatus;
import com.meldevo.m11.ds.Consolidator.Servers.NodeLimit;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.util.Enumeration;
import java.util.Vector;

public class ACMDataSource implements IDataSource
{
    /**
     * Holds the two Group oids added in the constructor; getSupportedOids returns an enumeration
     * over this Vector.
     */
    private Vector theSupportedOids;

    public ACMDataSource()
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        theSupportedOids = new Vector();
        theSupportedOids.add( Group.kOid );
        theSupportedOids.add( com.meldevo.m11.ds.Consolidator.Servers.Config.Group.kOid );

        if( M11Debug.Invocations )
            M11Debug.exit( this );
    }

    public Enumeration getSupportedOids()
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        Enumeration theEnum = null;

        if( theSupportedOids != null )
            theEnum = theSupportedOids.elements();

        if( M11Debug.Invocations )
            M11Debug.exit( this );
        
        return theEnum;
    }

    // IDataSource methods

    public GetResult get( ObjectId anId ) throws InvalidObjectIdException, CommunicationException
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        GetResult aGetResult= new GetResult();

        // Logging happens before the id is checked, so rejected and null ids also appear in the
        // get log.
        if( M11Debug.M11 )
            M11Debug.logGet(this, anId, aGetResult);
        
        if( anId == null )
            throw new InvalidObjectIdException();

        // Only the managed server list and node limit ids can be answered without extra data; any
        // other id is rejected.
        if( anId.equals( ManagerServerList.kOid ))
            AgentCommunicationManager.ACM().requestAgentList( aGetResult );
        else if( anId.equals( NodeLimit.kOid ))
            AgentCommunicationManager.ACM().requestNodeLimit( aGetResult );
        else
            throw new InvalidObjectIdException();

        if( M11Debug.Invocations )
            M11Debug.exit( this );

        return aGetResult;
    }

    /**
     * The indexed form accepts no id at all: after the debug trace it always throws
     * InvalidObjectIdException.
     */
    public GetResult get( ObjectId anId, int i ) throws InvalidObjectIdException, CommunicationException
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        if( M11Debug.Invocations )
            M11Debug.exit( this );

        throw new InvalidObjectIdException();
    }

    public GetResult get( ObjectId anId, Object data ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        GetResult aGetResult = new GetResult();

        if( M11Debug.M11 )
            M11Debug.logGet(this, anId, data, aGetResult);
        
        if( anId == null )
            throw new InvalidObjectIdException();

        // Network status is requested per agent, so the data must be the agent name as a String;
        // anything else, including null, fails the instanceof test.
        if( anId.equals( NetworkCommStatus.kOid ))
        {
            if( ( data instanceof String ) == false )
                throw new InvalidValueException();

            String agentName = (String) data;

            AgentCommunicationManager.ACM().requestNetworkCommStatus( agentName, aGetResult );
        }
        else
        {
            // Every other id is treated as a request to forward to an agent. The id itself is not
            // checked here, only that the data is an AgentRequest, which is then queued with the
            // result object.
            if( ( data instanceof AgentRequest ) == false )
                throw new InvalidValueException();

            AgentRequest agentRequest = (AgentRequest) data;

            AgentCommunicationManager.ACM().queueAgentGetRequest( agentRequest, aGetResult );
        }

        if( M11Debug.Invocations )
            M11Debug.exit( this );

        return aGetResult;
    }

    public SetResult set( ObjectId anId, Object data ) throws InvalidObjectIdException, InvalidValueException
    {
        if( M11Debug.Invocations )
            M11Debug.enter( this );

        SetResult aSetResult = new SetResult();
        
        if( M11Debug.M11 )
            M11Debug.logSet(this, anId, data, aSetResult);
        
        if( anId == null )
            throw new InvalidObjectIdException();

        // Null data is rejected for every id before any branch runs, which keeps the data.toString
        // calls below from seeing null.
        if( data == null )
            throw new InvalidValueException();

        if( anId.equals( AddManagedServer.kOid ))
        {
            // Add and remove accept any non-null object and pass its toString form to the manager.
            AgentCommunicationManager.ACM().queueAddAgents( data.toString(), aSetResult );
        }
        else if( anId.equals( RemoveManagedServer.kOid ))
        {
            AgentCommunicationManager.ACM().queueRemoveAgents( data.toString(), aSetResult );
        }
        else
        {
            // Unrecognised ids fall through to an agent set request, with the same AgentRequest
            // type check that get uses.
            if( ( data instanceof AgentRequest ) == false )
                throw new InvalidValueException();

            AgentRequest agentRequest = (AgentRequest) data;

            AgentCommunicationManager.ACM().queueAgentSetRequest( agentRequest, aSetResult );
        }

        if( M11Debug.Invocations )
            M11Debug.exit( this );

        return aSetResult;
    }
}
