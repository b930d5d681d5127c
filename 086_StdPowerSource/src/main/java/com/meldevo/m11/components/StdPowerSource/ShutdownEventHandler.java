package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.powersource.dependentDevices.ListOfDevices;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceShutdownDelay;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffTime;
import com.meldevo.m11.ds.services.shutdownGroup.TotalShutdownDelay;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

/*
	ShutdownEventHandler()
	This class will set the PWR Chute Pro to shutdown if the
	server is running on PWR Chute Pro, and the server is using 
	PWR Chute Pro to shut itself down.
*/

public class ShutdownEventHandler implements IEventHandler {

   /**
    * Seconds, used when the total shutdown delay cannot be read.
    */
   private static final int kDefaultShutdownTime = 60;
   private static final boolean kDefaultTurnOffPowerSourceFlag = true;
   /**
    * Milliseconds slept between readiness checks. With three retries a single read waits up to
    * about 3 s.
    */
   private static final int kRequestTimeout = 1000;
   private static final int kRequestRetryCount = 3;

   //--------------------------------------------------------------------  
   /**
     *   This event handler constructure
     *   builds the initial state for this object
     *   such that it can process a predefined event.
     *
     *   @see       IEventHandler
     *   @see       PowerSourceComponent
     *   @see       DataConsumerAdapter
     *   @see       ShutdownStarting
	  */
   
   ShutdownEventHandler( PowerSourceComponent aPowerSourceObjectRef,
                         DataConsumerAdapter  anObjectReference ) {
      thePowerSourceComponent = aPowerSourceObjectRef;
      theDataConsumerAdapter = anObjectReference;
      theTriggerObjectId = ShutdownStarting.kOid;
   	try {
   		// If the local host cannot be resolved, the address stays null. isServerRegistered then
   		// finds no match and returns false, so no turn-off value is written.
   		theLocalServerAddress = InetAddress.getLocalHost();
   	}
   	catch (Exception e) { theLocalServerAddress = null; }
   }

   //--------------------------------------------------------------------  
   public void execute() {
      DEBUG.Trace("Shutdown starting event received");
      processShutdownStartingEvent();
   }

   //--------------------------------------------------------------------   
   /**
      This routine is the brain of the event handler.
	   <br/>  This routine will activate the UPS on 
      shutdown if the server is using PWRChute Pro
     *
      @see PowerSourceComponent
      @see DataConsumerAdapter
     */

   private void processShutdownStartingEvent() {

      DEBUG.Trace("Entering ShutdownEventhandler.processShutdownStartingEvent");

      // Both reads happen before branching, and each delay read below may add up to about 3 s. One
      // run can therefore block for roughly 9 s before writing.
      boolean anActivateUpsOnShutdownFlag = isPowerSourceTurnedOffOnShutdown();
      boolean shutdownIsPending = isTurnOffPending();

      if (anActivateUpsOnShutdownFlag) {
         DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent turn off power source");
         Integer totalShutdownDelay = getTotalShutdownTime();
         Integer remainingShutdownDelay = getRemainingTurnOffDelayTime();
         // turn off the UPS
         if (shutdownIsPending) {
            DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent power source already turning off");
            // don't set the adapter turn off time on the power source
            Integer newTurnOffDelay = new Integer((totalShutdownDelay.intValue()-1)/60+1);
            // A pending delay is only ever lengthened. When the remaining time cannot be read
            // (null), the new value is written if the server is registered.
            if (remainingShutdownDelay!=null && newTurnOffDelay.intValue() <= remainingShutdownDelay.intValue()) { 
               // don't set it to a shorter, or equal delay time
            } else if (isServerRegistered()) {
               DEBUG.Trace("Increasing the adapter's shutdown delay to "+newTurnOffDelay);                           
               try {
                  IDataSource aDataSource = theDataConsumerAdapter.getDataSource();
                  if (aDataSource != null) {
                     // A pending turn-off has its delay changed through PowerSourceShutdownDelay
                     // rather than restarted through PowerSourceTurnOffTime.
                     aDataSource.set(PowerSourceShutdownDelay.kOid, newTurnOffDelay.toString());
                  } else {
                     DEBUG.Log("Could not set RequiredShutdownDelay");
                  }
               } catch (Exception e) {
                  DEBUG.Log("Could not set RequiredShutdownDelay");                  
               }    
            }
         } else {
            //we are turning off the power source
            DEBUG.Trace("ShutdownEventhandler.processShutdownStartingEvent turning off power source");
            Integer newTurnOffDelay = new Integer((totalShutdownDelay.intValue()-1)/60+1);
            if (isServerRegistered()) {
               DEBUG.Trace("Signalling the adapter to turn off in  "+newTurnOffDelay);
               try {
                  IDataSource aDataSource = theDataConsumerAdapter.getDataSource();
                  if (aDataSource != null) {
                     // A failed write is only logged and is not retried.
                     aDataSource.set(PowerSourceTurnOffTime.kOid, newTurnOffDelay.toString());
                  } else {
                     DEBUG.Log("Could not set shutdown adapter");
                  }
               } catch (Exception e) {
                  DEBUG.Log("Could not set shutdown adapter");
               }
            }
         }
      }

      DEBUG.Trace("Leaving ShutdownEventhandler.processShutdownStartingEvent");
   
   }

    
   //--------------------------------------------------------------------
   /**
      This routine checks whether the local server is in the
      power source's list of devices.
      If the list cannot be read, the server is assumed to be registered.
      @see ListOfDevices
   */

