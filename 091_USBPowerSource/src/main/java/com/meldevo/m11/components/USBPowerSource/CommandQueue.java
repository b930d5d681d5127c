/*
 * Runs commands against the independent power source on one daemon worker thread, in the order
 * they were appended. Callers start the worker with start and then append commands. The worker
 * takes each command from the shared queue, executes it and pauses 50 ms before the next. suspend
 * and resume gate the worker through a flag and a lock object, and stop interrupts it and replaces
 * the queue, dropping anything pending.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.USBPowerSource.Interfaces.ICommand;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.ApcQueue;

/**
 * Queues commands and hands them one at a time to the independent power
 * source on a background thread.
 */
public class CommandQueue implements Runnable
{
	private ApcQueue theQueue = new ApcQueue();

	private boolean theContinueFlag = true;

	private IIndependentPowerSource theIndependentPowerSource = null;

	private Thread thisThread = null;

	private Object theSuspendObject = new Object();

	private boolean theSuspendFlag = false;

	public CommandQueue(IIndependentPowerSource inIndependentPowerSource)
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		theIndependentPowerSource = inIndependentPowerSource;

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void append(ICommand inCommand)
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		if (null != theQueue)
		{
			// A command appended from the worker itself, for example while another command is
			// executing, runs at once, ahead of anything already queued.
			if (thisThread == Thread.currentThread())
			{
				// If we're on this thread, don't queue.
				theIndependentPowerSource.executeCommand(inCommand);
			}
			else
			{
				// Queue for later processing
				theQueue.append(inCommand);
			}
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void start()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		// Calling start again while a worker exists does nothing, so only one worker drains the
		// queue.
		if (null == thisThread)
		{
			theContinueFlag = true;

			thisThread = new Thread(this, getClass().toString());
			thisThread.setDaemon(true);
			thisThread.start();
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void stop()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		theContinueFlag = false;

		if (null != thisThread)
		{
			thisThread.interrupt();
			// Replacing the queue drops commands not yet executed; later appends go to the new
			// queue.
			theQueue = new ApcQueue();
			thisThread = null;
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void suspend()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		// Only raises the flag; the worker sees it at the top of its next pass, so a command in
		// progress still completes.
		theSuspendFlag = true;

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void resume()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		synchronized (theSuspendObject)
		{
			theSuspendFlag = false;
			theSuspendObject.notify();
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void run()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		while (theContinueFlag)
		{
			synchronized (theSuspendObject)
			{
				if (theSuspendFlag)
				{
					try
					{
						theSuspendObject.wait();
					}
					catch (Exception ex)
					{
						// an interrupt from stop ends the loop
						theContinueFlag = false;
						continue;
					}
				}
			}

			try
			{
				theIndependentPowerSource.executeCommand((ICommand) theQueue
						.get());
				thisThread.sleep(50);
			}
			catch (InterruptedException inEx)
			{
				theContinueFlag = false;
			}
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
}
