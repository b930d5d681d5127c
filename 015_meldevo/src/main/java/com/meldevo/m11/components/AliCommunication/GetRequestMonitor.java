/*
 * Runs as a worker that takes AgentTransport objects from a queue and resolves each contained
 * AgentRequest against an IDataSource. It fills in each request's value or exception and then
 * passes the whole transport back to the IGetCompleteCallBack. add and stop act on the same
 * monitor that run waits on: add enqueues and wakes the thread, and stop sets the exit flag and
 * wakes it. The constructor starts no thread, so the caller must hand the object to a Thread.
 * processRequests chooses the data-source call from the transport's request type: 1 and 9 call
 * get, 2 calls set, and any other type yields an empty map.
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

/**
 * Monitors a list of requests type transactions to resolve them
 * and manage their resolution.
 *
 */
public class GetRequestMonitor implements Runnable{

    /**
     * This list is filled by add and drained by run; run casts each item to AgentTransport, so any
     * other object fails with a ClassCastException in the worker thread.
     */
    protected Vector theWorkList = new Vector();//list of objects

    /**
     * Nothing clears this flag once it is set, so a stopped monitor stays stopped and drops later
     * adds.
     */
    private boolean theExitFlag;//flag to shutdown the thread.

    private IGetCompleteCallBack theParent;

    private IDataSource theDataSource;

    public GetRequestMonitor(IGetCompleteCallBack parent,IDataSource dataSource) {
        if (M11Debug.Invocations) M11Debug.enter(this);
        theParent = parent;
        theDataSource = dataSource;
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    public void run(){
        if (M11Debug.Invocations) M11Debug.enter(this);
        Hashtable responseList;
        AgentTransport transport;
        Object inner = null;
        AgentRequest request;
        while (!theExitFlag){
            synchronized(this){//wake up when something is added to the list
                // The condition is rechecked after each wake so that a spurious wakeup cannot pass
                // an empty list on; an interrupt is treated as a stop.
                while (theWorkList.isEmpty() && !theExitFlag) {
                    try {
                        this.wait();
                    } catch (InterruptedException ie) {
                        if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,ie);
                        theExitFlag = true;
                    }
                }
            }
            if (!theExitFlag){
                inner = null;
                // The list is drained outside the monitor; Vector's own methods synchronize each
                // call, and remove(0) takes the oldest item first.
                while (!theWorkList.isEmpty() && !theExitFlag) {
                    transport =(AgentTransport)theWorkList.remove(0);
                    //proccess request
                    responseList = processRequests(transport);
                    //populate AgentRequests result and exceptions
                    Enumeration responseEnum = responseList.keys();
                    // Hashtable keys do not keep request order. A request whose data-source call
                    // threw is not in the map and keeps the exception set in processRequests.
                    while (responseEnum.hasMoreElements()){
                        request = (AgentRequest)responseEnum.nextElement();
                        inner = responseList.get(request);
                        try {
                            // Both result kinds become a generic exception on failure, so the
                            // caller sees only "General error", not the cause.
                            if (inner != null && inner instanceof GetResult){
                                GetResult result = (GetResult)inner;
                                result.isReady();
                                if (result.hasError()){
                                    request.setException(new Exception("General error"));
                                } else {
                                    //populate value
                                    request.setValue(result.getValue());
                                }
                            } else if (inner != null && inner instanceof SetResult){
                                SetResult setResult = (SetResult)inner;
                                setResult.isDone();
                                //check if was successful
                                if (!setResult.wasSuccessful()){
                                    request.setException(new Exception("General error"));
                                } else {
                                    request.setValue(setResult.getExtendedInfo());
                                }
                            }
                        } catch (Exception e){
                            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,e);
                            request.setException(e);
                        }
                    }

                    // This call is made once per transport even when no request got a result, so
                    // the sender still receives a reply.
                    theParent.notifyGetComplete(transport);
                }
            }
        }
    }

    public void add(Object obj){
        if (M11Debug.Invocations) M11Debug.enter(this);
        // The check runs before the lock is taken; after stop the object is discarded and never
        // processed.
        if (!theExitFlag){
            synchronized (this) {
                theWorkList.add(obj);
                this.notify();
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Stops the worker thread
     */
    public void stop(){
        if (M11Debug.Invocations) M11Debug.enter(this);
        // The notify wakes run out of its wait so that it sees the flag and exits; items still
        // queued are left unprocessed.
        theExitFlag = true;
        synchronized(this){
            this.notify();
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * The map it returns goes from each request to its GetResult or SetResult. A request that
     * throws is logged, given the exception and left out of the map.
     */
    private Hashtable processRequests(AgentTransport transport){
        if (M11Debug.Invocations) M11Debug.enter(this);
        Hashtable returnValue = new Hashtable();
        int requestType = transport.getRequestType();
        Vector requestList = transport.getRequestList();
        AgentRequest request;
        for (Enumeration e = requestList.elements(); e.hasMoreElements();) {
            Object result = null;
            request = (AgentRequest)e.nextElement();
            if (requestType == 1){
                result = null;
                try {
                    // A non-null value is passed as the second argument of get; for example, a
                    // request with id X and value V calls get(X, V).
                    if (request.getValue() != null){
                        //named get
                        result = this.theDataSource.get(request.getObjectId(),request.getValue());
                    } else {
                        result = this.theDataSource.get(request.getObjectId());
                    }
                    returnValue.put(request,result);
                } catch (Exception ex){
                    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,this,ex);
                    request.setException(ex);
                };
            } else if (requestType == 9){
                result = null;
                try {
                    // Type 9 always passes the constant 2 and ignores the request's value.
                    result = this.theDataSource.get(request.getObjectId(),2);
                    returnValue.put(request,result);
                } catch (Exception ex){
                    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,this,ex);
                    request.setException(ex);
                };
            } else if (requestType == 2){
                result = null;
                try {
                    // A null value is replaced with an empty string, so set never receives null
                    // from here.
                    if (request.getValue() == null){
                        //no value given, set an empty string
                        result = this.theDataSource.set(request.getObjectId(),"");
                    } else {
                        result = this.theDataSource.set(request.getObjectId(),request.getValue());
                    }
                    //add it to requests to monitor List
                    returnValue.put(request,result);
                } catch (Exception ex){
                    if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,this,ex);
                    request.setException(ex);
                };
            }
        }
        if (M11Debug.Invocations) M11Debug.exit(this);
        return returnValue;
    }

}
