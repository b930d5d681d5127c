/*
 * Creates a fixed number of ThreadPoolable workers up front and keeps the idle ones on a stack.
 * doWork pops an idle worker, waiting if none is free, gives it the runnable and wakes it;
 * putThread pushes a worker back and wakes waiting callers. A second list holds every worker so
 * stop() can interrupt and join them even while they are checked out.
 */
package com.meldevo.util.thread;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

public class ThreadPool
{
	private Stack  theThreadPool;
	private Vector theStoredThreadPool;
	private boolean theExitFlag;

	public ThreadPool(int threads)
	{
		theThreadPool = new Stack();
		theStoredThreadPool = null;
		theExitFlag = false;

		for(int i = 0; i < threads; i++)
		{
			ThreadPoolable thread = new ThreadPoolable();
			thread.setThreadPool(this);

			theThreadPool.push(thread);
		}

		// Snapshot of all workers; the stack itself shrinks as workers are handed out.
		theStoredThreadPool = new Vector(theThreadPool);
	}

	public synchronized void start()
	{
		for (Enumeration e = theThreadPool.elements(); e.hasMoreElements();)
		{
			ThreadPoolable threadPool = (ThreadPoolable) e.nextElement();
			threadPool.start();
		}
	}

	/**
	 * All workers are interrupted before any is joined, so they wind down together rather than one
	 * at a time.
	 */
	public synchronized void stop()
	{
		for (Enumeration e = theStoredThreadPool.elements(); e.hasMoreElements();)
		{
			ThreadPoolable threadPool = (ThreadPoolable) e.nextElement();
			threadPool.interrupt();
		}

		for (Enumeration e = theStoredThreadPool.elements(); e.hasMoreElements();)
		{
			ThreadPoolable threadPool = (ThreadPoolable) e.nextElement();
			try
			{
				threadPool.join();
			}
			catch (InterruptedException ex)
			{

			}
		}
	}

	protected synchronized void putThread(ThreadPoolable thread)
	{
		theThreadPool.push(thread);

		notifyAll();
	}

	protected synchronized ThreadPoolable getThread()
	{
		ThreadPoolable threadPool = null;
		boolean interrupted = false;

		// wait() releases the monitor, so putThread can run even while doWork holds it; an
		// interrupt is recorded and restored after the loop instead of ending the wait.
		while (theThreadPool.empty() && theExitFlag == false)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
				interrupted = true;
			}
		}

		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}

		// Returns null when the exit flag is set.
		if (theExitFlag == false)
		{
			threadPool = (ThreadPoolable) theThreadPool.pop();
		}

		return threadPool;
	}

	public synchronized void doWork(Runnable runnable)
	{
		ThreadPoolable threadPool;

		threadPool = getThread();
		threadPool.setRunnable(runnable);

		threadPool.wakeUp();
	}
}
