/*
 * Carries an outlet id as one character, an integer command code and an optional integer value.
 * OutletControl reads the code through getCommand, mapping 0, 1 and 2 to device actions and
 * rejecting others, and sends getOutletId as the outlet argument.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

public class OutletCommand
{
    private static int kDefaultValue = 0;
    private char theOutletId;
    private int theOutletCommand;
    private int theValue = kDefaultValue;

    public OutletCommand(int anOutletId, int anOutletCommand, int aValue)
    {
        // Only the first character of the decimal text is kept, so 7 gives '7' but 12 gives '1'
        // and -3 gives '-'.
        theOutletId = Integer.toString( anOutletId ).charAt(0);
        theOutletCommand = anOutletCommand;
        theValue = aValue;
    }
    
    public OutletCommand(char anOutletId, int anOutletCommand, int aValue)
    {
        theOutletId = anOutletId;
        theOutletCommand = anOutletCommand;
        theValue = aValue;
    }
    
    /**
     * theValue stays at kDefaultValue, 0, in both two-argument constructors.
     */
    public OutletCommand(int anOutletId, int anOutletCommand)
    {
        theOutletId = Integer.toString( anOutletId ).charAt(0);
        theOutletCommand = anOutletCommand;
    }
    
    public OutletCommand(char anOutletId, int anOutletCommand)
    {
        theOutletId = anOutletId;
        theOutletCommand = anOutletCommand;
    }
    
    public int getCommand()
    {
        return theOutletCommand;
    }
    
    public int getValue()
    {
        return theValue;
    }
    
    public char getOutletId()
    {
        return theOutletId;
    }
}