   public boolean isServerRegistered() {

   	boolean retVal = false;

   	try {
   		// A null data source returns false, unlike a failed read, which counts as registered. Any
   		// exception sets true, including a value that is not a Vector of InetAddress.
   		IDataSource dataSource = (theDataConsumerAdapter.getDataSource());
   		if (( dataSource != null) ) {
   			GetResult aGetResult = dataSource.get(ListOfDevices.kOid);
   			for (Enumeration anEnum = ((Vector) aGetResult.getValue()).elements(); anEnum.hasMoreElements(); ) {
   				InetAddress server = (InetAddress)	anEnum.nextElement();
   				if ( theLocalServerAddress != null) 
   					if (server.equals(theLocalServerAddress)) {
   						retVal = true;
   					}
   			}
   		}
   	}
   	catch (Exception e) { retVal = true; }

   	return retVal;

   }
    
   
   //--------------------------------------------------------------------
   /**
      This method gets the total shutdown time from the data source.
      If that data cannot be read, the default shutdown value is used.
      
      @return the shutdown time in seconds
   */
      
   private Integer getTotalShutdownTime() {
      Integer theShutdownTimeInSeconds;
      GetResult theGetResult = null;
      try {
         IDataSource dataSource = theDataConsumerAdapter.getDataSource();
         if (dataSource != null) {   
            theGetResult = dataSource.get(TotalShutdownDelay.kOid);
            int attempts = 0;
            // The result is checked once more after the last sleep, so a value that becomes ready
            // during the third wait is still used.
            while (theGetResult.isReady()==false && attempts< kRequestRetryCount) {
               try { Thread.sleep(kRequestTimeout); }
               catch (InterruptedException e) { }
               attempts++;
            }
            if (theGetResult.isReady()==true && !theGetResult.hasError()) {
               theShutdownTimeInSeconds = (Integer)theGetResult.getValue();
            } else {
               theShutdownTimeInSeconds = new Integer(kDefaultShutdownTime);
            }
         } else theShutdownTimeInSeconds = new Integer(kDefaultShutdownTime);
         
      } catch (InvalidObjectIdException e) { theShutdownTimeInSeconds = new Integer(kDefaultShutdownTime); }
      catch (CommunicationException ee){ theShutdownTimeInSeconds = new Integer(kDefaultShutdownTime); }
      return theShutdownTimeInSeconds;
   }
   
   
   //--------------------------------------------------------------------
   /**
      This method gets the remaining shutdown time from the data source.
      If that data cannot be read, remaining time null. 
      
      @return the shutdown time in minutes
   */
      
   private Integer getRemainingTurnOffDelayTime() {
      // Returns null on any failure. The caller then treats the remaining delay as unknown.
      GetResult theGetResult = null;
      Integer result;
      try {
         IDataSource dataSource = theDataConsumerAdapter.getDataSource();
         if (dataSource != null) {   
            theGetResult = dataSource.get(PowerSourceTurnOffTime.kOid);
            int attempts = 0;
            while (theGetResult.isReady()==false && attempts< kRequestRetryCount) {
               try { Thread.sleep(kRequestTimeout); }
               catch (InterruptedException e) { }
               attempts++;
            }
            if (theGetResult.isReady()==true && !theGetResult.hasError()) {
               result = (Integer)(theGetResult.getValue());
            } else {
               result = null;
            }
         } else result = null;
         
      } catch (InvalidObjectIdException e) { result = null; }
      catch (CommunicationException ee){ result = null; }
      return result;
   }
   
   
   //--------------------------------------------------------------------  
   /**
      This method will determine if the PowerSourceComponent powers off on shutdown
      
      @return true if the power source turns off on shutdown
   */
   
   private boolean isPowerSourceTurnedOffOnShutdown() {
      // Defaults to true when the component or its flag is missing, so the power source is turned
      // off unless the flag says otherwise.
      boolean result = true;
      if( thePowerSourceComponent != null) {
         Boolean anActivateUpsOnShutdown = ((Boolean)
                thePowerSourceComponent.getTurnOffUpsFlag());
         if ( anActivateUpsOnShutdown != null ) {  
             if ( anActivateUpsOnShutdown instanceof Boolean)
                result = ((Boolean)anActivateUpsOnShutdown).booleanValue();
         }
      } 
      return result;
   }
    
    
   //--------------------------------------------------------------------  
   /**
      This method will determine if the PowerSourceComponent powers is pending
      
      @return true if the power source turn off is pending
   */
   
   private boolean isTurnOffPending() {
      // Defaults to false when the state cannot be read. The caller then takes the turn-off path
      // instead of extending a delay.
      Boolean result;
      try {
         IDataSource dataSource = theDataConsumerAdapter.getDataSource();
         if (dataSource != null) {   
            GetResult theGetResult = dataSource.get(PowerSourceTurnOffPending.kOid);
            int attempts = 0;
            while (theGetResult.isReady()==false && attempts< kRequestRetryCount) {
               try { Thread.sleep(kRequestTimeout); }
               catch (InterruptedException e) { }
               attempts++;
            }
            if (theGetResult.isReady()==true && !theGetResult.hasError()) {
               result = (Boolean) theGetResult.getValue();
            } else {
               result = Boolean.FALSE;
            }
         } else result = Boolean.FALSE;
      } catch (InvalidObjectIdException e) { result = Boolean.FALSE; }
      catch (CommunicationException ee){ result = Boolean.FALSE; }
      return result.booleanValue();
   }

   /**
    * This handler runs for the ShutdownStarting event.
    */
   public ObjectId getTriggerObjectId(){ return theTriggerObjectId; }

   private ObjectId               theTriggerObjectId;
   private PowerSourceComponent   thePowerSourceComponent;
   private DataConsumerAdapter    theDataConsumerAdapter;
   private InetAddress            theLocalServerAddress;
}
