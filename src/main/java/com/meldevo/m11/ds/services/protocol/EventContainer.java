package com.meldevo.m11.ds.services.protocol;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.event.Event;

import java.io.Serializable;

/**
 * This class contains event information
 */
public class EventContainer implements Serializable
{
    private boolean theActiveFlag;
    private String theFormattedText;


    /**
     * This constructor will create a new EventContainer by pulling the active flag
     * and formatted text from the passed in event.
     * @param anEvent The event to be contained.
     * @param aSuffix Optional String to be tagged onto the end of the formatted text.
     */
    public EventContainer(Event anEvent, String aSuffix)
    {
        // A null event leaves the flag false and the text null.
        if(anEvent!= null)
        {
            theActiveFlag = anEvent.isActive();
            IFormatter tmpFormatter = anEvent.getFormatter();
            // Without a formatter the flag is still copied, but the text stays null.
            if(tmpFormatter != null)
            {
                // If format() throws, the text stays null and the suffix is not added.
                try
                {
                    theFormattedText = tmpFormatter.format(anEvent);
                    if(aSuffix != null)
                    {
                        // The suffix is joined with one space. "Disk full" with suffix "A" gives
                        // "Disk full A".
                        theFormattedText = theFormattedText + " " + aSuffix;
                    }
                }
                catch(Exception lException)
                {
                    //Formatting failures are ignored.
                }
            }
        }
    }

    /**
     * This constructor will create a new EventContainer by using the passed in active
     * flag and formatted text.
     * @param anActiveFlag The state of the event.
     * @param aFormattedText The String representation of the Event.
     */
    public EventContainer(boolean anActiveFlag, String aFormattedText)
    {
        theActiveFlag = anActiveFlag;
        theFormattedText = aFormattedText;
    }

    public boolean getActiveFlag()
    {
        return theActiveFlag;
    }

    public String getFormattedText()
    {
        return theFormattedText;
    }

    public String toString()
    {
        return "Active: " + theActiveFlag + " Text: " + theFormattedText;
    }
}
