/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java;

import ly.count.sdk.java.internal.LogCallback;

public class Config
{
    public enum LoggingLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, OFF }

    public enum Feature { Events, Sessions, UserProfiles, Location }

    public Config(String serverURL, String appKey)
    {
    }

    /**
     * Setters here ignore their argument and keep nothing, unlike the SDK's Config, which stores
     * each setting.
     */
    public Config setSendUpdateEachSeconds(int seconds)
    {
        return this;
    }

    private LoggingLevel loggingLevel = LoggingLevel.OFF;

    public Config setLoggingLevel(LoggingLevel level)
    {
        loggingLevel = level;
        return this;
    }

    public LoggingLevel getLoggingLevel()
    {
        return loggingLevel;
    }

    public Config enableFeatures(Feature... features)
    {
        return this;
    }

    public Config setLogListener(LogCallback logCallback)
    {
        return this;
    }

    public Config setCustomDeviceId(String deviceId)
    {
        return this;
    }

    public Config enableParameterTamperingProtection(String salt)
    {
        return this;
    }

    public Config setApplicationVersion(String version)
    {
        return this;
    }

    public Config setRequiresConsent(boolean requiresConsent)
    {
        return this;
    }

    public Config enableUsePOST()
    {
        return this;
    }

    public Config setUsePOST(boolean usePOST)
    {
        return this;
    }

    public Config setApplicationName(String name)
    {
        return this;
    }
}
