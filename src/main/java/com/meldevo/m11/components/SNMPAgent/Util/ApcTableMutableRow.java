/*
 * Proxy table row that keeps only its index, its column count and the owning table. It passes
 * every cell read and write to that table's getValue and setValue, together with its own row
 * index.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class ApcTableMutableRow implements MOMutableTableRow
{
	private static Logger logger = LogManager.getLogger(ApcTableMutableRow.class);
	
	protected OID rowNumber;
	protected int columnCount;
	protected ApcTableMutable table;
	
	public ApcTableMutableRow(OID row, int columns,ApcTableMutable newTable)
	{
		rowNumber=row;
		columnCount=columns;
		table=newTable;
	}

	@Override
	public OID getIndex()
	{
		return rowNumber;
	}

	@Override
	public MOTableRow getBaseRow()
	{
		// No base row is kept, and setBaseRow below ignores its argument.
		return null;
	}

	@Override
	public void setBaseRow(MOTableRow row)
	{
	}

	@Override
	public int size()
	{
		return columnCount;
	}

	@Override
	public Variable getValue(int column)
	{
		logger.debug("getValue");
		// The column number is passed on unchanged, together with this row's index OID.
		return table.getValue(rowNumber, column);
	}

	@Override
	public void setValue(int column, Variable value)
	{
		logger.debug("setValue:"+column);
		table.setValue(rowNumber, column, value);
	}
}
