package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * This interface represents a package class of two integers representing a
 * reason and a state value. This is used by model classes to manage state and
 * reason values.
 */

public interface IReasonStateValue
{
    //
    //
    // Commands
    //
    public Integer getStateValue();

    /**
     * State and reason are boxed Integers and may be null. equals() compares both fields in a
     * single call; it is an overload, not Object.equals.
     */
    public Integer getReasonValue();

    /**
     * Matches only when both the state and the reason match, so two values with the same state but
     * different reasons are not equal.
     */
    public boolean equals(Integer state, Integer reason);

}
