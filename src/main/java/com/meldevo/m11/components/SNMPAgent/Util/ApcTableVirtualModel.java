package com.meldevo.m11.components.SNMPAgent.Util;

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
 * Custom Table Model which allows Mutable rows.
 *
 * @param <R>
 *            defines the MOMutableTableRow implementation that is used for the table rows of this model.
 */

public abstract class ApcTableVirtualModel<R extends MOMutableTableRow> implements MOMutableTableModel<R>
{

    /**
     * The list is returned directly by getColumns, so callers share it with this model.
     */
    private final List<MOMutableColumn<Variable>> columns = new ArrayList();
    private int colTypeCnt=0;
    
    /**
     * Adds a new column to the table that is created for this model.
     * This method is intended to be invoked within the constructor of sub classes to initialize and build the table
     * model.
     *
     * @param iColType
     *            column type for column
     * @param filler
     *            - MOAccess filler
     */
    protected void addColumnType(int iColType,MOAccess filler)
    {
    	addColumnType(iColType,filler,null);
    }
    /**
     * Adds a new column to the table that is created for this model.
     * This method is intended to be invoked within the constructor of sub classes to initialize and build the table
     * model.
     *
     * @param iColType
     *            column type for column
     * @param filler
     *            - MOAccess filler
     * @param listener
     *            - MOValueValidationListener listener, may be null
     */
    protected void addColumnType(int iColType, MOAccess filler, MOValueValidationListener listener)
    {
		// Column ids start at 1 and follow the order of addColumnType calls.
		colTypeCnt++;
		MOMutableColumn col = new MOMutableColumn(colTypeCnt,iColType,filler);
		if(listener != null) {
			col.addMOValueValidationListener(listener);
		}
		columns.add(col);
    }

    public List<MOMutableColumn<Variable>> getColumns() {
    	return columns;
    }


        /**
     * Returns the number of columns in this table.
     * @return the number of columns.
     */
    public int getColumnCount()
    {
        return columns.size();
    }

    /**
     * Returns <code>true</code> if this table is empty (contains no rows).
     * @return <code>true</code> if the number of rows is 0,
     * <code>false</code> otherwise.
     */
    public boolean isEmpty()
    {
        return getRowCount()==0;
    }

    /**
     * Tells a user of this table model whether a specific row is available or not.
     * @param oid
     *    a row index.
     * @return
     *    <code>true</code> if the row index does not point beyond the
     *    table rows, <code>false</code> otherwise.
     */
    public boolean containsRow(OID oid)
    {
        // Expects a one-part index such as "3". A multi-part OID like "3.1" makes Integer.valueOf
        // throw NumberFormatException.
        return containsRow(Integer.valueOf(oid.toString()).intValue());
    }

    /**
     * Tells a user of this table model whether a specific row is available or not.
     * @param i
     *    a row index.
     * @return
     *    <code>true</code> if the row index does not point beyond the
     *    table rows, <code>false</code> otherwise.
     */
    public boolean containsRow(int i)
    {
    	// Only the upper bound is checked, so 0 and negative indexes also count as present.
    	return i <= getRowCount();
    }

    /**
     * Returns the row addressed by <code>ivalue</code> index.
     * @param ivalue
     *    the number of the row to be returned.
     * @return
     *    the row with the index OID built from <code>ivalue</code>.
     */
    public R getRow(int ivalue)
    {
    	// Builds the single sub-identifier OID, e.g. 4 becomes OID "4", and hands it to the OID
    	// overload.
    	int[] x = {ivalue};
    	return getRow(new OID(x));
    }

      /**
     * Returns an iterator for iterating over all rows in this table model. Changes to the model are reflected in the
     * iterator.
     *
     * @return an iterator.
     */
    public Iterator<R> iterator()
    {
        return new RowIterator(this);
    }

    /**
     * Returns an iterator over the rows that follow the given start row index.
     *
     * @param startRow
     *            the row index after which the iterator starts. A <code>null</code> value indicates the first
     *            available row.
     * @return a row iterator.
     */

    public Iterator<R> tailIterator(OID startRow)
    {
    	// The iterator begins one past startRow: for startRow "2" the first next() returns row 3.
    	RowIterator<R> returnVar=new RowIterator(this);
		if(startRow!=null)
			returnVar.setIndex(Integer.valueOf(startRow.toString()).intValue());
    	return returnVar;	
    }


    /**
     * Removing rows is not supported.
     * @param oid
     *    an OID pointing the the row to be removed from the table.
     * @return
     *    always <code>null</code>.
     */
    public R removeRow(OID oid)
    {
    	return null;
    }

    /**
     * Not supported, does nothing.
     */
    public void clear()
    {}

    /**
     * Not supported, does nothing.
     *
     * @param filter
     *            the table filter, ignored.
     */
    public void clear(MOTableRowFilter<R> filter)
    {}

    /**
     * Not supported, the row factory is ignored.
     *
     * @param <F>
     *            a subtype of {@link MOTableRowFactory}.
     * @param rowFactory
     *            the row factory, ignored.
     */
    public <F extends MOTableRowFactory<R>> void setRowFactory(F rowFactory)
    {}

    /**
       * This model has no row factory.
       * @param <F> a type of {@link MOTableRowFactory}.
       * @return
       *    always <code>null</code>.
       */
      public <F extends MOTableRowFactory<R>> F getRowFactory() {
        return null;
      }

    /**
     * Creating rows is not supported.
     *
     * @return always <code>null</code>.
     */
    public R createRow(OID rowIndex, Variable[] values) throws UnsupportedOperationException
    {
    	return null;
    }

	@Override
	public void freeRow(MOMutableTableRow mutableRow)
	{
	}

	/**
	 * Booleans map to 1 for true and 2 for false.
	 */
	protected Integer32 getAsInt32(boolean option)
	{
		if (option)
			return new Integer32(1);
		else
			return new Integer32(2);

	}

	protected OctetString getSafeOctetString(String input)
	{
		if(input==null) {
			// A null input turns into an empty OctetString rather than throwing.
			input=new String();
		}
		return new OctetString(input);
	}

	/**
	 * @return the index of the last row, which equals the row count.
	 */
	public OID lastIndex()
	{
    	// Rows are numbered 1..n with no gaps, so the last index equals the row count; an empty
    	// table gives OID "0".
    	int[] x = {getRowCount()};
    	return new OID(x);
	}

	/**
	 * @return the index of the first row.
	 */
	public OID firstIndex()
	{
		return new OID("1");
	}

	@Override
	public R addRow(R row) {
		// Adding rows is not supported, so this always returns null.
		return null;
	}

    /**
     * Returns the row which is first (according to the table
     * indexation scheme).
     *
     * @return
     *    the row with index 1.
     */
    public R firstRow() {
      return getRow(1);
    }

    /**
     * Returns the row that is last (according to the table
     * indexation scheme).
     *
     * @return
     *    the row whose index equals the row count.
     */
    public R lastRow() {
      return getRow(getRowCount());
    }

	/**
	 * Walks indexes 1, 2, ... until containsRow fails. Because rows are read through the model on
	 * every step, a change in the row count shows up while iterating.
	 */
	private class RowIterator<S extends MOMutableTableRow> implements Iterator<S>
	{
		private ApcTableVirtualModel<S> table;
		private int index=0;
		
		public void setIndex(int index) {
			this.index=index;
		}
		
		public RowIterator(ApcTableVirtualModel<S> theTable)
		{
			table=theTable;
		}
		
		@Override
		public boolean hasNext()
		{
			return table.containsRow(index+1);
		}

		@Override
		public S next()
		{
			index++;
			return table.getRow(index);
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
