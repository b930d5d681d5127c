/*
 * Plugs the agent communication manager into the component framework. The framework calls init,
 * start and stop and asks for interfaces by object ID, and those calls are passed to a single
 * AgentCommunicationManager created in init. init must run before start or getInterface, since
 * until then the manager field is null. The variants taking temporary storage, plus suspend and
 * resume, log that they are unsupported; the start and stop variants then run the plain start and
 * stop.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class AgentCommunicationComponent implements IComponent, IM11Component
{	
	/**
	 * Created by init and used by start, stop and getInterface.
	 */
	private AgentCommunicationManager theAgentCommManager;

	static final String kComponentName = "AgentCommunication";
	static final ComponentID kComponentId = new ComponentID(kComponentName);
	static final String kComponentVersion = "1.0.0";
	
	public void init(IPermanentStorage storage) throws ComponentFailureException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		theAgentCommManager = new AgentCommunicationManager(storage, kComponentId);
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void start() throws ComponentFailureException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		theAgentCommManager.start();
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}	
	
	public void start(ITemporaryStorage storage) throws ComponentFailureException
	{
		if(M11Debug.Critical)
		{
			M11Debug.log("Unsupported M11 method called");
		}
		start();
	}

	public void stop()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		
		// Any exception from the manager, including a null manager before init, is logged and not
		// rethrown, so stop itself never throws it.
		try
		{
			theAgentCommManager.stop();
		} catch(Exception e)
		{
			if(M11Debug.Critical)
			{
				M11Debug.log(e);
			}
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	
	public void stop(ITemporaryStorage storage) 
	{
		if(M11Debug.Critical)
		{
			M11Debug.log("Unsupported M11 method called");
		}
		stop();
	}

	

	public void suspend() 
	{
		if(M11Debug.Critical)
		{
			M11Debug.log("Unsupported M11 method called");
		}
		
	}

	public void resume() 
	{
		if(M11Debug.Critical)
		{
			M11Debug.log("Unsupported M11 method called");
		}
		
	}

	public Object getInterface(ObjectId id) throws InvalidObjectIdException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		Object theObj = null;

		// A null ID is rejected with the same exception as an unknown one; each of the four
		// supported IDs maps to one of the manager's interface objects.
		if(id == null)
		{
			throw new InvalidObjectIdException();
		} else if(id.equals(DataSource.kOid))
		{
			theObj = theAgentCommManager.getIDataSource();
		} else if(id.equals(DataConsumer.kOid))
		{
			theObj = theAgentCommManager.getIDataConsumer();
		} else if(id.equals(EventProducer.kOid))
		{
			theObj = theAgentCommManager.getIEventProducer();
		} else if(id.equals(EventConsumer.kOid))
		{
			theObj = theAgentCommManager.getIEventConsumer();
		} else
		{
			throw new InvalidObjectIdException();
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);	
		}
		
		return theObj;
	}
	
	public Object getInstanceOf(ObjectId id)
	{
		Object theObj = null;
		
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// Only the M11Component ID yields this component and any other ID gives null; id must not
		// be null, because equals is called on it.
		if(id.equals(M11Component.kOid))
		{
			theObj = this;
		}
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		return theObj;
	}	
	
	public String getComponentName() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		return kComponentName;
	}

	public ComponentID getComponentID() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		return kComponentId;
	}

	public String getComponentVersion() 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
			M11Debug.exit(this);
		}
		
		return kComponentVersion;
	}
}
