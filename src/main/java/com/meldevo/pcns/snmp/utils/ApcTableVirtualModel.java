package com.meldevo.pcns.snmp.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.agent.mo.MOTableRowFactory;
import org.snmp4j.agent.mo.MOTableRowFilter;
import org.snmp4j.agent.mo.MOValueValidationListener;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * A helper class to process variable sized {@link MOTable}s.
 *
 */
abstract public class ApcTableVirtualModel<R extends MOMutableTableRow> implements MOMutableTableModel<R> {

	/**
	 * {@link MOTable} columns definition
	 */
	private final List<MOMutableColumn<Variable>> columns = new ArrayList<MOMutableColumn<Variable>>();

	/**
	 * At the moment any MOTable uses 1st sub-id as table's row index.
	 * This is common for any apc implementation of {@link ApcTableMutable}s...
	 * Column id's have to be static, so we simply take the defined column type subsequent the first. 
	 */
	private int colTypeCnt = 0;
	
	/**
	 * Adds further column types in {@link MOTable} to process.
	 * @param colType column type for {@link MOTable}
	 * @param access {@link MOAccess} rights for this column in {@link MOTable}
	 */
	protected void addColumnType(int colType, MOAccess access) {
		addColumnType(colType, access, null);
	}
	
	/**
	 * Adds further column types in {@link MOTable} to process.
	 * @param colType column type for {@link MOTable}
	 * @param access {@link MOAccess} rights for this column in {@link MOTable}
	 * @param validationListener allows the addition of a callback to manage the validation
	 */
	protected void addColumnType(int colType, MOAccess access, MOValueValidationListener validationListener) {
		// Column ids run 1, 2, 3 in call order, so the order of calls defines each column's
		// sub-id.
		this.colTypeCnt++;
		MOMutableColumn<Variable> col = new MOMutableColumn<Variable>(colTypeCnt, colType, access);
		if (validationListener != null)
			col.addMOValueValidationListener(validationListener);
		columns.add(col);
	}
	
	
	public List<MOMutableColumn<Variable>> getColumns(){
		return columns;
	}
	
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Returns <code>true</code> if this table does not contain any row.
     * @return
     *
     */
    public boolean isEmpty(){
    	// Empty exactly when the subclass reports zero rows.
    	return getRowCount() == 0;
    }

    public boolean containsRow(OID index) {
    	//at moment if this is called it will be called with index's that are 1...n
        return containsRow(Integer.valueOf(index.toString()));
    }

    public boolean containsRow(int row) {
    	// if they ask for an oid =< number of rows then they have the index
        return row <= getRowCount();
    }

    public R getRow(int index) {
    	// returns the row whose index is the single sub-id given
    	int[] arr = {index};
        return getRow(new OID(arr));
    }

    public Iterator<R> iterator() {
        // Rows are produced on demand from 1 to getRowCount, not from stored data.
        return new RowIterator<R>(this);
    }

    private class RowIterator<S extends MOMutableTableRow> implements Iterator<S> {

        private int index = 0;
        private ApcTableVirtualModel<S> table;

        public void setIndex(int index){
        	this.index = index;
        }
        
        public RowIterator(ApcTableVirtualModel<S> table){
        	this.table = table;
        }
        
        public boolean hasNext() {
            // Looks one row ahead; with 3 rows the iterator yields rows 1, 2 and 3 and then stops.
            return table.containsRow(index+1);
        }

        public S next() {
        	index++;
            return table.getRow(index);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public Iterator<R> tailIterator(OID index) {
    	RowIterator<R> rit = new RowIterator<R>(this);
    	if (index != null)
    		rit.setIndex(Integer.valueOf(index.toString()));
        return rit;
    }
    
    public OID lastIndex() {
    	// The last index equals the row count, so with zero rows it is 0 even though no row
    	// exists.
    	int[] arr = {getRowCount()};
        return new OID(arr);
    }

    public OID firstIndex() {
        return new OID("1");
    }

    public R firstRow() {
        return getRow(1);
    }

    public R lastRow() {
        return getRow(getRowCount());
    }

    protected Integer32 getAsInt32(boolean input) {
		// Maps true to 1 and false to 2, the SNMP TruthValue encoding.
		return input?new Integer32(1):new Integer32(2);
	}

    protected OctetString getSafeOctetString(String str) {
		// A null string becomes an empty OctetString so the agent never gets a null value.
		if (str == null)
			str = "";
		return new OctetString(str);
	}

	public R addRow(R row) {
        // Rows cannot be added, removed or created; these mutators do nothing and return null.
        return null;
    }

    public R removeRow(OID index) {
        return null;
    }

    public void clear() {
    }

    public void clear(MOTableRowFilter<R> filter) {
    }

    public <F extends MOTableRowFactory<R>> void setRowFactory(F rowFactory) {
    }

    public <F extends MOTableRowFactory<R>> F getRowFactory() {
        return null;
    }

    public R createRow(OID index, Variable[] values) throws UnsupportedOperationException {
    	return null;
    }

    public void freeRow(MOMutableTableRow row) {
    }

}
