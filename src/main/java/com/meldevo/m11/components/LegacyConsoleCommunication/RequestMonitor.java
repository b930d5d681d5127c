package com.meldevo.m11.components.LegacyConsoleCommunication;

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
 * Responsible for determining when all Get or Set request have completed (or
 * timed out) for a given CompositeRequest (get or set multiple, which is
 * unrelated to protocol classes). On completion, the parent is notified.
 *
 */
public class RequestMonitor implements Runnable {
    /**
     * Holds all composite requests we are processing. Synchronized object.
     * Composite_requests => timestamp
     */
    protected Hashtable theWorkList = new Hashtable();
    /**
     * When true, we will stop processing work requests. This is a signal that
     * this object should die. Stick a fork in him, he's done.
     */
    private boolean theExitFlag;
    /**
     * Responsible for processing all completed Composite (or possibly not
     * completed) requests.
     */
    private IRequestCompleteCallBack theParent;
    /**
     * The amount of time we will wait before if a work item times out (i.e.
     * puke). 300000L = 5 minutes
     */
    private final static long kTimeout = 300000L;

    /**
     * Simply creates a new monitor, which is used to notify some other entity
     * (eg. the ConsoleCommunication component) when a request has completed.
     *
     * @param aParent
     *            a class that implements IRequestCompleteCallBack
     */
    public RequestMonitor(IRequestCompleteCallBack aParent) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        theParent = aParent;
        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * Responsible for determining when all request have completed for a given
     * work item OR the time has expired. See the kTimeout constant. When all
     * requests within a CompositeRequest have completed (or timed out), the
     * parent is notified.
     */
    public void run() {
        try {
            if (M11Debug.Invocations)
                M11Debug.enter(this);
            Object list_entry;
            CompositeRequest current;
            Iterator curr;
            long time_now; // current time
            Date purge_date; // current time - purge time (i.e. timeout)
            Date request_time; // time that composite request was sent

            /*
             * Perform work until we are told to bugger off.
             */
            while (!theExitFlag) {
                synchronized (theWorkList) {
                    // The wait sits in a loop because wait() can return without a notify; the exit
                    // flag is tested too so stop() can end the thread while the list is empty.
                    while (theWorkList.isEmpty() && !theExitFlag) {
                        try {
                            theWorkList.wait();
                        } catch (InterruptedException ie) {
                            // An interrupt is treated as a request to shut down, so the outer loop
                            // ends after this.
                            theExitFlag = true;
                        }
                    }
                }
                // Skips the scan when the thread was woken only to exit.
                if (!theExitFlag) {
                    list_entry = null;
                    // The emptiness test runs outside the lock; Hashtable methods are synchronized
                    // on their own, so the call is consistent, and the real scan is repeated under
                    // the lock below.
                    while (!theWorkList.isEmpty() && !theExitFlag) {
                        synchronized (theWorkList) {
                            curr = theWorkList.keySet().iterator();
                            while (curr.hasNext()) {
                                current = (CompositeRequest) curr.next();
                                // Completion is checked before age, so a request that finished
                                // just before its deadline is still reported as complete, not
                                // timed out.
                                if (processRequest(current)) {
                                    // Removal goes through the iterator, not the table, so the
                                    // key-set iteration is not broken while the lock is held; the
                                    // parent is then notified exactly once per request.
                                    curr.remove();
                                    theParent.notifyRequestComplete(current);
                                    if (M11Debug.Development)
                                        M11Debug
                                                .log(M11Debug.kSeverityDevelopment,
                                                        "Complete - Worklist size: "
                                                                + theWorkList
                                                                        .size());
                                } else {
                                    /*
                                     * Request may have timed out. If so, then
                                     * we're outta here, dude.
                                     */
                                    time_now = new Date().getTime();
                                    // With kTimeout at 300000 ms, a request added at 10:00:00.000
                                    // is purged on the first pass after 10:05:00.000, so the
                                    // actual timeout can overrun by up to one pass plus the 50 ms
                                    // sleep.
                                    purge_date = new Date(time_now - kTimeout);
                                    request_time = (Date) theWorkList
                                            .get(current);
                                    // The entry is still in the table here because only this loop
                                    // removes keys, so a null time stamp does not occur in
                                    // practice; it is guarded anyway.
                                    if (request_time != null
                                            && request_time.before(purge_date)) {
                                        curr.remove();
                                        // Timeout exceptions are set on the unfinished agent
                                        // requests before the parent is told, so the parent sees
                                        // them when it is notified.
                                        handleTimeoutError(current);
                                        theParent.notifyRequestComplete(current);
                                        if (M11Debug.Development)
                                            M11Debug
                                                    .log(
                                                            M11Debug.kSeverityDevelopment,
                                                            current
                                                                    .getConsoleTransport(),
                                                            "Timeout - Worklist size: "
                                                                    + theWorkList
                                                                            .size());
                                    }
                                }
                            }
                        }
                        /*
                         * We have no business processing this work at the speed
                         * of light. Back off a bit between passes.
                         */
                        try {
                            // The lock is released before sleeping so add() can insert new work
                            // between passes; without the sleep this loop would poll at full speed
                            // while any request is pending.
                            Thread.sleep(50);
                        } catch (Exception e) {
                            // bite me;
                        }
                    }
                }
            } // end while

            if (M11Debug.Invocations)
                M11Debug.exit(this);
        } catch (Exception e) {
            // Any failure ends the monitor thread; pending requests are left in the list without
            // being notified.
            if (M11Debug.Critical)
                M11Debug.log(M11Debug.kSeverityCritical, e);
        } catch (Throwable t) {
            if (M11Debug.Critical)
                M11Debug.log(M11Debug.kSeverityCritical, t.toString());
        }
    }

