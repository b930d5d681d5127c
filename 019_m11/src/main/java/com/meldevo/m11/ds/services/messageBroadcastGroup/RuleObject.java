/*
 * Pairs an affected event id with a rule event id, both set by the constructor. The fields are
 * package-private, so code in this package can read or replace them without the getters.
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Ruleobject
 *
 */
public class RuleObject {
  ObjectId theAffectedEventid = null;
  ObjectId theRuleEventId = null;

  public RuleObject(ObjectId affectedEventId, ObjectId ruleEvent)
  {
    theAffectedEventid = affectedEventId;
    theRuleEventId = ruleEvent;
  }

  public ObjectId getAffectedEvent()
  {
    return(theAffectedEventid);
  }

  public ObjectId getRuleEvent()
  {
    return(theRuleEventId);
  }
}
