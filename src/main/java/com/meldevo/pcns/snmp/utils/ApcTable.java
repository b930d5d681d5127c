package com.meldevo.pcns.snmp.utils;

import org.snmp4j.agent.mo.MOTable;

/**
 * A common interface for table helpers that build {@link MOTable}s.
 *
 */
public interface ApcTable {

	/**
	 * The {@link MOTable} to register in agent's mo-server 
	 * @return the built table
	 */
	public MOTable build();
	
}