    /**
     * Adds a request result to monitor to the list of work items this extremely
     * important and hardworking object needs to monitor for completion.
     *
     * @param aRequest
     *            the CompositeRequest to add
     */
    public void add(CompositeRequest aRequest) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        // Once stopped, new requests are dropped without being monitored, so their parent is never
        // notified of them.
        if (!theExitFlag) {
            synchronized (theWorkList) {
                // The value stored is the insertion time, which run() compares against kTimeout;
                // adding the same request again replaces its time stamp and restarts its timeout.
                theWorkList.put(aRequest, new Date());
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment,
                            "Add - Worklist size: " + theWorkList.size());
                // A single waiter is enough because only the run() thread waits on this list.
                theWorkList.notify(); // wait() is in run()
            }
        }
        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * Will gracefully exit run(), and allow this thread to die.
     */
    public void stop() {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        // The flag is set before notifyAll so that run(), once awake, sees it and leaves its wait
        // loop instead of waiting again.
        theExitFlag = true;
        synchronized (theWorkList) {
            theWorkList.notifyAll(); // wake run() if it is waiting for work
        }
        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * Determine if a given composite request has completed. It has completed it
     * all requests within the request (or possibly only one) has completed.
     *
     * @param aComposite
     *            the composite request to validate
     *
     * @return true, if all request in the composite have been completed
     */
    private boolean processRequest(CompositeRequest aComposite) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        // Starts as true, so a composite with no result list, no transport, or no requests counts
        // as complete on the first pass.
        boolean completed = true;
        HashMap results = aComposite.getResultList();
        ConsoleTransport trans = aComposite.getConsoleTransport();
        Object result;

        /*
         * See if this entry is complete
         */
        if (results != null && trans != null) {
            Iterator iter = trans.getRequestList().iterator();
            // Stops at the first request that is not finished, since one pending request is enough
            // to keep the composite open.
            while (iter.hasNext() && completed) {
                AgentRequest current = (AgentRequest) iter.next();
                ObjectId curr_oid = current.getObjectId();
                result = results.get(curr_oid);
                // A missing result, or one that is neither a GetResult nor a SetResult, does not
                // block completion.
                if (result != null && result instanceof GetResult) {
                    if (!((GetResult) result).isReady())
                        completed = false;
                } else if (result != null && result instanceof SetResult) {
                    if (!((SetResult) result).isDone())
                        completed = false;
                }
            }
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return completed;
    }

    /**
     * The composite request has timed out (likely this console simply does not
     * respond) so we need to add A request timeout exception to the ObjectId
     * for the transport.
     */
    private void handleTimeoutError(CompositeRequest aComposite) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        HashMap results = aComposite.getResultList();
        ConsoleTransport trans = aComposite.getConsoleTransport();
        Object result;
        ObjectId oid;
        AgentRequest curr;

        // With no result list or no transport nothing is marked, but the caller still reports the
        // composite as complete.
        if (results != null && trans != null) {
            /*
             * Don't care what this console has done, if anything, as it has
             * timed out. Need to apply an exception to this requests that makes
             * up this ObjectId and this will be cast on down into Get/Set
             * Result at the higher level.
             */
            Iterator requests = trans.getRequestList().iterator();
            while (requests.hasNext()) {
                curr = (AgentRequest) requests.next();
                oid = curr.getObjectId();
                if (results != null) {
                    /*
                     * Only apply exception if the request did not complete
                     * normnally (eg. exceptions tend to clear out requests).
                     */
                    result = results.get(oid);
                    // Only results still pending get the exception; requests already ready or done
                    // keep their outcome, and requests with no result entry are left untouched.
                    if (result != null) {
                        if (result instanceof GetResult) {
                            if (!((GetResult) result).isReady()) {
                                curr
                                        .setException(new RequestTimeoutException());
                            }
                        } else if (result instanceof SetResult) {
                            if (!((SetResult) result).isDone()) {
                                curr
                                        .setException(new RequestTimeoutException());
                            }
                        }
                    }
                }
            }
        }
        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }
}
