/*
 * Carries a group number and a group name alongside the data held by DetailedEvent, so rules can
 * dispatch events tagged with the aggregation group they describe. Constructors that take a
 * formatter wrap it in an AdvancedGroupFormatter before passing it to the superclass. Constructors
 * without a formatter call a superclass constructor that takes none. Overloads without beSilent
 * delegate with beSilent set to false. Both group fields are set at construction and only read
 * afterwards.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.psaggregator.DetailedEvent;

public class AdvancedGroupEvent extends DetailedEvent {

	/**
	 * Fixed serialization id, so serialized instances stay compatible while the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 938795972841478519L; //For Serializable.

	/**  the group number for this event **/
	private int groupId;

	/**
	 * Group name exactly as the caller gave it; toString does not include it.
	 */
	private String theGroupName;


	public AdvancedGroupEvent(ObjectId objectId, boolean eventState, IFormatter formatter, int aGroupNumber, String aGroupName, boolean beSilent) {
		// The caller's formatter is not passed on directly but wrapped first, so the superclass
		// receives an AdvancedGroupFormatter.
		super(objectId, eventState, new AdvancedGroupFormatter(formatter), beSilent );
		groupId = aGroupNumber;
		theGroupName = aGroupName;
	}
	
	public AdvancedGroupEvent(ObjectId objectId, boolean eventState, IFormatter formatter, int aGroupNumber, String aGroupName, boolean beSilent, String eventId) {
		super(objectId, eventState, new AdvancedGroupFormatter(formatter), beSilent, eventId );
		groupId = aGroupNumber;
		theGroupName = aGroupName;
	}	

	public AdvancedGroupEvent(ObjectId objectId, IFormatter formatter, int aGroupNumber, String aGroupName, boolean beSilent) {
		super(objectId, new AdvancedGroupFormatter(formatter), beSilent);
		groupId = aGroupNumber;
		theGroupName = aGroupName;
	}	
	
	public AdvancedGroupEvent(ObjectId objectId, IFormatter formatter, int aGroupNumber, String aGroupName, boolean beSilent, String eventId) {
		super(objectId, new AdvancedGroupFormatter(formatter), beSilent, eventId);
		groupId = aGroupNumber;
		theGroupName = aGroupName;
	}	

	public AdvancedGroupEvent(ObjectId objectId, boolean eventState, int aGroupNumber, String aGroupName, boolean beSilent) {
		// No formatter reaches the superclass on this path.
		super(objectId, eventState, beSilent );
		groupId = aGroupNumber;
		theGroupName = aGroupName;
	}

	public AdvancedGroupEvent(ObjectId objectId, int aGroupNumber, String aGroupName, boolean beSilent) {
		super(objectId, beSilent);
		groupId = aGroupNumber;
		theGroupName = aGroupName;
	}


	public AdvancedGroupEvent(ObjectId objectId, boolean eventState, IFormatter formatter, int aGroupNumber, String aGroupName){
		// Each of these four short overloads fixes beSilent to false.
		this(objectId, eventState, formatter, aGroupNumber, aGroupName, false);
	}

	public AdvancedGroupEvent(ObjectId objectId, IFormatter formatter, int aGroupNumber, String aGroupName){
		this(objectId, formatter, aGroupNumber, aGroupName, false);
	}

	public AdvancedGroupEvent(ObjectId objectId, boolean eventState, int aGroupNumber, String aGroupName){
		this(objectId, eventState, aGroupNumber, aGroupName, false);
	}

	public AdvancedGroupEvent(ObjectId objectId, int aGroupNumber, String aGroupName ) {
		this(objectId, aGroupNumber, aGroupName, false );
	}


	@Override
	public String toString() {
		// Only the group number is appended; for example, group 3 adds " Advanced Group:3".
		return super.toString() + " Advanced Group:" + groupId;
	}

	public int getGroup() {
		return groupId;
	}
	
	public String getGroupName() {
		return theGroupName;
	}
}
