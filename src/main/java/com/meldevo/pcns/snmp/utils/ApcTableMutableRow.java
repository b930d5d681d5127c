package com.meldevo.pcns.snmp.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * MutableRow implementation for a {@link ApcTableMutable}s
 *
 */
public class ApcTableMutableRow implements MOMutableTableRow {

	private static Logger logger = LogManager.getLogger(ApcTableMutableRow.class);
	
	/**
	 * That row's {@link OID}
	 */
	protected OID rowNumber;
	
	/**
	 * Count if columns in that table
	 * @see #size()
	 */
	protected int columnCount;
	
	/**
	 * Backward connection to the corresp. table model 
	 */
	protected ApcTableMutable table;
	
	/**
	 * the constructor
	 * @param rowNumber the row {@link OID}
	 * @param columnCount column count in that row
	 * @param table the table providing the values
	 */
	public ApcTableMutableRow(OID rowNumber, int columnCount, ApcTableMutable table) {
		this.rowNumber = rowNumber;
		this.columnCount = columnCount;
		this.table = table;
	}
	
	public OID getIndex() {
		return rowNumber;
	}

	/**
	 * No base row is used.
	 */
	public MOTableRow getBaseRow() {
		// Returning null tells the agent this row has no base row.
		return null;
	}

	/**
	 * No base row is used, so this does nothing.
	 */
	public void setBaseRow(MOTableRow baseRow) {
	}

	public int size() {
		// Fixed at construction from the column count at build time.
		return columnCount;
	}

	public Variable getValue(int column) {
		logger.debug("getValue");
		// Holds no values itself; every read goes to the table with this row's index and the
		// column.
		return table.getValue(rowNumber,column);
	}

	public void setValue(int column, Variable value) {
		logger.debug("setValue:"+column);
		// Writes go straight to the owning table, so the row keeps no copy of the value.
		table.setValue(rowNumber, column, value);
	}

}
