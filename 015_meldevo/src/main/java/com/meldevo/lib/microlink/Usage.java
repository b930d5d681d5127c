package com.meldevo.lib.microlink;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

/**
 * The Usage component represents the set of usage properties defined for a value passed
 * between the Deviver and the Interface device. 
 */
public final class Usage {
    /**
     * Shared by every Usage; the constructor logs through it only when debug is enabled, so
     * getName's reflection runs only then.
     */
    private final static Logger logger = Logger.getLogger(Usage.class);  
    
    //define the different fullyQualifiedUsageNames here
    /**
     * Device Usages...
     */
    //System
    public final static String kReadWrite = "readWrite";
    public final static String kReadOnly = "readOnly";
    public final static String kReadFactoryWrite = "ReadFactoryWrite";
    
    //Device Info
    public final static String kSlavePasswordUsageID = "2:4.8.5";
    /**
     * Usage ID constants follow a "prefix:path" shape; getName matches them against theFQUN, which
     * is upper-cased, so only values without lower-case letters can ever match.
     */
    public final static String kMasterPasswordUsageID = "2:4.8.6";
    public final static String kAuthenticationUsageID = "2:4.8.9";
    public final static String kSerialNumberUsageID = "2:4.9.40";
    public final static String kModelNameUsageID = "2:4.9.44";

    //data fields
    private int theSize = 2;
    /**
     * Built once in the constructor from the path plus the id in hex, then upper-cased, so a path
     * with lower-case letters is upper-cased too.
     */
    private String theFQUN;   //usage path + hex id, upper case
    private int theBlobOffset = -1;
    private int theRowSize = -1;
    private char[] theBitMask; //use to determine what bits need to be masked out
    private char[] theDefaultValue;
    private char[] theMaxValue;
    private char[] theMinValue;
    private char theID;
    
    /**
     * Constructor
     * @param usagePath The path prefix of the usage
     * @param id The usage identifier
     * @param blobOffset The offset of the usage within the blob
     * @param rowSize The size of the row containing the usage
     */
    public Usage(StringBuffer usagePath, char id, int blobOffset, int rowSize) {
        StringBuffer aFQUN = new StringBuffer();       
        aFQUN.append(usagePath);
        
        theID = id;
        // Hex without padding: an id of 0x0A appends "a" (later "A"), not "0A", so ids 0x1 and
        // 0x01 give the same name.
        aFQUN.append(Integer.toHexString(id));
        // Upper-casing makes ids compare the same whatever case the path used.
        theFQUN = aFQUN.toString().toUpperCase();
        theBlobOffset = blobOffset;
        
        theRowSize = rowSize;
        
        if (logger.isDebugEnabled()) {
            logger.debug("===== New Usage =====");
            // getName reads theFQUN, so it must run after theFQUN is assigned above.
            logger.debug("UsageName:  " + getName());
            logger.debug("UsagePath:  " + usagePath.toString());
            logger.debug("Uid:        " + Integer.toHexString(id));
            logger.debug("BlobOffset: " + blobOffset);
            logger.debug("RowSize:    " + rowSize);
            logger.debug("");
        }
    }
    
    /**
     * Get the Usage Identifier for the blob
     * @return
     */
    public char getID() {
        return theID;
    }    
    
    /**
     * Set the default value for the usage
     * @param value the value
     */
    public void setDefaultValue(char[] value) {
        theDefaultValue = value;
    }

    /**
     * Set the bit mask for the Usage
     * @param bitMask the bit mask
     */
    public void setBitMask(char[] bitMask) {
        theBitMask = bitMask;
    }

    /**
     * Set Max Value
     * @param m
     */
    public void setMaxValue(char[] m) {
        theMaxValue = m;
    }
    
    /**
     * Set Min Value
     * @param m
     */
    public void setMinValue(char[] m) {
        theMinValue = m;
    }
    
    /**
     * Sets the Usage Size for the byte block
     * @param usageSize the byte block size
     */
    public void setSize(int usageSize) {
        theSize = usageSize;
    }

    /**
     * Retrieves the Usage Size for the Usage
     * @return usageSize
     */
    public int getSize() {
        return theSize;
    }

    /**
     * Retrieves the Usage FQUN for the Usage
     * @return String
     */
    public String getFQUN() {
        return theFQUN;
    }
    
    /**
     * Retrieve the offset for the Usage within the blob
     * @return blobOffset
     */
    public int getOffset() {
        return theBlobOffset;
    }

    /**
     * Set the offset for the Usage within the blob
     * @param value the offset within the blob for this variable.
     */
    public void setOffset(int value){
    	theBlobOffset = value;
    }
    
