package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

/**
 * Group event that also names an outlet group inside the group.
 */
public class AdvancedGroupOutletEvent extends AdvancedGroupEvent {

	/**  the outlet number for this event */
	private int			theOutletNumber		= DEFAULTOUTLETGROUPNUM;
	/**
	 * Stays null until a constructor or setOutletName assigns it, and toString prints it as
	 * "null".
	 */
	private String 	theOutletGroupName 		= null;

	/** The default outlet group number for a group event when no outlet group number is needed.  This value is never shown */
	public static int DEFAULTOUTLETGROUPNUM = 99;

	/** MOG outlet number which should apply to whole group */
	public static int MOGOUTLETGROUPNUM = 0;

	public AdvancedGroupOutletEvent(ObjectId objectId, boolean eventState, IFormatter formatter, int aGroupNumber, String aGroupName, int aNumber, String aName, boolean beSilent, String eventId){
		super(objectId, eventState, formatter, aGroupNumber, aGroupName, beSilent, eventId );
		theOutletGroupName = aName;
		theOutletNumber = aNumber;
	}

	public AdvancedGroupOutletEvent(ObjectId objectId, boolean eventState, IFormatter formatter, int aGroupNumber, String aGroupName, int aNumber, String aName) {
		this(objectId, eventState, formatter, aGroupNumber, aGroupName, aNumber, aName, false);
	}
	
	/**
	 * This constructor takes no eventId, so the default one is kept. It passes the formatter
	 * to a super constructor that wraps it. Unboxing a null aNumber throws
	 * NullPointerException.
	 */
	public AdvancedGroupOutletEvent(ObjectId objectId, boolean eventState, IFormatter formatter, int aGroupNumber, String aGroupName, Integer aNumber, String aName, boolean beSilent){
		super(objectId, eventState, formatter, aGroupNumber, aGroupName, beSilent);
		theOutletNumber = aNumber;
		theOutletGroupName = aName;
	}


	@Override
	public String toString() {
		// The group number appears twice in the output, because super.toString already adds it.
		return super.toString() + " Advanced  Group:" + getGroup()  + " Outlet Number: " + theOutletNumber + " Outlet Name: " + theOutletGroupName ;
	}
	
	public int getOutletNumber() {
		return theOutletNumber;
	}

	public void setOutletNumber(int anOutletNumber) {
		theOutletNumber = anOutletNumber;
	}

	public String getOutletName() {
		return theOutletGroupName;
	}

	public void setOutletName(String theOutletName) {
		theOutletGroupName = theOutletName;
	}


}
