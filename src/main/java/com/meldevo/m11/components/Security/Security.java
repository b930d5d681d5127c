/*
 * Security component that answers interface lookups with itself for the component and M11
 * component IDs, and hands out a ServerSecurityProvider for the data source and event producer
 * IDs. The provider is built in init from permanent storage, so init must run before stop, which
 * calls it, and before those lookups can return a non-null provider. The start and suspend/resume
 * hooks do no work.
 */
package com.meldevo.m11.components.Security;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class Security implements IM11Component, IComponent
{
	//
	//	Constants
	//
	
	private static final String kComponentName     = "Security";
	/**
	 * Public so other code can identify this component by the ID built from its name.
	 */
	public	static final ComponentID kComponentID  = new ComponentID( kComponentName );
	private static final String kComponentVersion  = "1.0.0"	; 


	//
	//	Member
	//
	
    private ServerSecurityProvider theServerSecurityProvider = null;	
	/**
	 * Starts false; stop sets it so that the provider is stopped only once, even if both stop
	 * overloads are called.
	 */
	private boolean theQuitFlag ;										

	//
	//	IComponent and IM11Component Interfaces
	//

	//--------------Requried IComponent Interfaces-------------------------
	
	/*
	 * @SEE IComponent#getInterface(ObjectId)
	 */
	public Object getInterface(final ObjectId riid) throws InvalidObjectIdException
	{
		// Remains null for the DataSource or EventProducer IDs only if init has not yet created
		// the provider.
		Object returnVal = null;
		
		if( riid.equals( M11Component.kOid ))
		{
			returnVal = this;
		}
		else if(  riid.equals( Component.kOid ))
		{
			returnVal = this;
		}
        else if (riid.equals(DataSource.kOid))
        {
            // DataSource and EventProducer both resolve to the same provider instance.
            returnVal = theServerSecurityProvider;
        }
		else if (riid.equals( EventProducer.kOid))
		{
			returnVal = theServerSecurityProvider;
		}
        else
        {		
            // Unknown IDs are logged and then rejected with an exception, never answered with
            // null.
            DEBUG.Log(kComponentName,
        	    "getInterface: bad interfac ID (anInterfaceID)",
           		new ParameterDebugModel(riid));
            throw new InvalidObjectIdException(  "Interface Not Supported" );	
        }
		
		return returnVal;
	}

	/*
	 * @SEE IComponent#getComponentName()
	 */
	public String getComponentName()
	{
		return kComponentName;
	}

	/*
	 * @SEE IComponent#getComponentID()
	 */
	public ComponentID getComponentID()
	{
		return kComponentID;
	}

	/*
	 * @SEE IComponent#getComponentVersion()
	 */
	public String getComponentVersion()
	{
		return kComponentVersion;
	}
	
	
	
	//--------------Requried IM11Component Interfaces-------------------------

	/*
	 * @SEE IM11Component#getInstanceOf(ObjectId)
	 */
	public Object getInstanceOf(final ObjectId riid)throws InvalidObjectIdException
	{
		Object returnVal = null;

		// Only the two component IDs are accepted here; the DataSource and EventProducer IDs that
		// getInterface accepts throw in this method.
		if ( riid.equals(  M11Component.kOid ) )
		{
			returnVal =  this;
		}
		else if ( riid.equals(  Component.kOid ) )
		{
			returnVal = this ;
		}
		else
		{
            DEBUG.Log(kComponentName,
        	    "Invalid Instance",
           		new ParameterDebugModel(riid));
            throw new InvalidObjectIdException();
		}
	
		return returnVal;
	}

	/*
	 * @SEE IM11Component#init(IPermanentStorage)
	 */
    public void init(final IPermanentStorage aStorage) throws ComponentFailureException
    {
    	// A second call replaces the provider with a new one built from the given storage.
    	theServerSecurityProvider = new ServerSecurityProvider(aStorage);
    }

	/*
	 * @SEE IM11Component#start()
	 */
	public void start() throws ComponentFailureException
	{
		//Do nothing
	}

	/*
	 * @SEE IM11Component#start(ITemporaryStorage)
	 */
	public void start(final ITemporaryStorage aStorage) throws ComponentFailureException
	{
		// The temporary storage is ignored.
		this.start();	 
	}

	/*
	 * @SEE IM11Component#stop()
	 */
	public void stop()
	{
		// Repeated stop calls after the first do nothing.
		if(!theQuitFlag)
		{
			theQuitFlag = true;
				
			theServerSecurityProvider.stop() ;
		}
	}

	/*
	 * @SEE IM11Component#stop(ITemporaryStorage)
	 */
	public void stop(final ITemporaryStorage aStorage)
	{
		// The temporary storage is ignored.
		stop();	
	}

	public void suspend()
	{
	}
	public void resume()
	{
	}

	
}
