package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.AgentTransport;
import com.meldevo.util.AliDebug.AliDebug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Handles and coordinates asynchronous get request proccessing. This class
 * handles queued agent transports, collects the appropriate data (asynchronous)
 * and reports each completed transport back to its parent callback.
 */
public class GetRequestMonitor implements Runnable 
{
	//
	// ---- Attributes ---------------------
	//	
	/**
	 * List of pending requests
	 */	
	protected Vector theWorkList = new Vector();
	private boolean theExitFlag;
	private IGetCompleteCallBack theParent;
	private IDataSource theDataSource;
	//
	// ---- Constructor --------------------
	//
	/**
	 * @param theParent callback notified when a transport has been processed
	 * @param theDataSource data source used to serve the requests
	 */
	public GetRequestMonitor(IGetCompleteCallBack theParent, IDataSource theDataSource)
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		this.theParent = theParent;
		this.theDataSource = theDataSource;	
		if (AliDebug.Invocations) AliDebug.exit(this);
	}
	//
	// ---- Runnable Interface -------------
	//
	/**
	 * This method is the meat of the get handling process. It is responsible
	 * for collecting and processing an agent transport's data requests.
	 */
	public void run() 
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		if (AliDebug.Critical) AliDebug.logThreadStart(this, "Request Monitor Thread");

		while (!theExitFlag)
		{
			//
			// Wait for data
			//			
			synchronized(this) 
			{
				// The condition is rechecked after every wakeup, so a spurious wakeup or the
				// notify from stop() never passes an empty list on.
				while (theWorkList.isEmpty() && !theExitFlag) 
				{
					try 
					{
						wait();
					} 
					catch (InterruptedException ex) 						
					{
						if (AliDebug.IO) AliDebug.log (AliDebug.kSeverityIO, ex);
						// An interrupt is treated as a stop request.
						theExitFlag = true;
					}
				} 
			}
			//
			// Proccess any data that is given to use
			//			
			if (!theExitFlag)
			{					
				//
				// Process each request
				//
				Object nextRequest = null;
				// Items are taken outside the lock; run() is the only method here that removes
				// them, and Vector synchronizes each add and remove on its own.
				while (!theWorkList.isEmpty() && !theExitFlag) 
				{
					// add() accepts any Object, but every queued item must be an AgentTransport,
					// or this cast throws ClassCastException and ends the thread.
					AgentTransport transport = (AgentTransport)theWorkList.remove(0);
					// Requests whose data source call threw are absent from this table; their
					// exception was already set in processRequests().
					Hashtable theProcessedRequests = processRequests(transport);
					//
					// Map out all the return values from the data source to agent requests
					//					
					Enumeration theKeys = theProcessedRequests.keys();
					while (theKeys.hasMoreElements())
					{
						AgentRequest theRequest = (AgentRequest)theKeys.nextElement();						
						Object aResult = theProcessedRequests.get(theRequest);
						try
						{
 							 if (aResult != null && aResult instanceof GetResult)
							 {
								 final GetResult aRetVal = (GetResult)aResult;
								 aRetVal.isReady();
								 if (aRetVal.hasError()) 
								 {	
						  		 // The data source's error detail is dropped; every failure
						  		 // reports the same generic message.
						  		 theRequest.setException(new Exception("General error"));
								 }	
								 else
								 {
									 theRequest.setValue(aRetVal.getValue());
								 }
							 }
							 else if (aResult != null && aResult instanceof SetResult)
							 {
								 final SetResult aRetVal = (SetResult)aResult;
								 aRetVal.isDone();
								 if (!aRetVal.wasSuccessful()) 
								 {	
						  		 theRequest.setException(new Exception("General error"));
								 }	
								 else
								 {
									 theRequest.setValue(aRetVal.getExtendedInfo());
								 }
							 }
						 }
						 catch (Exception ex)
						 {
 						 if (AliDebug.IO) AliDebug.log (AliDebug.kSeverityIO, ex);
						  theRequest.setException(ex);
						 }
					}
					// Called once per transport, after every result in it is applied, including
					// requests that ended with an exception.
					theParent.notifyGetComplete(transport);
				}
			}
		}
	}

	public void add(Object theWork)
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		if (!theExitFlag) 
		{
			synchronized(this) 
			{
				theWorkList.add(theWork);
				notify();
			}
		}
		if (AliDebug.Invocations) AliDebug.exit(this);
	}
	
	public void stop()
	{
		if (AliDebug.Invocations) AliDebug.enter(this);
		// The flag is set before notify so the woken thread sees it and leaves; requests still
		// queued are not processed.
		theExitFlag = true;
		synchronized(this)
		{
			notify();
		}
		if (AliDebug.Invocations) AliDebug.exit(this);
	}
	
	//
	// ---- Support Methods -------------
	//	
	/**
	 * This method is responsible for parsing through the list of data requests in
	 * the given transport and passing each one to the data source according to
	 * the transport's request type (1 = get, 9 = get attribute, 2 = set).
	 * 
	 * @param aRequest the transport object to be scanned for data requests.
	 * @return the list of proccessed data requests in the supplied transport. Acutal
	 * 	return values of the sub dataSources is the return value for each entry in the
	 * 	hashtable. These values are checked and applied to the requests in run().
	 * @see #run()
	 */
	private Hashtable processRequests(AgentTransport aRequest)
	{	
		if (AliDebug.Invocations) AliDebug.enter(this);
		Hashtable theResult = new Hashtable();
		// Types other than 1, 9 and 2 yield an empty table, so such a transport is reported back
		// unchanged.
		int theRequestType = aRequest.getRequestType();
		Iterator theRequests = aRequest.getRequestList().iterator();
		while (theRequests.hasNext())
		{
			AgentRequest theRequest = (AgentRequest)theRequests.next();
			if (theRequestType == 1)
			{
				Object aGetResult = null;
				try
				{
					//
					// Proccess Get Request
					//
					if (theRequest.getValue() != null)
					{
						aGetResult = theDataSource.get(theRequest.getObjectId(), theRequest.getValue());
						// Hashtable rejects null values, so a null result from the data source
						// throws NullPointerException here and is recorded as the request's
						// exception instead of a table entry.
						theResult.put(theRequest, aGetResult);
					}
					else
					{
						aGetResult = theDataSource.get(theRequest.getObjectId());
						theResult.put(theRequest, aGetResult);
					}
				}
				catch (Exception theException)
				{
					if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, this, theException);
					theRequest.setException(theException);
				}
			}
			else if (theRequestType == 9)
			{
				Object aGetResult = null;
				try
				{
					//
					// Proccess Get Attribute Request
					//
					aGetResult = theDataSource.get(theRequest.getObjectId(), 2);
					theResult.put(theRequest, aGetResult);
				}
				catch (Exception theException)
				{
					if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, this, theException);
					theRequest.setException(theException);
				}
			}
			else if (theRequestType == 2)
			{
				SetResult aSetResult = null;
				try
				{
					//
					// Proccess Set Request
					//
					if (theRequest.getValue() == null)
					{
						// A missing value becomes an empty string, so set() never receives null.
						aSetResult = theDataSource.set(theRequest.getObjectId(), "");
					}
					else
					{
						aSetResult = theDataSource.set(theRequest.getObjectId(), theRequest.getValue());
					}
					theResult.put(theRequest, aSetResult);
				}
				catch (Exception theException)
				{
					if (AliDebug.IO) AliDebug.log(AliDebug.kSeverityIO, this, theException);
					theRequest.setException(theException);
				}
			}
		}
		if (AliDebug.Invocations) AliDebug.exit(this);
		return theResult;
	}
}
