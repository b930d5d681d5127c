/*
 * Contract for a smart-event rule. processEvent returns response events, getSupportedOids lists
 * the OIDs that getValue and setValue accept, and setDataSource supplies what a rule uses to query
 * agents.
 */
package com.meldevo.m11.components.SmartEventHandler.EventRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;

import java.net.InetAddress;
import java.util.Vector;

public interface IEventRule
{
    Vector processEvent(Event theEvent);
    String getRuleName();
    void setDataSource(IDataSource theDataSource);
    Vector getSupportedOids();
    Object getValue(ObjectId theOid, InetAddress theServerAddress);
    Event setValue(ObjectId theOid, InetAddress  theServerAddress) throws InvalidObjectIdException, InvalidValueException;
}
