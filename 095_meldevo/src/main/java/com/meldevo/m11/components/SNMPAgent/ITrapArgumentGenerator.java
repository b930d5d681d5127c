/*
 * Contract for turning an event into the variable bindings a trap carries.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpVar;

import com.meldevo.m11.arch.event.Event;

public interface ITrapArgumentGenerator
{
    public SnmpVar[] generate( Event theEvent );
}
