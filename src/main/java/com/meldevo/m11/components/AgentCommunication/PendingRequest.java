package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;

// The PendingRequest object is used by the AgentCommunicationManager
// to keep track of requests that are outstanding.
public class PendingRequest
{
  // the timeout for normal requests (in msec)
  private static final long kRequestTimeout = 30000;
      
  // the string UID identifying this request
  private String theRequestUID;
  
  // the SetResult for a set request
  private SetResult theSetResult;
  
  // the GetResult for a get request
  private GetResult theGetResult; 
  
  // indicates whether this is a set request
  private boolean theIsSet;
  
  // the expiration time for this request (in msec since the Epoch)
  private long theExpirationTime;
  
  // ---------- accessors ----------
  public boolean isSet() 
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    if (M11Debug.Invocations)   M11Debug.exit(this);
    return(theIsSet);
  }
  
  public GetResult getResult()
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    if (M11Debug.Invocations)   M11Debug.exit(this);
    return(theGetResult);
  }
  
  public SetResult setResult()
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    if (M11Debug.Invocations)   M11Debug.exit(this);
    return(theSetResult);   
  }
  
  public String getRequestUID()
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);   
    if (M11Debug.Invocations)   M11Debug.exit(this);
    return(theRequestUID);
  }
      
  // ---------- general constructor ----------
  // Params:
  //   theRequestUID      The string UID of this request
  //   theSetResult       The SetResult that will be used for the set
  // Returns:
  //   none
  // Throws:
  //   Nothing.
  public PendingRequest(String theRequestUID, SetResult theSetResult)
  {
    // Expiry is fixed at construction, 30000 ms later. For example, a request created at t=1000
    // expires after t=31000.
    if (M11Debug.Invocations)   M11Debug.enter(this);
    
    // fill in the internal stuff
    this.theRequestUID = theRequestUID;
    this.theSetResult = theSetResult;
    // theIsSet selects which result fail() touches. The other result field stays null.
    theIsSet = true;
    
    // calculate the expiration time
    theExpirationTime = System.currentTimeMillis() + kRequestTimeout;

    if (M11Debug.Invocations)   M11Debug.exit(this);
  }

  // ---------- general constructor ----------
  // Params:
  //   theRequestUID      The string UID of this request
  //   theGetResult       The GetResult that will be used for the get
  // Returns:
  //   none
  // Throws:
  //   Nothing.
  public PendingRequest(String theRequestUID, GetResult theGetResult)
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);
    
    // fill in the internal stuff
    this.theRequestUID = theRequestUID;
    this.theGetResult = theGetResult;
    theIsSet = false;
    
    // calculate the expiration time
    theExpirationTime = System.currentTimeMillis() + kRequestTimeout;
    
    if (M11Debug.Invocations)   M11Debug.exit(this);
  }

  // ---------- fail ----------
  // Params:
  //   none
  // Returns:
  //   none
  // Throws:
  //   Nothing
  // Description:
  //   This function will fail this request.
  public void fail()
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

    if (M11Debug.IO)   M11Debug.log(M11Debug.kSeverityIO, 
                                                 theRequestUID,
                                                 "Failing request.");

    // indicate failure in the SetResult or GetResult
    if (theIsSet )
    {
      // Set requests report failure as unsuccessful and get requests as an error; fail() relies on
      // theIsSet matching the non-null field.
      theSetResult.setSuccessful(false);
    }
    else    // get
    {
      theGetResult.setError();
    }
    
    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);                                 
  }
  
  // ---------- purge ----------
  // Params:
  //   none
  // Returns:
  //   boolean   indicates whether a request was purged or not
  // Throws:
  //   Nothing - purging is entirely internal
  // Description:
  //   This function fails the request if it has expired.
  public boolean purge()
  {
    // ---------- entry ----------
    if (M11Debug.Invocations)   M11Debug.enter(this);   

    // Every call after expiry fails the request again, so the caller should drop it once true is
    // returned.
    boolean purged = false;
    
    // Check it out
    long theCurrentTime = System.currentTimeMillis();
    // The comparison is strict, so at exactly theExpirationTime the request survives. Created at
    // 1000, it is purged from 31001. Expiry is measured in wall-clock time, so a clock change
    // shifts it.
    if (theCurrentTime > theExpirationTime )
    {
      // Indicate purged
      purged = true;
     
      // fail 
      this.fail();
    }

    // ---------- exit ----------
    if (M11Debug.Invocations)   M11Debug.exit(this);

    // return result of purge
    return purged;
  }
  
}
