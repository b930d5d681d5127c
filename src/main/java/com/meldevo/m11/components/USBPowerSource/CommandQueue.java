/*
 * Runs ICommands one at a time on a single daemon thread, handing each to the
 * IIndependentPowerSource with a 50 ms pause between them. Callers on other threads enqueue with
 * append, and stop ends the worker and puts in an empty queue for the next start.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.USBPowerSource.Interfaces.ICommand;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.util.ApcQueue;

public class CommandQueue implements Runnable 
{
	private ApcQueue theQueue = new ApcQueue( );
	private boolean theContinueFlag = true;
	private IIndependentPowerSource theIndependentPowerSource;
	private volatile Thread thisThread;
	
	public CommandQueue(IIndependentPowerSource anIndependentPowerSource) 
	{
		theIndependentPowerSource = anIndependentPowerSource;
	}
	
	public void append( ICommand theCommand ) 
	{
		if( null != theQueue ) 
		{
			// commands issued from the queue thread itself run immediately
			if( thisThread == Thread.currentThread( ) )
				theIndependentPowerSource.executeCommand( theCommand );
			else
				theQueue.append( theCommand );
		}
	}
	
	public void start( ) 
	{
		if( null == thisThread ) 
		{
	    	theContinueFlag = true;
	    	thisThread = new Thread( this );
	    	thisThread.setDaemon( true );
	    	thisThread.start( );
		}
  	}
	
	public void stop( ) 
	{
    	theContinueFlag = false;
    	if( null != thisThread ) 
    	{
    		thisThread.interrupt( );
			theQueue = new ApcQueue( );
			thisThread = null;
    	}
  	}
	
	public void suspend( ) 
	{
  	}
  	
	public void resume( ) 
	{
  	}
	
	public void run( ) 
	{
		// The worker keeps the queue it started with, so after stop swaps in a new ApcQueue the
		// old one is abandoned and a later worker reads the new one.
		ApcQueue aQueue = theQueue;
    	// stop clears thisThread, so a worker that no longer matches exits even if it missed the
    	// interrupt.
    	while( theContinueFlag && thisThread == Thread.currentThread( ) ) 
    	{
    		try 
    		{

				theIndependentPowerSource.executeCommand(
					(ICommand)aQueue.get( ) );
				Thread.sleep( 50 );
				
    		} catch( InterruptedException e ) 
    		{
				break;
    		}
    	}
	}
}
