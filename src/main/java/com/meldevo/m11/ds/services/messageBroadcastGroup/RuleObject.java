package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class is used as an instance to be used when adding a rule into the Message Broadcast factory
 */

public class RuleObject
{

/**
 * Both ids are stored as given, with no null check.
 */
public RuleObject(ObjectId aAffectedEventid, ObjectId aRuleEventId)
{
	theAffectedEventid = aAffectedEventid;
	theRuleEventId = aRuleEventId;
}

public ObjectId getRuleEvent()
{
	return theRuleEventId;
}
public ObjectId getAffectedEvent()
{
	return theAffectedEventid;
}


/**
 * These fields are package-visible, so classes in this package can change them after construction.
 */
ObjectId theAffectedEventid = null;
ObjectId theRuleEventId = null;
}
