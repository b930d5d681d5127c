/*
 * Processes queued agent transports on a worker thread, turning each request into a data source
 * get or set call and writing the outcome back onto the request. Producers call add, which appends
 * under the object's monitor and wakes run; run waits while the queue is empty, then drains it one
 * transport at a time. For each transport, processRequests issues the calls and returns a table
 * from each request to its GetResult or SetResult. run then copies each value or error into its
 * request and reports the transport to the parent callback. stop sets an exit flag and wakes the
 * thread, and after that add ignores new work.
 */
package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.AgentTransport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GetRequestMonitor
    implements Runnable
{

    /**
     * Queue of AgentTransport objects in arrival order: add appends at the end and run removes
     * index 0. run casts every entry, so any other type fails with ClassCastException.
     */
    protected Vector theWorkList;
    /**
     * Set by stop or by an interrupt while waiting; once set, it ends the run loop and makes add
     * drop work.
     */
    private boolean theExitFlag;
    /**
     * Receives each transport after all of its requests have been answered.
     */
    private IGetCompleteCallBack theParent;
    private IDataSource theDataSource;



    public GetRequestMonitor(IGetCompleteCallBack parent, IDataSource dataSource)
    {
        theWorkList = new Vector();
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        theParent = parent;
        theDataSource = dataSource;
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    // ------------------------------------------------------------------------
    public void run()
      // ------------------------------------------------------------------------
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        if (M11Debug.Critical)
        {
            M11Debug.logThreadStart(this, "Request Monitor Thread");
        }
        AgentTransport trans = null;
        while (!theExitFlag)
        {
            synchronized (this)
            {
                // The condition is rechecked after each wake, so a spurious wakeup does not
                // proceed with an empty queue, and a notify from stop ends the wait because the
                // flag is already set.
                while (theWorkList.isEmpty() && !theExitFlag)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException ex)
                    {
                        if (M11Debug.IO)
                        {
                            M11Debug.log(M11Debug.kSeverityIO, ex);
                        }
                        // An interrupt is treated the same as stop: the thread leaves without
                        // processing any queued work.
                        theExitFlag = true;
                    }
                }
            }
            if (!theExitFlag)
            {
                String result = null;
                // The exit flag is checked between transports, so after stop the transport in
                // progress still completes and is reported, but the rest stay queued and the
                // parent never hears of them.
                while (!theWorkList.isEmpty() && !theExitFlag)
                {
                    trans = (AgentTransport) theWorkList.remove(0);
                    // Requests that failed while being submitted are missing from this table,
                    // because their exception was already set in processRequests.
                    Hashtable table = processRequests(trans);
                    Enumeration e = table.keys();
                    while (e.hasMoreElements())
                    {
                        // Only requests present in the table are visited; Hashtable enumeration
                        // order is unspecified, but every entry is filled before the parent is
                        // notified.
                        AgentRequest req = (AgentRequest) e.nextElement();
                        Object temp = table.get(req);
                        try
                        {
                            //If the table value is instance of GetResult eval and respond.
                            if (temp != null && temp instanceof GetResult)
                            {
                                GetResult theResult = (GetResult) temp;
                                theResult.isReady();
                                if (theResult.hasError())
                                {
                                    // The data source's own error detail is not passed on; the
                                    // request gets a fixed message.
                                    req.setException(new java.lang.Exception("General error"));
                                }
                                else
                                {
                                    req.setValue(theResult.getValue());
                                }
                            }
                            else if (temp != null && temp instanceof SetResult)
                            {
                                // If the table value is instance of SetResult eval and respond.
                                SetResult theResult = (SetResult) temp;
                                theResult.isDone();
                                if (!theResult.wasSuccessful())
                                {
                                    req.setException(new java.lang.Exception("General error"));
                                }
                                else
                                {
                                    // On a successful set, the request's value becomes the
                                    // result's extended info and replaces the value that was sent.
                                    req.setValue(theResult.getExtendedInfo());
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            if (M11Debug.IO)
                            {
                                M11Debug.log(M11Debug.kSeverityIO, ex);
                            }
                            // A failure while reading one result is recorded on that request only,
                            // and the loop goes on with the remaining requests.
                            req.setException(ex);
                        }
                    }
                    // Runs on the worker thread once per transport, even when some or all of its
                    // requests carry exceptions.
                    theParent.notifyGetComplete(trans);
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    public void add(Object work)
      // ------------------------------------------------------------------------
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        // Work added after stop is dropped without notice and never reaches the parent.
        if (!theExitFlag)
        {
            synchronized (this)
            {
                theWorkList.add(work);
                notify();
            }
        }
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    // ------------------------------------------------------------------------
    public void stop()
      // ------------------------------------------------------------------------
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        // The flag is set before notify, so the woken thread's wait condition sees it and exits
        // instead of waiting again.
        theExitFlag = true;
        synchronized (this)
        {
            notify();
        }
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }


// Private Methods
    private Hashtable processRequests(final AgentTransport trans)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        // Holds only requests whose data source call returned without throwing, each mapped to its
        // pending result.
        Hashtable theTable = new Hashtable();
        // A type other than 1, 9 and 2 adds no entries and sets no exceptions, so run leaves those
        // requests untouched and still notifies the parent.
        int theTransType = trans.getRequestType();
        Vector theList = trans.getRequestList();

        Enumeration eList = theList.elements();
        while (eList.hasMoreElements())
        {
            AgentRequest nextReq = (AgentRequest) eList.nextElement();
            // Request type 1: get
            if (theTransType == 1)
            {
                GetResult theResult = null;
                try
                {
                    // A non-null request value selects the two-argument get, which passes that
                    // value along with the object id.
                    if (nextReq.getValue() != null)
                    {
                        theResult = theDataSource.get(nextReq.getObjectId(), nextReq.getValue());
                        theTable.put(nextReq, theResult);
                    }
                    else
                    {
                        theResult = theDataSource.get(nextReq.getObjectId());
                        theTable.put(nextReq, theResult);
                    }
                }
                catch (Exception ex)
                {
                    if (M11Debug.IO)
                    {
                        M11Debug.log(M11Debug.kSeverityIO, this, ex);
                    }
                    nextReq.setException(ex);
                }
            }
            else
            {
                // Request type 9: event acknowledge
                if (theTransType == 9)
                {
                    GetResult theResult = null;
                    try
                    {
                        // Always uses the two-argument get with the constant 2 as the second
                        // argument, regardless of the request's value.
                        theResult = theDataSource.get(nextReq.getObjectId(), 2);
                        theTable.put(nextReq, theResult);
                    }
                    catch (Exception ex)
                    {
                        if (M11Debug.IO)
                        {
                            M11Debug.log(M11Debug.kSeverityIO, this, ex);
                        }
                        nextReq.setException(ex);
                    }
                }
                else
                {
                    // Request type 2: set
                    if (theTransType == 2)
                    {
                        SetResult theResult = null;
                        try
                        {
                            if (nextReq.getValue() == null)
                            {
                                // A null request value is sent as an empty string, so set always
                                // receives a non-null value.
                                theResult = theDataSource.set(nextReq.getObjectId(), "");
                            }
                            else
                            {
                                theResult = theDataSource.set(nextReq.getObjectId(), nextReq.getValue());
                            }
                            theTable.put(nextReq, theResult);
                        }
                        catch (Exception ex)
                        {
                            if (M11Debug.IO)
                            {
                                M11Debug.log(M11Debug.kSeverityIO, this, ex);
                            }
                            nextReq.setException(ex);
                        }
                    }
                }
            }
        }
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
        return theTable;
    }

}
