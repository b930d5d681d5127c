/*
 * Builds a volatile SNMP4J table with a single integer index whose rows come from an
 * ApcTableVirtualModel rather than from stored rows. The model supplies both the column
 * definitions and the row data.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import java.util.List;

import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;

public class ApcTableVirtual implements ApcTable
{
	private MOTableSubIndex subIndexes[] = new MOTableSubIndex[] {
		       new MOTableSubIndex (SMIConstants.SYNTAX_INTEGER)};
	private MOTableIndex indexDef = new MOTableIndex(subIndexes,false);
    private OID tableRootOid;
    ApcTableVirtualModel model;
    
	public ApcTableVirtual(OID rootOid,ApcTableVirtualModel theModel)
	{
		tableRootOid=rootOid;
		model=theModel;
	}
	
	@Override
	public MOTable build()
	{
		List cols = model.getColumns();
		
		// The model's columns are copied into a new array at build time, so columns added to the
		// model afterwards do not appear in this table.
		DefaultMOTable returnVar = new DefaultMOTable(tableRootOid,indexDef,(MOColumn[]) cols.toArray(new MOMutableColumn[0]),model);

		returnVar.setVolatile(true);
		return returnVar;
	}
}
