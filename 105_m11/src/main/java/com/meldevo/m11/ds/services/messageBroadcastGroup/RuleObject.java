/*
 * Pairs two event Object IDs: the event a rule affects and the event that carries the rule itself.
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

public class RuleObject {

    ObjectId theAffectedEventid = null;
    ObjectId theRuleEventId = null;

    /**
     * Stores both IDs as given, without null checks, and the second argument becomes the rule
     * event.
     */
    public RuleObject(ObjectId anAffectedEventid, ObjectId anAddEventId){
        theAffectedEventid = anAffectedEventid;
        theRuleEventId = anAddEventId;
    }

    public ObjectId getRuleEvent(){
        return theRuleEventId;
    }

    public ObjectId getAffectedEvent(){
        return theAffectedEventid;
    }

}
