/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java;

public class Session
{
    private boolean active;
    private Long ended;
    private final User user = new User();

    public boolean isActive()
    {
        return active;
    }

    public Session begin()
    {
        active = true;
        return this;
    }

    public User user()
    {
        return user;
    }

    public Event event(String key)
    {
        return new Event(key);
    }

    /**
     * Does nothing here, unlike the SDK, which reports the session's progress.
     */
    public Session update()
    {
        return this;
    }

    public Session end()
    {
        active = false;
        ended = System.currentTimeMillis();
        return this;
    }

    public Long getEnded()
    {
        return ended;
    }
}
