package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.debug.M11Debug;

/**
 * This class is instantiated by code who wants to get it's
 * own private thread.  This is supplied instead of Thread to
 * give an easy way to stop/start communications
 */
public class PowerSourceThread extends Thread
{
	private IPowerSourceThreadable		theThreadable;
	private long						theUpdateDelay;

	/**
	 * The user must pass in the reference to a class that can
	 * be stored in theThreadable.  theName will give the
	 * thread a name and pUpdateDelay is the time delay between iterations
	 */
	public PowerSourceThread(IPowerSourceThreadable pThreadable, long pUpdateDelay, String theName)
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}
		
		theThreadable = pThreadable;
		theUpdateDelay = pUpdateDelay;
		setName(theName);
		
		if(M11Debug.Invocations){M11Debug.exit(this);}
	}



	/**
	 * this method will call threadEntry() from theThreadable.
	 * This will run on a timer.  If it is externally interrupted,
	 * threadEntry will not be run.
	 */
	public void run()
	{
		if(M11Debug.Invocations){M11Debug.enter(this);}

		// Runs threadEntry, then sleeps theUpdateDelay ms; an interrupt during the sleep, or a set
		// interrupt flag, ends the loop after the current threadEntry returns.
		while(!isInterrupted())
		{
			try
			{
				theThreadable.threadEntry();
				if(!isInterrupted())
				{
					sleep(theUpdateDelay);
				}
			}
			catch(InterruptedException ie)
			{
				//user stopped us so just quit.
				break;
			}
		}//end while
		
		//clean up any state
		theThreadable = null;

		if(M11Debug.Invocations){M11Debug.exit(this);}		
	}
	
	
	
}//class end.
