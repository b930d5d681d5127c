package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

/**
 * The class in which a Broadcast Event is created.
 */
public class BroadcastEvent implements Serializable {
    // The id the class had before hashCode was added, so stored and sent events still read.
    private static final long serialVersionUID = 1367577853075906135L;
    private ObjectId theEventOid;
    private int thePeriodicInterval;
    private int theType = 0;

    public BroadcastEvent(ObjectId event, int interval, int type)
    {
        theEventOid = event;
        thePeriodicInterval = interval;
        theType = type;
    }

    /**
     * Defaults to a specific broadcast with periodic interval 0.
     */
    public BroadcastEvent(ObjectId event) 
    {
        theEventOid = event;
        thePeriodicInterval = 0;
        theType = BroadcastType.kSpecific;
    }

    // if two events are equal, then they must have the same event OID 
    public boolean equals(Object key)
    {
       // Equality looks only at the event OID. Events that differ in interval or type still
       // compare equal. theEventOid must be non-null here.
       boolean equals_flag = false;
       if (key instanceof BroadcastEvent)
       {
            ObjectId key_id = ((BroadcastEvent)key).getEventOid();
            if (theEventOid.equals(key_id))
            {
                equals_flag = true;
            }
       }
    
       return equals_flag;
    }

    public int hashCode()
    {
        return theEventOid.hashCode();
    }

    public String toString()
    {
        String string = theEventOid.toString() + ":";
        // Any type other than kSpecific or kAll prints as "both". That includes kDomain and the
        // field default 0.
        if (theType == BroadcastType.kSpecific)
            string += "specific:";
        else if (theType == BroadcastType.kAll)
            string += "all:";
        else
            string +="both:";
        string += thePeriodicInterval;
     
        return string;
    }  

    public ObjectId getEventOid()
    {
        return theEventOid;
    } 

    public int getPeriodicInterval()
    {
        return thePeriodicInterval;
    }

    public int getBroadcastType()
    {
        return theType;
    }  

}
