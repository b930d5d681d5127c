/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java;

import java.io.File;

public class Countly
{
    private static Session session;

    /**
     * Both arguments are ignored here, unlike the SDK, which sets itself up from them.
     */
    public static synchronized void init(File directory, Config config)
    {
        session = new Session();
    }

    public static synchronized boolean isInitialized()
    {
        return session != null;
    }

    public static synchronized Session session()
    {
        return session;
    }
}