    /**
     * The output is the FQUN of the usage.
     */
    @Override
    public String toString() {
        StringBuffer aReturnString = new StringBuffer();
        aReturnString.append(getFQUN());
        
        return aReturnString.toString();
    }
    
    public int getRowNumber()
    {
    	// Integer division with theRowSize; a row size of 0 throws ArithmeticException. With
    	// offset 10 and row size 4 the row is 2.
    	return theBlobOffset / theRowSize;
    }
    public int getRowOffset()
    {
    	// Position inside the row: offset 10, row size 4 gives 2. An offset left at -1 gives -1.
    	return theBlobOffset % theRowSize;
    }
    
    /**
     * Get the size of the row that this usage is in.
     * @return
     */
    public int getRowSize(){
    	return theRowSize;
    }
    
    /**
     * Returns the bit mask for the given Usage.
     * @return
     */
    public long getBitMask() {
        
        long mask = 0;
                
        if (theBitMask != null) {
            for (int i=0;i<theBitMask.length;i++) {
                // Treats the array as big-endian: the last char is the lowest byte. For {0x01,
                // 0xFF} the mask is 0x01FF. The shift is done in int, so from the fifth element on
                // the shift distance wraps modulo 32 and more than four elements do not fit.
                mask = mask + (theBitMask[theBitMask.length-i-1] << (i*8)); // add the masks together.
            }
        }
        
        return mask;
    }
    
    /**
     * Returns the max value
     * @return
     */
    public char[] getMaxValue() {
        return theMaxValue;
    }
    /**
     * Returns the min value
     * @return
     */
    public char[] getMinValue() {
        return theMinValue;
    }
    
    /**
     * Obtains the name of the usage without the package info.
     */
    public String getName() {
        //using reflection calculate the name of the Usage and return it.  this is used for the testing functions
        String aName = "undefined";
        // getFields returns only public fields, so only the public constants above take part in
        // the lookup.
        Field theFields[] = getClass().getFields();
        
        try {
            for (int lpCount=0; lpCount<theFields.length; lpCount++) {
                //get the value of the field.  if it equals the this.theFQUN then this field is the usage name.  
                String theValue = (String) theFields[lpCount].get(null);
                if (theValue.equals(theFQUN)) {
                    aName = theFields[lpCount].getName();
                    
                    // replace removes every "Usage", not only the suffix, so
                    // "kSerialNumberUsageID" stays unchanged because it does not end in "Usage".
                    if (aName.endsWith("Usage")) {
                        aName = aName.replace("Usage", "");
                    }

                    // Drops the leading "k" of the constant naming style.
                    if (aName.startsWith("k")) {
                        aName = aName.substring(1);
                    }
                }
            }
        } catch (Exception theExp) {
            // Any reflection failure is logged and the name found so far, or "undefined", is
            // returned.
            logger.error(theExp.getMessage());
        }
        
        return aName;
    }
    
    public String printUsageDetails()
    {
    	String theRetVal = "Error printing details";
    	
    	try 
    	{
	    	StringBuilder aSB = new StringBuilder();
	    	
	    	aSB.append("Usage FQUN: " + theFQUN);
	    	aSB.append("\n\ttheID = "           ).append(theID);
	    	aSB.append("\n\ttheBlobOffset = "   ).append(theBlobOffset);
	    	aSB.append("\n\ttheSize = "         ).append(theSize);
	    	aSB.append("\n\ttheDefaultValue = " );
    		// A null default value prints as nothing, while a null min or max value prints "null".
    		if (theDefaultValue!=null)
    		{
	    		for (int i=0; i<theDefaultValue.length; i++)
	    		{
	    			aSB.append(theDefaultValue[i]);
	    		}
    		}
	    	
	    	aSB.append("\n\ttheMinValue = ");
	    	if (theMinValue!=null)
	    	{
	    		for (int i=0; i<theMinValue.length; i++)
	    		{
	    			aSB.append(theMinValue[i]);
	    		}
	    	}else{
	    		aSB.append("null");
	    	}
	    	
	    	aSB.append("\n\ttheMaxValue = ");
	    	if (theMaxValue!=null)
	    	{
	    		for (int i=0; i<theMaxValue.length; i++)
	    		{
	    			aSB.append(theMaxValue[i]);
	    		}
	    	}else{
	    		aSB.append("null");
	    	}
	    	
	    	theRetVal = aSB.toString();
    	}
    	catch(Exception theE)
    	{
    		;
    	}
    	
    	return theRetVal;
    }
}
