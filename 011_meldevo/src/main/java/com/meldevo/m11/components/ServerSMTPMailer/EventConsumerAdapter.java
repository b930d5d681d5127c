/*
 * Receives events from producers and mails each active event whose id is in a registered list,
 * through the mail transport. It keeps two lists, event ids and recipient addresses, loaded from
 * permanent storage at construction and written back after edits. Event-list lookups and edits
 * lock on the event list itself, and readers get enumerations over clones.
 */
package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.Group;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is the client of the event producers.
 */
public class EventConsumerAdapter implements IEventConsumer
, IMailTriggerManager
{
	/**
	 * The synchronizer for the Mailer component.
	 */
	private M11ComponentSynchronizer theSynchronizer = null;

	/**
	 * Holds both lists, each under the component id plus its own key string.
	 */
	private IPermanentStorage thePermanentStorage;
	
	private IMailTransport theMailTransport;
	
	private Vector theProducers;
	
	/**
	 * ObjectId values of events that trigger mail; also the lock for event-list lookups and edits.
	 */
	private Vector theRegisteredEventList;
	
	/**
	 * Recipient addresses, stored as Strings.
	 */
	private Vector theRegisteredUserList;
	
	private final static String kRegisteredEventListIdent = "RegisteredEventList";
	
	private final static String kRegisteredUsersListIdent = "RegisteredUserList";
	
	public EventConsumerAdapter( M11ComponentSynchronizer aSynchronizer, IPermanentStorage permanentStorage, IMailTransport transport )
	{
		Object result = null;
		
		theSynchronizer = aSynchronizer;
		thePermanentStorage = permanentStorage;
		theMailTransport = transport;
		
		theProducers = new Vector();
		
		try
		{
			// Any stored value that is not a Vector, null included, or any read exception leaves
			// an empty list, so the field is never null afterward.
			result = thePermanentStorage.readData(ServerSMTPMailerComponent.kComponentId, kRegisteredEventListIdent);
			
			if ( result instanceof Vector )
				theRegisteredEventList = (Vector)result;
			else
				theRegisteredEventList = new Vector();
			
		}
		catch ( Exception e )
		{
			DEBUG.Trace(e.toString());
			theRegisteredEventList = new Vector();
		}
		
		try
		{
			// Separate try, so a failed read here does not discard the loaded event list.
			result = thePermanentStorage.readData(ServerSMTPMailerComponent.kComponentId, kRegisteredUsersListIdent);
			if ( result instanceof Vector )
				theRegisteredUserList = (Vector)result;
			else
				theRegisteredUserList = new Vector();
			
		}
		catch ( Exception e )
		{
			DEBUG.Trace(e.toString());
			theRegisteredUserList = new Vector();
		}		
	}
	
	/**
	 * Null is rejected; duplicates are not checked, so a producer can be stored twice.
	 */
	public void registerEventProducer(IEventProducer aProducer) throws RegistrationException
	{
		if (null != aProducer)
		{
			theProducers.addElement(aProducer);
		}	
		else
		{
			throw new RegistrationException();
		}
	}
	
	public void unRegisterEventProducer(IEventProducer aProducer) throws RegistrationException
	{
		for (Enumeration e = theProducers.elements() ; e.hasMoreElements() ;)
		{
			IEventProducer value = (IEventProducer) e.nextElement();
			if (value.equals(aProducer))
				theProducers.remove(value);
		}
	}
	public Enumeration getConsumedEvents()
	{
		Vector result = new Vector();
		result.addElement(Group.kOid);
		return result.elements();
	}
	/**
	 * Only active events are handled. The id is matched under the event-list lock, but the send
	 * happens after the lock is released, so a slow send does not hold up registration edits; send
	 * failures are only traced.
	 */
	public void update(Event aEvent)
	{
		if (aEvent.isActive() == true)
		{
			boolean aFlag = false;
			
			ObjectId aEventId = null;
			synchronized(theRegisteredEventList)
			{
				aEventId = aEvent.getObjectId();
				for (Enumeration e = theRegisteredEventList.elements(); (aFlag==false)&&(e.hasMoreElements()) ;)
				{
					ObjectId value = (ObjectId) e.nextElement();
					if (value.equals(aEventId))
						aFlag = true;
				}
			}
			if ( aFlag==true )
			{
				try
				{
					theMailTransport.sendMessage(aEvent);
				}
				catch (Exception e)
				{
					DEBUG.Trace(e.toString());
				}
			}
		}
	}
	
	/**
	 * Saves only when the id was new, so re-adding an existing id leaves the list and storage
	 * untouched.
	 */
	public void addEvent( ObjectId eventToAdd )
	{
		boolean registered = false;
		
		synchronized ( theRegisteredEventList )
		{
			for ( Enumeration e = theRegisteredEventList.elements(); ( false == registered ) && ( e.hasMoreElements() ); )
			{
				ObjectId value = (ObjectId)e.nextElement();
				if ( value.equals(eventToAdd) )
					registered = true;
			}
			if ( false == registered )
			{
				theRegisteredEventList.addElement( eventToAdd );
				saveRegisteredEventList();
			}
		}
	}
	
	/**
	 * Entries must be Strings; each is compared with the toString of stored ids and, if unmatched,
	 * wrapped in a new ObjectId. Given stored id A and input strings for A and B, only B is added.
	 * One save follows, even if nothing changed.
	 */
	public void addEventList( Vector eventList )
	{
		Iterator iterObj = eventList.iterator();
		boolean found;
		
		synchronized( theRegisteredEventList )
		{
			while ( iterObj.hasNext() )
			{
				found = false;
				String obj = (String)iterObj.next();
				for ( Enumeration e = theRegisteredEventList.elements(); ( !found ) && ( e.hasMoreElements() ); )
				{
					ObjectId rObj = (ObjectId)e.nextElement();
					if ( rObj.toString().equals( obj ) )
						found = true;
				}
				if ( !found )
				{
					ObjectId insObj = new ObjectId( obj );
					theRegisteredEventList.addElement( insObj );
				}
			}
			saveRegisteredEventList();
		}
	}
	
	/**
	 * Every equal entry is collected, then removed in one removeAll; the list is saved even if
	 * nothing matched.
	 */
	public void removeEvent( ObjectId eventToRemove )
	{
		Vector objectsToRemove = new Vector();
		ObjectId objectToRemove = null;
		
		synchronized ( theRegisteredEventList )
		{
			for ( Enumeration e = theRegisteredEventList.elements(); e.hasMoreElements(); )
			{
				objectToRemove = (ObjectId)e.nextElement();
				if ( objectToRemove.equals(eventToRemove) )
				{
					objectsToRemove.addElement( objectToRemove );
				}
			}
			//Do the actual removal
			theRegisteredEventList.removeAll(objectsToRemove);
			
			//Cleanup and get out
			objectsToRemove = null;
			objectToRemove = null;
			
			saveRegisteredEventList();
		}		
	}	
	/**
	 * Takes Strings compared with each stored id's toString, removes through the iterator so the
	 * walk stays valid, and always saves.
	 */
	public void removeEventList( Vector eventList )
	{
		ObjectId objectToRemove = null;
		Iterator iterObj;
		
		synchronized ( theRegisteredEventList )
		{
			iterObj = theRegisteredEventList.iterator();
			while ( iterObj.hasNext() )
			{
				objectToRemove = (ObjectId)iterObj.next(); 
				if ( eventList.contains( objectToRemove.toString() ) )
					iterObj.remove();
			}
			
			//Cleanup and get out
			objectToRemove = null;
			iterObj = null;
			
			saveRegisteredEventList();
		}		
	}
	Vector getRegisteredUserList()
	{
		return theRegisteredUserList;
	}	
	/**
	 * Vector.contains uses String equals, so addresses differing only in case are separate
	 * entries.
	 */
	public void addMailRecipient( String userToAdd )
	{
		if ( !theRegisteredUserList.contains( userToAdd ) )
		{
			theRegisteredUserList.addElement( userToAdd );
			saveUserList();
		}
	}
	
	
	/**
	 * The first remove decides whether to save; the loop drops any further equal entries, and an
	 * absent address writes nothing.
	 */
	public void removeMailRecipient( String userToRemove )
	{
		boolean result = false;
		
		result = theRegisteredUserList.remove( userToRemove );
		
		while ( theRegisteredUserList.remove( userToRemove ) ){}
		
		if ( result )
			saveUserList();
	}
	
	
	/**
	 * Enumerates a clone, so callers can iterate while the live list changes.
	 */
	public Enumeration getEventRegistrationList()
	{
		Vector copy = (Vector)theRegisteredEventList.clone();
		return copy.elements();
	}
	
	
	public Enumeration getMailRecipientList()
	{
		Vector copy = (Vector)theRegisteredUserList.clone();
		return copy.elements();
	}
	
	
	/**
	 * Writes a clone made under the list lock; failures are only traced, so memory and storage can
	 * differ.
	 */
	private void saveRegisteredEventList()
	{
		try 
		{
			synchronized ( theRegisteredEventList )
			{
				thePermanentStorage.writeData(ServerSMTPMailerComponent.kComponentId, kRegisteredEventListIdent ,(Vector)theRegisteredEventList.clone() );
			}
		}
		catch ( Exception e )
		{
			DEBUG.Trace(e.toString());
		}

	}
	
	private void saveUserList()
	{
		try 
		{
			synchronized ( theRegisteredUserList )
			{
				thePermanentStorage.writeData( ServerSMTPMailerComponent.kComponentId, kRegisteredUsersListIdent, theRegisteredUserList );
			}			
		}
		catch (Exception e)
		{
			DEBUG.Trace( e.toString() );
		}
	}
}
