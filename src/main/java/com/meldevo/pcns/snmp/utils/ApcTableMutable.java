package com.meldevo.pcns.snmp.utils;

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
import org.snmp4j.smi.Variable;

/**
 * A helper class to process variable sized {@link MOTable}s.
 *
 */
public abstract class ApcTableMutable implements ApcTable {

	/**
	 * INDEX definition for {@link MOTable} to be implemented.
	 * Apc implementation: first sub-id in table row, considering column def. +1.
	 */
	private MOTableSubIndex[] subIndexes = new MOTableSubIndex[] {
	        new MOTableSubIndex(2), // SMI syntax INTEGER, row index is 1st element of the OID
	    };

	/**
	 * Not implied: the single integer sub-index makes each row OID exactly one number.
	 */
	private MOTableIndex indexDef = new MOTableIndex(subIndexes, false);

	/**
	 * {@link MOTable} columns definition
	 * Apc implementation: column index will be 2nd sub-id in his table row
	 */
	private final List<MOMutableColumn> columns = new ArrayList<MOMutableColumn>();

	/**
	 * The OID under which {@link MOTable} is build.
	 */
    private OID tableRootOid;
	
	/**
	 * At the moment any MOTable uses 1st sub-id as table's row index.
	 * This is common for any apc implementation of {@link ApcTableMutable}s...
	 * Column id's have to be static, so we simply take the defined column type subsequent the first. 
	 */
	private int colTypeCnt = 0;
	
	/**
	 * Constructor defines the {@link MOTable}s root/entry {@link OID}.
	 * @param tableRootOid target {@link OID} of the {@link MOTable} to be constructed
	 */
	protected ApcTableMutable(final OID tableRootOid) {
		this.tableRootOid = tableRootOid;
	}
	
	/**
	 * Adds further column types in {@link MOTable} to process.
	 * @param colType column type for {@link MOTable}
	 * @param access {@link MOAccess} rights for this column in {@link MOTable}
	 * @return this instance to allow class chaining
	 */
	protected ApcTableMutable addColumnType(int colType, MOAccess access) {
		// Column ids are assigned 1, 2, 3 in the order columns are added, so call order fixes each
		// column's sub-id.
		this.colTypeCnt++;
		columns.add(new MOMutableColumn(colTypeCnt, colType, access));
		return this;
	}
	
	
	public MOTable build() {
		// Columns must all be added before build, because the array is copied from the list at
		// this point.
		DefaultMOTable table=new DefaultMOTable(tableRootOid, indexDef, columns.toArray(new MOMutableColumn[0]));
		MOMutableTableModel tableModel = (MOMutableTableModel)table.getModel();
		
		// The row count is read once; rows added or removed on the OS side afterwards are not
		// reflected in this table.
		int rowCount = getRowCount();
		// With a row count of 3, rows "1", "2" and "3" are created, each forwarding reads and
		// writes to this table.
		for (int i = 1; i <= rowCount; i++) {
			// row indexes start at 1
			tableModel.addRow(new ApcTableMutableRow(new OID(String.valueOf(i)),columns.size(),this));
		}
		// Marked volatile so the agent does not persist these rows, whose values live on the OS
		// side.
		table.setVolatile(true);
		return table;
	}
	
	/**
	 * Latest length of the respective the table to create on OS side.
	 * @return that length
	 */
	public abstract int getRowCount();

	/**
	 * sets a value in the respective OS'es environment.
	 * @param index the row of the value to set
	 * @param column the column of the value to set
	 * @param value the value itself to set in OS
	 */
	public abstract void setValue(OID index, int column, Variable value);
	
	/**
	 * gets a value from respective OS'es environment.
	 * @param index the row of the value to get
	 * @param column the column of the value to get
	 * @return the value in OS
	 */
	public abstract Variable getValue(OID index, int column);
	
}
