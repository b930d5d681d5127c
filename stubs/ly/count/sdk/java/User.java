/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java;

import java.util.HashMap;
import java.util.Map;

public class User
{
    final Map<String, Object> properties = new HashMap<>();

    public UserEditor edit()
    {
        return new UserEditor(this);
    }
}
