package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues;

import java.util.List;

/**
 * The allowed values of a specific communication parameter, given as a range.
 * 
 */
public class AllowedValuesRange implements IAllowedValues {
    /**
     * Whether or not the instance will be a valid range or not
     */
    boolean theIsRangeFlag = true;

    /**
     * Minimum value in the range
     */
    int theMinRange;

    /**
     * Maximum value in the range
     */
    int theMaxRange;

    /**
     * How much each value in the range will increment
     */
    int theIncrement;

    /**
     * Set to null for the time being; this class will not have the capability to specify lists.
     */
    List theList;

    /**
     * Default constructor for building an AllowedValuesRange
     */
    public AllowedValuesRange() {
    }

    /**
     * Alternate constructor for building an AllowedValuesRange
     * 
     * @param aMinimumRange Minimum value in range
     * @param aMaximumRange Maximum value in range
     * @param anIncrement Amount each value increments
     */
    public AllowedValuesRange(int aMinimumRange, int aMaximumRange, int anIncrement) {
        // Called first so the field initialisers run before the bounds are assigned.
        this();
        theMinRange = aMinimumRange;
        theMaxRange = aMaximumRange;
        theIncrement = anIncrement;
    }

    @Override
    public boolean isRange() {
        // Defaults to true and no setter changes it, so a range instance always reports isRange
        // true and isList false.
        return theIsRangeFlag;
    }

    @Override
    public int getRangeMin() {
        return theMinRange;
    }

    @Override
    public int getRangeMax() {
        return theMaxRange;
    }

    @Override
    public int getIncrement() {
        return theIncrement;
    }

    @Override
    public boolean isList() {
        return !theIsRangeFlag;
    }

    @Override
    public List getList() {
        // Always null here, because nothing ever assigns the list field.
        return theList;
    }

    /**
     * Set the minimum range value
     * 
     * @param aMinimumRange Minimum value in range
     */
    public void setRangeMin(int aMinimumRange) {
        theMinRange = aMinimumRange;
    }

    /**
     * Set the maximum range value
     * 
     * @param aMaximumRange Maximum value in range
     */
    public void setRangeMax(int aMaximumRange) {
        theMaxRange = aMaximumRange;
    }

    /**
     * Set the increment amount
     * 
     * @param anIncrement Amount each value increments
     */
    public void setIncrement(int anIncrement) {
        theIncrement = anIncrement;
    }

    /**
     *
     * check is a value falls within the allowed values range.
     * 
     * @param aValue Value to check
     * @return Boolean: True if within range; False if outside of range 
     */
    public boolean isInRange(int aValue) {
        boolean rc = false;
        // Both bounds are inclusive: with min 0 and max 10, the values 0 and 10 pass.
        if (aValue >= theMinRange && aValue <= theMaxRange) {
            // Checks the step from the minimum: min 1, max 9, increment 2 accepts 1, 3, 5, 7, 9.
            // An increment of 0, the default-constructor value, places no step restriction.
            if (theIncrement == 0 || (aValue - theMinRange) % theIncrement == 0) {
                rc = true;
            }
        }
        return rc;
    }
}
