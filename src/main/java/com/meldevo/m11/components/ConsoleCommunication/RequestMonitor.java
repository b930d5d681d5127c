package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.RequestTimeoutException;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implements the <CODE>Runnable</CODE> interface to monitor CompositeRequest objects.
 * Once the requests added to this class have received the data requested by an OID, this
 * class notifies the caller using the <CODE>IRequestCompleteCallBack</CODE> interface.
 */
public class RequestMonitor implements Runnable
{
	/**
	 * A data member to store references to CompositeRequest objects.
	 */
	protected Hashtable theWorkList = new Hashtable();

	/**
	 * A data member to stop this thread.
	 */
	private boolean theExitFlag;

	/**
	 * A data member to store a reference to the parent object.
	 */
	private IRequestCompleteCallBack theParent;

	/**
	 * A data member requests time out after 5 minutes (300 seconds x 1000 milliseconds).
	 */
	private static final long kTimeout = 300 * 1000;

	/**
	 * Constructs an instance of this class with a reference to an <CODE>IRequestCompleteCallBack</CODE> object.
	 *
	 * @param aParent A reference to an <CODE>IRequestCompleteCallBack</CODE> object.
	 */
	public RequestMonitor (final IRequestCompleteCallBack aParent)
	{
		// Ties the monitor to the callback that is told when each composite request finishes or
		// times out.
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theParent = aParent;

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Waits for requests in the work list and reports each one to the parent once it is complete or has timed out.
	 */
	public void run()
	{
		try
		{
			if (M11Debug.Invocations)
				M11Debug.enter(this);
			// The work list maps each CompositeRequest to the Date it was added; that date is what
			// timeouts are measured from.
			while (!theExitFlag)
			{
				synchronized (theWorkList)
				{
					// Waits until add() calls notify; an interrupt ends the thread instead of
					// polling again.
					while (theWorkList.isEmpty() && !theExitFlag)
					{
						try
						{
							theWorkList.wait();
						}
						catch (final InterruptedException ex)
						{
							theExitFlag = true;
						}
					}
				}

				if (!theExitFlag)
				{
					Object answer = null;
					// Polls every 50 ms while there is work. Removal goes through the iterator so
					// the key set can be changed while it is walked.
					while (!theWorkList.isEmpty() && !theExitFlag)
					{
						synchronized (theWorkList)
						{
							for (final Iterator listIt = theWorkList.keySet().iterator(); listIt.hasNext();)
							{
								final CompositeRequest localRequest = (CompositeRequest) listIt.next();
								if (this.processRequest(localRequest))
								{
									listIt.remove();
									theParent.notifyRequestComplete(localRequest);
									if (M11Debug.Development)
										M11Debug.log(M11Debug.kSeverityDevelopment, "Complete - Worklist size: " + theWorkList.size());
								}
								else
								{
									final long myCurrentMilliseconds = new Date().getTime();
									// The cutoff is 300000 ms before now; a request added before
									// the cutoff, more than five minutes earlier, counts as timed
									// out.
									final Date myTimeout = new Date(myCurrentMilliseconds - RequestMonitor.kTimeout);

									answer = theWorkList.get(localRequest);

									if ((answer != null) && (((Date)answer).before(myTimeout)))
									{
										// Removed before the callback so the parent never sees a
										// request that is still listed.
										listIt.remove();
										this.handleTimeoutError(localRequest);
										theParent.notifyRequestComplete(localRequest);
										if (M11Debug.Development)
											M11Debug.log(M11Debug.kSeverityDevelopment, localRequest.getConsoleTransport(),
													"Timeout - Worklist size: " + theWorkList.size());
									}
								}
							}
						}
						try
						{
							Thread.sleep(50);
						}
						catch (final Exception ignore)
						{
						}
					}
				}
			}
			if (M11Debug.Invocations)
				M11Debug.exit(this);
		}
		catch (final Exception ex)
		{
			if (M11Debug.Critical)
				M11Debug.log(M11Debug.kSeverityCritical, ex);
		}
		catch (final Throwable tt)
		{
			if (M11Debug.Critical)
				M11Debug.log(M11Debug.kSeverityCritical, tt.toString());
		}
	}

	/**
	 * Adds the requests stored in the specified CompositeRequest object to this RequestMonitor thread.
	 *
	 * @param aCompositeRequest The CompositeRequest object monitered by this RequestMonitor thread.
	 */
	public void add (final CompositeRequest aCompositeRequest)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (!theExitFlag)
		{
			synchronized (theWorkList)
			{
				theWorkList.put(aCompositeRequest, new Date());
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, "Add - Worklist size: " + theWorkList.size());
				theWorkList.notify();
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Stops the RequestMonitor thread.
	 */
	public void stop()
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// The flag is only read between passes and waits; a thread that is blocked in wait() only
		// sees it after the next add() or an interrupt.
		theExitFlag = true;

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Checks to see if the requests stored in the specified <CODE>CompositeRequest</CODE> object are completed.
	 *
	 * @param aRequest The <CODE>CompositeRequest</CODE> object being monitored.
	 *
	 * @return True if the requests are completed. False otherwise.
	 */
	private boolean processRequest(final CompositeRequest aRequest)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Object answer = null;
		// A request with no result map or no transport counts as complete at once.
		boolean result = true;

		final HashMap resultMap = aRequest.getResultList();
		final ConsoleTransport transport = aRequest.getConsoleTransport();
		if ((resultMap != null) && (transport != null))
		{
			for (final Iterator removeIt = transport.getRequestList().iterator(); removeIt.hasNext() && result;)
			{
				final AgentRequest localRequest = (AgentRequest) removeIt.next();
				answer = resultMap.get(localRequest.getObjectId());
				// A missing answer, or one of another type, does not hold up completion; only an
				// unready GetResult or an unfinished SetResult does.
				if ((answer != null) && (answer instanceof GetResult))
				{
					if (!((GetResult)answer).isReady())
						result = false;
				}
				else if (((answer != null) && (answer instanceof SetResult)) && (!((SetResult)answer).isDone()))
					result = false;
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return result;
	}

	/**
	 * Handles errors that occur with requests that time out. A RequestTimeoutException is added to the requests
	 * that timed out.
	 *
	 * @param aRequest The <CODE>CompositeRequest</CODE> object being monitored.
	 */
	private void handleTimeoutError(final CompositeRequest aRequest)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Object answer = null;

		final HashMap resultMap = aRequest.getResultList();
		final ConsoleTransport transport = aRequest.getConsoleTransport();
		if ((resultMap != null) && (transport != null))
		{
			// Only requests still pending get the timeout exception; ones that already have
			// results keep them.
			for (final Iterator removeIt = transport.getRequestList().iterator(); removeIt.hasNext();)
			{
				final AgentRequest localRequest = (AgentRequest) removeIt.next();
				final ObjectId theObjectId = localRequest.getObjectId();
				if (resultMap != null)
				{
					answer = resultMap.get(theObjectId);
					if (answer != null)
					{
						if (answer instanceof GetResult)
						{
							if (!((GetResult)answer).isReady())
								localRequest.setException(new RequestTimeoutException());
						}
						else if (((answer instanceof SetResult)) && (!((SetResult)answer).isDone()))
							localRequest.setException(new RequestTimeoutException());
					}
				}
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}
}
