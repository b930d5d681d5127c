/*
 * Derives a fault state for four contacts from a position bitmask and per-contact enable flags,
 * and emits fault and normal events when a contact's state flips. dataChangeNotify is the entry
 * point. Position updates, enable changes and a confirmed environment comm loss arrive there,
 * update the shared state in theCachedValue, theFaultEnables, isInFault and theLastEvent, and
 * return the events produced. checkViolations compares each contact's current violation with its
 * isInFault flag. On a transition it passes the previous event to undoLastEvent before adding the
 * new one. getData answers per-contact status only after the first position has arrived.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.environment.contacts.ContactFault2;
import com.meldevo.m11.ds.environment.contacts.ContactFault3;
import com.meldevo.m11.ds.environment.contacts.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;

import java.util.Vector;

public class ContactFaults extends BaseDataObject implements IDataObject, IStateDataObject
{
	/**
	 * Used only to re-read the four fault enables when a first position arrives.
	 */
	private IPowerSourceDataSource theDataSource;
	
	private static final ObjectId kContactPositionsId = com.meldevo.m11.ds.environment.contacts.ContactPositions.kOid;
	private static final ObjectId kContact1FaultEnableId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable1.kOid;
	private static final ObjectId kContact2FaultEnableId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable2.kOid;
	private static final ObjectId kContact3FaultEnableId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable3.kOid;
	private static final ObjectId kContact4FaultEnableId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable4.kOid;
	
	// IDs for generating Gets
	private static final ObjectId kContact1FaultId = ContactFault1.kOid; 
	private static final ObjectId kContact2FaultId = ContactFault2.kOid; 
	private static final ObjectId kContact3FaultId = ContactFault3.kOid;
	private static final ObjectId kContact4FaultId = ContactFault4.kOid;
	
	// IDs for Event generation
	private static final ObjectId[] theFaultEventIds =
	{
		com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1.kOid,
		com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2.kOid,
		com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3.kOid,
		com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4.kOid
	};
	
	private static final ObjectId[] theNormalEventIds =
	{
		ContactNormal1.kOid,
		ContactNormal2.kOid,
		ContactNormal3.kOid,
		ContactNormal4.kOid
	};
	
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactFaults.kOid; 
	private static final String kDataObjectName = "ContactFaults";
	
	/**
	 * A set bit means that contact is at the alarm position. Example: a position of 0x05 has bits
	 * 0 and 2 set, so contacts 1 and 3 are at alarm and contacts 2 and 4 are normal.
	 */
	private static final int kContact1Mask = 0x01;  // Bit 0
	private static final int kContact2Mask = 0x02;  // Bit 1
	private static final int kContact3Mask = 0x04;  // Bit 2
	private static final int kContact4Mask = 0x08;  // Bit 3
	
	private static final int[] contactMasks =
	{
		kContact1Mask,
		kContact2Mask,
		kContact3Mask,
		kContact4Mask
	};
	
	// Will be in fault if the contact position = ALARM && the Contact violation enable is true
	
	private static final int kUnknownPosition = 0;
	private static final int kAlarmPosition = 1;
	private static final int kNormalPosition = 2;
	
	/**
	 * Latest position bitmask. It is null until the first position arrives and again after a
	 * confirmed comm loss, and getData key 0 refuses to answer while it is null.
	 */
	private Integer theCachedValue = null;
	/**
	 * Set when a contact's fault event is raised and cleared when its normal event is raised;
	 * checkViolations emits an event only when this flag disagrees with isViolation.
	 */
	private boolean[] isInFault = {false, false, false, false}; 
	private boolean[] theFaultEnables = {false, false, false, false};
	/**
	 * The last event created for each contact, handed to undoLastEvent before that contact's next
	 * event.
	 */
	private Event[] theLastEvent = {null, null, null, null};
	private static final ObjectId[] theFaultEnableIds = 
	{	kContact1FaultEnableId,
		kContact2FaultEnableId,
		kContact3FaultEnableId,
		kContact4FaultEnableId
	};
	
	/**
	 * Registers the aggregate ID plus the four per-contact IDs, although getData itself accepts
	 * only the four per-contact IDs.
	 */
	public ContactFaults(IPowerSourceDataSource theDataSource)
	{
		super();
		this.theDataSource = theDataSource;
		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kObjectId);
		addSupportedOid(kContact1FaultId);
		addSupportedOid(kContact2FaultId);
		addSupportedOid(kContact3FaultId);
		addSupportedOid(kContact4FaultId);		
	}
	
	/**
	 * Reads each enable with getNonCached. An error result or any exception leaves that contact's
	 * current flag unchanged; the flag starts as false.
	 */
	private void initFaultEnables()
	{
		for (int index = 0; index < theFaultEnables.length; index++)
		{
			try 
			{
				GetResult result = this.theDataSource.getNonCached(theFaultEnableIds[index]);
				if (!result.hasError())
				{
					Boolean value = (Boolean) result.getValue();
					this.theFaultEnables[index] = value.booleanValue();					
				}
			}
			catch (Exception e) 
			{
				// Keep the current fault enable
			}
		}
	}
	
	public GetResult getData(ObjectId id, int key) throws InvalidObjectIdException, NotInitializedException
	{
		if (id == null || 
				(!id.equals(kContact1FaultId) && 
				!id.equals(kContact2FaultId) &&
				!id.equals(kContact3FaultId) &&
				!id.equals(kContact4FaultId) ))
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();

		switch(key)
		{
		// Key 0 returns 3 when the contact is disabled, 2 when it is enabled and in fault, and 1
		// when it is enabled and not in fault. Example: with contact 2 enabled and isInFault[1]
		// true, the result is 2.
		case 0:
			if (theCachedValue == null)
			{
				throw new NotInitializedException();
			}
			if(id.equals(kContact1FaultId))
			{
				if (this.theFaultEnables[0])
				{
					if (this.isInFault[0])
					{
						result.setValue(new Integer(2));
					}
					else
					{
						result.setValue(new Integer(1));
					}
				}
				else
				{
					result.setValue(new Integer(3));
				}
			}			
			else if(id.equals(kContact2FaultId))
			{
				if (this.theFaultEnables[1])
				{
					if (this.isInFault[1])
					{
						result.setValue(new Integer(2));
					}
					else
					{
						result.setValue(new Integer(1));
					}
				}
				else
				{
					result.setValue(new Integer(3));
				}
			}
			else if(id.equals(kContact3FaultId))
			{
				if (this.theFaultEnables[2])
				{
					if (this.isInFault[2])
					{
						result.setValue(new Integer(2));
					}
					else
					{
						result.setValue(new Integer(1));
					}
				}
				else
				{
					result.setValue(new Integer(3));
				}
			}
			else
			{
				if (this.theFaultEnables[3])
				{
					if (this.isInFault[3])
					{
						result.setValue(new Integer(2));
					}
					else
					{
						result.setValue(new Integer(1));
					}
				}
				else
				{
					result.setValue(new Integer(3));
				}
			}
			break;			
			
		case 1:
			// Availability reflects whether a position has been received since start or since the
			// last comm loss.
			result.setValue(new Availability(theCachedValue != null));
			break;			
			
		// Key 3 gives a TranslatingFormatter named after this data object; key 2 and any other key
		// fall through to an error.
		case 3:
			result.setValue(new TranslatingFormatter(kDataObjectName));
			break;
			
		default:
			result.setError();
			break;
		}
		
		return result;
	}
	
	/**
	 * Always returns a Vector, which is empty when id or value is null or the ID is not handled.
	 * Values are cast: Integer for positions, Boolean for enables.
	 */
	public Vector dataChangeNotify(ObjectId id, Object value)
	{		
		Vector events = new Vector();
		
		if (id != null && value != null)
		{
				
			if (id.equals(kContactPositionsId))
			{		
				events.addAll(processPositionChange((Integer)value));				
			}
			else if (id.equals(kContact1FaultEnableId))
			{
				events.addAll(processFaultEnableChange(0, (Boolean) value));
			}
			else if (id.equals(kContact2FaultEnableId))
			{
				events.addAll(processFaultEnableChange(1, (Boolean) value));
			}
			else if (id.equals(kContact3FaultEnableId))
			{
				events.addAll(processFaultEnableChange(2, (Boolean) value));
			}
			else if (id.equals(kContact4FaultEnableId))
			{
				events.addAll(processFaultEnableChange(3, (Boolean) value));
			}
			else if (id.equals(ConfirmEnvironmentCommLost.kOid))
			{
				// On confirmed comm loss each contact's last fault or normal event is undone and
				// fault flags and positions start afresh, so the first position after
				// communication resumes raises its events again.
				undoLastEvent(events, theLastEvent[0]);
				undoLastEvent(events, theLastEvent[1]);
				undoLastEvent(events, theLastEvent[2]);
				undoLastEvent(events, theLastEvent[3]);
				isInFault = new boolean[] {false, false, false, false};
				theLastEvent = new Event[] {null, null, null, null};
				theCachedValue = null;
			}
		}
		return events;
	}
	
	/**
	 * Only a first or changed bitmask is processed; repeating the same position produces no
	 * events. The null test must run before theCachedValue is assigned, since that assignment
	 * erases the sign of a first position. As a result the enables are reloaded once at start and
	 * again after each comm loss.
	 */
	private Vector processPositionChange(Integer value)
	{
		Vector events = new Vector();
		if (this.theCachedValue == null || !value.equals(this.theCachedValue))
		{
			// Initialize fault enables
			if (this.theCachedValue == null)
			{
				this.initFaultEnables();
			}
			this.theCachedValue = new Integer(value.intValue()); 
			
			// Check for possible faults
			events.addAll(checkViolations());
		}
		return events;
	}
	
	/**
	 * A repeated enable value yields nothing. Example: if contact 3 is in fault and its enable
	 * goes from true to false, checkViolations yields its normal event.
	 */
	private Vector processFaultEnableChange(int contactNbr, Boolean value)
	{
		Vector events = new Vector();
		if(value.booleanValue() != theFaultEnables[contactNbr])
		{
			theFaultEnables[contactNbr] = value.booleanValue();
			events.addAll(checkViolations());
		}
		return events;
	}
	
	/**
	 * Example: with all enables true and no faults, position 0x05 yields fault events for contacts
	 * 1 and 3. A following 0x04 yields a normal event for contact 1 only. Contacts without a
	 * transition add no events.
	 */
	private Vector checkViolations()
	{
		Vector events = new Vector();
		
		Event newEvent = null;
		// The fixed count of 4 matches the length of every per-contact array.
		for (int i = 0; i < 4; i++)
		{
			if (!this.isInFault[i] && isViolation(i))
			{
				undoLastEvent(events, theLastEvent[i]);
				newEvent = makeEvent(theFaultEventIds[i]);
				events.add(newEvent);
				theLastEvent[i] = newEvent;			
				this.isInFault[i] = true;
			}
			else if (this.isInFault[i] && !isViolation(i))
			{
				undoLastEvent(events, theLastEvent[i]);
				newEvent = makeEvent(theNormalEventIds[i]);
				events.add(newEvent);
				theLastEvent[i] = newEvent;
				this.isInFault[i] = false;
			}
		}
		return events;
	}
	
	/**
	 * A disabled contact is never in violation whatever its position, and an unknown position is
	 * never a violation.
	 */
	private boolean isViolation(int nbr)
	{
		boolean violation = false;
		
		if (this.theFaultEnables[nbr] == true)
		{
			if (contactPosition(nbr) == kAlarmPosition)
			{
				violation = true;
			}
		}
		return violation;
	}
	
	/**
	 * Returns kUnknownPosition while no bitmask is cached; otherwise it returns the alarm position
	 * when the contact's bit is set and the normal position when it is clear.
	 */
	private	int contactPosition(int nbr)
	{
		int retValue = kUnknownPosition;
		
		if (this.theCachedValue != null)
		{	
			if ((this.theCachedValue.intValue() & contactMasks[nbr]) == contactMasks[nbr])
			{	
				retValue = kAlarmPosition;
			}
			else
			{	
				retValue = kNormalPosition;
			}
		}
		
		return retValue;
	}
}
