/*
 * Wraps a boolean fixed at construction behind IAvailability; AVAILABLE and UNAVAILABLE share both
 * values, though the public constructor still allows separate instances.
 */
package com.meldevo.m11.arch.datasource;

public class Availability implements IAvailability
{
    public static final Availability AVAILABLE = new Availability(true);
    public static final Availability UNAVAILABLE = new Availability(false);

    public Availability(boolean isAvailable)
    {
        theAvailableValue = isAvailable;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.datasource.IAvailability#isAvailable()
     */
    public boolean
    isAvailable()
    {
        return theAvailableValue;
    }

    private boolean theAvailableValue;
}
