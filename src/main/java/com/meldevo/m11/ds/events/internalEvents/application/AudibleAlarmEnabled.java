/*
 * Identifies the audible-alarm-enabled event by the object id Group.kOid plus ".12", built at
 * class load.
 */
package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Event signifying, audible alarm enabled
 * 
 *
 */
public class AudibleAlarmEnabled
{
    private static final String kUniqueOid = "12";
    
    public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
