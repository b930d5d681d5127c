/*
 * Page value item marked as a calendar field: isCalendarValue returns true, and both constructors
 * simply defer to Value.
 */
package com.meldevo.m11.components.http.servlet.helper;

public class CalendarValue extends Value
{
    public CalendarValue(String id)
    {
        super(id);
    }

    /**
     * Default constructor for CalendarValue
     */
    public CalendarValue()
    {
        super();
    }
    
    @Override
    public boolean isCalendarValue()
    {
        return true;
    }

}
