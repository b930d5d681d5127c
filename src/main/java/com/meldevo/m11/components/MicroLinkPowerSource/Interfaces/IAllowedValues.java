package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import java.util.List;

/**
 * Interface for allowed values. AllowedValues may be of 2 formats - range or
 * list: range indicates that min and max values are allowed, list indicates that
 * values in the list are allowed
 */
//
// AllowedValues must have a consistent type (although this is not enforced in the interface)
//
public interface IAllowedValues
{
    /**
     * Checks if values are a range
     *
     * @return boolean True indicates values are a range, false indicates values
     * are not a range
     */
    public boolean isRange();


    /**
     * Get the range minimum
     *
     * @return int Min allowed value (valid if isRange() returns true)
     */
    public int getRangeMin();


    /**
     * Get the range max
     *
     * @return int Max allowed value (valid if isRange() returns true)
     */
    public int getRangeMax();


    /**
     * Get the range increment
     *
     * @return int Range increment
     */
    public int getIncrement();


    //
    // list management functions
    //
    public boolean isList();
    /**
     * Only meaningful when isList() returns true. The raw List carries no element type, so callers
     * must cast elements to the single type the set of allowed values uses consistently.
     */
    public List getList();
}
