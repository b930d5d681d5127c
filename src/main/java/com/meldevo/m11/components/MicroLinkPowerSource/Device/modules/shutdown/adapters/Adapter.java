/*
 * Base class for the shutdown adapters. It keeps the slave link, permanent storage and component
 * id handed in by the owning module, and gives subclasses three helpers. writeAndRetry sends one
 * value to the device with a single retry and maps failures onto this layer's exceptions. readData
 * and writeData access the component's entries in permanent storage, and they swallow storage
 * errors, logging them only in development builds.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;

public abstract class Adapter implements IAdapter
{
    protected IMicroLinkSlave theMicroLinkSlave;
    protected IPermanentStorage thePermanentStorage;
    protected ComponentID theComponentID;

    public Adapter(IMicroLinkSlave theMicroLinkSlave, 
            IPermanentStorage thePermanentStorage, 
            ComponentID theComponentID)
    {
        this.theMicroLinkSlave = theMicroLinkSlave;
        this.thePermanentStorage = thePermanentStorage;
        this.theComponentID = theComponentID;
    }
    
    /**
     * Makes a second attempt after any failure. If that also fails, write, timeout and
     * communication errors are rethrown, and any other exception is reported as a communication error.
     */
    protected void writeAndRetry( final String oid, final Object value ) throws MicroLinkWriteException, TimeoutException, CommunicationException 
    {
    	// The first failure is dropped without logging and the second attempt follows at once,
    	// with no delay, so only the second exception decides what is thrown.
    	try 
    	{
    		theMicroLinkSlave.setData( oid, value );
    	}
    	catch ( final Exception e ) 
    	{
    		try 
    		{
    			theMicroLinkSlave.setData( oid, value );
    		}
    		catch ( final Exception ex ) 
    		{
    			// Write errors keep the device's return code, and timeouts keep only the message,
    			// not the original exception as cause.
    			if ( ex instanceof com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException ) 
    			{
    				throw new MicroLinkWriteException( ((com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException)ex).getReturnCode() );                
    			}
    			else if ( ex instanceof TimeoutException ) 
    			{
    				throw new TimeoutException( ex.getMessage() );
    			} 
    			else if ( ex instanceof com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException ) 
    			{
    				throw new CommunicationException( ex );
    			}
    			else
    			{
    				throw new CommunicationException( ex );
    			}
    		}
    	}
    }  
    
    /**
     * Returns null when the entry is missing or cannot be read, so callers must expect null;
     * getSourceBit, for example, falls back to no source bit.
     */
    protected Object readData( final String oid ) 
    {
	    Object value = null;
	    try 
	    {
		    value = thePermanentStorage.readData( theComponentID, oid );
	    }
	    catch( final StorageEntryException e ) 
	    {
    		if ( M11Debug.Development ) 
    		{
				M11Debug.log( "Could not read data from the permanent storage: " + e );
			}
	    }
	    return value;
    }
    
    /**
     * A null oid is skipped without a write or a log, and storage failures never reach the caller.
     */
    protected void writeData( final String oid, final Object value ) 
    {
	    try 
	    {
    		if ( oid != null ) 
    		{
    			thePermanentStorage.writeData( theComponentID, oid, value );
    		}
	    }
	    catch( final StorageEntryException e ) 
	    {
    		if ( M11Debug.Development )
    		{
				M11Debug.log( "Could not write to the permanent storage: " + e );
			}
	    }
    }
}
