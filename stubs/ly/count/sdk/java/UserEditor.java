/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java;

import java.util.HashMap;
import java.util.Map;

public class UserEditor
{
    private final User user;
    private final Map<String, Object> changes = new HashMap<>();

    UserEditor(User user)
    {
        this.user = user;
    }

    public UserEditor set(String key, Object value)
    {
        changes.put(key, value);
        return this;
    }

    /**
     * Only merges the changes into memory here; the SDK also sends the profile.
     */
    public User commit()
    {
        user.properties.putAll(changes);
        return user;
    }
}
