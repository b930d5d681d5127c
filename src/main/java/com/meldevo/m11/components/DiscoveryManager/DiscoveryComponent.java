/*
 * Wraps a DiscoveryManager so the component framework can configure, start and stop network
 * discovery. init builds the manager from permanent storage, and getInterface hands out this
 * object for the data and event consumer roles and the manager for the event producer role. get
 * reads the subnet list. set either writes the subnet list or starts and stops discovery according
 * to a control value. On AllComponentsStarted and PasswordChanged events, update copies the first
 * user's name and password, read through the data source given to setDataSource, into the manager
 * for use the next time discovery is initialized. init must run before get, the subnet branch of
 * set and update, since they use the manager without a null check.
 */
package com.meldevo.m11.components.DiscoveryManager;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Discovery.Config.GetSubnetList;
import com.meldevo.m11.ds.Consolidator.Discovery.Config.SetSubnetList;
import com.meldevo.m11.ds.Consolidator.Discovery.Control.ControlDiscovery;
import com.meldevo.m11.ds.Consolidator.Discovery.Group;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserList;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Concrete implementation of the DiscoveryComponent for operation within the M11 
 * architecture.
 */
public class DiscoveryComponent implements IComponent, IM11Component, IDataSource,
      IDataConsumer, IEventConsumer {
   //Component Name
   private static final String kComponentName = "DiscoveryManager";
   //Component ComponentID
   private static final ComponentID kComponentId = new ComponentID(kComponentName);
   //Component Version
   private static final String kComponentVersion = "1.0.0";
   //Debug Group ID
   public static final String kDebugGroupId = "DiscoveryManager";
   
   /**
    * Null until init runs; stop and the control branch of set test for null before using it.
    */
   private DiscoveryManager theDiscoveryManager;
   /**
    * Supplied by setDataSource and used only by getUsername and getPassword; if it is never set,
    * the resulting exception is caught there and null is returned.
    */
   private IDataSource theDataSource;
   /**
    * Holds only Group.kOid after init, and getSupportedOids advertises it.
    */
   private Vector theSupportedOids = new Vector();
   /**
    * Holds the most recently registered producer; unRegisterEventProducer unregisters through it.
    */
   private IEventProducer theEventProducer;
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#init(com.meldevo.m11.arch.storage.IPermanentStorage)
    */
   public void init(IPermanentStorage aStorage) throws ComponentFailureException {
      theDiscoveryManager = new DiscoveryManager(aStorage, kComponentId);
      theSupportedOids.add(Group.kOid);
   }
   
   /**
    * Default start method.
    * @throws ComponentFailureException Not thrown
    */
   public void start() throws ComponentFailureException {}
   
   /**
    * Default suspend method.
    */
   public void suspend() {}
   
   /**
    * Default resume method.
    */
   public void resume() {}
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#start(com.meldevo.m11.arch.storage.ITemporaryStorage)
    */
   public void start(ITemporaryStorage aTempStorage) throws ComponentFailureException {
      // The lifecycle start does nothing further; discovery begins only when set receives
      // ControlDiscovery with value "1".
      start();
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#stop()
    */
   public void stop() {
      // The check lets stop be called before init. The manager's stop closes both sockets, waits
      // up to one second for each thread and fires DiscoveryStopped.
      if (theDiscoveryManager != null) {
    	  theDiscoveryManager.stop();
      }
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#stop(com.meldevo.m11.arch.storage.ITemporaryStorage)
    */
   public void stop(ITemporaryStorage aStorage) {
      stop();
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#getInterface(com.meldevo.m11.arch.ObjectId)
    */
   public Object getInterface(ObjectId anOid) throws InvalidObjectIdException {
      Object returnValue = null;
      
      if (anOid.equals(DataSource.kOid)) {
         returnValue = this;
      } else if (anOid.equals(DataConsumer.kOid)) {
         returnValue = this;
      } else if (anOid.equals(EventConsumer.kOid)) {
         returnValue = this;
      } else if (anOid.equals(EventProducer.kOid)) {
         // Consumers registered through this role, such as the event bus, receive the manager's
         // DiscoveryStarted, DiscoveryStopped and DeviceFound events.
         returnValue = theDiscoveryManager;
      } else {
         // Any OID outside these four roles is rejected.
         throw new InvalidObjectIdException();
      }
      
      return returnValue;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#getInstanceOf(com.meldevo.m11.arch.ObjectId)
    */
   public Object getInstanceOf(ObjectId anOid) {
      Object returnValue = null;
      
      // Unlike getInterface, an unknown OID yields null instead of an exception.
      if (anOid.equals(M11Component.kOid)) {
         returnValue = this;
      }
      
      return returnValue;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#getComponentName()
    */
   public String getComponentName() {
      return kComponentName;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#getComponentID()
    */
   public ComponentID getComponentID() {
      return kComponentId;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.component.IComponent#getComponentVersion()
    */
   public String getComponentVersion() {
      return kComponentVersion;
   }  
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.datasource.IDataSource#setDataSource(com.meldevo.m11.arch.datasource.IDataSource)
    */
   public void setDataSource(IDataSource aDataSource) {
	  theDataSource = aDataSource;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.datasource.IDataSource#getSupportedOids()
    */
   public Enumeration getSupportedOids() {
      Enumeration returnEnum = null;
      
      if (theSupportedOids != null) {
         returnEnum = theSupportedOids.elements();
      }
      
      return returnEnum;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.datasource.IDataConsumer#get(com.meldevo.m11.arch.ObjectId)
    */
   public GetResult get(ObjectId anOid) throws InvalidObjectIdException, CommunicationException {
      if (anOid == null) {
         throw new InvalidObjectIdException();
      }
      GetResult returnResult = new GetResult();
      if (anOid.equals(GetSubnetList.kOid)) {
		 returnResult.setValue(theDiscoveryManager.getSubnetList());
	  } else {
		 throw new InvalidObjectIdException();
	  }
	  return returnResult;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, int)
    */
   public GetResult get(ObjectId anOid, int anInt) throws InvalidObjectIdException,
         CommunicationException {
      // The indexed form supports no OIDs, so every call fails.
      throw new InvalidObjectIdException();
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, java.lang.Object)
    */
   public GetResult get(ObjectId anOid, Object anIndex) throws InvalidObjectIdException,
         CommunicationException {
      // As with the int index, every call is rejected.
      throw new InvalidObjectIdException();
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.datasource.IDataConsumer#set(com.meldevo.m11.arch.ObjectId, java.lang.Object)
    */
   public SetResult set(ObjectId anOid, Object anObject) throws InvalidObjectIdException,
         InvalidValueException {
      if (anOid == null) {
          throw new InvalidObjectIdException();
      } 
      SetResult returnResult = new SetResult();   
      if (anOid.equals(SetSubnetList.kOid)) {
		  String aString = null;
		  try {
		  	// A non-String value leaves aString null, which is reported as an unsuccessful set
		  	// rather than an exception.
		  	aString = (String)anObject;
		  } catch(ClassCastException e) {
			  //the object isn't a String
		  }
		  if (aString != null) {
			returnResult.setSuccessful(theDiscoveryManager.setSubnetList(aString));
		  } else {
			returnResult.setSuccessful(false);
		  }  
	  } else if (anOid.equals(ControlDiscovery.kOid)) {
		  Integer status = null;
		  try {
			// The value must be a numeric String. A non-String or non-numeric value leaves status
			// null and, like any number other than 1 or 2, ends in InvalidValueException.
			status = new Integer((String) anObject);
		  } catch (Exception ex) { }
		  if(status != null && 1 == status.intValue()) {
			if (theDiscoveryManager != null) {
				try {
					if (M11Debug.Development) {
						M11Debug.log(M11Debug.kSeverityDevelopment, "Starting discovery");
					}
					// initialize stops any running sender and receiver and builds the security
					// manager from the stored username and password. It opens new sockets and
					// starts the receiver before the sender, so the sender can advertise the
					// receiver's port. Any failure surfaces as CommunicationException, reported
					// here as unsuccessful.
					theDiscoveryManager.initialize();
					returnResult.setSuccessful(true);
				} catch (CommunicationException ex) {
					returnResult.setSuccessful(false);
				}				
			} else {
				returnResult.setSuccessful(false);
			}
		  } else if(status != null && 2 == status.intValue()){
			if (theDiscoveryManager != null) {
				if (M11Debug.Development) {
					M11Debug.log(M11Debug.kSeverityDevelopment, "Stopping discovery");
				}
				theDiscoveryManager.stop();			
			}
			// Stopping is reported as successful even when no manager exists.
			returnResult.setSuccessful(true);
	   	} else {
			throw new InvalidValueException();
		  }	
	  } else {
		 throw new InvalidObjectIdException();
	  }
	  return returnResult;
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.event.IEventConsumer#registerEventProducer(com.meldevo.m11.arch.event.IEventProducer)
    */
   public void registerEventProducer(IEventProducer aProducer) throws RegistrationException {
	  if (aProducer != null) {
		theEventProducer = aProducer;
	  } else {
	    throw new RegistrationException();
	  }
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.event.IEventConsumer#unRegisterEventProducer(com.meldevo.m11.arch.event.IEventProducer)
    */
   public void unRegisterEventProducer(IEventProducer aProducer)
         throws RegistrationException {
      if (aProducer != null) {
		// The stored producer is unregistered, not the argument, which is only checked for null.
		theEventProducer.unRegisterEventConsumer(this);
	  } else {
		throw new RegistrationException();
	  }
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.event.IEventConsumer#getConsumedEvents()
    */
   public Enumeration getConsumedEvents() {
      // A new vector is built on each call, listing the two events that update handles.
      Vector theEventOids = new Vector();
	  theEventOids.addElement(AllComponentsStarted.kOid);
	  theEventOids.addElement(PasswordChanged.kOid);
	  return theEventOids.elements(); 	  
   }
   
   /* (non-Javadoc)
    * @see com.meldevo.m11.arch.event.IEventConsumer#update(com.meldevo.m11.arch.event.Event)
    */
   public void update(Event anEvent) {
	  String theUsername;
	  String thePassword;
	  // Both events refresh the credentials the same way. Because the security manager is built
	  // only in initialize, running discovery keeps its old credentials until it is started again.
	  if (anEvent.getObjectId().equals(AllComponentsStarted.kOid)) {
		  theUsername = getUsername();
		  thePassword = getPassword(theUsername);
		  
		  theDiscoveryManager.setUsername(theUsername);
		  theDiscoveryManager.setPassword(thePassword);
	  } else if (anEvent.getObjectId().equals(PasswordChanged.kOid)) {
		  theUsername = getUsername();
		  thePassword = getPassword(theUsername);
		  
		  theDiscoveryManager.setUsername(theUsername);
		  theDiscoveryManager.setPassword(thePassword);
	  }
   }
   
   /**
    * Returns the first username in the user list
    * @return First username
    */
   private String getUsername() {
	  String theUsername = null;
	  Enumeration usernames = null;
	  try {
		// First get a list of usernames
		usernames = (Enumeration)theDataSource.get(UserList.kOid).getValue();

		//Get first username in list
		if (usernames.hasMoreElements()) {
		  // Only the first user in the list supplies the credentials.
		  theUsername = (String)usernames.nextElement();
		}
	  } catch (Exception e) {
		DEBUG.Trace("Error getting username " + e.getClass());
	  }
	  return theUsername;
   }
   
   /**
    * Retrieve a password from the password table
    * @param aUsername Username to use
    * @return Password
    */
   private String getPassword(String aUsername) {
	  String thePassword = null;
	  try {
		// Look up password with given username
		thePassword = ((IUserDataPacket)(theDataSource.get(UserData.kOid, aUsername)).getValue()).getPassword();
	  } catch (Exception e) {
		DEBUG.Trace("Error getting password " + e.getClass());
	  }
	  return thePassword;
   }
   
}
