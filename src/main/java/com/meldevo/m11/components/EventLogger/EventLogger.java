/*
 * Exposes an event log as a data source: a Trigger set chooses which events are logged and hands
 * them to an IndependentLogger, which keeps the log file. init must run first; it builds the
 * triggers and reads saved triggers, log size, log location and the on/off flag from permanent
 * storage. start then creates the logger, wires it to the triggers and applies those saved values
 * before marking the component running. get and set answer only while running, and they save each
 * trigger, flag, size or location change back to storage. stop releases both parts.
 */
package com.meldevo.m11.components.EventLogger;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.EventLogger.Logger.IndependentLogger;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.services.eventLoggingGroup.BulkRegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.BulkUnregisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.Count;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.eventLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.eventLoggingGroup.ExportLogFile;
import com.meldevo.m11.ds.services.eventLoggingGroup.FormattedEventInfo;
import com.meldevo.m11.ds.services.eventLoggingGroup.GetRange;
import com.meldevo.m11.ds.services.eventLoggingGroup.Group;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileLocation;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileMaximumSize;
import com.meldevo.m11.ds.services.eventLoggingGroup.LoggedEvents;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.UnRegisterEventToLog;
import com.meldevo.m11.util.Sleep;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Acts both as the component the framework starts and stops and as the data source it queries;
 * every get and set first checks theState.
 */
public class EventLogger implements IM11Component, IDataSource{
	
   //---------------------------------------------------------------------
   //                      Private Members
   //---------------------------------------------------------------------
   private static final String kComponentName           = "Event Logger";
   /**
    * Keys under which values are saved in permanent storage, all under this component's ID.
    */
   private static final String kTriggersIdentifier      = "Triggers";
   private static final String kMaximumLogSize          = "SizeOfEventLog";
   private static final String kLocationOfLog           = "LocationOfEventLog";
   private static final String kLoggingEnabled          = "EnableLogging";
   private static final String kComponentVersion        = "1.0.0";
   /**
    * Created in init, given its consumer in start and set to null in stop; getInterface hands it
    * out as the EventConsumer.
    */
   private Trigger theTriggers                          = null;
   /**
    * Holds kStoppedState until start has finished and again after stop; get and set test it before
    * touching the logger.
    */
   private M11ComponentSynchronizer theState                     = null;
   /**
    * Created anew on each start, so any earlier logger is gone once stop has run.
    */
   IndependentLogger theIndependentLogger               = null;
   private IDataSource theDataSource                    = null;
   /**
    * The values below are read in init and applied in start; a null means nothing usable was
    * saved, and the logger's default is kept.
    */
   private IPermanentStorage thePermanentStorage;
   private Integer theLogSize                           = null;
   private String theLogLocation                        = null;
   /**
    * Stays TRUE unless storage holds a Boolean under kLoggingEnabled or set changes it.
    */
   private Boolean theLoggingEnabled                    = Boolean.TRUE;
   private Vector theSavedTriggers                      = null;
   
   /**
    * Begins stopped, so every get and set is refused until init and start have run.
    */
   public EventLogger() {
      // state 1: stopped, state 2: started
      theState = new M11ComponentSynchronizer(M11ComponentSynchronizer.kStoppedState);
   }

   /**
    * Chooses the answer by comparing the OID with each known value in turn; only the trigger list
    * and the on/off flag come from this class, and the rest come from the logger.
    */
   public GetResult get(ObjectId aOid)
      throws InvalidObjectIdException, CommunicationException {
      GetResult aGetResult = new GetResult();

      // Make sure event logger is initialized before trying to do anything.
      if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
         // The trigger list is read from the live Trigger object, not from storage, so it shows
         // registrations not yet saved.
         if (aOid.equals(ListOfEventsToLog.kOid))
         {
            // Get triggers is a special case.
            aGetResult.setValue(theTriggers.getTriggers());
         } else {
               // The cached field is returned, so the value matches the last init or set even if a
               // storage write failed.
               if (aOid.equals(EnableLogging.kOid))
               {
                   aGetResult.setValue(theLoggingEnabled);
               } else
               if (aOid.equals(Count.kOid))
               {
                   // the number of entries the range reads
                   aGetResult.setValue(new Integer(((ILogAccessor) theIndependentLogger.get(LoggedEvents.kOid).getValue()).getSize()));
               } else
               if (aOid.equals(LoggedEvents.kOid))
               {
            	       // LoggedEvents, the maximum size and the location are passed to the
            	       // logger's own get, and its result is returned as is; Count above reads the
            	       // same LoggedEvents value as an ILogAccessor and gives its size.
            	       aGetResult = theIndependentLogger.get(aOid);
               } else {
           	           if (aOid.equals(LogFileMaximumSize.kOid))
               		  { 
                          aGetResult   = theIndependentLogger.get(aOid);
               		  } else {
                 	           if (aOid.equals(LogFileLocation.kOid))
              		      {
                             aGetResult   = theIndependentLogger.get(aOid);
              		      } else {
                 	               // An unknown OID yields an error result, not an exception,
                 	               // which differs from the typed get's default case.
                 	               aGetResult.setError();
              		      }
               		  }
               	
               }
         }
      } else {
         // Before start or after stop, every OID gives an error result.
         aGetResult.setError();
      }

