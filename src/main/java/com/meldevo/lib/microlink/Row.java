package com.meldevo.lib.microlink;

/**
 * A frame is the row index char, the row data, then two checksum chars.
 */
public class Row { 

    
    protected char[] theRow;
    protected boolean theIsValidFlag;
    private int theRowNumber;

    /**
     * copy constructor
     * 
     * @param row: row to copy
     */
    public Row(Row row) {
    	
    	if (row != null) {
    		// Deep copy, so later changes to the source array do not reach this row. A null source
    		// leaves the row invalid with no frame.
    		if (row.theRow != null) {
    			theRow = new char[row.theRow.length];
    			System.arraycopy(row.theRow, 0, theRow, 0, theRow.length);
    		}
    		theIsValidFlag = row.theIsValidFlag;
    		theRowNumber = row.theRowNumber;
    	}
    }
    
    
    /**
     * constructor
     * 
     * @param inFormattedRow: formatted row (checkSum included)
     */
    public Row(char[] inFormattedRow) {
        // Shorter frames are invalid and keep theRow null, so getRow returns null for them.
        if (inFormattedRow == null || inFormattedRow.length < 3) { // rowIndex + checksum   
        	theIsValidFlag = false;
		} else {
	    	// Stored by reference, so the caller must not modify the array afterwards.
	    	theRow = inFormattedRow;
	    	parseRow(); // parse the row
	    	theIsValidFlag = Checksum.checkCheckSum(theRow);
		} 
    }

    
    /**
     * getRow: 
     * 
     * @return: the formatted row(checkSum included)
     * 
     */
    public char[] getRow() {
    	return theRow;
    }

    
    /**
     * getRowDataOnly: get row data
     * 
     * @return data only row, empty if the row is not valid
     */
    public char[] getRowDataOnly() {
        char[] rowData = null;
        if (theIsValidFlag) {
            // +-----------------------+ ^
            // | | | | | | | | |(CheckS)|
            // +-----------------------+ V
            // <----------------->
            //  OUR DATA
            rowData = new char[ theRow.length - 3]; // -1 rowIndex -2 checkSum
            // Skips the index char. For example, an 11-char frame gives 8 data chars, in a new
            // array on each call.
            System.arraycopy(theRow, 1, rowData, 0, rowData.length);
        } else {
            rowData = new char[0];
        }

        return rowData;
    }

    
    /**
     * isValid: return if the row is valid
     * 
     * @return boolean
     */
    public boolean isValid() {
    	return theIsValidFlag;
    }

    
    /**
     * getRowNumber: get the row Index
     * 
     * @return row index
     */
    public int getRowNumber() {
    	return theRowNumber;
    }
    
    
    /**
     * parseRow: get the row index from the first character
     */
    private void parseRow() {
    	theRowNumber = theRow[0];
    }
    
    @Override
    public String toString() {
    	   String strTmp = "";
    	   if (theRow != null) {
    		   strTmp = "Row# " + getRowNumber() + " -> " +  MicroLinkTranslator.getPrintableRow(theRow); 
    	   }
    	   return strTmp; 
    }

}
