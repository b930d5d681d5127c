/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java.internal;

import ly.count.sdk.java.Config;

public interface LogCallback
{
    void LogHappened(String message, Config.LoggingLevel level);
}
