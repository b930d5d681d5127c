/*
 * Wraps an event with a text key built once at construction, so events can be ordered and compared
 * by device, group and outlet.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;

/**
 * Comparable key for an event, based on its device, group and outlet.
 */
public class EventKey implements Comparable<EventKey>
{
    private Event key;
    private String text;

    public EventKey(Event event)
    {
        this.key = event;
        this.text = asString(event);                            
    }
    
    public Event getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return text;
    }

    @Override
    public int compareTo(EventKey o)
    {
       // Compares the argument's text against this one, so keys sort in descending text order: for
       // "A" and "B", "B".compareTo("A") is positive, placing A after B.
       return o.toString().compareTo(this.toString());
    }

    private static String asString(Event event)
    {
        // Output either device, device + group or device + group + outlet
        StringBuilder s = new StringBuilder();
        // Example: object id 7, group 2 and outlet 3 give "7:2+3", a group event gives "7:2", and
        // any other event gives just "7".
        if (event instanceof AdvancedGroupOutletEvent)
        {
            AdvancedGroupOutletEvent ageEvent = (AdvancedGroupOutletEvent) event;
            s.append(ageEvent.getObjectId().toString());
            s.append(":");
            s.append(ageEvent.getGroup());
            s.append("+");
            s.append(ageEvent.getOutletNumber());
        }
        else if (event instanceof AdvancedGroupEvent)
        {
            AdvancedGroupEvent ageEvent = (AdvancedGroupEvent) event;
            s.append(ageEvent.getObjectId().toString());
            s.append(":");
            s.append(ageEvent.getGroup());
        }
        else if (event instanceof Event)
        {
            Event deviceEvent = event;
            s.append(deviceEvent.getObjectId().toString());
        }
        // A null event matches no branch and yields the empty string.
        return s.toString();
   }
}
