package com.meldevo.m11.ds.powersource.state;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a namespace for constants that describe the State
 * Line Quality Attribute of a PowerSource.
 */
public class LineQuality
{

    /**
     * This suffix follows the group id and a dot, so it must differ from every other attribute
     * suffix in this group.
     */
    private static final String kUniqueOid = "15";


    /**
     * Object ID of this object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /**
     * The value of this object.
     */
    private boolean theIsGoodFlag;


    /**
     * Creates a new instance of this class.
     */
    public LineQuality (boolean theIsGoodFlag)
    {
        // The flag is the only state, and nothing in this class changes it after construction.
        this.theIsGoodFlag = theIsGoodFlag;
    }

    /**
     * Accessor method.
     */
    public boolean isGood() { return theIsGoodFlag; }


    /** Determines whether or not two objects are equal.
     *  
     *  @return True if the passed object is the same as
     *          this object; otherwise false.
     */
    public boolean equals (Object o)
    {
        boolean theResult = false;

        if (o instanceof LineQuality)
        {
            LineQuality theArg = (LineQuality)o;

            // Equality depends only on the flag, so any two instances built with the same boolean
            // are equal.
            if (theIsGoodFlag == theArg.theIsGoodFlag) theResult = true;
        }

        return theResult;
    }


    /** Returns a hash code.
     * 
     *  @return A hash code .
     */
    public int hashCode()
    {
        int theResult = 0;

        // This matches equals: equal flags always give the same hash, one for good and zero
        // otherwise.
        if (theIsGoodFlag) theResult = 1;

        return theResult;
    }
}
