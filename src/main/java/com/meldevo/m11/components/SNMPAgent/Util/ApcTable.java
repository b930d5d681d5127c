/*
 * Contract for table definitions that produce a ready SNMP4J managed-object table on demand.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import org.snmp4j.agent.mo.MOTable;

public interface ApcTable
{
    public MOTable build();
}
