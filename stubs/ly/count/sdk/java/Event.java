/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java;

import java.util.HashMap;
import java.util.Map;

public class Event
{
    private final String key;
    private final Map<String, String> segments = new HashMap<>();

    Event(String key)
    {
        this.key = key;
    }

    public Event addSegment(String name, String value)
    {
        segments.put(name, value);
        return this;
    }

    /**
     * Records nothing here, unlike the SDK, which queues the event for sending.
     */
    public void record()
    {
    }
}
