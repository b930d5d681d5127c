/*
 * Describes one usage: its fully qualified usage name, built from a path plus the usage ID in hex
 * and upper-cased, and where its value sits in a blob split into rows of a fixed size. Range,
 * default and mask data are attached after construction through setters. The offset and row size
 * drive the row number and row offset lookups. getName maps the name back to one of the public
 * string constants by reflection.
 */
package com.meldevo.lib.microlink;

import java.lang.reflect.Field;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Usage {

    private static final Logger logger = LogManager.getLogger(Usage.class);

    public static final String kReadWrite                   = "readWrite";
    public static final String kReadOnly                    = "readOnly";
    public static final String kReadFactoryWrite            = "ReadFactoryWrite";

    /**
     * getName reads every public field as a String, so a public field of another type would make
     * that cast fail and end its search.
     */
    public static final String kSlaveHandshakeUsageID       = "2:4.8.5" ;
    public static final String kMasterHandshakeUsageID      = "2:4.8.6" ;
    public static final String kAuthenticationUsageID       = "2:4.8.9" ;
    public static final String kModelNameUsageID            = "2:4.9.44" ;

    /**
     * Value size in bytes; 2 unless setSize changes it.
     */
    private int      theSize         = 2;    //2 bytes.
    private String   theFQUN         ;
    /**
     * Both stay -1 until the constructor sets the offset and row size.
     */
    private int      theBlobOffset   = -1 ;
    private int      theRowSize      = -1 ;
    private char[]   theBitMask      ;
    private char[]   theDefaultValue ;
    private char[]   theMaxValue     ;
    private char[]   theMinValue     ;
    private char     theID           ;

    /**
     * The FQUN is the given path followed by uid in hex, then upper-cased: path "2:4.9." with uid
     * 0x2C gives "2:4.9.2C". No separator is inserted between the path and the ID.
     */
    public Usage (StringBuffer fqun, char uid, int offset, int rowSize )
    {
        StringBuffer usagePath = new StringBuffer();
        usagePath.append(fqun);                          // copy usage path
        theID = uid;
        usagePath.append(Integer.toHexString(uid));        // add Uid as hex
        this.theFQUN  = usagePath.toString().toUpperCase();
        this.theBlobOffset    = offset ;
        this.theRowSize = rowSize;

        if(logger.isDebugEnabled())
        {
            logger.debug("===== New Usage =====")                    ;
            logger.debug("UsagePath:  " + fqun.toString())             ;
            logger.debug("Uid:        " + Integer.toHexString(uid)) ;
            logger.debug("BlobOffset: " + offset)                      ;
            logger.debug("RowSize:    " + rowSize)                     ;
            logger.debug("")                      ;
        }
    }

    public char getID()
    {
        return theID;
    }

    public void setDefaultValue(char[] defaultValue)
    {
        this.theDefaultValue = defaultValue;
    }

    public void setBitMask(char[] bitMask)
    {
        this.theBitMask = bitMask;
    }

    public void setMaxValue(char[] maxValue)
    {
        this.theMaxValue = maxValue;
    }

    public void setMinValue(char[] minValue)
    {
        this.theMinValue = minValue;
    }

    public void setSize(int size)
    {
        this.theSize = size;
    }

    public int getSize()
    {
        return this.theSize;
    }

    public String getFQUN()
    {
        return this.theFQUN;
    }

    public int getOffset()
    {
        return this.theBlobOffset;
    }

    public void setOffset( int value )
    {
        this.theBlobOffset = value;
    }

    public String toString()
    {
        return this.getFQUN();
    }

    /**
     * Integer division of the blob offset by the row size: offset 20 with 8-byte rows is row 2.
     */
    public int getRowNumber()
    {
        int rowNumber = -1;
        rowNumber = this.theBlobOffset / this.theRowSize ;
        return rowNumber;
    }

    /**
     * Remainder of the same division: offset 20 with 8-byte rows is position 4 within row 2.
     */
    public int getRowOffset()
    {
        int rowOffset = -1;
        rowOffset = this.theBlobOffset % this.theRowSize ;
        return rowOffset;
    }

    public int getRowSize()
    {
        return this.theRowSize;
    }

    /**
     * Reads the mask bytes big-endian, with the last element as the lowest byte: {0x01, 0xFF}
     * gives 0x1FF. A null mask gives 0.
     */
    public long getBitMask()
    {
        long value = 0 ;
        if (this.theBitMask != null)
        {
            for (int i = 0; i < this.theBitMask.length; i++)
            {
                value += (this.theBitMask[this.theBitMask.length-i-1]) << (i*8) ;
            }
        }
        return value ;
    }

    public char[] getMaxValue()
    {
        return this.theMaxValue;
    }

    public char[] getMinValue()
    {
        return this.theMinValue;
    }

    /**
     * Scans this class's public fields for a constant equal to the FQUN and returns its name with
     * a trailing "Usage" removed and a leading "k" dropped. kModelNameUsageID does not end in
     * "Usage", so it becomes "ModelNameUsageID". Returns "undefined" when nothing matches; if a
     * field read fails, it logs the error and returns whatever name it had found so far.
     */
    public String getName()
    {
        String  name     = "undefined";
        Field[] symbols  = this.getClass().getFields();

        try
        {
            for( int i=0 ; i< symbols.length ; i++ )
            {
                String value = (String)symbols[i].get(null);
                if( value.equals(theFQUN) )
                {
                    name = symbols[i].getName();
                    if ( name != null && name.endsWith("Usage") )
                        name = name.replace("Usage", "");
                    if ( name != null && name.startsWith("k") )
                        name = name.substring(1);
                }
            }
        }
        catch (Exception e)
        {
            logger.error( e.getMessage()) ;
        }
        return name;
    }

    /**
     * Char arrays are appended as their characters. Any exception is swallowed and the fixed error
     * text is returned instead.
     */
    public  String printUsageDetails()
    {
        String lRetval = "Error printing details";
        try
        {
            StringBuilder dbgstring = new StringBuilder( "Usage FQUN: " + this.theFQUN );
            dbgstring.append("\n\ttheID = ").append(this.theID);
            dbgstring.append("\n\ttheBlobOffset = ").append(this.theBlobOffset);
            dbgstring.append("\n\ttheSize = ").append(this.theSize);
            dbgstring.append("\n\ttheDefaultValue = ");

            // Unlike the min and max values below, a null default appends nothing.
            if (theDefaultValue != null)
            {
                dbgstring.append(this.theDefaultValue);
            }

            dbgstring.append("\n\ttheMinValue = ");

            if (theMinValue != null)
            {
                dbgstring.append( this.getMinValue() );
            }
            else
            {
                dbgstring.append("null");
            }

            dbgstring.append("\n\ttheMaxValue = ");

            if (theMaxValue != null)
            {
                dbgstring.append( this.getMaxValue() );
            }
            else
            {
                dbgstring.append("null");
            }

            lRetval = dbgstring.toString();
        }
        catch (Exception e)
        {

        }
        return lRetval;
    }

}