      return aGetResult;
   }

   /**
    * aType selects what is asked: 0 the value, 1 availability, 2 and 3 unsupported, anything else
    * an exception. The state check comes first, so while stopped even a bad type returns only an
    * error result.
    */
   public GetResult get(ObjectId anObjectID, int aType)
      throws InvalidObjectIdException, CommunicationException {
      GetResult aResult = new GetResult();
      
      // Make sure event logger is initialized before trying to do anything.
      if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
      	 switch (aType) {
            case 0: {
               aResult = get(anObjectID);
               break;
            }

            case 1: {
               // Availability is reported true for any OID, known or not, as long as the component
               // is running.
               aResult.setValue(new Availability(true));
               
               break;
            }

            case 2: {
               aResult = new GetResult();
               aResult.setError(); // not supported 
               break;
            } 
            
            case 3: {
               aResult = new GetResult();
               aResult.setError(); // not supported 
               break;
            } 
            
         // For example, aType 7 while running logs the OID and type when Development is set and
         // throws InvalidObjectIdException.
         default: {
            ParameterDebugModel theModel = new ParameterDebugModel(anObjectID, new Integer(aType));
            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "Get:  bad ID or type");
            if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
            throw(new InvalidObjectIdException());
         }
      }
      } else {
         // This log call is not guarded by M11Debug.Development, unlike the others.
         M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName + "Get:  event logger not initialized");
         aResult.setError();
      }

      return aResult;
   }

  /**
   * Only the log's range takes an argument, "start,end" or "start,end,order" (indexes from the oldest
   * entry, the end excluded; order ASC or DESC), as the data log's range: each entry of the log as its
   * date and text. Any other OID is not supported.
   */
  public GetResult get(ObjectId anObjectID, Object aSetObject)
     throws InvalidObjectIdException, CommunicationException, InvalidValueException {
     // If either test fails, control falls through to the exception below, so a stopped logger
     // throws rather than returning an error.
     if (theState.getState() == M11ComponentSynchronizer.kRunningState && anObjectID.equals(GetRange.kOid)) {
        GetResult aGetResult = new GetResult();
        // A snapshot of every entry, oldest first, is taken once; the indexes below refer to it.
        Vector anEntries = ((ILogAccessor) theIndependentLogger.get(LoggedEvents.kOid).getValue()).getAll();
        StringTokenizer aTokens = new StringTokenizer(aSetObject.toString(), ",");
        try {
           // Start is raised to 0 and end lowered to the entry count, so "-3,100" on four entries
           // reads indexes 0 to 3, and "2,5" on ten entries reads 2, 3 and 4; start at or past end
           // gives an empty range.
           int aStart = Math.max(Integer.parseInt(aTokens.nextToken().trim()), 0);
           int anEnd = Math.min(Integer.parseInt(aTokens.nextToken().trim()), anEntries.size());
           // the logger's lines: date, time and the event's text, tab separated
           SimpleDateFormat aFormat = new SimpleDateFormat("MM/dd/yyyy\tHH:mm:ss");
           Vector aRange = new Vector();
           for (int i = aStart; i < anEnd; i++) {
              String aLine = anEntries.elementAt(i).toString();
              ParsePosition aPosition = new ParsePosition(0);
              // Parsing begins at offset 0 and moves aPosition past the date and time, for example
              // past "03/14/2021\t09:30:05", so the rest of the line is the event text.
              Date aDate = aFormat.parse(aLine, aPosition);
              // A line that does not start with a date leaves aDate null and is skipped, so the
              // range can hold fewer than end minus start entries.
              if (aDate != null) aRange.add(new FormattedEventInfo(aLine.substring(aPosition.getIndex()).trim(), null, aDate));
           }
           // A missing third token or any word other than DESC, case ignored, leaves the
           // oldest-first order.
           if (aTokens.hasMoreTokens() && aTokens.nextToken().trim().equalsIgnoreCase("DESC")) Collections.reverse(aRange);
           aGetResult.setValue(aRange);
        } catch (Exception e) {
           aGetResult.setError();
        }
        return aGetResult;
     }
     throw (new InvalidObjectIdException("This component does not support this method."));
  } 
   
  /**
   * This ID is also the key under which every value is saved, so changing the string would leave
   * earlier saved values unread.
   */
  public ComponentID getComponentID()
  {
     String anId = "EventLogger";
     return (new ComponentID(anId));
  }       

  public String getComponentName()
  {
     return(kComponentName);
  }       

  public String getComponentVersion()
  {
     return(kComponentVersion);
  }       

  /**
   * DataSource gives this object and EventConsumer gives the Trigger set, which is null before
   * init and after stop; any other ID throws.
   */
  public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException
  {
     Object aTheInterface = null;
     
     if (anInterfaceID.equals(DataSource.kOid)) {
        aTheInterface = this;
     } else {
      if(anInterfaceID.equals(EventConsumer.kOid)) {
        aTheInterface = theTriggers;
       
      } else { // bad interface id
     
         ParameterDebugModel theModel = new ParameterDebugModel(anInterfaceID);
         if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "getInterface: bad interfac ID (anInterfaceID)");
         if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
         throw(new InvalidObjectIdException("Interface Not Supported"));
      } 
     }      

     return aTheInterface;
  }

  /**
   * Only the group OID is listed; the individual OIDs that get and set accept are not enumerated.
   */
  public Enumeration getSupportedOids()
  {
     Vector anOids = new Vector();

     anOids.addElement(Group.kOid);

     return(anOids.elements());
  }

  /**
   * Must run before start, which uses theTriggers and the values read here.
   */
  public void init(IPermanentStorage anIPermanentStorage)
     throws ComponentFailureException
  {
	 theTriggers = new Trigger ();
	 thePermanentStorage = anIPermanentStorage;
	 try
	 {
	  // each is read on its own: one that was never saved leaves the others
	  theSavedTriggers = (Vector)thePermanentStorage.readData(getComponentID(),kTriggersIdentifier);
	 }
	 catch (Exception e)
	 {
		   if (M11Debug.Development) M11Debug.log (M11Debug.kSeverityDevelopment, kComponentName, "Init:  could not read from permanent storage");
	 }
	 try
	 {
	  // A missing value or one of another type is caught, leaving the field null so start keeps
	  // the logger's default.
	  theLogSize       = (Integer) thePermanentStorage.readData(getComponentID(),kMaximumLogSize);
     }
     catch (Exception e)
     {
	 }
	 try
	 {
      theLogLocation   = (String)thePermanentStorage.readData(getComponentID(),kLocationOfLog);
     }
     catch (Exception e)
     {
	 }
	 try
	 {
	  // The stored value is read once for the type test and again for the assignment; a null or
	  // non-Boolean value keeps the TRUE default.
	  if (thePermanentStorage.readData(getComponentID(),kLoggingEnabled) instanceof Boolean)
	     theLoggingEnabled = (Boolean)thePermanentStorage.readData(getComponentID(),kLoggingEnabled);
	 }
	 catch (Exception e)
	 {
	 }
	 // The flag is passed on at once, so the triggers honour it from the first event.
	 theTriggers.setLoggingEnabled(theLoggingEnabled.booleanValue());
  }

  public SetResult set(	ObjectId anObjectID, 
  							Object aSetObject)
     throws InvalidValueException, InvalidObjectIdException, CommunicationException
  {
     SetResult aResult = new SetResult();
     if (theState.getState() == M11ComponentSynchronizer.kRunningState)
     {
    	ParameterDebugModel theModel;
     			
    	 if (anObjectID.equals(BulkRegisterEventToLog.kOid) || anObjectID.equals(BulkUnregisterEventToLog.kOid))
    	 {
    		 // a list of event ids (the event actions page's, a profile's): each is registered or
    		 // unregistered as RegisterEventToLog and UnRegisterEventToLog do, with no delay
    		 for (Object anEventId : (Vector) aSetObject)
    		 {
    			 // Each list item's text becomes the event ObjectId, bound to 0, the same shape a
    			 // single register or unregister receives.
    			 VariableBinding aVarBind = new VariableBinding(new ObjectId(anEventId.toString()), new Integer(0));
    			 if (anObjectID.equals(BulkRegisterEventToLog.kOid)) theTriggers.addTrigger(aVarBind); else theTriggers.removeTrigger(aVarBind);
    		 }
    		 try
    		 {
    			 // One write after the loop saves the whole resulting list, so a storage failure
    			 // gives an unsuccessful result while the in-memory changes stay.
    			 thePermanentStorage.writeData(getComponentID(),kTriggersIdentifier, theTriggers.getTriggers());
    			 aResult.setSuccessful(true);
    		 }
    		 catch (Exception e)
    		 {
    			 aResult.setSuccessful(false);
    		 }
    		 return aResult;
    	 }
    	 if (anObjectID.equals(RegisterEventToLog.kOid))
         {
        	// aSetObject must be a VariableBinding; the trigger is added before saving, so it
        	// stays active even if the write fails.
        	VariableBinding aVarBind = (VariableBinding) aSetObject;
  	        theTriggers.addTrigger(aVarBind);
  	     	try 
   			{
   				// The full trigger list is written each time, replacing what init will read on the
   				// next run.
   				thePermanentStorage.writeData(getComponentID(),kTriggersIdentifier, theTriggers.getTriggers());
   				aResult.setSuccessful(true);
   			}
   		catch (Exception e)
   			{
   				theModel = new ParameterDebugModel(theTriggers.getTriggers());
   				if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "Set:  could not write to permanent storage (theTriggers.getTriggers())");
      	        if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
   				aResult.setSuccessful(false);
   			}
         } else {
        	 
        	if (anObjectID.equals(UnRegisterEventToLog.kOid))
        	{
        		// Removal happens in memory first, as in registration, and only the save can fail.
        		VariableBinding aVarBind = (VariableBinding) aSetObject;
  	            theTriggers.removeTrigger(aVarBind);
        		try 
   				{
                   thePermanentStorage.writeData(getComponentID(),kTriggersIdentifier, theTriggers.getTriggers());
   				    aResult.setSuccessful(true);
   				}
   			    catch (Exception e)
   			    {
   			    	theModel = new ParameterDebugModel(theTriggers.getTriggers());
   			    	if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "Set:  could not write to permanent storage (theTriggers.getTriggers())");
   			    	if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
   			    	aResult.setSuccessful(false);
   			    }
        	}
        	else
        	{
           	 if (anObjectID.equals(EnableLogging.kOid))
           	 {
           		 // logging on or off: the triggers hand no event to the logger while it is off
           		 theLoggingEnabled = (Boolean)aSetObject;
           		 theTriggers.setLoggingEnabled(theLoggingEnabled.booleanValue());
           		 try
           		 {
           			 // The new flag is already in effect; only the save's outcome is reported.
           			 thePermanentStorage.writeData(getComponentID(),kLoggingEnabled, theLoggingEnabled);
           			 aResult.setSuccessful(true);
           		 }
           		 catch (Exception e)
           		 {
           			 aResult.setSuccessful(false);
           		 }
           	 } else
           	 if (anObjectID.equals(ExportLogFile.kOid))
           	 {
           		 // the log, as the logger keeps it, is copied to the file named
           		 try
           		 {
           			 // The source path is asked of the logger at copy time, so a location set
           			 // earlier in this run is used; REPLACE_EXISTING overwrites the target, and a
           			 // missing source or bad path gives an unsuccessful result.
           			 String aLog = (String)theIndependentLogger.get(LogFileLocation.kOid).getValue();
           			 Files.copy(Paths.get(aLog), Paths.get((String)aSetObject), StandardCopyOption.REPLACE_EXISTING);
           			 aResult.setSuccessful(true);
           		 }
           		 catch (Exception e)
           		 {
           			 aResult.setSuccessful(false);
           		 }
           	 } else
           	 if (anObjectID.equals(EraseLogFile.kOid))
           	 {
           		 // Erasing is left wholly to the logger, and nothing is saved to storage.
           		 aResult = theIndependentLogger.set(anObjectID,aSetObject);
           	 }else
           	 {
           		 if (anObjectID.equals(LogFileLocation.kOid))
                 {
                    // The result is the logger's; a failed storage write is only logged, so the
                    // value may be lost at the next init even though success is reported.
                    aResult = theIndependentLogger.set(anObjectID,aSetObject);
                    try 
        			{
        			   thePermanentStorage.writeData(getComponentID(),kLocationOfLog, aSetObject);
        			}
        		    catch (Exception e)
        			{
        		   	 theModel = new ParameterDebugModel(aSetObject);
        		   	 if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "Set:  could not write to permanent storage (LogLocation)");
        		     if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
        			}
                } else {
                   	 // Handled as the location above, under kMaximumLogSize; an OID matching none
                   	 // of these branches returns the SetResult as it was constructed.
                   	 if (anObjectID.equals(LogFileMaximumSize.kOid))
                   	 {
                   		 aResult = theIndependentLogger.set(anObjectID,aSetObject);
                   		 try 
             			 {
                			thePermanentStorage.writeData(getComponentID(),kMaximumLogSize, aSetObject);
             			 }
             		     catch (Exception e)
             			 {
                	   	   theModel = new ParameterDebugModel(aSetObject);
                		   if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "Set:  could not write to permanent storage (MaxLogSize)");
                		   if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
             			 }
                   	 }    
                     
                }
           	 }
        	}
         }
     }
     else
     {
 	    // Logged without the Development guard, and the request is refused.
 	    M11Debug.log (M11Debug.kSeverityDevelopment, kComponentName + "Set:  Event Logger not initialized");
	    aResult.setSuccessful(false);
     }
     
     return aResult;
  }

  /**
   * The stored reference is cleared by stop.
   */
  public void setDataSource(IDataSource aDataSource)
  {
     this.theDataSource = aDataSource;
  }

  public void start()
     throws ComponentFailureException
  {
     try {
        // A fresh logger is made on every start; the order below wires the consumer, starts it and
        // pauses before the saved triggers are replayed.
        theIndependentLogger = new IndependentLogger ();
     }
     catch (IOException e)
     {
 	    if (M11Debug.Development) M11Debug.log (M11Debug.kSeverityDevelopment, kComponentName, "init:  Independent logger failure");
	    // The state stays stopped, so get and set keep refusing requests.
	    throw (new ComponentFailureException("Independent Logger failure"));
     }
     	     
     // The consumer is set before the logger starts and before triggers are added, so the first
     // matching event has somewhere to go.
     theTriggers.setTriggerConsumer(theIndependentLogger);

     theIndependentLogger.start();
     Sleep theSleepClass = new Sleep(1);
     
     theSleepClass.goToSleep();
     
     try
     {
        // what was not saved keeps the logger's default
        Enumeration anEnumeration = theSavedTriggers != null ? theSavedTriggers.elements() : new Vector().elements();
        VariableBinding aVariableBinding = null;
        while (anEnumeration.hasMoreElements())
        {
           aVariableBinding =(VariableBinding) (anEnumeration.nextElement());
           theTriggers.addTrigger(aVariableBinding);
        }  
        // These run in the same try as the trigger loop, so a failing saved trigger skips the size
        // and location too, leaving the logger's defaults.
        if (theLogSize != null) theIndependentLogger.set(LogFileMaximumSize.kOid, theLogSize);
        if (theLogLocation != null) theIndependentLogger.set(LogFileLocation.kOid, theLogLocation);
      } catch (Exception e) {
    	  if (M11Debug.Development) M11Debug.log (M11Debug.kSeverityDevelopment, kComponentName, "Start:  Could not set up log file parameters");
      }
     
     
     // Set last so that get and set see a running state only once triggers and log settings are in
     // place.
     theState.setState(M11ComponentSynchronizer.kRunningState);
  }

  public void stop()
  {
     // The state goes to stopped first, so concurrent gets and sets are refused before the parts
     // are torn down.
     theState.setState(M11ComponentSynchronizer.kStoppedState);
     theDataSource = null;
     if (theTriggers != null)
     {
        theTriggers.stop();
        // With theTriggers null, init has to run again before another start.
        theTriggers = null;
     }  
     if (theIndependentLogger != null)
     {
        theIndependentLogger.stop_logging();
        theIndependentLogger = null;
     }  
  }
  
}
