/*
 * Gives the text message event its object id, built by appending ".5" to Group.kOid.
 */
package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Text message containing event
 * 
 *
 */
public class TextEvent
{
    private static final String kUniqueOid = "5";
    
    public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
