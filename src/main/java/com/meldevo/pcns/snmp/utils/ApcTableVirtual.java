package com.meldevo.pcns.snmp.utils;

import java.util.List;

import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.OID;

/**
 * A helper class to process variable sized {@link MOTable}s.
 *
 */
public class ApcTableVirtual implements ApcTable {

	/**
	 * INDEX definition for {@link MOTable} to be implemented.
	 * Apc implementation: first sub-id in table row, considering column def. +1.
	 */
	private MOTableSubIndex[] subIndexes = new MOTableSubIndex[] {
	        new MOTableSubIndex(2), // SMI syntax INTEGER, row index is 1st element of the OID
	    };

	private MOTableIndex indexDef = new MOTableIndex(subIndexes, false);

	/**
	 * The OID under which {@link MOTable} is build.
	 */
    private OID tableRootOid;
	
    /**
     * The model supplies both the columns and the rows, so nothing is cached here.
     */
    ApcTableVirtualModel model;
    
	/**
	 * Constructor defines the {@link MOTable}s root/entry {@link OID}.
	 * @param tableRootOid target {@link OID} of the {@link MOTable} to be constructed
	 */
	public ApcTableVirtual(final OID tableRootOid, ApcTableVirtualModel model) {
		this.tableRootOid = tableRootOid;
		this.model = model;
	}
	
	public MOTable build() {
		// Columns are read from the model at build time; columns added afterwards are not in the
		// table.
		List cols = model.getColumns();
		// Passing the model makes the table ask it for rows on each request instead of holding
		// rows of its own.
		DefaultMOTable table=new DefaultMOTable(tableRootOid, indexDef,  (MOColumn[]) cols.toArray(new MOMutableColumn[0]), this.model);
		// Volatile so the agent does not persist rows that the model computes.
		table.setVolatile(true);
		return table;
	}
	
}
