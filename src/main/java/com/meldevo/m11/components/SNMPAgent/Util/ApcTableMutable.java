/*
 * Base for tables whose cell values are kept outside SNMP4J. Subclasses first register column
 * types, and then build creates a DefaultMOTable with a single integer index and one proxy row per
 * row number. Each proxy row sends reads and writes back to the subclass's getValue and setValue.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public abstract class ApcTableMutable implements ApcTable
{
	private MOTableSubIndex subIndexes[] = new MOTableSubIndex[] {
		       new MOTableSubIndex (SMIConstants.SYNTAX_INTEGER)};
	private MOTableIndex indexDef = new MOTableIndex(subIndexes,false);
    private final List<MOMutableColumn> columns = new ArrayList();
    private OID tableRootOid;
    private int colTypeCnt=0;
    
	protected ApcTableMutable(OID rootOid)
	{
		tableRootOid=rootOid;
	}
	
	/**
	 * Column IDs are given as 1, 2, 3 in call order, so the order of calls fixes each column's
	 * sub-identifier.
	 */
	protected ApcTableMutable addColumnType(int iColType, MOAccess filler)
	{
		colTypeCnt++;
		columns.add(new MOMutableColumn(colTypeCnt,iColType,filler));
		return this;
	}
	
	public MOTable build()
	{
		DefaultMOTable returnVar = new DefaultMOTable(tableRootOid,indexDef,columns.toArray(new MOMutableColumn[0]));
		MOMutableTableModel model = (MOMutableTableModel) returnVar.getModel();
		
		int rowCount = this.getRowCount();
		// Rows are created once per build from the row count at that moment, with indexes 1 to the
		// count; a later change in the count shows up only after build runs again.
		for(int rNum=1; rNum <= rowCount; rNum++) {
			ApcTableMutableRow row= new ApcTableMutableRow(new OID(String.valueOf(rNum)),columns.size(),this);
			model.addRow(row);
		}
		
		returnVar.setVolatile(true);
		return returnVar;
	}
	
    abstract public int getRowCount();
	
	abstract public void setValue(OID rowIndex,int columnIndex,Variable var);
	
	abstract public Variable getValue(OID rowIndex,int columnIndex);
}
