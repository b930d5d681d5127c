package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.components.PowerSource.Interfaces.ISetRequestRunner;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

import static com.meldevo.m11.debug.M11Debug.Invocations;
import static com.meldevo.m11.debug.M11Debug.enter;
import static com.meldevo.m11.debug.M11Debug.exit;
import static com.meldevo.util.OEMDebug.OEMDebug.OEM;

/**
 * Queues set requests and runs them one per thread tick on a PowerSourceThread, so that commands
 * reach the device spaced by the transaction delay.
 */
public class SetRequestRunner implements ISetRequestRunner,IPowerSourceThreadable {
   // Permanent storage item name for delay time between set commands
   private static final String kTransactionDelay = "TransactionDelay";

   // Default and minimum delay times between set commands (milliseconds)
   private static final int kMinTransactionDelay = 20;
   /**
    * The default equals the minimum, so a missing storage entry and a stored value below the floor
    * both end up at 20 ms.
    */
   private static final int kDefaultTransactionDelay = 20;

   // Name of this thread
   private static final String kThreadName = "Set Request Runner Thread";

   // Storage references
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;
    
   // Thread object
   private PowerSourceThread theThread = null;

   // Delay time between set commands (milliseconds)
   private Integer theTransactionDelay;
   
   // Vector of set requests that are waiting to execute
   private Vector theSetRequests = new Vector();

   /**
    * Constructor
    *   Initializes storage references and sets delay time 
    *
    * @param aConfiguration configuration object (contains storage references)
    */
   public SetRequestRunner(IConfiguration aConfiguration) {
      if (Invocations) enter(this);

      thePermanentStorage = aConfiguration.getPermanentStorage();
      theComponentId = aConfiguration.getComponentId();
      try {
         // A stored value below 20 is raised to 20, so the configured delay can lengthen the
         // spacing between commands but never shorten it.
         theTransactionDelay = ((Integer)thePermanentStorage.readData(
                 theComponentId,kTransactionDelay));
         // minimum enforcement
         if (theTransactionDelay.intValue() < kMinTransactionDelay) {
            theTransactionDelay = new Integer(kMinTransactionDelay);
         }
      } catch (StorageEntryException e) {
         // Only StorageEntryException falls back to the default, so a stored entry that is not an
         // Integer raises ClassCastException out of the constructor.
         theTransactionDelay = new Integer(kDefaultTransactionDelay);
      }

      if (Invocations) exit(this);
   }

   /**
    * Inserts a set request into the internal vector of requests
    *
    * @param anObjectId ObjectId of data key being set
    * @param aValue new value for data key being set
    * @param aResult object to hold result of set request
    * @param aDataObject data object to use for set
    */
   public synchronized void insert(ObjectId anObjectId, Object aValue,
           SetResult aResult, IDataObject aDataObject) {
      if (Invocations) enter(this);

      // A request with any null argument is dropped without notice, and its SetResult is never
      // marked at all.
      if (anObjectId != null && aValue != null && 
              aResult != null && aDataObject != null) {
         theSetRequests.add(new SetRequest(anObjectId,aValue,
                 aResult,aDataObject));
         
      }

      if (Invocations) exit(this);
   }

   /**
    * To be used only by threadEntry()
    *   Removes the first request in the requests vector
    *
    * @return the first set request in the internal vector
    */
   private synchronized SetRequest remove() {
      if (Invocations) enter(this);
      SetRequest aRequest = null;
      try {
         // Vector.remove(0) on an empty vector throws ArrayIndexOutOfBoundsException, which is
         // swallowed here, so an empty queue yields null.
         aRequest = ((SetRequest)theSetRequests.remove(0));
      } catch (ArrayIndexOutOfBoundsException e) {}
      if (Invocations) exit(this);
      return aRequest;
   }

   /**
    * To be used only by stop()
    *   Clears the vector of requests    
    */
   private synchronized void reset() {
      if (Invocations) enter(this);
      theSetRequests.clear();
      if (Invocations) exit(this);
   }

   /**
    * Causes the request runner to start executing set requests
    */
   public void start() {
      if (Invocations) enter(this);
      // Restarting first drains and clears the queue through stop(), so requests queued before a
      // restart either run or are discarded, never carried into the new thread.
      if (theThread != null){stop();}
      if (OEM) OEMDebug.log("start " + theSetRequests.size());
      // The delay is read once at start, so it stays fixed for the life of this thread.
      theThread = new PowerSourceThread(this,theTransactionDelay.longValue(),
              kThreadName);
      theThread.start();
      if (Invocations) exit(this);
   }

   /**
    * Stops the request runner from executing set requests
    */
   public void stop() {
      if (Invocations) enter(this);
      // give the thread up to 10 seconds to finish execution
      for (int counter = 0;
              counter < 100 && !theSetRequests.isEmpty();counter++) {
         int sleepTime = 100;
         try {
            Thread.sleep(sleepTime);
         } catch (Exception e) {}
      }

      // kill the thread
      if (OEM) OEMDebug.log("stop " + theSetRequests.size());
      // Interrupting, nulling the thread and clearing the queue happen under one lock, so
      // threadEntry cannot run setData while the queue is being torn down.
      synchronized (this) {
         if (theThread != null) {
            theThread.interrupt();
            theThread = null;
         }
         // Requests still queued after the wait are dropped without their SetResult being set.
         reset();
         if (OEM) OEMDebug.log("theThread.interrupt()");
      }
      if (Invocations) exit(this);
   }

   /**
    * Main execution method
    *   Gets the first request in the vector and passes it to the
    *   setData() method of its data object
    */
   public void threadEntry() {
      if (Invocations) enter(this);
      SetRequest aRequest = null;

      aRequest = remove();
      // A request taken after stop has nulled or interrupted the thread is not executed but is
      // still marked unsuccessful, so its caller sees a failure rather than no answer.
      if (theThread != null && !theThread.isInterrupted() && aRequest != null) {
         try {
            // Holding the lock during setData serializes each set against insert, stop and reset
            // for the whole device call.
            synchronized(this) {
               aRequest.getDataObject().setData(aRequest.getObjectId(),
                                             aRequest.getValue(),aRequest.getResult());
            }
         } catch (CommunicationException e) {
            if (OEM) OEMDebug.log(e.toString());
            aRequest.getResult().setSuccessful(false); 
         } catch (Exception e) {
            if (OEM) OEMDebug.log(e);
            aRequest.getResult().setSuccessful(false);
         }
      }else{
         if (aRequest != null) {
            aRequest.getResult().setSuccessful(false);
         }
      }

      if (Invocations) exit(this);
   }
}
