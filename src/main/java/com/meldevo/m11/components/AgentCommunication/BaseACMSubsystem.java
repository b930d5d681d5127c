package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.components.AgentCommunication.Interfaces.IACMRequest;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

//---------- BaseACMSubsystem ----------

// This class is used by subsystem objects of the
// AgentCommunicationManager.  It provides an abstraction
// for the storage of pending requests.  Should be
// extended by subsystem objects.
public class BaseACMSubsystem
{
  // our queued requests
  private Vector theRequests;

  // indicates whether any requests are pending or not
  private boolean theRequestsPending;
  
  // ---------- accessors ----------
  public boolean requestsPending()
  {
    // The flag is read without the ACM sync object. It is written only under that lock, in
    // queueRequest and dequeueRequest.
    if (M11Debug.Invocations)       M11Debug.enter(this);
    if (M11Debug.Invocations)       M11Debug.exit(this);
    return(theRequestsPending);
  }
  
  
  // ---------- constructor ----------
  public BaseACMSubsystem()
  {
    // set up the request queue
    theRequests = new Vector();
  }
  
  // ---------- queueRequest ----------
  // Params:
  //   theRequest             The request to queue
  //
  // This function queues a request.
  // Any request operation should be done off this queue.
  // 
  protected void queueRequest(IACMRequest theRequest)
  {
    // ----- entry ----- 
    if (M11Debug.Invocations)       M11Debug.enter(this);

    // The queue is changed under the ACM's sync object, which is the object the ACM waits on.
    // notify() must stay inside this block or it throws IllegalMonitorStateException. workQueued
    // runs before notify so the woken ACM already sees the work counted.
    synchronized(AgentCommunicationManager.ACM().getACMSyncObject())
    {
      // add this transmit to the queue
      theRequests.add(theRequest);
    
      // set this flag so that the AgentCommunicationManager will attempt
      // to get some work from us.
      theRequestsPending = true;
      
      // waking up the ACM
      AgentCommunicationManager.ACM().workQueued();
      
      // let the ACM know
      AgentCommunicationManager.ACM().getACMSyncObject().notify();
    }
    
    // ----- exit -----
    if (M11Debug.Invocations)       M11Debug.exit(this);
  }

  // ---------- dequeueRequest ----------
  // Params:
  //   none
  // Returns:
  //   IACMRequest   the oldest queued request, or null if none is queued
  //
  // This function removes the next request from the queue.
  //
  protected IACMRequest dequeueRequest()
  {
    IACMRequest theRequest = null;
    // ---------- entry ----------
    if (M11Debug.Invocations)       M11Debug.enter(this);

    // This is the main thing that forces us to synchronize
    // all comm work.  It seems wasteful to do so, but I'm not
    // sure that there really could be an MT issue without this
    // synchronization.  Better safe than sorry (may be paranoia....)
    synchronized(AgentCommunicationManager.ACM().getACMSyncObject())
    {
      // ---------- remove the request ----------
      // get the queue list and remove the transmit
      if (theRequests.size() == 0)
      {
        // On an empty queue this logs and returns null, and workDone below is still called.
        if (M11Debug.Critical)     M11Debug.log("dequeueRequests() was called but there are no pending requests");
      }
      else
      {
        // The queue is first in, first out: the oldest request is removed first.
        theRequest = (IACMRequest)theRequests.remove(0);
      }
      // work has been done, let the acm know
      AgentCommunicationManager.ACM().workDone();
      
      // ---------- remove us from pending ----------
      // if there are no more pending requests, indicate such
      if (theRequests.size() == 0)
      {
        // The flag clears only once the queue is drained, so each queued request needs its own
        // dequeue call.
        theRequestsPending = false;
      }
    }
    
    // ---------- exit ----------
    if (M11Debug.Invocations)       M11Debug.exit(this);

    return theRequest;
  }
}
